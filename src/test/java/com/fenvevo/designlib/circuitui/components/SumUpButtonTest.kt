/*
 * Exercises the button component through the harness. Clicks reach the right handlers through
 * semantics actions, a loading button is marked disabled, and an icon-only button comes out
 * square. The primary fill is resolved from its six state flags, and the focus ring is drawn
 * outside the button's bounds. Colours are checked by sampling root pixels against expected ARGB
 * values, and the white padded column gives a known colour around each button.
 */
package com.fenvevo.designlib.circuitui.components

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.button.compose.focusIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The window is fixed at 400x800 dp and xhdpi, so 1 dp is 2 px in every offset below.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi", application = Application::class)
class SumUpButtonTest {

    @Test
    fun buttonsClickLoadingBlocksAndIconOnlyIsSquare() {
        // Each handler adds a different amount (1, 10, 100), so the total shows which ones ran: 11
        // means Pay and Delete each fired once.
        var clicks = 0
        val h = ComposeHarness {
            Column(Modifier.background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                SumUpButton(onClick = { clicks++ }, text = "Pay", modifier = Modifier.testTag("primary"))
                SumUpButton(
                    onClick = { clicks += 10 },
                    text = "Delete",
                    destructive = true,
                    prominence = SumUpButtonProminence.Secondary,
                    size = SumUpButtonSize.Small,
                )
                SumUpButton(
                    onClick = {},
                    icon = Icons.Default.Add,
                    size = SumUpButtonSize.Large,
                    prominence = SumUpButtonProminence.Tertiary,
                    modifier = Modifier.testTag("icon"),
                )
            }
        }
        // text() finds the label node, and click() walks up to the nearest ancestor with OnClick,
        // then idles 300 ms.
        h.click(h.text("Pay"))
        h.click(h.text("Delete"))
        assertEquals(11, clicks)
        // text-less, nav-icon-less: a square of the size's min height
        val icon = h.bounds(h.tag("icon"))
        // The Large size is expected to give a 56 dp (112 px) square, with a 1 px tolerance.
        assertEquals(h.dp(56f), icon.width, 1f)
        assertEquals(icon.height, icon.width, 1f)

        val primary = h.bounds(h.tag("primary"))
        val inside = Offset(primary.left + h.dp(4f), primary.center.y)
        assertEquals(0xFF3063E9.toInt(), h.pixel(inside))
        // A point 3 dp left of the button falls in the column's 16 dp white padding. With no focus
        // it stays white, unlike the focused cases in the next two tests.
        assertEquals(0xFFFFFFFF.toInt(), h.pixel(Offset(primary.left - h.dp(3f), primary.center.y)))
        // loading blocks clicks; the destructive loading fill is Danger.disabled
        val l = ComposeHarness {
            SumUpButton(onClick = { clicks += 100 }, text = "Wait", loading = true, destructive = true, modifier = Modifier.testTag("loading"))
        }
        val loading = l.tag("loading")!!
        assertTrue(SemanticsProperties.Disabled in loading.config)
        // The destructive loading fill is sampled 4 dp inside the left edge; the same value is
        // expected for the disabled, loading, destructive row of the next test.
        assertEquals(0xFFF9E3E0.toInt(), l.pixel(Offset(loading.boundsInRoot.left + l.dp(4f), loading.boundsInRoot.center.y)))
        assertEquals(11, clicks)
    }

    @Test
    fun stateColoursFollowPrecedenceAndFocusRingLiesOutside() {
        // enabled, pressed, focused, hovered, loading, destructive -> Primary fill
        val cases = listOf(
            listOf(true, false, false, false, false, false) to 0xFF3063E9,
            listOf(true, true, true, true, false, false) to 0xFF1A3899,
            listOf(true, false, true, true, false, false) to 0xFF234BC3,
            listOf(true, false, true, false, false, false) to 0xFF3063E9,
            listOf(false, true, false, false, false, false) to 0xFFA9C1F5,
            listOf(false, true, false, false, true, true) to 0xFFF9E3E0,
            listOf(true, true, false, false, false, true) to 0xFF9C2414,
        )
        val h = ComposeHarness {
            Column(Modifier.background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                // Instead of driving real buttons into each state, each case paints a 48 dp box
                // with the colour containerColor returns for those flags; .value unwraps the
                // returned State.
                cases.forEachIndexed { i, (s, _) ->
                    val fill = SumUpButtonProminence.Primary.containerColor!!.value(s[0], s[1], s[2], s[3], s[4], s[5]).value
                    Box(Modifier.size(48.dp).background(fill).testTag("case$i"))
                }
                // A black box carries the Medium Primary focus indicator, so the sample outside
                // the box shows the ring and the sample inside shows black.
                Box(
                    Modifier.size(48.dp)
                        .focusIndicator(isFocused = true, size = SumUpButtonSize.Medium, style = SumUpButtonProminence.Primary)
                        .background(Color.Black)
                        .testTag("focused"),
                )
            }
        }
        cases.forEachIndexed { i, (_, colour) -> assertEquals("case $i", colour.toInt(), h.pixel(h.bounds(h.tag("case$i")).center)) }
        val focused = h.bounds(h.tag("focused"))
        // 3 dp outside the left edge must show the ring colour and 3 dp inside must stay black,
        // which places the ring outside the bounds, not over the content.
        assertEquals(0xFF3063E9.toInt(), h.pixel(Offset(focused.left - h.dp(3f), focused.center.y)))
        assertEquals(0xFF000000.toInt(), h.pixel(Offset(focused.left + h.dp(3f), focused.center.y)))
    }

    @Test
    fun pressAndReleaseChangeTheFillAndFocusDrawsTheRing() {
        // A shared interaction source lets the test emit press and focus interactions directly
        // instead of sending touch events.
        val source = MutableInteractionSource()
        val h = ComposeHarness {
            Column(Modifier.background(Color.White).padding(16.dp)) {
                SumUpButton(onClick = {}, text = "Pay", modifier = Modifier.testTag("b"), interactionSource = source)
            }
        }
        val b = h.bounds(h.tag("b"))
        val inside = Offset(b.left + h.dp(4f), b.center.y)
        val press = PressInteraction.Press(Offset.Zero)
        source.tryEmit(press)
        // Frames run for 200 ms so the pressed fill has recomposed and drawn before sampling.
        h.idle(200)
        assertEquals("pressed", 0xFF1A3899.toInt(), h.pixel(inside))
        source.tryEmit(PressInteraction.Release(press))
        // A real-time wait and 300 ms of looper frames both pass before the check, and the message
        // expects the default fill only after a delay.
        Thread.sleep(300)
        h.idle(300)
        assertEquals("released after the delay", 0xFF3063E9.toInt(), h.pixel(inside))
        source.tryEmit(FocusInteraction.Focus())
        h.idle(300)
        // The same point, 3 dp into the white padding, must now show the ring colour.
        assertEquals("focus ring", 0xFF3063E9.toInt(), h.pixel(Offset(b.left - h.dp(3f), b.center.y)))
    }
}
