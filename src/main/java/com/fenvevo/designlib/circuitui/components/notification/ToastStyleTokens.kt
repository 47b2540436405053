package com.fenvevo.designlib.circuitui.components.notification

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The resolved look of one toast style in one theme. A null [borderColor] draws no border.
 */
internal class ToastStyleTokens(
    val backgroundColor: Color,
    val borderColor: Color?,
    val contentColor: Color,
    val notificationIconColor: Color,
    @DrawableRes val iconRes: Int,
)

/**
 * Measures of the toast.
 */
internal object NotificationConstants {
    val notificationIconSize = 24.dp
    val dismissIconLayoutSize = 24.dp
    val dismissIconSize = 16.dp
}
