/*
 * Maps each Circuit UI decoration to its Compose TextDecoration, read through the textDecoration
 * property.
 */
package com.fenvevo.designlib.circuitui.compose.typography

import androidx.compose.ui.text.style.TextDecoration

/**
 * Text decorations of Circuit UI.
 */
public enum class SumUpTextDecoration(public val textDecoration: TextDecoration) {
    None(TextDecoration.None),
    Underline(TextDecoration.Underline),
}
