/*
 * Renders a full-screen media stories viewer in which one player plays every story's media item in
 * order, and the player's current index picks which story model feeds the overlays. Player flags
 * for ready, loading, playing, paused, ended and error decide which overlays fade in or out. A
 * shared nullable bitmap holds the first rendered frame of the current item and is drawn over the
 * player view. It is cleared when an item starts and before every manual seek, so an earlier frame
 * never covers a new item. Container gestures map to pause, resume, next and previous, and next
 * dismisses after the last item. The two internal composables below build the gradient-backed top
 * bar and the floating description.
 */
package com.fenvevo.designlib.circuitui.components.stories.compose.media

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoriesContainer
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoriesErrorState
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoriesHeader
import com.fenvevo.designlib.circuitui.components.stories.compose.SumUpStoryDescription
import com.fenvevo.designlib.circuitui.components.stories.compose.timeline.SumUpStoriesTimelineIndicator
import com.fenvevo.designlib.circuitui.components.stories.compose.timeline.TIMELINE_INDICATOR_DEFAULT_HEIGHT
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpMediaStoryUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesAccessibilityLabels
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesHeaderUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoriesTemplate
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionTheme
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryDescriptionUiModel
import com.fenvevo.designlib.circuitui.components.stories.models.SumUpStoryTopBarTheme
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Composable for rendering a media-based stories layout using [SumUpStoriesContainer].
 * Handles media playback, timeline updates, and interaction events.
 *
 * @param template The UI model defining the content of the stories.
 *                 See [SumUpStoriesTemplate.Media].
 * @param isRepeatable Specifies if media should be replayed after the last story.
 * @param isTouchExplorationEnabled Specifies if touch exploration mode is currently enabled.
 * @param onActionButtonClick Callback for when the action button is clicked.
 * @param onDismissRequest Callback for when the stories are dismissed.
 */
