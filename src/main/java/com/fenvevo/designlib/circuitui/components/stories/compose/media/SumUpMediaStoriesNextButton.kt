/*
 * Draws a secondary chevron-right button that moves the shared media player to its next item. The
 * button is disabled when the player reports no next item, and each press also clears the shared
 * media image. The accessibility label comes from the template passed in.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.fenvevo.designlib.circuitui.R
import com.fenvevo.designlib.circuitui.components.SumUpButtonBase
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTemplate
import com.fenvevo.designlib.circuitui.compose.component.SumUpButton
import com.fenvevo.designlib.circuitui.models.SumUpButtonType

@Composable
internal fun SumUpMediaStoriesRightControls(
    template: SumUpStoriesTemplate.Media,
    playerState: SumUpMediaPlayer,
    mediaImage: MutableState<ImageBitmap?>,
) {
    // The enabled flag is read from the player on each recomposition. The click seeks first and
    // then sets mediaImage to null, so the bitmap kept for the item just left is discarded.
    SumUpButton(
        modifier = Modifier.semantics(
            mergeDescendants = false,
            properties = remember<SemanticsPropertyReceiver.() -> Unit>(template) {
                {
                    // The semantics lambda is remembered with template as its key. It is rebuilt
                    // only when the template changes, and it labels the button with that
                    // template's next-button text.
                    contentDescription = template.accessibilityLabels.nextButton
                }
            },
        ),
        leadingIcon = R.drawable.sumup_ic_chevron_right_16,
        style = SumUpButtonType.SECONDARY,
        size = SumUpButtonBase.ButtonSize.KILO,
        enabled = playerState.hasNextMediaItem(),
        onClick = {
            playerState.seekToNextMediaItem()
            mediaImage.value = null
        },
    )
}
