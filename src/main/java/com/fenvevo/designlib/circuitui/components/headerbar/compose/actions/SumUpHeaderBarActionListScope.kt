package com.fenvevo.designlib.circuitui.components.headerbar.compose.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.PopupProperties
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarIcon

/**
 * Builder of the actions of [SumUpHeaderBarActionList]. Actions show in call order; the ones that
 * don't fit go to the overflow menu.
 */
public interface SumUpHeaderBarActionListScope {
    /**
     * An action that runs [onClick].
     *
     * @param showStatusDot shows a promo status dot on the icon.
     * @param testTag the test tag of the icon button and of the overflow item.
     */
    public fun action(
        onClick: () -> Unit,
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean = true,
        showStatusDot: Boolean = false,
        testTag: String? = null,
    )

    /**
     * An action that runs [onClick] and shows a spinner in place of its icon while
     * [showProgressIndicator] is true.
     */
    public fun action(
        onClick: () -> Unit,
        showProgressIndicator: Boolean,
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean = true,
        showStatusDot: Boolean = false,
        testTag: String? = null,
    )

    /**
     * An action that opens its own menu, filled by [menuContent]. The menu's expanded state is passed
     * to [menuContent], so its items can close it.
     */
    public fun action(
        menuContent: @Composable (MutableState<Boolean>) -> Unit,
        menuProperties: PopupProperties = PopupProperties(focusable = true),
        icon: SumUpHeaderBarIcon.Action,
        enabled: Boolean = true,
        showStatusDot: Boolean = false,
        testTag: String? = null,
    )
}