@Composable
fun SumUpMediaStories(
    template: SumUpStoriesTemplate.Media,
    isRepeatable: Boolean,
    isTouchExplorationEnabled: Boolean,
    onActionButtonClick: () -> Unit = {},
    onDismissRequest: () -> Unit = {},
) {
    // Shared frame state: the player's first-frame callback fills it, item start and manual seeks
    // clear it, and the side controls receive the same holder.
    val mediaImageBitmap = remember {
        mutableStateOf<ImageBitmap?>(null)
    }
    // The callbacks write into mediaImageBitmap, so the overlay image follows the player's own
    // item transitions as well as user seeks.
    val player = rememberMediaPlayerState(
        isRepeatable = isRepeatable,
        onRenderFirstFrame = { mediaImageBitmap.value = it },
        onMediaItemStart = { mediaImageBitmap.value = null },
    )
    // Stays null until the index effect runs, and the bottom action stays hidden while it is null.
    val story = remember {
        mutableStateOf<SumUpMediaStoryUiModel?>(null)
    }

    // Keyed on Unit, so this runs once while the composable stays in composition. Later changes to
    // template, isRepeatable or isTouchExplorationEnabled are not pushed to the player here. The
    // items keep the order of template.stories, so player index i matches stories[i].
    LaunchedEffect(Unit) {
        with(player) {
            setMediaItems(template.stories.map { it.mediaItem })
            prepare()
            // With touch exploration on, the player stops at the end of each item instead of
            // moving on by itself, leaving the user to advance with the side controls.
            setPauseAtEndOfMediaItems(isTouchExplorationEnabled)
            // Set after prepare, so playback begins as soon as the player is ready.
            playWhenReady = true
        }
    }

    // getOrNull turns an index outside the list into null; with three stories an index of 3 gives
    // null and hides the bottom action.
    LaunchedEffect(player.currentItemIndex) {
        story.value = template.stories.getOrNull(player.currentItemIndex)
    }

    // The effect reruns on every change of isEnded, but only the change to true dismisses.
    LaunchedEffect(player.isEnded) {
        if (player.isEnded) {
            onDismissRequest()
        }
    }

    SumUpStoriesContainer(
        videoView = {
            if (!player.isError) {
                // Composed only while there is no error; in the error state this slot stays empty
                // and the error view below takes over.
                SumUpMediaPlayerView(
                    Modifier.fillMaxSize(),
                    player,
                )

                // Drawn after the player view, so the saved frame sits on top of it, cropped to
                // fill the same bounds, until it is cleared.
                mediaImageBitmap.value?.let {
                    Image(
                        bitmap = it,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                }
            }
        },
        content = {
            AnimatedVisibility(
                visible = player.isReady,
                modifier = Modifier.align(Alignment.TopCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Gets the story state holder rather than its value, so the child reads the
                // current story itself.
                SumUpMediaStoriesTopContent(
                    template = template,
                    playerState = player,
                    story = story,
                    onDismissRequest = onDismissRequest,
                )
            }

            AnimatedVisibility(
                visible = story.value != null && (player.playingState() || player.isPaused),
                modifier = Modifier.fillMaxWidth()
                    .align(Alignment.BottomCenter),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Shown only while a story is selected and the player is playing or paused, so it
                // hides during loading, ending and errors.
                SumUpMediaStoriesBottomAction(
                    story = story,
                    onActionButtonClick = onActionButtonClick,
                )
            }

            AnimatedVisibility(
                visible = player.isLoadingState,
                modifier = Modifier.align(Alignment.Center),
                enter = fadeIn(),
                exit = fadeOut(),
            ) {
                // Shown while the player reports a loading state, centred over the media.
                SumUpMediaStoriesLoading()
            }

            if (isTouchExplorationEnabled) {
                // Left-side control for previous media item
                AnimatedVisibility(
                    visible = player.isReady,
                    modifier = Modifier.align(Alignment.CenterStart).padding(
                        all = CircuitUi.Spaces.mega,
                    ),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    // The side controls get the player and the shared frame holder, and show only
                    // once the player is ready.
                    SumUpMediaStoriesLeftControls(
                        template = template,
                        playerState = player,
                        mediaImage = mediaImageBitmap,
                    )
                }

                // Right-side control for next media item
                AnimatedVisibility(
                    visible = player.isReady,
                    modifier = Modifier.align(Alignment.CenterEnd).padding(all = CircuitUi.Spaces.mega),
                    enter = fadeIn(),
                    exit = fadeOut(),
                ) {
                    SumUpMediaStoriesRightControls(
                        template = template,
                        playerState = player,
                        mediaImage = mediaImageBitmap,
                    )
                }
            }

            if (player.isError) {
                // Fills the screen while the player is in error; retry hands the same player to
                // SumUpMediaStoriesRetry.
                SumUpStoriesErrorState(
                    model = template.errorUiModel,
                    modifier = Modifier.fillMaxSize().padding(all = CircuitUi.Spaces.giga),
                    onRetry = {
                        SumUpMediaStoriesRetry(player = player)
                    },
                )
            }
        },
        onDismissRequest = onDismissRequest,
        onPause = { player.pause() },
        onResume = { player.play() },
        onNextStory = {
            if (player.hasNextMediaItem()) {
                // Cleared before seeking so the current item's frame is not laid over the next
                // item before that item renders its own first frame.
                mediaImageBitmap.value = null
                player.seekToNextMediaItem()
            } else {
                // A next gesture on the last item closes the stories instead of seeking.
                onDismissRequest()
            }
        },
        onPreviousStory = {
            if (player.hasPreviousMediaItem()) {
                mediaImageBitmap.value = null
                player.seekToPreviousMediaItem()
            } else {
                // A previous gesture on the first item does not seek; it only calls play on the
                // current item.
                player.play()
            }
        },
    )
}

/**
 * Media Stories Header Top Bar.
 *
 * Timeline: A visual indicator showing the progress of the stories playback.
 * Story Header: A header with the play/pause and close buttons.
 *
 * @param headerUiModel The UI model defining the content of the top bar.
 *        See [SumUpStoriesHeaderUiModel].
 * @param topBarTheme The theme for the top bar.
 *        See [SumUpStoryTopBarTheme].
 * @param player The media player.
 * @param accessibilityLabels The accessibility labels.
 *        See [SumUpStoriesAccessibilityLabels].
 * @param modifier The modifier for the top bar.
 * @param onCloseClick Callback for when the close button is clicked.
 */
@Composable
internal fun SumUpMediaStoryTopBar(
    headerUiModel: SumUpStoriesHeaderUiModel,
    topBarTheme: SumUpStoryTopBarTheme,
    player: SumUpMediaPlayer,
    accessibilityLabels: SumUpStoriesAccessibilityLabels,
    modifier: Modifier = Modifier,
    onCloseClick: () -> Unit = {},
) {
    // The gradient is applied before the caller's modifier, so it sits under whatever size and
    // padding the caller adds. It fades from translucent black at the top to transparent,
    // darkening the area behind the timeline and header.
    Column(
        modifier = Modifier.background(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to Color(0x52000000),
                    1.0f to Color.Transparent,
                ),
            ),
        ).then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The item count and current index set how many segments there are and which is active.
        // The position state and the duration in milliseconds set how far the current segment is
        // filled.
        SumUpStoriesTimelineIndicator(
            mediaSliderCount = player.mediaItemCount,
            currentMediaSliderIndex = player.currentItemIndex,
            currentMediaSliderDuration = player.currentPositionState(),
            mediaSliderDuration = player.duration.inWholeMilliseconds,
            modifier = Modifier.fillMaxWidth()
                .height(height = TIMELINE_INDICATOR_DEFAULT_HEIGHT),
            timelineContentDescriptionProvider = accessibilityLabels.storiesTimelineContentDescriptionProvider,
            theme = topBarTheme.timelineIndicatorTheme,
        )

        // The play or pause icon follows playingState, and both buttons act on the player directly
        // rather than through the container's pause and resume callbacks.
        SumUpStoriesHeader(
            model = headerUiModel,
            theme = topBarTheme.headerTheme,
            isPlaying = player.playingState(),
            labels = accessibilityLabels,
            modifier = Modifier.fillMaxWidth(),
            onPauseClick = { player.pause() },
            onPlayClick = { player.play() },
            onCloseClick = onCloseClick,
        )
    }
}

