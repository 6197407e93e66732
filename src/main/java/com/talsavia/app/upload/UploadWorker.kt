/*
 * Uploads pending audio segments for the signed-in user in size-limited batches and records each
 * segment's server result in the local database. doWork loops: it picks one pending segment,
 * gathers up to three pending segments from the same session, drops any whose file is gone, and
 * caps the batch at 32 MiB. It then marks the batch UPLOADING, streams it as a JSON body over the
 * validated network, and sorts the HTTP or per-segment results into uploaded, failed or retrying
 * states. activeSegmentIds tracks which segments are in flight, so the catch blocks can revert
 * them if the upload is cancelled or throws.
 */
package com.talsavia.app.upload

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.room.withTransaction
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.talsavia.app.AutoRecordApplication
import com.talsavia.app.auth.InvalidSessionException
import com.talsavia.app.data.SegmentStatus
import java.io.File
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class UploadWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    internal val app = applicationContext as AutoRecordApplication
    /**
     * A batch holds at most three segments, and fewer if the byte cap is reached first.
     */
    private val maxChunksPerRequest = 3
    /**
     * 32 × 1024 × 1024 = 33,554,432 bytes is the ceiling on the summed byteSize of one batch.
     */
    private val maxBatchBytes = 32L * 1024L * 1024L

    /**
     * Each loop pass handles one batch. The loop ends only through a return: success when no user
     * or no pending work is left, or retry when the network is unsuitable or a batch must be
     * retried.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val dao = app.database.dao()
        var activeSegmentIds = emptyList<String>()
        try {
            while (true) {
                val userId = app.auth.userId ?: return@withContext Result.success()
                val starter = dao.pendingSegments(userId, 1).firstOrNull()
                    ?: run {
                        // With nothing pending, the UI state is cleared before the worker
                        // finishes.
                        UploadStateStore.set(UploadUiState())
                        return@withContext Result.success()
                    }
                val upload = app.settings.currentUploadConfig()
                // A null network means no usable connection, so WorkManager reschedules the work
                // instead of ending it.
                val network = validatedNetwork(upload.wifiOnly)
                    ?: return@withContext Result.retry()

                val sessionId = starter.sessionId
                val candidates = dao.pendingSegmentsForSession(userId, sessionId, maxChunksPerRequest)
                // Segments whose file is gone are marked FAILED and kept out of this batch.
                val missing = candidates.filter { it.filePath == null || !File(it.filePath).isFile }
                if (missing.isNotEmpty()) {
                    dao.updateStatus(
                        ids = missing.map { it.id },
                        status = SegmentStatus.FAILED,
                        error = "Pending audio file is missing"
                    )
                }
                var batchBytes = 0L
                // takeWhile stops at the first segment that would overflow the cap, and later
                // segments are not considered. For example, with sizes of 20, 10 and 5 MiB, 30 MiB
                // is taken and the 5 MiB segment waits for the next pass.
                val segments = candidates
                    .filterNot { it in missing }
                    .takeWhile { segment ->
                        if (batchBytes + segment.byteSize <= maxBatchBytes) {
                            batchBytes += segment.byteSize
                            true
                        } else {
                            false
                        }
                    }
                // An empty batch with no missing files means the first candidate alone is over 32
                // MiB, so the starter is failed. If files were missing, those segments are already
                // FAILED, and the next pass queries again.
                if (segments.isEmpty()) {
                    if (missing.isEmpty()) {
                        dao.updateStatus(
                            ids = listOf(starter.id),
                            status = SegmentStatus.FAILED,
                            error = "Audio chunk exceeds upload size limit"
                        )
                    }
                    continue
                }
                val ids = segments.map { it.id }

                val token = app.auth.freshToken(userId)
                // freshToken suspends, and the signed-in user may change meanwhile. If so, the
                // worker stops without uploading another user's segments under this token.
                if (app.auth.userId != userId) return@withContext Result.success()
                // The ids are recorded before the status becomes UPLOADING, so any exception after
                // this point can revert them.
                activeSegmentIds = ids
                dao.updateStatus(ids, SegmentStatus.UPLOADING, null)

                // A client is built for each batch and bound to the validated network's socket
                // factory, so the request goes over that network. The long read and write timeouts
                // allow for large bodies.
                val client = OkHttpClient.Builder()
                    .socketFactory(network.socketFactory)
                    .connectTimeout(20, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.MINUTES)
                    .writeTimeout(10, TimeUnit.MINUTES)
                    .build()
                val deviceId = app.settings.deviceId()
                // The device's zone is used when the session row or its timezone is absent.
                val timezone = dao.session(sessionId)?.timezone
                    ?: ZoneId.systemDefault().id

                val body = AudioJsonRequestBody(
                    deviceId = deviceId,
                    sessionId = sessionId,
                    timezone = timezone,
                    segments = segments,
                    onProgress = { sent, total ->
                        UploadStateStore.set(UploadUiState(active = true, sentBytes = sent, totalBytes = total))
                    },
                    onComplete = {
                        // Called from the OkHttp writer thread once the whole body has been sent.
                        runBlocking {
                            // runBlocking bridges this non-suspending callback to the suspend DAO
                            // call. It holds the writer thread until the segments are marked as
                            // processing.
                            markSegmentsProcessing(dao, ids)
                        }
                        UploadStateStore.set(UploadUiState(processing = true))
                    }
                )

                val request = buildUploadRequest(body, token)

                // use closes the response once its body has been read into text.
                client.await(request).use { response ->
                    val text = response.body.string()
                        when (response.code) {
                            in 200..299 -> {
                                var needsRetry = false
                                // A 2xx response carries one result per segment, and each segment
                                // is settled on its own.
                                parseUploadResults(text, ids).forEach { result ->
                                    when (result.status) {
                                    // The uploaded record is written in a transaction, and the
                                    // local audio file is deleted only after that write.
                                    201 -> {
                                        app.database.withTransaction {
                                            markChunkUploaded(dao, result)
                                        }
                                        segments.first { it.id == result.segmentId }
                                            .filePath?.let { File(it).delete() }
                                    }
                                    // These statuses fail the segment permanently, but its attempt
                                    // count still grows.
                                    409, 400, 422 -> dao.updateStatus(
                                        ids = listOf(result.segmentId),
                                        status = SegmentStatus.FAILED,
                                        error = result.error,
                                        increment = 1
                                    )
                                    else -> {
                                        dao.updateStatus(
                                            ids = listOf(result.segmentId),
                                            status = SegmentStatus.RETRYING,
                                            error = result.error,
                                            increment = 1
                                        )
                                        needsRetry = true
                                    }
                                    }
                                    // A segment that is settled is removed from the in-flight set,
                                    // so a later exception in this loop cannot revert it.
                                    activeSegmentIds = activeSegmentIds - result.segmentId
                                }
                                // If no segment needs a retry, the loop continues with the next
                                // batch.
                                activeSegmentIds = emptyList()
                                if (needsRetry) {
                                    UploadStateStore.set(UploadUiState(error = "Some chunks will retry"))
                                    return@withContext Result.retry()
                                }
                            }
                            // The whole batch goes back to RETRYING without counting an attempt,
                            // and the auth state is invalidated. The worker returns success, so
                            // this result does not reschedule the work.
                            401 -> {
                                dao.updateStatus(ids, SegmentStatus.RETRYING, "Session expired")
                                app.auth.invalidate()
                                activeSegmentIds = emptyList()
                                return@withContext Result.success()
                            }
                            // The whole batch fails with up to 500 characters of the response
                            // text. The loop then moves on to further batches.
                            403, 400, 422, in 409..427 -> {
                                dao.updateStatus(
                                    ids,
                                    SegmentStatus.FAILED,
                                    "HTTP ${response.code}: ${text.take(500)}",
                                    increment = 1
                                )
                                activeSegmentIds = emptyList()
                            }
                            else -> {
                                // Any other status, such as a server error, counts an attempt,
                                // keeps the batch retryable and hands backoff to WorkManager.
                                dao.updateStatus(ids, SegmentStatus.RETRYING, "HTTP ${response.code}", 1)
                                UploadStateStore.set(
                                    UploadUiState(
                                        error = "Upload failed: HTTP ${response.code}"
                                    )
                                )
                                return@withContext Result.retry()
                            }
                        }
                    }
            }
            // The loop leaves only through its returns.
            @Suppress("UNREACHABLE_CODE")
            Result.success()
        } catch (error: CancellationException) {
            // NonCancellable lets the database cleanup run even though this coroutine was
            // cancelled. The error is then rethrown, so the cancellation still propagates.
            withContext(NonCancellable + Dispatchers.IO) {
                resetInterruptedUploads(activeSegmentIds, dao, this@UploadWorker)
            }
            throw error
        } catch (_: InvalidSessionException) {
            // An invalid session reverts any in-flight segments without counting an attempt, and
            // the worker ends without scheduling a retry.
            if (activeSegmentIds.isNotEmpty()) {
                dao.updateStatus(
                    ids = activeSegmentIds,
                    status = SegmentStatus.RETRYING,
                    error = "Session expired"
                )
            }
            Result.success()
        } catch (error: Exception) {
            // Unexpected errors count an attempt on in-flight segments, show the message in the UI
            // and retry.
            if (activeSegmentIds.isNotEmpty()) {
                dao.updateStatus(
                    ids = activeSegmentIds,
                    status = SegmentStatus.RETRYING,
                    error = error.message ?: error.javaClass.simpleName,
                    increment = 1
                )
            }
            UploadStateStore.set(
                UploadUiState(
                    error = error.message ?: "Upload failed"
                )
            )
            Result.retry()
        }
    }

    /**
     * Sends the body as a POST to the auth endpoint's "/v1/transcribe" path with a bearer token.
     */
    private fun buildUploadRequest(body: RequestBody, token: String): Request =
        Request.Builder()
            .url(app.auth.endpoint + "/v1/transcribe")
            .header("Authorization", "Bearer $token")
            .post(body)
            .build()

    /**
     * Returns the active network only if it offers internet and has passed validation, and, when
     * wifiOnly is set, only if it uses Wi-Fi. Otherwise it returns null.
     */
    private fun validatedNetwork(wifiOnly: Boolean): Network? {
        val manager = applicationContext.getSystemService(ConnectivityManager::class.java)
        val network = manager.activeNetwork ?: return null
        val capabilities = manager.getNetworkCapabilities(network) ?: return null
        val transportOk = !wifiOnly || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
        val internetOk = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return network.takeIf { transportOk && internetOk && validated }
    }
}
