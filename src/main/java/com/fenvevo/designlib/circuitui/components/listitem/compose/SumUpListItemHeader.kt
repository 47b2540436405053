/*
 * Draws a one-line section header for lists in three forms: a plain title, a title with a short
 * label after it, or a title with an underlined link that can be tapped. Each form hands its title
 * to SumUpListItemHeaderText, which picks the text style from the size and cuts the title to one
 * line with an ellipsis. The link form keeps its own interaction source, so press, focus and hover
 * drive both the link's animated color and a small downward shift. The preview functions at the
 * end stack these forms inside OneDesignLanguageTheme.
 */
package com.fenvevo.designlib.circuitui.components.listitem.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset

import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * Plain form. The caller's modifier comes first in the chain and the padding is added after it, so
 * a background passed in, as in the previews, also fills the mega side insets and the byte bottom
 * inset.
 */
@Composable
fun SumUpListItemHeader(
    text: String,
    modifier: Modifier = Modifier,
    size: SumUpListItemHeaderSize = SumUpListItemHeaderSize.M,
) {
    SumUpListItemHeaderText(
        text = text,
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = CircuitUi.Spaces.mega,
                end = CircuitUi.Spaces.mega,
                bottom = CircuitUi.Spaces.byte,
            ),
        size = size,
    )
}

/**
 * Label form. The row takes the same padding as the plain form. The label is drawn with the small
 * body style and stays on one line beside the title. Its color and decoration can be set by the
 * caller, and they default to the normal foreground color with no decoration.
 */
@Composable
fun SumUpListItemHeader(
    label: String,
    text: String,
    modifier: Modifier = Modifier,
    size: SumUpListItemHeaderSize = SumUpListItemHeaderSize.M,
    labelColor: Color = CircuitUi.Colors.Foregrounds.normal,
    labelDecoration: SumUpTextDecoration = SumUpTextDecoration.None,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = CircuitUi.Spaces.mega,
                end = CircuitUi.Spaces.mega,
                bottom = CircuitUi.Spaces.byte,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // In a Row, children with a weight are measured after the children without one. The label
        // and spacer therefore keep their full natural width, and the title gets only what is
        // left. A long title is cut with an ellipsis, as in the label preview, and it never pushes
        // the label out of the row.
        SumUpListItemHeaderText(
            text = text,
            modifier = Modifier.weight(weight = 1f),
            size = size,
        )
        // Adds a byte-wide gap so the title's ellipsis never touches the label.
        Spacer(modifier = Modifier.width(width = CircuitUi.Spaces.byte))
        SumUpBodyText(
            text = label,
            color = labelColor,
            size = SumUpTextSize.Body.S,
            decoration = labelDecoration,
        )
    }
}

/**
 * Link form. There is no padding on the Row here. The start inset is a Spacer, the bottom inset
 * sits on the title, and the end inset is inside the link's own padding. The outer spacing matches
 * the other forms, but the link's tap area reaches the row's end edge. When linkEnabled is false,
 * the click is turned off and the flag is also passed on to the color lookup.
 */
@Composable
fun SumUpListItemHeader(
    link: String,
    onLinkClick: () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    linkEnabled: Boolean = true,
    onLinkClickLabel: String? = null,
    size: SumUpListItemHeaderSize = SumUpListItemHeaderSize.M,
) {
    Row(
        modifier = modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // Replaces the start padding that the other two forms put on the Row.
        Spacer(modifier = Modifier.width(width = CircuitUi.Spaces.mega))
        SumUpListItemHeaderText(
            text = text,
            modifier = Modifier
                .weight(weight = 1f)
                .padding(
                    bottom = CircuitUi.Spaces.byte,
                ),
            size = size,
        )
        // It is remembered so one source lasts across recompositions. The clickable below and the
        // three state collectors all read this same source.
        val interactionSource = remember { MutableInteractionSource() }
        val isPressed = interactionSource.collectIsPressedAsState()
        val isFocused = interactionSource.collectIsFocusedAsState()
        val isHovered = interactionSource.collectIsHoveredAsState()
        // textColorState gets the enabled flag and the current interaction flags. Its value
        // becomes the target color, and the change is animated over a 100 ms tween rather than
        // jumping.
        val linkTextColor by animateColorAsState(
            targetValue = SumUpListItemHeaderLinkDefaults.textColorState(
                enabled = linkEnabled,
                isPressed = isPressed.value,
                isFocused = isFocused.value,
                isHovered = isHovered.value,
            ).value,
            label = "pressListItemHeaderLinkColorAnimation",
            animationSpec = tween(durationMillis = 100),
        )
        // The link is nudged down while pressed.
        val animatedLinkVerticalOffset by animateIntAsState(
            label = "pressListItemHeaderLinkVerticalOffset",
            targetValue = if (isPressed.value) 4 else 0,
            animationSpec = tween(durationMillis = 100),
        )
        // The caller's modifier reaches only the Row, not the link. Padding comes
        // after clickable, so the padding counts as part of the link's touch area, including the
        // mega end inset.
        val linkModifier = Modifier
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                enabled = linkEnabled,
                onClickLabel = onLinkClickLabel,
                role = Role.Button,
                onClick = onLinkClick,
            )
            .padding(
                start = CircuitUi.Spaces.byte,
                top = CircuitUi.Spaces.bit,
                end = CircuitUi.Spaces.mega,
                bottom = CircuitUi.Spaces.byte,
            )

        // The offset lambda is read during layout and placement, so it needs no extra measuring
        // while the value animates. IntOffset is in pixels, so the nudge is 4 px and its look
        // changes with screen density. Because offset comes after clickable and padding in the
        // chain, it moves only the drawn text and the tap area stays in place.
        SumUpBodyText(
            text = link,
            modifier = linkModifier.offset {
                IntOffset(
                    x = 0,
                    y = animatedLinkVerticalOffset,
                )
            },
            color = linkTextColor,
            size = SumUpTextSize.Body.S,
            decoration = SumUpTextDecoration.Underline,
        )
    }
}

