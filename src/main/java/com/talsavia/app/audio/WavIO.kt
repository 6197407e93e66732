/*
 * Serializes 16-bit mono PCM samples into WAV files at a fixed 16000 Hz, and folds interleaved
 * stereo buffers into mono. writeMono16 streams a 44-byte header and then little-endian samples
 * into a side file, and renames it over the target once the stream is closed. downmixStereo
 * averages each left/right pair.
 */
package com.talsavia.app.audio

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WavIO {
    const val SAMPLE_RATE = 16000
    const val CHANNELS = 1
    const val BITS_PER_SAMPLE = 16
    const val HEADER_SIZE = 44

    fun writeMono16(file: File, samples: ShortArray, count: Int = samples.size) {
        // Only the first count samples are written; a count of zero or above samples.size throws
        // IllegalArgumentException.
        require(count in 1..samples.size)
        file.parentFile?.mkdirs()
        // Written to a temporary file first and renamed once complete.
        val temp = File(file.parentFile, "${file.name}.tmp")
        val dataBytes = count * 2
        BufferedOutputStream(FileOutputStream(temp)).use { out ->
            // Canonical 44-byte PCM WAV header, little-endian.
            val header = ByteBuffer.allocate(HEADER_SIZE).order(ByteOrder.LITTLE_ENDIAN).apply {
                // The RIFF size is the file length minus 8 bytes, which is the 36 remaining header
                // bytes plus the sample data.
                put("RIFF".toByteArray()); putInt(36 + dataBytes); put("WAVE".toByteArray())
                put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(CHANNELS.toShort())
                putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * CHANNELS * 2)
                putShort((CHANNELS * 2).toShort()); putShort(BITS_PER_SAMPLE.toShort())
                put("data".toByteArray()); putInt(dataBytes)
            }.array()
            out.write(header)
            val bytes = ByteArray(16 * 1024)
            var index = 0
            while (index < count) {
                // Each pass converts at most 8192 samples into the 16 KB buffer, so 20000 samples
                // are written as 8192, 8192 and 3616.
                val chunk = minOf(bytes.size / 2, count - index)
                var cursor = 0
                repeat(chunk) {
                    val value = samples[index++].toInt()
                    bytes[cursor++] = (value and 0xff).toByte()
                    bytes[cursor++] = ((value ushr 8) and 0xff).toByte()
                }
                out.write(bytes, 0, cursor)
            }
        }
        // A failed rename throws IllegalStateException and leaves the .tmp file in place.
        check(temp.renameTo(file)) { "Could not finalize ${file.name}" }
    }

    fun downmixStereo(input: ShortArray, inputCount: Int, output: ShortArray): Int {
        require(inputCount % 2 == 0)
        val frames = inputCount / 2
        require(output.size >= frames)
        var read = 0
        for (frame in 0 until frames) {
            // Integer division truncates toward zero, so left 1000 and right -3001 give -1000.
            val mixed = (input[read++] + input[read++]) / 2
            output[frame] = mixed.coerceIn(-32768, 32767).toShort()
        }
        return frames
    }
}
