package com.fenvevo.designlib.circuitui.components.stories

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.MediaItem
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.components.stories.compose.media.SumUpMediaStories
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpMediaStoryUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesAccessibilityLabels
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesErrorUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTemplate
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionUiModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.annotation.GraphicsMode
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SumUpMediaStoriesTest {
    /** Frames wait for the clock, so a spinning indicator can't keep the looper busy. */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @get:Rule
    val folder = TemporaryFolder()

    private fun png(file: File, rgb: Int): File = file.also {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
        ImageIO.write(image, "png", it)
    }

    private fun template(vararg files: File) = SumUpStoriesTemplate.Media(
        stories = files.mapIndexed { i, f ->
            SumUpMediaStoryUiModel(
                mediaItem = MediaItem.Builder().setUri(Uri.fromFile(f)).setImageDurationMs(1200).build(),
                descriptionUiModel = SumUpStoryDescriptionUiModel(title = "Story ${i + 1}", actionButton = "Open ${i + 1}"),
            )
        },
        headerUiModel = SumUpStoriesHeaderUiModel(title = "News"),
        accessibilityLabels = SumUpStoriesAccessibilityLabels(
            nextButton = "Next", previousButton = "Previous", playButton = "Play", pauseButton = "Pause",
            closeButton = "Close", storiesTimelineContentDescriptionProvider = { c, t -> "$c of $t" },
        ),
        errorUiModel = SumUpStoriesErrorUiModel(title = "Oops", description = "Can't play this story", retryButton = "Retry"),
    )

    private class Stories(val h: ComposeHarness, val dismissed: IntArray, val actions: IntArray)

    private fun show(template: SumUpStoriesTemplate.Media, accessible: Boolean = false, repeat: Boolean = false): Stories {
        val dismissed = IntArray(1)
        val actions = IntArray(1)
        val h = ComposeHarness {
            SumUpMediaStories(template, isRepeatable = repeat, isTouchExplorationEnabled = accessible,
                onActionButtonClick = { actions[0]++ }, onDismissRequest = { dismissed[0]++ })
        }
        play(h, 300)
        return Stories(h, dismissed, actions)
    }

    /** Lets the player and composition run for [ms] of clock time. */
    private fun play(h: ComposeHarness, ms: Long) = repeat((ms / 50).toInt()) { h.idle(50) }

    /** A touch in the middle height at [xFraction] of the width, held for [holdMs]. */
    private fun touch(h: ComposeHarness, xFraction: Float, holdMs: Long = 0) {
        val view = h.activity.window.decorView
        val x = view.width * xFraction
        val y = view.height / 2f
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        if (holdMs > 0) h.idle(holdMs)
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        play(h, 200)
    }

    private fun timeline(s: Stories) = s.h.nodes().mapNotNull { n ->
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull { it.contains(" of ") }
    }.single()

    private fun centre(s: Stories): Int = s.h.activity.window.decorView.let { s.h.pixel(Offset(it.width / 2f, it.height / 2f)) }

    @Test
    fun storiesPlayInTurnPauseSkipRetryAndDismissAtEnd() {
        val broken = folder.newFile("c.png").apply { writeText("not a picture") }
        val s = show(template(png(folder.newFile("a.png"), 0xFF0000), png(folder.newFile("b.png"), 0x0000FF), broken))
        assertEquals("1 of 3", timeline(s))
        assertTrue(s.h.texts().containsAll(listOf("News", "Story 1", "Open 1")))
        assertEquals(0xFFFF0000.toInt(), centre(s))
        s.h.click(s.h.text("Open 1"))
        assertEquals(1, s.actions[0])

        // paused, the story stays; played again, it moves on
        s.h.click(s.h.text("Pause"))
        play(s.h, 1500)
        assertEquals("1 of 3", timeline(s))
        assertNotNull(s.h.text("Play"))
        s.h.click(s.h.text("Play"))
        play(s.h, 600)
        assertEquals("2 of 3", timeline(s))
        assertEquals(0xFF0000FF.toInt(), centre(s))

        // taps on the start and end halves, and holding pauses until release
        touch(s.h, 0.1f)
        assertEquals("1 of 3", timeline(s))
        touch(s.h, 0.75f, holdMs = 1500)
        assertEquals("1 of 3", timeline(s))
        touch(s.h, 0.75f)
        assertEquals("2 of 3", timeline(s))

        // the third one can't be read: error state, then retry once it is readable
        play(s.h, 1300)
        assertTrue(s.h.texts().toString(), s.h.texts().containsAll(listOf("Oops", "Retry")))
        png(broken, 0x00FF00)
        s.h.click(s.h.text("Retry"))
        play(s.h, 300)
        assertEquals("3 of 3", timeline(s))
        assertFalse(s.h.texts().contains("Oops"))
        assertEquals(0, s.dismissed[0])
        play(s.h, 1000)
        assertEquals(1, s.dismissed[0])
    }

    private fun disabled(n: SemanticsNode?): Boolean =
        n != null && (n.config.contains(SemanticsProperties.Disabled) || n.children.any { disabled(it) })

    @Test
    fun accessibleModeHoldsEachItemAndButtonsSkipWhileRepeatLoops() {
        val a = png(folder.newFile("a.png"), 0xFF0000)
        val b = png(folder.newFile("b.png"), 0x0000FF)
        val s = show(template(a, b), accessible = true)
        play(s.h, 1500)
        assertEquals("1 of 2", timeline(s))
        assertNotNull(s.h.text("Play"))
        assertTrue(disabled(s.h.text("Previous")))
        s.h.click(s.h.text("Next"))
        assertEquals("2 of 2", timeline(s))
        assertTrue(disabled(s.h.text("Next")))
        s.h.click(s.h.text("Previous"))
        assertEquals("1 of 2", timeline(s))
        s.h.click(s.h.text("Next"))
        // "next" past the last story closes the stories
        touch(s.h, 0.75f)
        assertEquals(1, s.dismissed[0])

        val r = show(template(a, b), repeat = true)
        play(r.h, 2600)
        assertEquals("1 of 2", timeline(r))
        assertEquals(0, r.dismissed[0])
    }
}
