/*
 * Renders a clickable button whose colors, press offset, focus ring, padding and loading spinner
 * are derived from a prominence, a size and a few boolean flags. SumUpButton reads pressed,
 * focused and hovered state from the interaction source. It feeds those, together with enabled,
 * loading and destructive, into the prominence's color configs and animates the results. It then
 * builds one modifier chain (semantics, minimum size, focus indicator, border, background, click
 * handling) and draws SumUpButtonContent inside it, with the animated content color provided as
 * LocalContentColor. While loading, SumUpButtonProgressIndicator is overlaid on top. Two previews
 * render every size against each prominence, with and without destructive colors.
 */
package com.fenvevo.designlib.circuitui.components.button.compose

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextDecoration
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.compose.util.collectIsPressedAsStateWithDelay
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonDefaults
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonSize
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText

/**
 * A [Composable] function implementing the SumUp Button.
 *
 * For the usage examples, see [SumUpButtonPreview].
 *
 * @param onClick will be called when the user clicks the button.
 * @param modifier the [Modifier] to be applied to this Button.
 * @param text optional text to be displayed as a cta of the Button. If neither text nor navigation
 * icon is provided, Button will render as a square Icon Button.
 * @param icon optional [ImageVector] icon to be placed before Button's text. If no text is provided,
 * the icon will be centered.
 * @param enabled controls the enabled state of Button. When false, Button will be disabled and it
 * won't accept any user interaction or be clickable.
 * @param loading controls the loading state of Button. When true, Button will be disabled and
 * display a subtle progress indicator.
 * @param destructive controls the valence of Button. When true, Button will be displayed with
 * destructive colors.
 * @param navigationIcon optional [ImageVector] icon to be placed after Button's text. If no text is provided,
 * the icon will be centered.
 * @param size the desired size of the Button.
 * @param prominence the desired prominence of the Button.
 * @param interactionSource the [MutableInteractionSource] representing the stream of [Interaction]s
 * for this Button. You can create and pass in your own remembered [MutableInteractionSource] to
 * observe [Interaction]s and customize the appearance / behavior of this Button in different
 * states.
 */
