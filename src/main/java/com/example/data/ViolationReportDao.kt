/*
 * Declares the Room queries for a local queue of violation reports. Reports are inserted, then
 * read back in ascending unlock time while `synced` is 0. Each one is later either marked synced,
 * which clears its error, or given one more retry with its latest error. The pending count is
 * exposed as a `Flow` so observers see the queue shrink or grow.
 */
package com.example.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ViolationReportDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReport(report: ViolationReportEntity): Long

    @Query("SELECT COUNT(*) FROM violation_reports WHERE synced = 0")
    fun observePendingCount(): Flow<Int>

    @Query("SELECT * FROM violation_reports WHERE synced = 0 ORDER BY unlockedAtMillis ASC")
    suspend fun getPendingReports(): List<ViolationReportEntity>

    @Query("UPDATE violation_reports SET synced = 1, lastError = NULL WHERE id = :id")
    suspend fun markSynced(id: Long)

    @Query("UPDATE violation_reports SET retryCount = retryCount + 1, lastError = :error WHERE id = :id")
    suspend fun markRetryFailed(id: Long, error: String)

    /**
     * Fills in the URL and token only on unsynced rows whose `reportUrl` is the empty string;
     * synced rows and rows that already carry a URL keep their values.
     */
    @Query("UPDATE violation_reports SET reportUrl = :reportUrl, reportToken = :reportToken WHERE synced = 0 AND reportUrl = ''")
    suspend fun backfillMissingReportEndpoint(reportUrl: String, reportToken: String)

    @Query("DELETE FROM violation_reports")
    suspend fun clearAll()
}
