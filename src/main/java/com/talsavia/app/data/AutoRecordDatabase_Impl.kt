/*
 * Builds and checks the SQLite schema behind AutoRecordDatabase. The schema has three tables:
 * recording sessions, their audio segments and their interruptions, with both child tables tied to
 * a session by a cascading foreign key. When Room opens the database it uses the delegate from
 * createOpenDelegate, which creates the tables on a fresh file, turns on foreign key enforcement
 * on every open, and compares each table's live definition with the expected one. The same three
 * table names also feed the invalidation tracker and clearAllTables, so a new table must be added
 * there as well as in createAllTables, dropAllTables and onValidateSchema. The one DAO is created
 * lazily and then shared.
 */
package com.talsavia.app.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST"])
public class AutoRecordDatabase_Impl : AutoRecordDatabase() {
  /**
   * Created on the first dao() call and reused afterwards; lazy's default mode is synchronized, so
   * concurrent first calls still get one instance.
   */
  private val _autoRecordDao: Lazy<AutoRecordDao> = lazy {
    AutoRecordDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // 4 is the schema version; the first string is the same identity hash that createAllTables
    // writes into room_master_table, so the two must stay equal.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(4, "1b2a5e982f816f8edb121e810f7861b7", "c72c10e6edf41358a0dbe746f333e5de") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // stoppedAtEpochMs and the two battery columns are the only nullable columns here, and
        // these NOT NULL choices must match the notNull flags in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_sessions` (`id` TEXT NOT NULL, `ownerUserId` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `stoppedAtEpochMs` INTEGER, `startBatteryPercent` INTEGER, `stopBatteryPercent` INTEGER, `timezone` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Once foreign keys are on, each segment must reference an existing session, and deleting
        // a session deletes its segments through ON DELETE CASCADE.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `audio_segments` (`id` TEXT NOT NULL, `ownerUserId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `windowIndex` INTEGER NOT NULL, `segmentIndex` INTEGER NOT NULL, `recordedAtEpochMs` INTEGER NOT NULL, `originalWindowDurationMs` INTEGER NOT NULL, `durationMs` INTEGER NOT NULL, `byteSize` INTEGER NOT NULL, `filePath` TEXT, `status` TEXT NOT NULL, `retryCount` INTEGER NOT NULL, `serverTranscriptionId` TEXT, `transcription` TEXT, `lastError` TEXT, `createdAtEpochMs` INTEGER NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `recording_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // These indexes must match the Index entries built in onValidateSchema by name, column and
        // ASC order, or validation fails.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audio_segments_sessionId` ON `audio_segments` (`sessionId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audio_segments_status` ON `audio_segments` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_audio_segments_recordedAtEpochMs` ON `audio_segments` (`recordedAtEpochMs`)")
        // Interruptions cascade-delete with their session in the same way as audio segments.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `recording_interruptions` (`id` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `startedAtEpochMs` INTEGER NOT NULL, `endedAtEpochMs` INTEGER, `reason` TEXT NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`sessionId`) REFERENCES `recording_sessions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_recording_interruptions_sessionId` ON `recording_interruptions` (`sessionId`)")
        // room_master_table is Room's own bookkeeping table; row id 42 holds the identity hash,
        // and INSERT OR REPLACE overwrites that row rather than adding a second one.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '1b2a5e982f816f8edb121e810f7861b7')")
      }