@Composable
public fun SumUpButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    text: String? = null,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    destructive: Boolean = false,
    navigationIcon: ImageVector? = null,
    size: SumUpButtonSize = SumUpButtonSize.Medium,
    prominence: SumUpButtonProminence = SumUpButtonProminence.Primary,
    interactionSource: MutableInteractionSource = remember { MutableInteractionSource() },
) {
    // Pressed state comes from a helper called with pressedDelay = 150 rather than the plain
    // collectIsPressedAsState; it drives both the color lookups and the content offset below.
    val isPressed by interactionSource
        .collectIsPressedAsStateWithDelay(
            pressedDelay = 150,
        )
    val isFocused by interactionSource.collectIsFocusedAsState()
    val isHovered by interactionSource.collectIsHoveredAsState()

    // Each color config maps the same six flags, always passed in this order, to a target color.
    // The 100 ms tween eases any change, so a press or a switch to loading fades rather than
    // jumps.
    val animatedContentColor by animateColorAsState(
        targetValue = prominence.contentColor.value(
            enabled,
            isPressed,
            isFocused,
            isHovered,
            loading,
            destructive,
        ).value,
        animationSpec = tween(durationMillis = 100),
        label = "SumUpButtonContentColorAnimation",
    )
    // This is null when the prominence defines no container color, and that null is what reaches
    // the background step below. The container, border and content animations each carry their own
    // label so animation tooling can tell them apart.
    val animatedContainerColor: State<Color>? = prominence.containerColor?.let { colorConfig ->
        animateColorAsState(
            targetValue = colorConfig.value(
                enabled,
                isPressed,
                isFocused,
                isHovered,
                loading,
                destructive,
            ).value,
            animationSpec = tween(durationMillis = 100),
            label = "SumUpButtonContainerColorAnimation",
        )
    }
    // The same rule as the container color applies: a prominence without a border config yields
    // null here, and the border step receives null.
    val animatedBorderColor: State<Color>? = prominence.borderColor?.let { colorConfig ->
        animateColorAsState(
            targetValue = colorConfig.value(
                enabled,
                isPressed,
                isFocused,
                isHovered,
                loading,
                destructive,
            ).value,
            animationSpec = tween(durationMillis = 100),
            label = "SumUpButtonBorderColorAnimation",
        )
    }
    // While pressed, the content moves to the prominence's press offset and returns to zero on
    // release. It uses the library's default animation spec, since none is passed.
    val animatedContentVerticalOffset by animateIntOffsetAsState(
        if (isPressed) {
            prominence.contentPressIntOffset
        } else {
            IntOffset.Zero
        },
    )

    // A button counts as an icon button when it has no visible text and no trailing icon, whatever
    // the leading icon is. For example, text = "" with only icon set gives true, while adding
    // navigationIcon gives false.
    val isIconButton = text.isNullOrEmpty() && navigationIcon == null
    val isTertiary = prominence is SumUpButtonProminence.Tertiary
    // Merging descendants folds the child text into this node's semantics, so accessibility reads
    // the label together with the Button role; the icons add nothing because their
    // contentDescription is null.
    val buttonModifier = modifier.semantics(mergeDescendants = true) { }
    // The chain is built step by step, each step wrapping the previous one, so reordering them
    // changes which bounds the focus indicator, border, background and click target each see.
    val commonModifier = buttonModifier.minSize(
        size = size,
        prominence = prominence,
        isIconButton = isIconButton,
    )
    val focusIndicatorModifier = commonModifier.focusIndicator(
        isFocused = isFocused,
        size = size,
        style = prominence,
    )
    val buttonModifierWithBorder = focusIndicatorModifier.border(
        animatedBorderColor?.value,
        size.cornerRadius,
    )
    val buttonModifierWithBorderBackground = buttonModifierWithBorder.background(
        animatedContainerColor?.value,
        size.cornerRadius,
    )

    // indication = null turns off the default ripple, leaving the animated colors and offset as
    // the only press feedback. Clicks are blocked while loading, even when enabled is true.
    val buttonClickableModifier = buttonModifierWithBorderBackground.clickable(
        interactionSource = interactionSource,
        indication = null,
        enabled = enabled && !loading,
        role = Role.Button,
        onClick = onClick,
    )
    // Box centers its children, so the spinner drawn after the content sits on top of it at the
    // center, while the content stays composed underneath.
    Box(
        modifier = buttonClickableModifier,
        contentAlignment = Alignment.Center,
    ) {
        // Text and icons take the animated content color.
        CompositionLocalProvider(LocalContentColor provides animatedContentColor) {
            // Icon buttons and tertiary buttons skip the size paddings. Tertiary text is
            // underlined except while focused, so a focused tertiary button shows plain text.
            SumUpButtonContent(
                text = text,
                size = size,
                offset = animatedContentVerticalOffset,
                leadingIcon = icon,
                navigationIcon = navigationIcon,
                applyPaddings = !isIconButton && !isTertiary,
                textDecoration = if (isTertiary && !isFocused) SumUpTextDecoration.Underline else SumUpTextDecoration.None,
            )
        }

        if (loading) {
            SumUpButtonProgressIndicator(
                destructive = destructive,
                modifier = Modifier.size(size.progressIndicatorSize),
            )
        }
    }
}

/**
 * Lays out the leading icon, text and trailing icon in one row, drawing each part only when
 * present. spacedBy puts size.iconPadding only between parts that exist, so an icon-only row has
 * no gap and icon plus text has exactly one.
 */
