package com.example.ui

private class ExamViewModelClearActiveSession(
    private val model: ExamViewModel
) {
    /**
     * Not suspending, so this runs synchronously on the caller's thread.
     */
    operator fun invoke() {
        model.exitLogStore.clearActiveSessionWithoutViolation()
    }
}
