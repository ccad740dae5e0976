/*
 * Cold Flow adapter: reading DataStore starts only when collect is called, and each collector
 * starts its own upstream collection.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import com.example.model.ExamConfig

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Memetakan aliran Preferences dari DataStore menjadi aliran [ExamConfig].
 */
class ExamConfigFlow(private val upstream: Flow<Preferences>) : Flow<ExamConfig> {
    override suspend fun collect(collector: FlowCollector<ExamConfig>) {
        // Each upstream Preferences emission is delivered to a wrapper around the downstream
        // collector.
        upstream.collect(ExamConfigPreferencesCollector(collector))
    }
}
