package com.fenvevo.designlib.circuitui.compose.component

import androidx.compose.foundation.clickable
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * A link for the bottom slot of a [SumUpRichTooltip]: underlined small body text in the tooltip's
 * content colour.
 */
@Composable
public fun RichTooltipAnchorLink(
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {},
) {
    SumUpBodyText(
        text = text,
        modifier = modifier.clickable(role = Role.Button, onClick = onClick),
        size = SumUpTextSize.Body.S,
        decoration = SumUpTextDecoration.Underline,
    )
}
