/*
 * Tests the upload of proctor-verified violation reports to the fixture's stub server. A recorded
 * report must be posted with the configured token and field values and then leave the pending
 * list. A report stored before any .seb exists is sent once one is imported. A rejected or failed
 * upload stays pending with its error and retry count. Pending rows are read directly from the
 * DAO, and syncPendingReportsInternal is called to trigger a sync without waiting for one.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.example.data.AuditDatabase
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportSyncTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    /**
     * A getter, so every use reads the view model of the current activity.
     */
    private val vm get() = rule.activity.viewModel
    private fun pending() = runBlocking { AuditDatabase.getInstance(rule.activity).violationReportDao().getPendingReports() }
    private fun recordReport(studentId: String) = runBlocking { vm.repository.recordProctorVerifiedReportAndClearLock(studentId) }

    @Test
    fun proctorReportIsPostedWithTheTokenAndMarkedSynced() {
        fixture.importAndPing(rule)
        runBlocking { vm.repository.flagPendingViolation("EXIT_FORCE", "Aplikasi ditutup paksa") }
        // The id is passed with surrounding spaces while the posted body must carry "1234567", so
        // it is trimmed on the way.
        val report = recordReport(" 1234567 ")
        vm.syncPendingReportsInternal()
        advanceUntil { pending().isEmpty() }
        val received = fixture.stub.receivedReports().single()
        assertEquals(fixture.stub.token(), received.token)
        val body = JSONObject(received.body)
        assertEquals(report.reportUuid, body.getString("report_uuid"))
        assertEquals("1234567", body.getString("student_id"))
        assertEquals("Ujian Matematika", body.getString("exam_title"))
        assertEquals("OFFLINE_LAN", body.getString("exam_mode"))
        assertEquals("EXIT_FORCE", body.getString("violation_type"))
        assertTrue(body.getString("violation_summary").contains("ditutup paksa"))
        // One flagged violation gives a count of 1, and unlocked_at_epoch_ms must equal the
        // report's own unlock time.
        assertEquals(1, body.getInt("violation_count"))
        assertEquals(report.unlockedAtMillis, body.getLong("unlocked_at_epoch_ms"))
        // occurred_at must be UTC in second precision with a Z suffix and no fraction.
        assertTrue(body.getString("occurred_at").matches(Regex("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ")))
    }

    @Test
    fun reportStoredBeforeAnySebIsBackfilledAndSentWhenTheSebIsImported() {
        fixture.waitForGate(rule)
        // With no .seb imported the stored report has no report URL yet. Importing must fill it in
        // and send it without another manual sync call.
        assertEquals("", recordReport("7654321").reportUrl)
        fixture.importAndPing(rule)
        advanceUntil { fixture.stub.receivedReports().isNotEmpty() && pending().isEmpty() }
        val received = fixture.stub.receivedReports().single()
        assertEquals(fixture.stub.token(), received.token)
        assertEquals("7654321", JSONObject(received.body).getString("student_id"))
    }

    @Test
    fun rejectedOrUnreachableReportStaysPendingWithItsErrorAndRetryCount() {
        fixture.importAndPing(rule, fixture.sebFile(fixture.settings("reportApiToken" to "token-salah")))
        recordReport("1234567")
        vm.syncPendingReportsInternal()
        // A wrong token is answered with 401, so the row stays pending with lastError "HTTP 401"
        // and at least one retry. The stub keeps nothing as received.
        advanceUntil { pending().single().retryCount >= 1 }
        assertEquals("HTTP 401", pending().single().lastError)
        assertTrue(fixture.stub.receivedReports().isEmpty())

        // With the stub stopped the next attempt fails at the connection. lastError then changes
        // to other non-blank text, retryCount reaches at least 2 and synced stays false. Checks
        // use >= because further attempts may already have run.
        fixture.stub.stop()
        vm.syncPendingReportsInternal()
        advanceUntil { pending().single().lastError != "HTTP 401" }
        val row = pending().single()
        assertTrue(row.retryCount >= 2 && !row.synced && !row.lastError.isNullOrBlank())
    }
}
