package com.fenvevo.designlib.circuitui.components.headerbar.compose.button

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.fenvevo.designlib.circuitui.compose.theme.CircuitUi

/**
 * Default values of the header bar icon button.
 */
public object SumUpHeaderBarButtonDefaults {
    /**
     * Size of the icon inside the button.
     */
    public val iconSize: Dp = 24.dp

    /**
     * Size of the spinner that replaces the icon while an action is in progress.
     */
    public val progressIndicatorSize: Dp = 20.dp

    public val progressIndicatorStrokeWidth: Dp = 2.dp

    /**
     * The button colours of the current theme.
     */
    @Composable
    public fun colors(): SumUpHeaderBarButtonColors = SumUpHeaderBarButtonColors(
        contentColor = CircuitUi.Colors.Foregrounds.normal,
        disabledContentColor = CircuitUi.Colors.Foregrounds.Normal.disabled,
    )
}
