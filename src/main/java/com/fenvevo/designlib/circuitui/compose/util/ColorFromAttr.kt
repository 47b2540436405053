package com.fenvevo.designlib.circuitui.compose.util

import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

/**
 * Resolves this colour attribute against the theme of the current context. A reference to a colour
 * (or colour state list) resource gives that resource's default colour.
 *
 * @throws IllegalStateException when the theme does not set the attribute.
 */
@Composable
public fun @receiver:AttrRes Int.colorFromAttr(): Color {
    val context = LocalContext.current
    val typedValue = TypedValue()
    check(context.theme.resolveAttribute(this, typedValue, true)) {
        "Theme attribute ${context.resources.getResourceName(this)} is not set by the theme"
    }
    return if (typedValue.resourceId != 0) {
        Color(context.getColor(typedValue.resourceId))
    } else {
        Color(typedValue.data)
    }
}
