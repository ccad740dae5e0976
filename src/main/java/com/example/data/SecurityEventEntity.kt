/*
 * Defines the Room table row for a logged security event; `id` is assigned by the database and the
 * timestamp defaults to creation time.
 */
package com.example.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "security_events")
data class SecurityEventEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val eventType: String,
    val severity: String,
    val message: String,
    val timestampMillis: Long = System.currentTimeMillis()
)
