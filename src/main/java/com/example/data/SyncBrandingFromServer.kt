/*
 * Applies one branding sync result to preferences: the version is always written, while each other
 * field follows its own keep, overwrite or delete rule.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences

import com.example.security.BrandingSyncResult

/**
 * Apply hasil sinkronisasi branding whitelabel dari server.
 * Memperbarui versi branding, nama institusi, path logo & splash, dan footer text.
 */
internal fun MutablePreferences.syncBrandingFromServer(result: BrandingSyncResult) {
    set(ExamConfigRepository.KEY_BRANDING_VERSION, result.version)
    // A blank name keeps the previously stored name instead of clearing it.
    if (result.institutionName.isNotBlank()) {
        set(ExamConfigRepository.KEY_BRANDING_INSTITUTION_NAME, result.institutionName)
    }
    // set returns Unit, so the elvis branch runs only when logoPath is null, deleting the stored
    // path.
    result.logoPath?.let { set(ExamConfigRepository.KEY_BRANDING_LOGO_PATH, it) }
        ?: remove(ExamConfigRepository.KEY_BRANDING_LOGO_PATH)
    result.splashPath?.let { set(ExamConfigRepository.KEY_BRANDING_SPLASH_PATH, it) }
        ?: remove(ExamConfigRepository.KEY_BRANDING_SPLASH_PATH)
    // Unlike the institution name, a blank footer removes the key rather than keeping old text.
    if (result.footerText.isNotBlank()) {
        set(ExamConfigRepository.KEY_BRANDING_FOOTER_TEXT, result.footerText)
    } else {
        remove(ExamConfigRepository.KEY_BRANDING_FOOTER_TEXT)
    }
}
