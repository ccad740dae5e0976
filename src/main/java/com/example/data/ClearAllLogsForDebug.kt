package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Menghapus data pelanggaran tertunda dan status wajib masuk pengawas (untuk debugging).
 */
internal fun clearAllLogsForDebug(prefs: MutablePreferences) {
    prefs[ExamConfigRepository.KEY_REQUIRES_PROCTOR_ENTRY] = false
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_TYPE] = ""
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_SUMMARY] = ""
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_COUNT] = 0
    // A zero timestamp lets the next flagged violation record its own first-occurrence time.
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_OCCURRED_AT] = 0L
}
