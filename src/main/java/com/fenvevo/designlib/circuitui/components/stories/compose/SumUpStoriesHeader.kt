/*
 * Renders the top bar of a stories screen: a one-line title, an optional subtitle, a play/pause
 * button and a close button. One button serves both play and pause, and isPlaying picks its
 * callback, icon and label together, so they always agree. All text and icons use the theme's
 * content colour.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesAccessibilityLabels
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderUiModel
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.compose.typography.SumUpTextSize

/**
 * Header of a stories screen: title and subtitle, a play/pause toggle and a close button.
 *
 * @param isPlaying shows the pause button while true, else the play button.
 */
@Composable
public fun SumUpStoriesHeader(
    model: SumUpStoriesHeaderUiModel,
    theme: SumUpStoriesHeaderTheme,
    isPlaying: Boolean,
    labels: SumUpStoriesAccessibilityLabels,
    modifier: Modifier = Modifier,
    onPauseClick: () -> Unit,
    onPlayClick: () -> Unit,
    onCloseClick: () -> Unit,
) {
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the texts whatever width the two buttons leave, and maxLines cuts long
        // titles to one line instead of pushing the buttons off.
        Column(modifier = Modifier.weight(1f)) {
            SumUpHeadlineText(text = model.title, color = theme.contentColor, maxLines = 1)
            // A null subtitle leaves the title alone in the column.
            model.subtitle?.let {
                SumUpBodyText(text = it, color = theme.contentColor, size = SumUpTextSize.Body.S, maxLines = 1)
            }
        }
        // The callback is picked at composition: a tap calls pause while playing and play
        // otherwise. The caller must flip isPlaying for the icon to change.
        IconButton(onClick = if (isPlaying) onPauseClick else onPlayClick) {
            Icon(
                imageVector = if (isPlaying) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
                contentDescription = if (isPlaying) labels.pauseButton else labels.playButton,
                tint = theme.contentColor,
            )
        }
        IconButton(onClick = onCloseClick) {
            Icon(imageVector = Icons.Rounded.Close, contentDescription = labels.closeButton, tint = theme.contentColor)
        }
    }
}
