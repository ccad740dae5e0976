package com.example.ui

/** Violation state of the running exam session. */
data class ExamSessionUiState(
    val violationCount: Int = 0,
    val lockoutReason: String? = null,
    val isLockedByViolations: Boolean = false,
    val isAllowingWifiPanel: Boolean = false
)
