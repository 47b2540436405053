/*
 * Renders the design library's components into two PNG images by running a Robolectric test from a
 * plain main method. main runs DesignExampleScreen through JUnitCore, and its one test calls
 * render once per theme. Each pass builds a ComponentActivity, sets the theme, sets Compose
 * content that wraps Screen in OneDesignLanguageTheme, and advances the main looper's clock so
 * composition and layout settle. It then draws the content view into a bitmap and writes the file.
 * The choreographer is paused once, before both passes, so both renders run frames on the same
 * clock.
 */
package com.fenvevo.designlib.example

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.headerbar.compose.SumUpHeaderBarIcon
import com.fenvevo.designlib.circuitui.components.headerbar.compose.actions.SumUpHeaderBarActionList
import com.fenvevo.designlib.circuitui.components.listitem.compose.SumUpListItemHeader
import com.fenvevo.designlib.circuitui.components.listitem.compose.trailing.SumUpListItemTrailingValueDetailsMenu
import com.fenvevo.designlib.circuitui.components.listitem.compose.trailing.SumUpTrailingScope
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationTestableToastState
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationTestableToastState.Text as ToastText
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationToast
import com.fenvevo.designlib.circuitui.components.status.dot.SumUpStatusDotStyle
import com.fenvevo.designlib.circuitui.components.status.dot.compose.SumUpStatusDot
import com.fenvevo.designlib.circuitui.components.status.line.SumUpStatusLineStyle
import com.fenvevo.designlib.circuitui.components.status.line.compose.SumUpStatusLine
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.models.SumUpNotificationToastStyle
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The design library's example: its components in one screen (not the tooltip, which opens its own
 * window, nor the media stories, which play media: their tests show them), in the old theme and in
 * the brand refresh, rendered under Robolectric and written to `target/design-example.png` and
 * `target/design-example-brand-refresh.png`.
 */
public object DesignExample {
    @JvmStatic
    public fun main(args: Array<String>) {
        // runClasses runs the test in this process, and Robolectric's runner builds the Android
        // sandbox itself.
        val result = JUnitCore.runClasses(DesignExampleScreen::class.java)
        // Each failure's full stack trace goes to standard output; the exit code is 0 only when
        // the test passed, so a calling script can check it.
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * NATIVE graphics mode makes Canvas drawing produce real pixels. The qualifiers fix a 420dp by
 * 1000dp xhdpi screen, so the fillMaxWidth column makes the image 420 × 2 = 840 px wide.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w420dp-h1000dp-xhdpi", application = Application::class)
public class DesignExampleScreen {

    /**
     * Both images come from this one test, rendered one after the other; only the theme and the
     * output path differ between them.
     */
    @Test
    public fun render() {
        // frames wait for the clock, so the header bar's spinner can't keep the looper busy
        ShadowChoreographer.setPaused(true)
        render(R.style.Theme_CircuitUi, "target/design-example.png")
        render(R.style.Theme_CircuitUi_BrandRefresh, "target/design-example-brand-refresh.png")
    }

    /**
     * Builds a fresh activity per call, so the second theme never draws over the first one's
     * views.
     */
    private fun render(theme: Int, path: String) {
        // setup() takes the activity through create, start and resume, so its content can be
        // attached, measured and laid out.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The theme is set before setContent, so the content view created next is built under it.
        activity.setTheme(theme)
        activity.setContent { OneDesignLanguageTheme { Screen() } }
        // Thirty steps of 16 ms move the paused clock 480 ms, and each step runs the frames and
        // posted work now due.
        repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)) }
        // Child 0 of the content frame is the view that setContent added; the !! fails at once if
        // the content frame is missing.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        // The bitmap takes the laid-out size; if layout never ran, the width or height is 0 and
        // createBitmap throws.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // draw renders the whole view tree into the bitmap offscreen, without a window frame.
        view.draw(Canvas(bitmap))
        // mkdirs creates target/ under the working directory when needed; PNG is lossless, so the
        // quality of 100 has no effect, and use closes the stream.
        File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("wrote ${File(path).absolutePath}")
    }
}

/**
 * A static gallery with fixed sample data and empty callbacks; nothing on it reacts, since only a
 * picture is taken.
 */
