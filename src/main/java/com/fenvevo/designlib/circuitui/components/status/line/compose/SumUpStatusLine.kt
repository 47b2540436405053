/*
 * Renders a status line as a row holding a small round icon badge and body text, spaced by the
 * theme's byte space and centred vertically. The drawable comes from a private per-style mapping.
 * The tint and the background come from colour attributes that the style resolves against the
 * current context, so both follow the theme.
 */
package com.fenvevo.designlib.circuitui.components.status.line.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.status.line.SumUpStatusLineStyle
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.util.colorFromAttr

/**
 * A status line: the style's icon, tinted and on a round background in the style's colours for the
 * current theme, followed by [text].
 */
@Composable
public fun SumUpStatusLine(
    text: String,
    modifier: Modifier = Modifier,
    style: SumUpStatusLineStyle = SumUpStatusLineStyle.Neutral,
) {
    // The context is needed to resolve the style's colour attributes into colours.
    val context = LocalContext.current
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.byte),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The background is drawn at the 20 dp size before the 2 dp padding, so a 20 dp circle
        // shows behind a 16 dp icon.
        Icon(
            painter = painterResource(style.iconRes()),
            contentDescription = null,
            tint = style.getIconTintColorAttr(context).colorFromAttr(),
            modifier = Modifier
                .size(20.dp)
                .background(style.getIconBackgroundColorAttr(context).colorFromAttr(), CircleShape)
                .padding(2.dp),
        )
        // The text always uses the normal foreground colour and the small body size, whatever the
        // style.
        SumUpBodyText(
            text = text,
            color = CircuitUi.Colors.Foregrounds.normal,
            size = SumUpTextSize.Body.S,
        )
    }
}

/**
 * Only Confirm, Notify and Alert have their own icon. Neutral, Promo and Special share the info
 * icon.
 */
private fun SumUpStatusLineStyle.iconRes(): Int = when (this) {
    SumUpStatusLineStyle.Confirm -> R.drawable.sumup_ic_confirm_24
    SumUpStatusLineStyle.Notify -> R.drawable.sumup_ic_notify_24
    SumUpStatusLineStyle.Alert -> R.drawable.sumup_ic_alert_24
    SumUpStatusLineStyle.Neutral, SumUpStatusLineStyle.Promo, SumUpStatusLineStyle.Special -> R.drawable.sumup_ic_info_24
}
