/*
 * Entering the exam screen starts a 2500 ms entry grace and seeds wasPinnedPreviously from the
 * current lock-task state. Any other screen clears that grace and cancels pending focus-loss
 * checks. Light bar icons are used only on the student gate screen.
 */
package com.example

import android.os.SystemClock
import androidx.compose.runtime.State
import androidx.core.view.WindowCompat
import com.example.security.KioskController
import com.example.ui.AppDestination

fun MainActivity.applyStatusBarAppearance(destination: State<AppDestination>) {
    if (destination.value == AppDestination.ExamSession) {
        examEntryGraceUntilMs = SystemClock.elapsedRealtime() + 2500L
        wasPinnedPreviously = KioskController.isInLockTaskMode(this)
    } else {
        examEntryGraceUntilMs = 0L
        cancelPendingFocusLossViolation()
    }
    val insetsController = WindowCompat.getInsetsController(window, window.decorView)
    val lightBars = destination.value == AppDestination.StudentGate
    insetsController.isAppearanceLightStatusBars = lightBars
    insetsController.isAppearanceLightNavigationBars = lightBars
}
