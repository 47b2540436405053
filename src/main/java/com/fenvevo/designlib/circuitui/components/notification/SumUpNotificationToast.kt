/*
 * Draws a notification toast as a row with a style icon, a column of optional title, description
 * and action button, and an optional dismiss icon. The colours, border and icon come from a token
 * set picked from the toast style and from whether the brand refresh theme is applied. The same
 * theme check also sets the corner radius, so shape and colours always follow one reading of the
 * theme. A deprecated overload converts the older state type and delegates to the testable-state
 * version, so both entry points render the same layout. Paired previews render each style and
 * content mix under the two preview annotations.
 */
package com.fenvevo.designlib.circuitui.components.notification

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.button.SumUpButtonProminence
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextWeight
import com.fenvevo.designlib.circuitui.extensions.testId
import com.fenvevo.designlib.circuitui.models.SumUpNotificationToastStyle
import com.fenvevo.designlib.circuitui.utils.isBrandRefreshThemeApplied

/**
 * Kept for callers still on the untestable state type; the body converts it with toTestableState
 * and hands it to the other overload, so layout and styling changes only need to be made once.
 */
@Deprecated(
    message = "Use the version with SumUpNotificationTestableToastState that supports testable IDs",
    replaceWith = ReplaceWith(
        "SumUpNotificationToast(modifier = modifier, state = state.toTestableState())",
    ),
)
@Composable
public fun SumUpNotificationToast(
    modifier: Modifier = Modifier,
    state: SumUpNotificationToastState,
) {
    SumUpNotificationToast(
        modifier = modifier,
        state = state.toTestableState(),
    )
}

