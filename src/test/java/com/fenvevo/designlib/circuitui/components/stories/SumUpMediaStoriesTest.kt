/*
 * Composes the media stories component under Robolectric with native graphics and checks how it
 * plays. Each test writes small single-colour PNG files, builds a media template with one story
 * per file and composes it in a ComposeHarness. It then moves the paused frame clock forward in
 * short steps that also give the media player's own threads real time to work. Progress is read
 * from three things: the timeline's content description ("1 of 2"), the pixel at the screen
 * centre, and two counters that the dismiss and action-button callbacks increase. Each harness is
 * recorded, so teardown can leave composition before the next test.
 */
package com.fenvevo.designlib.circuitui.components.stories

import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import androidx.activity.compose.setContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.MediaItem
import com.fenvevo.designlib.circuitui.ComposeDispatcherReset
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
import org.junit.After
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
    fun pauseFrames() {
        ShadowChoreographer.setPaused(true)
        ComposeDispatcherReset.unstick()
    }

    /**
     * Filled by show(), and release() goes through it after each test.
     */
    private val shown = mutableListOf<ComposeHarness>()

    /** Leaves composition, so the players are released before the next test. */
    @After
    fun release() = shown.forEach { it.activity.setContent {}; it.idle(16) }

    /** Clicks the node labelled [label] and lets the player follow. */
    private fun press(s: Stories, label: String) = s.h.click(s.h.text(label)).also { play(s.h, 100) }

    /**
     * Gives each test a fresh directory, so the same a.png and b.png names can be created again in
     * every test.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Fills an 8×8 image with the one colour rgb, writes it over the file's content and returns
     * the same File. Because it writes in place, the retry test can turn an unreadable file into a
     * valid image at the same URI.
     */
    private fun png(file: File, rgb: Int): File = file.also {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) image.setRGB(x, y, rgb)
        ImageIO.write(image, "png", it)
    }

    /**
     * One story per file, in order, each shown as an image for 1200 ms. Titles and buttons are
     * numbered from 1, so the second file gives "Story 2" and "Open 2". The timeline provider
     * formats current and total as "c of t", which is the shape timelineOrNull() searches for.
     */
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

    /**
     * The counters are one-element arrays so that the callback lambdas in show() can increase a
     * count that the test reads afterwards.
     */
    private class Stories(val h: ComposeHarness, val dismissed: IntArray, val actions: IntArray)

    /**
     * Composes the stories with the given flags and then waits for them to load before returning.
     */
    private fun show(template: SumUpStoriesTemplate.Media, accessible: Boolean = false, repeat: Boolean = false): Stories {
        val dismissed = IntArray(1)
        val actions = IntArray(1)
        val h = ComposeHarness {
            SumUpMediaStories(template, isRepeatable = repeat, isTouchExplorationEnabled = accessible,
                onActionButtonClick = { actions[0]++ }, onDismissRequest = { dismissed[0]++ })
        }
        shown += h
        // Steps 16 ms at a time, at most 300 times (about 4.8 s of clock time), until a timeline
        // appears or the error title "Oops" is shown. If neither happens it returns anyway and
        // leaves the failure to the caller's assertions.
        return Stories(h, dismissed, actions).also { s -> repeat(300) { if (timelineOrNull(s) == null && "Oops" !in h.texts()) play(h, 16) } }
    }

    /**
     * Lets the player and composition run for [ms] of clock time, in steps that leave the player's
     * own threads (loading, decoding) real time to keep up.
     */
    private fun play(h: ComposeHarness, ms: Long) = repeat(((ms + 15) / 16).toInt()) {
        // ms is rounded up to whole 16 ms frames, so play(h, 100) runs (100 + 15) / 16 = 7 steps.
        // Each step sleeps 10 ms of wall time, then advances one frame.
        Thread.sleep(10)
        h.idle(16)
    }

    /** A finger down (or up) in the middle height at [xFraction] of the width. */
    private fun finger(h: ComposeHarness, xFraction: Float, action: Int) {
        // Coordinates are in the decor view's pixels, so on a view 1000 px wide an xFraction of
        // 0.75 lands at x 750.
        val view = h.activity.window.decorView
        val now = SystemClock.uptimeMillis()
        // Both times are the current uptime, the point is at half the view height, and the final 0
        // is the meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.width * xFraction, view.height / 2f, 0))
    }

    /** A tap, then a little playback. */
    private fun tap(h: ComposeHarness, xFraction: Float) {
        // Down and up with no clock step between them make a short tap rather than a hold.
        finger(h, xFraction, MotionEvent.ACTION_DOWN)
        finger(h, xFraction, MotionEvent.ACTION_UP)
        play(h, 200)
    }

    /**
     * Returns the first content description on any node that contains " of ", or null while no
     * timeline is composed.
     */
    private fun timelineOrNull(s: Stories) = s.h.nodes().firstNotNullOfOrNull { n ->
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull { it.contains(" of ") }
    }

    /**
     * A readable placeholder instead of null, so a failed assertEquals shows what was found.
     */
    private fun timeline(s: Stories) = timelineOrNull(s) ?: "no timeline"


    /**
     * Compared with the opaque form of the colour written to the PNG: 0xFF0000 reads back as
     * 0xFFFF0000.
     */
    private fun centre(s: Stories): Int = s.h.activity.window.decorView.let { s.h.pixel(Offset(it.width / 2f, it.height / 2f)) }

    @Test
    fun storiesPlayInTurnPauseSkipAndDismissAtEnd() {
        // Two images of different colours, so the centre pixel tells which story is on screen.
        val s = show(template(png(folder.newFile("a.png"), 0xFF0000), png(folder.newFile("b.png"), 0x0000FF)))
        assertEquals("1 of 2", timeline(s))
        assertTrue(s.h.texts().containsAll(listOf("News", "Story 1", "Open 1")))
        assertEquals(0xFFFF0000.toInt(), centre(s))
        // The action button of the current story calls onActionButtonClick once.
        press(s, "Open 1")
        assertEquals(1, s.actions[0])

        // paused, the story stays; played again, it moves on
        press(s, "Pause")
        // 1500 ms paused is longer than the 1200 ms story, so the timeline staying at 1 of 2 shows
        // that the pause held.
        play(s.h, 1500)
        assertEquals("1 of 2", timeline(s))
        press(s, "Play")
        // After resuming, 600 more ms carries playback into story 2, whose colour then fills the
        // centre pixel.
        play(s.h, 600)
        assertEquals("2 of 2", timeline(s))
        assertEquals(0xFF0000FF.toInt(), centre(s))

        // a tap on the start half goes back; holding pauses until release; the end half goes on
        tap(s.h, 0.1f)
        assertEquals("1 of 2", timeline(s))
        finger(s.h, 0.75f, MotionEvent.ACTION_DOWN)
        // Forty steps of 20 ms real time and 16 ms of clock keep the finger down long enough to
        // count as a hold. The Play button showing means playback is paused.
        repeat(40) { Thread.sleep(20); s.h.idle(16) }
        assertNotNull(s.h.text("Play"))
        finger(s.h, 0.75f, MotionEvent.ACTION_UP)
        // After release the Pause button is back and the story is unchanged, because a hold does
        // not skip.
        play(s.h, 200)
        assertNotNull(s.h.text("Pause"))
        assertEquals("1 of 2", timeline(s))
        tap(s.h, 0.75f)
        assertEquals("2 of 2", timeline(s))
        assertEquals(0, s.dismissed[0])
        // 1400 ms is longer than story 2's 1200 ms. With repeat off, the end of the last story
        // calls onDismissRequest once.
        play(s.h, 1400)
        assertEquals(1, s.dismissed[0])
    }

    /**
     * Checks the node and, recursively, every descendant, so a node counts as disabled when any
     * child carries Disabled. A null node gives false.
     */
    private fun disabled(n: SemanticsNode?): Boolean =
        n != null && (n.config.contains(SemanticsProperties.Disabled) || n.children.any { disabled(it) })

    @Test
    fun accessibleButtonsSkipErrorRetriesAndRepeatLoops() {
        val a = png(folder.newFile("a.png"), 0xFF0000)
        val b = png(folder.newFile("b.png"), 0x0000FF)
        val s = show(template(a, b), accessible = true)
        // With touch exploration on, 1500 ms, longer than one story, leaves story 1 showing with
        // the Play button visible, so playback does not advance on its own in this mode.
        play(s.h, 1500)
        assertEquals("1 of 2", timeline(s))
        assertNotNull(s.h.text("Play"))
        // Previous is disabled on the first story, and Next is disabled on the last.
        assertTrue(disabled(s.h.text("Previous")))
        press(s, "Next")
        assertEquals("2 of 2", timeline(s))
        assertTrue(disabled(s.h.text("Next")))
        press(s, "Previous")
        assertEquals("1 of 2", timeline(s))
        press(s, "Next")
        // "next" past the last story closes the stories
        tap(s.h, 0.75f)
        assertEquals(1, s.dismissed[0])

        // media that can't be read: the error state, and retry once it can
        val broken = folder.newFile("c.png").apply { writeText("not a picture") }
        val e = show(template(broken))
        // The list of texts is the assertion message, so a failure shows what was on screen.
        assertTrue(e.h.texts().toString(), e.h.texts().containsAll(listOf("Oops", "Can't play this story", "Retry")))
        // Rewrites the same file as a valid image before Retry, so the retry loads the same URI
        // and succeeds.
        png(broken, 0x00FF00)
        press(e, "Retry")
        play(e.h, 300)
        assertEquals("1 of 1", timeline(e))
        assertFalse(e.h.texts().contains("Oops"))

        // Repeat is on, and 2600 ms covers both 1200 ms stories plus 200 ms. Playback has
        // therefore wrapped back to story 1 without calling onDismissRequest.
        val r = show(template(a, b), repeat = true)
        play(r.h, 2600)
        assertEquals("1 of 2", timeline(r))
        assertEquals(0, r.dismissed[0])
    }
}
