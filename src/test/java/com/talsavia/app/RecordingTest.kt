/*
 * Records through the app's recording pipeline with a microphone fed from a WAV resource, or
 * silence when none is given, while signed in, offline and permitted, so new segments stay
 * PENDING. Time moves on only through pump and the waits, and each test ends through stop or the
 * storage cap, waiting in awaitStopped until the session holds its stop time. The checks cover
 * splitting utterances into segment rows and WAV files, the storage cap at start, during recording
 * and at the final flush, the reasons start is refused, pausing during a phone call, the
 * notification's stop action, and a shadowed AudioRecord whose buffer size lookup fails.
 */
package com.talsavia.app

import android.app.NotificationManager
import android.media.AudioRecord
import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.RecordingSessionEntity
import com.talsavia.app.data.SegmentStatus
import com.talsavia.app.host.Phone
import com.talsavia.app.notifications.NotificationController
import com.talsavia.app.recording.RecordingStateStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

class RecordingTest : AppOnAPhone() {
    /**
     * No network keeps uploads from running, so rows stay PENDING and count toward the storage
     * cap.
     */
    private fun recordingPhone(microphone: File?): Phone =
        launch(microphone).apply {
            signIn()
            network("none")
            permission(true)
        }

    @Test
    fun eachUtteranceBecomesAPendingSegmentOfTheSession() {
        val phone = recordingPhone(resource("speech.wav"))
        assertTrue(phone.call("start")!!.getBoolean("success"))
        // After 2 s the foreground notification is expected to show.
        phone.pump(2_000)
        val notification = shadowOf(phone.app.getSystemService(NotificationManager::class.java))
            .getNotification(NotificationController.CONTROL_NOTIFICATION_ID)
        assertEquals("Recording meeting", shadowOf(notification).contentTitle)
        val early = phone.state()
        assertTrue(early.getBoolean("recording"))
        // 2 s plus 13 s gives 15 s, enough for speech.wav's 1 + 3.56 + 6 + 2.86 = 13.42 s of
        // sound.
        phone.pump(13_000)
        assertTrue(phone.state().getLong("elapsedMs") > early.getLong("elapsedMs"))
        var processingShown = false
        // The Unconfined collector sees each state update as it happens, so a brief processing
        // phase during stop is not missed.
        val watch = RecordingStateStore.state.onEach { processingShown = processingShown || it.isProcessing }
            .launchIn(CoroutineScope(Dispatchers.Unconfined))
        phone.call("stop")
        val state = phone.awaitStopped()
        // Cancels the collector so it does not outlive the test.
        watch.cancel()
        assertTrue(processingShown)
        val session = state.getJSONArray("sessions").getJSONObject(0)
        assertEquals(80, session.getInt("stopBattery"))
        // The session must last at least the 15 s pumped before stop.
        assertTrue(session.getLong("stoppedAt") >= session.getLong("startedAt") + 15_000)
        val rows = runBlocking { phone.app.database.dao().segmentsForSession(session.getString("id")) }
            .sortedBy { it.recordedAtEpochMs }
        // Two utterances give two rows with segment indexes 0 and 1.
        assertEquals(listOf(0, 1), rows.map { it.segmentIndex })
        val (first, second) = rows
        // speech.wav: 1 s of silence, 3.56 s of speech, 6 s of silence, 2.86 s of speech; the sound
        // reaches the microphone once it is open, a moment after the session starts.
        assertTrue(first.recordedAtEpochMs - session.getLong("startedAt") in 1_000L..2_500L)
        // 3_556 ms of the first utterance plus 6_000 ms of silence gives 9_556 ms between the two
        // starts, within 300 ms.
        assertEquals(9_556.0, (second.recordedAtEpochMs - first.recordedAtEpochMs).toDouble(), 300.0)
        assertEquals(3_556.0, first.durationMs.toDouble(), 300.0)
        // The last one ends at the stop, with the silence before it that had not yet ended it.
        assertTrue(second.durationMs >= 2_560)
        for (row in rows) {
            assertEquals("PENDING", row.status.name)
            val file = File(row.filePath!!)
            // Each file lies in pending/ under a folder named after the session id.
            assertEquals(File(phone.app.filesDir, "pending/${session.getString("id")}"), file.parentFile)
            // 44 header bytes plus 32 bytes per ms: a 3_556 ms segment gives 44 + 113_792 =
            // 113_836 bytes, within 32 bytes.
            assertEquals((44 + row.durationMs * 32).toDouble(), file.length().toDouble(), 32.0)
        }
        // pendingCount must settle at one per row.
        phone.awaitState { it.getInt("pendingCount") == rows.size }
    }

