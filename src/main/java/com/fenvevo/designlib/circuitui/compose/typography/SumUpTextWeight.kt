package com.fenvevo.designlib.circuitui.compose.typography

import androidx.compose.ui.text.font.FontWeight

/**
 * Font weights of Circuit UI, by text style.
 */
public sealed interface SumUpTextWeight {
    public val fontWeight: FontWeight

    public enum class Body(override val fontWeight: FontWeight) : SumUpTextWeight {
        Regular(FontWeight.Normal),
        Semibold(FontWeight.SemiBold),
    }
}
