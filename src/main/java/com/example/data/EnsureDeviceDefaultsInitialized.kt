/*
 * Fills in the institution name and device ID only when they are missing or blank, so repeated
 * calls keep existing values.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences
import java.util.UUID

/**
 * Mengisi konfigurasi dasar perangkat yang masih kosong.
 */
internal fun ensureDeviceDefaultsInitialized(prefs: MutablePreferences) {
    if (prefs[ExamConfigRepository.KEY_INSTITUTION_NAME].isNullOrBlank()) {
        prefs[ExamConfigRepository.KEY_INSTITUTION_NAME] = "Sekolah Contoh"
    }
    if (prefs[ExamConfigRepository.KEY_DEVICE_ID].isNullOrBlank()) {
        // Dashes are removed and the first eight hex digits are uppercased, e.g. "ES-3F2A9C1B".
        prefs[ExamConfigRepository.KEY_DEVICE_ID] = "ES-${UUID.randomUUID().toString().replace("-", "").take(8).uppercase()}"
    }
}
