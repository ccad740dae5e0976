/*
 * Exercises ExamConfigRepository directly, without the activity. The repository is built lazily
 * from the reset AuditDatabase's DAOs and an exit log cleared at construction, and results are
 * read back through configFlow and the event flows. The tests cover the stable device id, applying
 * an imported .seb, password checks, and pending violations with the proctor report that clears
 * them. They also cover expiry from a duration or an explicit time, first use per fingerprint,
 * event ordering, debug clearing, and detection of an interrupted session by boot count.
 */
package com.example

import android.app.Application
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuditDatabase
import com.example.data.ExamConfigRepository
import com.example.data.PersistentExitLogStore
import com.example.data.SebImportOutcome
import com.example.data.SebUsageEntity
import com.example.data.SecurityEventEntity
import com.example.model.ExamMode
import com.example.model.ExitMethod
import com.example.security.SebConfigData
import com.example.stubs.WebAdminStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExamConfigRepositoryTest {
    @get:Rule val reset = ResetAppStateRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the database is opened only after ResetAppStateRule has closed and dropped the
     * previous instance, since fields are initialized before rules run.
     */
    private val db by lazy { AuditDatabase.getInstance(app) }
    private val exitLog = PersistentExitLogStore(app).apply { clearAllLogs() }
    private val repo by lazy { ExamConfigRepository(app, db.securityEventDao(), db.violationReportDao(), db.sebUsageDao(), exitLog) }
    /**
     * Only the quit hash is set in seb(); the entry hash stays null, yet the first test expects
     * verifyProctorEntryPassword to accept "keluar" as well.
     */
    private val quitHex = WebAdminStub.sha256Hex("keluar".toByteArray())

    /**
     * Builds a SebConfigData from fixed defaults; the SSIDs carry stray spaces to check trimming,
     * and only the fingerprint, URL, duration, explicit expiry and mode vary.
     */
    private fun seb(fingerprint: String, url: String = "http://127.0.0.1/exam", minutes: Int = 0, expiresAt: Long = 0L,
                    mode: ExamMode = ExamMode.OFFLINE_LAN) = SebConfigData(
        startUrl = url, hashedQuitPasswordHex = quitHex, hashedEntryPasswordHex = null, examTitle = null,
        institutionName = "SMA Contoh", examMode = mode, customUserAgent = null, strictDomainLock = true,
        ssidLockEnabled = true, allowedSsids = listOf(" Lab-1", "Lab-2 "), examDurationMinutes = minutes,
        antiScreenshotEnabled = true, kioskLockTaskEnabled = false, blockCopyPaste = true, blockBackButton = true,
        violationAlarmEnabled = false, maxViolationsBeforeLock = 5, reportApiUrl = "http://127.0.0.1/api/v1/reports",
        reportApiToken = "tok", issuerRole = null, sigAlg = null, signature = null,
        explicitExpiresAtMillis = expiresAt, sebFingerprint = fingerprint)

    private fun config() = runBlocking { repo.configFlow.first() }

    @Test
    fun configPendingViolationAndProctorReportReadBackThroughConfigFlow() = runBlocking {
        // Running initialization twice must keep the first id, shaped ES- plus eight uppercase hex
        // digits.
        repo.ensureDeviceDefaultsInitialized()
        val deviceId = config().deviceId
        repo.ensureDeviceDefaultsInitialized()
        assertTrue(deviceId.matches(Regex("ES-[0-9A-F]{8}")))
        assertEquals(deviceId, config().deviceId)

        // With no duration and no explicit expiry the outcome is Applied(0), and no usage row is
        // stored for the fingerprint.
        assertEquals(SebImportOutcome.Applied(0L), repo.applyImportedSebConfig(seb("fp-a", mode = ExamMode.ONLINE_REMOTE), "ujian.seb"))
        assertNull(db.sebUsageDao().getByFingerprint("fp-a"))
        config().let {
            assertTrue(it.sebImported)
            assertEquals(ExamMode.ONLINE_REMOTE, it.examMode)
            // ONLINE_REMOTE mode stores the SSID lock as off even though the .seb sets it on.
            assertFalse(it.ssidLockEnabled)
            assertEquals(listOf("Lab-1", "Lab-2"), it.allowedSsids)
            // A null exam title in the .seb is stored as the default title shown here.
            assertEquals("SMA Contoh" to "Ujian Berbasis Komputer", it.institutionName to it.examTitle)
            assertEquals(5, it.maxViolationsBeforeLock)
            assertEquals("ujian.seb", it.sebFileName)
        }
        // Both checks take the same password, and matching is case-sensitive.
        assertTrue(repo.verifyExitPassword("keluar") && repo.verifyProctorEntryPassword("keluar"))
        assertFalse(repo.verifyExitPassword("KELUAR"))

        // Two flags accumulate into a count of 2 with the latest type. The summaries are trimmed
        // and joined with "; ", and the time of the first flag is kept (1000, not 2000).
        repo.flagPendingViolation("FOCUS_LOST", " Aplikasi ditinggalkan ", occurredAtMillis = 1_000L)
        repo.flagPendingViolation("SSID_MISMATCH", "SSID berubah", occurredAtMillis = 2_000L)
        config().let {
            assertTrue(it.requiresProctorEntry)
            assertEquals(2, it.pendingViolationCount)
            assertEquals("SSID_MISMATCH", it.pendingViolationType)
            assertEquals("Aplikasi ditinggalkan; SSID berubah", it.pendingViolationSummary)
            assertEquals(1_000L, it.pendingViolationOccurredAtMillis)
        }

        // The student id is trimmed. The report copies the pending fields, the device id and the
        // report endpoint, gets a UUID and queues one pending report, and the pending state resets
        // to 0, "" and 0L.
        val report = repo.recordProctorVerifiedReportAndClearLock("  12345 ")
        assertTrue(report.reportUuid.matches(Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")))
        assertEquals(listOf("12345", "SSID_MISMATCH", "Aplikasi ditinggalkan; SSID berubah", deviceId),
            listOf(report.studentId, report.violationType, report.violationSummary, report.deviceId))
        assertEquals(2, report.violationCount)
        assertEquals(1_000L, report.occurredAtMillis)
        assertEquals("http://127.0.0.1/api/v1/reports" to "tok", report.reportUrl to report.reportToken)
        assertEquals(1, repo.pendingViolationReportCount.first())
        config().let {
            assertFalse(it.requiresProctorEntry)
            assertEquals(0 to "", it.pendingViolationCount to it.pendingViolationSummary)
            assertEquals(0L, it.pendingViolationOccurredAtMillis)
        }
    }

    @Test
    fun withoutPasswordsInTheSebNoExitOrEntryHashIsStored() = runBlocking {
        repo.ensureDeviceDefaultsInitialized()
        // Before any import the exit hash is empty. An import without a quit password keeps both
        // hashes empty, and an empty input is then refused by both checks.
        assertEquals("", config().exitPasswordHash)
        repo.applyImportedSebConfig(seb("fp-n").copy(hashedQuitPasswordHex = null), "tanpa-sandi.seb")
        assertEquals("" to "", config().let { it.exitPasswordHash to it.entryPasswordHash })
        assertFalse(repo.verifyExitPassword("") || repo.verifyProctorEntryPassword(""))
    }

    @Test
    fun expiryTakesTheEarlierLimitAndTheFirstUsageOfAFingerprint() = runBlocking {
        val before = System.currentTimeMillis()
        // 60 minutes after the import, bounded by the clock read before and after the call.
        val first = repo.applyImportedSebConfig(seb("fp-1", minutes = 60), "a.seb") as SebImportOutcome.Applied
        assertTrue(first.expiresAtMillis in before + 3_600_000L..System.currentTimeMillis() + 3_600_000L)
        // Re-importing fp-1 with 120 minutes returns the first result, because the usage row's
        // expiry from the first use is kept.
        assertEquals(first, repo.applyImportedSebConfig(seb("fp-1", minutes = 120), "a.seb"))
        assertEquals(first.expiresAtMillis, db.sebUsageDao().getByFingerprint("fp-1")!!.expiresAtMillis)

        val explicit = System.currentTimeMillis() + 600_000L
        // An explicit expiry 10 minutes out is earlier than the 60-minute duration, so it is the
        // one returned and stored.
        assertEquals(SebImportOutcome.Applied(explicit), repo.applyImportedSebConfig(seb("fp-2", minutes = 60, expiresAt = explicit), "b.seb"))
        assertEquals(explicit, config().sebExpiresAtMillis)

        // A usage row for fp-3 that expired 1 ms ago makes the import Expired. The new URL is not
        // applied, so fp-2's URL stays, sebImported turns false, the expired notice is set and
        // SEB_EXPIRED is the newest event.
        db.sebUsageDao().insertIfAbsent(SebUsageEntity("fp-3", "c.seb", 1L, 60, System.currentTimeMillis() - 1))
        assertEquals(SebImportOutcome.Expired, repo.applyImportedSebConfig(seb("fp-3", url = "http://127.0.0.1/lain", minutes = 60), "c.seb"))
        config().let {
            assertFalse(it.sebImported)
            assertTrue(it.sebExpiredNotice)
            assertEquals("http://127.0.0.1/exam", it.examUrl)
        }
        assertEquals("SEB_EXPIRED", repo.recentSecurityEvents.first().first().eventType)
    }

    @Test
    fun securityEventsComeNewestFirstAndDebugClearEmptiesThem() = runBlocking {
        // Inserted out of order (2000, 3000, 1000) to show the flow returns them newest first.
        listOf(2_000L, 3_000L, 1_000L).forEach { db.securityEventDao().insertEvent(SecurityEventEntity(eventType = "E$it", severity = "INFO", message = "m$it", timestampMillis = it)) }
        val events = repo.recentSecurityEvents.first()
        assertEquals(listOf("E3000", "E2000", "E1000"), events.map { it.eventType })
        assertEquals("m3000" to 3_000L, events[0].message to events[0].timestampMillis)
        // A pending violation is set so the test can show that the debug clear removes it too.
        repo.flagPendingViolation("X", "y")
        repo.clearAllLogsForDebug()
        assertTrue(repo.recentSecurityEvents.first().isEmpty())
        assertFalse(config().requiresProctorEntry)
    }

    @Test
    fun interruptedSessionIsRecordedOnceAsRebootWhenTheBootCountGrew() {
        // A boot count of 7 at session start and 8 at launch makes the interrupted session a
        // REBOOT exit.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 7)
        exitLog.markSessionStarted()
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 8)
        val first = repo.checkInterruptedSessionOnLaunch()
        assertTrue(first.newlyDetectedAbnormalExit)
        assertEquals(ExitMethod.REBOOT, first.latestRecord!!.method)
        assertTrue(first.latestRecord!!.formattedLine.endsWith("--> keluar dengan reboot"))
        // A second check reports nothing new but returns the same latest record, so each
        // interruption is detected once.
        val again = repo.checkInterruptedSessionOnLaunch()
        assertFalse(again.newlyDetectedAbnormalExit)
        assertEquals(first.latestRecord, again.latestRecord)

        // A session ended through clearActiveSessionWithoutViolation yields no abnormal exit.
        exitLog.markSessionStarted()
        exitLog.clearActiveSessionWithoutViolation()
        assertFalse(repo.checkInterruptedSessionOnLaunch().newlyDetectedAbnormalExit)
    }
}
