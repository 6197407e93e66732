/*
 * Turns 16-bit mono PCM for one session into WAV files of detected speech. process() collects
 * arbitrary-length input into a shared fixed-size frame buffer. It scores each full frame with
 * SileroVad and passes it to SpeechSegmenter with its absolute sample offset. Each completed
 * segment is written under the session's pending directory and returned with wall-clock times.
 * finish() and interruptCapture() flush the partial frame and any open segment.
 */
package com.talsavia.app.audio

import android.content.Context
import java.io.File
import java.util.UUID

class AudioWindowProcessor(
    context: Context,
    private val sessionId: String,
    private val sessionStartedAtEpochMs: Long,
) : AutoCloseable {
    private val vad = SileroVad(context)
    private val segmenter = SpeechSegmenter()
    private val outputDir = File(context.filesDir, "pending/$sessionId").apply { mkdirs() }
    private val frame = ShortArray(SileroVad.FRAME_SIZE)
    private var frameCount = 0
    private var totalSamples = 0L

    fun startCapture(epochMs: Long) {
        // Moves the sample clock to the offset of epochMs since session start, never backward, so
        // segments after a pause keep aligned times. At a 16 000 Hz rate, 2 500 ms maps to 40 000
        // samples.
        totalSamples = maxOf(totalSamples, (epochMs - sessionStartedAtEpochMs).coerceAtLeast(0) * WavIO.SAMPLE_RATE / 1000L)
    }

    fun interruptCapture(): List<ProcessedSegment> {
        val output = finish()
        // Runs after the flush so the next capture does not inherit this audio's context and
        // recurrent state.
        vad.reset()
        return output
    }

    fun process(samples: ShortArray, count: Int): List<ProcessedSegment> {
        var consumed = 0
        while (consumed < count) {
            // Leftover samples stay in frame between calls and are completed by the next call.
            val copied = minOf(frame.size - frameCount, count - consumed)
            samples.copyInto(frame, destinationOffset = frameCount, startIndex = consumed, endIndex = consumed + copied)
            frameCount += copied
            consumed += copied
            if (frameCount == frame.size) processFrame(frame.size)
        }
        return writeCompleted(segmenter.drainCompleted())
    }

    fun finish(): List<ProcessedSegment> {
        if (frameCount > 0) {
            frame.fill(0, frameCount)
            processFrame(frameCount)
        }
        return writeCompleted(segmenter.finish())
    }

    private fun processFrame(validSamples: Int) {
        val probability = vad.probability(frame, validSamples)
        segmenter.consume(frame, validSamples, probability, totalSamples)
        // totalSamples is read before this increment, so each frame is stamped with its first
        // sample.
        totalSamples += validSamples
        frameCount = 0
    }

    private fun writeCompleted(segments: List<PcmSegment>): List<ProcessedSegment> = segments.map { segment ->
        val id = UUID.randomUUID().toString()
        val file = File(outputDir, "$id.wav")
        WavIO.writeMono16(file, segment.samples)
        ProcessedSegment(
            id = id,
            startSample = segment.startSample,
            recordedAtEpochMs = sessionStartedAtEpochMs + segment.startSample * 1000L / WavIO.SAMPLE_RATE,
            durationMs = segment.samples.size * 1000L / WavIO.SAMPLE_RATE,
            file = file,
        )
    }

    override fun close() = vad.close()
}
