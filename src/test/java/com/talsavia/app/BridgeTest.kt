/*
 * Inserts rows straight through the launched app's DAO, often for two owners, and then polls
 * getState with awaitState until the app's state reflects them. Covers filtering rows by the
 * signed-in user, partial settings saves, retry scheduling the upload work, session deletion
 * guarded by ownership and by the running recording, and event delivery that pauses while the
 * activity is in the background. The tests that start recording stop it again and wait for it to
 * end.
 */
package com.talsavia.app

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.RecordingInterruptionEntity
import com.talsavia.app.data.RecordingSessionEntity
import com.talsavia.app.data.SegmentStatus
import com.talsavia.app.host.Phone
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The plugin's methods, each called as the web page calls it. */
class BridgeTest : AppOnAPhone() {
    /**
     * Launches with defaults and signs in; afterwards auth.userId holds the signed-in user's id,
     * which the tests use as owner.
     */
    private fun signedIn(): Phone = launch().apply { signIn() }

    /**
     * Sessions start at 1_000 ms; the segment builder below records at 2_000 ms, after that start.
     */
    private fun session(owner: String, id: String) = RecordingSessionEntity(id = id, ownerUserId = owner, startedAtEpochMs = 1_000)

    /**
     * A byteSize of 32_044 follows 44 + 1_000 ms × 32 bytes, the size rule RecordingTest checks
     * for recorded files; a null file leaves filePath null.
     */
    private fun segment(owner: String, session: String, id: String, status: SegmentStatus, file: File? = null) = AudioSegmentEntity(
        id = id, ownerUserId = owner, sessionId = session, windowIndex = 0, segmentIndex = 0, recordedAtEpochMs = 2_000,
        originalWindowDurationMs = 1_000, durationMs = 1_000, byteSize = 32_044, filePath = file?.path, status = status,
    )

    @Test
    fun getRecordingStatusAnswersTheRecordingState() {
        // launch also stores the phone field, so phone on the next line is this launch.
        launch()
        val status = phone.call("getRecordingStatus")!!.getJSONObject("data")
        // Comparing the text pins the field order and that the nulls are written as JSON null.
        assertEquals(
            "{\"recording\":false,\"paused\":false,\"pauseReason\":null,\"processing\":false,\"elapsedMs\":0,\"audioLevel\":0,\"error\":null}",
            status.toString(),
        )
    }

    @Test
    fun getStateHoldsTheSignedInUsersRowsAndNoneOfAnothers() {
        val phone = signedIn()
        val ann = phone.app.auth.userId!!
        runBlocking {
            val dao = phone.app.database.dao()
            // Both owners get the same three rows, with ids prefixed by the owner so the checks
            // can tell them apart.
            for (owner in listOf(ann, "bob")) {
                dao.insertSession(session(owner, "$owner-session"))
                dao.insertSegment(segment(owner, "$owner-session", "$owner-segment", SegmentStatus.FAILED))
                // The fourth argument, 1_800, is the end time, so the state must show this
                // interruption as not active.
                dao.insertInterruption(RecordingInterruptionEntity("$owner-call", "$owner-session", 1_500, 1_800, "Microphone used by a call"))
            }
        }
        // Polls until all three lists are filled, since the rows reach the state only after the
        // app notices the inserts.
        val state = phone.awaitState {
            it.getJSONArray("interruptions").length() > 0 && it.segments.isNotEmpty() && it.getJSONArray("sessions").length() > 0
        }
        // Only the signed-in user's session appears; the other owner's rows are dropped from every
        // list.
        assertEquals(listOf("$ann-session"), state.getJSONArray("sessions").objects().map { it.getString("id") })
        assertEquals(listOf("$ann-segment"), state.segments.map { it.getString("id") })
        val interruption = state.getJSONArray("interruptions").objects().single()
        assertEquals("$ann-call", interruption.getString("id"))
        assertFalse(interruption.getBoolean("active"))
    }

    @Test
    fun saveSettingsChangesTheGivenFieldsAndKeepsTheRest() {
        val phone = signedIn()
        // Two saves with disjoint fields: the second must leave wifiOnly and the cap of the first
        // in place.
        phone.call("saveSettings", json("wifiOnly" to false, "storageCapGb" to 2))
        phone.call("saveSettings", json("windowStartMinutes" to 10, "windowEndMinutes" to 40))
        // Minutes 10 to 40 give 30 × 60_000 = 1_800_000 ms; a cap of 2 GB is stored as 2 × 1024³ =
        // 2_147_483_648 bytes.
        phone.awaitState {
            it.getLong("windowDurationMs") == 30 * 60_000L && !it.getBoolean("wifiOnly") &&
                it.getLong("storageCapBytes") == 2L * 1024 * 1024 * 1024
        }
    }

