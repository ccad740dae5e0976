/*
 * Forwards WebView load progress from 0 to 100 into a Compose int state and derives the loading
 * flag from it, so the screen recomposes while a page loads.
 */
package com.example.ui.screens

import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Mirrors page load progress and loading state into Compose state.
 */
internal class ExamBrowserWebChromeClient(
    private val loadProgress: MutableIntState,
    private val isLoading: MutableState<Boolean>
) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        loadProgress.intValue = newProgress
        // Any value below 100 counts as loading, and reaching 100 clears the flag.
        isLoading.value = newProgress < 100
    }
}
