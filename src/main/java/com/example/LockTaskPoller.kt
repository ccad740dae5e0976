/*
 * During an exam with kiosk lock task enabled, polls the pin state every 700 ms after an initial
 * 700 ms wait. A change from pinned to unpinned is recorded and pinning is requested again, unless
 * the Wi-Fi panel is allowed or the app is finishing.
 */
package com.example

import androidx.compose.runtime.State
import com.example.model.ExamConfig
import com.example.security.KioskController
import kotlinx.coroutines.delay

suspend fun MainActivity.pollLockTaskState(
    isInActiveExam: Boolean,
    config: State<ExamConfig>
) {
    if (!isInActiveExam || !config.value.kioskLockTaskEnabled) return
    delay(700L)
    // The loop has no exit and ends only when the calling coroutine is cancelled at a delay.
    while (true) {
        val currentlyPinned = KioskController.isInLockTaskMode(this)
        isInLockTaskModeState = currentlyPinned
        if (currentlyPinned) {
            wasPinnedPreviously = true
        } else if (wasPinnedPreviously &&
            !viewModel.examState.value.isAllowingWifiPanel &&
            !viewModel.shouldFinishApp.value
        ) {
            // The app was unpinned unexpectedly: record it and pin again.
            wasPinnedPreviously = false
            viewModel.recordUnpinAttempt()
            requestLockTaskWithPromptGrace()
        }
        delay(700L)
    }
}