    @Test
    fun silenceRecordsNoSegment() {
        // A null microphone feeds silence, so no utterance ever ends a segment.
        val phone = recordingPhone(null)
        phone.call("start")
        phone.pump(3_000)
        phone.call("stop")
        assertEquals(0, phone.awaitStopped().segments.size)
    }

    @Test
    fun theStorageCapEndsARecordingAtItsStartOrOnceItsSegmentsReachIt() {
        val phone = recordingPhone(resource("speech.wav"))
        // A cap of 0 GB is full before the first byte, so the recording ends right after start.
        phone.call("saveSettings", json("storageCapGb" to 0))
        phone.call("start")
        // The session of the refused start still gets its stop time, which awaitStopped waits for.
        val full = phone.awaitStopped()
        assertEquals("Storage limit reached.", full.getString("error"))
        assertEquals(0, full.segments.size)
        // Pending audio of an earlier session leaves 100 kB below a cap of 1 GiB: one utterance reaches it.
        pendingBelowACapOf1GiB(phone, 100_000)
        phone.call("start")
        // This time recording does start, and it runs until the first utterance fills the cap.
        phone.awaitState { it.getBoolean("recording") }
        val state = phone.awaitStopped()
        assertEquals("Storage limit reached.", state.getString("error"))
        val session = state.getJSONArray("sessions").getJSONObject(0).getString("id")
        // The recording ended at the first of speech.wav's two utterances.
        assertEquals(1, runBlocking { phone.app.database.dao().segmentsForSession(session) }.size)
    }

    @Test
    fun theSegmentFlushedAtStopIsHeldToTheStorageCapToo() {
        val phone = recordingPhone(resource("speech.wav"))
        // 150 kB: the first utterance (about 114 kB) stays below, the second, flushed at the stop, reaches it.
        pendingBelowACapOf1GiB(phone, 150_000)
        phone.call("start")
        // 15 s covers both utterances, so the second one is only flushed by the stop.
        phone.pump(15_000)
        phone.call("stop")
        val state = phone.awaitStopped()
        assertEquals("Storage limit reached.", state.getString("error"))
        val session = state.getJSONArray("sessions").getJSONObject(0).getString("id")
        // The flushed segment is still kept, making two rows, and the error is set once it reaches
        // the cap.
        assertEquals(2, runBlocking { phone.app.database.dao().segmentsForSession(session) }.size)
    }

    /**
     * Stores an old pending segment of (1 shl 30) − free bytes and then sets a 1 GiB cap: for free
     * = 100_000 that is 1_073_641_824 bytes, leaving 100_000 bytes of room.
     */
    private fun pendingBelowACapOf1GiB(phone: Phone, free: Long) {
        runBlocking {
            val dao = phone.app.database.dao()
            dao.insertSession(RecordingSessionEntity(id = "old", ownerUserId = phone.app.auth.userId!!, startedAtEpochMs = 1_000))
            dao.insertSegment(
                AudioSegmentEntity(
                    id = "old-0", ownerUserId = phone.app.auth.userId!!, sessionId = "old", windowIndex = 0, segmentIndex = 0,
                    recordedAtEpochMs = 2_000, originalWindowDurationMs = 1_000, durationMs = 1_000,
                    byteSize = (1L shl 30) - free, filePath = null, status = SegmentStatus.PENDING,
                )
            )
        }
        phone.call("saveSettings", json("storageCapGb" to 1))
    }

