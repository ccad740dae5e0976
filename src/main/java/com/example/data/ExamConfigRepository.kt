/*
 * Keeps exam settings in a Preferences DataStore and ties them to the DAOs for audit events,
 * violation reports and .seb usage records, plus a persistent exit-log store. Reads go through
 * configFlow, which turns the raw preferences into an ExamConfig; most methods take its first
 * value as a snapshot before acting. Writes run inside DataStore edit blocks and mostly hand the
 * prefs to helper functions of the same name. A .seb import works out an expiry from the file and
 * any earlier usage record, then stores the settings and logs the result. A proctor unlock saves a
 * violation report, clears the pending-violation lock state, then logs.
 */
package com.example.data

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.model.ExamConfig
import com.example.security.BrandingSyncManager
import com.example.security.ReportSyncBatchResult
import com.example.security.SebConfigData
import com.example.security.SecurityCrypto
import com.example.security.ViolationReportSyncClient
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

/**
 * Needs the DAOs for events, reports and .seb usage; exitLogStore is public so callers can reach
 * the exit log directly.
 */
class ExamConfigRepository(
    private val context: Context,
    private val auditDao: SecurityEventDao,
    private val violationReportDao: ViolationReportDao,
    private val sebUsageDao: SebUsageDao,
    val exitLogStore: PersistentExitLogStore
) {
    /**
     * DataStore finds values by these name strings, so renaming one leaves values saved under the
     * old name unreadable.
     */
    companion object {
        internal val KEY_INSTITUTION_NAME = stringPreferencesKey("institution_name")
        internal val KEY_EXAM_TITLE = stringPreferencesKey("exam_title")
        internal val KEY_EXAM_URL = stringPreferencesKey("exam_url")
        internal val KEY_EXAM_MODE = stringPreferencesKey("exam_mode")
        internal val KEY_STRICT_DOMAIN_LOCK = booleanPreferencesKey("strict_domain_lock")
        internal val KEY_CUSTOM_USER_AGENT = stringPreferencesKey("custom_user_agent")

        internal val KEY_SSID_LOCK_ENABLED = booleanPreferencesKey("ssid_lock_enabled")
        internal val KEY_ALLOWED_SSIDS = stringPreferencesKey("allowed_ssids")

        internal val KEY_ANTI_SCREENSHOT = booleanPreferencesKey("anti_screenshot")
        internal val KEY_KIOSK_LOCK_TASK = booleanPreferencesKey("kiosk_lock_task")
        internal val KEY_BLOCK_COPY_PASTE = booleanPreferencesKey("block_copy_paste")
        internal val KEY_BLOCK_BACK_BUTTON = booleanPreferencesKey("block_back_button")
        internal val KEY_VIOLATION_ALARM = booleanPreferencesKey("violation_alarm")
        internal val KEY_MAX_VIOLATIONS = intPreferencesKey("max_violations")
        internal val KEY_BLOCK_VIRTUAL_ENV = booleanPreferencesKey("block_virtual_env")
        internal val KEY_BLOCK_SCREEN_MIRRORING = booleanPreferencesKey("block_screen_mirroring")
        internal val KEY_EXAM_DURATION_MIN = intPreferencesKey("exam_duration_min")
        internal val KEY_SEB_IMPORTED = booleanPreferencesKey("seb_imported")
        internal val KEY_SEB_FILE_NAME = stringPreferencesKey("seb_file_name")
        /**
         * Zero means no expiry; every expiry check below only fires for values above zero.
         */
        internal val KEY_SEB_EXPIRES_AT = longPreferencesKey("seb_expires_at")
        internal val KEY_SEB_EXPIRED_NOTICE = booleanPreferencesKey("seb_expired_notice")
        /**
         * Both hashes are checked with SecurityCrypto.verifyPassword; a blank hash is what the
         * verify methods pass when no password applies.
         */
        internal val KEY_EXIT_PASSWORD_HASH = stringPreferencesKey("exit_password_hash")
        internal val KEY_ENTRY_PASSWORD_HASH = stringPreferencesKey("entry_password_hash")

        internal val KEY_REPORT_API_URL = stringPreferencesKey("report_api_url")
        internal val KEY_REPORT_API_TOKEN = stringPreferencesKey("report_api_token")

        // Branding keys
        internal val KEY_BRANDING_API_URL = stringPreferencesKey("branding_api_url")
        internal val KEY_BRANDING_VERSION = intPreferencesKey("branding_version")
        internal val KEY_BRANDING_INSTITUTION_NAME = stringPreferencesKey("branding_institution_name")
        internal val KEY_BRANDING_LOGO_PATH = stringPreferencesKey("branding_logo_path")
        internal val KEY_BRANDING_SPLASH_PATH = stringPreferencesKey("branding_splash_path")
        internal val KEY_BRANDING_FOOTER_TEXT = stringPreferencesKey("branding_footer_text")
        internal val KEY_CUSTOM_RSA_PUBLIC_KEY_SPKI = stringPreferencesKey("custom_rsa_public_key_spki")

        /**
         * The pending-violation fields below build up in flagPendingViolation and are read back
         * when a proctor records a report; clearAllLogsForDebug resets them to blank or zero.
         */
        internal val KEY_REQUIRES_PROCTOR_ENTRY = booleanPreferencesKey("requires_proctor_entry")
        internal val KEY_PENDING_VIOLATION_TYPE = stringPreferencesKey("pending_violation_type")
        internal val KEY_PENDING_VIOLATION_SUMMARY = stringPreferencesKey("pending_violation_summary")
        internal val KEY_PENDING_VIOLATION_COUNT = intPreferencesKey("pending_violation_count")
        internal val KEY_PENDING_VIOLATION_OCCURRED_AT = longPreferencesKey("pending_violation_occurred_at")

        /**
         * Filled by ensureDeviceDefaultsInitialized; reports fall back to "ES-UNKNOWN" while it is
         * blank.
         */
        internal val KEY_DEVICE_ID = stringPreferencesKey("device_id")
    }

    /**
     * This only fills values that are blank, so calling it repeatedly keeps an existing
     * institution name and device ID.
     */
    suspend fun ensureDeviceDefaultsInitialized() {
        // Runs the check and the fill in one edit, so the read and the write happen as one atomic
        // DataStore update.
        context.examConfigDataStore.edit { prefs -> ensureDeviceDefaultsInitialized(prefs) }
    }

    /**
     * ExamConfigFlow maps each emitted preferences snapshot, so first() always reflects the latest
     * committed edit.
     */
    val configFlow: Flow<ExamConfig> = ExamConfigFlow(context.examConfigDataStore.data)

    val pendingViolationReportCount: Flow<Int> = violationReportDao.observePendingCount()

    val recentSecurityEvents: Flow<List<SecurityEventEntity>> = auditDao.observeRecentEvents()

    suspend fun verifyExitPassword(entered: String): Boolean {
        // One snapshot is read, so the sebImported flag and the hash come from the same state.
        val currentConfig = configFlow.first()
        
        // Only an imported SEB exam's exit password hash is enforced; without one no password
        // matches.
        val correctHash = if (currentConfig.sebImported && currentConfig.exitPasswordHash.isNotBlank()) {
            currentConfig.exitPasswordHash
        } else {
            ""
        }
        return SecurityCrypto.verifyPassword(entered, correctHash)
    }

    suspend fun verifyProctorEntryPassword(entered: String): Boolean {
        val currentConfig = configFlow.first()
        // The fallback order is entry hash, then exit hash; with neither no password matches.
        // Unlike the exit check, this does not depend on sebImported.
        val correctHash = currentConfig.entryPasswordHash.ifBlank { currentConfig.exitPasswordHash }
        // With entry hash blank and exit hash "h", the check runs against "h"; with both blank it
        // runs against an empty hash.
        return SecurityCrypto.verifyPassword(entered, correctHash)
    }

    suspend fun applyImportedSebConfig(seb: SebConfigData, fileName: String?): SebImportOutcome {
        val now = System.currentTimeMillis()
        // If both the fingerprint and the signature are blank, no usage record is looked up or
        // saved, so each import of that file is treated as a first open.
        val fingerprint = seb.sebFingerprint.ifBlank { seb.signature?.trim().orEmpty() }
        val existingUsage = if (fingerprint.isNotBlank()) {
            sebUsageDao.getByFingerprint(fingerprint)
        } else null
        
        // Hitung durasi exam berdasarkan file config .seb
        val durationExpiryMs = if (seb.examDurationMinutes > 0) {
            // With a duration of 90 minutes the expiry is now + 5,400,000 ms; a duration of zero
            // or less means the duration sets no limit.
            now + seb.examDurationMinutes * 60_000L
        } else 0L
        
        // Batas kedaluwarsa eksplisit dari konfigurasi .seb
        val explicitExpiryMs = seb.explicitExpiresAtMillis
        
        // Gabungkan keduanya: gunakan nilai yang paling ketat
        val baseExpiresAtMillis = if (existingUsage != null) {
            // Kalau sudah pernah dipake, ambil lebih awal antara sisa waktu lama dan explicit expiry
            val oldExpiry = existingUsage.expiresAtMillis
            // On a reopen the duration timer is not restarted: an old expiry at 10:00 and an
            // explicit one at 09:30 give 09:30, and an explicit value of 0 keeps 10:00.
            when {
                explicitExpiryMs > 0L && oldExpiry > 0L -> minOf(oldExpiry, explicitExpiryMs)
                explicitExpiryMs > 0L -> explicitExpiryMs
                else -> oldExpiry
            }
        } else {
            // On first open both limits count: a 60-minute duration ending at 11:00 and an
            // explicit 10:30 give 10:30; if neither is set the result is 0, meaning no expiry.
            when {
                durationExpiryMs > 0L && explicitExpiryMs > 0L -> minOf(durationExpiryMs, explicitExpiryMs)
                durationExpiryMs > 0L -> durationExpiryMs
                explicitExpiryMs > 0L -> explicitExpiryMs
                else -> 0L
            }
        }

        // An expired file still gets its flags and expiry written, so the UI can show the notice,
        // but its settings are not applied and no usage record is saved.
        if (baseExpiresAtMillis > 0L && now > baseExpiresAtMillis) {
            context.examConfigDataStore.edit { prefs -> applyImportedSebConfigFlags(prefs, baseExpiresAtMillis, fileName) }
            logSecurityEvent(
                eventType = "SEB_EXPIRED",
                severity = "WARNING",
                message = "Dokumen kedaluarsa: percobaan membuka ulang file .seb (${fileName ?: "ujian.seb"}) yang masa waktunya telah habis."
            )
            return SebImportOutcome.Expired
        }
        
        // Simpan usage record kalau belum ada
        if (existingUsage == null && fingerprint.isNotBlank() && baseExpiresAtMillis > 0L) {
            sebUsageDao.insertIfAbsent(
                SebUsageEntity(
                    sebFingerprint = fingerprint,
                    fileName = fileName ?: "ujian.seb",
                    firstOpenedAtMillis = now,
                    durationMinutes = seb.examDurationMinutes,
                    expiresAtMillis = baseExpiresAtMillis
                )
            )
        }
        
        // Settings are applied only after the expiry check passes and the usage record exists.
        context.examConfigDataStore.edit { prefs ->
            applyImportedSebConfigSettings(prefs, seb, baseExpiresAtMillis, fileName)
        }
        
        logSecurityEvent(
            eventType = "SEB_IMPORT",
            severity = "INFO",
            message = "File .seb resmi terverifikasi (${fileName ?: "ujian.seb"}, Mode: ${seb.examMode.label})."
        )
        // Applied carries the expiry that was used; 0 means the exam has no time limit.
        return SebImportOutcome.Applied(baseExpiresAtMillis)
    }

    /**
     * Adds to any earlier pending violation: the count grows, the first time is kept and the
     * details are merged.
     */
    suspend fun flagPendingViolation(
        violationType: String,
        detail: String,
        occurredAtMillis: Long = System.currentTimeMillis()
    ) {
        // Merging inside one edit keeps the count and the first timestamp consistent when several
        // violations are flagged at the same time.
        context.examConfigDataStore.edit { prefs ->
            flagPendingViolation(prefs, occurredAtMillis, violationType, detail)
        }
    }

    suspend fun recordProctorVerifiedReportAndClearLock(
        studentId: String,
        overrideType: String? = null,
        overrideSummary: String? = null,
        overrideCount: Int? = null
    ): ViolationReportEntity {
        val currentConfig = configFlow.first()
        val now = System.currentTimeMillis()
        val cleanStudentId = studentId.trim()
        
        // Precedence is a non-blank override, then the stored pending type, then
        // "SECURITY_VIOLATION"; the summary below follows the same order.
        val effectiveViolationType = overrideType?.takeIf { it.isNotBlank() } ?: currentConfig.pendingViolationType.ifBlank { "SECURITY_VIOLATION" }
        val effectiveViolationSummary = overrideSummary?.takeIf { it.isNotBlank() }
            ?: currentConfig.pendingViolationSummary.ifBlank { "Pelanggaran keamanan terdeteksi dan dibuka oleh pengawas ruang." }
        // With no override and a stored count of 0, the report still records 1 violation.
        val effectiveViolationCount = (overrideCount ?: currentConfig.pendingViolationCount).coerceAtLeast(1)
        // If no occurrence time was stored, the unlock time is used, so occurredAt equals
        // unlockedAt.
        val effectiveOccurredAt = currentConfig.pendingViolationOccurredAtMillis.takeIf { it > 0L } ?: now
        
        // Blank parts are dropped and equal parts kept only once, so a model string equal to the
        // manufacturer is not repeated; if both are blank, "Android Device" is used.
        val deviceNameRaw = listOf(Build.MANUFACTURER, Build.MODEL)
            .map { it?.trim().orEmpty() }
            .filter { it.isNotEmpty() }
            .distinct()
            .joinToString(" ")
            .ifBlank { "Android Device" }
            
        // The report takes its own copy of the report URL and token from the current config and
        // starts unsynced.
        val report = ViolationReportEntity(
            reportUuid = UUID.randomUUID().toString(),
            studentId = cleanStudentId,
            examTitle = currentConfig.examTitle,
            examMode = currentConfig.examMode.code,
            violationType = effectiveViolationType,
            violationSummary = effectiveViolationSummary,
            violationCount = effectiveViolationCount,
            occurredAtMillis = effectiveOccurredAt,
            unlockedAtMillis = now,
            deviceId = currentConfig.deviceId.ifBlank { "ES-UNKNOWN" },
            deviceModel = deviceNameRaw,
            appVersion = "1.6",
            reportUrl = currentConfig.reportApiUrl,
            reportToken = currentConfig.reportApiToken,
            synced = false
        )
        
        // The insert runs before the lock is cleared, so if it throws, the pending violation and
        // lock state stay in place.
        violationReportDao.insertReport(report)
        
        context.examConfigDataStore.edit { prefs -> prefs.recordProctorVerifiedReportAndClearLock() }
        
        logSecurityEvent(
            eventType = "PROCTOR_VERIFIED_REPORT",
            severity = "INFO",
            message = "Pengawas memverifikasi NISN/NIS '$cleanStudentId' untuk pelanggaran ($effectiveViolationType)."
        )
        return report
    }

    suspend fun syncPendingViolationReports(): ReportSyncBatchResult {
        val config = configFlow.first()
        // The config's URL and token are passed along as fallbacks; batching and marking reports
        // as synced happen in the sync client.
        return ViolationReportSyncClient.syncPendingReports(
            reportDao = violationReportDao,
            fallbackReportUrl = config.reportApiUrl,
            fallbackReportToken = config.reportApiToken
        )
    }

    /**
     * Only the import flag, the expired notice and the branding fields are reset; expiry, hashes
     * and other settings stay. With sebImported false, verifyExitPassword no longer accepts any
     * password.
     */
    suspend fun clearImportedSebFlag() {
        context.examConfigDataStore.edit { prefs ->
            prefs[KEY_SEB_IMPORTED] = false
            prefs[KEY_SEB_EXPIRED_NOTICE] = false
            prefs[KEY_BRANDING_INSTITUTION_NAME] = ""
            prefs[KEY_BRANDING_FOOTER_TEXT] = ""
            prefs[KEY_BRANDING_LOGO_PATH] = ""
            prefs[KEY_BRANDING_SPLASH_PATH] = ""
            prefs[KEY_BRANDING_VERSION] = 0
        }
    }

    /**
     * Only type, severity and message are set; any other field of the entity keeps its default.
     */
    suspend fun logSecurityEvent(eventType: String, severity: String, message: String) {
        auditDao.insertEvent(
            SecurityEventEntity(
                eventType = eventType,
                severity = severity,
                message = message
            )
        )
    }

    fun verifyDebugClearLogPassword(entered: String): Boolean {
        // Checks the entry against a fixed hash in the sebsha256 format that
        // SecurityCrypto.verifyPassword reads.
        val CLEAR_LOG_MASTER_HASH = "sebsha256\$5c547aa64da6137aa1e98dbf985420a0747dfc80c51b2254b2beadc15c486e0e"
        return SecurityCrypto.verifyPassword(entered, CLEAR_LOG_MASTER_HASH)
    }

    fun verifyPemRotationPassword(entered: String): Boolean {
        // Same check as above, against a different fixed hash.
        val PEM_ROTATION_MASTER_HASH = "sebsha256\$db0ee65e69833a29347865a11adf00ec0ed75894c3d526a75b3319c0b7c58fac"
        return SecurityCrypto.verifyPassword(entered, PEM_ROTATION_MASTER_HASH)
    }

    /**
     * A stored non-blank key takes priority; otherwise the built-in base64 SPKI below is returned.
     */
    suspend fun getActiveRsaPublicKeySpki(): String {
        val prefs = context.examConfigDataStore.data.first()
        return prefs[KEY_CUSTOM_RSA_PUBLIC_KEY_SPKI]
            ?.takeIf { it.isNotBlank() }
            ?: "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAvafIyFtVdaayMFfan/caLwdgUm9CB4oj80EcBfYdlN3K4sZx3XJ5I125cx+ZrMGACEUhdYgvsQBbrPkJDie4KLLX5GcYKcFSbs8/di5aZmzDebVY3YgX3ssgxG+SIT0f86wXhM+ZFCQlS2vGHwj5HJ3n8iPima1CYpoGDH93A7TQeJDhVWdmoIL7FGSxuUqXsXVdtDhoBryGLnfxJjWWuCIHsdYSTdqLGtAVIsFZZgWdUyYb3yuR78dK8O2dzTmtOkvDE+U/fnRbyoHlb4fY/WN3jegiC3R6z3pScQcGN3oh9r5zdLDQ4EFdqJDudxyVe35EIPojB9xeK3QIAlQfiwIDAQAB"
    }

    suspend fun updateActiveRsaPublicKeySpki(newSpkiB64: String) {
        val cleanKey = newSpkiB64.trim()
        // Blank input is ignored, so this cannot blank the stored key; the built-in key is only
        // used while nothing has been stored.
        if (cleanKey.isBlank()) return
        context.examConfigDataStore.edit { prefs -> prefs.updateActiveRsaPublicKeySpki(cleanKey) }
    }

    suspend fun syncBrandingFromServer(): Boolean {
        val currentConfig = configFlow.first()
        // Returns false without a network call when no branding URL can be worked out from either
        // configured URL.
        val brandingUrl = BrandingSyncManager.resolveBrandingApiUrl(currentConfig.brandingApiUrl, currentConfig.reportApiUrl)
            ?: return false

        // Passes the cached version and the active key, so the manager can skip unchanged branding
        // and check what it fetches.
        val result = BrandingSyncManager.syncBrandingIfNeeded(
            context = context,
            brandingApiUrl = brandingUrl,
            apiToken = currentConfig.reportApiToken,
            activePublicKeySpkiBase64 = getActiveRsaPublicKeySpki(),
            currentCachedVersion = currentConfig.brandingVersion
        ) ?: return false

        // A result that made no change leaves the preferences untouched and reports false.
        if (!result.updated) return false

        context.examConfigDataStore.edit { prefs -> prefs.syncBrandingFromServer(result) }
        return true
    }

    /**
     * Room and exit logs are cleared before the preferences; the sebImported flag, hashes and
     * branding are left as they are.
     */
    suspend fun clearAllLogsForDebug() {
        auditDao.clearAll()
        violationReportDao.clearAll()
        exitLogStore.clearAllLogs()
        // Resets expiry, the pending-violation fields and the proctor-entry flag to their empty
        // values.
        context.examConfigDataStore.edit { prefs ->
            prefs[KEY_SEB_EXPIRES_AT] = 0L
            prefs[KEY_SEB_EXPIRED_NOTICE] = false
            prefs[KEY_PENDING_VIOLATION_TYPE] = ""
            prefs[KEY_PENDING_VIOLATION_SUMMARY] = ""
            prefs[KEY_PENDING_VIOLATION_COUNT] = 0
            prefs[KEY_PENDING_VIOLATION_OCCURRED_AT] = 0L
            prefs[KEY_REQUIRES_PROCTOR_ENTRY] = false
        }
    }

    /**
     * Not suspending; it runs the exit-log store's check at whatever thread calls it.
     */
    fun checkInterruptedSessionOnLaunch(): LaunchExitCheckResult {
        return exitLogStore.checkAndFinalizeInterruptedSession()
    }
}
