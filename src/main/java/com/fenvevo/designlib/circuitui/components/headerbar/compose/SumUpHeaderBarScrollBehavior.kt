package com.fenvevo.designlib.circuitui.components.headerbar.compose

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.setValue

/**
 * How the header bar collapses while its content scrolls. The bar's parts read the collapse
 * through [state].
 */
@Stable
public interface SumUpHeaderBarScrollBehavior {
    public val state: SumUpHeaderBarState
}

/**
 * The collapse of a header bar, read by composition.
 *
 * @param initialCollapsedFraction 0 for expanded, 1 for collapsed.
 */
@Stable
public class SumUpHeaderBarState(initialCollapsedFraction: Float = 0f) {
    /**
     * How far the bar has collapsed, from 0 (expanded) to 1 (collapsed).
     */
    public var collapsedFraction: Float by mutableFloatStateOf(initialCollapsedFraction)
}
