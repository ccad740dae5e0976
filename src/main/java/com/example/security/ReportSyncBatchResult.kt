/*
 * Per-batch counts of report items sent, failed and skipped.
 */
package com.example.security

data class ReportSyncBatchResult(
    val sent: Int,
    val failed: Int,
    val skipped: Int
)
