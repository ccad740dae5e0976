/*
 * Decides which WebView navigations may proceed under the current exam configuration and turns
 * page lifecycle and error callbacks into shared Compose state. Navigation checks read
 * latestConfig on every call, while the copy-paste setting and the fallback URL come from the
 * config fixed at construction. Page start and finish record the last usable exam URL and toggle
 * isLoading. Page finish also injects scripts when no load error is flagged. Main-frame network
 * and HTTP failures, and every SSL error, set hasPageLoadError, stop loading and report a URL and
 * reason through onPageLoadFailed.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.net.http.SslError
import android.os.SystemClock
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.model.ExamConfig
import com.example.security.ExamWebReloadPolicy
import com.example.security.UrlSecurityValidator

internal class ExamBrowserWebViewClient(
    private val latestConfig: State<ExamConfig>,
    private val blockedBannerUrl: MutableState<String?>,
    private val latestOnBlockedNavigation: State<(String) -> Unit>,
    private val lastValidExamUrl: MutableState<String>,
    private val hasPageLoadError: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val config: ExamConfig,
    private val onPageLoadFailed: (String, String) -> Unit,
    private val lastManualReloadAtMs: MutableState<Long>
) : WebViewClient() {

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // A null request yields an empty URL, which is still passed to the validator, and a null
        // request also counts as main frame.
        val targetUrl = request?.url?.toString().orEmpty()
        val isMainFrame = request?.isForMainFrame ?: true
        val activeCfg = latestConfig.value
        // Reads latestConfig rather than the constructor config, so a changed exam URL or
        // domain-lock setting applies without rebuilding the client.
        val allowed = UrlSecurityValidator.isNavigationAllowed(
            targetUrl,
            activeCfg.examUrl,
            activeCfg.strictDomainLock
        )
        if (!allowed) {
            // Blocked subframe loads are cancelled silently, and only top-level navigations show
            // the banner and notify the callback.
            if (isMainFrame) {
                blockedBannerUrl.value = targetUrl
                latestOnBlockedNavigation.value.invoke(targetUrl)
            }
            // Returning true stops the WebView from loading the URL, while returning false below
            // lets it proceed normally.
            return true
        }

        if (isMainFrame) {
            // Clear any previous blocked-navigation banner when navigation is allowed.
            blockedBannerUrl.value = null
        }
        return false
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (ExamWebReloadPolicy.isUsableExamWebUrl(url)) {
            // Only usable URLs are remembered and clear an earlier load error; other URLs still
            // mark the page as loading.
            lastValidExamUrl.value = url!!.trim()
            hasPageLoadError.value = false
        }
        isLoading.value = true
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        isLoading.value = false
        if (ExamWebReloadPolicy.isUsableExamWebUrl(url)) {
            lastValidExamUrl.value = url!!.trim()
        }

        // Prevent browser password manager obtrusive popups and autofill suggestions
        if (!hasPageLoadError.value && ExamWebReloadPolicy.isUsableExamWebUrl(url) && view != null) {
            val jsPrevent = """
                (function() {
                  try {
                    document.querySelectorAll('form').forEach(function(f) {
                      f.setAttribute('autocomplete', 'off');
                    });
                    document.querySelectorAll('input').forEach(function(el) {
                      if (el.type === 'password') {
                        el.setAttribute('autocomplete', 'new-password');
                      } else if (!el.getAttribute('autocomplete')) {
                        el.setAttribute('autocomplete', 'off');
                      }
                    });
                  } catch (e) {}
                })();
            """.trimIndent()
            view.evaluateJavascript(jsPrevent, null)
        }

        // Inject JavaScript to disable text selection and the context menu on the exam page if requested
        if (config.blockCopyPaste && !hasPageLoadError.value && ExamWebReloadPolicy.isUsableExamWebUrl(url) && view != null) {
            val jsDisableCopyPaste = """
                (function() {
                  var style = document.createElement('style');
                  style.innerHTML = '* { -webkit-user-select: none !important; user-select: none !important; -webkit-touch-callout: none !important; } input, textarea { -webkit-user-select: text !important; user-select: text !important; }';
                  document.head.appendChild(style);
                  document.addEventListener('contextmenu', function(e) { e.preventDefault(); });
                })();
            """.trimIndent()
            view.evaluateJavascript(jsDisableCopyPaste, null)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        if (request != null && request.isForMainFrame) {
            val failedUrl = request.url?.toString()
            val errorCode = error?.errorCode ?: -1
            val errorDescription = error?.description?.toString()
            // A main-frame error 1,200 ms after a manual reload counts as recent and is passed to
            // the ignore policy that way, while one at 1,600 ms does not.
            val recentlyReloaded = (SystemClock.elapsedRealtime() - lastManualReloadAtMs.value) < 1_500L
            if (ExamWebReloadPolicy.shouldIgnoreMainFrameError(
                    failedUrl,
                    errorCode,
                    errorDescription,
                    recentlyReloaded
                )
            ) {
                return
            }
            // Reports the failing URL, or the configured exam URL if it has none, with a default
            // reason when the error carries no description.
            hasPageLoadError.value = true
            isLoading.value = false
            onPageLoadFailed(
                failedUrl ?: config.examUrl,
                errorDescription ?: "ERR_CONNECTION"
            )
        }
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        // A missing response becomes status 0, which is handed to the policy like any other code.
        val status = errorResponse?.statusCode ?: 0
        if (request != null && request.isForMainFrame && ExamWebReloadPolicy.shouldShowErrorCurtainForHttpStatus(status)) {
            hasPageLoadError.value = true
            isLoading.value = false
            onPageLoadFailed(request.url?.toString() ?: config.examUrl, "HTTP $status")
        }
    }

    override fun onReceivedSslError(
        view: WebView?,
        handler: SslErrorHandler?,
        error: SslError?
    ) {
        // Every SSL error cancels the load whatever its frame and is reported as a page failure.
        handler?.cancel()
        hasPageLoadError.value = true
        isLoading.value = false
        onPageLoadFailed(error?.url ?: config.examUrl, "SSL_ERROR")
    }
}
