package com.example.security

/**
 * Decides whether a window-focus loss during the exam may become a violation. Grace deadlines are
 * elapsedRealtime() milliseconds; a grace is active while now is before its deadline.
 */
object ExamFocusGuardPolicy {
    private const val CONFIRMATION_DELAY_MS = 800L

    sealed interface FocusLossDecision {
        data class ScheduleConfirmation(val delayMs: Long) : FocusLossDecision
        data object Ignore : FocusLossDecision
    }

    /**
     * Dialogs, the Wi-Fi panel, finishing, a pending pin prompt and lock-task arming never count.
     * Otherwise the loss is confirmed after the base delay, counted from the end of the latest
     * active grace; a visible keyboard doubles the base delay.
     */
    fun evaluateFocusLoss(
        now: Long,
        awaitingPinPrompt: Boolean,
        lockTaskArming: Boolean,
        examEntryGraceUntil: Long,
        dialogDismissGraceUntil: Long,
        imeGraceUntil: Long,
        isImeVisible: Boolean,
        allowedDialogOpen: Boolean,
        allowingWifiPanel: Boolean,
        finishing: Boolean
    ): FocusLossDecision {
        if (awaitingPinPrompt || lockTaskArming || allowedDialogOpen || allowingWifiPanel || finishing) {
            return FocusLossDecision.Ignore
        }
        val graceEnd = maxOf(examEntryGraceUntil, dialogDismissGraceUntil, imeGraceUntil)
        val remainingGrace = (graceEnd - now).coerceAtLeast(0L)
        val imeExtra = if (isImeVisible) CONFIRMATION_DELAY_MS else 0L
        return FocusLossDecision.ScheduleConfirmation(remainingGrace + imeExtra + CONFIRMATION_DELAY_MS)
    }

    fun shouldConfirmScheduledFocusLoss(
        now: Long,
        inExam: Boolean,
        hasWindowFocus: Boolean,
        allowedDialogOpen: Boolean,
        allowingWifiPanel: Boolean,
        finishing: Boolean,
        awaitingPinPrompt: Boolean,
        lockTaskArming: Boolean,
        examEntryGraceUntil: Long,
        dialogDismissGraceUntil: Long,
        imeGraceUntil: Long
    ): Boolean {
        if (!inExam || hasWindowFocus) return false
        if (allowedDialogOpen || allowingWifiPanel || finishing || awaitingPinPrompt || lockTaskArming) return false
        return now >= examEntryGraceUntil && now >= dialogDismissGraceUntil && now >= imeGraceUntil
    }
}
