/*
 * Room access to SEB usage rows keyed by fingerprint, where an insert never overwrites an existing
 * row, so the first stored record stays.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SebUsageDao {

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIfAbsent(usage: SebUsageEntity)

    @Query("SELECT * FROM seb_document_usage WHERE sebFingerprint = :fingerprint LIMIT 1")
    suspend fun getByFingerprint(fingerprint: String): SebUsageEntity?
}
