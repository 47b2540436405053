package com.fenvevo.designlib.circuitui.components.notification

import androidx.compose.ui.tooling.preview.Preview

/**
 * Previews on a light and on a dark background.
 */
@Preview(name = "Light", showBackground = true, backgroundColor = 0xFFFFFFFF)
@Preview(name = "Dark", showBackground = true, backgroundColor = 0xFF1A1A1A)
public annotation class SumUpPreviews

/**
 * Previews of the brand-refresh design.
 */
@Preview(name = "New design", group = "brand refresh", showBackground = true, backgroundColor = 0xFFFFFFFF)
public annotation class SumUpNewDesignPreviews
