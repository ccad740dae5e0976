/*
 * Validates exam URLs and filters navigation targets for the exam browser. isNavigationAllowed
 * lets relative and a few special URLs through, checks the scheme, and under the domain lock
 * compares hosts. Both the target and the base host go through normalizeDomainHost, after the base
 * URL is completed by normalizeUrl.
 */
package com.example.security

import android.net.Uri
import java.util.Locale

/**
 * Centralized URL validation for the exam browser.
 * http & https only.
 */
object UrlSecurityValidator {

    fun normalizeUrl(raw: String): String {
        var url = raw.trim()
        if (url.isEmpty()) return ""
        if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            url = "https://$url"
        }
        return url
    }

    /**
     * Requires an explicit http or https scheme and a non-empty host without spaces. A bare
     * "exam.school.id" fails, so it must be passed through normalizeUrl first.
     */
    fun isValidExamUrl(raw: String): Boolean {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return false
        val parsed = try {
            Uri.parse(trimmed)
        } catch (e: Exception) {
            return false
        }
        val scheme = parsed.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "http" && scheme != "https") return false
        val host = parsed.host?.trim() ?: ""
        return host.isNotEmpty() && !host.contains(" ")
    }

    /**
     * Subdomain diizinkan untuk domain ujian.
     * Hanya awalan www. yang dinormalisasi. Host berbeda ditolak.
     */
    fun isNavigationAllowed(
        targetUrl: String,
        examBaseUrl: String,
        strictDomainLock: Boolean
    ): Boolean {
        val trimmed = targetUrl.trim()
        if (trimmed.isEmpty()) return false
        val lower = trimmed.lowercase(Locale.ROOT)

        // These pass before any scheme or host check, even when the domain lock is on.
        if (lower == "about:blank" || lower.startsWith("javascript:") || lower.startsWith("blob:")) {
            return true
        }

        // Relative paths, queries and fragments stay on the current page's host, so no host
        // comparison is made. A leading "//" is excluded because it names a host.
        if (trimmed.startsWith("/") && !trimmed.startsWith("//")) return true
        if (trimmed.startsWith("?") || trimmed.startsWith("#")) return true

        val effectiveUrl = if (trimmed.startsWith("//")) "https:$trimmed" else trimmed

        val targetUri = try {
            Uri.parse(effectiveUrl)
        } catch (e: Exception) {
            return false
        }

        val scheme = targetUri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "http" && scheme != "https") return false

        if (!strictDomainLock) return true

        val targetHost = normalizeDomainHost(targetUri.host) ?: return false
        val normalizedBase = normalizeUrl(examBaseUrl)
        val baseHost = try {
            normalizeDomainHost(Uri.parse(normalizedBase).host)
        } catch (e: Exception) {
            null
        } ?: return false

        return targetHost == baseHost || targetHost.endsWith(".$baseHost")
    }

    private fun normalizeDomainHost(rawHost: String?): String? {
        var host = rawHost?.trim()?.lowercase(Locale.ROOT)?.trimEnd('.') ?: ""
        if (host.isEmpty()) return null
        if (host.startsWith("www.") && host.length > 4) {
            host = host.removePrefix("www.")
        }
        return host
    }
}
