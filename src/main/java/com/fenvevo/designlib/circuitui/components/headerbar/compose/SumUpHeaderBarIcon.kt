package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.res.stringResource

/**
 * Icons shown in the header bar.
 */
public sealed interface SumUpHeaderBarIcon {
    /**
     * The icon of a header bar action.
     *
     * @param iconResId a vector drawable.
     * @param contentDescriptionRes the action's label: the icon's content description and the
     * text of its overflow menu item.
     */
    @Immutable
    public class Action(
        @DrawableRes public val iconResId: Int,
        @StringRes public val contentDescriptionRes: Int,
    ) : SumUpHeaderBarIcon {
        /**
         * The action's label in the current locale.
         */
        @Composable
        public fun contentDescription(): String = stringResource(contentDescriptionRes)
    }
}
