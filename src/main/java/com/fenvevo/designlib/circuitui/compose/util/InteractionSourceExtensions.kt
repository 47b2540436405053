package com.fenvevo.designlib.circuitui.compose.util

import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Like `collectIsPressedAsState`, but once a press starts the state stays `true` for at least
 * [pressedDelay] milliseconds, so that a quick tap still shows its pressed look. It turns `false`
 * when every press has been released or cancelled and that time has passed.
 */
@Composable
public fun InteractionSource.collectIsPressedAsStateWithDelay(pressedDelay: Long): State<Boolean> {
    val isPressed = remember { mutableStateOf(false) }
    LaunchedEffect(this, pressedDelay) {
        val presses = mutableListOf<PressInteraction.Press>()
        var pressedAtMillis = 0L
        var releaseJob: Job? = null
        interactions.collect { interaction ->
            when (interaction) {
                is PressInteraction.Press -> {
                    releaseJob?.cancel()
                    if (!isPressed.value) pressedAtMillis = System.nanoTime() / 1_000_000
                    presses.add(interaction)
                    isPressed.value = true
                }
                is PressInteraction.Release -> presses.remove(interaction.press)
                is PressInteraction.Cancel -> presses.remove(interaction.press)
            }
            if (presses.isEmpty() && isPressed.value && releaseJob?.isActive != true) {
                val remaining = pressedDelay - (System.nanoTime() / 1_000_000 - pressedAtMillis)
                releaseJob = launch {
                    delay(remaining)
                    isPressed.value = false
                }
            }
        }
    }
    return isPressed
}
