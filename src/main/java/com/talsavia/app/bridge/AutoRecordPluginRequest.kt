/*
 * Sends an API request from the web layer through the native auth layer and resolves the plugin
 * call with a status and body. Sign-out is answered locally without a network call. Other requests
 * are kept in requests under the call's id until they finish. A successful sign-in also runs
 * claimLegacy and queues uploads.
 */
package com.talsavia.app.bridge

import com.talsavia.app.upload.UploadScheduler
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.io.IOException
import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AutoRecordPlugin.requestBody(call: PluginCall) {
    val path = call.getString("path") ?: error("API path required")
    val method = call.getString("method") ?: "GET"
    val id = call.getString("id") ?: error("Request ID required")
    if (path == "/api/auth" && method == "DELETE") {
        app.auth.signOut()
        UploadScheduler.cancel(app)
        call.resolve(JSObject().put("status", HttpURLConnection.HTTP_OK).put("body", "{\"ok\":true}"))
        return
    }
    // The user id is read before the request runs and is passed with the response.
    val owner = app.auth.userId
    val request = app.auth.newApiCall(path, method, call.getString("body"))
    // The finally block removes this entry whether the call resolves or throws.
    requests[id] = request
    try {
        val result = withContext(Dispatchers.IO) {
            try {
                request.execute().use { response ->
                    val text = app.auth.acceptApiResponse(
                        path, method, response.code, response.body.string(), owner,
                    )
                    JSObject().put("status", response.code).put("body", text)
                }
            } catch (error: IOException) {
                // When offline, the session lookup falls back to the cached user.
                val offline = if (
                    !request.isCanceled() && path == "/api/auth" && method == "GET"
                ) {
                    app.auth.cachedUser()
                } else {
                    null
                }
                // Cancelled requests and every other route rethrow the original IOException.
                if (offline == null) throw error
                JSObject().put("status", HttpURLConnection.HTTP_OK).put("body", offline.toString())
            }
        }
        // userId is read again here, after the response has been handled.
        if (path == "/api/auth" && method == "POST" && app.auth.userId != null) {
            app.claimLegacy(app.auth.userId!!)
            UploadScheduler.enqueue(app)
        }
        call.resolve(result)
    } finally { requests.remove(id) }
}
