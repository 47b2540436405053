/*
 * Wraps an anchor composable and shows a rich tooltip beside it, with visibility driven by a
 * SumUpRichTooltipState whose Boolean transition feeds a scale animation and an alpha animation.
 * At runtime the tooltip sits in a focusable Popup placed by RichTooltipPositionProvider. In
 * inspection mode it is instead laid out inline, in a Column or Row with the anchor, without
 * animation. Close and dismiss callbacks that are null fall back to state.dismiss(). The previews
 * at the end render each position with the tooltip initially visible.
 */
package com.fenvevo.designlib.circuitui.compose.component

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.compose.theme.OneDesignLanguageTheme

internal val TOOLTIP_SCALE_EASING: Easing = FastOutSlowInEasing
/**
 * The scale tween runs 150 ms and the alpha tween 100 ms, so on entry the tooltip is fully opaque
 * while it is still growing to full size.
 */
private const val TOOLTIP_SCALE_DURATION_MS: Int = 150
private const val TOOLTIP_ALPHA_DURATION_MS: Int = 100

/**
 * Top and Bottom return true and every other position returns false; this picks Column versus Row
 * in the inline inspection layout.
 */
internal fun SumUpRichTooltipPosition.isVertical(): Boolean =
    this == SumUpRichTooltipPosition.Top || this == SumUpRichTooltipPosition.Bottom

/**
 * remember has no keys, so isInitiallyVisible is read only on first composition; later changes to
 * the argument do not affect the state.
 */
@Composable
public fun rememberSumUpRichTooltipState(
    isInitiallyVisible: Boolean = false,
): SumUpRichTooltipState = remember { SumUpRichTooltipState(isInitiallyVisible) }

/**
 * A rich tooltip that can be displayed above, below, at the start, or at the end of a child
 * composable.
 *
 * @param state the [SumUpRichTooltipState] that controls visibility.
 * @param body the body text of the tooltip.
 * @param modifier the [Modifier] applied to the container wrapping [content].
 * @param title optional title.
 * @param icon optional drawable resource id of an icon.
 * @param showCloseIcon whether to show the close button.
 * @param onCloseClick callback invoked when the close button is clicked. If `null`,
 * [SumUpRichTooltipState.dismiss] is invoked.
 * @param onDismiss callback invoked when the popup requests dismissal. If `null`,
 * [SumUpRichTooltipState.dismiss] is invoked.
 * @param position the position of the tooltip relative to [content].
 * @param customBottomContent optional slot rendered inside the tooltip body.
 * @param content the anchor composable to attach the tooltip to.
 */
@Composable
public fun SumUpRichTooltip(
    state: SumUpRichTooltipState,
    body: String,
    modifier: Modifier = Modifier,
    title: String? = null,
    @DrawableRes icon: Int? = null,
    showCloseIcon: Boolean = true,
    onCloseClick: (() -> Unit)? = null,
    onDismiss: (() -> Unit)? = null,
    position: SumUpRichTooltipPosition = SumUpRichTooltipPosition.Bottom,
    customBottomContent: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Spacing and margin are rounded to whole pixels because the position provider works in px;
    // for example, a spacing of 8 dp at density 2.625 becomes 21 px.
    val anchorSpacingPx = with(density) { TooltipAnchorSpacing.roundToPx() }
    val screenMarginPx = with(density) { TooltipScreenMargin.roundToPx() }
    // The keys include the pixel values, so a density change that alters them rebuilds the
    // provider, while ordinary recompositions reuse it.
    val positionProvider = remember(position, anchorSpacingPx, screenMarginPx) {
        RichTooltipPositionProvider(position, anchorSpacingPx, screenMarginPx)
    }
    // Both animations below follow this one child transition, so scale and alpha always start and
    // reverse together when state.transition changes its target.
    val visibilityTransition = rememberTransition(state.transition, label = "tooltip")
    // A hidden state maps to 0.8, so on dismiss the tooltip shrinks to 80 percent while fading out
    // rather than collapsing to nothing.
    val popupScale by visibilityTransition.animateFloat(
        transitionSpec = { tween(durationMillis = TOOLTIP_SCALE_DURATION_MS, easing = TOOLTIP_SCALE_EASING) },
        label = "tooltip scale",
    ) { if (it) 1f else 0.8f }
    // Alpha uses linear easing, unlike scale, and reaches 0 after 100 ms while the scale is still
    // easing toward 0.8.
    val popupAlpha by visibilityTransition.animateFloat(
        transitionSpec = { tween(durationMillis = TOOLTIP_ALPHA_DURATION_MS, easing = LinearEasing) },
        label = "tooltip alpha",
    ) { if (it) 1f else 0f }
    val isInspectionMode = LocalInspectionMode.current

    // Keyed on the callback and the state, so the fallback lambda is rebuilt only when either
    // changes; the same handler also serves the close button in both branches.
    val closeHandler = remember(onCloseClick, state) { onCloseClick ?: { state.dismiss() } }

    // One body lambda is shared by the inline and popup branches, so both show the same title,
    // icon, close button and custom slot.
    val tooltipBody: @Composable () -> Unit = {
        TooltipBody(
            body = body,
            title = title,
            icon = icon,
            showCloseIcon = showCloseIcon,
            onDismiss = closeHandler,
            customBottomContent = customBottomContent,
        )
    }

    if (isInspectionMode) {
        // Popups are not rendered in inspection mode, so the tooltip is laid out inline next to the anchor.
        val tooltipComposable: @Composable () -> Unit = {
            if (state.isVisible) {
                TooltipPopupContent(positionProvider, density, tooltipBody)
            }
        }
        // Top and Start place the tooltip before the anchor, above it in a Column or ahead of it
        // in a Row; Bottom and End reverse this order in the next assignment.
        val before = if (position == SumUpRichTooltipPosition.Top || position == SumUpRichTooltipPosition.Start) {
            tooltipComposable
        } else {
            content
        }
        val after = if (position == SumUpRichTooltipPosition.Top || position == SumUpRichTooltipPosition.Start) {
            content
        } else {
            tooltipComposable
        }
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // Column children are centered horizontally and Row children vertically, so the
            // tooltip lines up with the middle of the anchor.
            if (position.isVertical()) {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    before()
                    after()
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    before()
                    after()
                }
            }
        }
    } else {
        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // The inner Box wraps only the anchor, so the Popup's parent bounds, which the
            // position provider receives as the anchor, match the content rather than the outer
            // modified Box.
            Box {
                content()
                // The current state stays true until an exit animation settles. For example, after
                // dismiss the target is false but the current state is still true, so the Popup
                // stays composed for the shrink and fade, and then leaves composition.
                val isShownOrAnimating = state.transition.currentState || state.transition.targetState
                if (isShownOrAnimating) {
                    // Uses a separate fallback from closeHandler, so onDismiss handles popup
                    // dismiss requests and onCloseClick handles the close button.
                    val dismissHandler = remember(onDismiss, state) { onDismiss ?: { state.dismiss() } }
                    Popup(
                        popupPositionProvider = positionProvider,
                        onDismissRequest = dismissHandler,
                        properties = PopupProperties(focusable = true),
                    ) {
                        Box(
                            modifier = Modifier.graphicsLayer {
                                scaleX = popupScale
                                scaleY = popupScale
                                alpha = popupAlpha
                            },
                        ) {
                            TooltipPopupContent(positionProvider, density, tooltipBody)
                        }
                    }
                }
            }
        }
    }
}

