/*
 * Shared fixture for the activity tests. It owns a WebAdminStub server, builds .seb files from a
 * default settings map, fakes a connected Wi-Fi network in Robolectric's shadows and drives the
 * gate UI. importAndPing runs waitForGate, trustStub, connectWifi and pickFile in that order, then
 * waits for a reachable server ping. startExam adds the start click and waits for the exam
 * session. ShadowHostNetwork sends Network lookups and connections to the JVM.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.example.stubs.WebAdminStub
import com.example.ui.AppDestination
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/**
 * Any compose test rule that hosts MainActivity, whatever its activity rule type.
 */
typealias MainRule = AndroidComposeTestRule<*, MainActivity>

/** The Web Admin stand-in, the network and the steps a student takes, shared by the job tests. */
class ExamFixture(val stub: WebAdminStub = WebAdminStub().start(0)) {
    // Lowercase hex with two digits per byte, used for the quit password hash in settings.
    fun sha256Hex(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    // Keys keep insertion order, and extra pairs overwrite any default with the same key, as
    // brandingApiUrl does in the branding test.
    fun settings(vararg extra: Pair<String, Any>): MutableMap<String, Any> = linkedMapOf<String, Any>(
        "startURL" to stub.examUrl(),
        "examTitle" to "Ujian Matematika",
        "institutionName" to "SMA Negeri Contoh",
        "examMode" to "OFFLINE_LAN",
        "ssidLockEnabled" to true,
        "allowedSSIDs" to listOf("LAB-UJIAN"),
        "hashedQuitPassword" to sha256Hex("keluar"),
        "reportApiUrl" to stub.reportUrl(),
        "reportApiToken" to stub.token(),
        "kioskLockTask" to false,
    ).apply { putAll(extra.toMap()) }

    // Written to a temp file removed when the JVM exits; password and otherKey go to the stub's
    // issueSeb unchanged.
    fun sebFile(settings: Map<String, Any> = settings(), password: String? = null, otherKey: Boolean = false): File =
        File.createTempFile("ujian", ".seb").apply { writeBytes(stub.issueSeb(settings, password, otherKey)); deleteOnExit() }

    /** The same call a confirmed key rotation makes: the stand-in's key becomes the active one. */
    fun trustStub(rule: MainRule) = runBlocking {
        rule.activity.viewModel.repository.updateActiveRsaPublicKeySpki(stub.publicKeySpkiBase64())
    }

    /** A connected Wi-Fi network with [ssid], announced the way the monitor reads it. */
    fun connectWifi(ssid: String = "LAB-UJIAN") {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val cm = app.getSystemService(ConnectivityManager::class.java)
        // Capabilities of a Wi-Fi transport with internet access.
        val caps = ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        }
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The SSID is set from its raw bytes.
        val info = WifiInfo.Builder().setSsid(ssid.toByteArray()).build()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        // Location permission is granted and location is switched on alongside the Wi-Fi info.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(true)
        // Attaches the Wi-Fi and internet capabilities to whatever network the manager now reports
        // as active.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    fun waitForGate(rule: MainRule) = advanceUntil { rule.activity.viewModel.destination.value == AppDestination.StudentGate }

    /** Opens [file] with the gate's document picker. */
    fun pickFile(rule: MainRule, file: File) {
        rule.onNodeWithTag("gate_open_seb").performScrollTo().performClick()
        val shadow = shadowOf(rule.activity)
        // The click starts an activity for result; the shadow answers that request with RESULT_OK
        // and a file Uri.
        val request = shadow.nextStartedActivityForResult
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        rule.waitForIdle()
    }

    /** Imports a stand-in .seb from the gate and waits until its exam server answers. */
    fun importAndPing(rule: MainRule, file: File = sebFile()) {
        waitForGate(rule)
        trustStub(rule)
        connectWifi()
        pickFile(rule, file)
        // Returns only once the view model's server ping state is Reachable, or fails after
        // advanceUntil's timeout.
        advanceUntil { rule.activity.viewModel.serverPingState.value is com.example.security.ServerPingState.Reachable }
    }

    fun startExam(rule: MainRule) {
        importAndPing(rule)
        rule.onNodeWithTag("gate_start_exam").performScrollTo().performClick()
        // Fails at once with the snackbar text if a snackbar appears, instead of waiting out the
        // whole timeout.
        advanceUntil { check(rule.activity.viewModel.snackbarMessage.value == null) { rule.activity.viewModel.snackbarMessage.value!! }
            rule.activity.viewModel.destination.value == AppDestination.ExamSession }
    }

    fun close() = stub.stop()
}

/**
 * The host's part: Robolectric's JVM has no Android DNS or URL stack behind a bound [android.net.Network],
 * so a network-bound lookup or connection goes through the JVM's own (loopback only in tests).
 */
@org.robolectric.annotation.Implements(android.net.Network::class)
class ShadowHostNetwork : org.robolectric.shadows.ShadowNetwork() {
    /**
     * Resolves the host with the JVM resolver.
     */
    @org.robolectric.annotation.Implementation
    protected fun getByName(host: String): java.net.InetAddress = java.net.InetAddress.getByName(host)

    /**
     * Opens the URL through the JVM's own URL stack.
     */
    @org.robolectric.annotation.Implementation
    protected fun openConnection(url: java.net.URL): java.net.URLConnection = url.openConnection()
}
