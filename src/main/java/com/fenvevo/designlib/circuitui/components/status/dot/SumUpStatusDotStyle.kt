/*
 * Maps each status dot style to theme color attributes: a fill for the standard theme, a separate
 * fill for the brand refresh theme, and an optional ring. Callers ask getBackgroundColorAttr for
 * the fill, which checks the context's theme to pick one of the two, and they read borderColor
 * directly. All values are attribute ids, so the caller resolves them to colors.
 */
package com.fenvevo.designlib.circuitui.components.status.dot

import android.content.Context
import androidx.annotation.AttrRes

import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * Every entry holds attribute ids rather than colors. borderColor is null for the filled styles
 * and set for every Outline style, and it does not change with the brand refresh theme.
 */
enum class SumUpStatusDotStyle(
    @AttrRes internal val color: Int,
    @AttrRes internal val borderColor: Int?,
    @AttrRes internal val brandRefreshColor: Int,
) {
    Confirm(
        color = R.attr.circuitUi_tokens_foreground_Success,
        borderColor = null,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Success_Strong,
    ),
    Neutral(
        color = R.attr.circuitUi_tokens_foreground_Subtle,
        borderColor = null,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Highlight,
    ),
    Notify(
        color = R.attr.circuitUi_tokens_foreground_Warning,
        borderColor = null,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Warning_Strong,
    ),
    Alert(
        color = R.attr.circuitUi_tokens_foreground_Danger,
        borderColor = null,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Danger_Strong,
    ),
    Promo(
        color = R.attr.circuitUi_tokens_foreground_Promo,
        borderColor = null,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Promo_Strong,
    ),
    Special(
        color = R.attr.circuitUi_tokens_foreground_Accent,
        borderColor = null,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Strong,
    ),
    /**
     * Each Outline entry repeats the fill attributes of its plain counterpart and only adds a ring
     * in the normal background token, so changing a plain style's colors means changing its
     * Outline twin as well.
     */
    ConfirmOutline(
        color = R.attr.circuitUi_tokens_foreground_Success,
        borderColor = R.attr.circuitUi_tokens_background_Normal,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Success_Strong,
    ),
    NeutralOutline(
        color = R.attr.circuitUi_tokens_foreground_Subtle,
        borderColor = R.attr.circuitUi_tokens_background_Normal,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Highlight,
    ),
    NotifyOutline(
        color = R.attr.circuitUi_tokens_foreground_Warning,
        borderColor = R.attr.circuitUi_tokens_background_Normal,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Warning_Strong,
    ),
    AlertOutline(
        color = R.attr.circuitUi_tokens_foreground_Danger,
        borderColor = R.attr.circuitUi_tokens_background_Normal,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Danger_Strong,
    ),
    PromoOutline(
        color = R.attr.circuitUi_tokens_foreground_Promo,
        borderColor = R.attr.circuitUi_tokens_background_Normal,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Promo_Strong,
    ),
    SpecialOutline(
        color = R.attr.circuitUi_tokens_foreground_Accent,
        borderColor = R.attr.circuitUi_tokens_background_Normal,
        brandRefreshColor = R.attr.circuitUi_tokens_background_Strong,
    ),
    ;

    @AttrRes
    internal fun getBackgroundColorAttr(context: Context): Int {
        // For example, Confirm yields the Success_Strong background token under brand refresh and
        // the Success foreground token otherwise.
        return if (context.isBrandRefreshThemeApplied()) brandRefreshColor else color
    }
}
