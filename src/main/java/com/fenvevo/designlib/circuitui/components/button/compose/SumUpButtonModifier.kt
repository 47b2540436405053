/*
 * Compose modifier extensions that style a button from its size and prominence: a focus ring,
 * minimum sizing, and an optional background fill and border. Each one returns this.then(...) with
 * either a styling modifier or the empty Modifier, so callers can chain them without checks of
 * their own. An unfocused state or a null color adds nothing. The internal minSize overload builds
 * on the public one to give icon-only buttons a square minimum.
 */
package com.fenvevo.designlib.circuitui.components.button.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Dp
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import kotlin.math.max
import kotlin.math.roundToInt

@Composable
fun Modifier.focusIndicator(
    isFocused: Boolean,
    size: SumUpButtonSize,
    style: SumUpButtonProminence,
): Modifier = this.then(
    if (isFocused) {
        val focusBorderOffset = style.focusBorderOffset
        val focusBorderColor = style.focusBorderColor
        val focusBorderWidth = CircuitUi.BorderWidth.mega
        val focusIndicatorCornerRadius = size.focusIndicatorCornerRadius

        Modifier.drawBehind {
            // The ring is inset by the offset on every side, so each dimension shrinks by twice
            // the offset. For example, a 100x40 px button with an offset of (4, 4) gets a 92x32
            // ring drawn at (4, 4).
            val borderSize = Size(
                width = (this@drawBehind.size.width - 2 * (focusBorderOffset.x)),
                height = (this@drawBehind.size.height - 2 * (focusBorderOffset.y)),
            )

            // A Stroke is centred on the rectangle's outline, so half of the border width falls
            // inside the inset outline and half falls outside it.
            drawRoundRect(
                color = focusBorderColor,
                topLeft = focusBorderOffset,
                size = borderSize,
                cornerRadius = CornerRadius(focusIndicatorCornerRadius.toPx()),
                style = Stroke(width = focusBorderWidth.toPx()),
            )
        }
    } else {
        Modifier
    },
)

@Composable
fun Modifier.minSize(
    size: SumUpButtonSize,
    style: SumUpButtonProminence,
    applyMinWidth: Boolean = true,
    applyMinHeight: Boolean = true,
): Modifier = this.then(
    when (style) {
        SumUpButtonProminence.Primary, SumUpButtonProminence.Secondary -> {
            // defaultMinSize only raises the minimum where incoming constraints leave it open, and
            // Dp.Unspecified leaves that axis untouched.
            Modifier.defaultMinSize(
                minWidth = if (applyMinWidth) size.minSize.width else Dp.Unspecified,
                minHeight = if (applyMinHeight) size.minSize.height else Dp.Unspecified,
            )
        }

        // Tertiary buttons need custom min size logic to properly apply to absolutely
        // centered contents
        SumUpButtonProminence.Tertiary -> {
            Modifier.layout { measurable, constraints ->
                // Measure the content first
                val placeable = measurable.measure(constraints)

                val width = if (applyMinWidth) {
                    // The minimum is converted to px and truncated by toInt, so a fractional px
                    // value rounds down.
                    max(placeable.width, size.minSize.width.toPx().toInt())
                } else {
                    placeable.width
                }

                val height = if (applyMinHeight) {
                    max(placeable.height, size.minSize.height.toPx().toInt())
                } else {
                    placeable.height
                }
                layout(width, height) {
                    // The content is centred in the enlarged box. For example, 30 px of content in
                    // a 48 px minimum width gives x = 9; a 31 px content gives 8.5, which
                    // roundToInt takes up to 9.
                    val x = ((width - placeable.width) / 2f).roundToInt()
                    val y = ((height - placeable.height) / 2f).roundToInt()

                    placeable.place(x, y)
                }
            }
        }
    },
)

/**
 * The min size of [SumUpButton]: [minSize] by [prominence], and for an icon-only button a square of
 * the size's min height.
 */
@Composable
internal fun Modifier.minSize(
    size: SumUpButtonSize,
    prominence: SumUpButtonProminence,
    isIconButton: Boolean,
): Modifier = if (isIconButton) {
    // Width is left to the second call, which sets the minimum width to the minimum height. For
    // example, a 48 dp minimum height gives a minimum of at least 48x48 dp.
    minSize(size = size, style = prominence, applyMinWidth = false)
        .defaultMinSize(minWidth = size.minSize.height)
} else {
    minSize(size = size, style = prominence)
}

@Composable
fun Modifier.background(
    color: Color?,
    cornerRadius: Dp,
): Modifier = this.then(
    if (color != null) {
        Modifier.background(
            color = color,
            shape = RoundedCornerShape(cornerRadius),
        )
    } else {
        Modifier
    },
)

@Composable
fun Modifier.border(
    color: Color?,
    cornerRadius: Dp,
): Modifier = this.then(
    color?.let {
        // A null color falls through to the plain Modifier, so no border is drawn at all.
        Modifier.border(
            width = CircuitUi.BorderWidth.kilo,
            color = it,
            shape = RoundedCornerShape(cornerRadius),
        )
    } ?: Modifier,
)
