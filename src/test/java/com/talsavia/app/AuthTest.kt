/*
 * Exercises sign-in, sign-out and session handling through the page bridge, with each test
 * launching the app against the test server and driving it through request and call. Some tests
 * write the database or the auth preference file before the app starts, so launch must come after
 * that seeding. Bridge answers wrap the HTTP result in a data object whose body is a JSON string,
 * which the status and body extensions unwrap. State changes land asynchronously, so checks on the
 * page's state poll getState through awaitState instead of reading it once.
 */
package com.talsavia.app

import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talsavia.app.data.ApiKeyVault
import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.RecordingSessionEntity
import com.talsavia.app.data.SegmentStatus
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStub

class AuthTest : AppOnAPhone() {
    /**
     * Reads data.status of a bridge answer; an error answer without data throws JSONException and
     * fails the test.
     */
    private val JSONObject.status get() = getJSONObject("data").getInt("status")
    /**
     * The body travels as a string inside data, so it is parsed a second time; a body that is not
     * a JSON object throws.
     */
    private val JSONObject.body get() = JSONObject(getJSONObject("data").getString("body"))

    @Test
    fun signInKeepsTheTokenOnlyEncryptedAndClaimsRowsWithoutOwner() {
        // These rows are built without an ownerUserId, and the test expects them to show in the
        // signed-in user's state after sign-in.
        beforeAppStart { dao, _ ->
            dao.insertSession(RecordingSessionEntity(id = "legacy", startedAtEpochMs = 1_000))
            dao.insertSegment(
                AudioSegmentEntity(
                    id = "legacy-1", sessionId = "legacy", windowIndex = 0, segmentIndex = 0, recordedAtEpochMs = 1_000,
                    originalWindowDurationMs = 500, durationMs = 500, byteSize = 16_044, filePath = null, status = SegmentStatus.FAILED,
                )
            )
        }
        val phone = launch()
        val answer = phone.signIn()
        assertEquals(200, answer.status)
        // The token must stay on the device: the page gets only the user in the sign-in body,
        // never the token.
        assertFalse(answer.body.has("token"))
        assertEquals("ann@example.com", answer.body.getJSONObject("user").getString("email"))
        // The token is kept under the key cookie of the autorecord_auth preferences; the !! makes
        // a missing entry fail the test at once.
        val stored = phone.app.getSharedPreferences("autorecord_auth", Context.MODE_PRIVATE).getString("cookie", null)!!
        val token = ApiKeyVault().decrypt(stored)
        // Decrypting the stored value must give exactly 64 lowercase hex characters.
        assertTrue(token.matches(Regex("[0-9a-f]{64}")))
        // The stored form must not hold the plain token anywhere, so it cannot be plain text with
        // a prefix or suffix.
        assertFalse(stored.contains(token))
        // Claiming and loading happen after launch, so this polls in 200 ms steps for up to 20 s
        // until both lists are filled.
        val state = phone.awaitState { it.segments.isNotEmpty() && it.getJSONArray("sessions").length() > 0 }
        assertEquals("legacy", state.getJSONArray("sessions").getJSONObject(0).getString("id"))
        assertEquals("legacy-1", state.segments.single().getString("id"))
    }

    @Test
    fun theSessionLookupAnswersTheUserAndTheCachedUserWhileTheServerIsDown() {
        val phone = launch()
        val user = phone.signIn().body.getJSONObject("user")
        // A GET on /api/auth answers the same user object that sign-in returned, compared as whole
        // JSON text.
        assertEquals(user.toString(), phone.request("/api/auth").body.toString())
        // With the server stopped, the next answer can only come from the user the app cached, yet
        // it must still be 200 with the same id.
        server.stop()
        val offline = phone.request("/api/auth")
        assertEquals(200, offline.status)
        assertEquals(user.getString("id"), offline.body.getString("id"))
    }

    @Test
    fun aWrongPasswordAnswers401AndLeavesTheAppSignedOut() {
        val phone = launch()
        phone.signIn(password = "right")
        // Sign-out answers the raw body text {"ok":true}, compared as a string.
        assertEquals("{\"ok\":true}", phone.request("/api/auth", "DELETE").getJSONObject("data").getString("body"))
        // Sign-out above already cleared the user, so the null userId checks that a rejected
        // sign-in does not set one.
        assertEquals(401, phone.signIn(password = "wrong").status)
        assertNull(phone.app.auth.userId)
        // Permission is granted so that being signed out is the only reason left to refuse start.
        phone.permission(true)
        assertEquals("Sign in before recording.", phone.call("start")!!.errorMessage)
    }

