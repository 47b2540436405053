package com.fenvevo.designlib.circuitui.components.headerbar.compose.menu

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Default values of the header bar menus: the overflow menu and an action's own menu.
 */
public object SumUpHeaderBarMenuDefaults {
    /**
     * Background of the menus.
     */
    public val containerColor: Color
        @Composable get() = CircuitUi.Colors.Backgrounds.normal

    public val shadowElevation: Dp = 3.dp

    /**
     * Size of a menu item's leading icon.
     */
    public val iconSize: Dp = 24.dp

    /**
     * Size of the spinner that replaces a menu item's icon while its action is in progress.
     */
    public val progressIndicatorSize: Dp = 20.dp

    public val progressIndicatorStrokeWidth: Dp = 2.dp

    /**
     * The menu item colours of the current theme.
     */
    @Composable
    public fun menuItemContentColors(): SumUpHeaderBarMenuItemContentColors = SumUpHeaderBarMenuItemContentColors(
        contentColor = CircuitUi.Colors.Foregrounds.normal,
        pressedContentColor = CircuitUi.Colors.Foregrounds.Normal.pressed,
        hoveredContentColor = CircuitUi.Colors.Foregrounds.Normal.hovered,
        disabledContentColor = CircuitUi.Colors.Foregrounds.Normal.disabled,
    )
}