@Composable
public fun SumUpNotificationToast(
    modifier: Modifier = Modifier,
    state: SumUpNotificationTestableToastState,
) {
    // Read once and passed to both the token lookup and the corner radius, so a toast never mixes
    // the refreshed colours with the older corner shape or the reverse.
    val isBrandRefreshApplied = isBrandRefreshThemeApplied()

    // Tokens hold every style-dependent value used below: background, optional border, text
    // colour, icon tint and icon drawable.
    val tokens = rememberToastStyleTokens(state.style, isBrandRefreshApplied)

    // One shape instance is shared by clip and border so the border stroke follows the same
    // rounded outline that the background is clipped to.
    val shape = RoundedCornerShape(
        if (isBrandRefreshApplied) {
            CircuitUi.CornerRadius.kilo
        } else {
            CircuitUi.CornerRadius.byte
        },
    )
    // Only styles that define a border colour get a border
    val borderStroke = tokens.borderColor?.let {
        BorderStroke(CircuitUi.BorderWidth.mega, it)
    }

    // Modifier order matters here: the caller's modifier comes first, so a size such as
    // fillMaxWidth sets the outer bounds. Clip comes before background so the fill is rounded, and
    // the border is drawn over that background. Padding comes last, so it insets the content
    // inside the coloured area instead of adding space outside it. When borderStroke is null, for
    // example Confirm with brand refresh on, the empty Modifier leaves the chain unchanged.
    Row(
        modifier = modifier
            .testId(state.testId)
            .clip(shape)
            .background(tokens.backgroundColor)
            .then(if (borderStroke != null) Modifier.border(borderStroke, shape) else Modifier)
            .padding(
                horizontal = CircuitUi.Spaces.mega,
                vertical = CircuitUi.Spaces.kilo,
            ),
        horizontalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.mega),
        verticalAlignment = Alignment.Top,
    ) {
        // Decorative style icon with no content description; its tint comes from the style tokens,
        // while title and description use contentColor.
        Icon(
            modifier = Modifier
                .size(NotificationConstants.notificationIconSize),
            painter = painterResource(tokens.iconRes),
            contentDescription = null,
            tint = tokens.notificationIconColor,
        )

        // weight(1f) makes the Row measure the icon and the dismiss box first and give this column
        // whatever width is left. Long titles or descriptions therefore wrap inside the column
        // instead of pushing the dismiss icon out of the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(horizontal = CircuitUi.Spaces.byte),
            verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.byte),
            horizontalAlignment = Alignment.Start,
        ) {
            // Title is optional; when it is null the description becomes the first line. Its
            // semibold weight is the only thing that sets it apart from the description.
            state.title?.let {
                // The test id comes from the title text object itself, so each text piece can be
                // found separately in tests.
                SumUpBodyText(
                    modifier = Modifier.testId(it.testId),
                    text = it.localized,
                    color = tokens.contentColor,
                    size = SumUpTextSize.Body.M,
                    weight = SumUpTextWeight.Body.Semibold,
                )
            }

            // Description is optional too, so a toast can have only a title, only a description,
            // both, or neither.
            state.description?.let {
                SumUpBodyText(
                    modifier = Modifier.testId(it.testId),
                    text = it.localized,
                    color = tokens.contentColor,
                    size = SumUpTextSize.Body.M,
                    weight = SumUpTextWeight.Body.Regular,
                )
            }

            // The action button takes its test id from its label's test id. The top padding adds
            // to the column's spacedBy gap, so the button sits further below the text than the
            // text lines sit from each other.
            state.actionButton?.let {
                SumUpButton(
                    modifier = Modifier
                        .testId(it.text.testId)
                        .padding(top = CircuitUi.Spaces.byte),
                    onClick = it.onClick,
                    text = it.text.localized,
                    size = it.buttonSize,
                    prominence = it.buttonProminence,
                )
            }
        }

        // The dismiss area is only laid out when the state carries a dismiss button, so
        // non-dismissible toasts give the full remaining width to the text column.
        state.dismissButton?.let {
            // The box reserves a fixed layout size that can differ from the icon size. The icon's
            // own align(TopEnd) overrides the box's TopStart alignment for that child and pins the
            // close icon to the top-right corner.
            Box(
                modifier = Modifier
                    .size(NotificationConstants.dismissIconLayoutSize),
                contentAlignment = Alignment.TopStart,
            ) {
                // clickable comes after size, so only the icon's own bounds react to taps, not the
                // whole reserved box. The tint uses contentColor so the close icon matches the
                // text colour.
                Icon(
                    modifier = Modifier
                        .testId(it.testId)
                        .align(Alignment.TopEnd)
                        .size(NotificationConstants.dismissIconSize)
                        .clickable(onClick = it.onDismissClicked),
                    painter = painterResource(R.drawable.sumup_ic_close_16),
                    contentDescription = null,
                    tint = tokens.contentColor,
                )
            }
        }
    }
}

/**
 * Maps a style and the theme flag to a token set. For Confirm, Neutral, Notify and Alert, brand
 * refresh gives a tinted background with no border, and the older theme gives the normal
 * background with a coloured border. For example, Alert without brand refresh gets a normal
 * background and a danger border, so the toast draws a border. The two OnStrong styles ignore the
 * flag entirely. Nothing is cached here: the mapping runs again on every call.
 */
