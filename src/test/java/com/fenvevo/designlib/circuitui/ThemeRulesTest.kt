/*
 * Checks that the theme applied to the activity decides which design tokens the components draw
 * with. Each case renders a button and an alert toast under one theme, reads the brand-refresh
 * flag both from the activity and from inside composition, and compares pixels sampled at fixed
 * offsets with expected ARGB values. A second test shows that with a plain platform theme, reading
 * a token fails while the harness is being built, and that wrapping the content in
 * OneDesignLanguageTheme supplies the tokens.
 */
package com.fenvevo.designlib.circuitui

import android.app.Application
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationTestableToastState
import com.fenvevo.designlib.circuitui.components.notification.SumUpNotificationToast
import com.fenvevo.designlib.circuitui.components.status.dot.compose.SumUpStatusDot
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.models.SumUpNotificationToastStyle
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * NATIVE graphics makes Robolectric draw real pixels, so pixel() reads actual colours; xhdpi fixes
 * the density at 2, so h.dp(4f) is 8 px.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi", application = Application::class)
class ThemeRulesTest {

    @Test
    fun brandRefreshThemeSwitchesTheTokensOfEveryComponent() {
        // theme, flag, primary fill, alert toast background, alert toast edge (border or background)
        val cases = listOf(
            listOf(R.style.Theme_CircuitUi.toLong(), 0L, 0xFF3063E9, 0xFFFFFFFF, 0xFFDE331D),
            listOf(R.style.Theme_CircuitUi_BrandRefresh.toLong(), 1L, 0xFF000000, 0xFFFFDDD8, 0xFFFFDDD8),
        )
        // Each row destructures into five Longs. The theme resource id is widened to Long only so
        // that both rows are List<Long>; theme.toInt() recovers it, and flag 1L means the brand
        // refresh is expected.
        for ((theme, flag, fill, background, edge) in cases) {
            // This is set from inside the composable, so it holds what the composition saw; if the
            // content never composed it stays null and the Boolean assertion fails.
            var composableFlag: Boolean? = null
            val h = ComposeHarness(theme.toInt()) {
                composableFlag = isBrandRefreshThemeApplied()
                Column {
                    SumUpButton(onClick = {}, text = "Pay", modifier = Modifier.testTag("button"))
                    SumUpNotificationToast(
                        state = SumUpNotificationTestableToastState(style = SumUpNotificationToastStyle.Alert, testId = "toast"),
                    )
                }
            }
            assertEquals(flag == 1L, h.activity.isBrandRefreshThemeApplied())
            assertEquals(flag == 1L, composableFlag)
            val button = h.bounds(h.tag("button"))
            // The sample sits on the vertical centre, 4 dp (8 px) in from the left edge, so it
            // lands on the fill rather than on the centred text.
            assertEquals(fill.toInt(), h.pixel(Offset(button.left + h.dp(4f), button.center.y)))
            val toast = h.bounds(h.tag("toast"))
            // The background is sampled 8 dp in from the right edge and the edge 1 dp in from the
            // left. The first row expects a border colour there that differs from the background;
            // the second row expects the same colour for both.
            assertEquals(background.toInt(), h.pixel(Offset(toast.right - h.dp(8f), toast.center.y)))
            assertEquals(edge.toInt(), h.pixel(Offset(toast.left + h.dp(1f), toast.center.y)))
        }
    }

    @Test
    fun tokensNeedTheThemeOrOneDesignLanguageTheme() {
        val plain = android.R.style.Theme_Material_Light_NoActionBar
        // The status dot reads a token attribute that the plain theme does not define, so building
        // the harness throws, and the message names that attribute.
        val error = assertThrows(IllegalStateException::class.java) {
            ComposeHarness(plain) { SumUpStatusDot(Modifier.size(8.dp)) }
        }
        assertTrue(error.message, error.message!!.contains("circuitUi_tokens_foreground_Subtle"))
        var brand: Boolean? = null
        // With the same plain theme, OneDesignLanguageTheme around the content provides the
        // tokens, so composition succeeds, and the context inside it reports no brand refresh.
        val h = ComposeHarness(plain) {
            OneDesignLanguageTheme {
                brand = LocalContext.current.isBrandRefreshThemeApplied()
                SumUpStatusDot(Modifier.size(24.dp).testTag("dot"))
            }
        }
        assertEquals(false, brand)
        // The centre of the 24 dp dot is sampled, which keeps the antialiased rim out of the
        // check.
        assertEquals(0xFF6A737C.toInt(), h.pixel(h.bounds(h.tag("dot")).center))
    }
}
