/*
 * Implements AuditDatabase on top of Room's open and validation hooks for the three audit tables.
 * On open, createOpenDelegate's object builds missing tables in createAllTables, or drops and
 * recreates them on a reset. onValidateSchema then compares each live table against the expected
 * column layout and rejects the first one that differs. The invalidation tracker and
 * clearAllTables work over the same three table names, so a new table must be added to every list
 * here and to the entity list on AuditDatabase. Each DAO getter builds its DAO lazily on first
 * call and reuses that one object afterwards.
 */
package com.example.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AuditDatabase_Impl : AuditDatabase() {
  /**
   * Each DAO field is a lazy holder, so its implementation is built only when its getter is first
   * called and is then reused. The shared database is passed in as this.
   */
  private val _securityEventDao: Lazy<SecurityEventDao> = lazy {
    SecurityEventDao_Impl(this)
  }

  private val _violationReportDao: Lazy<ViolationReportDao> = lazy {
    ViolationReportDao_Impl(this)
  }

  private val _sebUsageDao: Lazy<SebUsageDao> = lazy {
    SebUsageDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument matches the schema version 3 declared on AuditDatabase. The two hash
    // strings identify the expected schema, and one of them is also written into room_master_table
    // below. Change the schema only together with all three values.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(3, "af5bbc9dfc359339c3128abd2c7c1814", "07f75f3ae06c3b919ca592ced1fa61a4") {
      // Uses CREATE TABLE IF NOT EXISTS, so running it on a database that already has these tables
      // leaves their data untouched.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `security_events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `eventType` TEXT NOT NULL, `severity` TEXT NOT NULL, `message` TEXT NOT NULL, `timestampMillis` INTEGER NOT NULL)")
        // lastError is the only nullable column in this table. The synced flag is stored as an
        // INTEGER, and retryCount is an INTEGER column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `violation_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `reportUuid` TEXT NOT NULL, `studentId` TEXT NOT NULL, `examTitle` TEXT NOT NULL, `examMode` TEXT NOT NULL, `violationType` TEXT NOT NULL, `violationSummary` TEXT NOT NULL, `violationCount` INTEGER NOT NULL, `occurredAtMillis` INTEGER NOT NULL, `unlockedAtMillis` INTEGER NOT NULL, `deviceId` TEXT NOT NULL, `deviceModel` TEXT NOT NULL, `appVersion` TEXT NOT NULL, `reportUrl` TEXT NOT NULL, `reportToken` TEXT NOT NULL, `synced` INTEGER NOT NULL, `retryCount` INTEGER NOT NULL, `lastError` TEXT)")
        // sebFingerprint is the primary key, so two usage rows with the same fingerprint cannot
        // coexist. The table has no autoincrement id.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `seb_document_usage` (`sebFingerprint` TEXT NOT NULL, `fileName` TEXT NOT NULL, `firstOpenedAtMillis` INTEGER NOT NULL, `durationMinutes` INTEGER NOT NULL, `expiresAtMillis` INTEGER NOT NULL, PRIMARY KEY(`sebFingerprint`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one identity row, so running createAllTables again
        // overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af5bbc9dfc359339c3128abd2c7c1814')")
      }

      // Drops only the three entity tables and leaves room_master_table in place. Room calls this
      // when it resets the schema, such as under the destructive fallback that AuditDatabase
      // enables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `security_events`")
        connection.execSQL("DROP TABLE IF EXISTS `violation_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `seb_document_usage`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Registers the tracked tables on each open, so observers of these tables hear about later
        // writes.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Removes any full-text-search sync triggers before a migration runs. None of the tables
        // declared here are FTS tables.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares the expected and live schemas table by table, in the order security_events,
      // violation_reports, seb_document_usage. It returns at the first mismatch with an
      // Expected/Found message, so a bad first table hides any problems in the later ones.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsSecurityEvents: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, notNull, primary key position, default value
        // and origin. Position 1 marks the first primary key column, and 0 means the column is not
        // part of the key.
        _columnsSecurityEvents.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("eventType", TableInfo.Column("eventType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("severity", TableInfo.Column("severity", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("message", TableInfo.Column("message", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSecurityEvents.put("timestampMillis", TableInfo.Column("timestampMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSecurityEvents: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSecurityEvents: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSecurityEvents: TableInfo = TableInfo("security_events", _columnsSecurityEvents, _foreignKeysSecurityEvents, _indicesSecurityEvents)
        val _existingSecurityEvents: TableInfo = read(connection, "security_events")
        // TableInfo equality covers the table name, columns, foreign keys and indices. For
        // example, a live security_events table with a NOT NULL default or an extra index would
        // fail here.
        if (!_infoSecurityEvents.equals(_existingSecurityEvents)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |security_events(com.example.data.SecurityEventEntity).
              | Expected:
              |""".trimMargin() + _infoSecurityEvents + """
              |
              | Found:
              |""".trimMargin() + _existingSecurityEvents)
        }
        val _columnsViolationReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsViolationReports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("reportUuid", TableInfo.Column("reportUuid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("studentId", TableInfo.Column("studentId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("examTitle", TableInfo.Column("examTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("examMode", TableInfo.Column("examMode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("violationType", TableInfo.Column("violationType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("violationSummary", TableInfo.Column("violationSummary", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("violationCount", TableInfo.Column("violationCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("occurredAtMillis", TableInfo.Column("occurredAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("unlockedAtMillis", TableInfo.Column("unlockedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("appVersion", TableInfo.Column("appVersion", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("reportUrl", TableInfo.Column("reportUrl", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("reportToken", TableInfo.Column("reportToken", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("synced", TableInfo.Column("synced", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsViolationReports.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // notNull is false here to match the nullable lastError TEXT column that createAllTables
        // creates. If the two disagree, validation fails.
        _columnsViolationReports.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysViolationReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesViolationReports: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoViolationReports: TableInfo = TableInfo("violation_reports", _columnsViolationReports, _foreignKeysViolationReports, _indicesViolationReports)
        val _existingViolationReports: TableInfo = read(connection, "violation_reports")
        if (!_infoViolationReports.equals(_existingViolationReports)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |violation_reports(com.example.data.ViolationReportEntity).
              | Expected:
              |""".trimMargin() + _infoViolationReports + """
              |
              | Found:
              |""".trimMargin() + _existingViolationReports)
        }
        val _columnsSebDocumentUsage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // sebFingerprint has primary key position 1, matching the PRIMARY KEY clause on
        // seb_document_usage in createAllTables.
        _columnsSebDocumentUsage.put("sebFingerprint", TableInfo.Column("sebFingerprint", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSebDocumentUsage.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSebDocumentUsage.put("firstOpenedAtMillis", TableInfo.Column("firstOpenedAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSebDocumentUsage.put("durationMinutes", TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSebDocumentUsage.put("expiresAtMillis", TableInfo.Column("expiresAtMillis", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSebDocumentUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSebDocumentUsage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSebDocumentUsage: TableInfo = TableInfo("seb_document_usage", _columnsSebDocumentUsage, _foreignKeysSebDocumentUsage, _indicesSebDocumentUsage)
        val _existingSebDocumentUsage: TableInfo = read(connection, "seb_document_usage")
        // A failure here is reported only after the first two tables have already matched.
        if (!_infoSebDocumentUsage.equals(_existingSebDocumentUsage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |seb_document_usage(com.example.data.SebUsageEntity).
              | Expected:
              |""".trimMargin() + _infoSebDocumentUsage + """
              |
              | Found:
              |""".trimMargin() + _existingSebDocumentUsage)
        }
        // Reached only when all three tables match exactly. No message is attached.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because no table has an FTS shadow table and no database view is
    // declared. Only the three named tables are observed.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "security_events", "violation_reports", "seb_document_usage")
  }

  public override fun clearAllTables() {
    // The false argument reflects that no table declares foreign keys, so none need special
    // handling while clearing. The table list matches the one given to the invalidation tracker.
    super.performClear(false, "security_events", "violation_reports", "seb_document_usage")
  }

  /**
   * Maps each DAO interface to the type converter classes its implementation needs. Room checks
   * this before handing out a DAO.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(SecurityEventDao::class, SecurityEventDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ViolationReportDao::class, ViolationReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SebUsageDao::class, SebUsageDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set because no automatic migration specs are used.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations. Combined with version 3 and the destructive fallback, any
   * version change recreates the tables instead of migrating their rows.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each DAO getter returns the same instance every time it is called on this database object.
   */
  public override fun securityEventDao(): SecurityEventDao = _securityEventDao.value

  public override fun violationReportDao(): ViolationReportDao = _violationReportDao.value

  public override fun sebUsageDao(): SebUsageDao = _sebUsageDao.value
}
