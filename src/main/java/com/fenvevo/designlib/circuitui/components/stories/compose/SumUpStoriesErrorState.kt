/*
 * Lays out a story's error as a centred column with a headline, body text and a retry button, all
 * read from the error model. The text colour is fixed white, not taken from the theme.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesErrorUiModel
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Shown in place of a story that can't be played: the error texts and a retry button.
 */
@Composable
public fun SumUpStoriesErrorState(
    model: SumUpStoriesErrorUiModel,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
) {
    // spacedBy with CenterVertically keeps the group centred when the column is taller than its
    // content.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.mega, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SumUpHeadlineText(text = model.title, color = Color.White)
        SumUpBodyText(text = model.description, color = Color.White, textAlign = TextAlign.Center)
        // Retrying is left to the caller; this composable keeps no state of its own.
        SumUpButton(onClick = onRetry, text = model.retryButton)
    }
}
