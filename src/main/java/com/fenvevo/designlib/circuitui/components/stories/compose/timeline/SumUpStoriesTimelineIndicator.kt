package com.fenvevo.designlib.circuitui.components.stories.compose.timeline

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTimelineIndicatorTheme
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Height of the timeline bar.
 */
public val TIMELINE_INDICATOR_DEFAULT_HEIGHT: Dp = 3.dp

/**
 * Timeline of the stories: one segment per story. Segments before the current one are full, the
 * current one is filled by its played share and later ones are empty. Accessibility reads the
 * description of [timelineContentDescriptionProvider] and the progress in stories.
 *
 * @param currentMediaSliderDuration the played position of the current story, in ms.
 * @param mediaSliderDuration the duration of the current story, in ms; 0 while unknown.
 */
@Composable
public fun SumUpStoriesTimelineIndicator(
    mediaSliderCount: Int,
    currentMediaSliderIndex: Int,
    currentMediaSliderDuration: Long,
    mediaSliderDuration: Long,
    modifier: Modifier = Modifier,
    timelineContentDescriptionProvider: (current: Int, total: Int) -> String,
    theme: SumUpStoriesTimelineIndicatorTheme,
) {
    val played = if (mediaSliderDuration > 0) (currentMediaSliderDuration.toFloat() / mediaSliderDuration).coerceIn(0f, 1f) else 0f
    Row(
        modifier = modifier.semantics {
            contentDescription = timelineContentDescriptionProvider(currentMediaSliderIndex + 1, mediaSliderCount)
            progressBarRangeInfo = ProgressBarRangeInfo(
                current = currentMediaSliderIndex + played,
                range = 0f..mediaSliderCount.coerceAtLeast(1).toFloat(),
            )
        },
        horizontalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.bit),
    ) {
        repeat(mediaSliderCount) { index ->
            val fill = when {
                index < currentMediaSliderIndex -> 1f
                index == currentMediaSliderIndex -> played
                else -> 0f
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clip(CircleShape)
                    .background(theme.inactiveColor),
            ) {
                Box(modifier = Modifier.fillMaxHeight().fillMaxWidth(fill).background(theme.activeColor))
            }
        }
    }
}
