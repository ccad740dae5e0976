package com.example.ui

internal class ClearActiveSessionAction(private val viewModel: ExamViewModel) {
    suspend operator fun invoke() {
        // Clears the stored active session without recording a violation.
        viewModel.exitLogStore.clearActiveSessionWithoutViolation()
    }
}