@Composable
@Suppress("LongMethod")
private fun rememberToastStyleTokens(
    style: SumUpNotificationToastStyle,
    isBrandRefreshApplied: Boolean,
): ToastStyleTokens =
    when (style) {
        SumUpNotificationToastStyle.Confirm -> {
            ToastStyleTokens(
                backgroundColor = if (isBrandRefreshApplied) {
                    CircuitUi.Colors.Backgrounds.success
                } else {
                    CircuitUi.Colors.Backgrounds.normal
                },
                borderColor = if (isBrandRefreshApplied) {
                    null
                } else {
                    CircuitUi.Colors.Borders.success
                },
                contentColor = CircuitUi.Colors.Foregrounds.normal,
                notificationIconColor = CircuitUi.Colors.Foregrounds.success,
                iconRes = R.drawable.sumup_ic_confirm_24,
            )
        }

        // Neutral is the only style whose icon tint also depends on the theme: normal foreground
        // with brand refresh, accent without it.
        SumUpNotificationToastStyle.Neutral -> {
            ToastStyleTokens(
                backgroundColor = if (isBrandRefreshApplied) {
                    CircuitUi.Colors.Backgrounds.subtle
                } else {
                    CircuitUi.Colors.Backgrounds.normal
                },
                borderColor = if (isBrandRefreshApplied) {
                    null
                } else {
                    CircuitUi.Colors.Borders.accent
                },
                contentColor = CircuitUi.Colors.Foregrounds.normal,
                notificationIconColor = if (isBrandRefreshApplied) {
                    CircuitUi.Colors.Foregrounds.normal
                } else {
                    CircuitUi.Colors.Foregrounds.accent
                },
                iconRes = R.drawable.sumup_ic_info_24,
            )
        }

        SumUpNotificationToastStyle.Notify -> {
            ToastStyleTokens(
                backgroundColor = if (isBrandRefreshApplied) {
                    CircuitUi.Colors.Backgrounds.warning
                } else {
                    CircuitUi.Colors.Backgrounds.normal
                },
                borderColor = if (isBrandRefreshApplied) {
                    null
                } else {
                    CircuitUi.Colors.Borders.warning
                },
                contentColor = CircuitUi.Colors.Foregrounds.normal,
                notificationIconColor = CircuitUi.Colors.Foregrounds.warning,
                iconRes = R.drawable.sumup_ic_notify_24,
            )
        }

        SumUpNotificationToastStyle.Alert -> {
            ToastStyleTokens(
                backgroundColor = if (isBrandRefreshApplied) {
                    CircuitUi.Colors.Backgrounds.danger
                } else {
                    CircuitUi.Colors.Backgrounds.normal
                },
                borderColor = if (isBrandRefreshApplied) {
                    null
                } else {
                    CircuitUi.Colors.Borders.danger
                },
                contentColor = CircuitUi.Colors.Foregrounds.normal,
                notificationIconColor = CircuitUi.Colors.Foregrounds.danger,
                iconRes = R.drawable.sumup_ic_alert_24,
            )
        }

        // Strong-background variants always use the onStrong background and foreground and never
        // draw a border, so they look the same under either theme flag.
        SumUpNotificationToastStyle.NotifyOnStrong -> {
            ToastStyleTokens(
                backgroundColor = CircuitUi.Colors.Backgrounds.Warning.onStrong,
                borderColor = null,
                contentColor = CircuitUi.Colors.Foregrounds.onStrong,
                notificationIconColor = CircuitUi.Colors.Foregrounds.warning,
                iconRes = R.drawable.sumup_ic_notify_24,
            )
        }

        // Same shape as NotifyOnStrong but with the danger background, tint and alert icon.
        SumUpNotificationToastStyle.AlertOnStrong -> {
            ToastStyleTokens(
                backgroundColor = CircuitUi.Colors.Backgrounds.Danger.onStrong,
                borderColor = null,
                contentColor = CircuitUi.Colors.Foregrounds.onStrong,
                notificationIconColor = CircuitUi.Colors.Foregrounds.danger,
                iconRes = R.drawable.sumup_ic_alert_24,
            )
        }
    }

