package com.example.ui

import com.example.model.LastExitRecord

private class ExamViewModelRecordPasswordExit(
    private val model: ExamViewModel
) {
    /**
     * Returns the store's LastExitRecord unchanged, synchronously, without suspending.
     */
    operator fun invoke(): LastExitRecord = model.exitLogStore.recordPasswordExit()
}
