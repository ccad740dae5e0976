/*
 * Carries out the violation report queries on Room's connection. Inserts go through a prebuilt
 * adapter that binds the 18 entity properties to columns in one fixed order. Every other method
 * prepares its own statement, binds parameters by position, steps it and closes it in `finally`.
 * `getPendingReports` reads rows back by column name and rebuilds entities. `observePendingCount`
 * is tied to the `violation_reports` table, so writes made through the other methods lead to the
 * count being queried again. Writes run with the transaction flag set, while the pending-report
 * read runs read-only.
 */
package com.example.data

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
class ViolationReportDao_Impl(
  __db: RoomDatabase,
) : ViolationReportDao {
  /**
   * Database whose connections every method uses; `createFlow` also uses it to watch the table for
   * changes.
   */
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused for every `insertReport` call.
   */
  private val __insertAdapterOfViolationReportEntity: EntityInsertAdapter<ViolationReportEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfViolationReportEntity = object : EntityInsertAdapter<ViolationReportEntity>() {
      // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a fresh rowid. Any other id,
      // say 5, makes `INSERT OR REPLACE` overwrite row 5.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `violation_reports` (`id`,`reportUuid`,`studentId`,`examTitle`,`examMode`,`violationType`,`violationSummary`,`violationCount`,`occurredAtMillis`,`unlockedAtMillis`,`deviceId`,`deviceModel`,`appVersion`,`reportUrl`,`reportToken`,`synced`,`retryCount`,`lastError`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions must follow the column list in `createQuery`; shifting one index
      // writes values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: ViolationReportEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.reportUuid)
        statement.bindText(3, entity.studentId)
        statement.bindText(4, entity.examTitle)
        statement.bindText(5, entity.examMode)
        statement.bindText(6, entity.violationType)
        statement.bindText(7, entity.violationSummary)
        statement.bindLong(8, entity.violationCount.toLong())
        statement.bindLong(9, entity.occurredAtMillis)
        statement.bindLong(10, entity.unlockedAtMillis)
        statement.bindText(11, entity.deviceId)
        statement.bindText(12, entity.deviceModel)
        statement.bindText(13, entity.appVersion)
        statement.bindText(14, entity.reportUrl)
        statement.bindText(15, entity.reportToken)
        // SQLite has no boolean type, so `synced` is stored as 1 or 0, which matches the `synced =
        // 0` filters in the queries.
        val _tmp: Int = if (entity.synced) 1 else 0
        statement.bindLong(16, _tmp.toLong())
        statement.bindLong(17, entity.retryCount.toLong())
        // A null `lastError` is bound as SQL NULL rather than text; copying it into a local value
        // lets the null check smart-cast it.
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpLastError)
        }
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the rowid of the written row.
   */
  public override suspend fun insertReport(report: ViolationReportEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfViolationReportEntity.insertAndReturnId(_connection, report)
  }

  public override fun observePendingCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM violation_reports WHERE synced = 0"
    // The block re-runs whenever Room reports a change to `violation_reports`, and each result is
    // emitted on the flow.
    return createFlow(__db, false, arrayOf("violation_reports")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // `COUNT(*)` always produces one row; the 0 fallback covers a step that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getPendingReports(): List<ViolationReportEntity> {
    val _sql: String = "SELECT * FROM violation_reports WHERE synced = 0 ORDER BY unlockedAtMillis ASC"
    // Read-only and not wrapped in a transaction; the rows come back oldest `unlockedAtMillis`
    // first.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are located by name once before the loop, so the column order of `SELECT *` does
        // not matter; a missing column throws here instead of misreading data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfReportUuid: Int = getColumnIndexOrThrow(_stmt, "reportUuid")
        val _columnIndexOfStudentId: Int = getColumnIndexOrThrow(_stmt, "studentId")
        val _columnIndexOfExamTitle: Int = getColumnIndexOrThrow(_stmt, "examTitle")
        val _columnIndexOfExamMode: Int = getColumnIndexOrThrow(_stmt, "examMode")
        val _columnIndexOfViolationType: Int = getColumnIndexOrThrow(_stmt, "violationType")
        val _columnIndexOfViolationSummary: Int = getColumnIndexOrThrow(_stmt, "violationSummary")
        val _columnIndexOfViolationCount: Int = getColumnIndexOrThrow(_stmt, "violationCount")
        val _columnIndexOfOccurredAtMillis: Int = getColumnIndexOrThrow(_stmt, "occurredAtMillis")
        val _columnIndexOfUnlockedAtMillis: Int = getColumnIndexOrThrow(_stmt, "unlockedAtMillis")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfAppVersion: Int = getColumnIndexOrThrow(_stmt, "appVersion")
        val _columnIndexOfReportUrl: Int = getColumnIndexOrThrow(_stmt, "reportUrl")
        val _columnIndexOfReportToken: Int = getColumnIndexOrThrow(_stmt, "reportToken")
        val _columnIndexOfSynced: Int = getColumnIndexOrThrow(_stmt, "synced")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _result: MutableList<ViolationReportEntity> = mutableListOf()
        // Each step yields one row; with no pending rows the loop never runs and an empty list is
        // returned.
        while (_stmt.step()) {
          val _item: ViolationReportEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpReportUuid: String
          _tmpReportUuid = _stmt.getText(_columnIndexOfReportUuid)
          val _tmpStudentId: String
          _tmpStudentId = _stmt.getText(_columnIndexOfStudentId)
          val _tmpExamTitle: String
          _tmpExamTitle = _stmt.getText(_columnIndexOfExamTitle)
          val _tmpExamMode: String
          _tmpExamMode = _stmt.getText(_columnIndexOfExamMode)
          val _tmpViolationType: String
          _tmpViolationType = _stmt.getText(_columnIndexOfViolationType)
          val _tmpViolationSummary: String
          _tmpViolationSummary = _stmt.getText(_columnIndexOfViolationSummary)
          val _tmpViolationCount: Int
          // Stored as a 64-bit integer; `toInt()` keeps only the low 32 bits if a larger value was
          // written.
          _tmpViolationCount = _stmt.getLong(_columnIndexOfViolationCount).toInt()
          val _tmpOccurredAtMillis: Long
          _tmpOccurredAtMillis = _stmt.getLong(_columnIndexOfOccurredAtMillis)
          val _tmpUnlockedAtMillis: Long
          _tmpUnlockedAtMillis = _stmt.getLong(_columnIndexOfUnlockedAtMillis)
          val _tmpDeviceId: String
          _tmpDeviceId = _stmt.getText(_columnIndexOfDeviceId)
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpAppVersion: String
          _tmpAppVersion = _stmt.getText(_columnIndexOfAppVersion)
          val _tmpReportUrl: String
          _tmpReportUrl = _stmt.getText(_columnIndexOfReportUrl)
          val _tmpReportToken: String
          _tmpReportToken = _stmt.getText(_columnIndexOfReportToken)
          val _tmpSynced: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSynced).toInt()
          // Any nonzero value reads as synced, not only 1.
          _tmpSynced = _tmp != 0
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          // The column is nullable, so it is checked with `isNull` before `getText` is called.
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          // Arguments are positional and must stay in the entity constructor's parameter order.
          _item = ViolationReportEntity(_tmpId,_tmpReportUuid,_tmpStudentId,_tmpExamTitle,_tmpExamMode,_tmpViolationType,_tmpViolationSummary,_tmpViolationCount,_tmpOccurredAtMillis,_tmpUnlockedAtMillis,_tmpDeviceId,_tmpDeviceModel,_tmpAppVersion,_tmpReportUrl,_tmpReportToken,_tmpSynced,_tmpRetryCount,_tmpLastError)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets `synced` and clears `lastError` for that row; an id with no row updates nothing and
   * raises no error.
   */
  public override suspend fun markSynced(id: Long) {
    val _sql: String = "UPDATE violation_reports SET synced = 1, lastError = NULL WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markRetryFailed(id: Long, error: String) {
    // The increment happens in SQL, so there is no read-then-write in Kotlin; a row at
    // `retryCount` 2 becomes 3 and its `lastError` is replaced with `error`.
    val _sql: String = "UPDATE violation_reports SET retryCount = retryCount + 1, lastError = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, error)
        // The error text binds first and the id second, matching the placeholder order in `_sql`.
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun backfillMissingReportEndpoint(reportUrl: String, reportToken: String) {
    // Runs one UPDATE across all matching rows in a transaction, binding the URL first and the
    // token second.
    val _sql: String = "UPDATE violation_reports SET reportUrl = ?, reportToken = ? WHERE synced = 0 AND reportUrl = ''"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, reportUrl)
        _argIndex = 2
        _stmt.bindText(_argIndex, reportToken)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    // Removes every row, including unsynced ones that have not been reported yet.
    val _sql: String = "DELETE FROM violation_reports"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every column maps directly to a `Long`, `Int`, `Boolean` or
     * `String`.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
