/*
 * Room implementation of SecurityEventDao over the security_events table. insertEvent writes one
 * row through a prebuilt insert adapter, and clearAll deletes every row; both run inside
 * performSuspending on the given RoomDatabase. observeRecentEvents returns a Flow from createFlow
 * that re-runs its query whenever Room marks security_events as changed. Each insert or clear
 * therefore reaches observers as a fresh, complete list.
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
class SecurityEventDao_Impl(
  __db: RoomDatabase,
) : SecurityEventDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfSecurityEventEntity: EntityInsertAdapter<SecurityEventEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfSecurityEventEntity = object : EntityInsertAdapter<SecurityEventEntity>() {
      // INSERT OR REPLACE makes an entity whose id already exists overwrite that row; nullif(?, 0)
      // binds id 0 as NULL, so a new entity with id 0 gets a database-assigned id.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `security_events` (`id`,`eventType`,`severity`,`message`,`timestampMillis`) VALUES (nullif(?, 0),?,?,?,?)"

      // Bind indexes 1 to 5 follow the column list in createQuery; reordering one requires
      // reordering the other.
      protected override fun bind(statement: SQLiteStatement, entity: SecurityEventEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.eventType)
        statement.bindText(3, entity.severity)
        statement.bindText(4, entity.message)
        statement.bindLong(5, entity.timestampMillis)
      }
    }
  }

  public override suspend fun insertEvent(event: SecurityEventEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfSecurityEventEntity.insert(_connection, event)
  }

  public override fun observeRecentEvents(): Flow<List<SecurityEventEntity>> {
    val _sql: String = "SELECT * FROM security_events ORDER BY timestampMillis DESC"
    return createFlow(__db, false, arrayOf("security_events")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because the query uses SELECT *; a missing column throws
        // here instead of filling the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEventType: Int = getColumnIndexOrThrow(_stmt, "eventType")
        val _columnIndexOfSeverity: Int = getColumnIndexOrThrow(_stmt, "severity")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfTimestampMillis: Int = getColumnIndexOrThrow(_stmt, "timestampMillis")
        // Rows arrive newest timestampMillis first; an empty table gives an empty list, never
        // null.
        val _result: MutableList<SecurityEventEntity> = mutableListOf()
        while (_stmt.step()) {
          _result.add(SecurityEventEntity(
            _stmt.getLong(_columnIndexOfId),
            _stmt.getText(_columnIndexOfEventType),
            _stmt.getText(_columnIndexOfSeverity),
            _stmt.getText(_columnIndexOfMessage),
            _stmt.getLong(_columnIndexOfTimestampMillis)
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAll() {
    val _sql: String = "DELETE FROM security_events"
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
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
