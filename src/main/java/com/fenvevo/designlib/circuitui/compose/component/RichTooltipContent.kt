/*
 * Renders a rich tooltip popup as a surface holding the content, with a triangular caret on the
 * side that faces the anchor. TooltipPopupContent reads the resolved side and the stored anchor
 * bounds, popup offset and popup size from the position provider. It passes these to
 * calculateCaretOffset to find where the caret sits along the popup edge, then lays out the
 * surface and caret in a Column or Row whose order depends on the side. CaretTriangle draws the
 * triangle on a Canvas, and TooltipBody supplies the usual inner layout of icon, title, body,
 * extra content and close icon. The caret can only be as current as the values the provider last
 * stored.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * CaretWidth is the caret's length along the popup edge and CaretHeight is its depth away from the
 * edge. For side carets, CaretTriangle swaps the two so that CaretWidth stays the edge length.
 */
internal val CaretWidth: Dp = CircuitUi.Spaces.mega
internal val CaretHeight: Dp = CircuitUi.Spaces.byte
/**
 * This is the smallest gap calculateCaretOffset leaves between the caret and either end of the
 * popup edge.
 */
private val CaretCornerMargin: Dp = CircuitUi.Spaces.kilo
internal val TooltipAnchorSpacing: Dp = CircuitUi.Spaces.bit
internal val TooltipScreenMargin: Dp = CircuitUi.Spaces.mega
private val TooltipMinHeight: Dp = CircuitUi.Spaces.giga
private val TooltipMinWidth: Dp = CircuitUi.Spaces.peta
private val TooltipMaxWidth: Dp = 320.dp
private val TooltipShadowElevation: Dp = 3.dp

/**
 * This modifier is shared by every TooltipSurface, so each tooltip is at least TooltipMinWidth by
 * TooltipMinHeight and never wider than 320dp. Content beyond that width has to wrap.
 */
private val sizeConstraints: Modifier = Modifier
    .sizeIn(minWidth = TooltipMinWidth, minHeight = TooltipMinHeight, maxWidth = TooltipMaxWidth)

@Composable
internal fun TooltipPopupContent(
    positionProvider: RichTooltipPositionProvider,
    density: Density,
    content: @Composable () -> Unit,
) {
    val resolvedPosition = positionProvider.resolvedPosition
    val containerColor = CircuitUi.Colors.Backgrounds.strong
    val shape = CircuitUi.Shapes.medium
    val isInPreview = LocalInspectionMode.current

    // CaretWidth is the caret's extent along the popup edge for every direction, so this one pixel
    // value serves both vertical and horizontal placements.
    val caretSizePx = with(density) { CaretWidth.toPx() }
    val caretPosition = calculateCaretOffset(
        position = resolvedPosition,
        anchorBounds = positionProvider.lastAnchorBounds,
        popupOffset = positionProvider.lastPopupOffset,
        popupSize = positionProvider.lastPopupSize,
        caretSizePx = caretSizePx,
        density = density,
    )

    // In inspection mode the caret is centred instead of pointing at the anchor.
    val horizontalAlignment = if (isInPreview) Alignment.CenterHorizontally else Alignment.Start
    val verticalAlignment = if (isInPreview) Alignment.CenterVertically else Alignment.Top
    // The caret uses Start or Top alignment, so this pixel offset counts from the leading edge of
    // the Column or from the top of the Row.
    val caretOffset = if (isInPreview) 0f else caretPosition

    // The child order puts the caret between the surface and the anchor: below the surface for
    // Top, above it for Bottom, after it for Start and before it for End. Any other position
    // renders nothing.
    when (resolvedPosition) {
        SumUpRichTooltipPosition.Top ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = horizontalAlignment) {
                TooltipSurface(shape, containerColor, content)
                CaretTriangle(CaretDirection.Down, containerColor, horizontalOffset = caretOffset, verticalOffset = 0f)
            }

        SumUpRichTooltipPosition.Bottom ->
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = horizontalAlignment) {
                CaretTriangle(CaretDirection.Up, containerColor, horizontalOffset = caretOffset, verticalOffset = 0f)
                TooltipSurface(shape, containerColor, content)
            }

        SumUpRichTooltipPosition.Start ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = verticalAlignment) {
                TooltipSurface(shape, containerColor, content)
                CaretTriangle(CaretDirection.Right, containerColor, horizontalOffset = 0f, verticalOffset = caretOffset)
            }

        SumUpRichTooltipPosition.End ->
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = verticalAlignment) {
                CaretTriangle(CaretDirection.Left, containerColor, horizontalOffset = 0f, verticalOffset = caretOffset)
                TooltipSurface(shape, containerColor, content)
            }

        else -> Unit
    }
}

@Composable
private fun TooltipSurface(shape: Shape, containerColor: Color, content: @Composable () -> Unit) {
    // Tonal elevation is zero, so the surface keeps containerColor exactly, and the shadow alone
    // sets it apart from the screen behind it.
    Surface(
        modifier = sizeConstraints,
        shape = shape,
        color = containerColor,
        tonalElevation = 0.dp,
        shadowElevation = TooltipShadowElevation,
        content = content,
    )
}

