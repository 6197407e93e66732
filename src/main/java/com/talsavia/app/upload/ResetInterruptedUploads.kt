/*
 * After an interrupted upload, marks in-flight segments RETRYING, resets the shared UI state, and
 * re-enqueues the worker only when segments were in flight.
 */
package com.talsavia.app.upload

import com.talsavia.app.data.AutoRecordDao
import com.talsavia.app.data.SegmentStatus

internal suspend fun resetInterruptedUploads(
    currentIds: List<String>,
    dao: AutoRecordDao,
    worker: UploadWorker,
) {
    if (currentIds.isNotEmpty()) dao.updateStatus(currentIds, SegmentStatus.RETRYING, "Upload interrupted")
    UploadStateStore.set(UploadUiState())
    if (currentIds.isNotEmpty()) UploadScheduler.enqueue(worker.app, appendIfRunning = true)
}
