package com.example.ui

private class ExamViewModelClearLogs(
    private val model: ExamViewModel
) {
    /**
     * Suspends, so callers need a coroutine; clearing happens in the repository.
     */
    suspend operator fun invoke() {
        model.repository.clearAllLogsForDebug()
    }
}
