/*
 * Covers how .seb and .pem files reach the app and what happens to them. A signed file picked on
 * the gate is applied and its server pinged. Files from another key, expired files and unreadable
 * files are refused with a message and leave no imported config. An encrypted file asks for its
 * password until the right one is given. A staged .pem key is applied only after the rotation
 * password. SebOpenWithTest covers a file handed in with the launch intent before startup ends.
 */
package com.example

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.example.data.AuditDatabase
import com.example.data.ExamConfigRepository
import com.example.data.PersistentExitLogStore
import com.example.security.ServerPingState
import com.example.ui.AppDestination
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * first() takes the flow's current value and stops collecting, so each call is a snapshot at that
 * moment.
 */
private fun MainRule.config() = runBlocking { activity.viewModel.repository.configFlow.first() }
private fun MainRule.events() = runBlocking { activity.viewModel.repository.recentSecurityEvents.first() }
/**
 * Waits for a snackbar by its exact text on screen.
 */
private fun MainRule.awaitSnackbar(text: String) = advanceUntil { hasTextNode(text) }

@RunWith(RobolectricTestRunner::class)
class SebImportTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    @Test
    fun signedSebFromThePickerIsAppliedAndItsServerPinged() {
        fixture.importAndPing(rule)
        val config = rule.config()
        assertTrue(config.sebImported)
        assertEquals(fixture.stub.examUrl(), config.examUrl)
        assertTrue(rule.hasTextNode("Ujian Matematika", substring = true))
        fixture.startExam(rule)
        assertEquals(AppDestination.ExamSession, rule.activity.viewModel.destination.value)
    }

    @Test
    fun foreignExpiredAndUnreadableFilesAreRefused() {
        fixture.waitForGate(rule)
        fixture.trustStub(rule)
        // A file signed with a different key must give the rejection snackbar, a CRITICAL
        // UNAUTHORIZED_SEB_REJECTED event and no import.
        fixture.pickFile(rule, fixture.sebFile(otherKey = true))
        rule.awaitSnackbar("File .seb ditolak! Hanya menerima file .seb resmi bertanda tangan Web Admin sekolah.")
        assertTrue(rule.events().any { it.eventType == "UNAUTHORIZED_SEB_REJECTED" && it.severity == "CRITICAL" })
        assertFalse(rule.config().sebImported)

        // expiresAt one hour in the past turns an otherwise valid file into an expired one. The
        // config then records sebExpiredNotice instead of importing.
        fixture.pickFile(rule, fixture.sebFile(fixture.settings("expiresAt" to Instant.now().minusSeconds(3600))))
        rule.awaitSnackbar("Dokumen kedaluarsa")
        rule.config().let { assertTrue(!it.sebImported && it.sebExpiredNotice) }

        // Five arbitrary bytes under a .seb name cannot be parsed as a .seb, which gives the
        // invalid-file message.
        fixture.pickFile(rule, File.createTempFile("rusak", ".seb").apply { writeBytes(byteArrayOf(1, 2, 3, 4, 5)) })
        rule.awaitSnackbar("Bukan file .seb yang valid.")
        assertFalse(rule.config().sebImported)
    }

    @Test
    fun encryptedSebAsksForItsPassword() {
        fixture.waitForGate(rule)
        fixture.trustStub(rule)
        val file = fixture.sebFile(password = "rahasia")
        // The same encrypted file is picked twice. The first pass enters the wrong password and
        // waits for the error snackbar; the second enters the right one. Each pick opens the
        // password dialog again.
        for (password in listOf("salah", "rahasia")) {
            fixture.pickFile(rule, file)
            advanceUntil { rule.hasTextNode("File SEB Terenkripsi") }
            // hasSetTextAction finds the dialog's text field without needing a test tag.
            rule.onNode(hasSetTextAction()).performTextInput(password)
            rule.onNodeWithText("Buka File").performClick()
            if (password == "salah") rule.awaitSnackbar("Password salah atau file rusak.")
        }
        // The import finishes asynchronously after the second confirm, so the config is polled.
        advanceUntil { rule.config().sebImported }
        assertEquals(fixture.stub.examUrl(), rule.config().examUrl)
    }

    @Test
    fun stagedPemNeedsTheRotationPasswordAndAWrongOneKeepsTheKey() {
        fixture.waitForGate(rule)
        // Keeps the key in use before the .pem is picked, to show later that a failed password
        // leaves it untouched.
        val builtIn = runBlocking { rule.activity.viewModel.repository.getActiveRsaPublicKeySpki() }
        val pem = File.createTempFile("kunci", ".pem").apply { writeText(fixture.stub.publicKeyPem()) }
        fixture.pickFile(rule, pem)
        advanceUntil { rule.activity.viewModel.hasStagedPem.value }
        // With a key staged, the start button opens the password dialog instead of starting the
        // exam. A wrong password must keep the old key, keep the .pem staged and stay on the gate.
        rule.onNodeWithTag("gate_start_exam").performScrollTo().performClick()
        rule.onNodeWithTag("exit_password_input").performTextInput("tebakan")
        rule.onNodeWithTag("exit_password_confirm").performClick()
        advanceUntil { rule.hasTextNode("Sandi keluar tidak valid. Hubungi pengawas ruang.") }
        assertEquals(builtIn, runBlocking { rule.activity.viewModel.repository.getActiveRsaPublicKeySpki() })
        assertTrue(rule.activity.viewModel.hasStagedPem.value)
        assertEquals(AppDestination.StudentGate, rule.activity.viewModel.destination.value)
    }
}

/** Open-with: the file arrives in the launch intent, before startup has finished. */
@RunWith(RobolectricTestRunner::class)
class SebOpenWithTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    /**
     * An empty compose rule is used because Robolectric builds the activity with a custom intent;
     * the rule only serves to search the screen.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    @Test
    fun sebOpenedWithTheAppIsImportedOnceStartupFinishes() = runBlocking {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val db = AuditDatabase.getInstance(app)
        // Stores the stub's key before the activity exists, through a repository built over the
        // same database and exit log store, since the file is read during startup.
        ExamConfigRepository(app, db.securityEventDao(), db.violationReportDao(), db.sebUsageDao(), PersistentExitLogStore(app))
            .updateActiveRsaPublicKeySpki(fixture.stub.publicKeySpkiBase64())
        fixture.connectWifi()
        // An ACTION_VIEW intent with a file URI, the shape an open-with launch delivers.
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(fixture.sebFile())).setClass(app, MainActivity::class.java)
        val vm = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().viewModel
        // A Reachable ping state shows the import has been applied and its server answered.
        advanceUntil { vm.serverPingState.value is ServerPingState.Reachable }
        assertTrue(vm.repository.configFlow.first().sebImported)
        assertEquals(AppDestination.StudentGate, vm.destination.value)
        assertTrue(rule.hasTextNode("Ujian Matematika", substring = true))
    }
}
