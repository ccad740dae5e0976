/*
 * Turns each DataStore Preferences snapshot into one complete ExamConfig and passes it downstream.
 * ExamConfigFlow hands an instance of this collector to its upstream collect, so emit runs once
 * per snapshot, in order, on the collecting coroutine. Every key is read through
 * ExamConfigRepository constants, and every field either has a fallback or is nullable, so an
 * empty or partly written store still produces a config. Nothing is kept between calls: each
 * config reflects only the snapshot in hand.
 */
package com.example.data

import androidx.datastore.preferences.core.Preferences

import com.example.model.ExamConfig
import com.example.model.ExamMode

import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds a fully defaulted ExamConfig from each snapshot, so absent keys never fail.
 */
class ExamConfigPreferencesCollector(private val downstream: FlowCollector<ExamConfig>) : FlowCollector<Preferences> {
    /**
     * Three fields have no fallback and stay null when their keys are absent: sebFileName,
     * brandingLogoPath and brandingSplashPath. The other text fields fall back to empty or
     * built-in strings, while examMode is left to ExamMode.fromCode, which may be given null.
     */
    override suspend fun emit(prefs: Preferences) {
            // The SSID whitelist is stored as one comma-separated string; without the key, the
            // split yields a single blank entry, which the filter below removes.
            val allowedSsidsRaw = prefs[ExamConfigRepository.KEY_ALLOWED_SSIDS] ?: ""
            // Entries are trimmed and blanks dropped: " Lab-1, ,Lab-2," gives ["Lab-1", "Lab-2"];
            // a missing key gives an empty list.
            val allowedSsids = allowedSsidsRaw.split(",")
                .map { it.trim() }
                .filter { it.isNotEmpty() }

            // A non-blank branding name wins. Otherwise the plain institution key is used, then
            // the built-in name. A stored empty plain name is kept as empty.
            val institutionName = prefs[ExamConfigRepository.KEY_BRANDING_INSTITUTION_NAME]
                ?.takeIf { it.isNotBlank() }
                ?: (prefs[ExamConfigRepository.KEY_INSTITUTION_NAME]
                    ?: "Sekolah Teladan Nusantara")

            // Security toggles default to on, except SSID lock, virtual-env and mirroring blocks.
            // maxViolations defaults to 3 and duration to 0. Absent pending-violation keys map to
            // the same values the proctor-verified reset writes.
            val config = ExamConfig(
                institutionName = institutionName,
                examTitle = prefs[ExamConfigRepository.KEY_EXAM_TITLE] ?: "Ujian Berbasis Komputer",
                examUrl = prefs[ExamConfigRepository.KEY_EXAM_URL] ?: "",
                examMode = ExamMode.fromCode(prefs[ExamConfigRepository.KEY_EXAM_MODE]),
                strictDomainLock = prefs[ExamConfigRepository.KEY_STRICT_DOMAIN_LOCK] ?: true,
                customUserAgent = prefs[ExamConfigRepository.KEY_CUSTOM_USER_AGENT] ?: "ExamShield-Android/1.0",
                ssidLockEnabled = prefs[ExamConfigRepository.KEY_SSID_LOCK_ENABLED] ?: false,
                allowedSsids = allowedSsids,
                antiScreenshotEnabled = prefs[ExamConfigRepository.KEY_ANTI_SCREENSHOT] ?: true,
                kioskLockTaskEnabled = prefs[ExamConfigRepository.KEY_KIOSK_LOCK_TASK] ?: true,
                blockCopyPaste = prefs[ExamConfigRepository.KEY_BLOCK_COPY_PASTE] ?: true,
                blockBackButton = prefs[ExamConfigRepository.KEY_BLOCK_BACK_BUTTON] ?: true,
                violationAlarmEnabled = prefs[ExamConfigRepository.KEY_VIOLATION_ALARM] ?: true,
                maxViolationsBeforeLock = prefs[ExamConfigRepository.KEY_MAX_VIOLATIONS] ?: 3,
                blockVirtualEnvironment = prefs[ExamConfigRepository.KEY_BLOCK_VIRTUAL_ENV] ?: false,
                blockScreenMirroring = prefs[ExamConfigRepository.KEY_BLOCK_SCREEN_MIRRORING] ?: false,
                examDurationMinutes = prefs[ExamConfigRepository.KEY_EXAM_DURATION_MIN] ?: 0,
                sebImported = prefs[ExamConfigRepository.KEY_SEB_IMPORTED] ?: false,
                sebFileName = prefs[ExamConfigRepository.KEY_SEB_FILE_NAME],
                sebExpiresAtMillis = prefs[ExamConfigRepository.KEY_SEB_EXPIRES_AT] ?: 0L,
                sebExpiredNotice = prefs[ExamConfigRepository.KEY_SEB_EXPIRED_NOTICE] ?: false,
                exitPasswordHash = prefs[ExamConfigRepository.KEY_EXIT_PASSWORD_HASH] ?: "",
                entryPasswordHash = prefs[ExamConfigRepository.KEY_ENTRY_PASSWORD_HASH] ?: "",
                reportApiUrl = prefs[ExamConfigRepository.KEY_REPORT_API_URL] ?: "",
                reportApiToken = prefs[ExamConfigRepository.KEY_REPORT_API_TOKEN] ?: "",
                brandingApiUrl = prefs[ExamConfigRepository.KEY_BRANDING_API_URL] ?: "",
                brandingVersion = prefs[ExamConfigRepository.KEY_BRANDING_VERSION] ?: 0,
                brandingLogoPath = prefs[ExamConfigRepository.KEY_BRANDING_LOGO_PATH],
                brandingSplashPath = prefs[ExamConfigRepository.KEY_BRANDING_SPLASH_PATH],
                brandingFooterText = prefs[ExamConfigRepository.KEY_BRANDING_FOOTER_TEXT] ?: "",
                requiresProctorEntry = prefs[ExamConfigRepository.KEY_REQUIRES_PROCTOR_ENTRY] ?: false,
                pendingViolationType = prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_TYPE] ?: "",
                pendingViolationSummary = prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_SUMMARY] ?: "",
                pendingViolationCount = prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_COUNT] ?: 0,
                pendingViolationOccurredAtMillis = prefs[ExamConfigRepository.KEY_PENDING_VIOLATION_OCCURRED_AT] ?: 0L,
                deviceId = prefs[ExamConfigRepository.KEY_DEVICE_ID] ?: ""
            )
            // emit suspends until the downstream collector has handled this config, so the
            // upstream DataStore collection waits meanwhile; an exception thrown downstream leaves
            // this call and ends the upstream collect.
            downstream.emit(config)
    }
}