// Previews

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNeutralPreview() {
    // Every preview builds the older state type, so it goes through the deprecated overload and
    // its conversion before rendering.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

/**
 * Each preview is paired with one taking the same state under the other preview annotation, so
 * both themes can be compared side by side.
 */
@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNeutralNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNeutralLongDescriptionPreview() {
    // Long description checks that the weighted column wraps the text while the icon and dismiss
    // area keep their size.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Notification description with multiple lines just for " +
                "testing reasons",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNeutralLongDescriptionNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Notification description with multiple lines just for " +
                "testing reasons",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNeutralLongTitlePreview() {
    // Long title checks wrapping of the semibold line on its own.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Notification title with multiple lines just for " +
                "testing reasons",
            description = "Description",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNeutralLongTitleNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Notification title with multiple lines just for " +
                "testing reasons",
            description = "Description",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNeutralLongTitleAndDescriptionPreview() {
    // Long title and long description together exercise the column's vertical spacing across
    // several wrapped lines.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Notification title with multiple lines just for " +
                "testing reasons",
            description = "Notification description with multiple lines just for " +
                "testing reasons",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNeutralLongTitleAndDescriptionNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Notification title with multiple lines just for " +
                "testing reasons",
            description = "Notification description with multiple lines just for " +
                "testing reasons",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastAlertWithoutTitlePreview() {
    // No title is given, so the description is the first line of the column.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            description = "Description",
            style = SumUpNotificationToastStyle.Alert,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastAlertWithoutTitleNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            description = "Description",
            style = SumUpNotificationToastStyle.Alert,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastConfirmWithoutDescriptionPreview() {
    // No description is given, so only the title line renders between the icon and the dismiss
    // area.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            style = SumUpNotificationToastStyle.Confirm,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastConfirmWithoutDescriptionNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            style = SumUpNotificationToastStyle.Confirm,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNotifyPreview() {
    // isDismissible is false here, which shows the layout without the close icon area.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            style = SumUpNotificationToastStyle.Notify,
            isDismissible = false,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNotifyNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            style = SumUpNotificationToastStyle.Notify,
            isDismissible = false,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNotifyWithActionPreview() {
    // No style argument is passed, so the state's default style applies. The action uses Secondary
    // prominence.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            actionButton = SumUpNotificationToastState.ActionButton(
                text = "Action",
                onClick = {},
                buttonProminence = SumUpButtonProminence.Secondary,
            ),
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNotifyWithActionNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            actionButton = SumUpNotificationToastState.ActionButton(
                text = "Action",
                onClick = {},
                buttonProminence = SumUpButtonProminence.Secondary,
            ),
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastNotifyOnStrongPreview() {
    // The action button keeps its default prominence, unlike the other action previews, which set
    // Secondary.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            actionButton = SumUpNotificationToastState.ActionButton(
                text = "Action",
                onClick = {},
            ),
            style = SumUpNotificationToastStyle.NotifyOnStrong,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastNotifyOnStrongNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            actionButton = SumUpNotificationToastState.ActionButton(
                text = "Action",
                onClick = {},
            ),
            style = SumUpNotificationToastStyle.NotifyOnStrong,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastAlertOnStrongPreview() {
    // AlertOnStrong with a Secondary action shows the button on the strong danger background.
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            actionButton = SumUpNotificationToastState.ActionButton(
                text = "Action",
                onClick = {},
                buttonProminence = SumUpButtonProminence.Secondary,
            ),
            style = SumUpNotificationToastStyle.AlertOnStrong,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastAlertOnStrongNewDesignPreview() {
    SumUpNotificationToast(
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            actionButton = SumUpNotificationToastState.ActionButton(
                text = "Action",
                onClick = {},
                buttonProminence = SumUpButtonProminence.Secondary,
            ),
            style = SumUpNotificationToastStyle.AlertOnStrong,
        ),
    )
}

@SumUpPreviews
@Composable
private fun SumUpNotificationToastMaxWidthPreview() {
    // fillMaxWidth is passed in through the caller's modifier, which comes first in the chain. The
    // background stretches across the full width, and the weighted column takes the extra space,
    // which pushes the dismiss icon to the far end.
    SumUpNotificationToast(
        modifier = Modifier.fillMaxWidth(),
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}

@SumUpNewDesignPreviews
@Composable
private fun SumUpNotificationToastMaxWidthNewDesignPreview() {
    // Same full-width check under the other preview annotation.
    SumUpNotificationToast(
        modifier = Modifier.fillMaxWidth(),
        state = SumUpNotificationToastState(
            title = "Title",
            description = "Description",
            style = SumUpNotificationToastStyle.Neutral,
        ),
    )
}
