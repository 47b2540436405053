package com.fenvevo.designlib.circuitui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.Choreographer
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertNotNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

/**
 * Renders composable content in a [ComponentActivity] with a design-library theme under
 * Robolectric and reads what it shows: the semantics trees of every compose root (popups too),
 * clicks through the semantics actions, and pixels of the activity's window.
 */
internal class ComposeHarness(theme: Int = R.style.Theme_CircuitUi, content: @Composable () -> Unit) {
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: ComponentActivity

    init {
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        ShadowChoreographer.setPaused(true)
        ComposeDispatcherReset.unstick()
        // the main thread's choreographer outlives a test while the clock starts anew, and it skips
        // frames older than its last one: forget that frame
        Choreographer::class.java.getDeclaredField("mLastFrameTimeNanos").apply { isAccessible = true }
            .setLong(Choreographer.getInstance(), 0L)
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setTheme(theme)
        activity.setContent(content = content)
        idle(64)
    }

    /**
     * Lets [millis] (at least one frame) pass on the main looper, frame by frame. Frames wait for
     * the clock (the choreographer is paused), so an endless animation (a spinner) can't keep the
     * looper busy.
     */
    fun idle(millis: Long = 16) {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(((millis + 15) / 16).toInt().coerceAtLeast(1)) {
            // as compose's own test rule does: state written outside composition recomposes now
            Snapshot.sendApplyNotifications()
            looper.idleFor(Duration.ofMillis(16))
        }
    }

    private fun attachedRoots() = roots.filter { it.view.isAttachedToWindow }

    fun nodes(): List<SemanticsNode> = attachedRoots().flatMap { all(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    fun texts(): List<String> = nodes().flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    fun tag(tag: String): SemanticsNode? = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }

    fun text(text: String): SemanticsNode? = nodes().firstOrNull { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } ||
            n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(text)
    }

    /** Clicks the node, or the nearest ancestor with a click action. */
    fun click(node: SemanticsNode?) {
        var n = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        assertNotNull("no clickable node", n)
        n!!.config[SemanticsActions.OnClick].action!!.invoke()
        idle(300)
    }

    fun bounds(node: SemanticsNode?): Rect = node!!.boundsInRoot

    fun dp(value: Float): Float = value * activity.resources.displayMetrics.density

    /** The ARGB colour at [at] (root pixels) of the main compose root. */
    fun pixel(at: Offset): Int {
        val view = roots.first().view
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return bitmap.getPixel(at.x.toInt(), at.y.toInt())
    }

    fun writePng(path: String) {
        val view = roots.first().view
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        java.io.File(path).apply { parentFile?.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
