/*
 * Room access to the security event log: insert an event, observe all events newest first, or
 * delete them all.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SecurityEventDao {
    /**
     * An event whose primary key already exists overwrites the stored row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertEvent(event: SecurityEventEntity)

    @Query("SELECT * FROM security_events ORDER BY timestampMillis DESC")
    fun observeRecentEvents(): Flow<List<SecurityEventEntity>>

    @Query("DELETE FROM security_events")
    suspend fun clearAll()
}
