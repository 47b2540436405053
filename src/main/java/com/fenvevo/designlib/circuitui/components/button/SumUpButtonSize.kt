/*
 * Defines three fixed button sizes, each bundling the corner, minimum size, padding, icon, text
 * and progress-indicator measures that a button reads from one enum value. Medium and Large share
 * the icon padding, icon, text and progress-indicator sizes, and differ only in corners, minimum
 * size and padding.
 */
package com.fenvevo.designlib.circuitui.components.button

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * Button sizes. [minSize] is the smallest size of a text button; an icon-only button is a square of
 * its height.
 */
public enum class SumUpButtonSize(
    public val cornerRadius: Dp,
    public val focusIndicatorCornerRadius: Dp,
    public val minSize: DpSize,
    public val paddingValues: PaddingValues,
    public val iconPadding: Dp,
    public val iconSize: Dp,
    public val textSize: SumUpTextSize.Body,
    public val progressIndicatorSize: Dp,
) {
    /**
     * The focus ring's corner radius is the button's plus 3 dp (8 to 11). This matches the -3 dp
     * focus-indicator offset, so the ring follows the corner around the outside. The progress
     * indicator matches the 16 dp icon.
     */
    Small(
        cornerRadius = 8.dp,
        focusIndicatorCornerRadius = 11.dp,
        minSize = DpSize(64.dp, 32.dp),
        paddingValues = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
        iconPadding = 4.dp,
        iconSize = 16.dp,
        textSize = SumUpTextSize.Body.S,
        progressIndicatorSize = 16.dp,
    ),
    /**
     * Same 3 dp step: a 12 dp corner gives a 15 dp ring.
     */
    Medium(
        cornerRadius = 12.dp,
        focusIndicatorCornerRadius = 15.dp,
        minSize = DpSize(80.dp, 48.dp),
        paddingValues = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        iconPadding = 8.dp,
        iconSize = 24.dp,
        textSize = SumUpTextSize.Body.M,
        progressIndicatorSize = 24.dp,
    ),
    /**
     * A 16 dp corner gives a 19 dp ring. Only the corners, minimum size and padding grow beyond
     * Medium.
     */
    Large(
        cornerRadius = 16.dp,
        focusIndicatorCornerRadius = 19.dp,
        minSize = DpSize(96.dp, 56.dp),
        paddingValues = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
        iconPadding = 8.dp,
        iconSize = 24.dp,
        textSize = SumUpTextSize.Body.M,
        progressIndicatorSize = 24.dp,
    ),
}
