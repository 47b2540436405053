package com.fenvevo.designlib.circuitui.components.headerbar.compose.menu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

/**
 * Content colours (text, icon, spinner) of a header bar menu item, by interaction state.
 */
@Immutable
public class SumUpHeaderBarMenuItemContentColors(
    public val contentColor: Color,
    public val pressedContentColor: Color,
    public val hoveredContentColor: Color,
    public val disabledContentColor: Color,
) {
    /**
     * The content colour for the given state. Disabled wins; a loading item keeps the plain
     * content colour for its spinner; then pressed, then hovered or focused.
     */
    @Composable
    public fun color(
        enabled: Boolean,
        isPressed: Boolean,
        isFocused: Boolean,
        isHovered: Boolean,
        showLoadingIndicator: Boolean,
    ): State<Color> = rememberUpdatedState(
        when {
            !enabled -> disabledContentColor
            showLoadingIndicator -> contentColor
            isPressed -> pressedContentColor
            isHovered || isFocused -> hoveredContentColor
            else -> contentColor
        },
    )
}
