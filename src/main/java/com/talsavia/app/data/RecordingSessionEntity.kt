package com.talsavia.app.data

/**
 * stoppedAtEpochMs and battery readings default to null; timezone defaults to an IANA zone ID.
 */
data class RecordingSessionEntity(
    val id: String,
    val ownerUserId: String = "",
    val startedAtEpochMs: Long,
    val stoppedAtEpochMs: Long? = null,
    val startBatteryPercent: Int? = null,
    val stopBatteryPercent: Int? = null,
    val timezone: String = "Asia/Kolkata"
)
