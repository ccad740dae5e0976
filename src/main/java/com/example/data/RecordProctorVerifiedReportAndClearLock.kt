/*
 * Lifts the proctor-entry lock and resets all four pending-violation fields within one
 * MutablePreferences edit.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Fields get explicit false, empty, 0 and 0L values rather than being removed.
 */
internal fun MutablePreferences.recordProctorVerifiedReportAndClearLock() {
    set(ExamConfigRepository.KEY_REQUIRES_PROCTOR_ENTRY, false)
    set(ExamConfigRepository.KEY_PENDING_VIOLATION_TYPE, "")
    set(ExamConfigRepository.KEY_PENDING_VIOLATION_SUMMARY, "")
    set(ExamConfigRepository.KEY_PENDING_VIOLATION_COUNT, 0)
    set(ExamConfigRepository.KEY_PENDING_VIOLATION_OCCURRED_AT, 0L)
}
