/*
 * Uploads locally stored violation reports to a remote endpoint and records each outcome back
 * through the DAO. The sync method backfills missing endpoints, loads the pending reports and
 * works out a target URL and token for each. It then passes each report to the single-report
 * poster and marks it synced or retry-failed. A batch result with sent, failed and skipped counts
 * is returned.
 */
package com.example.security

import com.example.data.ViolationReportDao
import com.example.data.ViolationReportEntity
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ViolationReportSyncClient {
    private const val CONNECT_TIMEOUT_MS = 8000
    private const val READ_TIMEOUT_MS = 10000

    /**
     * Runs on the IO dispatcher. With the default empty fallback, no backfill happens and reports
     * without their own URL fall back to an empty string.
     */
    suspend fun syncPendingReports(
        reportDao: ViolationReportDao,
        fallbackReportUrl: String = "",
        fallbackReportToken: String = ""
    ): ReportSyncBatchResult {
        return withContext(Dispatchers.IO) {
            // Fill in the endpoint for stored reports that lack one, if the fallback is usable
            if (fallbackReportUrl.isNotBlank() && UrlSecurityValidator.isValidExamUrl(fallbackReportUrl)) {
                reportDao.backfillMissingReportEndpoint(fallbackReportUrl, fallbackReportToken)
            }

            val pending = reportDao.getPendingReports()
            if (pending.isEmpty()) {
                // An empty pending list returns all-zero counts before any network work.
                return@withContext ReportSyncBatchResult(0, 0, 0)
            }

            var sent = 0
            var failed = 0
            var skipped = 0

            pending.forEach { report ->
                val targetUrl = (report.reportUrl.ifBlank { fallbackReportUrl }).trim()
                val token = (report.reportToken.ifBlank { fallbackReportToken }).trim()
                // Reports that fail validation are only counted as skipped, and no DAO call is
                // made for them.
                if (!UrlSecurityValidator.isValidExamUrl(targetUrl)) {
                    skipped++
                    return@forEach
                }

                val result = postSingleReport(report, targetUrl, token)
                if (result.isSuccess) {
                    reportDao.markSynced(report.id)
                    sent++
                } else {
                    // Failures from non-2xx responses carry "HTTP <status>" messages. "HTTP_ERROR"
                    // appears only when the exception has no message, and longer messages are cut
                    // to 180 characters.
                    reportDao.markRetryFailed(report.id, result.exceptionOrNull()?.message?.take(180) ?: "HTTP_ERROR")
                    failed++
                }
            }

            ReportSyncBatchResult(sent, failed, skipped)
        }
    }

    /**
     * Serialises the report as JSON and POSTs it. Any exception, including bad URLs and timeouts,
     * is returned as a failure rather than thrown.
     */
    private fun postSingleReport(
        report: ViolationReportEntity,
        targetUrl: String,
        token: String
    ): Result<Unit> {
        var connection: HttpURLConnection? = null
        return try {
            val payload = JSONObject().apply {
                put("report_uuid", report.reportUuid)
                put("student_id", report.studentId)
                put("exam_title", report.examTitle)
                put("exam_mode", report.examMode)
                put("violation_type", report.violationType)
                put("violation_summary", report.violationSummary)
                put("violation_count", report.violationCount)
                // Each timestamp is sent twice, as an ISO-8601 UTC string and as raw epoch
                // milliseconds.
                put("occurred_at", formatIsoUtc(report.occurredAtMillis))
                put("occurred_at_epoch_ms", report.occurredAtMillis)
                put("unlocked_at", formatIsoUtc(report.unlockedAtMillis))
                put("unlocked_at_epoch_ms", report.unlockedAtMillis)
                put("device_id", report.deviceId)
                put("device_model", report.deviceModel)
                put("app_version", report.appVersion)
            }.toString()

            val conn = URL(targetUrl).openConnection() as HttpURLConnection
            // Kept in the outer variable so the finally block can disconnect even if a later step
            // throws.
            connection = conn
            conn.requestMethod = "POST"
            conn.connectTimeout = CONNECT_TIMEOUT_MS
            conn.readTimeout = READ_TIMEOUT_MS
            conn.doInput = true
            conn.doOutput = true
            conn.useCaches = false
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("User-Agent", "ExamShield-Android/${report.appVersion}")
            if (token.isNotBlank()) {
                conn.setRequestProperty("X-ExamShield-Token", token)
            }

            // The writer is closed before the response code is read, so the body is fully sent
            // first.
            OutputStreamWriter(conn.outputStream, StandardCharsets.UTF_8).use { writer ->
                writer.write(payload)
                writer.flush()
            }

            val status = conn.responseCode
            // Only 2xx counts as success, so 204 passes but a 302 redirect that is not followed
            // fails.
            if (status in 200..299) {
                Result.success(Unit)
            } else {
                Result.failure(IllegalStateException("HTTP $status"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun formatIsoUtc(epochMillis: Long): String {
        // Non-positive times are replaced by the current clock for the string only. For example,
        // an unlock time of 0 sends the send-time as "unlocked_at" while "unlocked_at_epoch_ms"
        // stays 0.
        val safeEpoch = if (epochMillis > 0L) epochMillis else System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(Date(safeEpoch))
    }
}
