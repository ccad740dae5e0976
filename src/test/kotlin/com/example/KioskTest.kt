/*
 * Follows one exam started from a .seb with kioskLockTask set through its whole window lifecycle.
 * At the gate the window has neither the secure nor the keep-screen-on flag. During the exam it
 * has both flags, lock task mode and hidden status bars. All of it is undone once the exit
 * password finishes the activity. In the middle, pinning is dropped by hand, and regaining focus
 * must show a warning, log a critical UNPIN_ATTEMPT violation and pin again.
 */
package com.example

import android.app.ActivityManager
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.example.ui.AppDestination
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
class KioskTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    @Test
    fun kioskExamIsPinnedSecuredAndImmersiveUntilTheExitReleasesIt() {
        val activity = rule.activity
        // Masks the window flags down to the two under test so other flags cannot affect the
        // equality checks; 0 means neither is set.
        val flags = { activity.window.attributes.flags and (FLAG_SECURE or FLAG_KEEP_SCREEN_ON) }
        // Reads status-bar visibility from the decor view's root window insets; immersive mode
        // should report them hidden.
        val barsVisible = { activity.window.decorView.rootWindowInsets.isVisible(WindowInsets.Type.statusBars()) }
        fixture.connectWifi()
        fixture.importAndPing(rule, fixture.sebFile(fixture.settings("kioskLockTask" to true)))
        assertEquals(0, flags())
        rule.onNodeWithTag("gate_start_exam").performScrollTo().performClick()
        advanceUntil { activity.viewModel.destination.value == AppDestination.ExamSession }
        rule.waitForIdle()
        assertEquals(FLAG_SECURE or FLAG_KEEP_SCREEN_ON, flags())
        assertTrue(shadowOf(activity).isLockTask)
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, activity.window.insetsController!!.systemBarsBehavior)
        assertFalse(barsVisible())

        // The ActivityManager shadow is told lock task mode has ended, and focus is then handed
        // back on the UI thread. This focus callback is where the test expects the lost pin to be
        // noticed.
        shadowOf(activity.getSystemService(ActivityManager::class.java)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_NONE)
        rule.runOnUiThread { activity.onWindowFocusChanged(true) }
        assertTrue(rule.hasTextNode("Mode Semat Layar Wajib Aktif"))
        // Each check advances the Compose main clock by 100 ms, so clock-driven UI work keeps
        // moving while waiting for UNPIN_ATTEMPT with CRITICAL severity.
        advanceUntil { rule.mainClock.advanceTimeBy(100); rule.loggedEvent("UNPIN_ATTEMPT", "CRITICAL") }
        assertEquals(1, activity.viewModel.examState.value.violationCount)
        rule.waitForIdle()
        // The violation is followed by pinning again, and the warning is gone.
        assertTrue(shadowOf(activity).isLockTask)
        assertFalse(rule.hasTextNode("Mode Semat Layar Wajib Aktif"))

        rule.onNodeWithTag("exam_exit_button").performClick()
        rule.onNodeWithTag("exit_password_input").performTextInput("keluar")
        rule.onNodeWithTag("exit_password_confirm").performClick()
        advanceUntil { rule.waitForIdle(); activity.isFinishing }
        // After the password exit the flags are cleared, lock task is released and the bars are
        // visible again.
        assertEquals(0, flags())
        assertFalse(shadowOf(activity).isLockTask)
        assertTrue(barsVisible())
    }
}