    @Test
    fun startIsRefusedSignedOutWithoutPermissionAndWhileProcessing() {
        // launch stores the phone field, and permission is granted first so that being signed out
        // is the only refusal.
        launch()
        phone.permission(true)
        assertEquals("Sign in before recording.", phone.call("start")!!.errorMessage)
        phone.signIn()
        phone.permission(false)
        assertEquals("Microphone permission is required to record.", phone.call("start")!!.errorMessage)
        phone.permission(true)
        // RecordingStateStore is a global object, so the finally below resets isProcessing, or
        // later calls and tests would find it set.
        RecordingStateStore.update { it.copy(isProcessing = true) }
        try {
            assertEquals("Wait for audio processing to finish.", phone.call("start")!!.errorMessage)
        } finally {
            RecordingStateStore.update { it.copy(isProcessing = false) }
        }
        // None of the three refusals started a recording.
        assertFalse(phone.state().getBoolean("recording"))
    }

    @Test
    fun theUserIsAskedForTheMicrophoneWhenStarting() {
        // No permission is set here, yet start answers success and recording begins.
        launch()
        phone.signIn()
        assertTrue(phone.call("start")!!.getBoolean("success"))
        phone.awaitState { it.getBoolean("recording") }
        phone.call("stop")
        phone.awaitState { !it.getBoolean("recording") }
    }

    @Test
    fun aCallPausesTheRecordingWithAnInterruptionUntilItEnds() {
        val phone = recordingPhone(null)
        phone.call("start")
        phone.pump(1_500)
        // A call in progress pauses the recording and opens an interruption with the call as its
        // reason.
        phone.phoneCall(true)
        val paused = phone.awaitState { it.getBoolean("paused") && it.getJSONArray("interruptions").length() > 0 }
        assertEquals("Microphone used by a call", paused.getString("pauseReason"))
        val interruption = paused.getJSONArray("interruptions").getJSONObject(0)
        assertEquals("Microphone used by a call", interruption.getString("reason"))
        assertTrue(interruption.getBoolean("active"))
        phone.phoneCall(false)
        // Polls until the pause is lifted and the interruption has an end time.
        val resumed = phone.awaitState {
            !it.getBoolean("paused") && !it.getJSONArray("interruptions").getJSONObject(0).isNull("endedAt")
        }
        assertTrue(resumed.getBoolean("recording"))
        val ended = resumed.getJSONArray("interruptions").getJSONObject(0)
        assertFalse(ended.isNull("endedAt"))
        assertFalse(ended.getBoolean("active"))
        phone.call("stop")
        phone.awaitState { !it.getBoolean("recording") }
    }

    @Test
    fun theNotificationsStopActionStopsTheRecording() {
        val phone = recordingPhone(null)
        phone.call("start")
        phone.awaitState { it.getBoolean("recording") }
        // The stop action pressed in the notification must end the recording as stop would.
        phone.pressNotificationStop()
        phone.awaitStopped()
    }

    @Test
    @Config(shadows = [No16kHzMicrophone::class])
    fun aMicrophoneWithout16kHzEndsTheRecordingWithAnError() {
        val phone = recordingPhone(null)
        phone.call("start")
        val state = phone.awaitStopped()
        assertEquals("This phone does not support 16 kHz PCM microphone capture", state.getString("error"))
    }

    @Implements(AudioRecord::class)
    class No16kHzMicrophone {
        companion object {
            @JvmStatic
            @Implementation
            fun getMinBufferSize(sampleRateInHz: Int, channelConfig: Int, audioFormat: Int): Int = AudioRecord.ERROR_BAD_VALUE
        }
    }
}
