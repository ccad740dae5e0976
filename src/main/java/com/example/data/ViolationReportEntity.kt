/*
 * Holds one exam violation report: the student, the exam and its mode, what happened and when, the
 * device, and where the report is sent.
 */
package com.example.data

/**
 * A new report starts unsynced, with id 0, zero retries and no error.
 */
data class ViolationReportEntity(
    val id: Long = 0,
    val reportUuid: String,
    val studentId: String,
    val examTitle: String,
    val examMode: String,
    val violationType: String,
    val violationSummary: String,
    val violationCount: Int,
    val occurredAtMillis: Long,
    val unlockedAtMillis: Long,
    val deviceId: String,
    val deviceModel: String,
    val appVersion: String,
    val reportUrl: String,
    val reportToken: String,
    val synced: Boolean = false,
    val retryCount: Int = 0,
    val lastError: String? = null
)