      // Only the three entity tables are dropped and room_master_table stays; recording_sessions
      // goes first, and with foreign keys on SQLite's implicit delete on drop cascades into the
      // child tables.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `recording_sessions`")
        connection.execSQL("DROP TABLE IF EXISTS `audio_segments`")
        connection.execSQL("DROP TABLE IF EXISTS `recording_interruptions`")
      }

      // Nothing extra runs after table creation beyond createAllTables itself.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Sets up the invalidation tracker on this connection, so writes to the three tracked
        // tables can be reported to observers.
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Drops any FTS sync triggers before migration SQL runs.
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Checks the three tables in order and returns on the first mismatch, so a failure report
      // names only one table even if several differ; each expected TableInfo is compared by equals
      // with what read() finds, covering columns, foreign keys and indexes.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsRecordingSessions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // Arguments are name, SQL type, notNull, primary key position (1 for the first key column,
        // 0 when not in the key), default value and the definition's origin.
        _columnsRecordingSessions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSessions.put("ownerUserId", TableInfo.Column("ownerUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSessions.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // false marks a nullable column, matching stoppedAtEpochMs having no NOT NULL in
        // createAllTables.
        _columnsRecordingSessions.put("stoppedAtEpochMs", TableInfo.Column("stoppedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSessions.put("startBatteryPercent", TableInfo.Column("startBatteryPercent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSessions.put("stopBatteryPercent", TableInfo.Column("stopBatteryPercent", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingSessions.put("timezone", TableInfo.Column("timezone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // recording_sessions is the parent table, so it expects no foreign keys and no indexes.
        val _foreignKeysRecordingSessions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesRecordingSessions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoRecordingSessions: TableInfo = TableInfo("recording_sessions", _columnsRecordingSessions, _foreignKeysRecordingSessions, _indicesRecordingSessions)
        val _existingRecordingSessions: TableInfo = read(connection, "recording_sessions")
        // The failure message puts the expected definition before the found one, using TableInfo's
        // string form.
        if (!_infoRecordingSessions.equals(_existingRecordingSessions)) {
          return ValidationResult(false, """
              |recording_sessions(com.talsavia.app.data.RecordingSessionEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingSessions + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingSessions)
        }
        val _columnsAudioSegments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsAudioSegments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("ownerUserId", TableInfo.Column("ownerUserId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("windowIndex", TableInfo.Column("windowIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("segmentIndex", TableInfo.Column("segmentIndex", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("recordedAtEpochMs", TableInfo.Column("recordedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("originalWindowDurationMs", TableInfo.Column("originalWindowDurationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("durationMs", TableInfo.Column("durationMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("byteSize", TableInfo.Column("byteSize", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("filePath", TableInfo.Column("filePath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("retryCount", TableInfo.Column("retryCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("serverTranscriptionId", TableInfo.Column("serverTranscriptionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("transcription", TableInfo.Column("transcription", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAudioSegments.put("createdAtEpochMs", TableInfo.Column("createdAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAudioSegments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // Arguments run referenced table, onDelete, onUpdate, child columns, parent columns; so
        // CASCADE here is the delete rule and NO ACTION the update rule from the CREATE TABLE
        // statement.
        _foreignKeysAudioSegments.add(TableInfo.ForeignKey("recording_sessions", "CASCADE", "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesAudioSegments: MutableSet<TableInfo.Index> = mutableSetOf()
        // false means non-unique; the name, column list and ASC order must equal what SQLite
        // reports for the index made in createAllTables.
        _indicesAudioSegments.add(TableInfo.Index("index_audio_segments_sessionId", false, listOf("sessionId"), listOf("ASC")))
        _indicesAudioSegments.add(TableInfo.Index("index_audio_segments_status", false, listOf("status"), listOf("ASC")))
        _indicesAudioSegments.add(TableInfo.Index("index_audio_segments_recordedAtEpochMs", false, listOf("recordedAtEpochMs"), listOf("ASC")))
        val _infoAudioSegments: TableInfo = TableInfo("audio_segments", _columnsAudioSegments, _foreignKeysAudioSegments, _indicesAudioSegments)
        val _existingAudioSegments: TableInfo = read(connection, "audio_segments")
        if (!_infoAudioSegments.equals(_existingAudioSegments)) {
          return ValidationResult(false, """
              |audio_segments(com.talsavia.app.data.AudioSegmentEntity).
              | Expected:
              |""".trimMargin() + _infoAudioSegments + """
              |
              | Found:
              |""".trimMargin() + _existingAudioSegments)
        }
        val _columnsRecordingInterruptions: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRecordingInterruptions.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingInterruptions.put("sessionId", TableInfo.Column("sessionId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingInterruptions.put("startedAtEpochMs", TableInfo.Column("startedAtEpochMs", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingInterruptions.put("endedAtEpochMs", TableInfo.Column("endedAtEpochMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRecordingInterruptions.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRecordingInterruptions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysRecordingInterruptions.add(TableInfo.ForeignKey("recording_sessions", "CASCADE", "NO ACTION", listOf("sessionId"), listOf("id")))
        val _indicesRecordingInterruptions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesRecordingInterruptions.add(TableInfo.Index("index_recording_interruptions_sessionId", false, listOf("sessionId"), listOf("ASC")))
        val _infoRecordingInterruptions: TableInfo = TableInfo("recording_interruptions", _columnsRecordingInterruptions, _foreignKeysRecordingInterruptions, _indicesRecordingInterruptions)
        val _existingRecordingInterruptions: TableInfo = read(connection, "recording_interruptions")
        if (!_infoRecordingInterruptions.equals(_existingRecordingInterruptions)) {
          return ValidationResult(false, """
              |recording_interruptions(com.talsavia.app.data.RecordingInterruptionEntity).
              | Expected:
              |""".trimMargin() + _infoRecordingInterruptions + """
              |
              | Found:
              |""".trimMargin() + _existingRecordingInterruptions)
        }
        // Reached only when all three tables matched; the message is null because there is nothing
        // to report.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Both maps are empty because there are no FTS shadow tables and no views, so only the three
    // named tables are watched.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "recording_sessions", "audio_segments", "recording_interruptions")
  }

  public override fun clearAllTables() {
    // true tells performClear the schema has foreign keys, which both child tables do; the parent
    // table is listed first.
    super.performClear(true, "recording_sessions", "audio_segments", "recording_interruptions")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // AutoRecordDao_Impl reports the converter classes its own code needs, keyed here under the
    // DAO interface.
    _typeConvertersMap.put(AutoRecordDao::class, AutoRecordDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Empty, like the list from createAutoMigrations: no automatic migrations are declared for this
   * schema.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily created DAO instance.
   */
  public override fun dao(): AutoRecordDao = _autoRecordDao.value
}
