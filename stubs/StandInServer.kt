// Stand-in for the app's server, which cannot be had here: in memory, on the JDK's HttpServer.
// It answers what the app calls: sign-in (/api/auth), the agent chat stream and /v1/transcribe.
// Start: mvn -q test-compile exec:java@server [-Dport=8787]; "down" and "up" on its input stop and resume it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(private var port: Int = 0) {
    private class User(val id: String, val email: String, val password: String) {
        val name = email.substringBefore('@')
        fun json(): JSONObject = JSONObject().put("id", id).put("email", email).put("name", name)
    }

    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, User>()
    private val random = SecureRandom()
    private var server: HttpServer? = null
    val url: String get() = "http://127.0.0.1:$port"

    /** Forgets the tokens it handed out, as after the server lost its sessions. */
    fun forgetTokens() = tokens.clear()

    /** Starts listening, on the same port when it listened before; users and tokens stay. */
    fun start(): StandInServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { Thread(it, "stand-in-server").apply { isDaemon = true } }
            createContext("/") { exchange -> exchange.use { handle(it) } }
            start()
        }
        port = server!!.address.port
    }

    /** Stops listening: the server is down. */
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val method = exchange.requestMethod
        val user = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }
        when {
            path == "/api/auth" && method == "POST" -> signIn(exchange)
            user == null -> exchange.json(401, JSONObject().put("error", "Not signed in"))
            path == "/api/auth" && method == "GET" -> exchange.json(200, user.json())
            path == "/api/auth" && method == "DELETE" -> {
                tokens.values.removeIf { it === user }
                exchange.json(200, JSONObject().put("ok", true))
            }
            method == "GET" && CHAT_STREAM.matches(path) -> stream(exchange, CHAT_STREAM.find(path)!!.groupValues[1])
            path == "/v1/transcribe" && method == "POST" -> transcribe(exchange)
            else -> exchange.json(404, JSONObject().put("error", "Not found"))
        }
    }

    /** The first sign-in of an email sets its password. */
    private fun signIn(exchange: HttpExchange) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        if (email.isEmpty() || password.isEmpty()) return exchange.json(401, JSONObject().put("error", "Email and password required"))
        val user = users.computeIfAbsent(email) { User(UUID.randomUUID().toString(), email, password) }
        if (user.password != password) return exchange.json(401, JSONObject().put("error", "Wrong email or password"))
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = user
        exchange.json(200, JSONObject().put("token", token).put("user", user.json()))
    }

    /** A few lines computed from the chat id, one at a time. */
    private fun stream(exchange: HttpExchange, chatId: String) {
        exchange.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        exchange.sendResponseHeaders(200, 0)
        val words = listOf("Reading", "Thinking about", "Answering")
        for ((index, word) in words.withIndex()) {
            exchange.responseBody.write("${index + 1}/${words.size} $word chat ${chatId.reversed()}\n".toByteArray())
            exchange.responseBody.flush()
            Thread.sleep(150)
        }
    }

    /** Checks each audio part and answers per part: 201 with a transcription, or 422. */
    private fun transcribe(exchange: HttpExchange) {
        val parts = JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONArray("audio_parts")
        val results = JSONArray()
        for (i in 0 until parts.length()) {
            val part = parts.getJSONObject(i)
            val result = JSONObject().put("segment_id", part.getJSONObject("metadata").getString("segment_id"))
            val samples = runCatching { pcm(Base64.getDecoder().decode(part.getString("audio_base64"))) }
            samples.onSuccess { audio ->
                val seconds = audio.size / 16_000.0
                val rms = sqrt(audio.sumOf { it.toDouble() * it } / audio.size.coerceAtLeast(1)) / 32768
                val peak = audio.maxOfOrNull { abs(it.toInt()) } ?: 0
                result.put("status", 201).put("id", UUID.randomUUID().toString()).put(
                    "transcription",
                    "%.2f s of speech, level %.0f%%, peak %.0f%%".format(seconds, rms * 100, peak * 100.0 / 32768),
                )
            }.onFailure { result.put("status", 422).put("error", it.message) }
            results.put(result)
        }
        exchange.json(200, JSONObject().put("results", results))
    }

    /** The samples of a 16 kHz mono 16-bit PCM WAV file; anything else is refused. */
    private fun pcm(wav: ByteArray): ShortArray {
        val bytes = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN)
        require(wav.size >= 12 && String(wav, 0, 4) == "RIFF" && String(wav, 8, 4) == "WAVE") { "Not a WAV file" }
        bytes.position(12)
        var format = false
        while (bytes.remaining() >= 8) {
            val id = String(ByteArray(4).also { bytes.get(it) })
            val size = bytes.int
            require(size in 0..bytes.remaining()) { "Truncated WAV file" }
            when (id) {
                "fmt " -> {
                    val chunk = bytes.slice().order(ByteOrder.LITTLE_ENDIAN)
                    require(chunk.short.toInt() == 1 && chunk.short.toInt() == 1 && chunk.int == 16_000 &&
                        chunk.getShort(14).toInt() == 16) { "Audio must be 16 kHz mono 16-bit PCM" }
                    format = true
                }
                "data" -> {
                    require(format) { "WAV data before its format" }
                    require(size > 0) { "No audio" }
                    return ShortArray(size / 2) { bytes.short }
                }
            }
            bytes.position(bytes.position() + size + size % 2)
        }
        throw IllegalArgumentException("No audio data")
    }

    private fun HttpExchange.json(status: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    companion object {
        private val CHAT_STREAM = Regex("^/api/agents/chats/([^/]+)/stream$")

        /** Runs until stopped; a line "down" on its input takes it down, "up" brings it back. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = (args.getOrNull(0) ?: System.getProperty("port") ?: "8787").toInt()
            val server = StandInServer(port).start()
            println("Stand-in server on ${server.url}")
            for (line in generateSequence(::readLine)) {
                when (line.trim()) {
                    "down" -> server.stop().also { println("down") }
                    "up" -> server.start().also { println("up") }
                }
            }
            Thread.currentThread().join()
        }
    }
}
