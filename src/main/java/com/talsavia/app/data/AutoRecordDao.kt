/*
 * Reads and writes the recording tables through Room: sessions, segments and interruptions are
 * stored by id, and segments then move between upload states through status updates. Observers get
 * Flows that emit again when the tables change. The owner-scoped queries skip rows whose
 * ownerUserId is still empty until the claim queries assign them.
 */
package com.talsavia.app.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface AutoRecordDao {
    /**
     * REPLACE overwrites any existing row with the same id instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: RecordingSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSegment(segment: AudioSegmentEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertInterruption(interruption: RecordingInterruptionEntity)

    @Update
    suspend fun updateSegment(segment: AudioSegmentEntity)

    @Query("UPDATE recording_sessions SET stoppedAtEpochMs = :stoppedAt, stopBatteryPercent = :batteryPercent WHERE id = :sessionId")
    suspend fun stopSession(sessionId: String, stoppedAt: Long, batteryPercent: Int?)

    /**
     * The same status and error go to every listed id. retryCount grows by increment, so passing 1
     * takes a count of 2 to 3, while the default 0 leaves it unchanged.
     */
    @Query("UPDATE audio_segments SET status = :status, lastError = :error, retryCount = retryCount + :increment WHERE id IN (:ids)")
    suspend fun updateStatus(ids: List<String>, status: SegmentStatus, error: String?, increment: Int = 0)

    /**
     * One server id and transcription are shared by all listed segments, and any earlier error is
     * cleared.
     */
    @Query("UPDATE audio_segments SET status = 'UPLOADED', serverTranscriptionId = :serverId, transcription = :transcription, lastError = NULL WHERE id IN (:ids)")
    suspend fun markUploaded(ids: List<String>, serverId: String, transcription: String)

    /**
     * Puts every UPLOADING segment, across all owners, back to PENDING_UPLOAD so the pending
     * queries select it again.
     */
    @Query("UPDATE audio_segments SET status = 'PENDING_UPLOAD' WHERE status = 'UPLOADING'")
    suspend fun recoverInterrupted()

    /**
     * Only interruptions with no end time are closed, so ones that already ended keep their end.
     */
    @Query("UPDATE recording_interruptions SET endedAtEpochMs = :endedAt WHERE sessionId = :sessionId AND endedAtEpochMs IS NULL")
    suspend fun closeOpenInterruptions(sessionId: String, endedAt: Long)

    @Query("SELECT * FROM recording_sessions WHERE ownerUserId = :owner ORDER BY startedAtEpochMs DESC")
    fun observeSessions(owner: String): Flow<List<RecordingSessionEntity>>

    @Query("SELECT * FROM audio_segments WHERE ownerUserId = :owner ORDER BY recordedAtEpochMs DESC")
    fun observeSegments(owner: String): Flow<List<AudioSegmentEntity>>

    /**
     * Interruptions have no owner column, so their owner is found through their session.
     */
    @Query("SELECT * FROM recording_interruptions WHERE sessionId IN (SELECT id FROM recording_sessions WHERE ownerUserId = :owner) ORDER BY startedAtEpochMs DESC")
    fun observeInterruptions(owner: String): Flow<List<RecordingInterruptionEntity>>

    @Query("SELECT * FROM audio_segments WHERE sessionId = :sessionId ORDER BY windowIndex, segmentIndex")
    suspend fun segmentsForSession(sessionId: String): List<AudioSegmentEntity>

    @Query("SELECT * FROM recording_sessions WHERE id = :sessionId")
    suspend fun session(sessionId: String): RecordingSessionEntity?

    @Query("""
        SELECT * FROM audio_segments
        WHERE ownerUserId = :owner AND status IN ('PENDING_UPLOAD', 'FAILED_RETRYABLE')
        ORDER BY recordedAtEpochMs
        LIMIT :limit
    """)
    /**
     * Gives the oldest retryable segments first, at most limit rows (32 by default).
     */
    suspend fun pendingSegments(owner: String, limit: Int = 32): List<AudioSegmentEntity>

    @Query("""
        SELECT * FROM audio_segments
        WHERE ownerUserId = :owner AND sessionId = :sessionId AND status IN ('PENDING_UPLOAD', 'FAILED_RETRYABLE')
        ORDER BY recordedAtEpochMs
        LIMIT :limit
    """)
    suspend fun pendingSegmentsForSession(owner: String, sessionId: String, limit: Int = 32): List<AudioSegmentEntity>

    @Query("SELECT EXISTS(SELECT 1 FROM audio_segments WHERE ownerUserId = :owner AND status IN ('PENDING_UPLOAD', 'FAILED_RETRYABLE'))")
    suspend fun hasPendingSegments(owner: String): Boolean

    @Query("SELECT * FROM audio_segments WHERE id = :id")
    suspend fun segment(id: String): AudioSegmentEntity?

    @Query("SELECT filePath FROM audio_segments WHERE filePath IS NOT NULL")
    suspend fun segmentFilePaths(): List<String>

    /**
     * Counts UPLOADING and failed segments too. COALESCE turns the NULL sum over no rows into 0.
     */
    @Query("SELECT COALESCE(SUM(byteSize), 0) FROM audio_segments WHERE ownerUserId = :owner AND status != 'UPLOADED'")
    suspend fun pendingBytes(owner: String): Long

    /**
     * Room maps the one result row through these aliases, so they must match StorageSummary's
     * property names.
     */
    @Query("""
        SELECT
            COALESCE(SUM(byteSize), 0) AS recordedBytes,
            COALESCE(SUM(CASE WHEN status = 'UPLOADED' THEN byteSize ELSE 0 END), 0) AS uploadedBytes,
            COALESCE(SUM(CASE WHEN status != 'UPLOADED' THEN byteSize ELSE 0 END), 0) AS pendingBytes
        FROM audio_segments
        WHERE ownerUserId = :owner
    """)
    fun observeStorageSummary(owner: String): Flow<StorageSummary>

    /**
     * Rows with the empty default owner, such as those carried over from the version 3 migration,
     * go to the given owner.
     */
    @Query("UPDATE audio_segments SET ownerUserId = :owner WHERE ownerUserId = ''")
    suspend fun claimLegacySegments(owner: String)

    @Query("UPDATE recording_sessions SET ownerUserId = :owner WHERE ownerUserId = ''")
    suspend fun claimLegacySessions(owner: String)

    /**
     * The delete cascades through the foreign keys to the session's segments and interruptions.
     * Audio files on disk are left alone.
     */
    @Query("DELETE FROM recording_sessions WHERE id = :sessionId")
    suspend fun deleteSession(sessionId: String)
}
