/*
 * Bridges a Capacitor web layer to native audio recording, upload state and authenticated API
 * streaming. `load` obtains the shared `MainViewModel` and starts collectors on a main-thread
 * scope. These collectors push "recordingStatus" and "recorderStateChanged" events. Plugin methods
 * do one of three things: read current flow values to build snapshots, send START or STOP intents
 * to `RecordingService`, or hand work to the view model and database. Most methods run through
 * `work`, which rejects the call on any exception. Streamed API calls are kept in `requests` under
 * the caller's id, so `cancelRequest` and `handleOnDestroy` can cancel them while they are
 * running.
 */
package com.talsavia.app.bridge

import android.Manifest
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.talsavia.app.AutoRecordApplication
import com.talsavia.app.MainUiState
import com.talsavia.app.MainViewModel
import com.talsavia.app.recording.RecordingService
import com.talsavia.app.recording.RecordingStateStore
import com.talsavia.app.recording.RecordingUiState
import com.talsavia.app.upload.UploadUiState
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.PermissionState
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.getcapacitor.annotation.Permission
import com.getcapacitor.annotation.PermissionCallback
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Call
import org.json.JSONObject

@CapacitorPlugin(
    name = "AutoRecord",
    permissions = [
        Permission(
            alias = "microphone",
            strings = [Manifest.permission.RECORD_AUDIO],
        ),
    ],
)
class AutoRecordPlugin : Plugin() {
    /**
     * Looked up from the activity on every access, and the cast throws if the application object
     * is of another type.
     */
    val app: AutoRecordApplication get() = activity.application as AutoRecordApplication
    /**
     * Assigned in `load`, so any plugin method that reads it before `load` has run throws an
     * uninitialized-property exception.
     */
    lateinit var model: MainViewModel
    /**
     * SupervisorJob keeps one failing child from cancelling the long-lived collectors, and
     * Main.immediate runs listener notifications on the main thread without re-dispatching when
     * already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds in-flight calls by caller id; a concurrent map because `openStreamBody` removes
     * entries from an IO thread while `cancelRequest` and `handleOnDestroy` remove or iterate them
     * from other threads.
     */
    val requests = ConcurrentHashMap<String, Call>()

    override fun load() {
        model = ViewModelProvider(activity)[MainViewModel::class.java]
        scope.launch {
            // Every recording emission, including elapsed-time and level ticks, reaches
            // `notifyStateChanged`, which drops it unless the UI is in the foreground.
            model.recording.collect { notifyStateChanged() }
        }
        scope.launch {
            // Reduced to the recording flag, so "recordingStatus" fires only when recording starts
            // or stops, not on each tick.
            model.recording.map { it.isRecording }.distinctUntilChanged().collect {
                if (!hasListeners("recordingStatus")) return@collect
                notifyListeners("recordingStatus", recordingStatus())
            }
        }
        scope.launch {
            // Only the busy flag of the upload state counts here, so a change that keeps
            // active||processing the same does not fire; `ui` changes fire whenever the pair
            // compares unequal.
            combine(
                model.ui,
                model.upload.map { it.active || it.processing }.distinctUntilChanged(),
            ) { ui, uploading -> ui to uploading }
                .distinctUntilChanged()
                .collect { notifyStateChanged() }
        }
    }

    /**
     * Reads `RecordingStateStore` directly rather than the view model; null reason and error are
     * written as JSONObject.NULL so the keys appear as JSON null instead of being dropped.
     */
    fun recordingStatus(): JSObject {
        val state = RecordingStateStore.state.value
        return JSObject()
            .put("recording", state.isRecording)
            .put("paused", state.isPaused)
            .put("pauseReason", state.pauseReason ?: JSONObject.NULL)
            .put("processing", state.isProcessing)
            .put("elapsedMs", state.elapsedMs)
            .put("audioLevel", state.audioLevel)
            .put("error", state.error ?: JSONObject.NULL)
    }

    fun notifyStateChanged() {
        // The event carries an empty object, so it only signals that something changed.
        if (RecordingStateStore.isUiForeground() && hasListeners("recorderStateChanged")) {
            notifyListeners("recorderStateChanged", JSObject())
        }
    }

    /**
     * Catches listeners up on status and changes that `notifyStateChanged` suppressed while the UI
     * was not in the foreground.
     */
    override fun handleOnResume() {
        super.handleOnResume()
        if (hasListeners("recordingStatus")) notifyListeners("recordingStatus", recordingStatus())
        notifyStateChanged()
    }

