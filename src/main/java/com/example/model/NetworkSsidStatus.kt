/*
 * Holds connectivity, Wi-Fi SSID and location permission and service flags; the defaults describe
 * a disconnected state with no SSID.
 */
package com.example.model

data class NetworkSsidStatus(
    val isConnected: Boolean = false,
    val isWifi: Boolean = false,
    val currentSsid: String? = null,
    val hasLocationPermission: Boolean = false,
    val isLocationServiceEnabled: Boolean = false
)
