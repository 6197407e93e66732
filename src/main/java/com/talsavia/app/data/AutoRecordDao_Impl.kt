/*
 * Persists recording sessions, their interruptions and the audio segments cut from them in three
 * SQLite tables, and reads them back as entity objects or as Flows that re-query on change. Writes
 * go through prebuilt insert and update adapters or through hand-bound UPDATE and DELETE
 * statements, each run inside a read-write transaction by performSuspending. One-shot reads run
 * read-only without a transaction. Observed reads are wrapped by createFlow with the table names
 * whose changes should trigger a fresh query. Segment status crosses the database boundary as text
 * through the shared DbConverters instance, in both directions.
 */
package com.talsavia.app.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Implements AutoRecordDao on top of one RoomDatabase handed in at construction. Every method
 * borrows a connection from that database per call and keeps no per-call state in fields. The
 * adapters and the converter instance are built once in init and reused by every call. Each
 * prepared statement is closed in a finally block, so a failed bind or step still releases it.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION")
public class AutoRecordDao_Impl(
  __db: RoomDatabase,
) : AutoRecordDao {
  /**
   * Database every read, write and observed query runs against; the adapters below do not hold it
   * and receive a connection per call instead.
   */
  private val __db: RoomDatabase

  /**
   * Adapter for insertSession; its statement replaces on conflict, so inserting an existing
   * session id overwrites that row instead of failing.
   */
  private val __insertAdapterOfRecordingSessionEntity: EntityInsertAdapter<RecordingSessionEntity>

  /**
   * Adapter for insertInterruption; its statement aborts on conflict, so a duplicate interruption
   * id throws instead of overwriting, unlike sessions and segments.
   */
  private val __insertAdapterOfRecordingInterruptionEntity:
      EntityInsertAdapter<RecordingInterruptionEntity>

  /**
   * Adapter for insertSegment; replaces on conflict, so re-inserting a segment with an existing id
   * rewrites all sixteen columns from the entity.
   */
  private val __insertAdapterOfAudioSegmentEntity: EntityInsertAdapter<AudioSegmentEntity>

  /**
   * Adapter behind updateSegment; it rewrites every column of the row whose id matches the
   * entity's id.
   */
  private val __updateAdapterOfAudioSegmentEntity: EntityDeleteOrUpdateAdapter<AudioSegmentEntity>

  /**
   * Converts SegmentStatus to and from the text stored in the status column; each bind uses
   * fromStatus and each row read uses toStatus, so both sides must agree on the spelling.
   */
  private val __dbConverters: DbConverters = DbConverters()
  init {
    this.__db = __db
    // Column order in the INSERT text and the bind indexes 1 to 7 below must stay in step; adding
    // a column to one without the other shifts every later value into the wrong column.
    this.__insertAdapterOfRecordingSessionEntity = object :
        EntityInsertAdapter<RecordingSessionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `recording_sessions` (`id`,`ownerUserId`,`startedAtEpochMs`,`stoppedAtEpochMs`,`startBatteryPercent`,`stopBatteryPercent`,`timezone`) VALUES (?,?,?,?,?,?,?)"

      // Nullable fields are checked one by one: null becomes an SQL NULL and anything else is
      // bound as a long, because SQLiteStatement has no nullable bind.
      protected override fun bind(statement: SQLiteStatement, entity: RecordingSessionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerUserId)
        statement.bindLong(3, entity.startedAtEpochMs)
        // A session still running has no stop time, so index 4 holds NULL until stopSession fills
        // it in.
        val _tmpStoppedAtEpochMs: Long? = entity.stoppedAtEpochMs
        if (_tmpStoppedAtEpochMs == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpStoppedAtEpochMs)
        }
        // Battery percentages are Int in the entity but stored through bindLong; reads convert
        // them back with toInt.
        val _tmpStartBatteryPercent: Int? = entity.startBatteryPercent
        if (_tmpStartBatteryPercent == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpStartBatteryPercent.toLong())
        }
        val _tmpStopBatteryPercent: Int? = entity.stopBatteryPercent
        if (_tmpStopBatteryPercent == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpStopBatteryPercent.toLong())
        }
        statement.bindText(7, entity.timezone)
      }
    }
    // Built with OR ABORT, so a second interruption carrying an id already in the table raises a
    // constraint error and the insert call fails.
    this.__insertAdapterOfRecordingInterruptionEntity = object :
        EntityInsertAdapter<RecordingInterruptionEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `recording_interruptions` (`id`,`sessionId`,`startedAtEpochMs`,`endedAtEpochMs`,`reason`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement,
          entity: RecordingInterruptionEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.sessionId)
        statement.bindLong(3, entity.startedAtEpochMs)
        // An open interruption has a null end time; closeOpenInterruptions later selects rows by
        // exactly this NULL.
        val _tmpEndedAtEpochMs: Long? = entity.endedAtEpochMs
        if (_tmpEndedAtEpochMs == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpEndedAtEpochMs)
        }
        statement.bindText(5, entity.reason)
      }
    }
    // Segment insert binds sixteen values in the column order listed in the statement text; the
    // update adapter below repeats the same order and adds a seventeenth value for the WHERE
    // clause.
    this.__insertAdapterOfAudioSegmentEntity = object : EntityInsertAdapter<AudioSegmentEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `audio_segments` (`id`,`ownerUserId`,`sessionId`,`windowIndex`,`segmentIndex`,`recordedAtEpochMs`,`originalWindowDurationMs`,`durationMs`,`byteSize`,`filePath`,`status`,`retryCount`,`serverTranscriptionId`,`transcription`,`lastError`,`createdAtEpochMs`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: AudioSegmentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerUserId)
        statement.bindText(3, entity.sessionId)
        statement.bindLong(4, entity.windowIndex.toLong())
        statement.bindLong(5, entity.segmentIndex.toLong())
        statement.bindLong(6, entity.recordedAtEpochMs)
        statement.bindLong(7, entity.originalWindowDurationMs)
        statement.bindLong(8, entity.durationMs)
        statement.bindLong(9, entity.byteSize)
        // A segment row may lack a file path; markUploaded sets it to NULL after upload, and
        // segmentFilePaths skips such rows.
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFilePath)
        }
        // Status is stored as the converter's text form; the pending queries compare this column
        // against literal names such as PENDING and RETRYING, so the converter output must match
        // those literals.
        val _tmp: String = __dbConverters.fromStatus(entity.status)
        statement.bindText(11, _tmp)
        statement.bindLong(12, entity.retryCount.toLong())
        val _tmpServerTranscriptionId: String? = entity.serverTranscriptionId
        if (_tmpServerTranscriptionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpServerTranscriptionId)
        }
        val _tmpTranscription: String? = entity.transcription
        if (_tmpTranscription == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTranscription)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastError)
        }
        statement.bindLong(16, entity.createdAtEpochMs)
      }
    }
    // Update adapter keyed by primary key: if no row has the entity's id the statement changes
    // nothing and raises no error.
    this.__updateAdapterOfAudioSegmentEntity = object :
        EntityDeleteOrUpdateAdapter<AudioSegmentEntity>() {
      // OR ABORT means a constraint failure during the update, such as changing id to one already
      // taken, aborts the statement and rolls back its changes.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `audio_segments` SET `id` = ?,`ownerUserId` = ?,`sessionId` = ?,`windowIndex` = ?,`segmentIndex` = ?,`recordedAtEpochMs` = ?,`originalWindowDurationMs` = ?,`durationMs` = ?,`byteSize` = ?,`filePath` = ?,`status` = ?,`retryCount` = ?,`serverTranscriptionId` = ?,`transcription` = ?,`lastError` = ?,`createdAtEpochMs` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: AudioSegmentEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.ownerUserId)
        statement.bindText(3, entity.sessionId)
        statement.bindLong(4, entity.windowIndex.toLong())
        statement.bindLong(5, entity.segmentIndex.toLong())
        statement.bindLong(6, entity.recordedAtEpochMs)
        statement.bindLong(7, entity.originalWindowDurationMs)
        statement.bindLong(8, entity.durationMs)
        statement.bindLong(9, entity.byteSize)
        val _tmpFilePath: String? = entity.filePath
        if (_tmpFilePath == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpFilePath)
        }
        val _tmp: String = __dbConverters.fromStatus(entity.status)
        statement.bindText(11, _tmp)
        statement.bindLong(12, entity.retryCount.toLong())
        val _tmpServerTranscriptionId: String? = entity.serverTranscriptionId
        if (_tmpServerTranscriptionId == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpServerTranscriptionId)
        }
        val _tmpTranscription: String? = entity.transcription
        if (_tmpTranscription == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTranscription)
        }
        val _tmpLastError: String? = entity.lastError
        if (_tmpLastError == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpLastError)
        }
        statement.bindLong(16, entity.createdAtEpochMs)
        // Index 17 binds the id again for WHERE id = ?; index 1 also writes id, so the key stays
        // the same unless the entity's id itself differs from the stored row.
        statement.bindText(17, entity.id)
      }
    }
  }

  /**
   * Runs the session insert in a read-write transaction; the false and true arguments ask
   * performSuspending for a writable connection and a transaction.
   */
  public override suspend fun insertSession(session: RecordingSessionEntity):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingSessionEntity.insert(_connection, session)
  }

  /**
   * Same write path as insertSession, but a duplicate id throws out of this suspend call because
   * of the OR ABORT insert.
   */
  public override suspend fun insertInterruption(interruption: RecordingInterruptionEntity):
      Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfRecordingInterruptionEntity.insert(_connection, interruption)
  }

  /**
   * Inserts or overwrites one segment; callers can use it as an upsert because of the OR REPLACE
   * statement.
   */
  public override suspend fun insertSegment(segment: AudioSegmentEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAudioSegmentEntity.insert(_connection, segment)
  }

  /**
   * Delegates to the update adapter's handle, which binds the entity and runs the keyed UPDATE;
   * the row count it produces is not passed back to the caller.
   */
  public override suspend fun updateSegment(segment: AudioSegmentEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfAudioSegmentEntity.handle(_connection, segment)
  }

  /**
   * Lists every interruption belonging to sessions of the given owner, oldest first. Interruptions
   * carry no owner column, so ownership is found by joining to recording_sessions on sessionId.
   */
  public override fun observeInterruptions(owner: String):
      Flow<List<RecordingInterruptionEntity>> {
    // INNER JOIN drops any interruption whose sessionId has no matching session, so such rows
    // never appear here even though they may exist in the table.
    val _sql: String =
        "SELECT i.* FROM recording_interruptions i INNER JOIN recording_sessions s ON s.id = i.sessionId WHERE s.ownerUserId = ? ORDER BY i.startedAtEpochMs ASC"
    // Both tables are passed as triggers because the result depends on each: a new interruption or
    // a change to a session's owner must both re-run the query and emit a new list.
    return createFlow(__db, false, arrayOf("recording_interruptions", "recording_sessions")) {
        _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Column positions are looked up by name once per query run rather than per row; a missing
        // column throws immediately instead of reading the wrong field.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfEndedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "endedAtEpochMs")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _result: MutableList<RecordingInterruptionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingInterruptionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          // endedAtEpochMs is the only nullable column here; isNull is checked first because
          // getLong on a NULL would yield a number rather than null.
          val _tmpEndedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfEndedAtEpochMs)) {
            _tmpEndedAtEpochMs = null
          } else {
            _tmpEndedAtEpochMs = _stmt.getLong(_columnIndexOfEndedAtEpochMs)
          }
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          _item =
              RecordingInterruptionEntity(_tmpId,_tmpSessionId,_tmpStartedAtEpochMs,_tmpEndedAtEpochMs,_tmpReason)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits the owner's sessions newest first and re-emits whenever recording_sessions changes; an
   * owner with no sessions gets an empty list, not null.
   */
  public override fun observeSessions(owner: String): Flow<List<RecordingSessionEntity>> {
    val _sql: String =
        "SELECT * FROM recording_sessions WHERE ownerUserId = ? ORDER BY startedAtEpochMs DESC"
    // Only recording_sessions is watched, so changes to segments or interruptions do not cause a
    // new emission of this list.
    return createFlow(__db, false, arrayOf("recording_sessions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfStoppedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "stoppedAtEpochMs")
        val _columnIndexOfStartBatteryPercent: Int =
            getColumnIndexOrThrow(_stmt, "startBatteryPercent")
        val _columnIndexOfStopBatteryPercent: Int =
            getColumnIndexOrThrow(_stmt, "stopBatteryPercent")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _result: MutableList<RecordingSessionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: RecordingSessionEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          // Stop time and both battery values may be NULL for sessions still running or recorded
          // without a battery reading; each is tested with isNull before reading.
          val _tmpStoppedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStoppedAtEpochMs)) {
            _tmpStoppedAtEpochMs = null
          } else {
            _tmpStoppedAtEpochMs = _stmt.getLong(_columnIndexOfStoppedAtEpochMs)
          }
          val _tmpStartBatteryPercent: Int?
          if (_stmt.isNull(_columnIndexOfStartBatteryPercent)) {
            _tmpStartBatteryPercent = null
          } else {
            _tmpStartBatteryPercent = _stmt.getLong(_columnIndexOfStartBatteryPercent).toInt()
          }
          val _tmpStopBatteryPercent: Int?
          if (_stmt.isNull(_columnIndexOfStopBatteryPercent)) {
            _tmpStopBatteryPercent = null
          } else {
            _tmpStopBatteryPercent = _stmt.getLong(_columnIndexOfStopBatteryPercent).toInt()
          }
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          _item =
              RecordingSessionEntity(_tmpId,_tmpOwnerUserId,_tmpStartedAtEpochMs,_tmpStoppedAtEpochMs,_tmpStartBatteryPercent,_tmpStopBatteryPercent,_tmpTimezone)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one session by primary key; returns null when no row matches. Runs with a read-only
   * flag and no transaction, as every one-shot read in this class does.
   */
  public override suspend fun session(sessionId: String): RecordingSessionEntity? {
    val _sql: String = "SELECT * FROM recording_sessions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfStartedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "startedAtEpochMs")
        val _columnIndexOfStoppedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "stoppedAtEpochMs")
        val _columnIndexOfStartBatteryPercent: Int =
            getColumnIndexOrThrow(_stmt, "startBatteryPercent")
        val _columnIndexOfStopBatteryPercent: Int =
            getColumnIndexOrThrow(_stmt, "stopBatteryPercent")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _result: RecordingSessionEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpStartedAtEpochMs: Long
          _tmpStartedAtEpochMs = _stmt.getLong(_columnIndexOfStartedAtEpochMs)
          val _tmpStoppedAtEpochMs: Long?
          if (_stmt.isNull(_columnIndexOfStoppedAtEpochMs)) {
            _tmpStoppedAtEpochMs = null
          } else {
            _tmpStoppedAtEpochMs = _stmt.getLong(_columnIndexOfStoppedAtEpochMs)
          }
          val _tmpStartBatteryPercent: Int?
          if (_stmt.isNull(_columnIndexOfStartBatteryPercent)) {
            _tmpStartBatteryPercent = null
          } else {
            _tmpStartBatteryPercent = _stmt.getLong(_columnIndexOfStartBatteryPercent).toInt()
          }
          val _tmpStopBatteryPercent: Int?
          if (_stmt.isNull(_columnIndexOfStopBatteryPercent)) {
            _tmpStopBatteryPercent = null
          } else {
            _tmpStopBatteryPercent = _stmt.getLong(_columnIndexOfStopBatteryPercent).toInt()
          }
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          _result =
              RecordingSessionEntity(_tmpId,_tmpOwnerUserId,_tmpStartedAtEpochMs,_tmpStoppedAtEpochMs,_tmpStartBatteryPercent,_tmpStopBatteryPercent,_tmpTimezone)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every segment of one session regardless of owner or status. The query has no ORDER BY,
   * so SQLite may return rows in any order and callers needing window or segment order must sort.
   */
  public override suspend fun segmentsForSession(sessionId: String): List<AudioSegmentEntity> {
    val _sql: String = "SELECT * FROM audio_segments WHERE sessionId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, sessionId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfWindowIndex: Int = getColumnIndexOrThrow(_stmt, "windowIndex")
        val _columnIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "segmentIndex")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfOriginalWindowDurationMs: Int =
            getColumnIndexOrThrow(_stmt, "originalWindowDurationMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfServerTranscriptionId: Int =
            getColumnIndexOrThrow(_stmt, "serverTranscriptionId")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _result: MutableList<AudioSegmentEntity> = mutableListOf()
        // Each step moves to the next row; the loop ends when step returns false, giving an empty
        // list for a session with no segments.
        while (_stmt.step()) {
          val _item: AudioSegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpWindowIndex: Int
          _tmpWindowIndex = _stmt.getLong(_columnIndexOfWindowIndex).toInt()
          val _tmpSegmentIndex: Int
          _tmpSegmentIndex = _stmt.getLong(_columnIndexOfSegmentIndex).toInt()
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpOriginalWindowDurationMs: Long
          _tmpOriginalWindowDurationMs = _stmt.getLong(_columnIndexOfOriginalWindowDurationMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          // Status is read as raw text and then passed through the converter; a stored value the
          // converter cannot map would fail inside toStatus and end the whole query.
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SegmentStatus
          _tmpStatus = __dbConverters.toStatus(_tmp)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpServerTranscriptionId: String?
          if (_stmt.isNull(_columnIndexOfServerTranscriptionId)) {
            _tmpServerTranscriptionId = null
          } else {
            _tmpServerTranscriptionId = _stmt.getText(_columnIndexOfServerTranscriptionId)
          }
          val _tmpTranscription: String?
          if (_stmt.isNull(_columnIndexOfTranscription)) {
            _tmpTranscription = null
          } else {
            _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          _item =
              AudioSegmentEntity(_tmpId,_tmpOwnerUserId,_tmpSessionId,_tmpWindowIndex,_tmpSegmentIndex,_tmpRecordedAtEpochMs,_tmpOriginalWindowDurationMs,_tmpDurationMs,_tmpByteSize,_tmpFilePath,_tmpStatus,_tmpRetryCount,_tmpServerTranscriptionId,_tmpTranscription,_tmpLastError,_tmpCreatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of the owner's segments, newest recording time first; segments sharing a
   * recordedAtEpochMs are ordered by segmentIndex, highest first.
   */
  public override fun observeSegments(owner: String): Flow<List<AudioSegmentEntity>> {
    val _sql: String =
        "SELECT * FROM audio_segments WHERE ownerUserId = ? ORDER BY recordedAtEpochMs DESC, segmentIndex DESC"
    return createFlow(__db, false, arrayOf("audio_segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfWindowIndex: Int = getColumnIndexOrThrow(_stmt, "windowIndex")
        val _columnIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "segmentIndex")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfOriginalWindowDurationMs: Int =
            getColumnIndexOrThrow(_stmt, "originalWindowDurationMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfServerTranscriptionId: Int =
            getColumnIndexOrThrow(_stmt, "serverTranscriptionId")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _result: MutableList<AudioSegmentEntity> = mutableListOf()
        // Rows are turned into entities in query order, so the emitted list keeps the DESC
        // ordering from the SQL.
        while (_stmt.step()) {
          val _item: AudioSegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpWindowIndex: Int
          _tmpWindowIndex = _stmt.getLong(_columnIndexOfWindowIndex).toInt()
          val _tmpSegmentIndex: Int
          _tmpSegmentIndex = _stmt.getLong(_columnIndexOfSegmentIndex).toInt()
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpOriginalWindowDurationMs: Long
          _tmpOriginalWindowDurationMs = _stmt.getLong(_columnIndexOfOriginalWindowDurationMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SegmentStatus
          _tmpStatus = __dbConverters.toStatus(_tmp)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpServerTranscriptionId: String?
          if (_stmt.isNull(_columnIndexOfServerTranscriptionId)) {
            _tmpServerTranscriptionId = null
          } else {
            _tmpServerTranscriptionId = _stmt.getText(_columnIndexOfServerTranscriptionId)
          }
          val _tmpTranscription: String?
          if (_stmt.isNull(_columnIndexOfTranscription)) {
            _tmpTranscription = null
          } else {
            _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          _item =
              AudioSegmentEntity(_tmpId,_tmpOwnerUserId,_tmpSessionId,_tmpWindowIndex,_tmpSegmentIndex,_tmpRecordedAtEpochMs,_tmpOriginalWindowDurationMs,_tmpDurationMs,_tmpByteSize,_tmpFilePath,_tmpStatus,_tmpRetryCount,_tmpServerTranscriptionId,_tmpTranscription,_tmpLastError,_tmpCreatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit of the owner's segments waiting for upload, oldest recording first. Only
   * PENDING and RETRYING rows qualify; segments in FAILED, UPLOADING, PROCESSING or UPLOADED
   * states are left out.
   */
  public override suspend fun pendingSegments(owner: String, limit: Int): List<AudioSegmentEntity> {
    // Ascending recordedAtEpochMs lets the oldest audio go first; with limit 2 and pending
    // segments recorded at 100, 300 and 200 ms, the result holds those at 100 and 200.
    val _sql: String =
        "SELECT * FROM audio_segments WHERE ownerUserId = ? AND status IN ('PENDING', 'RETRYING') ORDER BY recordedAtEpochMs ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        // The limit is bound as a parameter; SQLite treats a negative LIMIT as no limit and LIMIT
        // 0 returns no rows.
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfWindowIndex: Int = getColumnIndexOrThrow(_stmt, "windowIndex")
        val _columnIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "segmentIndex")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfOriginalWindowDurationMs: Int =
            getColumnIndexOrThrow(_stmt, "originalWindowDurationMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfServerTranscriptionId: Int =
            getColumnIndexOrThrow(_stmt, "serverTranscriptionId")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _result: MutableList<AudioSegmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AudioSegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpWindowIndex: Int
          _tmpWindowIndex = _stmt.getLong(_columnIndexOfWindowIndex).toInt()
          val _tmpSegmentIndex: Int
          _tmpSegmentIndex = _stmt.getLong(_columnIndexOfSegmentIndex).toInt()
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpOriginalWindowDurationMs: Long
          _tmpOriginalWindowDurationMs = _stmt.getLong(_columnIndexOfOriginalWindowDurationMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SegmentStatus
          _tmpStatus = __dbConverters.toStatus(_tmp)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpServerTranscriptionId: String?
          if (_stmt.isNull(_columnIndexOfServerTranscriptionId)) {
            _tmpServerTranscriptionId = null
          } else {
            _tmpServerTranscriptionId = _stmt.getText(_columnIndexOfServerTranscriptionId)
          }
          val _tmpTranscription: String?
          if (_stmt.isNull(_columnIndexOfTranscription)) {
            _tmpTranscription = null
          } else {
            _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          _item =
              AudioSegmentEntity(_tmpId,_tmpOwnerUserId,_tmpSessionId,_tmpWindowIndex,_tmpSegmentIndex,_tmpRecordedAtEpochMs,_tmpOriginalWindowDurationMs,_tmpDurationMs,_tmpByteSize,_tmpFilePath,_tmpStatus,_tmpRetryCount,_tmpServerTranscriptionId,_tmpTranscription,_tmpLastError,_tmpCreatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Answers whether the owner has any segment in PENDING or RETRYING, using the same status set as
   * pendingSegments, so a true answer means pendingSegments with a positive limit returns at least
   * one row.
   */
  public override suspend fun hasPendingSegments(owner: String): Boolean {
    // EXISTS stops at the first matching row and always yields one row holding 0 or 1, which is
    // cheaper than counting.
    val _sql: String =
        "SELECT EXISTS(SELECT 1 FROM audio_segments WHERE ownerUserId = ? AND status IN ('PENDING', 'RETRYING'))"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Boolean
        // The value is read as a long, narrowed to Int and compared to zero; a row holding 1 gives
        // true, 0 gives false, and the no-row branch falls back to false.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp != 0
        } else {
          _result = false
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same selection as pendingSegments narrowed to one session, also oldest first and capped by
   * limit.
   */
  public override suspend fun pendingSegmentsForSession(
    owner: String,
    sessionId: String,
    limit: Int,
  ): List<AudioSegmentEntity> {
    // Owner and session are both checked, so a session id belonging to another owner returns an
    // empty list rather than that owner's segments.
    val _sql: String =
        "SELECT * FROM audio_segments WHERE ownerUserId = ? AND sessionId = ? AND status IN ('PENDING', 'RETRYING') ORDER BY recordedAtEpochMs ASC LIMIT ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Bind order follows the placeholders in the SQL: owner at 1, sessionId at 2, limit at 3.
        _stmt.bindText(_argIndex, owner)
        _argIndex = 2
        _stmt.bindText(_argIndex, sessionId)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfWindowIndex: Int = getColumnIndexOrThrow(_stmt, "windowIndex")
        val _columnIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "segmentIndex")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfOriginalWindowDurationMs: Int =
            getColumnIndexOrThrow(_stmt, "originalWindowDurationMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfServerTranscriptionId: Int =
            getColumnIndexOrThrow(_stmt, "serverTranscriptionId")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        val _result: MutableList<AudioSegmentEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AudioSegmentEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpWindowIndex: Int
          _tmpWindowIndex = _stmt.getLong(_columnIndexOfWindowIndex).toInt()
          val _tmpSegmentIndex: Int
          _tmpSegmentIndex = _stmt.getLong(_columnIndexOfSegmentIndex).toInt()
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpOriginalWindowDurationMs: Long
          _tmpOriginalWindowDurationMs = _stmt.getLong(_columnIndexOfOriginalWindowDurationMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SegmentStatus
          _tmpStatus = __dbConverters.toStatus(_tmp)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpServerTranscriptionId: String?
          if (_stmt.isNull(_columnIndexOfServerTranscriptionId)) {
            _tmpServerTranscriptionId = null
          } else {
            _tmpServerTranscriptionId = _stmt.getText(_columnIndexOfServerTranscriptionId)
          }
          val _tmpTranscription: String?
          if (_stmt.isNull(_columnIndexOfTranscription)) {
            _tmpTranscription = null
          } else {
            _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          _item =
              AudioSegmentEntity(_tmpId,_tmpOwnerUserId,_tmpSessionId,_tmpWindowIndex,_tmpSegmentIndex,_tmpRecordedAtEpochMs,_tmpOriginalWindowDurationMs,_tmpDurationMs,_tmpByteSize,_tmpFilePath,_tmpStatus,_tmpRetryCount,_tmpServerTranscriptionId,_tmpTranscription,_tmpLastError,_tmpCreatedAtEpochMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fetches one segment by primary key, or null when the id is unknown; unlike the list queries it
   * has no owner filter.
   */
  public override suspend fun segment(id: String): AudioSegmentEntity? {
    val _sql: String = "SELECT * FROM audio_segments WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfOwnerUserId: Int = getColumnIndexOrThrow(_stmt, "ownerUserId")
        val _columnIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
        val _columnIndexOfWindowIndex: Int = getColumnIndexOrThrow(_stmt, "windowIndex")
        val _columnIndexOfSegmentIndex: Int = getColumnIndexOrThrow(_stmt, "segmentIndex")
        val _columnIndexOfRecordedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "recordedAtEpochMs")
        val _columnIndexOfOriginalWindowDurationMs: Int =
            getColumnIndexOrThrow(_stmt, "originalWindowDurationMs")
        val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
        val _columnIndexOfByteSize: Int = getColumnIndexOrThrow(_stmt, "byteSize")
        val _columnIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfRetryCount: Int = getColumnIndexOrThrow(_stmt, "retryCount")
        val _columnIndexOfServerTranscriptionId: Int =
            getColumnIndexOrThrow(_stmt, "serverTranscriptionId")
        val _columnIndexOfTranscription: Int = getColumnIndexOrThrow(_stmt, "transcription")
        val _columnIndexOfLastError: Int = getColumnIndexOrThrow(_stmt, "lastError")
        val _columnIndexOfCreatedAtEpochMs: Int = getColumnIndexOrThrow(_stmt, "createdAtEpochMs")
        // The primary-key match allows at most one row, so one step is enough to decide between an
        // entity and null.
        val _result: AudioSegmentEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpOwnerUserId: String
          _tmpOwnerUserId = _stmt.getText(_columnIndexOfOwnerUserId)
          val _tmpSessionId: String
          _tmpSessionId = _stmt.getText(_columnIndexOfSessionId)
          val _tmpWindowIndex: Int
          _tmpWindowIndex = _stmt.getLong(_columnIndexOfWindowIndex).toInt()
          val _tmpSegmentIndex: Int
          _tmpSegmentIndex = _stmt.getLong(_columnIndexOfSegmentIndex).toInt()
          val _tmpRecordedAtEpochMs: Long
          _tmpRecordedAtEpochMs = _stmt.getLong(_columnIndexOfRecordedAtEpochMs)
          val _tmpOriginalWindowDurationMs: Long
          _tmpOriginalWindowDurationMs = _stmt.getLong(_columnIndexOfOriginalWindowDurationMs)
          val _tmpDurationMs: Long
          _tmpDurationMs = _stmt.getLong(_columnIndexOfDurationMs)
          val _tmpByteSize: Long
          _tmpByteSize = _stmt.getLong(_columnIndexOfByteSize)
          val _tmpFilePath: String?
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfStatus)
          val _tmpStatus: SegmentStatus
          _tmpStatus = __dbConverters.toStatus(_tmp)
          val _tmpRetryCount: Int
          _tmpRetryCount = _stmt.getLong(_columnIndexOfRetryCount).toInt()
          val _tmpServerTranscriptionId: String?
          if (_stmt.isNull(_columnIndexOfServerTranscriptionId)) {
            _tmpServerTranscriptionId = null
          } else {
            _tmpServerTranscriptionId = _stmt.getText(_columnIndexOfServerTranscriptionId)
          }
          val _tmpTranscription: String?
          if (_stmt.isNull(_columnIndexOfTranscription)) {
            _tmpTranscription = null
          } else {
            _tmpTranscription = _stmt.getText(_columnIndexOfTranscription)
          }
          val _tmpLastError: String?
          if (_stmt.isNull(_columnIndexOfLastError)) {
            _tmpLastError = null
          } else {
            _tmpLastError = _stmt.getText(_columnIndexOfLastError)
          }
          val _tmpCreatedAtEpochMs: Long
          _tmpCreatedAtEpochMs = _stmt.getLong(_columnIndexOfCreatedAtEpochMs)
          _result =
              AudioSegmentEntity(_tmpId,_tmpOwnerUserId,_tmpSessionId,_tmpWindowIndex,_tmpSegmentIndex,_tmpRecordedAtEpochMs,_tmpOriginalWindowDurationMs,_tmpDurationMs,_tmpByteSize,_tmpFilePath,_tmpStatus,_tmpRetryCount,_tmpServerTranscriptionId,_tmpTranscription,_tmpLastError,_tmpCreatedAtEpochMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums byteSize over the owner's segments not yet uploaded. The status set here is wider than
   * pendingSegments: FAILED and UPLOADING rows still count as they still occupy storage. With rows
   * of 1000 bytes PENDING, 2500 FAILED and 4000 UPLOADED, the result is 3500.
   */
  public override suspend fun pendingBytes(owner: String): Long {
    // COALESCE turns the NULL that SUM gives over zero rows into 0, so an owner with nothing
    // outstanding gets 0 instead of a null read.
    val _sql: String =
        "SELECT COALESCE(SUM(byteSize), 0) FROM audio_segments WHERE ownerUserId = ? AND status IN ('PENDING', 'RETRYING', 'FAILED', 'UPLOADING')"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        val _result: Long
        // An aggregate without GROUP BY yields one row, so step succeeds and column 0 holds the
        // total; the 0L branch covers a step that returns no row.
        if (_stmt.step()) {
          _result = _stmt.getLong(0)
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live storage summary for the owner: total bytes and row count over the same four statuses as
   * pendingBytes, re-emitted on every change to audio_segments.
   */
  public override fun observeStorageSummary(owner: String): Flow<StorageSummary> {
    // The leading newline and indentation inside the SQL text are whitespace only and do not
    // change the query.
    val _sql: String =
        "\n" +
            "        SELECT COALESCE(SUM(byteSize), 0) AS pendingBytes,\n" +
            "               COUNT(*) AS pendingCount\n" +
            "        FROM audio_segments\n" +
            "        WHERE ownerUserId = ? AND status IN ('PENDING', 'RETRYING', 'FAILED', 'UPLOADING')\n" +
            "        "
    // The not-in-transaction flag and the single watched table match observeSegments, so both
    // Flows refresh on the same writes.
    return createFlow(__db, false, arrayOf("audio_segments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, owner)
        // Columns are taken by fixed position because the SELECT lists exactly pendingBytes then
        // pendingCount; reordering the SELECT requires changing these indexes.
        val _columnIndexOfPendingBytes: Int = 0
        val _columnIndexOfPendingCount: Int = 1
        val _result: StorageSummary
        if (_stmt.step()) {
          val _tmpPendingBytes: Long
          _tmpPendingBytes = _stmt.getLong(_columnIndexOfPendingBytes)
          val _tmpPendingCount: Int
          // COUNT is read as a long and narrowed to Int for StorageSummary; with no matching rows
          // both values are 0, not an empty result.
          _tmpPendingCount = _stmt.getLong(_columnIndexOfPendingCount).toInt()
          _result = StorageSummary(_tmpPendingBytes,_tmpPendingCount)
        } else {
          // Reached only if the aggregate produced no row; error throws IllegalStateException,
          // which ends the Flow with that exception.
          error("The query result was empty, but expected a single row to return a NON-NULL object of type 'com.talsavia.app.`data`.StorageSummary'.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects every stored file path across all owners and statuses; rows whose filePath is NULL,
   * including uploaded ones, are excluded by the query.
   */
  public override suspend fun segmentFilePaths(): List<String> {
    // Only one column is selected, so each row is read from index 0 without a name lookup.
    val _sql: String = "SELECT filePath FROM audio_segments WHERE filePath IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reassigns to owner every session whose ownerUserId equals the literal in the WHERE clause, in
   * one write transaction; sessions with any other owner are untouched and running it twice
   * changes nothing more.
   */
  public override suspend fun claimLegacySessions(owner: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE recording_sessions SET ownerUserId = ? WHERE ownerUserId = ''"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      // A single step executes the UPDATE; the number of rows changed is not read or returned.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Same reassignment as claimLegacySessions applied to audio_segments; the two are separate
   * calls, each in its own transaction, so one can succeed while the other fails.
   */
  public override suspend fun claimLegacySegments(owner: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE audio_segments SET ownerUserId = ? WHERE ownerUserId = ''"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, owner)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Records a session's stop time and closing battery level; an unknown sessionId updates no row
   * and raises no error.
   */
  public override suspend fun stopSession(
    sessionId: String,
    stoppedAt: Long,
    batteryPercent: Int?,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE recording_sessions SET stoppedAtEpochMs = ?, stopBatteryPercent = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, stoppedAt)
      _argIndex = 2
      // A null batteryPercent writes SQL NULL, clearing any earlier stop reading instead of
      // keeping it.
      if (batteryPercent == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindLong(_argIndex, batteryPercent.toLong())
      }
      // Bind indexes follow the placeholder order in the SQL: stop time 1, battery 2, session id
      // 3.
      _argIndex = 3
      _stmt.bindText(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets endedAt on every interruption of the session still open; rows that already have an end
   * time keep it, so a repeated call changes nothing.
   */
  public override suspend fun closeOpenInterruptions(sessionId: String, endedAt: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE recording_interruptions SET endedAtEpochMs = ? WHERE sessionId = ? AND endedAtEpochMs IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, endedAt)
      _argIndex = 2
      _stmt.bindText(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes the session row by id in a write transaction; this statement touches only
   * recording_sessions, and a missing id deletes nothing.
   */
  public override suspend fun deleteSession(sessionId: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM recording_sessions WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, sessionId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Sets status and lastError and adds increment to retryCount on every segment whose id is in
   * ids, in one statement and one transaction. The SQL text is built per call because the IN list
   * needs one placeholder per id.
   */
  public override suspend fun updateStatus(
    ids: List<String>,
    status: SegmentStatus,
    error: String?,
    increment: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // Status, error and increment are placeholders, so their values are bound rather than pasted
    // into the SQL text.
    _stringBuilder.append("UPDATE audio_segments SET status = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", lastError = ")
    _stringBuilder.append("?")
    // retryCount is incremented relative to the stored value, so passing 0 leaves it unchanged and
    // passing 1 bumps each row independently, for example from 2 to 3.
    _stringBuilder.append(", retryCount = retryCount + ")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    // appendPlaceholders writes one question mark per id separated by commas; three ids give
    // "?,?,?".
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Fixed parameters come first: converted status at 1, error or NULL at 2, increment at 3.
      var _argIndex: Int = 1
      val _tmp: String = __dbConverters.fromStatus(status)
      _stmt.bindText(_argIndex, _tmp)
      _argIndex = 2
      if (error == null) {
        _stmt.bindNull(_argIndex)
      } else {
        _stmt.bindText(_argIndex, error)
      }
      _argIndex = 3
      _stmt.bindLong(_argIndex, increment.toLong())
      // Ids bind from index 4 onward in list order; with three ids they fill 4, 5 and 6, matching
      // the placeholders appended above.
      _argIndex = 4
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Marks the given segments as uploaded, storing the server id and transcription on each, and
   * clears filePath and lastError. All listed ids receive the same server id and transcription.
   */
  public override suspend fun markUploaded(
    ids: List<String>,
    serverId: String,
    transcription: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // Status is written as the literal UPLOADED, not through the converter, so the converter's
    // text for that status must equal this literal for reads to map back correctly.
    _stringBuilder.append("UPDATE audio_segments SET status = 'UPLOADED', filePath = NULL, serverTranscriptionId = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", transcription = ")
    _stringBuilder.append("?")
    _stringBuilder.append(", lastError = NULL WHERE id IN (")
    val _inputSize: Int = ids.size
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, serverId)
      _argIndex = 2
      _stmt.bindText(_argIndex, transcription)
      // After serverId at 1 and transcription at 2, ids start at 3; two ids fill 3 and 4.
      _argIndex = 3
      for (_item: String in ids) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves every segment left in UPLOADING or PROCESSING back to RETRYING with a fixed lastError
   * message, across all owners, so pendingSegments and hasPendingSegments see them again.
   * retryCount is not changed by this statement.
   */
  public override suspend fun recoverInterrupted(): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE audio_segments SET status = 'RETRYING', lastError = 'Recovered after app restart' WHERE status IN ('UPLOADING', 'PROCESSING')"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The statement has no parameters, so it is stepped right after prepare.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list, so nothing outside this class needs to supply a
   * converter instance; the DbConverters used here is created directly in the field above.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
