package com.talsavia.app.upload

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Runs the request without blocking the caller; cancelling the coroutine cancels the call.
 */
suspend fun OkHttpClient.await(request: Request): Response = suspendCancellableCoroutine { continuation ->
    val call = newCall(request)
    continuation.invokeOnCancellation { call.cancel() }
    call.enqueue(object : Callback {
        override fun onResponse(call: Call, response: Response) {
            continuation.resume(response) { _, value, _ -> value.close() }
        }

        override fun onFailure(call: Call, e: IOException) {
            continuation.resumeWithException(e)
        }
    })
}

/**
 * Reads the server's answer {"results": [{"segment_id", "status", "id", "transcription", "error"}]}
 * into one result per id of the batch, in the batch's order. An id the answer leaves out gets
 * status 0, which the worker retries.
 */
internal fun parseUploadResults(text: String, ids: List<String>): List<UploadChunkResult> {
    val results = JSONObject(text).optJSONArray("results")
    val bySegment = (0 until (results?.length() ?: 0))
        .map { results!!.getJSONObject(it) }
        .associateBy { it.optString("segment_id") }
    return ids.map { id ->
        val result = bySegment[id] ?: return@map UploadChunkResult(id, 0, error = "No result for this segment")
        UploadChunkResult(
            segmentId = id,
            status = result.optInt("status"),
            id = result.text("id"),
            transcription = result.text("transcription"),
            error = result.text("error"),
        )
    }
}

private fun JSONObject.text(name: String): String? = if (isNull(name)) null else getString(name)
