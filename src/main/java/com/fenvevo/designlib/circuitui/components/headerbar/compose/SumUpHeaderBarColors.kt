package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import com.fenvevo.designlib.circuitui.components.headerbar.compose.button.SumUpHeaderBarButtonColors

/**
 * Colours of the header bar: its container, expanded and collapsed, and its buttons.
 *
 * @param buttonColors the colours of the bar's icon buttons.
 * @param expandedContainerColor the container colour while the bar is fully expanded.
 * @param collapsedContainerColor the container colour once the bar is fully collapsed.
 */
@Immutable
public class SumUpHeaderBarColors(
    public val buttonColors: SumUpHeaderBarButtonColors,
    public val expandedContainerColor: Color,
    public val collapsedContainerColor: Color,
) {
    /**
     * The container colour at [collapsedFraction] (0 expanded, 1 collapsed), blended linearly
     * between the expanded and the collapsed colour.
     */
    public fun containerColor(collapsedFraction: Float): Color =
        lerp(expandedContainerColor, collapsedContainerColor, collapsedFraction.coerceIn(0f, 1f))
}
