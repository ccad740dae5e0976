package com.example.ui.screens

import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

/**
 * Tears down the WebView: stops loading, clears history, cache, form data, cookies and
 * web storage, then destroys it and drops the reference.
 */
internal fun DisposableEffectScope.ExamWebViewDisposable(
    webViewRef: MutableState<WebView?>
): DisposableEffectResult = onDispose {
    val wv = webViewRef.value
    if (wv != null) {
        try {
            wv.stopLoading()
            wv.clearHistory()
            wv.clearCache(true)
            wv.clearFormData()
            // Cookies and web storage are shared by all WebViews in the app, so this wipes them
            // for every one.
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
            WebStorage.getInstance().deleteAllData()
            // destroy comes last because the calls above need a live WebView; exceptions are
            // swallowed so the reference is still cleared.
            wv.destroy()
        } catch (_: Exception) { }
    }
    webViewRef.value = null
}
