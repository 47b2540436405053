package com.fenvevo.designlib.circuitui.components.listitem.compose

import android.content.res.Configuration
import androidx.compose.ui.tooling.preview.Preview

/**
 * Preview in the light system theme.
 */
@Preview(name = "Light", uiMode = Configuration.UI_MODE_NIGHT_NO)
public annotation class LightThemePreview

/**
 * Preview in the dark system theme.
 */
@Preview(name = "Dark", uiMode = Configuration.UI_MODE_NIGHT_YES)
public annotation class DarkThemePreview
