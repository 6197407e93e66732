/*
 * Room entity for the recording_sessions table, keyed by id; stop time and both battery readings
 * stay null unless set.
 */
package com.talsavia.app.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recording_sessions")
data class RecordingSessionEntity(
    @PrimaryKey val id: String,
    val ownerUserId: String = "",
    val startedAtEpochMs: Long,
    val stoppedAtEpochMs: Long? = null,
    val startBatteryPercent: Int? = null,
    val stopBatteryPercent: Int? = null,
    val timezone: String = "Asia/Kolkata"
)
