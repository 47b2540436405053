package com.fenvevo.designlib.circuitui.components.stories.models

import androidx.compose.runtime.Immutable
import androidx.media3.common.MediaItem

/**
 * The content of a stories screen.
 */
public sealed interface SumUpStoriesTemplate {
    public val headerUiModel: SumUpStoriesHeaderUiModel
    public val accessibilityLabels: SumUpStoriesAccessibilityLabels
    public val errorUiModel: SumUpStoriesErrorUiModel

    /**
     * Stories played from media: each story is one [MediaItem] (a video, or an image with its
     * display duration set by `MediaItem.Builder.setImageDurationMs`).
     */
    @Immutable
    public data class Media(
        public val stories: List<SumUpMediaStoryUiModel>,
        override val headerUiModel: SumUpStoriesHeaderUiModel,
        override val accessibilityLabels: SumUpStoriesAccessibilityLabels,
        override val errorUiModel: SumUpStoriesErrorUiModel,
    ) : SumUpStoriesTemplate
}

/**
 * One media story: what plays, the description shown over it and the themes of its overlays.
 */
@Immutable
public data class SumUpMediaStoryUiModel(
    public val mediaItem: MediaItem,
    public val descriptionUiModel: SumUpStoryDescriptionUiModel,
    public val descriptionTheme: SumUpStoryDescriptionTheme = SumUpStoryDescriptionTheme.light,
    public val topBarTheme: SumUpStoryTopBarTheme = SumUpStoryTopBarTheme.light,
)

/**
 * The header of the stories screen.
 */
@Immutable
public data class SumUpStoriesHeaderUiModel(
    public val title: String,
    public val subtitle: String? = null,
)

/**
 * Texts of the error state shown when a story can't be played.
 */
@Immutable
public data class SumUpStoriesErrorUiModel(
    public val title: String,
    public val description: String,
    public val retryButton: String,
)

/**
 * The description of one story, with an optional action button label.
 */
@Immutable
public data class SumUpStoryDescriptionUiModel(
    public val title: String,
    public val description: String? = null,
    public val actionButton: String? = null,
)

/**
 * Labels read by accessibility services.
 *
 * @param storiesTimelineContentDescriptionProvider describes the timeline from the 1-based number
 * of the current story and the number of stories.
 */
@Immutable
public data class SumUpStoriesAccessibilityLabels(
    public val nextButton: String,
    public val previousButton: String,
    public val playButton: String,
    public val pauseButton: String,
    public val closeButton: String,
    public val storiesTimelineContentDescriptionProvider: (current: Int, total: Int) -> String,
)
