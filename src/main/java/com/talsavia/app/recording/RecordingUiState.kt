/*
 * Holds one immutable snapshot of recording, pause, timing, level and error fields; the window
 * duration defaults to 300000 ms, which is five minutes.
 */
package com.talsavia.app.recording

data class RecordingUiState(
    val isRecording: Boolean = false,
    val isProcessing: Boolean = false,
    val isPaused: Boolean = false,
    val pauseReason: String? = null,
    val sessionStartedAtEpochMs: Long? = null,
    val elapsedMs: Long = 0L,
    val windowElapsedMs: Long = 0L,
    val windowDurationMs: Long = 5 * 60 * 1000L,
    val audioLevel: Float = 0f,
    val error: String? = null,
)
