package com.talsavia.app.bridge

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import java.net.HttpURLConnection
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AutoRecordPlugin.openStream(call: PluginCall) {
    val id = call.getString("id") ?: error("Request ID required")
    val path = call.getString("path") ?: error("API path required")
    // Accepts only a chat stream path, optionally with a query; a slash in the chat ID fails the
    // match.
    if (!Regex("""^/api/agents/chats/[^/?]+/stream(?:\?.*)?$""").matches(path)) {
        throw IllegalArgumentException("Invalid stream path")
    }
    // A zero timeout keeps the long-lived stream open.
    val request = app.auth.newApiCall(path, "GET").apply { timeout().timeout(0, TimeUnit.MILLISECONDS) }
    // Removed in finally, whatever the outcome.
    requests[id] = request
    var opened = false
    withContext(Dispatchers.IO) {
        try {
            request.execute().use { response ->
                if (!response.isSuccessful) {
                    if (response.code == HttpURLConnection.HTTP_UNAUTHORIZED) app.auth.invalidate()
                    throw IllegalStateException("Agent stream unavailable (HTTP ${response.code})")
                }
                // Resolved once headers arrive; after that, output and errors travel only as
                // httpChunk events.
                call.resolve(JSObject().put("status", response.code))
                opened = true
                val source = response.body.source()
                while (!source.exhausted() && !request.isCanceled) {
                    // readUtf8Line drops the terminator, so it is appended again.
                    val line = source.readUtf8Line() ?: break
                    notifyListeners("httpChunk", JSObject().put("id", id).put("chunk", "$line\n"))
                }
                notifyListeners("httpChunk", JSObject().put("id", id).put("done", true))
            }
        } catch (error: Exception) {
            if (!opened) call.reject(error.message ?: "Agent connection failed")
            // A cancelled stream ends without an error event.
            if (!request.isCanceled) {
                notifyListeners(
                    "httpChunk",
                    JSObject().put("id", id).put("error", error.message ?: "Agent connection failed"),
                )
            }
        } finally { requests.remove(id) }
    }
}
