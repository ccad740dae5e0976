package com.example.security

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.model.NetworkSsidStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(AndroidJUnit4::class)
class WifiSsidMonitorTest {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Test
    fun isSsidAllowedTrimsDropsQuotesAndIgnoresCase() {
        val allowed = listOf(" \"Lab-1\" ", "Lab2")
        assertTrue(WifiSsidMonitor.isSsidAllowed("lab-1", allowed))
        assertTrue(WifiSsidMonitor.isSsidAllowed("\"LAB2\"", allowed))
        assertFalse(WifiSsidMonitor.isSsidAllowed("Lab3", allowed))
        assertFalse(WifiSsidMonitor.isSsidAllowed(null, allowed))
        assertFalse(WifiSsidMonitor.isSsidAllowed(" ", listOf("")))
    }

    @Test
    fun refreshReadsWifiSsidPermissionAndLocation() {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"ExamLab\"")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(true)

        val monitor = WifiSsidMonitor(app)
        monitor.refresh()
        assertEquals(NetworkSsidStatus(true, true, "ExamLab", true, true), monitor.status.value)

        shadowOf(info).setSSID("<unknown ssid>")
        monitor.refresh()
        assertEquals(null, monitor.status.value.currentSsid)
    }

    @Test
    fun refreshWithoutNetworkIsDisconnected() {
        shadowOf(cm).setActiveNetworkInfo(null)
        val monitor = WifiSsidMonitor(app)
        monitor.refresh()
        assertFalse(monitor.status.value.isConnected)
        assertFalse(monitor.status.value.isWifi)
        assertEquals(null, monitor.status.value.currentSsid)
    }
}
