/*
 * After waiting delayMs, refreshes the lock-task state and asks ExamFocusGuardPolicy whether a
 * scheduled focus loss is real. The check uses the current screen, window focus, dialog, Wi-Fi
 * panel and finish flags, plus the entry, dialog-dismiss and keyboard grace deadlines. A confirmed
 * loss is recorded as a violation and the activity is brought back to the front.
 */
package com.example

import android.os.SystemClock
import com.example.security.ExamFocusGuardPolicy
import com.example.security.KioskController
import com.example.ui.AppDestination
import kotlinx.coroutines.delay

suspend fun MainActivity.confirmFocusLoss(delayMs: Long) {
    delay(delayMs)
    val now = SystemClock.elapsedRealtime()
    // Refreshed first so both lock-task arguments below use the current pin state.
    isInLockTaskModeState = KioskController.isInLockTaskMode(this)
    val confirmed = ExamFocusGuardPolicy.shouldConfirmScheduledFocusLoss(
        now,
        viewModel.destination.value == AppDestination.ExamSession,
        hasWindowFocusState,
        isShowingAllowedInAppDialog(),
        viewModel.examState.value.isAllowingWifiPanel,
        viewModel.shouldFinishApp.value,
        !isInLockTaskModeState && now < awaitingLockTaskPromptUntilMs,
        viewModel.config.value.kioskLockTaskEnabled && !isInLockTaskModeState && !wasPinnedPreviously,
        examEntryGraceUntilMs,
        dialogDismissGraceUntilMs,
        imeTransitionGraceUntilMs
    )
    if (confirmed) {
        viewModel.recordExamViolation(
            "NOTIFICATION_SHADE_ATTEMPT",
            "Percobaan menarik notifikasi atas atau membuka aplikasi lain saat ujian."
        )
        KioskController.forceBringToFront(this)
    }
}
