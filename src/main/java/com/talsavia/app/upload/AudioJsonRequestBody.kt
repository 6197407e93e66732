/*
 * Streams one JSON upload request that embeds each WAV segment file as Base64 text without loading
 * whole files into memory. writeTo writes a fixed header, then each segment's part metadata, its
 * encoded bytes and a closing brace. Progress is reported in raw file bytes. formatRecordedAt
 * stamps each part in the request's timezone.
 */
package com.talsavia.app.upload

import com.talsavia.app.BuildConfig
import com.talsavia.app.audio.WavIO
import com.talsavia.app.data.AudioSegmentEntity
import java.io.BufferedInputStream
import java.io.File
import java.io.FilterOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

class AudioJsonRequestBody(
    private val deviceId: String,
    private val sessionId: String,
    private val timezone: String,
    private val segments: List<AudioSegmentEntity>,
    private val onProgress: (uploaded: Long, total: Long) -> Unit,
    private val onComplete: () -> Unit = {},
) : RequestBody() {
    override fun contentType(): MediaType = "application/json; charset=utf-8".toMediaType()
    // -1 marks the length as unknown, because the encoded body is produced while it streams.
    override fun contentLength(): Long = -1L

    override fun writeTo(sink: BufferedSink) {
        // The total counts source bytes, not the larger Base64 text.
        val totalSourceBytes = segments.sumOf { it.byteSize }
        var uploadedBytes = 0L

        sink.writeUtf8(
            "{" +
                "\"device_id\":\"${escape(deviceId)}\"," +
                "\"session_id\":\"${escape(sessionId)}\"," +
                "\"language\":\"en\",\"timezone\":\"${escape(timezone)}\"," +
                "\"metadata\":{\"app\":\"micbuffer-android\",\"version\":\"${BuildConfig.VERSION_NAME}\"}," +
                "\"audio_parts\":[",
        )
        segments.forEachIndexed { index, segment ->
            if (index > 0) sink.writeByte(','.code)
            val recordedAt = formatRecordedAt(segment.recordedAtEpochMs, timezone)
            sink.writeUtf8(
                "{" +
                    "\"part_index\":${segment.segmentIndex}," +
                    "\"recorded_at\":\"$recordedAt\"," +
                    "\"encoding\":\"wav\",\"sample_rate_hz\":${WavIO.SAMPLE_RATE},\"channels\":${WavIO.CHANNELS}," +
                    "\"duration_ms\":${segment.durationMs}," +
                    "\"metadata\":{\"segment_id\":\"${segment.id}\",\"window_index\":${segment.windowIndex}},\"audio_base64\":\"",
            )
            // Closing the Base64 stream must only flush, never close the sink.
            val nonClosing = object : FilterOutputStream(sink.outputStream()) {
                override fun close() {
                    flush()
                }
            }
            // A null filePath throws here and leaves the body cut off. Leaving use closes the
            // encoder, which writes any last buffered bytes and their padding before the closing
            // quote.
            Base64.getEncoder().wrap(nonClosing).use { base64 ->
                BufferedInputStream(File(requireNotNull(segment.filePath)).inputStream(), 8192).use { input ->
                    val buffer = ByteArray(24 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        base64.write(buffer, 0, read)
                        uploadedBytes += read
                        // Called once for each read of at most 24 KiB, so a 60 KiB file reports
                        // about 24, 48 and then 60 KiB.
                        onProgress(uploadedBytes, totalSourceBytes)
                    }
                }
            }
            sink.writeUtf8("\"}")
        }
        sink.writeUtf8("]}")
        sink.flush()
        // Not reached if any write or read throws.
        onComplete()
    }

    // Backslashes are doubled first so that those added before quotes stay single, so a"b becomes
    // a\"b.
    private fun escape(value: String): String =
        value.replace("\\", "\\\\").replace("\"", "\\\"")
}

/**
 * Throws if timezone is not a valid zone id; epoch 0 with "UTC" gives 1970-01-01T00:00:00Z.
 */
fun formatRecordedAt(epochMs: Long, timezone: String): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.of(timezone)),
    )
