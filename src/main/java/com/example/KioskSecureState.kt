package com.example

import androidx.compose.runtime.State
import com.example.model.ExamConfig
import com.example.security.KioskController
import com.example.ui.ExamSessionUiState

fun MainActivity.applyKioskSecureState(
    isInActiveExam: Boolean,
    config: State<ExamConfig>,
    examState: State<ExamSessionUiState>
) {
    // The secure flag is only set during an active exam with anti-screenshot enabled.
    val secureOn = isInActiveExam && config.value.antiScreenshotEnabled
    KioskController.applySecureFlag(this, secureOn)

    // Screen-on and immersive mode follow exam state alone, even while the Wi-Fi panel is open.
    KioskController.applyKeepScreenOn(this, isInActiveExam)
    KioskController.applyImmersiveMode(this, isInActiveExam)

    // Do Not Disturb and the status bar shield are active only during an exam, and are released
    // while the Wi-Fi panel is allowed.
    if (isInActiveExam && !examState.value.isAllowingWifiPanel) {
        KioskController.enableExamDoNotDisturb(this)
        KioskController.attachTopStatusBarShield(this)
    } else {
        KioskController.restoreDoNotDisturb(this)
        KioskController.detachTopStatusBarShield(this)
    }

    when {
        // Lock task is requested only when config enables it and the Wi-Fi panel is not being
        // allowed.
        isInActiveExam && config.value.kioskLockTaskEnabled && !examState.value.isAllowingWifiPanel -> {
            requestLockTaskWithPromptGrace()
        }
        !isInActiveExam -> {
            // Clearing the pin memory means a later exam starts without a remembered pin.
            wasPinnedPreviously = false
            KioskController.exitLockTaskMode(this)
            isInLockTaskModeState = false
        }
        // else: lock task state is left unchanged.
    }
}