/**
 * Draws the title in the normal foreground color. The result is one line long and any extra text
 * is cut with an ellipsis.
 */
@Composable
private fun SumUpListItemHeaderText(
    text: String,
    modifier: Modifier = Modifier,
    size: SumUpListItemHeaderSize = SumUpListItemHeaderSize.M,
) {
    when (size) {
        // Size M uses the small headline style.
        SumUpListItemHeaderSize.M ->
            SumUpHeadlineText(
                text = text,
                modifier = modifier,
                color = CircuitUi.Colors.Foregrounds.normal,
                size = SumUpTextSize.Headline.S,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        else ->
            SumUpBodyText(
                text = text,
                modifier = modifier,
                color = CircuitUi.Colors.Foregrounds.normal,
                size = SumUpTextSize.Body.S,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
    }
}

/**
 * Shows all three forms at size M, one below the other.
 */
@LightThemePreview
@DarkThemePreview
@Composable
private fun SumUpListItemHeaderMPreview() {
    OneDesignLanguageTheme {
        Column {
            // The named arguments choose the overload. Without label or link, this call uses the
            // plain form.
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.M,
                text = "Header",
            )
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.M,
                text = "h1 Header which not really a long one",
                label = "AUD 199 / 24h",
                labelColor = CircuitUi.Colors.Foregrounds.textSecondary,
            )
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.M,
                text = "h1 Header",
                link = "Link",
                onLinkClick = {},
            )
        }
    }
}

/**
 * Shows the same three forms at size S, so each title uses the body style.
 */
@LightThemePreview
@DarkThemePreview
@Composable
private fun SumUpListItemHeaderSPreview() {
    OneDesignLanguageTheme {
        Column {
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.S,
                text = "Sub Header",
            )
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.S,
                text = "Sub h1 Header which not really a long one",
                label = "AUD 199 / 24h",
                labelColor = CircuitUi.Colors.Foregrounds.textSecondary,
            )
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.S,
                text = "Sub h1 Header",
                link = "Link",
                onLinkClick = {},
            )
        }
    }
}

/**
 * Shows the label form at both sizes. The second title is long enough to be cut with an ellipsis
 * while its label keeps its full width.
 */
@LightThemePreview
@DarkThemePreview
@Composable
private fun SumUpListItemHeaderLabelPreview() {
    OneDesignLanguageTheme {
        Column {
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.M,
                text = "h1 Header which not really a long one",
                label = "AUD 199 / 24h",
            )
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.S,
                text = "Sub h1 Header that's really very very - very - very - very very very long",
                label = "AUD 199",
            )
        }
    }
}

/**
 * Shows the link form at both sizes. The second title is long enough that it must share the row
 * with the link and its end padding.
 */
@LightThemePreview
@DarkThemePreview
@Composable
private fun SumUpListItemHeaderLinkPreview() {
    OneDesignLanguageTheme {
        Column {
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.M,
                text = "h1 Header with link",
                link = "Link",
                onLinkClick = {},
            )
            SumUpListItemHeader(
                modifier = Modifier.background(color = CircuitUi.Colors.Backgrounds.white),
                size = SumUpListItemHeaderSize.S,
                text = "Sub h1 Header that's really very very - very - very - very - very very long",
                link = "Link",
                onLinkClick = {},
            )
        }
    }
}