@Composable
private fun SumUpButtonContent(
    text: String?,
    size: SumUpButtonSize,
    offset: IntOffset,
    leadingIcon: ImageVector?,
    navigationIcon: ImageVector?,
    modifier: Modifier = Modifier,
    applyPaddings: Boolean = true,
    textDecoration: SumUpTextDecoration = SumUpTextDecoration.None,
) {
    val padding = size.paddingValues
    // Padding is applied before the offset, so the press offset moves the padded row as a whole
    // without changing its measured size.
    val modifierWithPaddings = if (applyPaddings) modifier.padding(padding) else modifier
    Row(
        modifier = modifierWithPaddings.offset { offset },
        horizontalArrangement = Arrangement.spacedBy(size.iconPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icons pass a null content description, so they are decorative, and they take their tint
        // from the animated LocalContentColor provided by the caller.
        leadingIcon?.let {
            Icon(
                imageVector = it,
                contentDescription = null,
                modifier = Modifier.size(size.iconSize),
            )
        }
        // Empty text is treated like null, matching the isIconButton rule in SumUpButton. The
        // label is limited to one line and ends with an ellipsis when it is too long.
        if (!text.isNullOrEmpty()) {
            SumUpBodyText(
                text = text,
                size = size.textSize,
                weight = SumUpTextWeight.Body.Semibold,
                decoration = textDecoration,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        navigationIcon?.let {
            Icon(
                imageVector = it,
                contentDescription = null,
                modifier = Modifier.size(size.iconSize),
            )
        }
    }
}

/**
 * Draws the loading spinner. Destructive buttons use the disabled strong danger background color
 * and others the subtle foreground color. The transparent track means only the moving arc, with
 * rounded ends, is visible.
 */
@Composable
private fun SumUpButtonProgressIndicator(
    destructive: Boolean,
    modifier: Modifier = Modifier,
) {
    CircularProgressIndicator(
        modifier = modifier,
        color = if (destructive) {
            CircuitUi.Colors.Backgrounds.Danger.Strong.disabled
        } else {
            CircuitUi.Colors.Foregrounds.subtle
        },
        strokeWidth = SumUpButtonDefaults.progressIndicatorStrokeWidth,
        trackColor = Color.Transparent,
        strokeCap = StrokeCap.Round,
    )
}

@Preview
@Composable
private fun SumUpButtonPreview() {
    // Renders one row of buttons for a single size, one per pair of prominence and destructive
    // flag, all with the same text and leading icon.
    @Composable
    fun buttonLine(
        size: SumUpButtonSize,
        vararg buttons: Pair<SumUpButtonProminence, Boolean>,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            buttons.forEach { (prominence, destructive) ->
                SumUpButton(
                    onClick = {},
                    text = "Cta",
                    prominence = prominence,
                    icon = Icons.Default.CreditCard,
                    size = size,
                    destructive = destructive,
                )
            }
        }
    }

    OneDesignLanguageTheme {
        Column(
            modifier = Modifier
                .background(CircuitUi.Colors.Backgrounds.subtle)
                .padding(16.dp),
        ) {
            // Produces one row per SumUpButtonSize entry, each listing the three prominences
            // twice: first with default colors, then destructive.
            SumUpButtonSize.entries.forEach { size ->
                buttonLine(
                    size = size,
                    SumUpButtonProminence.Primary to false,
                    SumUpButtonProminence.Secondary to false,
                    SumUpButtonProminence.Tertiary to false,
                    SumUpButtonProminence.Primary to true,
                    SumUpButtonProminence.Secondary to true,
                    SumUpButtonProminence.Tertiary to true,
                )
            }
        }
    }
}

@Preview
@Composable
private fun SumUpIconButtonPreview() {
    // This is the same row builder as in the text preview but without text, so every button here
    // takes the icon-button path with no paddings.
    @Composable
    fun buttonLine(
        size: SumUpButtonSize,
        vararg buttons: Pair<SumUpButtonProminence, Boolean>,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            buttons.forEach { (prominence, destructive) ->
                SumUpButton(
                    onClick = {},
                    prominence = prominence,
                    icon = Icons.Default.CreditCard,
                    size = size,
                    destructive = destructive,
                )
            }
        }
    }

    OneDesignLanguageTheme {
        Column(
            modifier = Modifier
                .background(CircuitUi.Colors.Backgrounds.subtle)
                .padding(16.dp),
        ) {
            // Shows the same grid of sizes and prominences as SumUpButtonPreview, rendered as icon
            // buttons.
            SumUpButtonSize.entries.forEach { size ->
                buttonLine(
                    size = size,
                    SumUpButtonProminence.Primary to false,
                    SumUpButtonProminence.Secondary to false,
                    SumUpButtonProminence.Tertiary to false,
                    SumUpButtonProminence.Primary to true,
                    SumUpButtonProminence.Secondary to true,
                    SumUpButtonProminence.Tertiary to true,
                )
            }
        }
    }
}
