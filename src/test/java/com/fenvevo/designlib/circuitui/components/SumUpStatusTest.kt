/*
 * Draws a status dot in every style under both the default and brand-refresh themes and compares
 * sampled pixels with each theme's expected colours. It also checks that the status line sample
 * shows its text and an icon tinted by the theme.
 */
package com.fenvevo.designlib.circuitui.components

import android.app.Application
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.ComposeHarness
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.status.dot.SumUpStatusDotStyle
import com.fenvevo.designlib.circuitui.components.status.dot.compose.SumUpStatusDot
import com.fenvevo.designlib.circuitui.components.status.line.compose.SumUpStatusLineSample
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * xxhdpi gives 3 px per dp, so the 1 dp edge sample sits 3 px inside a dot's left bound.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-xxhdpi", application = Application::class)
class SumUpStatusTest {

    /**
     * The dark row background differs from every expected colour, so a sample that missed a dot
     * fails.
     */
    private val dark = Color(0xFF202020)

    /** Fills of Confirm, Neutral, Notify, Alert, Promo, Special (the Outline styles share them). */
    private fun checkDots(theme: Int, fills: List<Long>) {
        // Each call builds a new harness with the given theme, and each dot is tagged with its
        // style name.
        val h = ComposeHarness(theme) {
            Row(Modifier.background(dark).padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                SumUpStatusDotStyle.entries.forEach { SumUpStatusDot(Modifier.size(24.dp).testTag(it.name), it) }
            }
        }
        SumUpStatusDotStyle.entries.forEachIndexed { i, style ->
            val b = h.bounds(h.tag(style.name))
            // i % 6 makes index 6 reuse fills[0], and so on. This relies on the entries listing
            // the six base styles first and then their Outline variants in the same order.
            val fill = fills[i % 6].toInt()
            assertEquals(style.name, fill, h.pixel(b.center))
            val edge = h.pixel(Offset(b.left + h.dp(1f), b.center.y))
            // On the centre line, 1 dp inside the left bound is still inside the circle. Outline
            // styles must show white there, while all others show their fill.
            assertEquals("$style edge", if (style.name.endsWith("Outline")) 0xFFFFFFFF.toInt() else fill, edge)
        }
    }

    @Test
    fun statusDotsInEachStyleUnderBothThemes() {
        checkDots(R.style.Theme_CircuitUi, listOf(0xFF018850, 0xFF6A737C, 0xFFE87C00, 0xFFDE331D, 0xFF9E33E0, 0xFF3063E9))
        checkDots(R.style.Theme_CircuitUi_BrandRefresh, listOf(0xFF00A35F, 0xFFE0E0E0, 0xFFFF9F1A, 0xFFF2371F, 0xFFB04DF5, 0xFF000000))
    }

    @Test
    fun statusLineSampleShowsTextAndThemedIcon() {
        // The expected tint for each theme equals that theme's Neutral dot fill in the test above.
        for ((theme, tint) in listOf(R.style.Theme_CircuitUi to 0xFF6A737C, R.style.Theme_CircuitUi_BrandRefresh to 0xFFE0E0E0)) {
            val h = ComposeHarness(theme) {
                Column(Modifier.testTag("line")) { SumUpStatusLineSample() }
            }
            assertEquals(listOf("Status"), h.texts())
            val b = h.bounds(h.tag("line"))
            // The icon is expected 10 dp from the column's left edge, on its vertical centre.
            assertEquals(tint.toInt(), h.pixel(Offset(b.left + h.dp(10f), b.center.y)))
        }
    }
}