// region Previews

@SumUpPreviews
@Composable
private fun SumUpRichTooltipBottomBodyOnlyPreview() =
    OneDesignLanguageTheme {
        // Previews start visible because inspection mode renders the tooltip inline only when
        // state.isVisible is true.
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            body = "Body-only tooltip, no title.",
            position = SumUpRichTooltipPosition.Bottom,
        ) {
            Text(text = "Anchor")
        }
    }

@SumUpPreviews
@Composable
private fun SumUpRichTooltipBottomTitleIconPreview() =
    OneDesignLanguageTheme {
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            title = "Heading",
            body = "Body content area for the tooltip.",
            icon = R.drawable.sumup_ic_information_circle_filled,
            position = SumUpRichTooltipPosition.Bottom,
        ) {
            Text(text = "Anchor")
        }
    }

@SumUpPreviews
@Composable
private fun SumUpRichTooltipBottomCustomContentPreview() =
    OneDesignLanguageTheme {
        // Combines a hidden close icon with customBottomContent, which is rendered inside the
        // tooltip body below the text.
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            body = "Tooltip with a custom anchor link.",
            showCloseIcon = false,
            position = SumUpRichTooltipPosition.Bottom,
            customBottomContent = { RichTooltipAnchorLink(text = "Anchor link example") },
        ) {
            Text(text = "Anchor")
        }
    }

@SumUpPreviews
@Composable
private fun SumUpRichTooltipBottomNoCloseIconPreview() =
    OneDesignLanguageTheme {
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            title = "Heading",
            body = "Body content area for the tooltip.",
            showCloseIcon = false,
            position = SumUpRichTooltipPosition.Bottom,
        ) {
            Text(text = "Anchor")
        }
    }

@SumUpPreviews
@Composable
private fun SumUpRichTooltipTopPreview() =
    OneDesignLanguageTheme {
        // Top position: in inspection mode the tooltip is placed above the anchor in a Column.
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            title = "Heading",
            body = "Body content area for the tooltip.",
            icon = R.drawable.sumup_ic_information_circle_filled,
            position = SumUpRichTooltipPosition.Top,
        ) {
            Text(text = "Anchor")
        }
    }

@SumUpPreviews
@Composable
private fun SumUpRichTooltipEndPreview() =
    OneDesignLanguageTheme {
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            title = "Heading",
            body = "Body content area for the tooltip.",
            icon = R.drawable.sumup_ic_information_circle_filled,
            position = SumUpRichTooltipPosition.End,
        ) {
            Text(text = "Anchor")
        }
    }

@SumUpPreviews
@Composable
private fun SumUpRichTooltipStartPreview() =
    OneDesignLanguageTheme {
        // Start position: the tooltip comes before the anchor in a Row, vertically centered on it.
        SumUpRichTooltip(
            state = rememberSumUpRichTooltipState(isInitiallyVisible = true),
            title = "Heading",
            body = "Body content area for the tooltip.",
            icon = R.drawable.sumup_ic_information_circle_filled,
            position = SumUpRichTooltipPosition.Start,
        ) {
            Text(text = "Anchor")
        }
    }

// endregion
