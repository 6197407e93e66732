/*
 * Groups scored frames into PCM segments using two thresholds. Frames at or above START_THRESHOLD
 * build a candidate until it reaches minimumSpeechSamples. Speech then continues while probability
 * stays at or above END_THRESHOLD. Quieter frames during speech are held as silence and joined to
 * the segment only if speech resumes. When held silence reaches silenceThresholdSamples, it is
 * dropped and the segment closes. Segments over maxSegmentSamples are split, and finished ones
 * wait in completed until drained.
 */
package com.talsavia.app.audio

/** Groups VAD frames into speech segments; by default speech must last 250 ms and ends after 5 s of silence. */
class SpeechSegmenter(
    private val sampleRate: Int = WavIO.SAMPLE_RATE,
    private val maxSegmentSamples: Int = 3_840_000,
    private val silenceThresholdSamples: Int = 80_000,
    private val minimumSpeechSamples: Int = 4_000,
) {
    private val completed = mutableListOf<PcmSegment>()
    private var current = ShortAccumulator()
    private var curStartSample = 0L
    private var silence = ShortAccumulator()
    private var speaking = false
    private var candidate = ShortAccumulator()
    private var candidateSample = 0L

    fun consume(frame: ShortArray, count: Int, probability: Float, frameSample: Long) {
        if (!speaking && probability >= START_THRESHOLD) {
            if (candidate.size == 0) candidateSample = frameSample
            candidate.add(frame, count)
            // With 512-sample frames and the default 4 000, eight consecutive frames (4 096
            // samples) are needed; seven give only 3 584.
            if (candidate.size >= minimumSpeechSamples) {
                speaking = true
                if (current.size == 0) curStartSample = candidateSample
                appendToCurrent(candidate.toArray())
                candidate.clear()
            }
            return
        }
        if (!speaking) {
            // Any frame below START_THRESHOLD before speech discards the whole candidate, so only
            // unbroken high-scoring frames can start speech.
            candidate.clear()
            return
        }
        if (probability >= END_THRESHOLD) {
            if (silence.size > 0) { appendToCurrent(silence.toArray()); silence.clear() }
            appendToCurrent(frame, count)
        } else {
            silence.add(frame, count)
            // With 512-sample frames, the default 80 000 ends speech on the 157th quiet frame (80
            // 384 samples).
            if (silence.size >= silenceThresholdSamples) {
                silence.clear()
                speaking = false
                finishCurrent()
            }
        }
    }

    fun drainCompleted(): List<PcmSegment> = completed.toList().also { completed.clear() }

    fun finish(): List<PcmSegment> {
        // Trailing silence shorter than the threshold has not ended the segment,
        // so it stays part of the same segment.
        if (speaking && silence.size <= silenceThresholdSamples) appendToCurrent(silence.toArray())
        silence.clear()
        candidate.clear()
        speaking = false
        finishCurrent()
        return drainCompleted()
    }

    private fun appendToCurrent(samples: ShortArray, count: Int = samples.size) {
        var offset = 0
        while (offset < count) {
            val capacity = maxSegmentSamples - current.size
            // With 3 839 900 samples held and 512 appended, 100 fill this segment and 412 open the
            // next, starting 3 840 000 after curStartSample.
            val copied = minOf(capacity, count - offset)
            current.add(samples, offset, copied)
            offset += copied
            if (current.size == maxSegmentSamples) {
                // The next chunk starts where this capacity-limited segment stopped.
                val nextStart = curStartSample + current.size.toLong()
                finishCurrent()
                curStartSample = nextStart
            }
        }
    }

    private fun finishCurrent() {
        if (current.size > 0) completed.add(PcmSegment(curStartSample, current.toArray()))
        current = ShortAccumulator()
    }

    private class ShortAccumulator(initialCapacity: Int = 8192) {
        private var data = ShortArray(initialCapacity)
        var size = 0
            private set

        fun add(values: ShortArray, count: Int) = add(values, 0, count)

        fun add(values: ShortArray, offset: Int, count: Int) {
            // Grows to double the buffer or the exact size needed, whichever is larger; clear()
            // keeps the buffer.
            if (size + count > data.size) data = data.copyOf(maxOf(data.size * 2, size + count))
            values.copyInto(data, size, offset, offset + count)
            size += count
        }

        fun toArray(): ShortArray = data.copyOf(size)
        fun clear() { size = 0 }
    }

    companion object {
        const val START_THRESHOLD = 0.5f
        const val END_THRESHOLD = 0.35f
    }
}
