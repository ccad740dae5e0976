/*
 * Helpers an exam screen calls to lock itself in and to undo that: lock task, system bars, window
 * flags, Do Not Disturb, a status-bar overlay, settings shortcuts and a violation alert. Each
 * public call runs inside safe, so a RuntimeException from a system service yields false or no
 * effect instead of a crash. Two singleton fields pair the calls: enableExamDoNotDisturb saves the
 * filter that restoreDoNotDisturb puts back, and attachTopStatusBarShield records the view that
 * detachTopStatusBarShield removes.
 */
package com.example.security

import android.app.Activity
import android.app.ActivityManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

object KioskController {

    /**
     * Holds the filter that was active before the first enable; null means there is nothing to
     * restore. Later enables leave it unchanged, so the user's own filter comes back, not ALARMS.
     */
    private var previousInterruptionFilter: Int? = null
    /**
     * The overlay added by attach; while it is non-null, a second attach does nothing.
     */
    private var shieldView: View? = null

    private inline fun <T> safe(fallback: T, block: () -> T): T = try {
        block()
    } catch (_: RuntimeException) {
        fallback
    }

    fun isInLockTaskMode(context: Context): Boolean = safe(false) {
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // Screen pinning and full lock task both count as locked; only LOCK_TASK_MODE_NONE gives
        // false.
        am != null && am.lockTaskModeState != ActivityManager.LOCK_TASK_MODE_NONE
    }

    fun isKioskLocked(context: Context): Boolean = isInLockTaskMode(context)

    fun isDeviceOwner(context: Context): Boolean = safe(false) {
        val dpm = context.getSystemService(Context.DEVICE_POLICY_SERVICE) as? DevicePolicyManager
        dpm?.isDeviceOwnerApp(context.packageName) == true
    }

    fun enterLockTaskMode(activity: Activity): Unit = safe(Unit) {
        // As device owner, the app allowlists its own package, so startLockTask enters full lock
        // task without asking the user; otherwise startLockTask falls back to screen pinning.
        if (isDeviceOwner(activity)) {
            val dpm = activity.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
            dpm.setLockTaskPackages(
                ComponentName(activity, ExamDeviceAdminReceiver::class.java),
                arrayOf(activity.packageName)
            )
        }
        activity.startLockTask()
    }

    fun exitLockTaskMode(activity: Activity): Unit = safe(Unit) {
        if (isInLockTaskMode(activity)) activity.stopLockTask()
    }

    fun applyImmersiveMode(activity: Activity, enabled: Boolean): Unit = safe(Unit) {
        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        if (enabled) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    fun applySecureFlag(activity: Activity, on: Boolean): Unit =
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_SECURE, on)

    fun applyKeepScreenOn(activity: Activity, on: Boolean): Unit =
        setWindowFlag(activity, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, on)

    /**
     * Shared by FLAG_SECURE, which keeps the window out of screenshots and recordings, and
     * FLAG_KEEP_SCREEN_ON.
     */
    private fun setWindowFlag(activity: Activity, flag: Int, on: Boolean): Unit = safe(Unit) {
        if (on) activity.window.addFlags(flag) else activity.window.clearFlags(flag)
    }

    private fun notificationManager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    fun hasNotificationPolicyAccess(context: Context): Boolean = safe(false) {
        notificationManager(context)?.isNotificationPolicyAccessGranted == true
    }

    fun enableExamDoNotDisturb(context: Context): Unit = safe(Unit) {
        val nm = notificationManager(context) ?: return@safe
        // Changing the filter without policy access throws SecurityException, so the call stops
        // here and saves nothing.
        if (!nm.isNotificationPolicyAccessGranted) return@safe
        if (previousInterruptionFilter == null) previousInterruptionFilter = nm.currentInterruptionFilter
        // Alarms stay audible so the violation alert can still be heard.
        nm.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS)
    }

    fun restoreDoNotDisturb(context: Context): Unit = safe(Unit) {
        val previous = previousInterruptionFilter ?: return@safe
        // Cleared before the access check, so each saved filter is restored at most once, even if
        // access was revoked in the meantime.
        previousInterruptionFilter = null
        val nm = notificationManager(context) ?: return@safe
        if (nm.isNotificationPolicyAccessGranted) nm.setInterruptionFilter(previous)
    }

    fun canDrawOverlays(context: Context): Boolean = safe(false) { Settings.canDrawOverlays(context) }

    fun attachTopStatusBarShield(activity: Activity): Unit = safe(Unit) {
        if (shieldView != null || !canDrawOverlays(activity)) return@safe
        val appContext = activity.applicationContext
        val wm = appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val res = appContext.resources
        val id = res.getIdentifier("status_bar_height", "dimen", "android")
        // Uses the system's status bar height, or else 24 dp; at density 3.0 the fallback is 72
        // px.
        val height = if (id > 0) res.getDimensionPixelSize(id) else (24 * res.displayMetrics.density).toInt()
        // FLAG_NOT_FOCUSABLE leaves input focus with the activity, while the view, which stays
        // touchable, receives touches across the top strip.
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.MATCH_PARENT,
            height,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        ).apply { gravity = Gravity.TOP }
        // Built from the application context, so the overlay is not tied to this activity's
        // window; detach removes it through the same application WindowManager.
        val view = View(appContext)
        wm.addView(view, params)
        shieldView = view
    }

    fun detachTopStatusBarShield(activity: Activity): Unit = safe(Unit) {
        val view = shieldView ?: return@safe
        // Cleared first, so a later attach can add a new view even if removing this one fails.
        shieldView = null
        val wm = activity.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.removeViewImmediate(view)
    }

    private fun openSettings(context: Context, intent: Intent): Unit = safe(Unit) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun openWifiSettings(context: Context): Unit = openSettings(context, Intent(Settings.ACTION_WIFI_SETTINGS))

    fun openNotificationPolicySettings(context: Context): Unit =
        openSettings(context, Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))

    fun openOverlaySettings(context: Context): Unit = openSettings(
        context,
        Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:${context.packageName}"))
    )

    fun forceBringToFront(activity: Activity): Unit = safe(Unit) {
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        // moveTaskToFront needs the REORDER_TASKS permission; without it, safe absorbs the
        // SecurityException.
        am?.moveTaskToFront(activity.taskId, 0)
    }

    fun triggerViolationAlert(context: Context) {
        safe(Unit) {
            @Suppress("DEPRECATION")
            val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            // Waveform: 0 ms delay, 400 ms on, 200 ms off, 400 ms on; -1 means it does not repeat.
            vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
        }
        safe(Unit) {
            // Runs in its own safe block, so a vibrator failure never silences the tone. The 1000
            // ms alarm-stream tone is released 1200 ms later on the main looper, after it has
            // ended.
            val tone = ToneGenerator(AudioManager.STREAM_ALARM, 100)
            tone.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 1000)
            Handler(Looper.getMainLooper()).postDelayed({ tone.release() }, 1200)
        }
    }
}
