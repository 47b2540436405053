/*
 * Picks theme attribute IDs for a status line's icon tint and icon background, with one pair for
 * the default theme and one for the brand-refresh theme. Each getter checks the given Context for
 * the brand-refresh theme and returns the matching attribute, which the caller must still resolve
 * against that context's theme to get an actual color.
 */
package com.fenvevo.designlib.circuitui.components.status.line

import android.content.Context
import androidx.annotation.AttrRes
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * The four fields hold attribute references, not colors.
 */
enum class SumUpStatusLineStyle(
    @get:AttrRes internal val iconTintColor: Int,
    @get:AttrRes internal val iconBackgroundColor: Int,
    @get:AttrRes internal val brandRefreshIconTintColor: Int,
    @get:AttrRes internal val brandRefreshIconBackgroundColor: Int,
) {
    Confirm(
        iconTintColor = R.attr.circuitUi_tokens_foreground_Success,
        iconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
        brandRefreshIconTintColor = R.attr.circuitUi_tokens_background_Success_Strong,
        brandRefreshIconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
    ),
    /**
     * Neutral is the only style whose brand-refresh background is not OnStrong; it uses
     * foreground_Normal.
     */
    Neutral(
        iconTintColor = R.attr.circuitUi_tokens_foreground_Subtle,
        iconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
        brandRefreshIconTintColor = R.attr.circuitUi_tokens_background_Highlight,
        brandRefreshIconBackgroundColor = R.attr.circuitUi_tokens_foreground_Normal,
    ),
    Notify(
        iconTintColor = R.attr.circuitUi_tokens_foreground_Warning,
        iconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
        brandRefreshIconTintColor = R.attr.circuitUi_tokens_background_Warning_Strong,
        brandRefreshIconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
    ),
    Alert(
        iconTintColor = R.attr.circuitUi_tokens_foreground_Danger,
        iconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
        brandRefreshIconTintColor = R.attr.circuitUi_tokens_background_Danger_Strong,
        brandRefreshIconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
    ),
    Promo(
        iconTintColor = R.attr.circuitUi_tokens_foreground_Promo,
        iconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
        brandRefreshIconTintColor = R.attr.circuitUi_tokens_background_Promo_Strong,
        brandRefreshIconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
    ),
    /**
     * Special uses foreground_Normal as its tint in both themes, so only the theme check's path
     * differs, not the result.
     */
    Special(
        iconTintColor = R.attr.circuitUi_tokens_foreground_Normal,
        iconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
        brandRefreshIconTintColor = R.attr.circuitUi_tokens_foreground_Normal,
        brandRefreshIconBackgroundColor = R.attr.circuitUi_tokens_foreground_OnStrong,
    ),
    ;

    /**
     * The theme check runs on every call and nothing is cached, so the result follows whichever
     * context is passed. For example, Alert gives background_Danger_Strong under brand refresh and
     * foreground_Danger otherwise.
     */
    @AttrRes
    internal fun getIconTintColorAttr(context: Context): Int = if (context.isBrandRefreshThemeApplied()) {
        brandRefreshIconTintColor
    } else {
        iconTintColor
    }

    /**
     * Under brand refresh every style except Neutral returns foreground_OnStrong here.
     */
    @AttrRes
    internal fun getIconBackgroundColorAttr(context: Context): Int = if (context.isBrandRefreshThemeApplied()) {
        brandRefreshIconBackgroundColor
    } else {
        iconBackgroundColor
    }
}
