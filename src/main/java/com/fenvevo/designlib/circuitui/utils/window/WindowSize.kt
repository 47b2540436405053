package com.fenvevo.designlib.circuitui.utils.window

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/**
 * Width classes of a window, at the Material breakpoints of 600 dp and 840 dp.
 */
public enum class WindowWidthSize {
    COMPACT,
    MEDIUM,
    EXPANDED,
}

/**
 * The size class of the current window.
 */
public data class WindowSize(public val windowWidthSize: WindowWidthSize)

/**
 * The size class of the window the composition runs in, from the configuration's screen width.
 */
@Composable
public fun currentWindowSize(): WindowSize {
    val widthDp = LocalConfiguration.current.screenWidthDp
    return WindowSize(
        windowWidthSize = when {
            widthDp < 600 -> WindowWidthSize.COMPACT
            widthDp < 840 -> WindowWidthSize.MEDIUM
            else -> WindowWidthSize.EXPANDED
        },
    )
}
