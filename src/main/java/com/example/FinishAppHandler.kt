/*
 * When the finish flag is set, consumes it, releases each kiosk measure (Do Not Disturb, status
 * bar shield, lock task, immersive mode), then finishes and removes the task.
 */
package com.example

import androidx.compose.runtime.State
import com.example.security.KioskController

fun MainActivity.handleFinishApp(shouldFinishApp: State<Boolean>) {
    if (shouldFinishApp.value) {
        wasPinnedPreviously = false
        viewModel.consumeFinishApp()
        KioskController.restoreDoNotDisturb(this)
        KioskController.detachTopStatusBarShield(this)
        KioskController.exitLockTaskMode(this)
        KioskController.applyImmersiveMode(this, false)
        finishAndRemoveTask()
    }
}
