package com.example.security

import android.app.NotificationManager
import android.content.Context
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KioskControllerTest {

    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val nm = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    @After
    fun tearDown() = KioskController.restoreDoNotDisturb(activity)

    @Test
    fun secureAndKeepScreenOnFlagsFollowTheSwitch() {
        val flags = { activity.window.attributes.flags }
        val both = WindowManager.LayoutParams.FLAG_SECURE or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        KioskController.applySecureFlag(activity, true)
        KioskController.applyKeepScreenOn(activity, true)
        assertEquals(both, flags() and both)
        KioskController.applySecureFlag(activity, false)
        KioskController.applyKeepScreenOn(activity, false)
        assertEquals(0, flags() and both)
    }

    @Test
    fun doNotDisturbIsEnabledAndRestoredWithAccess() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        KioskController.enableExamDoNotDisturb(activity)
        KioskController.enableExamDoNotDisturb(activity)
        assertTrue(nm.currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        KioskController.restoreDoNotDisturb(activity)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_PRIORITY, nm.currentInterruptionFilter)
    }

    @Test
    fun doNotDisturbIsUntouchedWithoutAccess() {
        shadowOf(nm).setNotificationPolicyAccessGranted(true)
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
        shadowOf(nm).setNotificationPolicyAccessGranted(false)
        KioskController.enableExamDoNotDisturb(activity)
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.currentInterruptionFilter)
    }
}
