package com.fenvevo.designlib.circuitui

import androidx.compose.ui.platform.AndroidUiDispatcher
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric empties the main looper between tests. A dispatch of Compose's main-thread dispatcher
 * that was pending at that moment is lost, while the dispatcher still counts it as scheduled, so it
 * never schedules again and later tests (in the same sandbox) stop recomposing. [unstick] clears
 * those marks; the work still queued runs with the next dispatch.
 */
internal object ComposeDispatcherReset {
    fun unstick() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }
}
