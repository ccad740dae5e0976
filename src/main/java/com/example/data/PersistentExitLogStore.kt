package com.example.data

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.provider.MediaStore
import android.provider.Settings
import com.example.model.ExitMethod
import com.example.model.LastExitRecord
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Survives app restarts and OS reboots while staying on-device.
 *
 * - While an exam session is active, a heartbeat timestamp together with the
 *   boot count and monotonic uptime is kept in shared preferences.
 * - Clean sign-out flows clear the active-session flag so normal restarts are
 *   not treated as violations.
 * - On the next launch, if the session flag is still set, the interruption is
 *   recorded as a **REBOOT** exit when a newer boot count was observed or the
 *   uptime went backwards, and as a **FORCE_CLOSE** exit otherwise.
 */
class PersistentExitLogStore(private val context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE,
    )

    /**
     * Pattern gives day-month-year with a 24-hour clock, formatted in the device's default time
     * zone.
     */
    private val dateFormat = SimpleDateFormat("dd-MM-yyyy HH:mm", Locale.forLanguageTag("id-ID"))

    /**
     * Stamp that an exam session is now active. We store both a wall-clock
     * heartbeat and the boot signals so the next cold launch can tell a
     * device reboot apart from an ordinary force-close.
     */
    fun markSessionStarted() {
        // All three values go in one edit, so the next launch never sees a heartbeat without its
        // matching boot signals.
        val now = System.currentTimeMillis()
        val bootCount = readBootCount()
        val uptimeMs = SystemClock.elapsedRealtime()
        prefs.edit()
            .putBoolean(KEY_SESSION_ACTIVE, true)
            .putLong(KEY_LAST_HEARTBEAT_EPOCH, now)
            .putInt(KEY_SESSION_BOOT_COUNT, bootCount)
            .putLong(KEY_SESSION_UPTIME_MS, uptimeMs)
            .apply()
    }

    /**
     * Refresh the heartbeat while the session is active so a hard crash
     * leaves a meaningful "last seen alive" timestamp behind.
     */
    fun updateSessionHeartbeat() {
        // Skipped once the session is no longer active, so a late tick cannot overwrite the
        // signals the launch check relies on.
        if (!prefs.getBoolean(KEY_SESSION_ACTIVE, false)) return
        prefs.edit()
            .putLong(KEY_LAST_HEARTBEAT_EPOCH, System.currentTimeMillis())
            .putLong(KEY_SESSION_UPTIME_MS, SystemClock.elapsedRealtime())
            .apply()
    }

    /**
     * Remove the active-session marker, the boot signals and the last
     * recorded exit.
     */
    fun clearAllLogs() {
        // Keys are removed rather than reset, so getLatestExitRecord returns null afterwards.
        prefs.edit()
            .remove(KEY_SESSION_ACTIVE)
            .remove(KEY_LAST_HEARTBEAT_EPOCH)
            .remove(KEY_SESSION_BOOT_COUNT)
            .remove(KEY_SESSION_UPTIME_MS)
            .remove(KEY_LAST_EXIT_LINE)
            .remove(KEY_LAST_EXIT_METHOD)
            .remove(KEY_LAST_EXIT_EPOCH)
            .apply()
    }

    /**
     * Sign out cleanly. We still remember the final record but drop the
     * active-session flag so the next launch is not treated as a reboot or
     * force-close candidate.
     */
    fun clearActiveSessionWithoutViolation() {
        // Only the flag changes. The last exit record and boot signals stay, and false reads the
        // same as absent on the next launch.
        prefs.edit()
            .putBoolean(KEY_SESSION_ACTIVE, false)
            .apply()
    }

    /**
     * Internal password termination is intentional; we always record it.
     */
    fun recordPasswordExit(): LastExitRecord {
        val now = System.currentTimeMillis()
        val record = buildRecord(epochMillis = now, method = ExitMethod.PASSWORD)
        saveLatestRecord(record)
        return record
    }

    /**
     * On launch, decide whether the previous process ended while the session
     * flag was still set. If so, the interruption is recorded as a reboot
     * (boot count increment or elapsed-realtime going backwards) or as a
     * force-close, and reported as a newly detected abnormal exit.
     */
    fun checkAndFinalizeInterruptedSession(): LaunchExitCheckResult {
        // No active flag means no new record. The stored one, if any, is returned unchanged.
        val wasActive = prefs.getBoolean(KEY_SESSION_ACTIVE, false)
        if (!wasActive) {
            return LaunchExitCheckResult(
                latestRecord = getLatestExitRecord(),
                newlyDetectedAbnormalExit = false,
            )
        }

        // If no heartbeat was ever stored, the record falls back to this launch's time.
        val lastHeartbeatMillis = prefs.getLong(KEY_LAST_HEARTBEAT_EPOCH, System.currentTimeMillis())
        // -1 means the boot count was never readable, which disables the boot-count test below.
        val previousBootCount = prefs.getInt(KEY_SESSION_BOOT_COUNT, -1)
        val previousUptimeMs = prefs.getLong(KEY_SESSION_UPTIME_MS, 0L)
        val currentBootCount = readBootCount()
        val currentUptimeMs = SystemClock.elapsedRealtime()

        // elapsedRealtime restarts from zero at boot. Example: a stored count of 41 with 42 now is
        // a reboot, and so is a stored uptime of 3,600,000 ms with 90,000 ms now.
        val rebootDetected =
            (previousBootCount >= 0 && currentBootCount > previousBootCount) ||
                currentUptimeMs < previousUptimeMs

        val method = if (rebootDetected) ExitMethod.REBOOT else ExitMethod.FORCE_CLOSE
        // The record is stamped with the last heartbeat, not the launch, so it shows when the
        // session was last seen alive.
        val record = buildRecord(epochMillis = lastHeartbeatMillis, method = method)
        saveLatestRecord(record)

        return LaunchExitCheckResult(
            latestRecord = record,
            newlyDetectedAbnormalExit = true,
        )
    }

    fun getLatestExitRecord(): LastExitRecord? {
        // A record exists only if its line was saved. The method and epoch alone are not enough.
        val line = prefs.getString(KEY_LAST_EXIT_LINE, null) ?: return null
        val method = ExitMethod.fromCode(prefs.getString(KEY_LAST_EXIT_METHOD, null))
        val epoch = prefs.getLong(KEY_LAST_EXIT_EPOCH, 0L)
        return LastExitRecord(
            formattedLine = line,
            method = method,
            timestampMillis = epoch,
        )
    }

    private fun buildRecord(
        epochMillis: Long,
        method: ExitMethod,
    ): LastExitRecord {
        val stampedDate = dateFormat.format(Date(epochMillis))
        val formattedLine = "$stampedDate --> ${method.logLabel}"
        return LastExitRecord(
            formattedLine = formattedLine,
            method = method,
            timestampMillis = epochMillis,
        )
    }

    /**
     * Clearing the active flag here means the same interruption is not recorded again on the
     * following launch.
     */
    private fun saveLatestRecord(record: LastExitRecord) {
        prefs.edit()
            .putBoolean(KEY_SESSION_ACTIVE, false)
            .putString(KEY_LAST_EXIT_LINE, record.formattedLine)
            .putString(KEY_LAST_EXIT_METHOD, record.method.code)
            .putLong(KEY_LAST_EXIT_EPOCH, record.timestampMillis)
            .apply()

        // Runs after the preferences edit, so a failed public copy never affects the stored
        // record.
        persistToPublicDownloadsLedger(record.formattedLine)
    }

    private fun readBootCount(): Int {
        // Any failure or missing setting yields -1, the same value treated as "unknown" by the
        // reboot test.
        return runCatching {
            Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.BOOT_COUNT,
                -1,
            )
        }.getOrDefault(-1)
    }

    /**
     * On Android 10+ writes a copy of the line to `Downloads/ExamShield`
     * through MediaStore; failures are ignored.
     */
    private fun persistToPublicDownloadsLedger(line: String) {
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices keep only the
        // preferences copy.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return
        runCatching {
            val resolver = context.contentResolver
            // The time in the name gives each exit its own file instead of overwriting earlier
            // ones.
            val fileName = "ExamShield_ExitLog_${System.currentTimeMillis()}.txt"
            val content = "ExamShield Persistent Exit Audit\n$line\n"
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/ExamShield")
            }
            val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
            // runCatching is inline, so this return leaves the whole method without writing.
            val uri = resolver.insert(collection, values) ?: return
            resolver.openOutputStream(uri)?.use { stream ->
                stream.write(content.toByteArray(Charsets.UTF_8))
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "examshield_persistent_exit_log"

        private const val KEY_SESSION_ACTIVE = "session_active"
        private const val KEY_LAST_HEARTBEAT_EPOCH = "last_heartbeat_epoch"
        private const val KEY_SESSION_BOOT_COUNT = "session_boot_count"
        private const val KEY_SESSION_UPTIME_MS = "session_uptime_ms"
        private const val KEY_LAST_EXIT_LINE = "last_exit_line"
        private const val KEY_LAST_EXIT_METHOD = "last_exit_method"
        private const val KEY_LAST_EXIT_EPOCH = "last_exit_epoch"
    }
}