    @Test
    fun signingOutEndsTheSessionOnTheDeviceAndCancelsUploads() {
        beforeAppStart { dao, files ->
            dao.insertSession(RecordingSessionEntity(id = "s", startedAtEpochMs = 1_000))
            // The file is placed under the app's files directory at pending/s/1.wav, the same path
            // the segment row stores.
            val file = File(files, "pending/s/1.wav").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(100)) }
            dao.insertSegment(
                AudioSegmentEntity(
                    id = "1", sessionId = "s", windowIndex = 0, segmentIndex = 0, recordedAtEpochMs = 1_000,
                    originalWindowDurationMs = 0, durationMs = 0, byteSize = 100, filePath = file.path, status = SegmentStatus.PENDING,
                )
            )
        }
        val phone = launch()
        // With no network the upload work cannot run and stays ENQUEUED, so its cancellation can
        // be seen afterwards.
        phone.network("none")
        phone.signIn()
        // The unique work name must match the one the app enqueues under, or this lookup finds
        // nothing and single() throws.
        val uploads = WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("pending-audio-upload-v2")
        assertEquals(WorkInfo.State.ENQUEUED, uploads.get().single().state)
        assertEquals(200, phone.request("/api/auth", "DELETE").status)
        assertNull(phone.app.auth.userId)
        // The future from before holds an older snapshot, so the work infos are fetched again
        // after sign-out.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(phone.app).getWorkInfosForUniqueWork("pending-audio-upload-v2").get().single().state)
        // Once signed out, the state lists no sessions, even though the session row was written
        // before launch.
        assertEquals(0, phone.state().getJSONArray("sessions").length())
    }

    @Test
    fun requestsOutsideTheApiAreRejected() {
        val phone = launch()
        assertEquals("Invalid application API path", phone.request("/v1/transcribe").errorMessage)
        // A path that starts with /api/ but climbs out with .. is refused the same way as one
        // outside /api.
        assertEquals("Invalid application API path", phone.request("/api/../v1/transcribe").errorMessage)
    }

    @Test
    fun aChatStreamArrivesLineByLineAndACancelledOneEndsQuietly() {
        val phone = launch()
        phone.signIn()
        // The listener's callbackId tags every httpChunk event the page receives, which events()
        // below filters on.
        phone.call("addListener", json("eventName" to "httpChunk"), callbackId = "chunks")
        val opened = phone.call("openStream", json("id" to "s1", "path" to "/api/agents/chats/abc/stream"))!!
        assertEquals(200, opened.getJSONObject("data").getInt("status"))
        // One second of simulated time lets the stream deliver all of its chunks and its done
        // event.
        phone.pump(1_000)
        // Picks the page messages of the chunk listener whose data names the given stream id.
        fun events(id: String) = phone.page.filter { it.optString("callbackId") == "chunks" }
            .map { it.getJSONObject("data") }.filter { it.getString("id") == id }
        // Three chunks arrive in order, each ending in its own newline, and each carries the chat
        // id reversed.
        assertEquals(
            listOf("1/3 Reading chat cba\n", "2/3 Thinking about chat cba\n", "3/3 Answering chat cba\n"),
            events("s1").filter { it.has("chunk") }.map { it.getString("chunk") },
        )
        assertTrue(events("s1").last().getBoolean("done"))
        // An extra path segment between chats and stream is refused before any request is made.
        assertEquals("Invalid stream path", phone.call("openStream", json("id" to "s2", "path" to "/api/agents/chats/a/b/stream"))!!.errorMessage)
        phone.call("openStream", json("id" to "s3", "path" to "/api/agents/chats/xyz/stream"))
        // Cancelling a known stream succeeds, and so does cancelling an unknown id, so repeated or
        // late cancels do not error.
        assertTrue(phone.call("cancelRequest", json("id" to "s3"))!!.getBoolean("success"))
        assertTrue(phone.call("cancelRequest", json("id" to "unknown"))!!.getBoolean("success"))
        phone.pump(1_000)
        // After the cancel, stream s3 reports neither an error nor done within another second.
        assertTrue(events("s3").none { it.has("error") || it.has("done") })
    }

    @Test
    fun anExpiredSessionIsDroppedWhenTheAppStarts() {
        // The token is fetched straight from the server with OkHttp, without the app, so it can be
        // planted in the preferences below.
        val token = OkHttpClient().newCall(
            Request.Builder().url("${server.url}/api/auth")
                .post("""{"email":"ann@example.com","password":"secret"}""".toRequestBody("application/json".toMediaType())).build()
        ).execute().use { JSONObject(it.body.string()) }
        // Installed before ApiKeyVault().encrypt below, which here runs before any launch.
        AndroidKeyStoreStub.install()
        val data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.talsavia.app-dataDir").toFile()
        // The XML has the layout Android writes for the autorecord_auth preferences, so at launch
        // the app finds a stored user and token.
        File(data, "shared_prefs/autorecord_auth.xml").apply { parentFile!!.mkdirs() }.writeText(
            """<?xml version='1.0' encoding='utf-8' standalone='yes' ?>
            <map>
                <string name="user_id">${token.getJSONObject("user").getString("id")}</string>
                <string name="email">ann@example.com</string>
                <string name="cookie">${ApiKeyVault().encrypt(token.getString("token"))}</string>
            </map>"""
        )
        // The server forgets all issued tokens, so the planted one is rejected once the app checks
        // it.
        server.forgetTokens()
        val phone = launch()
        // The condition ignores the page state and waits only until the app has dropped the user.
        phone.awaitState { phone.app.auth.userId == null }
        assertEquals("Your session expired. Sign in to resume pending uploads.", phone.app.auth.state.value.error)
    }

    @Test
    fun aUserChangeWhileRecordingStopsTheRecording() {
        val phone = launch()
        phone.signIn()
        phone.permission(true)
        phone.call("start")
        phone.awaitState { it.getBoolean("recording") }
        // Signing out while recording must end the recording on its own, without a stop call.
        phone.request("/api/auth", "DELETE")
        phone.awaitState { !it.getBoolean("recording") }
    }
}
