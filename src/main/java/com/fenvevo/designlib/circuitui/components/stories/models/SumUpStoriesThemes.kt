package com.fenvevo.designlib.circuitui.components.stories.models

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Colours of the top bar of a story: its timeline and its header.
 */
@Immutable
public data class SumUpStoryTopBarTheme(
    public val timelineIndicatorTheme: SumUpStoriesTimelineIndicatorTheme,
    public val headerTheme: SumUpStoriesHeaderTheme,
) {
    public companion object {
        /**
         * Light content, for the dark gradient over the media.
         */
        public val light: SumUpStoryTopBarTheme = SumUpStoryTopBarTheme(
            timelineIndicatorTheme = SumUpStoriesTimelineIndicatorTheme(
                activeColor = Color.White,
                inactiveColor = Color.White.copy(alpha = 0.4f),
            ),
            headerTheme = SumUpStoriesHeaderTheme(contentColor = Color.White),
        )
    }
}

/**
 * Colours of the timeline: the played part and the rest of each segment.
 */
@Immutable
public data class SumUpStoriesTimelineIndicatorTheme(
    public val activeColor: Color,
    public val inactiveColor: Color,
)

/**
 * Colour of the header's texts and buttons.
 */
@Immutable
public data class SumUpStoriesHeaderTheme(public val contentColor: Color)

/**
 * Colour of a story's description texts.
 */
@Immutable
public data class SumUpStoryDescriptionTheme(public val textColor: Color) {
    public companion object {
        /**
         * Light text, for the dark gradient under the description.
         */
        public val light: SumUpStoryDescriptionTheme = SumUpStoryDescriptionTheme(textColor = Color.White)
    }
}
