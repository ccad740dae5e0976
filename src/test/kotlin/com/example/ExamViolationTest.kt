/*
 * Starts an exam on a fixed screen size and checks how violations are counted. A short focus loss
 * is ignored and a longer one counts. Escape attempts plus an SSID change bring up the lockout.
 * The proctor unlock then refuses a wrong password, clears the lock on the right one and writes a
 * report row.
 */
package com.example

import android.content.res.Configuration
import android.os.Looper
import android.os.Vibrator
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.AuditDatabase
import java.time.Duration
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ExamViolationTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()
    private val activity get() = rule.activity
    /**
     * Read live from the exam state each time it is used.
     */
    private val count get() = activity.viewModel.examState.value.violationCount

    @After fun tearDown() = fixture.close()

    private fun start() {
        fixture.connectWifi()
        fixture.startExam(rule)
        rule.waitForIdle()
    }

    /**
     * Advances the main looper's clock by ms, running whatever falls due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Delivers a window focus change to the activity on the UI thread.
     */
    private fun focus(has: Boolean) = rule.runOnUiThread { activity.onWindowFocusChanged(has) }
    private fun pending() = runBlocking { activity.viewModel.repository.configFlow.first() }

    @Test
    fun focusLossCountsOnlyWhenItOutlastsTheEntryGraceAndTheDelay() {
        start()
        // A 1.5 s loss right after the start, regained before anything counts, and 3 s more of
        // idling must leave the count at 0.
        focus(false)
        idle(1_500)
        focus(true)
        idle(3_000)
        assertEquals(0, count)
        // A second loss is still uncounted after 500 ms; advanceUntil then moves the clock on
        // until it counts once, logs a CRITICAL event and sets the proctor lock.
        focus(false)
        idle(500)
        assertEquals(0, count)
        advanceUntil { count == 1 && rule.loggedEvent("NOTIFICATION_SHADE_ATTEMPT", "CRITICAL") && pending().requiresProctorEntry }
        assertEquals("NOTIFICATION_SHADE_ATTEMPT", pending().pendingViolationType)
    }

    @Test
    fun violationsLockTheExamAtTheLimitUntilTheProctorUnlocks() {
        start()
        // The app-switch key must be consumed; together the four calls add exactly two violations,
        // later found logged as NOTIFICATION_ESCAPE_ATTEMPT and MULTI_WINDOW_DETECTED.
        rule.runOnUiThread { assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_APP_SWITCH))) }
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(activity) }
        rule.runOnUiThread { activity.onMultiWindowModeChanged(true, Configuration()) }
        rule.runOnUiThread { activity.onMultiWindowModeChanged(false, Configuration()) }
        assertEquals(2, count)
        val lockTitle = activity.getString(R.string.exam_lockout_title)
        assertFalse(rule.hasTextNode(lockTitle))
        // An SSID outside the allowed LAB-UJIAN list plus a reload adds the third violation,
        // SSID_MISMATCH, and the lockout appears.
        fixture.connectWifi("KAFE-GRATIS")
        rule.onNodeWithTag("exam_reload_button").performClick()
        advanceUntil { rule.hasTextNode(lockTitle) }
        assertEquals(3, count)
        // The stored pending count is polled because it can lag the in-memory count.
        advanceUntil { pending().pendingViolationCount == 3 }
        listOf("NOTIFICATION_ESCAPE_ATTEMPT", "MULTI_WINDOW_DETECTED", "SSID_MISMATCH").forEach { assertTrue(it, rule.loggedEvent(it, "CRITICAL")) }
        // The vibrator was given a non-empty pattern.
        assertTrue(shadowOf(activity.getSystemService(Vibrator::class.java)).pattern.isNotEmpty())

        // A wrong password shows the error text and logs INVALID_PROCTOR_UNLOCK_PASS, and the lock
        // stays.
        rule.onNodeWithTag("proctor_unlock_student_id_input").performTextInput("0051234")
        rule.onNodeWithTag("proctor_unlock_input").performTextInput("salah")
        rule.onNodeWithTag("proctor_unlock_button").performClick()
        advanceUntil { rule.hasTextNode("Sandi masuk pengawas salah.") && rule.loggedEvent("INVALID_PROCTOR_UNLOCK_PASS") }
        rule.onNodeWithTag("proctor_unlock_input").performTextClearance()
        rule.onNodeWithTag("proctor_unlock_input").performTextInput("keluar")
        rule.onNodeWithTag("proctor_unlock_button").performClick()
        advanceUntil { !rule.hasTextNode(lockTitle) }
        assertEquals(0, count)
        assertFalse(pending().requiresProctorEntry)
        // Reads the report table directly: one row with the entered student id, type
        // PROCTOR_LOCKOUT and a count of 3 (read back as text).
        AuditDatabase.getInstance(activity).openHelper.readableDatabase
            .query("SELECT studentId, violationType, violationCount FROM violation_reports").use {
                assertTrue(it.moveToFirst())
                assertEquals(listOf("0051234", "PROCTOR_LOCKOUT", "3"), (0..2).map(it::getString))
                assertEquals(1, it.count)
            }
    }
}
