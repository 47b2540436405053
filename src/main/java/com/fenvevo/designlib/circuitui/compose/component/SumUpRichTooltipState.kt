package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.Stable

/**
 * Visibility of a [SumUpRichTooltip]. Create it with [rememberSumUpRichTooltipState].
 *
 * @param isInitiallyVisible whether the tooltip shows from the first composition.
 */
@Stable
public class SumUpRichTooltipState(isInitiallyVisible: Boolean) {
    /**
     * Drives the show and hide animations; its target is the requested visibility.
     */
    internal val transition: MutableTransitionState<Boolean> = MutableTransitionState(isInitiallyVisible)

    /**
     * Whether the tooltip is shown or being shown.
     */
    public val isVisible: Boolean
        get() = transition.targetState

    public fun show() {
        transition.targetState = true
    }

    public fun dismiss() {
        transition.targetState = false
    }
}

/**
 * The side of the anchor that a [SumUpRichTooltip] shows on. Start and End follow the layout
 * direction.
 */
public enum class SumUpRichTooltipPosition {
    Top,
    Bottom,
    Start,
    End,
}

/**
 * The way the tooltip's caret points, towards the anchor.
 */
internal enum class CaretDirection {
    Up,
    Down,
    Left,
    Right,
}