    @Test
    fun retryTurnsAFailedSegmentRetryingAndSchedulesItsUpload() {
        val phone = signedIn()
        // With no network the scheduled upload stays ENQUEUED instead of running and changing the
        // segment's status.
        phone.network("none")
        val ann = phone.app.auth.userId!!
        // The file only has to exist for retry; its 44 bytes carry no audio.
        val file = File(phone.app.filesDir, "pending/s/1.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(44)) }
        runBlocking {
            phone.app.database.dao().insertSession(session(ann, "s"))
            phone.app.database.dao().insertSegment(segment(ann, "s", "1", SegmentStatus.FAILED, file))
        }
        assertTrue(phone.call("retry", json("id" to "1"))!!.getBoolean("success"))
        // The state flips to RETRYING asynchronously, so this waits for the single segment to show
        // it.
        phone.awaitState { it.segments.singleOrNull()?.getString("status") == "RETRYING" }
        val work = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("pending-audio-upload-v2").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
        // Retrying an id that has no row answers an error instead of success.
        assertEquals("Recording not found", phone.call("retry", json("id" to "unknown"))!!.errorMessage)
    }

    @Test
    fun deleteSessionRemovesItsRowsAndFilesButNotAnotherUsersOrTheOneRecording() {
        val phone = signedIn()
        val ann = phone.app.auth.userId!!
        val file = File(phone.app.filesDir, "pending/s/1.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(44)) }
        val dao = phone.app.database.dao()
        runBlocking {
            dao.insertSession(session(ann, "s"))
            dao.insertSegment(segment(ann, "s", "1", SegmentStatus.FAILED, file))
            // A null end makes this interruption active; it must still go with its session.
            dao.insertInterruption(RecordingInterruptionEntity("i", "s", 1_500, null, "Microphone used by a call"))
            // The other owner's session is inserted so that deleting it can be checked below.
            dao.insertSession(session("bob", "bob-session"))
        }
        // Waits until the app sees the rows before deleting them.
        phone.awaitState { it.segments.isNotEmpty() }
        assertTrue(phone.call("deleteSession", json("id" to "s"))!!.getBoolean("success"))
        runBlocking {
            assertNull(dao.session("s"))
            assertEquals(0, dao.segmentsForSession("s").size)
        }
        // Deletion removes the audio file from disk as well as the rows.
        assertFalse(file.exists())
        // The state loses the session's interruption and segment once the deletion reaches it.
        phone.awaitState { it.getJSONArray("interruptions").length() == 0 && it.segments.isEmpty() }
        // The other owner's session answers the same not-found error as an id that does not exist.
        assertEquals("Recording not found", phone.call("deleteSession", json("id" to "bob-session"))!!.errorMessage)

        phone.permission(true)
        phone.call("start")
        val recording = phone.awaitState { it.getBoolean("recording") && it.getJSONArray("sessions").length() > 0 }
        val current = recording.getJSONArray("sessions").getJSONObject(0).getString("id")
        // The session being recorded is refused with its own message rather than deleted.
        assertEquals("Stop recording before deleting it.", phone.call("deleteSession", json("id" to current))!!.errorMessage)
        phone.call("stop")
        phone.awaitState { !it.getBoolean("recording") }
    }

    @Test
    fun thePageHearsOfChangesOnlyWhileTheAppIsInTheForeground() {
        val phone = signedIn()
        // Two listeners with their own callback ids, so each kind of event can be counted on its
        // own.
        phone.call("addListener", json("eventName" to "recordingStatus"), callbackId = "status")
        phone.call("addListener", json("eventName" to "recorderStateChanged"), callbackId = "changed")
        fun events(callbackId: String) = phone.page.filter { it.optString("callbackId") == callbackId }
        phone.permission(true)
        phone.call("start")
        phone.awaitState { it.getBoolean("recording") }
        phone.call("stop")
        phone.awaitState { !it.getBoolean("recording") }
        // recordingStatus fires exactly once for the start and once for the stop, in that order.
        assertEquals(listOf(true, false), events("status").map { it.getJSONObject("data").getBoolean("recording") })
        assertTrue(events("changed").isNotEmpty())

        // Pausing and stopping the activity puts the app in the background.
        phone.activity.pause().stop()
        val before = events("changed").size
        // This save would produce a recorderStateChanged event in the foreground.
        phone.call("saveSettings", json("wifiOnly" to false))
        phone.pump(500)
        // Half a second in the background delivers no event at all.
        assertEquals(before, events("changed").size)
        // After the activity resumes, exactly one event reaches the page.
        phone.activity.start().resume()
        phone.pump(200)
        assertEquals(before + 1, events("changed").size)
    }
}
