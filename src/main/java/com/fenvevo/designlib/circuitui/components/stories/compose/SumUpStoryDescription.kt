/*
 * Stacks a story's title, an optional description and an optional full-width action button in a
 * column. The column is spaced by the theme's byte space, and the texts are coloured by the given
 * theme.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.fenvevo.designlib.circuitui.components.button.compose.SumUpButton
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionUiModel
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpBodyText
import com.fenvevo.designlib.circuitui.components.text.compose.SumUpHeadlineText
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * The description of a story, with its action button when the model has a label for one.
 */
@Composable
public fun SumUpStoryDescription(
    model: SumUpStoryDescriptionUiModel,
    theme: SumUpStoryDescriptionTheme,
    onButtonClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(CircuitUi.Spaces.byte)) {
        SumUpHeadlineText(text = model.title, color = theme.textColor)
        // A null description adds no child, so spacedBy leaves no gap for it.
        model.description?.let { SumUpBodyText(text = it, color = theme.textColor) }
        // The model's button value is its label. Nothing is drawn when the label is null, and
        // onButtonClick is then never used.
        model.actionButton?.let {
            SumUpButton(onClick = onButtonClick, modifier = Modifier.fillMaxWidth(), text = it)
        }
    }
}