@Composable
internal fun TooltipBody(
    body: String,
    title: String?,
    @DrawableRes icon: Int?,
    showCloseIcon: Boolean,
    onDismiss: () -> Unit,
    customBottomContent: (@Composable ColumnScope.() -> Unit)?,
) {
    // This space is reserved at the end of the text column only when the close icon is shown. It
    // stops the title and body from running under the icon, which is drawn over the top-end corner
    // of the same Box.
    val closeButtonPadding = remember(showCloseIcon) {
        if (showCloseIcon) CircuitUi.Spaces.tera else 0.dp
    }

    Box(modifier = Modifier.padding(CircuitUi.Spaces.mega), contentAlignment = Alignment.TopStart) {
        Column(verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.kilo), horizontalAlignment = Alignment.Start) {
            Column(
                modifier = Modifier.padding(end = closeButtonPadding),
                verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.byte),
                horizontalAlignment = Alignment.Start,
            ) {
                // The header row appears when either the title or the icon is present, and each of
                // the two is then added only if it is non-null.
                if (title != null || icon != null) {
                    Row(horizontalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.byte), verticalAlignment = Alignment.CenterVertically) {
                        icon?.let {
                            Icon(
                                painter = painterResource(it),
                                contentDescription = null,
                                modifier = Modifier.size(CircuitUi.Spaces.giga),
                            )
                        }
                        title?.let {
                            SumUpHeadlineText(it, size = SumUpTextSize.Headline.S)
                        }
                    }
                }
                SumUpBodyText(body, size = SumUpTextSize.Body.S)
            }

            // Custom content goes below the text block and is separated from it by the outer
            // Column's kilo spacing.
            customBottomContent?.let {
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    it()
                }
            }
        }

        // The icon is declared after the Column, so it is drawn on top of it. Its clickable area
        // covers only the mega-sized icon, and a tap calls onDismiss.
        if (showCloseIcon) {
            Icon(
                painter = painterResource(R.drawable.sumup_ic_close_16),
                contentDescription = null,
                modifier = Modifier
                    .size(CircuitUi.Spaces.mega)
                    .align(Alignment.TopEnd)
                    .clickable { onDismiss() },
            )
        }
    }
}

@Composable
private fun CaretTriangle(direction: CaretDirection, color: Color, horizontalOffset: Float, verticalOffset: Float) {
    val isVertical = direction == CaretDirection.Up || direction == CaretDirection.Down
    val density = LocalDensity.current
    // The pixel offsets are converted back to dp for Modifier.offset. That modifier moves the
    // caret without changing the space it takes in the layout. The bounding box is CaretWidth by
    // CaretHeight for Up and Down, and is swapped for Left and Right.
    val modifier = Modifier
        .offset(x = with(density) { horizontalOffset.toDp() }, y = with(density) { verticalOffset.toDp() })
        .width(if (isVertical) CaretWidth else CaretHeight)
        .height(if (isVertical) CaretHeight else CaretWidth)

    Canvas(modifier) {
        val width = size.width
        val height = size.height
        val path = Path()
        // Each path is a triangle with its base along one side of the canvas and its apex at the
        // middle of the opposite side. Up points to the top centre, Down to the bottom centre,
        // Left to the left middle and Right to the right middle.
        when (direction) {
            CaretDirection.Up -> {
                path.moveTo(width / 2, 0f); path.lineTo(width, height); path.lineTo(0f, height)
            }

            CaretDirection.Down -> {
                path.moveTo(0f, 0f); path.lineTo(width, 0f); path.lineTo(width / 2, height)
            }

            CaretDirection.Left -> {
                path.moveTo(0f, height / 2); path.lineTo(width, 0f); path.lineTo(width, height)
            }

            CaretDirection.Right -> {
                path.moveTo(0f, 0f); path.lineTo(width, height / 2); path.lineTo(0f, height)
            }

            else -> {}
        }
        path.close()
        drawPath(path, color)
    }
}

/**
 * Offset of the caret along the popup edge so that it points at the anchor centre,
 * kept at least [CaretCornerMargin] away from the popup corners.
 */
private fun calculateCaretOffset(
    position: SumUpRichTooltipPosition,
    anchorBounds: IntRect,
    popupOffset: IntOffset,
    popupSize: IntSize,
    caretSizePx: Float,
    density: Density,
): Float {
    // An all-zero anchor rectangle yields offset 0, which puts the caret at the leading edge.
    if (anchorBounds == IntRect.Zero) return 0f
    val margin = with(density) { CaretCornerMargin.toPx() }
    // For vertical positions the anchor centre is measured along x relative to the popup's left
    // edge, and for side positions along y relative to its top. Half the caret size is then
    // subtracted so that the caret's middle lines up with that centre.
    return if (position.isVertical()) {
        val anchorCenterX = (anchorBounds.left + anchorBounds.right) / 2f - popupOffset.x
        // For example, an anchor spanning x 100 to 200 with popup x 40 gives a centre of 110. With
        // a 32px caret that becomes 94, which is kept inside [margin, popupWidth - 32 - margin].
        // The popup edge must be at least caretSizePx plus twice the margin long, or coerceIn
        // throws for the empty range.
        anchorCenterX.minus(caretSizePx / 2).coerceIn(margin, popupSize.width - caretSizePx - margin)
    } else {
        val anchorCenterY = (anchorBounds.top + anchorBounds.bottom) / 2f - popupOffset.y
        anchorCenterY.minus(caretSizePx / 2).coerceIn(margin, popupSize.height - caretSizePx - margin)
    }
}
