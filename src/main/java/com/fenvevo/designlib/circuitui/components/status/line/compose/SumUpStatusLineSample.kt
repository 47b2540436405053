package com.fenvevo.designlib.circuitui.components.status.line.compose

import androidx.compose.runtime.Composable

// Sample content: a status line with the default settings.
internal val SumUpStatusLineSample: @Composable () -> Unit = {
    SumUpStatusLine("Status")
}
