package com.fenvevo.designlib.circuitui.components.headerbar.compose.button

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Content colours of a header bar icon button.
 *
 * @param contentColor the icon and spinner colour while enabled.
 * @param disabledContentColor the icon colour while disabled.
 */
@Immutable
public class SumUpHeaderBarButtonColors(
    public val contentColor: Color,
    public val disabledContentColor: Color,
)
