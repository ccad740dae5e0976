/*
 * Keeps one shared Room database for audit data, holding security events, violation reports and
 * document usage records, and exposes a DAO for each table. Every caller should obtain it through
 * getInstance, which builds the database on first use and then returns that same object.
 */
package com.example.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [SecurityEventEntity::class, ViolationReportEntity::class, SebUsageEntity::class],
    version = 3,
    exportSchema = false
)
abstract class AuditDatabase : RoomDatabase() {
    abstract fun securityEventDao(): SecurityEventDao
    abstract fun violationReportDao(): ViolationReportDao
    abstract fun sebUsageDao(): SebUsageDao

    companion object {
        @Volatile
        private var INSTANCE: AuditDatabase? = null

        /**
         * Checks INSTANCE once without the lock for speed, then again inside it, so two threads
         * racing on first use still build only one database. Any schema version change wipes and
         * recreates the tables, because no migrations are supplied.
         */
        fun getInstance(context: Context): AuditDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AuditDatabase::class.java,
                    "examshield_audit.db"
                )
                    .fallbackToDestructiveMigration(true)
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
