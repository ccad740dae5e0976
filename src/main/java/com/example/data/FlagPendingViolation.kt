/*
 * Records one violation by requiring proctor entry and incrementing the pending count. It keeps
 * the earliest occurrence time, replaces the type with the latest one, and appends the trimmed
 * detail to a summary capped at 500 characters.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

/**
 * Pencatatan log pelanggaran pengerjaan siswa dan menambah hitungan pelanggaran.
 * Mendukung akumulasi rincian secara komulatif (maksimum 500 karakter).
 */
internal fun flagPendingViolation(
    prefs: MutablePreferences,
    occurredAtMillis: Long,
    violationType: String,
    detail: String
) {
    prefs[ExamConfigRepository.KEY_REQUIRES_PROCTOR_ENTRY] = true
    
    val prevCount = prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_COUNT] ?: 0
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_COUNT] = prevCount + 1
    
    // Only a zero or unset timestamp is overwritten, so the first violation's time stays until
    // cleared.
    if ((prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_OCCURRED_AT] ?: 0L) <= 0L) {
        prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_OCCURRED_AT] = occurredAtMillis
    }
    
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_TYPE] = violationType
    val existingSummary = prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_SUMMARY] ?: ""
    val cleanedDetail = detail.trim()
    val merged = if (existingSummary.isBlank()) {
        cleanedDetail
    } else if (existingSummary.contains(cleanedDetail)) {
        existingSummary
    } else {
        "$existingSummary; $cleanedDetail"
    }
    prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_SUMMARY] = merged.take(500)
}
