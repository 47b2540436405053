package com.fenvevo.designlib.circuitui.components.button

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color

/**
 * The colours of one part of a button (container, content or border) in each state: the first six
 * for the normal valence, the last six the same states for the destructive valence.
 */
public class SumUpButtonColors(
    private val enabled: Color,
    private val disabled: Color,
    private val pressed: Color,
    private val focused: Color,
    private val hovered: Color,
    private val loading: Color,
    private val destructiveEnabled: Color,
    private val destructiveDisabled: Color,
    private val destructivePressed: Color,
    private val destructiveFocused: Color,
    private val destructiveHovered: Color,
    private val destructiveLoading: Color,
) {
    /**
     * The colour for a state. Loading wins over everything, then disabled, pressed, hovered and
     * focused; [isDestructive] picks the destructive set.
     */
    @Composable
    public fun value(
        enabled: Boolean,
        isPressed: Boolean,
        isFocused: Boolean,
        isHovered: Boolean,
        isLoading: Boolean,
        isDestructive: Boolean,
    ): State<Color> = rememberUpdatedState(
        when {
            isLoading -> if (isDestructive) destructiveLoading else loading
            !enabled -> if (isDestructive) destructiveDisabled else disabled
            isPressed -> if (isDestructive) destructivePressed else pressed
            isHovered -> if (isDestructive) destructiveHovered else hovered
            isFocused -> if (isDestructive) destructiveFocused else focused
            else -> if (isDestructive) destructiveEnabled else this.enabled
        },
    )
}
