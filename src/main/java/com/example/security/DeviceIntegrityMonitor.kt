/*
 * Keeps a StateFlow holding the latest DeviceIntegrityStatus, computed at construction and again
 * on every refresh. startMonitoring refreshes and registers a display listener on the main looper,
 * so any display being added, removed or changed re-runs the full inspection; stopMonitoring
 * unregisters it.
 */
package com.example.security

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceIntegrityMonitor(context: Context) {

    private val appContext = context.applicationContext
    private val displayManager =
        appContext.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager

    /**
     * A synchronous first inspection gives collectors a value before startMonitoring is called.
     */
    private val _status = MutableStateFlow(DeviceIntegrityDetector.inspect(appContext))
    val status: StateFlow<DeviceIntegrityStatus> = _status.asStateFlow()

    private var registered = false

    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) = refresh()
        override fun onDisplayRemoved(displayId: Int) = refresh()
        override fun onDisplayChanged(displayId: Int) = refresh()
    }

    fun startMonitoring() {
        refresh()
        // Repeated starts still refresh but register the listener only once.
        if (registered || displayManager == null) return
        try {
            displayManager.registerDisplayListener(displayListener, Handler(Looper.getMainLooper()))
            registered = true
        } catch (_: Exception) {
            registered = false
        }
    }

    fun stopMonitoring() {
        if (!registered || displayManager == null) return
        try {
            displayManager.unregisterDisplayListener(displayListener)
        } catch (_: Exception) {

        } finally {
            // Cleared in finally so a later start can register again even after a failed
            // unregister.
            registered = false
        }
    }

    fun refresh() {
        // Runs the whole inspection, file reads included, on the calling thread.
        _status.value = DeviceIntegrityDetector.inspect(appContext)
    }
}
