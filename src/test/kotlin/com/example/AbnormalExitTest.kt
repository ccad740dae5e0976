/*
 * Checks that a session still marked active when the app launches is treated as a forced close.
 * The three rules run in order: the reset, then the seeding of the exit log with an open session,
 * then the launch of MainActivity. The test then follows the resulting exit record into the
 * pending violation, the CRITICAL security event and the gate's student log.
 */
package com.example

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.data.PersistentExitLogStore
import com.example.model.ExitMethod
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AbnormalExitTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    /**
     * Runs after the reset and before the activity rule, so the activity launches with a session
     * that was started but never cleared.
     */
    @get:Rule(order = 1) val sessionLeftActive = object : ExternalResource() {
        override fun before() = PersistentExitLogStore(ApplicationProvider.getApplicationContext()).run {
            clearAllLogs()
            markSessionStarted()
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun sessionStillActiveAtLaunchIsAForceCloseViolation() {
        val vm = rule.activity.viewModel
        // Waits until both the exit record is published and the stored config demands proctor
        // entry, so the assertions below read settled state.
        advanceUntil { vm.lastExitRecord.value != null && runBlocking { vm.repository.configFlow.first() }.requiresProctorEntry }
        val exit = vm.lastExitRecord.value!!
        assertEquals(ExitMethod.FORCE_CLOSE, exit.method)
        val config = runBlocking { vm.repository.configFlow.first() }
        assertEquals("EXIT_FORCE", config.pendingViolationType)
        assertEquals(1, config.pendingViolationCount)
        val event = runBlocking { vm.repository.recentSecurityEvents.first() }.single { it.eventType == "EXIT_FORCE" }
        assertEquals("CRITICAL", event.severity)
        assertEquals(exit.formattedLine, event.message)

        rule.onNodeWithTag("gate_student_log").performScrollTo().performClick()
        // With the student log open, exactly two unmerged text nodes must carry the formatted exit
        // line.
        assertEquals(2, rule.onAllNodes(hasText(exit.formattedLine), useUnmergedTree = true).fetchSemanticsNodes().size)
        assertTrue(rule.hasTextNode("EXIT_FORCE · CRITICAL"))
        assertTrue(exit.formattedLine.endsWith("keluar paksa"))
    }
}
