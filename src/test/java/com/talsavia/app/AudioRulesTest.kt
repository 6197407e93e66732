package com.talsavia.app

import com.talsavia.app.audio.AudioWindowProcessor
import com.talsavia.app.audio.PcmSegment
import com.talsavia.app.audio.SpeechSegmenter
import com.talsavia.app.audio.WavIO
import com.talsavia.app.host.Phone
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the segments rest on. */
@RunWith(RobolectricTestRunner::class)
class AudioRulesTest {
    private fun segmenter() = SpeechSegmenter(maxSegmentSamples = 4_096, silenceThresholdSamples = 2_048, minimumSpeechSamples = 1_024)

    /** Feeds 512-sample frames, each filled with its index, with the given speech probabilities. */
    private fun SpeechSegmenter.feed(vararg probabilities: Float, from: Int = 0) = probabilities.forEachIndexed { i, p ->
        val index = from + i
        consume(ShortArray(512) { index.toShort() }, 512, p, index * 512L)
    }

    private fun PcmSegment.frames() = samples.toList().chunked(512).map { it.first().toInt() }

    @Test
    fun speechStartsAfterItsMinimumLengthAboveOneHalfAndEndsAfterTheSilenceThreshold() {
        val segmenter = segmenter()
        // A frame below 0.5 drops the candidate; 0.35 keeps speech going; a shorter silence stays inside.
        segmenter.feed(0.6f, 0.3f, 0.5f, 0.5f, 0.35f, 0.2f, 0.4f, 0.34f, 0.1f, 0.1f)
        assertEquals(emptyList<PcmSegment>(), segmenter.drainCompleted())
        segmenter.feed(0.1f, from = 10)
        val segment = segmenter.drainCompleted().single()
        assertEquals(1_024L, segment.startSample)
        assertEquals(listOf(2, 3, 4, 5, 6), segment.frames())
    }

    @Test
    fun longSpeechIsCutAtTheMaximumLengthAndGoesOnInTheNextSegment() {
        val segmenter = segmenter()
        segmenter.feed(*FloatArray(10) { 0.9f })
        val first = segmenter.drainCompleted().single()
        assertEquals(0L, first.startSample)
        assertEquals(4_096, first.samples.size)
        val rest = segmenter.finish().single()
        assertEquals(4_096L, rest.startSample)
        assertEquals(listOf(8, 9), rest.frames())
    }

    @Test
    fun theWindowProcessorsClockCountsFromTheSessionStartAndNeverGoesBack() {
        val context = RuntimeEnvironment.getApplication()
        val speech = Phone.readWav(resource("hello.wav"))
        val start = 1_000_000L
        val processor = AudioWindowProcessor(context, "session", start)
        try {
            processor.startCapture(start + 5_000)
            val first = (processor.process(speech, speech.size) + processor.interruptCapture()).single()
            // hello.wav starts with half a second of silence
            assertEquals(5_500.0, (first.recordedAtEpochMs - start).toDouble(), 150.0)
            assertEquals(first.startSample, (first.recordedAtEpochMs - start) * 16)
            processor.startCapture(start + 1_000)
            val second = (processor.process(speech, speech.size) + processor.finish()).single()
            assertEquals(5_000.0 + speech.size / 16 + 500, (second.recordedAtEpochMs - start).toDouble(), 150.0)
            assertEquals(File(context.filesDir, "pending/session/${second.id}.wav"), second.file)
            assertEquals((44 + second.durationMs * 32).toDouble(), second.file.length().toDouble(), 32.0)
        } finally {
            processor.close()
        }
    }

    @Test
    fun wavFilesHaveTheCanonicalHeaderAndLittleEndianSamples() {
        val file = File.createTempFile("segment", ".wav")
        WavIO.writeMono16(file, shortArrayOf(1, -2, 300), count = 2)
        val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(48, bytes.limit())
        assertEquals("RIFF", String(file.readBytes(), 0, 4))
        assertEquals(40, bytes.getInt(4))
        assertEquals("WAVEfmt ", String(file.readBytes(), 8, 8))
        assertEquals(listOf(16, 1, 1, 16_000, 32_000, 2, 16), listOf(bytes.getInt(16), bytes.getShort(20).toInt(), bytes.getShort(22).toInt(), bytes.getInt(24), bytes.getInt(28), bytes.getShort(32).toInt(), bytes.getShort(34).toInt()))
        assertEquals("data", String(file.readBytes(), 36, 4))
        assertEquals(4, bytes.getInt(40))
        assertArrayEquals(byteArrayOf(1, 0, -2, -1), file.readBytes().copyOfRange(44, 48))
        assertThrows(IllegalArgumentException::class.java) { WavIO.writeMono16(file, shortArrayOf(1), count = 0) }
        val mono = ShortArray(3)
        assertEquals(3, WavIO.downmixStereo(shortArrayOf(100, 200, -32768, -32768, 32767, 32767), 6, mono))
        assertArrayEquals(shortArrayOf(150, -32768, 32767), mono)
    }
}
