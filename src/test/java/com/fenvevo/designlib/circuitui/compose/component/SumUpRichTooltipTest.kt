/*
 * Checks the rich tooltip in two ways. First it composes the tooltip around an "Anchor" text in a
 * full-screen Box, once for every position. Then it checks the position provider alone with fixed
 * sizes. The composed test controls visibility through SumUpRichTooltipState, switches showClose
 * through Compose state to force a new layout, and reads placement from semantics bounds. settle()
 * advances the paused frame clock so that show and hide animations finish before each check. The
 * provider test feeds integer rectangles into calculatePosition and then reads resolvedPosition to
 * see which side it chose.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import com.fenvevo.designlib.circuitui.ComposeDispatcherReset
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer

@RunWith(RobolectricTestRunner::class)
class SumUpRichTooltipTest {
    /** Frames wait for the clock, so a spinning indicator can't keep the looper busy. */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ComposeDispatcherReset.unstick()
    }

    /** Runs frame by frame for [ms], so animations play through. */
    private fun ComposeHarness.settle(ms: Long = 400) = repeat((ms / 16).toInt()) { idle(16) }

    /**
     * Clicks, then settles for 400 ms, so a tap that closes the tooltip has finished animating
     * before the next assertion.
     */
    private fun ComposeHarness.tap(node: SemanticsNode?) = click(node).also { settle() }


    /**
     * Follows parent links up from n and returns the last node, the top of the tree that holds n.
     * A null n gives an empty sequence, and last() then throws NoSuchElementException.
     */
    private fun root(n: SemanticsNode?): SemanticsNode = generateSequence(n) { it.parent }.last()

    @Test
    fun tooltipShowsBesideAnchorInEachPositionAndCloses() {
        // Each position gets its own state, harness and link counter.
        for (position in SumUpRichTooltipPosition.entries) {
            val state = SumUpRichTooltipState(isInitiallyVisible = false)
            // Compose state, so assigning it later recomposes the tooltip with or without the
            // close icon.
            var showClose by mutableStateOf(true)
            var links = 0
            val h = ComposeHarness {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    SumUpRichTooltip(
                        state = state,
                        body = "Body",
                        title = "Title",
                        icon = R.drawable.sumup_ic_information_circle_filled,
                        showCloseIcon = showClose,
                        position = position,
                        customBottomContent = { RichTooltipAnchorLink(text = "Learn more", onClick = { links++ }) },
                    ) { Text("Anchor") }
                }
            }
            h.settle()
            // Hidden at first: the tree has no Body text until show() is called.
            assertNull(h.text("Body"))
            state.show()
            h.settle()
            assertTrue(h.texts().containsAll(listOf("Anchor", "Title", "Body", "Learn more")))
            // the caret sits on the side facing the anchor: before the surface for Bottom and End
            val surface = generateSequence(h.text("Body")) { it.parent }
                .first { it.config.getOrNull(SemanticsProperties.IsTraversalGroup) == true }.boundsInRoot
            // The surface's offset inside its root is the room before it, measured from the top
            // for vertical positions and from the left otherwise. It must be 8 dp where the caret
            // comes first and 0 elsewhere, within 1 px.
            val caretBefore = if (position.isVertical()) surface.top else surface.left
            val facing = position == SumUpRichTooltipPosition.Bottom || position == SumUpRichTooltipPosition.End
            assertEquals(position.name, if (facing) h.dp(8f) else 0f, caretBefore, 1f)
            h.tap(h.text("Learn more"))
            assertEquals(1, links)

            // without the close icon the text no longer leaves room for it
            val wide = root(h.text("Body")).size.width
            showClose = false
            h.settle()
            assertEquals(h.dp(32f), (wide - root(h.text("Body")).size.width).toFloat(), 1f)
            showClose = true
            h.settle()
            // The close icon is the one clickable node with no text, which separates it from the
            // "Learn more" link.
            val close = h.nodes().single { it.config.contains(SemanticsActions.OnClick) && !it.config.contains(SemanticsProperties.Text) }
            h.tap(close)
            assertNull(h.text("Body"))
            assertTrue(!state.isVisible)
        }
    }

    @Test
    fun positionProviderFlipsWithoutRoomAndKeepsScreenMargin() {
        // The popup is 300×100 in a 1000×1000 window, and each call returns the offset and the
        // side the provider settled on.
        fun place(position: SumUpRichTooltipPosition, anchor: IntRect, direction: LayoutDirection = LayoutDirection.Ltr) =
            RichTooltipPositionProvider(position, 4, 16).let {
                it.calculatePosition(anchor, IntSize(1000, 1000), direction, IntSize(300, 100)) to it.resolvedPosition
            }
        val mid = IntRect(450, 450, 550, 500)
        // Below the 450..550 × 450..500 anchor the popup is centred at x = 500 − 150 = 350, and y
        // = 500 + 4 = 504. Above it, y = 450 − 4 − 100 = 346.
        assertEquals(IntOffset(350, 504) to SumUpRichTooltipPosition.Bottom, place(SumUpRichTooltipPosition.Bottom, mid))
        assertEquals(IntOffset(350, 346) to SumUpRichTooltipPosition.Top, place(SumUpRichTooltipPosition.Top, mid))
        // Beside the anchor it is centred vertically at y = 475 − 50 = 425. Start gives x = 450 −
        // 4 − 300 = 146, and End gives x = 550 + 4 = 554.
        assertEquals(IntOffset(146, 425) to SumUpRichTooltipPosition.Start, place(SumUpRichTooltipPosition.Start, mid))
        assertEquals(IntOffset(554, 425) to SumUpRichTooltipPosition.End, place(SumUpRichTooltipPosition.End, mid))
        // In right-to-left layout Start lies on the right, so it gets End's offset while
        // resolvedPosition still reports Start.
        assertEquals(IntOffset(554, 425) to SumUpRichTooltipPosition.Start, place(SumUpRichTooltipPosition.Start, mid, LayoutDirection.Rtl))
        val corner = IntRect(10, 20, 60, 40)
        // There is no room above the 10..60 × 20..40 anchor, so Top flips to Bottom at y = 40 + 4
        // = 44. The centred x, 35 − 150 = −115, is raised to the 16 px margin.
        assertEquals(IntOffset(16, 44) to SumUpRichTooltipPosition.Bottom, place(SumUpRichTooltipPosition.Top, corner))
        // Start has no room either, so it flips to End at x = 60 + 4 = 64. The centred y, 30 − 50
        // = −20, is raised to 16.
        assertEquals(IntOffset(64, 16) to SumUpRichTooltipPosition.End, place(SumUpRichTooltipPosition.Start, corner))
    }
}
