package com.talsavia.app.bridge

import com.talsavia.app.MainUiState
import com.talsavia.app.MainViewModel
import com.talsavia.app.recording.RecordingStateStore
import com.talsavia.app.recording.RecordingUiState
import com.talsavia.app.upload.UploadUiState
import com.getcapacitor.PluginCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AutoRecordPlugin : com.getcapacitor.Plugin() {
  val app
    get() = AppGraph.get(context)

  lateinit var model: MainViewModel

  internal inner class RecordingStatusCollector : FlowCollector<RecordingUiState> {

    override suspend fun emit(value: RecordingUiState) {
      // Status is pushed only while the UI is in the foreground and a JS listener exists. The
      // emitted value is ignored because recordingStatus() rebuilds the payload.
      if (RecordingStateStore.isUiForeground &&
        hasListeners("recordingStatus")
      ) {
        notifyListeners(
          "recordingStatus",
          recordingStatus()
        )
      }
    }
  }

  internal class StateSummaryCollector(
    private val downstream: FlowCollector<List<Any?>>
  ) : FlowCollector<RecordingUiState> {

    override suspend fun emit(value: RecordingUiState) {
      // Lists compare by content, so two states that differ only in other fields give equal
      // summaries.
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

  internal class StateSummaryFlow(
    private val source: Flow<RecordingUiState>
  ) : Flow<List<Any?>> {

    override suspend fun collect(collector: FlowCollector<List<Any?>>) {
      source.collect(
        StateSummaryCollector(collector)
      )
    }
  }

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

  internal class UploadSummaryCollector(
    private val downstream: FlowCollector<Pair<Boolean, String?>>
  ) : FlowCollector<UploadUiState> {

    override suspend fun emit(value: UploadUiState) {
      // Active and processing both count as busy, so the flag stays true across the whole upload.
      downstream.emit(
        (value.active || value.processing) to value.error
      )
    }
  }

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
    val id = call.getString("id") ?: error("Recording required")
    val session = withContext(Dispatchers.IO) { app.database.dao().session(id) }
    // Another user's session gets the same error as a missing one.
    if (session == null || session.ownerUserId != app.auth.userId) throw IllegalArgumentException("Recording not found")
    val current = RecordingStateStore.state.value
    // The session currently being recorded or processed must not be deleted.
    val deletingCurrentSession = (current.isRecording || current.isProcessing) &&
      session.startedAtEpochMs == current.sessionStartedAtEpochMs
    if (deletingCurrentSession) throw IllegalArgumentException("Stop recording before deleting it.")
    // Waits for the deletion to finish before resolving, so the JS promise settles only after the
    // row is gone.
    model.deleteSession(id).join()
    call.resolve()
  }
}
