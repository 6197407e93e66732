/*
 * Plain JUnit, without a phone: writes an AudioJsonRequestBody for two segments into an Okio
 * buffer and reads the JSON back, checking its fields, the base64 audio, the recorded_at times and
 * the progress and completion callbacks. A second test checks that parseUploadResults returns one
 * result per id of the batch, in the batch's order, whatever order the server answers in.
 */
package com.talsavia.app

import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.SegmentStatus
import com.talsavia.app.upload.AudioJsonRequestBody
import com.talsavia.app.upload.UploadChunkResult
import com.talsavia.app.upload.parseUploadResults
import java.io.File
import java.util.Base64
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class UploadRulesTest {
    @Test
    fun theRequestBodyCarriesEachSegmentsAudioAndMetadata() {
        // Two files of 1_000 and 1_001 bytes with different byte patterns, so swapped or damaged
        // audio shows when decoded.
        val files = (0..1).map { i -> File.createTempFile("part$i", ".wav").apply { writeBytes(ByteArray(1_000 + i) { (it * 7 + i).toByte() }) } }
        val segments = files.mapIndexed { i, file ->
            AudioSegmentEntity(
                id = "seg-$i", sessionId = "s", windowIndex = 2, segmentIndex = 5 + i, recordedAtEpochMs = i * 60_000L,
                originalWindowDurationMs = 300_000, durationMs = 1_500, byteSize = file.length(), filePath = file.path,
                status = SegmentStatus.UPLOADING,
            )
        }
        // Collects each progress report as a pair of sent and total.
        val progress = mutableListOf<Pair<Long, Long>>()
        var completed = 0
        val buffer = Buffer()
        // The quotes in the device id check that the body escapes JSON strings.
        AudioJsonRequestBody("device \"7\"", "s", "Europe/Berlin", segments, { sent, total -> progress += sent to total }, { completed++ })
            .writeTo(buffer)
        val body = JSONObject(buffer.readUtf8())
        assertEquals("device \"7\"", body.getString("device_id"))
        assertEquals(listOf("s", "en", "Europe/Berlin"), listOf("session_id", "language", "timezone").map { body.getString(it) })
        assertEquals("micbuffer-android", body.getJSONObject("metadata").getString("app"))
        val parts = body.getJSONArray("audio_parts").objects()
        // part_index comes from segmentIndex, here 5 and 6.
        assertEquals(listOf(5, 6), parts.map { it.getInt("part_index") })
        // recordedAt 0 and 60_000 ms shown in Europe/Berlin, one hour ahead of UTC in January
        // 1970, give 01:00 and 01:01 with +01:00.
        assertEquals(listOf("1970-01-01T01:00:00+01:00", "1970-01-01T01:01:00+01:00"), parts.map { it.getString("recorded_at") })
        for ((part, file) in parts.zip(files)) {
            assertEquals(listOf("wav", 16_000, 1, 1_500), listOf(part.get("encoding"), part.get("sample_rate_hz"), part.get("channels"), part.get("duration_ms")))
            assertArrayEquals(file.readBytes(), Base64.getDecoder().decode(part.getString("audio_base64")))
        }
        assertEquals(listOf("seg-0", "seg-1"), parts.map { it.getJSONObject("metadata").getString("segment_id") })
        assertEquals(2, parts.first().getJSONObject("metadata").getInt("window_index"))
        // 1_000 + 1_001 = 2_001: progress counts the raw audio bytes, not the base64 JSON, and
        // ends with sent equal to total.
        assertEquals(2_001L to 2_001L, progress.last())
        // The completion callback runs once for the whole body.
        assertEquals(1, completed)
    }

    @Test
    fun eachIdOfTheBatchGetsTheServersResultAndAMissingOneIsRetried() {
        // The server answers b before a and leaves out c entirely.
        val answer = """{"results":[
            {"segment_id":"b","status":422,"error":"Not a WAV file","id":null},
            {"segment_id":"a","status":201,"id":"t1","transcription":"Hello"}]}"""
        // Results follow the given ids a, b, c; the missing c gets status 0 and an error that
        // marks it for retry.
        assertEquals(
            listOf(
                UploadChunkResult("a", 201, "t1", "Hello"),
                UploadChunkResult("b", 422, error = "Not a WAV file"),
                UploadChunkResult("c", 0, error = "No result for this segment"),
            ),
            parseUploadResults(answer, listOf("a", "b", "c")),
        )
    }
}
