/*
 * Pairs a ready-to-show exit log line with its exit method and time.
 */
package com.example.model

data class LastExitRecord(
    val formattedLine: String,
    val method: ExitMethod,
    val timestampMillis: Long
)
