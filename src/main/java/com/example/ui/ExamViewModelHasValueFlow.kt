package com.example.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Maps a flow of nullable strings to a flow telling whether a value is present. */
private class ExamViewModelHasValueFlow(
    private val source: Flow<String?>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // Each collect starts a fresh source collection, emitting one Boolean per value, false for
        // null.
        source.collect(ExamViewModelHasValueCollector(collector))
    }
}
