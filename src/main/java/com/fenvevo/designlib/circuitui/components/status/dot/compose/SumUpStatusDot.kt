/*
 * Draws a status dot as a rounded box whose fill and optional ring come from the style's theme
 * attributes, leaving the size to the caller's modifier.
 */
package com.fenvevo.designlib.circuitui.components.status.dot.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewParameter
import androidx.compose.ui.unit.dp

import com.fenvevo.designlib.circuitui.components.status.dot.SumUpStatusDotStyle
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.util.colorFromAttr

@Composable
public fun SumUpStatusDot(
    modifier: Modifier = Modifier,
    style: SumUpStatusDotStyle = SumUpStatusDotStyle.Neutral,
) {
    // Outline styles draw a ring around the dot, separated by a small gap
    val borderModifier = style.borderColor?.let {
        // The border comes before the padding, so the ring sits on the outer edge and the fill
        // drawn afterwards is inset by 2dp. In a 24dp box the fill spans 20dp.
        Modifier
            .border(
                width = CircuitUi.BorderWidth.mega,
                color = it.colorFromAttr(),
                shape = RoundedCornerShape(50),
            )
            .padding(2.dp)
    } ?: Modifier

    // The context is needed because the fill attribute depends on whether the brand refresh theme
    // is applied.
    val context = LocalContext.current

    // RoundedCornerShape(50) rounds by 50 percent, so a square size gives a circle. The caller's
    // modifier comes first so its size bounds both the ring and the fill.
    Box(
        modifier = modifier
            .then(borderModifier)
            .background(
                color = style.getBackgroundColorAttr(context).colorFromAttr(),
                shape = RoundedCornerShape(50),
            ),
    )
}

@Preview
@Composable
private fun SumUpStatusDotPreview(
    @PreviewParameter(StatusDotStylePreviewParameterProvider::class)
    style: SumUpStatusDotStyle,
) {
    OneDesignLanguageTheme {
        SumUpStatusDot(
            modifier = Modifier.size(24.dp),
            style = style,
        )
    }
}