@Composable
private fun Screen() {
    // spacedBy puts 12dp between every section, and the vertical padding adds 16dp at the top and
    // bottom.
    Column(
        Modifier.fillMaxWidth().background(CircuitUi.Colors.Backgrounds.normal).padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // weight(1f) lets the label take the free width, which pushes the action list to the right
        // edge.
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Header bar", Modifier.weight(1f))
            // The three actions show a status dot, a progress indicator (the spinner the paused
            // choreographer keeps from busying the looper) and a plain icon; platform strings
            // serve as their content descriptions.
            SumUpHeaderBarActionList {
                action(onClick = {}, icon = SumUpHeaderBarIcon.Action(R.drawable.sumup_ic_info_24, android.R.string.copy), showStatusDot = true)
                action(onClick = {}, showProgressIndicator = true, icon = SumUpHeaderBarIcon.Action(R.drawable.sumup_ic_notify_24, android.R.string.paste))
                action(onClick = {}, icon = SumUpHeaderBarIcon.Action(R.drawable.sumup_ic_alert_24, android.R.string.cut))
            }
        }
        SumUpListItemHeader(link = "See all", onLinkClick = {}, text = "Buttons")
        // One button per prominence (the first uses the default, with an icon), plus a button with
        // an icon and no text.
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SumUpButton(onClick = {}, text = "Pay", icon = Icons.Default.Add)
            SumUpButton(onClick = {}, text = "Edit", prominence = SumUpButtonProminence.Secondary)
            SumUpButton(onClick = {}, text = "Help", prominence = SumUpButtonProminence.Tertiary)
            SumUpButton(onClick = {}, icon = Icons.Default.Add, prominence = SumUpButtonProminence.Secondary)
        }
        // Small destructive buttons at two prominences, next to a disabled one.
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SumUpButton(onClick = {}, text = "Delete", destructive = true, size = SumUpButtonSize.Small)
            SumUpButton(onClick = {}, text = "Cancel", destructive = true, prominence = SumUpButtonProminence.Secondary, size = SumUpButtonSize.Small)
            SumUpButton(onClick = {}, text = "Off", enabled = false, size = SumUpButtonSize.Small)
        }
        SumUpListItemHeader(label = "6 styles", text = "Notification toasts")
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Toast state is built directly here, with a title, a description and a dismiss
            // button, in the confirm style.
            SumUpNotificationToast(
                state = SumUpNotificationTestableToastState(
                    style = SumUpNotificationToastStyle.Confirm,
                    title = ToastText("Payment received"),
                    description = ToastText("EUR 12.50 from card ending 4242"),
                    dismissButton = SumUpNotificationTestableToastState.DismissButton({}),
                ),
            )
            // The second toast uses an action button instead of a dismiss button.
            SumUpNotificationToast(
                state = SumUpNotificationTestableToastState(
                    style = SumUpNotificationToastStyle.AlertOnStrong,
                    title = ToastText("Card reader offline"),
                    actionButton = SumUpNotificationTestableToastState.ActionButton(ToastText("Reconnect"), {}),
                ),
            )
        }
        SumUpListItemHeader(text = "List item")
        Row(Modifier.padding(horizontal = 16.dp)) {
            Text("Coffee", Modifier.weight(1f))
            // The anonymous object supplies the receiver that the trailing composable needs, so it
            // can be shown outside a list item; the scope declares nothing to implement.
            with(object : SumUpTrailingScope {}) {
                // The menu lambda gets a mutable state, and setting it to false closes the menu
                // when Refund is picked.
                SumUpListItemTrailingValueDetailsMenu(value = "EUR 12.50", details = "2 items", menuIconContentDescription = "Menu") { state ->
                    DropdownMenuItem(text = { Text("Refund") }, onClick = { state.value = false })
                }
            }
        }
        SumUpListItemHeader(text = "Status")
        // One 16dp dot for every status dot style, in declaration order.
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SumUpStatusDotStyle.entries.forEach { SumUpStatusDot(Modifier.size(16.dp), it) }
        }
        // Only the first four status line styles are shown, each labelled with its enum name.
        SumUpStatusLineStyle.entries.take(4).forEach { SumUpStatusLine(it.name, Modifier.padding(horizontal = 16.dp), it) }
    }
}
