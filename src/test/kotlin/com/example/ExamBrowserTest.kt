/*
 * Drives a started exam's WebView under Robolectric. The test checks the URL it loads and its
 * settings, then calls its WebViewClient directly to cover in-domain and off-domain navigation, a
 * failed load with a retry, a swallowed back press and the network dialog. loggedEvent reads the
 * recent security events from the repository. examRequest fakes a request for a given URL.
 */
package com.example

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import com.example.ui.AppDestination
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
import org.robolectric.Shadows.shadowOf

/**
 * A null severity matches any severity; only the first list the flow emits is checked, so callers
 * poll it inside advanceUntil.
 */
fun MainRule.loggedEvent(type: String, severity: String? = null) = runBlocking {
    activity.viewModel.repository.recentSecurityEvents.first().any { it.eventType == type && (severity == null || it.severity == severity) }
}

/**
 * Only the URL varies: every request is a main-frame GET with a gesture and no headers, and never
 * a redirect.
 */
fun examRequest(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

@RunWith(RobolectricTestRunner::class)
class ExamBrowserTest {
    @get:Rule(order = 0) val reset = ResetAppStateRule()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()
    private val fixture = ExamFixture()

    @After fun tearDown() = fixture.close()

    /**
     * Depth-first search of the view tree that returns the first WebView found, or null when there
     * is none.
     */
    private fun View.findWebView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.findWebView() }

    @Test
    fun examWebViewIsLockedDownAndKeepsToTheExamDomain() {
        fixture.connectWifi()
        fixture.startExam(rule)
        rule.waitForIdle()
        val webView = rule.activity.window.decorView.findWebView()!!
        val shadow = shadowOf(webView)
        val examUrl = fixture.stub.examUrl()
        assertEquals(examUrl, shadow.lastLoadedUrl)
        with(webView.settings) {
            // The custom user agent is appended after a space to the WebView's own string rather
            // than replacing it.
            assertTrue(userAgentString.endsWith(" " + rule.activity.viewModel.config.value.customUserAgent))
            assertTrue(javaScriptEnabled)
            assertFalse(allowFileAccess || allowContentAccess || allowFileAccessFromFileURLs || allowUniversalAccessFromFileURLs)
            assertFalse(supportMultipleWindows() || javaScriptCanOpenWindowsAutomatically || saveFormData)
        }

        val client = shadow.webViewClient
        // false lets the WebView load a path under the exam URL, while a different host is
        // intercepted (true) and must both show the blocked-navigation notice and log BLOCKED_URL.
        assertFalse(client.shouldOverrideUrlLoading(webView, examRequest("$examUrl/soal/2")))
        assertTrue(client.shouldOverrideUrlLoading(webView, examRequest("https://example.org/jawaban")))
        advanceUntil { rule.hasTextNode("Navigasi Ekstra Terblokir", substring = true) && rule.loggedEvent("BLOCKED_URL") }

        // A null error is passed; the main-frame failure alone must bring up the load-failed
        // screen and log a CRITICAL PAGE_LOAD_FAILED event.
        client.onReceivedError(webView, examRequest(examUrl), null)
        advanceUntil { rule.hasTextNode("Halaman Ujian Tidak Dapat Dimuat") && rule.loggedEvent("PAGE_LOAD_FAILED", "CRITICAL") }
        // Loading about:blank first means the later lastLoadedUrl check can only pass if the retry
        // button reloaded the exam URL.
        webView.loadUrl("about:blank")
        rule.onNodeWithText("Coba Muat Ulang").performClick()
        rule.waitForIdle()
        assertFalse(rule.hasTextNode("Halaman Ujian Tidak Dapat Dimuat"))
        assertEquals(examUrl, shadow.lastLoadedUrl)

        // Even with history available, a back press must not call goBack, finish the activity or
        // leave the exam screen.
        shadow.setCanGoBack(true)
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertEquals(0, shadow.goBackInvocations)
        assertFalse(rule.activity.isFinishing)
        assertEquals(AppDestination.ExamSession, rule.activity.viewModel.destination.value)

        // The Wi-Fi button opens the network dialog, and its close button removes it again.
        rule.onNodeWithTag("exam_wifi_button").performClick()
        rule.onNodeWithTag("exam_network_dialog").assertIsDisplayed()
        rule.onNodeWithTag("exam_network_close").performClick()
        rule.onNodeWithTag("exam_network_dialog").assertDoesNotExist()
    }
}
