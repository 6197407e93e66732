/*
 * Exposes the signed-in user's recordings, storage usage and settings to the UI as one state flow,
 * and performs settings saves, segment retries and session deletion. Database observers are keyed
 * on the current auth user id through flatMapLatest, so a user change drops the old streams and
 * signing out yields empty lists. Retry and deletion check the current user before touching rows,
 * and saving settings or retrying ends by enqueueing upload work.
 */
package com.talsavia.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.talsavia.app.auth.AuthState
import com.talsavia.app.data.AppSettings
import com.talsavia.app.data.AudioSegmentEntity
import com.talsavia.app.data.PendingAudioCleanup
import com.talsavia.app.data.RecordingInterruptionEntity
import com.talsavia.app.data.RecordingSessionEntity
import com.talsavia.app.data.SegmentStatus
import com.talsavia.app.data.StorageSummary
import com.talsavia.app.recording.RecordingStateStore
import com.talsavia.app.recording.RecordingUiState
import com.talsavia.app.upload.UploadScheduler
import com.talsavia.app.upload.UploadStateStore
import com.talsavia.app.upload.UploadUiState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The cast throws ClassCastException if the process Application is not an
     * AutoRecordApplication.
     */
    private val app = application as AutoRecordApplication
    private val recordings: Flow<Triple<List<AudioSegmentEntity>, List<RecordingSessionEntity>, List<RecordingInterruptionEntity>>> =
        app.auth.state.flatMapLatest { auth ->
            val userId = auth.userId
            // With no signed-in user, a single emission of three empty lists clears segments,
            // sessions and interruptions in the UI.
            if (userId == null) {
                flowOf(
                    Triple(
                        emptyList<AudioSegmentEntity>(),
                        emptyList<RecordingSessionEntity>(),
                        emptyList<RecordingInterruptionEntity>(),
                    )
                )
            } else {
                // combine emits only after each of the three DAO flows has emitted once, then
                // again whenever any of them changes.
                combine(
                    app.database.dao().observeSegments(userId),
                    app.database.dao().observeSessions(userId),
                    app.database.dao().observeInterruptions(userId),
                ) { rows, rowSessions, rowInterruptions ->
                    Triple(rows, rowSessions, rowInterruptions)
                }
            }
        }
    val auth: StateFlow<AuthState> = app.auth.state
    val recording: StateFlow<RecordingUiState> = RecordingStateStore.state
    val upload: StateFlow<UploadUiState> = UploadStateStore.state
    /**
     * Upstream flows stay active for five seconds after the last collector leaves, so a short gap
     * such as a configuration change does not restart the queries; MainUiState() is the value
     * until the first combined emission. In the settings triple, first is the storage cap, second
     * the window duration and third the upload config.
     */
    val ui: StateFlow<MainUiState> =
        combine(
            recordings,
            auth.flatMapLatest { authState ->
                authState.userId?.let { app.database.dao().observeStorageSummary(it) }
                    ?: flowOf(StorageSummary())
            },
            combine(
                app.settings.storageCapBytes,
                app.settings.windowDurationMs,
                app.settings.uploadConfig,
            ) { cap, window, upload ->
                Triple(cap, window, upload)
            },
            app.settings.saved,
        ) { (rows, rowSessions, rowInterruptions), storage, settings, saved ->
            MainUiState(
                segments = rows,
                sessions = rowSessions,
                interruptions = rowInterruptions,
                pendingBytes = storage.pendingBytes,
                pendingCount = storage.pendingCount,
                storageCapBytes = settings.first,
                windowDurationMs = settings.second,
                wifiOnly = settings.third.wifiOnly,
                windowStartMinutes = saved.windowStartMinutes,
                windowEndMinutes = saved.windowEndMinutes,
                storageCapGb = saved.storageCapGb,
            )
        }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), MainUiState())

    fun saveSettings(wifiOnly: Boolean, windowStartMinutes: Int, windowEndMinutes: Int, storageCapGb: Int) {
        app.settings.save(AppSettings.Saved(wifiOnly, windowStartMinutes, windowEndMinutes, storageCapGb))
        // Queued upload work is replaced, so it runs under the network the settings now allow.
        viewModelScope.launch { UploadScheduler.enqueue(app, replaceExisting = true) }
    }

    fun retry(segment: AudioSegmentEntity): Job = viewModelScope.launch {
        // Returns without change unless the segment's owner equals the current auth user id, so a
        // segment loaded for an earlier user is not requeued.
        if (segment.ownerUserId != app.auth.userId) return@launch
        val dao = app.database.dao()
        dao.updateStatus(listOf(segment.id), SegmentStatus.RETRYING, null)
        // Unlike saveSettings, this enqueue does not pass replaceExisting = true.
        UploadScheduler.enqueue(app)
    }

    /**
     * Runs on Dispatchers.IO because it does database work and file deletes.
     */
    fun deleteSession(sessionId: String): Job = viewModelScope.launch(Dispatchers.IO) {
        val dao = app.database.dao()
        val session = dao.session(sessionId)
        // A missing session gives null through the safe call, and the method returns unless that
        // owner matches the current user id.
        if (session?.ownerUserId != app.auth.userId) return@launch
        // Segment rows are read before the session is deleted so their file paths are still known;
        // null paths are skipped and a failed delete is ignored.
        val segments = dao.segmentsForSession(sessionId)
        dao.deleteSession(sessionId)
        segments.mapNotNull { it.filePath }.forEach { File(it).delete() }
        // The sweep runs after the row and file deletes, over the app's files directory.
        PendingAudioCleanup.sweep(app.filesDir, dao)
    }
}
