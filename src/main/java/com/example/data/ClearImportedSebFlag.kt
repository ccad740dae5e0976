/*
 * Resets import state: imported flag and expired notice off, expiry zero, stored file name
 * removed.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

internal fun clearImportedSebFlag(prefs: MutablePreferences) {
    prefs[ExamConfigRepository.KEY_SEB_IMPORTED] = false
    prefs[ExamConfigRepository.KEY_SEB_EXPIRED_NOTICE] = false
    prefs[ExamConfigRepository.KEY_SEB_EXPIRES_AT] = 0L
    prefs.remove(ExamConfigRepository.KEY_SEB_FILE_NAME)
}
