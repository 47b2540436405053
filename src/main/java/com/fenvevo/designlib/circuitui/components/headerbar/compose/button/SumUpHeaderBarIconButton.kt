/*
 * Draws one header bar icon button on top of the Material 3 IconButton, and shows a spinner in
 * place of the icon while an action runs. The caller's two colours go into
 * IconButtonDefaults.iconButtonColors, so the button's enabled flag picks the content colour. The
 * accessibility label is set on the button's own semantics, not on the inner icon, so it stays the
 * same whichever child is shown.
 */
package com.fenvevo.designlib.circuitui.components.headerbar.compose.button

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

/**
 * Icon button of the header bar.
 *
 * While [showProgressIndicator] is true a spinner replaces the icon and clicks are blocked; the
 * button keeps its [contentDescription].
 *
 * @param interactionSource shared with the caller, so that decorations can follow the press state.
 */
@Composable
public fun SumUpHeaderBarIconButton(
    onClick: () -> Unit,
    icon: ImageVector,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    showProgressIndicator: Boolean = false,
    colors: SumUpHeaderBarButtonColors = SumUpHeaderBarButtonDefaults.colors(),
    interactionSource: MutableInteractionSource? = null,
) {
    // The button counts as disabled while the spinner shows, so taps can't start the action again
    // until it finishes.
    IconButton(
        onClick = onClick,
        modifier = modifier.semantics { if (contentDescription != null) this.contentDescription = contentDescription },
        enabled = enabled && !showProgressIndicator,
        colors = IconButtonDefaults.iconButtonColors(
            contentColor = colors.contentColor,
            disabledContentColor = colors.disabledContentColor,
        ),
        interactionSource = interactionSource,
    ) {
        if (showProgressIndicator) {
            // The spinner sets its own colour from contentColor, so it keeps the enabled colour
            // even though the button is disabled meanwhile.
            CircularProgressIndicator(
                modifier = Modifier.size(SumUpHeaderBarButtonDefaults.progressIndicatorSize),
                color = colors.contentColor,
                strokeWidth = SumUpHeaderBarButtonDefaults.progressIndicatorStrokeWidth,
                trackColor = Color.Transparent,
                strokeCap = StrokeCap.Round,
            )
        } else {
            // The icon's own description is null because the label already sits on the button, so
            // it isn't duplicated in the semantics tree.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(SumUpHeaderBarButtonDefaults.iconSize),
            )
        }
    }
}
