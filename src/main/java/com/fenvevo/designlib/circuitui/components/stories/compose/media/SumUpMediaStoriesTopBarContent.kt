/*
 * Builds the top bar of the media stories screen from the template's header and accessibility
 * labels. It hands the bar the shared player and routes the close click to onDismissRequest. The
 * bar's theme depends on both the current story and the player state, and is worked out again on
 * each recomposition.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpMediaStoryUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryTopBarTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTemplate
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

@Composable
internal fun SumUpMediaStoriesTopContent(
    template: SumUpStoriesTemplate.Media,
    playerState: SumUpMediaPlayer,
    story: MutableState<SumUpMediaStoryUiModel?>,
    onDismissRequest: () -> Unit,
) {
    // The story's own theme only applies while media is playing or paused
    val storyTopBarTheme = story.value?.run {
        // With no story, run is skipped and the result is null. With a story whose player is
        // neither playing nor paused, the block returns null. In both cases the elvis falls back
        // to the light theme.
        if (playerState.playingState() || playerState.isPaused) topBarTheme
        else null
    } ?: SumUpStoryTopBarTheme.light

    // padding(CircuitUi.Spaces.mega) applies the same spacing on all four sides of the full-width
    // bar.
    SumUpMediaStoryTopBar(
        headerUiModel = template.headerUiModel,
        topBarTheme = storyTopBarTheme,
        player = playerState,
        accessibilityLabels = template.accessibilityLabels,
        modifier = Modifier
            .fillMaxWidth()
            .padding(CircuitUi.Spaces.mega),
        onCloseClick = onDismissRequest,
    )
}
