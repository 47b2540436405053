/*
 * Tests how the header-bar action list splits actions between inline icons and an overflow menu,
 * by action count and window width. It also covers how a status dot, a progress indicator and an
 * action's own menu behave inline and in the overflow. Bars are built with bar(), which settles
 * animations frame by frame, and tap() clicks and settles the same way. disabled() and spinning()
 * search a node's subtree, and hasDot() scans the drawn window for the theme's promo colour.
 */
package com.fenvevo.designlib.circuitui.components.headerbar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.TypedValue
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import com.fenvevo.designlib.circuitui.ComposeDispatcherReset
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarIcon
import com.fenvevo.designlib.circuitui.components.headerbar.compose.actions.SumUpHeaderBarActionList
import com.fenvevo.designlib.circuitui.components.headerbar.compose.actions.SumUpHeaderBarActionListScope
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SumUpHeaderBarActionListTest {
    /** Frames wait for the clock, so a spinning indicator can't keep the looper busy. */
    @Before
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ComposeDispatcherReset.unstick()
    }

    /** Runs frame by frame for [ms], so animations play through. */
    private fun ComposeHarness.settle(ms: Long = 400) = repeat((ms / 16).toInt()) { idle(16) }

    /**
     * click() already idles 300 ms, and settle() adds 25 frames of 16 ms, so menu open and close
     * animations finish before the next lookup.
     */
    private fun ComposeHarness.tap(node: SemanticsNode?) = click(node).also { settle() }

    /**
     * Every action uses the same drawable; only the label string differs, and the overflow menu
     * shows it as text.
     */
    private fun icon(label: Int) = SumUpHeaderBarIcon.Action(R.drawable.sumup_ic_navigation_more_24, label)

    private fun bar(actions: SumUpHeaderBarActionListScope.() -> Unit) = ComposeHarness { Row { SumUpHeaderBarActionList(actions = actions) } }.also { it.settle() }

    /**
     * True if the node or any descendant carries Disabled; a null node counts as not disabled.
     */
    private fun disabled(n: SemanticsNode?): Boolean =
        n != null && (n.config.contains(SemanticsProperties.Disabled) || n.children.any { disabled(it) })

    /**
     * Progress indicators expose ProgressBarRangeInfo, so finding it anywhere in the subtree means
     * a spinner is shown.
     */
    private fun spinning(n: SemanticsNode): Boolean =
        n.config.contains(SemanticsProperties.ProgressBarRangeInfo) || n.children.any { spinning(it) }

    /** Whether the node's area shows the promo colour of the status dot. */
    private fun hasDot(h: ComposeHarness, n: SemanticsNode?): Boolean {
        // With references resolved, .data holds the attribute's colour as ARGB, ready to compare
        // with raw pixels.
        val promo = TypedValue().also { h.activity.theme.resolveAttribute(R.attr.circuitUi_tokens_foreground_Promo, it, true) }.data
        val view = h.activity.window.decorView
        // Unlike pixel(), this draws the whole decor view and pairs it with boundsInWindow, so
        // node coordinates and bitmap coordinates agree.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val r = n!!.boundsInWindow
        // Any single exactly matching pixel counts; antialiased rim pixels won't match, but the
        // dot's solid interior will.
        return (r.left.toInt() until r.right.toInt()).any { x -> (r.top.toInt() until r.bottom.toInt()).any { y -> bitmap.getPixel(x, y) == promo } }
    }

    @Test
    fun actionsOverflowIntoMenuWithDotProgressAndOwnSubMenu() {
        var copied = 0
        var selected = 0
        var sub = 0
        val h = bar {
            action(onClick = { copied++ }, icon = icon(android.R.string.copy), showStatusDot = true, testTag = "copy")
            action(onClick = {}, showProgressIndicator = true, icon = icon(android.R.string.paste), testTag = "paste")
            action(
                menuContent = { open -> DropdownMenuItem(text = { Text("Sub item") }, onClick = { sub++; open.value = false }) },
                icon = icon(android.R.string.cut),
                testTag = "cut",
            )
            action(onClick = { selected++ }, icon = icon(android.R.string.selectAll), testTag = "select")
        }
        // compact window: one action inline, the others in the overflow menu
        assertTrue(hasDot(h, h.tag("copy")))
        // Copy is the one inline action, and its dot shows on its own icon, not on the overflow
        // button.
        assertFalse(hasDot(h, h.text("More options")))
        h.tap(h.tag("copy"))
        assertEquals(1, copied)
        // Paste sits in the overflow, so it has no node until the menu opens.
        assertNull(h.tag("paste"))
        h.tap(h.text("More options"))
        assertTrue(h.texts().containsAll(listOf("Paste", "Cut", "Select all")))
        // Inside the menu, the in-progress action is both disabled and spinning.
        assertTrue(disabled(h.tag("paste")))
        assertTrue(spinning(h.tag("paste")!!))
        h.tap(h.tag("select"))
        assertEquals(1, selected)
        // Picking an overflow item runs its onClick and closes the menu, so its node is gone.
        assertNull(h.tag("select"))
        // an overflowed action with its own menu: the overflow closes and its menu opens
        h.tap(h.text("More options"))
        // Tapping an overflowed action that has its own menu closes the overflow, which the
        // missing "select" confirms, and opens that action's menu.
        h.tap(h.tag("cut"))
        assertNull(h.tag("select"))
        h.tap(h.text("Sub item"))
        assertEquals(1, sub)
        // The sub item writes false to open, which closes that menu.
        assertNull(h.text("Sub item"))
    }

    @Test
    fun splitKeepsOneSlotForOverflowByWindowWidth() {
        // count is snapshot state read inside the actions lambda. Setting it outside composition
        // takes effect on the next settle(), because idle() sends apply notifications.
        var count by mutableIntStateOf(2)
        val labels = listOf(android.R.string.copy, android.R.string.paste, android.R.string.cut, android.R.string.selectAll)
        val h = bar { labels.take(count).forEach { action(onClick = {}, icon = icon(it), testTag = "a$it") } }
        fun inline() = labels.count { h.tag("a$it") != null }
        // Two actions fit inline with no overflow button. With three, only one stays inline and
        // "More options" takes a slot.
        assertEquals(2, inline())
        assertNull(h.text("More options"))
        count = 3
        h.settle()
        assertEquals(1, inline())
        assertNotNull(h.text("More options"))

        // New qualifiers apply to activities built afterwards, so the next bar is a fresh harness
        // in a 700 dp wide window, where all three actions stay inline.
        RuntimeEnvironment.setQualifiers("w700dp-h900dp")
        val wide = bar {
            action(onClick = {}, icon = icon(android.R.string.copy), showStatusDot = true, testTag = "copy")
            action(onClick = {}, showProgressIndicator = true, icon = icon(android.R.string.paste), showStatusDot = true, testTag = "paste")
            action(menuContent = { Text("Sub item") }, icon = icon(android.R.string.cut), testTag = "cut")
        }
        assertNull(wide.text("More options"))
        // in progress: spinner, no clicks, no dot
        assertTrue(spinning(wide.tag("paste")!!) && disabled(wide.tag("paste")))
        // Paste asks for a status dot, but while in progress no dot is drawn.
        assertFalse(hasDot(wide, wide.tag("paste")))
        assertTrue(hasDot(wide, wide.tag("copy")))
        // Cut's menu content is plain Text, and tapping the inline action opens it.
        wide.tap(wide.tag("cut"))
        assertNotNull(wide.text("Sub item"))
    }
}
