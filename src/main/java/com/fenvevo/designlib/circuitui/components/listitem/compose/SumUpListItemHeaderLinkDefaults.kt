package com.fenvevo.designlib.circuitui.components.listitem.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Defaults of the link of [SumUpListItemHeader].
 */
public object SumUpListItemHeaderLinkDefaults {

    /**
     * The link colour: disabled when not [enabled], else the pressed or hovered colour while
     * pressed or hovered, else the normal foreground (focus keeps the normal colour).
     */
    @Composable
    public fun textColorState(
        enabled: Boolean,
        isPressed: Boolean,
        isFocused: Boolean,
        isHovered: Boolean,
    ): State<Color> = rememberUpdatedState(
        when {
            !enabled -> CircuitUi.Colors.Foregrounds.Normal.disabled
            isPressed -> CircuitUi.Colors.Foregrounds.Normal.pressed
            isHovered -> CircuitUi.Colors.Foregrounds.Normal.hovered
            else -> CircuitUi.Colors.Foregrounds.normal
        },
    )
}
