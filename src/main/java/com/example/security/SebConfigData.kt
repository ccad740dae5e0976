package com.example.security

import com.example.model.ExamMode

/**
 * Exam configuration read from a .seb file.
 */
data class SebConfigData(
    // ── Core exam metadata ────────────────────────────────────────────
    val startUrl: String,
    val hashedQuitPasswordHex: String?,
    val hashedEntryPasswordHex: String?,
    val examTitle: String?,
    val institutionName: String?,

    // ── Browser mode ──────────────────────────────────────────────────
    val examMode: ExamMode,
    val customUserAgent: String?,

    // ── Domain / URL policy ───────────────────────────────────────────
    val strictDomainLock: Boolean,

    // ── Network / SSID ────────────────────────────────────────────────
    val ssidLockEnabled: Boolean,
    val allowedSsids: List<String>,

    // ── Exam timer ────────────────────────────────────────────────────
    val examDurationMinutes: Int,

    // ── Security flags ────────────────────────────────────────────────
    val antiScreenshotEnabled: Boolean,
    val kioskLockTaskEnabled: Boolean,
    val blockCopyPaste: Boolean,
    val blockBackButton: Boolean,
    val violationAlarmEnabled: Boolean,
    val maxViolationsBeforeLock: Int,
    val blockVirtualEnvironment: Boolean = false,
    val blockScreenMirroring: Boolean = false,

    // ── Server reporting ──────────────────────────────────────────────
    val reportApiUrl: String?,
    val reportApiToken: String?,

    // ── Branding ──────────────────────────────────────────────────────
    // NULL = no branding URL configured.
    val brandingApiUrl: String? = null,

    // ── Signing ───────────────────────────────────────────────────────
    val issuerRole: String?,
    val sigAlg: String?,
    val signature: String?,

    // ── Expiration enforcement ────────────────────────────────────────
    // 0 means no explicit expiration was given.
    val explicitExpiresAtMillis: Long = 0L,

    // ── SEB fingerprint ───────────────────────────────────────────────
    val sebFingerprint: String = "",

    // ── Raw values ────────────────────────────────────────────────────
    // Unnormalized source values; by default derived from the parsed fields above.
    val rawExamModeCode: String = examMode.code,
    val rawStartUrl: String = startUrl,
    val rawSsidLock: Boolean = ssidLockEnabled,
    val rawAllowedSsids: String = allowedSsids.joinToString(",") { it.trim() },
    val rawReportApiUrl: String = reportApiUrl ?: "",
)
