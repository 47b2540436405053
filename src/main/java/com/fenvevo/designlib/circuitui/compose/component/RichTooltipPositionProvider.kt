/*
 * Places the rich tooltip popup from the anchor bounds, window size, layout direction and measured
 * popup size, then records the result so the caret can follow it. It works out a candidate
 * coordinate on each of the four sides and tests each against the screen margin. It flips the
 * requested side only when that side fails and the opposite one fits. It then positions the popup
 * along the chosen side and clamps it into the window. The four state properties are written at
 * the end of calculatePosition, so readers see the latest placement and recompose when it changes.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

/**
 * Places the tooltip popup on the requested side of the anchor, [anchorSpacingPx] away from it and
 * centred on it. When the popup doesn't fit on that side but fits on the opposite one, it flips;
 * then it is kept [screenMarginPx] inside the window.
 *
 * The side it ended on and the geometry of the last placement are snapshot state, so the caret
 * follows them.
 */
internal class RichTooltipPositionProvider(
    private val position: SumUpRichTooltipPosition,
    private val anchorSpacingPx: Int,
    private val screenMarginPx: Int,
) : PopupPositionProvider {
    /**
     * Holds the requested side until the first placement. Only calculatePosition changes it.
     */
    var resolvedPosition: SumUpRichTooltipPosition by mutableStateOf(position)
        private set
    var lastAnchorBounds: IntRect by mutableStateOf(IntRect.Zero)
        private set
    var lastPopupOffset: IntOffset by mutableStateOf(IntOffset.Zero)
        private set
    var lastPopupSize: IntSize by mutableStateOf(IntSize.Zero)
        private set

    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        val width = popupContentSize.width
        val height = popupContentSize.height
        // These are candidate popup edges. For example, with anchor top 300, spacing 8 and popup
        // height 100, above = 300 - 8 - 100 = 192, the popup's top when it sits over the anchor.
        val above = anchorBounds.top - anchorSpacingPx - height
        val below = anchorBounds.bottom + anchorSpacingPx
        val left = anchorBounds.left - anchorSpacingPx - width
        val right = anchorBounds.right + anchorSpacingPx
        val fitsAbove = above >= screenMarginPx
        val fitsBelow = below + height <= windowSize.height - screenMarginPx
        val fitsLeft = left >= screenMarginPx
        val fitsRight = right + width <= windowSize.width - screenMarginPx
        val rtl = layoutDirection == LayoutDirection.Rtl
        // Start and End are logical sides. In right-to-left layouts start is the physical right,
        // so the fit flags swap.
        val fitsStart = if (rtl) fitsRight else fitsLeft
        val fitsEnd = if (rtl) fitsLeft else fitsRight
        // When neither side fits, the requested side is kept and the clamp below pulls the popup
        // back inside the window.
        val resolved = when (position) {
            SumUpRichTooltipPosition.Top -> if (!fitsAbove && fitsBelow) SumUpRichTooltipPosition.Bottom else position
            SumUpRichTooltipPosition.Bottom -> if (!fitsBelow && fitsAbove) SumUpRichTooltipPosition.Top else position
            SumUpRichTooltipPosition.Start -> if (!fitsStart && fitsEnd) SumUpRichTooltipPosition.End else position
            SumUpRichTooltipPosition.End -> if (!fitsEnd && fitsStart) SumUpRichTooltipPosition.Start else position
        }
        // When isVertical() holds, the popup is centred horizontally on the anchor. Otherwise it
        // uses left for Start in left-to-right layouts and for End in right-to-left ones, which is
        // what comparing with rtl encodes.
        val x = when {
            resolved.isVertical() -> anchorBounds.center.x - width / 2
            (resolved == SumUpRichTooltipPosition.Start) != rtl -> left
            else -> right
        }
        val y = when (resolved) {
            SumUpRichTooltipPosition.Top -> above
            SumUpRichTooltipPosition.Bottom -> below
            else -> anchorBounds.center.y - height / 2
        }
        // The upper bound is raised to at least screenMarginPx, so coerceIn never gets an empty
        // range. A popup wider than the space then sticks to the margin. For example, window 1000,
        // margin 16 and width 400 keep x within 16..584.
        val offset = IntOffset(
            x.coerceIn(screenMarginPx, (windowSize.width - screenMarginPx - width).coerceAtLeast(screenMarginPx)),
            y.coerceIn(screenMarginPx, (windowSize.height - screenMarginPx - height).coerceAtLeast(screenMarginPx)),
        )
        // These are set only after the offset is final, so the caret reads one consistent
        // placement.
        resolvedPosition = resolved
        lastAnchorBounds = anchorBounds
        lastPopupOffset = offset
        lastPopupSize = popupContentSize
        return offset
    }
}
