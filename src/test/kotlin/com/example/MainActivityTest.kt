/*
 * Checks that launch first shows one of the startup texts and then reaches the student gate,
 * recognised by its student-log and exit buttons.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsWithSplashThenShowsStudentGate() {
        // Any of three texts is accepted because which startup step is on screen at the first look
        // depends on timing.
        assertTrue(rule.hasTextNode("Memeriksa riwayat sesi ujian...") || rule.hasTextNode("siap digunakan", substring = true) ||
            rule.hasTextNode("Menyiapkan keamanan perangkat..."))
        advanceUntil { rule.hasTextNode(rule.activity.getString(R.string.gate_student_log_button)) }
        assertTrue(rule.hasTextNode(rule.activity.getString(R.string.gate_exit_button)))
    }
}