    // Runs the block on the plugin scope and rejects the call if it fails.
    private fun work(call: PluginCall, block: suspend () -> Unit) {
        // The block is responsible for resolving the call; `work` only settles it on failure.
        scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Rethrown so cancellation of the scope ends the coroutine instead of being
                // reported as a rejection.
                throw e
            } catch (e: Exception) {
                call.reject(e.message ?: e.toString())
            }
        }
    }

    @PluginMethod
    fun getRecordingStatus(call: PluginCall) {
        call.resolve(recordingStatus())
    }

    @PluginMethod
    fun getState(call: PluginCall) {
        // Builds one snapshot from the current values of the three view-model flows; sessions and
        // segments are limited to those owned by `app.auth.userId`.
        val recording = model.recording.value
        val ui = model.ui.value
        val uploadState = model.upload.value
        val result = JSObject()
            .put("recording", recording.isRecording)
            .put("processing", recording.isProcessing)
            .put("paused", recording.isPaused)
            .put("pauseReason", recording.pauseReason ?: JSONObject.NULL)
            .put("elapsedMs", recording.elapsedMs)
            .put("audioLevel", recording.audioLevel)
            .put("error", recording.error ?: JSONObject.NULL)
            .put("pendingBytes", ui.pendingBytes)
            .put("pendingCount", ui.pendingCount)
            .put("storageCapBytes", ui.storageCapBytes)
            .put("windowDurationMs", ui.windowDurationMs)
            .put("wifiOnly", ui.wifiOnly)
            .put("uploading", uploadState.active || uploadState.processing)
            .put("uploadError", uploadState.error ?: JSONObject.NULL)
            .put("sessions", JSArray(ui.sessions.filter { it.ownerUserId == app.auth.userId }.map { s ->
                JSObject()
                    .put("id", s.id)
                    .put("startedAt", s.startedAtEpochMs)
                    .put("stoppedAt", s.stoppedAtEpochMs ?: JSONObject.NULL)
                    .put("startBattery", s.startBatteryPercent ?: JSONObject.NULL)
                    .put("stopBattery", s.stopBatteryPercent ?: JSONObject.NULL)
            }))
        // Interruptions carry no owner of their own, so they are filtered through the ids of the
        // sessions this user owns.
        val ownSessionIds = ui.sessions.filter { it.ownerUserId == app.auth.userId }.map { it.id }.toSet()
        // The running session is found by matching its start timestamp against the recorder's;
        // with no match this is null.
        val activeSessionId = ui.sessions
            .firstOrNull { it.startedAtEpochMs == recording.sessionStartedAtEpochMs }
            ?.id
        // `active` is true only for an open interruption of the current session while recording is
        // paused; for example, an interruption with no end time in the matching session while
        // recording=true and paused=true reports active=true.
        result.put("interruptions", JSArray(ui.interruptions.filter { it.sessionId in ownSessionIds }.map { interruption ->
            JSObject()
                .put("id", interruption.id)
                .put("sessionId", interruption.sessionId)
                .put("startedAt", interruption.startedAtEpochMs)
                .put("endedAt", interruption.endedAtEpochMs ?: JSONObject.NULL)
                .put("reason", interruption.reason)
                .put(
                    "active",
                    interruption.endedAtEpochMs == null &&
                        interruption.sessionId == activeSessionId &&
                        recording.isRecording &&
                        recording.isPaused,
                )
        }))
        // `status` is sent as the enum constant's name.
        result.put("segments", JSArray(ui.segments.filter { it.ownerUserId == app.auth.userId }.map { seg ->
            JSObject()
                .put("id", seg.id)
                .put("sessionId", seg.sessionId)
                .put("recordedAt", seg.recordedAtEpochMs)
                .put("durationMs", seg.durationMs)
                .put("status", seg.status.name)
                .put("transcription", seg.transcription ?: JSONObject.NULL)
                .put("error", seg.lastError ?: JSONObject.NULL)
        }))
        call.resolve(result)
    }

    @PluginMethod
    fun start(call: PluginCall) {
        // Without permission, the request is made and the result continues in `microphoneResult`
        // with the same call.
        if (getPermissionState("microphone") != PermissionState.GRANTED) {
            requestPermissionForAlias("microphone", call, "microphoneResult")
        } else {
            startGranted(call)
        }
    }

    @PermissionCallback
    private fun microphoneResult(call: PluginCall) {
        // A denial, or any state other than GRANTED, rejects the call.
        if (getPermissionState("microphone") == PermissionState.GRANTED) startGranted(call)
        else call.reject("Microphone permission is required to record.")
    }

    private fun startGranted(call: PluginCall) {
        // Sign-in and processing are checked before any service intent is sent, so a rejected
        // start leaves the service untouched.
        if (app.auth.cachedUser() == null) return call.reject("Sign in before recording.")
        if (model.recording.value.isProcessing) {
            return call.reject("Wait for audio processing to finish.")
        }
        work(call) {
            // A foreground-service start obliges the service to call startForeground shortly, and
            // the call is resolved once the intent is sent, not when recording begins.
            ContextCompat.startForegroundService(
                app,
                Intent(app, RecordingService::class.java).setAction("com.talsavia.app.action.START"),
            )
            call.resolve()
        }
    }

    @PluginMethod
    fun stop(call: PluginCall) = work(call) {
        // Resolves as soon as the STOP intent is delivered, without waiting for the service to
        // finish.
        app.startService(Intent(app, RecordingService::class.java).setAction("com.talsavia.app.action.STOP"))
        call.resolve()
    }

    @PluginMethod
    fun saveSettings(call: PluginCall) = work(call) {
        val current = model.ui.value
        // Each option that the caller omits falls back to the current value, so sending only
        // wifiOnly=false keeps the window and the storage cap unchanged.
        model.saveSettings(
            wifiOnly = call.getBoolean("wifiOnly") ?: current.wifiOnly,
            windowStartMinutes = call.getInt("windowStartMinutes") ?: current.windowStartMinutes,
            windowEndMinutes = call.getInt("windowEndMinutes") ?: current.windowEndMinutes,
            storageCapGb = call.getInt("storageCapGb") ?: current.storageCapGb,
        )
        call.resolve()
    }

    @PluginMethod
    fun retry(call: PluginCall) = work(call) {
        // A missing id gives null here, which is then reported the same way as an unknown segment.
        val segment = withContext(Dispatchers.IO) {
            call.getString("id")?.let { app.database.dao().segment(it) }
        }
        // A segment owned by another user gets the same message as a missing one.
        if (segment == null || segment.ownerUserId != app.auth.userId) {
            throw IllegalArgumentException("Recording not found")
        }
        // Waits for the retry job so the call resolves only after it completes.
        model.retry(segment).join()
        call.resolve()
    }

    @PluginMethod
    fun deleteSession(call: PluginCall) = work(call) { deleteSessionBody(call) }

    @PluginMethod
    fun request(call: PluginCall) = work(call) {
        requestBody(call)
    }

    @PluginMethod
    fun openStream(call: PluginCall) = work(call) {
        openStreamBody(call)
    }

    @PluginMethod
    fun cancelRequest(call: PluginCall) {
        // Unknown or missing ids still resolve; removing before cancelling means `openStreamBody`
        // sees the call as cancelled and sends no error event.
        call.getString("id")?.let { requests.remove(it)?.cancel() }
        call.resolve()
    }

    override fun handleOnDestroy() {
        // Calls are cancelled before the scope so blocked stream reads end, and the scope's
        // cancellation then stops the collectors and any pending `work` without settling those
        // calls.
        for (request in requests.values) {
            request.cancel()
        }
        requests.clear()
        scope.cancel()
        super.handleOnDestroy()
    }

    /**
     * Sends the full status on every emitted value, but only while the UI is in the foreground and
     * someone listens.
     */
    internal inner class RecordingStatusCollector : FlowCollector<RecordingUiState> {

        override suspend fun emit(value: RecordingUiState) {
            if (RecordingStateStore.isUiForeground() &&
                hasListeners("recordingStatus")
            ) {
                notifyListeners(
                    "recordingStatus",
                    recordingStatus()
                )
            }
        }
    }

    /**
     * Reduces a recording state to five fields in a list, so two states that differ only in
     * elapsed time or audio level compare equal.
     */
    internal class StateSummaryCollector(
        private val downstream: FlowCollector<List<Any?>>
    ) : FlowCollector<RecordingUiState> {

        override suspend fun emit(value: RecordingUiState) {
            downstream.emit(
                listOf<Any?>(
                    value.isRecording,
                    value.isProcessing,
                    value.isPaused,
                    value.pauseReason,
                    value.error
                )
            )
        }
    }

    /**
     * Each collection subscribes to `source` anew and feeds it through a `StateSummaryCollector`
     * that maps values to summaries.
     */
    internal class StateSummaryFlow(
        private val source: Flow<RecordingUiState>
    ) : Flow<List<Any?>> {

        override suspend fun collect(collector: FlowCollector<List<Any?>>) {
            source.collect(
                StateSummaryCollector(collector)
            )
        }
    }

    /**
     * Ignores the value and only triggers `notifyStateChanged`.
     */
    internal inner class StateListCollector : FlowCollector<List<Any?>> {
        override suspend fun emit(
            value: List<Any?>
        ) {
            notifyStateChanged()
        }
    }

    private fun combineUiAndUpload(
        ui: MainUiState,
        upload: Pair<Boolean, String?>
    ) = ui to upload

    /**
     * Ignores the pair it receives and only triggers `notifyStateChanged`.
     */
    internal inner class CombinedStateCollector :
        FlowCollector<
            Pair<
                MainUiState,
                Pair<Boolean, String?>
            >
        > {

        override suspend fun emit(
            value: Pair<
                MainUiState,
                Pair<Boolean, String?>
            >
        ) {
            notifyStateChanged()
        }
    }

    /**
     * Maps upload state to a pair of busy flag (active or processing) and error.
     */
    internal class UploadSummaryCollector(
        private val downstream: FlowCollector<Pair<Boolean, String?>>
    ) : FlowCollector<UploadUiState> {

        override suspend fun emit(value: UploadUiState) {
            downstream.emit(
                (value.active || value.processing) to value.error
            )
        }
    }

    /**
     * Wraps `source` so each collection yields the upload summary pairs built by
     * `UploadSummaryCollector`.
     */
    internal class UploadSummaryFlow(
        private val source: Flow<UploadUiState>
    ) : Flow<Pair<Boolean, String?>> {

        override suspend fun collect(collector: FlowCollector<Pair<Boolean, String?>>) {
            source.collect(
                UploadSummaryCollector(collector)
            )
        }
    }

    private suspend fun deleteSessionBody(call: PluginCall) {
        // `error` throws IllegalStateException, which `work` turns into a rejection with this
        // message.
        val id = call.getString("id") ?: error("Recording required")
        val session = withContext(Dispatchers.IO) { app.database.dao().session(id) }
        if (session == null || session.ownerUserId != app.auth.userId) throw IllegalArgumentException("Recording not found")
        val current = RecordingStateStore.state.value
        // The session currently being recorded or processed must not be deleted.
        val deletingCurrentSession = (current.isRecording || current.isProcessing) &&
            session.startedAtEpochMs == current.sessionStartedAtEpochMs
        // For example, while recording or processing a session whose start time equals the
        // recorder's session start, deletion is refused; once both flags are false the same
        // session can be deleted.
        if (deletingCurrentSession) throw IllegalArgumentException("Stop recording before deleting it.")
        // Resolves only after the view model's delete job has finished.
        model.deleteSession(id).join()
        call.resolve()
    }

    private suspend fun openStreamBody(call: PluginCall) {
        val id = call.getString("id") ?: error("Request ID required")
        val path = call.getString("path") ?: error("API path required")
        // The path must name a single chat segment followed by /stream and an optional query:
        // "/api/agents/chats/abc/stream?x=1" passes, "/api/agents/chats/a/b/stream" does not.
        if (!Regex("""^/api/agents/chats/[^/?]+/stream(?:\?.*)?$""").matches(path)) {
            throw IllegalArgumentException("Invalid stream path")
        }
        // A zero timeout keeps the long-lived stream open.
        val request = app.auth.newApiCall(path, "GET").apply { timeout().timeout(0, TimeUnit.MILLISECONDS) }
        // Registered before executing so `cancelRequest` can cancel it while it blocks.
        requests[id] = request
        // Tells the catch block whether the call was already resolved, since a call can be settled
        // only once.
        var opened = false
        withContext(Dispatchers.IO) {
            try {
                request.execute().use { response ->
                    if (!response.isSuccessful) {
                        // A 401 response also invalidates the stored authentication before
                        // failing.
                        if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) app.auth.invalidate()
                        throw IllegalStateException("Agent stream unavailable (HTTP ${response.code})")
                    }
                    // The call resolves as soon as headers arrive, and the body then flows through
                    // "httpChunk" events tagged with the id.
                    call.resolve(JSObject().put("status", response.code))
                    opened = true
                    val source = response.body.source()
                    while (!source.exhausted() && !request.isCanceled()) {
                        // readUtf8Line strips the line terminator, so a newline is added back to
                        // each chunk.
                        val line = source.readUtf8Line() ?: break
                        notifyListeners("httpChunk", JSObject().put("id", id).put("chunk", "$line\n"))
                    }
                    // Sent whenever the loop ends without an exception, whether from end of stream
                    // or cancellation.
                    notifyListeners("httpChunk", JSObject().put("id", id).put("done", true))
                }
            } catch (error: Exception) {
                // Before opening, the failure rejects the call; after it, the failure is reported
                // only as an error event.
                if (!opened) call.reject(error.message ?: "Agent connection failed")
                // A cancelled request ends quietly with no error event.
                if (!request.isCanceled()) {
                    notifyListeners(
                        "httpChunk",
                        JSObject().put("id", id).put("error", error.message ?: "Agent connection failed"),
                    )
                }
            } finally { requests.remove(id) }
        }
    }
}
