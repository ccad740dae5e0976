/*
 * Implements SebUsageDao over a RoomDatabase with hand-bound SQL statements. The insert adapter is
 * built once in the constructor and reused by every insertIfAbsent call, binding the five entity
 * fields by position. Each read prepares a fresh statement and maps the single row column by
 * column into SebUsageEntity. The statement is closed even when mapping throws.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
class SebUsageDao_Impl(
  __db: RoomDatabase,
) : SebUsageDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSebUsageEntity: EntityInsertAdapter<SebUsageEntity>
  init {
    this.__db = __db
    // Placeholders 1 to 5 follow the column list order, so bind must keep the same order or values
    // land in the wrong columns.
    this.__insertAdapterOfSebUsageEntity = object : EntityInsertAdapter<SebUsageEntity>() {
      // OR IGNORE leaves an existing row with the same sebFingerprint untouched, so the first
      // firstOpenedAtMillis and expiresAtMillis stay in force.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `seb_document_usage` (`sebFingerprint`,`fileName`,`firstOpenedAtMillis`,`durationMinutes`,`expiresAtMillis`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SebUsageEntity) {
        statement.bindText(1, entity.sebFingerprint)
        statement.bindText(2, entity.fileName)
        statement.bindLong(3, entity.firstOpenedAtMillis)
        statement.bindLong(4, entity.durationMinutes.toLong())
        statement.bindLong(5, entity.expiresAtMillis)
      }
    }
  }

  /**
   * The flags ask for a writable connection inside a transaction.
   */
  public override suspend fun insertIfAbsent(usage: SebUsageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSebUsageEntity.insert(_connection, usage)
  }

  public override suspend fun getByFingerprint(fingerprint: String): SebUsageEntity? {
    val _sql: String = "SELECT * FROM seb_document_usage WHERE sebFingerprint = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, fingerprint)
        // Each lookup throws if the column is absent from the result instead of reading a wrong
        // index.
        val _columnIndexOfSebFingerprint: Int = getColumnIndexOrThrow(_stmt, "sebFingerprint")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfFirstOpenedAtMillis: Int = getColumnIndexOrThrow(_stmt, "firstOpenedAtMillis")
        val _columnIndexOfDurationMinutes: Int = getColumnIndexOrThrow(_stmt, "durationMinutes")
        val _columnIndexOfExpiresAtMillis: Int = getColumnIndexOrThrow(_stmt, "expiresAtMillis")
        val _result: SebUsageEntity?
        if (_stmt.step()) {
          val _tmpSebFingerprint: String
          _tmpSebFingerprint = _stmt.getText(_columnIndexOfSebFingerprint)
          val _tmpFileName: String
          _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          val _tmpFirstOpenedAtMillis: Long
          _tmpFirstOpenedAtMillis = _stmt.getLong(_columnIndexOfFirstOpenedAtMillis)
          val _tmpDurationMinutes: Int
          // The value is read as a 64-bit integer and narrowed with toInt to match the Int field.
          _tmpDurationMinutes = _stmt.getLong(_columnIndexOfDurationMinutes).toInt()
          val _tmpExpiresAtMillis: Long
          _tmpExpiresAtMillis = _stmt.getLong(_columnIndexOfExpiresAtMillis)
          _result = SebUsageEntity(_tmpSebFingerprint,_tmpFileName,_tmpFirstOpenedAtMillis,_tmpDurationMinutes,_tmpExpiresAtMillis)
        } else {
          // When no row matches the fingerprint, the result is null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
