/*
 * Holds one exam session's settings as an immutable value: its identity and target URL, lockdown
 * toggles, a violation threshold, imported SEB file details, password hashes, report and branding
 * endpoints, and a pending-violation record with its count and timestamp. Every property has a
 * default, so ExamConfig() with no arguments builds a complete configuration, and copy() with
 * named arguments changes single settings while leaving the original instance untouched.
 */
package com.example.model

/**
 * As a data class, two configs with equal property values are equal and share a hash code. Only
 * sebFileName, brandingLogoPath and brandingSplashPath are nullable, and each defaults to null.
 */
data class ExamConfig(
    val institutionName: String = "Sekolah Demo",
    val examTitle: String = "Ujian Berbasis Komputer",
    val examUrl: String = "",
    val examMode: ExamMode = ExamMode.OFFLINE_LAN,
    val strictDomainLock: Boolean = true,
    val customUserAgent: String = "ExamShield-Android/1.0",
    val ssidLockEnabled: Boolean = false,
    val allowedSsids: List<String> = emptyList(),
    val antiScreenshotEnabled: Boolean = true,
    val kioskLockTaskEnabled: Boolean = true,
    val blockCopyPaste: Boolean = true,
    val blockBackButton: Boolean = true,
    val violationAlarmEnabled: Boolean = true,
    val maxViolationsBeforeLock: Int = 3,
    val blockVirtualEnvironment: Boolean = false,
    val blockScreenMirroring: Boolean = false,
    val examDurationMinutes: Int = 0,
    val sebImported: Boolean = false,
    val sebFileName: String? = null,
    val sebExpiresAtMillis: Long = 0L,
    val sebExpiredNotice: Boolean = false,
    val exitPasswordHash: String = "",
    val entryPasswordHash: String = "",
    val reportApiUrl: String = "",
    val reportApiToken: String = "",
    val brandingApiUrl: String = "",
    val brandingVersion: Int = 0,
    val brandingLogoPath: String? = null,
    val brandingSplashPath: String? = null,
    val brandingFooterText: String = "",
    // Proctor Entry & Violation States
    val requiresProctorEntry: Boolean = false,
    val pendingViolationType: String = "",
    val pendingViolationSummary: String = "",
    val pendingViolationCount: Int = 0,
    val pendingViolationOccurredAtMillis: Long = 0L,
    val deviceId: String = ""
)
