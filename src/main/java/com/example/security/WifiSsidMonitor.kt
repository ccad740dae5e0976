package com.example.security

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.example.model.NetworkSsidStatus
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class WifiSsidMonitor(context: Context) {

    private val appContext = context.applicationContext
    private val connectivityManager =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    private val wifiManager = appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
    private val locationManager =
        appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private val _status = MutableStateFlow(NetworkSsidStatus())
    val status: StateFlow<NetworkSsidStatus> = _status.asStateFlow()

    private var registered = false

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refresh()
        override fun onLost(network: Network) = refresh()
        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) = refresh()
    }

    fun startMonitoring() {
        refresh()
        if (registered || connectivityManager == null) return
        try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            registered = true
        } catch (_: RuntimeException) {
            registered = false
        }
    }

    fun stopMonitoring() {
        if (!registered || connectivityManager == null) return
        try {
            connectivityManager.unregisterNetworkCallback(networkCallback)
        } catch (_: RuntimeException) {
        } finally {
            registered = false
        }
    }

    fun refresh() {
        val caps = try {
            connectivityManager?.activeNetwork?.let { connectivityManager.getNetworkCapabilities(it) }
        } catch (_: RuntimeException) {
            null
        }
        val isConnected = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        val isWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        @Suppress("DEPRECATION")
        val rawSsid = if (isWifi) {
            try { wifiManager?.connectionInfo?.ssid } catch (_: RuntimeException) { null }
        } else null
        val ssid = rawSsid?.let { normalize(it) }?.takeIf { it.isNotEmpty() && it != UNKNOWN_SSID }
        val hasPermission = ContextCompat.checkSelfPermission(
            appContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val locationOn = try {
            locationManager?.let { LocationManagerCompat.isLocationEnabled(it) } == true
        } catch (_: RuntimeException) {
            false
        }
        _status.value = NetworkSsidStatus(isConnected, isWifi, ssid, hasPermission, locationOn)
    }

    companion object {
        private const val UNKNOWN_SSID = "<unknown ssid>"

        private fun normalize(ssid: String): String = ssid.replace("\"", "").trim()

        fun isSsidAllowed(ssid: String?, allowed: List<String>): Boolean {
            val current = ssid?.let { normalize(it) }?.takeIf { it.isNotEmpty() } ?: return false
            return allowed.any { normalize(it).equals(current, ignoreCase = true) }
        }
    }
}
