package com.fenvevo.designlib.circuitui.components.stories.compose

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection

/**
 * Full-screen frame of a stories screen: [videoView] behind [content], on black.
 *
 * Gestures on free space: a tap on the start half goes to the previous story and on the end half to
 * the next; pressing longer than the long-press timeout pauses until release; a swipe down of a
 * quarter of the height, or back, dismisses. Taps that a child (a button) consumes are left to it.
 */
@Composable
public fun SumUpStoriesContainer(
    videoView: @Composable BoxScope.() -> Unit,
    content: @Composable BoxScope.() -> Unit,
    onDismissRequest: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onNextStory: () -> Unit,
    onPreviousStory: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val dismiss by rememberUpdatedState(onDismissRequest)
    val pause by rememberUpdatedState(onPause)
    val resume by rememberUpdatedState(onResume)
    val next by rememberUpdatedState(onNextStory)
    val previous by rememberUpdatedState(onPreviousStory)
    val isLtr by rememberUpdatedState(LocalLayoutDirection.current == LayoutDirection.Ltr)
    BackHandler(onBack = onDismissRequest)
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                awaitEachGesture {
                    val down = awaitFirstDown()
                    var up: PointerInputChange? = null
                    val quick = withTimeoutOrNull(viewConfiguration.longPressTimeoutMillis) {
                        up = waitForUpOrCancellation()
                    } != null
                    if (!quick) {
                        pause()
                        up = waitForUpOrCancellation()
                        resume()
                    }
                    val end = up ?: return@awaitEachGesture
                    if (end.position.y - down.position.y > size.height / 4f) {
                        dismiss()
                    } else if (quick) {
                        val onStartHalf = (down.position.x < size.width / 2f) == isLtr
                        if (onStartHalf) previous() else next()
                    }
                }
            },
    ) {
        Box(modifier = Modifier.fillMaxSize(), content = videoView)
        content()
    }
}
