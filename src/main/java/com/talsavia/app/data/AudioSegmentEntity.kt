/*
 * One recorded slice of a session's audio, with its file, size and its progress through upload and
 * transcription; the foreign key deletes every segment when its session row is deleted.
 */
package com.talsavia.app.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "audio_segments",
    indices = [Index("sessionId")],
    foreignKeys = [ForeignKey(
        entity = RecordingSessionEntity::class,
        parentColumns = ["id"],
        childColumns = ["sessionId"],
        onDelete = ForeignKey.CASCADE,
    )],
)
/**
 * An empty ownerUserId marks a row not yet tied to a user, until the DAO's claimLegacySegments
 * assigns it to one.
 */
data class AudioSegmentEntity(
    @PrimaryKey val id: String,
    val ownerUserId: String = "",
    val sessionId: String,
    val windowIndex: Int,
    val segmentIndex: Int,
    val recordedAtEpochMs: Long,
    val originalWindowDurationMs: Long,
    val durationMs: Long,
    val byteSize: Long,
    val filePath: String?,
    val status: SegmentStatus,
    val retryCount: Int = 0,
    val serverTranscriptionId: String? = null,
    val transcription: String? = null,
    val lastError: String? = null,
    val createdAtEpochMs: Long = System.currentTimeMillis(),
)
