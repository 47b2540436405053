package com.fenvevo.designlib.circuitui.compose.typography

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/**
 * Text sizes of Circuit UI, by text style. Each carries its font size and line height.
 */
public sealed interface SumUpTextSize {
    public val fontSize: TextUnit
    public val lineHeight: TextUnit

    public enum class Body(override val fontSize: TextUnit, override val lineHeight: TextUnit) : SumUpTextSize {
        S(14.sp, 20.sp),
        M(16.sp, 24.sp),
    }

    public enum class Headline(override val fontSize: TextUnit, override val lineHeight: TextUnit) : SumUpTextSize {
        S(18.sp, 24.sp),
    }
}
