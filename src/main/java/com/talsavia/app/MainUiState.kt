/*
 * Immutable snapshot of recorded data, pending upload totals and recording settings for the UI;
 * the defaults describe an empty state.
 */
package com.talsavia.app

import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.RecordingInterruptionEntity
import com.talsavia.app.data.RecordingSessionEntity

data class MainUiState(
    val segments: List<AudioSegmentEntity> = emptyList(),
    val sessions: List<RecordingSessionEntity> = emptyList(),
    val interruptions: List<RecordingInterruptionEntity> = emptyList(),
    val pendingBytes: Long = 0L,
    val pendingCount: Int = 0,
    val storageCapBytes: Long = 5L * 1024L * 1024L * 1024L,
    val windowDurationMs: Long = 5L * 60L * 1000L,
    val wifiOnly: Boolean = true,
    val windowStartMinutes: Int = 0,
    val windowEndMinutes: Int = 5,
    val storageCapGb: Int = 5,
)
