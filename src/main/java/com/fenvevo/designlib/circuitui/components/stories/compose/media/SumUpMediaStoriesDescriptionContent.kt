/*
 * Renders the floating description and action button for the current media story, and draws
 * nothing while the shared story state is null.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpMediaStoryUiModel

@Composable
internal fun SumUpMediaStoriesBottomAction(
    story: MutableState<SumUpMediaStoryUiModel?>,
    onActionButtonClick: () -> Unit,
) {
    // Reading story.value here makes this composable recompose when that state changes to another
    // story or back to null.
    story.value?.let {
        SumUpMediaStoryFloatingContent(
            descriptionUiModel = it.descriptionUiModel,
            descriptionTheme = it.descriptionTheme,
            modifier = Modifier
                .fillMaxWidth(),
            onButtonClick = onActionButtonClick,
        )
    }
}
