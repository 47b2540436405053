package com.fenvevo.designlib.circuitui.components.headerbar.compose.actions

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarColors
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarScrollBehavior
import com.fenvevo.designlib.circuitui.components.headerbar.compose.menu.SumUpHeaderBarMenuItemContentColors

/**
 * One header bar action with its renderers: as an icon button in the bar, as an item of the
 * overflow menu (which gets the overflow menu's expanded state), and optionally its own menu.
 */
internal class SumUpHeaderBarAction(
    private val iconButtonComposable: @Composable (SumUpHeaderBarScrollBehavior?, SumUpHeaderBarColors) -> Unit,
    private val dropDownMenuItemComposable: @Composable (MutableState<Boolean>, SumUpHeaderBarMenuItemContentColors) -> Unit,
    dropDownMenuComposable: (@Composable () -> Unit)? = null,
) {
    /**
     * The action's own menu, if it has one. It anchors to the Box it is placed in.
     */
    val nestedDropDownMenu: (@Composable () -> Unit)? = dropDownMenuComposable

    @Composable
    fun iconButton(scrollBehavior: SumUpHeaderBarScrollBehavior?, headerBarColors: SumUpHeaderBarColors) {
        iconButtonComposable(scrollBehavior, headerBarColors)
    }

    @Composable
    fun menuItem(expanded: MutableState<Boolean>, menuItemContentColors: SumUpHeaderBarMenuItemContentColors) {
        dropDownMenuItemComposable(expanded, menuItemContentColors)
    }
}
