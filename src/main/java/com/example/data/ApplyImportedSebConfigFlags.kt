/*
 * Marks the imported config inactive and raises the expired notice while storing the given expiry;
 * a null or blank file name leaves the stored name untouched.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun applyImportedSebConfigFlags(
    prefs: MutablePreferences,
    effectiveExpiresAtMillis: Long,
    fileName: String?
) {
    prefs[ExamConfigRepository.KEY_SEB_IMPORTED] = false
    prefs[ExamConfigRepository.KEY_SEB_EXPIRED_NOTICE] = true
    prefs[ExamConfigRepository.KEY_SEB_EXPIRES_AT] = effectiveExpiresAtMillis
    if (!fileName.isNullOrBlank()) prefs[ExamConfigRepository.KEY_SEB_FILE_NAME] = fileName
}
