/*
 * Fixed dp measures for the trailing kebab menu of a list item and its icon button; none depends
 * on the theme.
 */
package com.fenvevo.designlib.circuitui.components.listitem.compose.trailing

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp

/**
 * Measures of the kebab menu of [SumUpListItemTrailingValueDetailsMenu].
 */
public object SumUpListItemTrailingMenuDefaults {
    /**
     * Places the menu 4 dp below its anchor, with no horizontal shift.
     */
    public val menuOffset: DpOffset = DpOffset(x = 0.dp, y = 4.dp)
    public val menuIconRippleRadius: Dp = 20.dp
    public val menuIconSize: Dp = 24.dp
    public val menuShadowElevation: Dp = 8.dp
}
