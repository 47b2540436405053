/*
 * Renders notification toasts and checks them by semantics and pixels. A toast built from the
 * testable state shows its title, description and action and calls back on action and dismiss. A
 * toast built from the deprecated state without dismissal adds no clickable node. A second test
 * samples the icon and background colour of one toast per style.
 */
package com.fenvevo.designlib.circuitui.components

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationTestableToastState
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationTestableToastState.Text
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationToast
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationToastState
import com.fenvevo.designlib.circuitui.models.SumUpNotificationToastStyle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The window is 400x900 dp at xhdpi, tall enough for one toast per style in a column.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h900dp-xhdpi", application = Application::class)
class SumUpNotificationToastTest {

    @Test
    fun toastShowsItsPartsAndCallsBack() {
        var actions = 0
        var dismissals = 0
        val h = ComposeHarness {
            Column {
                // Each part gets its text and a test tag, so the action, the dismiss button and
                // the title can be found by tag.
                SumUpNotificationToast(
                    state = SumUpNotificationTestableToastState(
                        style = SumUpNotificationToastStyle.Alert,
                        title = Text("Payment failed", "title"),
                        description = Text("Card declined", "description"),
                        actionButton = SumUpNotificationTestableToastState.ActionButton(Text("Retry", "action"), { actions++ }),
                        dismissButton = SumUpNotificationTestableToastState.DismissButton({ dismissals++ }, "dismiss"),
                        testId = "toast",
                    ),
                )
                @Suppress("DEPRECATION")
                SumUpNotificationToast(
                    state = SumUpNotificationToastState(title = "Saved", isDismissible = false, style = SumUpNotificationToastStyle.Confirm),
                )
            }
        }
        // The dismiss button contributes no Text, so there are four texts, in composition order
        // across both toasts.
        assertEquals(listOf("Payment failed", "Card declined", "Retry", "Saved"), h.texts())
        // The tagged title node carries the Text property itself, not only a descendant.
        assertEquals("Payment failed", h.tag("title")!!.config[androidx.compose.ui.semantics.SemanticsProperties.Text][0].text)
        h.click(h.tag("action"))
        h.click(h.tag("dismiss"))
        assertEquals(1, actions)
        assertEquals(1, dismissals)
        // the legacy toast without isDismissible adds no dismiss button: only the action and the dismiss are clickable
        assertEquals(2, h.nodes().count { SemanticsActions.OnClick in it.config })
        // old theme: the alert border is the danger border on the normal background
        val toast = h.bounds(h.tag("toast"))
        // A point 1 dp inside the left edge expects the border colour and a point 8 dp in from the
        // right expects the plain background; the default theme's row in the theme test expects
        // the same pair.
        assertEquals(0xFFDE331D.toInt(), h.pixel(Offset(toast.left + h.dp(1f), toast.center.y)))
        assertEquals(0xFFFFFFFF.toInt(), h.pixel(Offset(toast.right - h.dp(8f), toast.center.y)))
    }

    @Test
    fun eachStyleHasItsIconColourAndBackground() {
        // The entries come in declaration order, and the icons and backgrounds lists are indexed
        // in that same order, so reordering the enum breaks the pairing.
        val styles = SumUpNotificationToastStyle.entries
        val h = ComposeHarness {
            Column {
                styles.forEach {
                    SumUpNotificationToast(
                        state = SumUpNotificationTestableToastState(style = it, title = Text(it.name), testId = it.name),
                    )
                }
            }
        }
        val icons = listOf(0xFF018850, 0xFF3063E9, 0xFFE87C00, 0xFFDE331D, 0xFFE87C00, 0xFFDE331D)
        val backgrounds = listOf(0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFFFF, 0xFF4D2E00, 0xFF5C1509)
        styles.forEachIndexed { i, style ->
            val b = h.bounds(h.tag(style.name))
            // The icon is sampled 28 dp from the left and 24 dp from the top, which is (56, 48) px
            // from the toast's corner at xhdpi.
            assertEquals(style.name, icons[i].toInt(), h.pixel(Offset(b.left + h.dp(28f), b.top + h.dp(24f))))
            assertEquals(style.name, backgrounds[i].toInt(), h.pixel(Offset(b.right - h.dp(8f), b.center.y)))
        }
        // Each title is its style's name, so every style name must appear among the texts.
        assertTrue(h.texts().containsAll(styles.map { it.name }))
    }
}
