package com.example.ui

import com.example.data.LaunchExitCheckResult

internal class ExitCheckAction(private val viewModel: ExamViewModel) {
    /**
     * Returns the repository's interrupted-session result unchanged; nothing is cached here.
     */
    suspend fun invoke(): LaunchExitCheckResult =
        viewModel.repository.checkInterruptedSessionOnLaunch()
}
