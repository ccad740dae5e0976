/*
 * Copies an imported SebConfigData into the preferences: start URL, exam mode, lock and blocking
 * toggles, and report settings. It also sets the imported flag and clears the expired notice.
 * Password hashes are stored through SecurityCrypto.wrapSebSha256Hash, with an empty string when
 * no hash exists. Apart from the file name, each key it touches is overwritten, so earlier values
 * for these keys are replaced.
 */
package com.example.data

import androidx.datastore.preferences.core.MutablePreferences
import com.example.model.ExamMode
import com.example.security.SebConfigData
import com.example.security.SecurityCrypto

internal fun applyImportedSebConfigSettings(
    prefs: MutablePreferences,
    seb: SebConfigData,
    effectiveExpiresAtMillis: Long,
    fileName: String?
) {
    prefs[ExamConfigRepository.KEY_EXAM_URL] = seb.startUrl
    prefs[ExamConfigRepository.KEY_EXAM_MODE] = seb.examMode.code
    prefs[ExamConfigRepository.KEY_SEB_IMPORTED] = true
    prefs[ExamConfigRepository.KEY_SEB_EXPIRED_NOTICE] = false
    prefs[ExamConfigRepository.KEY_SEB_EXPIRES_AT] = effectiveExpiresAtMillis
    // A null or blank name keeps whatever file name was stored before.
    if (!fileName.isNullOrBlank()) prefs[ExamConfigRepository.KEY_SEB_FILE_NAME] = fileName
    
    // Without a quit hash no exit password is stored, so none matches.
    prefs[ExamConfigRepository.KEY_EXIT_PASSWORD_HASH] = if (!seb.hashedQuitPasswordHex.isNullOrBlank()) {
        SecurityCrypto.wrapSebSha256Hash(seb.hashedQuitPasswordHex)
    } else {
        ""
    }
    
    // The entry password prefers its own hash, then the quit hash; without either none is stored.
    val entryHash = if (!seb.hashedEntryPasswordHex.isNullOrBlank()) {
        SecurityCrypto.wrapSebSha256Hash(seb.hashedEntryPasswordHex)
    } else if (!seb.hashedQuitPasswordHex.isNullOrBlank()) {
        // Example: the entry hash is absent and the quit hash is present, so both the exit key and
        // the entry key hold the same wrapped quit hash.
        SecurityCrypto.wrapSebSha256Hash(seb.hashedQuitPasswordHex)
    } else {
        ""
    }
    prefs[ExamConfigRepository.KEY_ENTRY_PASSWORD_HASH] = entryHash
    
    // A missing title, institution or user agent falls back to a fixed default rather than an
    // empty string; the institution default is the same one ensureDeviceDefaultsInitialized
    // writes.
    prefs[ExamConfigRepository.KEY_EXAM_TITLE] = seb.examTitle ?: "Ujian Berbasis Komputer"
    prefs[ExamConfigRepository.KEY_INSTITUTION_NAME] = seb.institutionName ?: "Sekolah Contoh"
    prefs[ExamConfigRepository.KEY_CUSTOM_USER_AGENT] = seb.customUserAgent ?: "ExamShield-Android/1.0"
    prefs[ExamConfigRepository.KEY_STRICT_DOMAIN_LOCK] = seb.strictDomainLock
    // ONLINE_REMOTE mode always stores the SSID lock as off, whatever the config says; other modes
    // copy the config value.
    prefs[ExamConfigRepository.KEY_SSID_LOCK_ENABLED] = if (seb.examMode == ExamMode.ONLINE_REMOTE) false else seb.ssidLockEnabled
    // SSIDs are stored as one comma-joined string, e.g. ["LabA","LabB"] becomes "LabA,LabB"; an
    // empty list gives an empty string.
    prefs[ExamConfigRepository.KEY_ALLOWED_SSIDS] = seb.allowedSsids.joinToString(",")
    prefs[ExamConfigRepository.KEY_EXAM_DURATION_MIN] = seb.examDurationMinutes
    prefs[ExamConfigRepository.KEY_ANTI_SCREENSHOT] = seb.antiScreenshotEnabled
    prefs[ExamConfigRepository.KEY_KIOSK_LOCK_TASK] = seb.kioskLockTaskEnabled
    prefs[ExamConfigRepository.KEY_BLOCK_COPY_PASTE] = seb.blockCopyPaste
    prefs[ExamConfigRepository.KEY_BLOCK_BACK_BUTTON] = seb.blockBackButton
    prefs[ExamConfigRepository.KEY_VIOLATION_ALARM] = seb.violationAlarmEnabled
    prefs[ExamConfigRepository.KEY_MAX_VIOLATIONS] = seb.maxViolationsBeforeLock
    prefs[ExamConfigRepository.KEY_BLOCK_VIRTUAL_ENV] = seb.blockVirtualEnvironment
    prefs[ExamConfigRepository.KEY_BLOCK_SCREEN_MIRRORING] = seb.blockScreenMirroring

    // Absent report and branding values are stored as empty strings, so values from an earlier
    // import are cleared rather than kept.
    prefs[ExamConfigRepository.KEY_REPORT_API_URL] = seb.reportApiUrl ?: ""
    prefs[ExamConfigRepository.KEY_REPORT_API_TOKEN] = seb.reportApiToken ?: ""
    prefs[ExamConfigRepository.KEY_BRANDING_API_URL] = seb.brandingApiUrl ?: ""
}
