/*
 * Drives the app's upload path end to end: each test launches the app, signs in, and either
 * records audio or writes pending segment rows and WAV files while the network is "none", then
 * switches to wifi, calls "retry" and waits on the app's state until the segment statuses settle.
 * Most tests upload to the base class's server, which can be stopped, started again or made to
 * forget its tokens. The scripted tests start their own local HttpServer whose /v1/transcribe
 * answer each test picks, to pin the batch limits and how each HTTP or per-part status turns into
 * UPLOADED, FAILED or RETRYING. Others cover outages, expired sessions, the wifi-only setting and
 * the cleanup done at app start.
 */
package com.talsavia.app

import com.sun.net.httpserver.HttpServer
import com.talsavia.app.audio.WavIO
import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.RecordingSessionEntity
import com.talsavia.app.data.SegmentStatus
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UploadTest : AppOnAPhone() {
    /**
     * Set only by scriptedServer and stopped after every test, so a scripted server never outlives
     * the test that made it; it stays null when the test uses the default server.
     */
    private var scripted: HttpServer? = null

    @After
    fun stopScripted() {
        scripted?.stop(0)
    }

    /** Pending segments of one session of the signed-in user, each with a second of sound. */
    private fun pending(vararg sizes: Long = longArrayOf(32_044)): List<AudioSegmentEntity> = runBlocking {
        // Rows belong to the signed-in user and all share session "s"; ids are seg-0, seg-1 and so
        // on by position in sizes.
        val owner = phone.app.auth.userId!!
        val dao = phone.app.database.dao()
        dao.insertSession(RecordingSessionEntity(id = "s", ownerUserId = owner, startedAtEpochMs = 1_000))
        sizes.mapIndexed { index, size ->
            val file = File(phone.app.filesDir, "pending/s/$index.wav")
            // 16,000 samples of a sawtooth between -10,000 and 9,500 that repeats every 40
            // samples, so the audio is never silent; 16,000 samples × 2 bytes + a 44-byte header
            // gives the default size of 32,044.
            WavIO.writeMono16(file, ShortArray(16_000) { ((it % 40) * 500 - 10_000).toShort() })
            // byteSize takes the given size, not the file's length, so a test can declare 40 MiB
            // while every file holds the same second of sound.
            AudioSegmentEntity(
                id = "seg-$index", ownerUserId = owner, sessionId = "s", windowIndex = 0, segmentIndex = index,
                recordedAtEpochMs = 2_000L + index, originalWindowDurationMs = 1_000, durationMs = 1_000, byteSize = size,
                filePath = file.path, status = SegmentStatus.PENDING,
            ).also { dao.insertSegment(it) }
        }
    }

    /**
     * Id to status name, so comparing with mapOf also checks that no other segment shows up.
     */
    private fun statuses(state: JSONObject) = state.segments.associate { it.getString("id") to it.getString("status") }

    /**
     * It names only seg-0, but the tests expect every pending segment to be sent after it, as the
     * seven segments of the batch test show.
     */
    private fun retryUploads() = phone.call("retry", json("id" to "seg-0"))

    @Test
    fun recordedSegmentsUploadWithTheirTranscriptions() {
        val phone = launch(resource("hello.wav"))
        phone.signIn()
        phone.permission(true)
        phone.call("start")
        // 3.5 s of recording between start and stop, which the test expects to end up as exactly
        // one segment.
        phone.pump(3_500)
        phone.call("stop")
        val state = phone.awaitState { it.segments.isNotEmpty() && it.segments.all { s -> s.getString("status") == "UPLOADED" } }
        val segment = state.segments.single()
        assertTrue(segment.getString("transcription"), segment.getString("transcription").matches(Regex("""\d+\.\d\d s of speech, level \d+%, peak \d+%""")))
        assertEquals(0, state.getLong("pendingBytes"))
        assertEquals(0, state.getInt("pendingCount"))
        // Uploaded audio files are removed; only empty folders may remain under pending.
        assertTrue(File(phone.app.filesDir, "pending").walk().none { it.isFile })
    }

    @Test
    fun whileTheServerIsDownTheUploadIsRetriedUntilItIsBack() {
        launch().signIn()
        phone.network("none")
        pending()
        // The server is stopped before wifi returns, so the first attempt fails to connect;
        // start() listens again on the same port and keeps its tokens, so the app's sign-in still
        // holds.
        server.stop()
        phone.network("wifi")
        retryUploads()
        val failing = phone.awaitState { !it.isNull("uploadError") }
        assertTrue(failing.getString("uploadError"), failing.getString("uploadError").contains("Failed to connect"))
        server.start()
        // WorkManager tries again after its backoff of 60 s
        val state = phone.awaitState(90_000) { statuses(it) == mapOf("seg-0" to "UPLOADED") }
        assertTrue(state.isNull("uploadError"))
    }

    @Test
    fun aPartThatIsNotAudioFailsWhileTheRestOfTheBatchUploadsAndARetrySendsItAgain() {
        launch().signIn()
        phone.network("none")
        val (bad) = pending(32_044, 32_044)
        val audio = File(bad.filePath!!).readBytes()
        File(bad.filePath!!).writeText("not audio")
        phone.network("wifi")
        retryUploads()
        // Waits until no segment is in a state that is still in flight.
        val state = phone.awaitState { statuses(it).values.none { s -> s in setOf("PENDING", "RETRYING", "UPLOADING", "PROCESSING") } }
        assertEquals(mapOf("seg-0" to "FAILED", "seg-1" to "UPLOADED"), statuses(state))
        assertEquals("Not a WAV file", state.segments.first { it.getString("id") == "seg-0" }.getString("error"))
        // The original bytes go back, so the second retry sends a valid WAV and seg-0 also ends as
        // UPLOADED.
        File(bad.filePath!!).writeBytes(audio)
        retryUploads()
        phone.awaitState { statuses(it) == mapOf("seg-0" to "UPLOADED", "seg-1" to "UPLOADED") }
    }

    @Test
    fun aTokenTheServerNoLongerKnowsExpiresTheSessionAndTheSegmentsWait() {
        launch().signIn()
        phone.network("none")
        pending()
        // Users are kept and only tokens are dropped, so the app's token now gets a 401 while
        // signing in again later works.
        server.forgetTokens()
        phone.network("wifi")
        retryUploads()
        phone.awaitState { phone.app.auth.userId == null }
        assertEquals("Your session expired. Sign in to resume pending uploads.", phone.app.auth.state.value.error)
        // The segment is held as RETRYING and not failed, and it uploads once the user signs in
        // again.
        assertEquals(SegmentStatus.RETRYING, runBlocking { phone.app.database.dao().segment("seg-0")!!.status })
        phone.signIn()
        phone.awaitState { statuses(it) == mapOf("seg-0" to "UPLOADED") }
    }

    @Test
    fun withWifiOnlyACellularNetworkHoldsTheUploadUntilWifi() {
        launch().signIn()
        phone.network("cellular")
        pending()
        retryUploads()
        // Two seconds on cellular with wifi-only on by default leave the segment held as RETRYING.
        phone.pump(2_000)
        assertEquals(mapOf("seg-0" to "RETRYING"), statuses(phone.state()))
        phone.network("wifi")
        phone.awaitState { statuses(it) == mapOf("seg-0" to "UPLOADED") }
    }

    @Test
    fun turningWifiOnlyOffUploadsTheHeldSegmentsOnCellular() {
        launch().signIn()
        phone.network("cellular")
        pending()
        retryUploads()
        // Turning the setting off is enough to send the held segment; no second retry is needed.
        phone.call("saveSettings", json("wifiOnly" to false))
        phone.awaitState { statuses(it) == mapOf("seg-0" to "UPLOADED") }
    }

    @Test
    fun atAppStartInterruptedUploadsRetryAndUnreferencedFilesGo() {
        lateinit var stray: File
        lateinit var kept: File
        // The rows are left UPLOADING and PROCESSING, as a run that stopped mid-upload would leave
        // them.
        beforeAppStart { dao, files ->
            dao.insertSession(RecordingSessionEntity(id = "s", startedAtEpochMs = 1_000))
            for ((index, status) in listOf(SegmentStatus.UPLOADING, SegmentStatus.PROCESSING).withIndex()) {
                // 8,000 samples is half a second, matching the 500 ms durations below.
                val file = File(files, "pending/s/$index.wav").also { WavIO.writeMono16(it, ShortArray(8_000) { i -> (i * 37).toShort() }) }
                dao.insertSegment(
                    AudioSegmentEntity(
                        id = "seg-$index", sessionId = "s", windowIndex = 0, segmentIndex = index, recordedAtEpochMs = 2_000L + index,
                        originalWindowDurationMs = 500, durationMs = 500, byteSize = file.length(), filePath = file.path, status = status,
                    )
                )
                // The loop overwrites kept, so it ends as seg-1's file.
                kept = file
            }
            // No row refers to this file or to its folder "gone".
            stray = File(files, "pending/gone/left.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(10)) }
        }
        launch()
        phone.pump(1_000)
        val recovered = runBlocking { listOf("seg-0", "seg-1").map { phone.app.database.dao().segment(it)!! } }
        assertEquals(listOf(SegmentStatus.RETRYING, SegmentStatus.RETRYING), recovered.map { it.status })
        assertEquals("Recovered after app restart", recovered.first().lastError)
        // At start the app deletes the unreferenced file and its then-empty folder, keeps the
        // files that rows point to, and puts both interrupted rows back to RETRYING.
        assertFalse(stray.exists())
        assertFalse(stray.parentFile!!.exists())
        assertTrue(kept.exists())
        // The recovered rows wait for a sign-in before they upload.
        phone.signIn()
        phone.awaitState { statuses(it) == mapOf("seg-0" to "UPLOADED", "seg-1" to "UPLOADED") }
    }

    /** A server whose /v1/transcribe answers as the test says; sign-in always works. */
    private fun scriptedServer(transcribe: (JSONObject) -> Pair<Int, String>): String {
        val user = """{"id":"u1","email":"ann@example.com","name":"ann"}"""
        // Port 0 lets the system pick a free port, which is read back below for the URL.
        scripted = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val body = exchange.requestBody.readBytes().decodeToString()
                // Any other path answers 200, with a token of 64 characters and the user for a
                // POST and with just the user otherwise, so sign-in works whatever path it uses.
                val (status, answer) = when (exchange.requestURI.path) {
                    "/v1/transcribe" -> transcribe(JSONObject(body))
                    else -> 200 to if (exchange.requestMethod == "POST") """{"token":"${"a".repeat(64)}","user":$user}""" else user
                }
                exchange.sendResponseHeaders(status, answer.length.toLong())
                exchange.responseBody.use { it.write(answer.toByteArray()) }
            }
            start()
        }
        return "http://127.0.0.1:${scripted!!.address.port}"
    }

    /**
     * The segment ids of the request's parts, in the order they were sent.
     */
    private fun parts(body: JSONObject) = body.getJSONArray("audio_parts").objects().map { it.getJSONObject("metadata").getString("segment_id") }

    @Test
    fun aBatchHoldsAtMostThreeSegmentsAnd32MiB() {
        val batches = CopyOnWriteArrayList<List<String>>()
        launch(url = scriptedServer { body ->
            batches.add(parts(body))
            200 to JSONObject().put("results", JSONArray(parts(body).map { json("segment_id" to it, "status" to 201, "id" to "t", "transcription" to "ok") })).toString()
        }).signIn()
        phone.network("none")
        val mib = 1024L * 1024
        // Sizes 20, 10 and 5 MiB, then three of 1,000 bytes, then 40 MiB: 20 + 10 = 30 MiB fits
        // but adding 5 would make 35 MiB > 32, so seg-2 opens a new batch; that batch stops at
        // three segments, so seg-5 goes alone, and seg-6 is larger than the limit on its own and
        // is never sent.
        pending(20 * mib, 10 * mib, 5 * mib, 1_000, 1_000, 1_000, 40 * mib)
        phone.network("wifi")
        retryUploads()
        val state = phone.awaitState { statuses(it).values.none { s -> s in setOf("PENDING", "RETRYING", "UPLOADING", "PROCESSING") } }
        assertEquals(listOf(listOf("seg-0", "seg-1"), listOf("seg-2", "seg-3", "seg-4"), listOf("seg-5")), batches)
        assertEquals("FAILED", statuses(state)["seg-6"])
        assertEquals("Audio chunk exceeds upload size limit", state.segments.first { it.getString("id") == "seg-6" }.getString("error"))
    }

    @Test
    fun eachPartSettlesByItsOwnStatus() {
        launch(url = scriptedServer { body ->
            val (created, refused, busy) = parts(body)
            200 to JSONObject().put("results", JSONArray(listOf(
                json("segment_id" to created, "status" to 201, "id" to "t1", "transcription" to "Hello"),
                json("segment_id" to refused, "status" to 422, "error" to "Bad audio"),
                json("segment_id" to busy, "status" to 503, "error" to "Busy"),
            ))).toString()
        }).signIn()
        phone.network("none")
        pending(1_000, 1_000, 1_000, 1_000)
        phone.network("wifi")
        retryUploads()
        val state = phone.awaitState { !it.isNull("uploadError") }
        assertEquals("Some chunks will retry", state.getString("uploadError"))
        val rows = runBlocking { (0..3).map { phone.app.database.dao().segment("seg-$it")!! } }
        // 201 uploads the segment with its transcription and server id, 422 fails it and 503
        // retries it, both counting a retry; seg-3 did not fit the first batch of three and is
        // still PENDING when the error shows.
        assertEquals(listOf(SegmentStatus.UPLOADED, SegmentStatus.FAILED, SegmentStatus.RETRYING, SegmentStatus.PENDING), rows.map { it.status })
        assertEquals(listOf("Hello", null, null, null), rows.map { it.transcription })
        assertEquals(listOf("t1", null, null, null), rows.map { it.serverTranscriptionId })
        assertEquals(listOf(null, "Bad audio", "Busy", null), rows.map { it.lastError })
        assertEquals(listOf(0, 1, 1, 0), rows.map { it.retryCount })
    }

    @Test
    fun aMissingAnswerForAPartRetriesIt() {
        // A part missing from results is retried and not failed.
        launch(url = scriptedServer { 200 to """{"results":[]}""" }).signIn()
        phone.network("none")
        pending()
        phone.network("wifi")
        retryUploads()
        phone.awaitState { !it.isNull("uploadError") }
        val row = runBlocking { phone.app.database.dao().segment("seg-0")!! }
        assertEquals(SegmentStatus.RETRYING, row.status)
        assertEquals("No result for this segment", row.lastError)
    }

    @Test
    fun aServerErrorRetriesTheWholeBatch() {
        // A 500 for the whole request puts every segment of the batch back to RETRYING with the
        // same error.
        launch(url = scriptedServer { 500 to "down" }).signIn()
        phone.network("none")
        pending(1_000, 1_000)
        phone.network("wifi")
        retryUploads()
        assertEquals("Upload failed: HTTP 500", phone.awaitState { !it.isNull("uploadError") }.getString("uploadError"))
        val rows = runBlocking { (0..1).map { phone.app.database.dao().segment("seg-$it")!! } }
        assertEquals(listOf("HTTP 500", "HTTP 500"), rows.map { it.lastError })
        assertEquals(listOf(SegmentStatus.RETRYING, SegmentStatus.RETRYING), rows.map { it.status })
    }

    @Test
    fun aRefusedBatchFailsWithTheServersAnswer() {
        // A 403 fails the segment for good, with the response body appended to the status in its
        // error.
        launch(url = scriptedServer { 403 to "Quota used up" }).signIn()
        phone.network("none")
        pending()
        phone.network("wifi")
        retryUploads()
        val state = phone.awaitState { statuses(it) == mapOf("seg-0" to "FAILED") }
        assertEquals("HTTP 403: Quota used up", state.segments.single().getString("error"))
    }

    @Test
    fun anUnauthorizedUploadExpiresTheSession() {
        // A 401 signs the user out and holds the segment as RETRYING, unlike the 403 case, which
        // fails it.
        launch(url = scriptedServer { 401 to "" }).signIn()
        phone.network("none")
        pending()
        phone.network("wifi")
        retryUploads()
        phone.awaitState { phone.app.auth.userId == null }
        val row = runBlocking { phone.app.database.dao().segment("seg-0")!! }
        assertEquals(SegmentStatus.RETRYING, row.status)
        assertEquals("Session expired", row.lastError)
    }
}
