package com.fenvevo.designlib.circuitui.compose.theme

import android.util.TypedValue
import android.view.ContextThemeWrapper
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.fenvevo.designlib.circuitui.R

/**
 * Wraps [content] in a [MaterialTheme] whose colour slots match the Circuit UI tokens, so that
 * Material components (menus, surfaces, icons) take the token colours.
 *
 * When the hosting context's theme does not set the tokens (a preview, or a host without a Circuit
 * UI theme), [content] runs in a context themed with `Theme.CircuitUi`.
 */
@Composable
public fun OneDesignLanguageTheme(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val themedContext = remember(context) {
        val hasTokens = context.theme.resolveAttribute(
            R.attr.circuitUi_tokens_background_Normal,
            TypedValue(),
            true,
        )
        if (hasTokens) context else ContextThemeWrapper(context, R.style.Theme_CircuitUi)
    }
    CompositionLocalProvider(LocalContext provides themedContext) {
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = CircuitUi.Colors.Backgrounds.Accent.strong,
                onPrimary = CircuitUi.Colors.Foregrounds.onStrong,
                background = CircuitUi.Colors.Backgrounds.normal,
                onBackground = CircuitUi.Colors.Foregrounds.normal,
                surface = CircuitUi.Colors.Backgrounds.normal,
                onSurface = CircuitUi.Colors.Foregrounds.normal,
                surfaceContainer = CircuitUi.Colors.Backgrounds.normal,
                inverseSurface = CircuitUi.Colors.Backgrounds.strong,
                inverseOnSurface = CircuitUi.Colors.Foregrounds.onStrong,
                error = CircuitUi.Colors.Backgrounds.Danger.strong,
                onError = CircuitUi.Colors.Foregrounds.onStrong,
                outline = CircuitUi.Colors.Borders.normal,
            ),
            content = content,
        )
    }
}
