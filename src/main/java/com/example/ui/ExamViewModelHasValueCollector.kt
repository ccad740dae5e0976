package com.example.ui

import kotlinx.coroutines.flow.FlowCollector

/** Forwards whether each upstream value is non-null. */
internal class ExamViewModelHasValueCollector<T>(
    private val collector: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Upstream values must be String or null; other types fail this cast.
        collector.emit((value as String?) != null)
    }
}
