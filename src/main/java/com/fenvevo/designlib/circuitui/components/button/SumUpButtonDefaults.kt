package com.fenvevo.designlib.circuitui.components.button

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixed measures of the button. The focus-indicator offsets are negative: the ring lies outside the
 * button, around its fill and border.
 */
public object SumUpButtonDefaults {
    public val focusIndicatorHorizontalOffset: Dp = (-3).dp
    public val focusIndicatorVerticalOffset: Dp = (-3).dp

    /**
     * Tertiary buttons have no fill, so their ring keeps more room from the text.
     */
    public val focusIndicatorHorizontalExtendedOffset: Dp = (-8).dp
    public val progressIndicatorStrokeWidth: Dp = 2.dp
}
