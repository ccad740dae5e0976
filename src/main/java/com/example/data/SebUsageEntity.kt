/*
 * Holds one row per SEB document, keyed by fingerprint, with its first-open time, duration in
 * minutes and expiry.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "seb_document_usage")
data class SebUsageEntity(
    @PrimaryKey
    val sebFingerprint: String,
    val fileName: String,
    val firstOpenedAtMillis: Long,
    val durationMinutes: Int,
    val expiresAtMillis: Long,
)
