/*
 * Describes one speech segment stored as a WAV file, with start and duration.
 */
package com.talsavia.app.audio

import java.io.File

data class ProcessedSegment(
    val id: String,
    val startSample: Long,
    val recordedAtEpochMs: Long,
    val durationMs: Long,
    val file: File,
)
