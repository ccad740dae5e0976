/*
 * Checks the two ways out of the app. The exam-screen exit button asks for a password; a wrong
 * entry adds a violation and the activity stays open. The gate's exit button finishes the activity
 * without opening the password dialog. ResetAppStateRule has order 0, so it wraps the activity
 * rule and runs before the activity is launched. The fixture is closed after every test.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.example.model.ExitMethod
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

@RunWith(RobolectricTestRunner::class)
class ExitTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    /**
     * performTextReplacement replaces the field's content instead of appending to it, so the
     * second attempt does not join onto the earlier wrong entry. waitForIdle lets Compose settle
     * before the caller checks the result.
     */
    private fun submitExit(password: String) {
        rule.onNodeWithTag("exit_password_input").performTextReplacement(password)
        rule.onNodeWithTag("exit_password_confirm").performClick()
        rule.waitForIdle()
    }

    @Test
    fun quitPasswordEndsTheExamAndAWrongOneCountsAsViolation() {
        fixture.startExam(rule)
        val activity = rule.activity
        val vm = activity.viewModel
        rule.onNodeWithTag("exam_exit_button").performClick()
        submitExit("salah")
        advanceUntil { rule.hasTextNode("Sandi keluar tidak valid. Hubungi pengawas ruang.") }
        advanceUntil { vm.examState.value.violationCount == 1 }
        assertFalse(activity.isFinishing)

        // The same input tag is used again, so after the wrong attempt the dialog must still be
        // present. A correct entry is expected to finish the activity. It should also record a
        // PASSWORD exit, log EXIT_PASSWORD and leave sebImported false.
        submitExit("keluar")
        advanceUntil { rule.waitForIdle(); activity.isFinishing }
        assertEquals(ExitMethod.PASSWORD, vm.exitLogStore.getLatestExitRecord()?.method)
        runBlocking {
            assertTrue(vm.repository.recentSecurityEvents.first().any { it.eventType == "EXIT_PASSWORD" })
            assertFalse(vm.repository.configFlow.first().sebImported)
        }
    }

    @Test
    fun gateExitFinishesAtOnce() {
        fixture.waitForGate(rule)
        val activity = rule.activity
        rule.onNodeWithTag("gate_exit").performScrollTo().performClick()
        advanceUntil { rule.waitForIdle(); activity.isFinishing }
        assertFalse(activity.viewModel.showExitPasswordDialog.value)
    }
}
