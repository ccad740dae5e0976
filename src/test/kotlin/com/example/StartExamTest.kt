/*
 * Tests the gate's start button. A successful start logs EXAM_START and marks the session active
 * in shared preferences. Refusals come one at a time, each with its own snackbar message as the
 * earlier check is satisfied. A pending violation requires a proctor to enter the student id and
 * entry password before the exam opens. refreshUntil presses refresh and waits for a ping state.
 * assertStartRefused checks the message and that the gate stays, then lets the snackbar expire so
 * the next message is read fresh.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuditDatabase
import com.example.security.ServerPingState
import com.example.ui.AppDestination
import java.net.ServerSocket
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExamTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()
    private val vm get() = rule.activity.viewModel

    @After fun tearDown() = fixture.close()

    private fun click(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick().also { rule.waitForIdle() }
    private fun events() = runBlocking { vm.repository.recentSecurityEvents.first().map { it.eventType } }

    private fun refreshUntil(ping: (ServerPingState) -> Boolean) {
        click("gate_refresh")
        advanceUntil { ping(vm.serverPingState.value) }
    }

    /**
     * The snackbar is read right after the click, so the refusal must be set by the time the UI is
     * idle.
     */
    private fun assertStartRefused(message: String) {
        click("gate_start_exam")
        assertEquals(message, vm.snackbarMessage.value)
        assertEquals(AppDestination.StudentGate, vm.destination.value)
        // Advancing the Compose clock by 5_000 ms lets the snackbar time out. Waiting for null
        // stops the next refusal from matching the old message.
        rule.mainClock.advanceTimeBy(5_000)
        advanceUntil { vm.snackbarMessage.value == null }
    }

    @Test
    fun startOpensTheExamLogsItAndMarksTheSessionActive() {
        fixture.startExam(rule)
        advanceUntil { "EXAM_START" in events() }
        // Mode 0 opens the preferences privately; the flag defaults to false if it was never
        // written.
        assertTrue(rule.activity.getSharedPreferences("examshield_persistent_exit_log", 0).getBoolean("session_active", false))
    }

    @Test
    fun startIsRefusedAtTheFirstFailingCheck() {
        fixture.waitForGate(rule)
        fixture.trustStub(rule)
        assertStartRefused("Silakan buka file .seb resmi terlebih dahulu.")

        // Binds a free port and closes it at once, leaving a port with nothing listening, so the
        // ping ends Unreachable.
        val closedPort = ServerSocket(0).use { it.localPort }
        fixture.pickFile(rule, fixture.sebFile(fixture.settings("startURL" to "http://127.0.0.1:$closedPort/exam")))
        advanceUntil { vm.config.value.sebImported && vm.serverPingState.value is ServerPingState.Unreachable }
        // Without Wi-Fi the network message is shown even though the ping has also failed, so the
        // network check is made first.
        assertStartRefused("Tidak ada koneksi jaringan. Buka Setting Wi-Fi terlebih dahulu.")
        fixture.connectWifi()
        // Now connected, but the server still cannot be reached, so the refusal moves on to the
        // route message.
        refreshUntil { it is ServerPingState.Unreachable }
        assertStartRefused("Jaringan tidak pada jalur ujian, aktifitas kami catat pada log")

        // A valid .seb makes the ping Reachable. Wi-Fi named WIFI-RUMAH is then refused because it
        // is not the allowed LAB-UJIAN.
        fixture.pickFile(rule, fixture.sebFile())
        fixture.connectWifi("WIFI-RUMAH")
        refreshUntil { it is ServerPingState.Reachable }
        assertStartRefused("Hubungkan ke Wi-Fi ujian yang diizinkan (LAB-UJIAN).")
        // With location permission denied, the location message is what remains to be shown.
        shadowOf(rule.activity.application).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        refreshUntil { it is ServerPingState.Reachable }
        assertStartRefused("Aktifkan Izin Lokasi & GPS agar sistem bisa memverifikasi Wi-Fi SSID.")
    }

    @Test
    fun pendingViolationNeedsTheProctorBeforeTheExam() {
        fixture.importAndPing(rule)
        runBlocking { vm.repository.flagPendingViolation("EXIT_FORCE", "Aplikasi ditutup paksa") }
        advanceUntil { vm.config.value.requiresProctorEntry }
        click("gate_start_exam")
        // Each call replaces both fields, so an earlier entry cannot remain in them.
        fun submit(id: String, password: String) {
            rule.onNodeWithTag("proctor_entry_id_input").performTextReplacement(id)
            rule.onNodeWithTag("proctor_entry_password_input").performTextReplacement(password)
            rule.onNodeWithTag("proctor_entry_confirm").performClick()
            rule.waitForIdle()
        }
        // "12" is shorter than the three-character minimum and is refused even with the password
        // that later succeeds.
        submit("12", "keluar")
        assertTrue(rule.hasTextNode("Masukkan NISN / NIS siswa minimal 3 karakter."))
        submit("0012345", "salah")
        // A wrong password shows the proctor error, logs INVALID_PROCTOR_ENTRY_PASS and keeps the
        // gate.
        advanceUntil { rule.hasTextNode("Sandi masuk pengawas salah. Gunakan sandi dari file .seb.") }
        assertTrue("INVALID_PROCTOR_ENTRY_PASS" in events())
        assertEquals(AppDestination.StudentGate, vm.destination.value)

        submit("0012345", "keluar")
        advanceUntil { vm.destination.value == AppDestination.ExamSession }
        // Reads the table with raw SQL through Room's open helper. The row must hold the entered
        // id, the flagged type and a count of 1, read as strings.
        AuditDatabase.getInstance(ApplicationProvider.getApplicationContext()).openHelper.readableDatabase
            .query("SELECT studentId, violationType, violationCount FROM violation_reports").use {
                assertTrue(it.moveToFirst())
                assertEquals(listOf("0012345", "EXIT_FORCE", "1"), listOf(it.getString(0), it.getString(1), it.getString(2)))
            }
        // A successful entry clears requiresProctorEntry in the stored config.
        assertFalse(runBlocking { vm.repository.configFlow.first() }.requiresProctorEntry)
        advanceUntil { "EXAM_START" in events() }
    }
}
