/*
 * Circuit UI's text composables wrap Material 3 Text and build the TextStyle from typography
 * tokens. The size token supplies font size and line height, and the weight and decoration tokens
 * supply the rest. Body text takes size, weight, decoration and alignment. Headline text fixes the
 * weight to bold and takes only a size. Both default the colour to LocalContentColor, so an
 * enclosing button or surface sets their colour.
 */
package com.fenvevo.designlib.circuitui.components.text.compose

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight

/**
 * Body text of Circuit UI.
 *
 * @param color the text colour; by default the ambient content colour, so a button or a surface
 * colours its text.
 */
@Composable
public fun SumUpBodyText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    size: SumUpTextSize.Body = SumUpTextSize.Body.M,
    weight: SumUpTextWeight.Body = SumUpTextWeight.Body.Regular,
    decoration: SumUpTextDecoration = SumUpTextDecoration.None,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // The style is a new TextStyle rather than a copy of LocalTextStyle. Any field it leaves unset
    // falls back to TextStyle defaults, not to the ambient text style.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        textAlign = textAlign,
        maxLines = maxLines,
        overflow = overflow,
        style = TextStyle(
            fontSize = size.fontSize,
            lineHeight = size.lineHeight,
            fontWeight = weight.fontWeight,
            textDecoration = decoration.textDecoration,
        ),
    )
}

/**
 * Headline text of Circuit UI (bold).
 *
 * @param color the text colour; by default the ambient content colour.
 */
@Composable
public fun SumUpHeadlineText(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = LocalContentColor.current,
    size: SumUpTextSize.Headline = SumUpTextSize.Headline.S,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Clip,
) {
    // No textAlign or decoration is passed, so headlines use Text's defaults for both. With the
    // default TextOverflow.Clip, lines past maxLines are cut off without an ellipsis.
    Text(
        text = text,
        modifier = modifier,
        color = color,
        maxLines = maxLines,
        overflow = overflow,
        style = TextStyle(
            fontSize = size.fontSize,
            lineHeight = size.lineHeight,
            fontWeight = FontWeight.Bold,
        ),
    )
}
