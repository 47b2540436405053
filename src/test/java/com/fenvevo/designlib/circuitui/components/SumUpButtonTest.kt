package com.fenvevo.designlib.circuitui.components

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi", application = Application::class)
class SumUpButtonTest {

    @Test
    fun buttonsClickShowLoadingIconOnlyPressedAndFocusedStates() {
        var clicks = 0
        val source = MutableInteractionSource()
        val h = ComposeHarness {
            Column(Modifier.background(Color.White).padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                SumUpButton(onClick = { clicks++ }, text = "Pay", modifier = Modifier.testTag("primary"), interactionSource = source)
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
        h.click(h.text("Pay"))
        h.click(h.text("Delete"))
        assertEquals(11, clicks)
        // text-less, nav-icon-less: a square of the size's min height
        val icon = h.bounds(h.tag("icon"))
        assertEquals(h.dp(56f), icon.width, 1f)
        assertEquals(icon.height, icon.width, 1f)

        val primary = h.bounds(h.tag("primary"))
        val inside = Offset(primary.left + h.dp(4f), primary.center.y)
        val ring = Offset(primary.left - h.dp(3f), primary.center.y)
        assertEquals(0xFF3063E9.toInt(), h.pixel(inside))
        assertEquals(0xFFFFFFFF.toInt(), h.pixel(ring))
        val press = PressInteraction.Press(Offset.Zero)
        source.tryEmit(press)
        h.idle(300)
        assertEquals("pressed fill", 0xFF1A3899.toInt(), h.pixel(inside))
        source.tryEmit(PressInteraction.Release(press))
        Thread.sleep(300)
        h.idle(300)
        assertEquals("released after the delay", 0xFF3063E9.toInt(), h.pixel(inside))
        source.tryEmit(FocusInteraction.Focus())
        h.idle(300)
        assertEquals("focus ring outside the button", 0xFF3063E9.toInt(), h.pixel(ring))
        // loading blocks clicks; the destructive loading fill is Danger.disabled
        val l = ComposeHarness {
            SumUpButton(onClick = { clicks += 100 }, text = "Wait", loading = true, destructive = true, modifier = Modifier.testTag("loading"))
        }
        val loading = l.tag("loading")!!
        assertTrue(SemanticsProperties.Disabled in loading.config)
        assertEquals(0xFFF9E3E0.toInt(), l.pixel(Offset(loading.boundsInRoot.left + l.dp(4f), loading.boundsInRoot.center.y)))
        assertEquals(11, clicks)
    }
}
