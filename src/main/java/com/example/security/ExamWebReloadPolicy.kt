package com.example.security

import java.util.Locale

object ExamWebReloadPolicy {

    /** An http or https page with a host; about:blank, data: and chrome-error: pages are not. */
    fun isUsableExamWebUrl(url: String?): Boolean {
        val lower = url?.trim()?.lowercase(Locale.ROOT) ?: return false
        val rest = when {
            lower.startsWith("http://") -> lower.removePrefix("http://")
            lower.startsWith("https://") -> lower.removePrefix("https://")
            else -> return false
        }
        val host = rest.substringBefore('/').substringBefore('?').substringBefore('#').substringAfterLast('@')
        return host.isNotBlank() && !host.contains(' ')
    }

    fun resolveReloadTarget(currentWebUrl: String?, lastValidExamUrl: String, examUrl: String): String = when {
        isUsableExamWebUrl(currentWebUrl) -> currentWebUrl!!.trim()
        isUsableExamWebUrl(lastValidExamUrl) -> lastValidExamUrl.trim()
        else -> examUrl.trim()
    }

    /** Unusable URLs, and loads aborted or cancelled right after a manual reload, raise no curtain. */
    fun shouldIgnoreMainFrameError(
        failedUrl: String?,
        errorCode: Int,
        description: String?,
        recentlyReloaded: Boolean
    ): Boolean {
        if (!isUsableExamWebUrl(failedUrl)) return true
        val text = description.orEmpty()
        val abortedOrCancelled = text.contains("ERR_ABORTED", ignoreCase = true) ||
            text.contains("cancel", ignoreCase = true)
        return recentlyReloaded && abortedOrCancelled
    }

    /** 401 and 403 mean the server answered (as the ping treats them). */
    fun shouldShowErrorCurtainForHttpStatus(status: Int): Boolean =
        status in 400..599 && status != 401 && status != 403
}
