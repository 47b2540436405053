package com.fenvevo.designlib.circuitui.utils

import android.content.Context
import android.util.TypedValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.fenvevo.designlib.circuitui.R

/**
 * True when this context's theme is the brand-refresh theme (`Theme.CircuitUi.BrandRefresh`, or
 * any theme that sets `circuitUi_isBrandRefreshTheme` to true).
 */
public fun Context.isBrandRefreshThemeApplied(): Boolean {
    val typedValue = TypedValue()
    return theme.resolveAttribute(R.attr.circuitUi_isBrandRefreshTheme, typedValue, true) &&
        typedValue.type == TypedValue.TYPE_INT_BOOLEAN &&
        typedValue.data != 0
}

/**
 * True when the theme of the current composition's context is the brand-refresh theme.
 */
@Composable
public fun isBrandRefreshThemeApplied(): Boolean = LocalContext.current.isBrandRefreshThemeApplied()