/**
 * Media Stories Floating Content.
 *
 * @param descriptionUiModel The UI model defining the content of the floating element.
 * @param descriptionTheme The theme for the floating content.
 * @param modifier The modifier for the floating content.
 * @param onButtonClick Callback for when the button is clicked.
 */
@Composable
internal fun SumUpMediaStoryFloatingContent(
    descriptionUiModel: SumUpStoryDescriptionUiModel,
    descriptionTheme: SumUpStoryDescriptionTheme,
    modifier: Modifier = Modifier,
    onButtonClick: () -> Unit = {},
) {
    // The gradient is clear at the top and darkens to stops at 25% and 100% height, behind the
    // description text. The padding comes after the background in the chain, so the gradient also
    // covers the padded area, and the caller's modifier is applied before both.
    SumUpStoryDescription(
        model = descriptionUiModel,
        theme = descriptionTheme,
        onButtonClick = onButtonClick,
        modifier = modifier.background(
            brush = Brush.verticalGradient(
                colorStops = arrayOf(
                    0.0f to Color.Transparent,
                    0.25f to Color(0xA3000000),
                    1.0f to Color(0xBF000000),
                ),
            ),
        ).padding(
            start = CircuitUi.Spaces.giga,
            top = CircuitUi.Spaces.exa,
            end = CircuitUi.Spaces.giga,
            bottom = CircuitUi.Spaces.giga,
        ),
    )
}
