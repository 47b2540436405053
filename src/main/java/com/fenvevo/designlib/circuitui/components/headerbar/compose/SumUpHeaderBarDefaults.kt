package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarButtonDefaults
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Default values of the header bar.
 */
public object SumUpHeaderBarDefaults {
    /**
     * Offset of a menu opened from an action's icon button, relative to that button.
     */
    public val actionIconButtonMenuDpOffset: DpOffset = DpOffset(x = 0.dp, y = CircuitUi.Spaces.bit)

    /**
     * Size of the promo status dot of an action, its ring included.
     */
    public val actionStatusDotSize: Dp = 10.dp

    /**
     * The header bar colours of the current theme.
     */
    @Composable
    public fun headerBarColors(): SumUpHeaderBarColors = SumUpHeaderBarColors(
        buttonColors = SumUpHeaderBarButtonDefaults.colors(),
        expandedContainerColor = CircuitUi.Colors.Backgrounds.normal,
        collapsedContainerColor = CircuitUi.Colors.Backgrounds.subtle,
    )
}
