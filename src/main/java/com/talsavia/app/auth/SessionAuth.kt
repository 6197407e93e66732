/*
 * Keeps a signed-in session in private shared preferences, storing the login token encrypted
 * through ApiKeyVault beside the user id, email and name, and publishes it as a StateFlow. Callers
 * build requests with newApiCall and pass each raw response to acceptApiResponse, which saves
 * tokens from successful POST /api/auth replies and strips them from the returned text. restore,
 * verify and freshToken check the stored session against GET /api/auth on the IO dispatcher.
 * invalidate and signOut clear the stored fields, but invalidate also leaves a session_expired
 * flag that the next instance turns into an error message.
 */
package com.talsavia.app.auth

import android.content.Context
import com.talsavia.app.data.ApiKeyVault
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class SessionAuth(context: Context) {

  private val prefs = context.getSharedPreferences("autorecord_auth", Context.MODE_PRIVATE)
  private val vault = ApiKeyVault()
  private val client =
    OkHttpClient.Builder()
      .connectTimeout(10, TimeUnit.SECONDS)
      .readTimeout(15, TimeUnit.SECONDS)
      .build()
  // The server's address; the system property talsavia.server points the app at another one.
  val endpoint = (System.getProperty("talsavia.server") ?: "http://203.0.113.10:21000/v1/transcribe").substringBefore("/v1/transcribe")
  /**
   * The state is rebuilt from preferences, so an expiry flagged in an earlier run shows the
   * message at startup.
   */
  private val _state =
    MutableStateFlow(
      AuthState(
        prefs.getString("user_id", null),
        prefs.getString("email", "").orEmpty(),
        if (prefs.getBoolean("session_expired", false))
          SESSION_EXPIRED_MESSAGE
        else null,
      )
    )
  val state: StateFlow<AuthState> = _state.asStateFlow()

  val userId: String?
    get() = _state.value.userId

  /**
   * Returns null unless both an id and a decryptable token exist, so an id whose token cannot be
   * read does not count as signed in.
   */
  fun cachedUser(): JSONObject? {
    val id = userId ?: return null
    if (readSessionToken() == null) return null
    return JSONObject()
      .put("id", id)
      .put("email", state.value.email)
      .put("name", prefs.getString("name", "").orEmpty())
  }

  private fun saveLogin(login: JSONObject) {
    val token = login.getString("token")
    // Anything but exactly 64 hex characters throws before any preference is written, leaving the
    // stored session unchanged.
    if (!token.matches(Regex("[a-fA-F0-9]{64}"))) {
      throw IllegalArgumentException("Invalid login response")
    }
    val user = login.getJSONObject("user")
    prefs
      .edit()
      .putString("cookie", vault.encrypt(token))
      .putString("user_id", user.getString("id"))
      .putString("email", user.getString("email"))
      .putString("name", user.optString("name", ""))
      .remove("session_expired")
      .apply()
    _state.value = AuthState(user.getString("id"), user.getString("email"))
  }

  fun newApiCall(path: String, method: String, body: String? = null): Call {
    // Only relative application API paths without traversal, fragments or control characters
    require(
      path.startsWith("/api/") &&
        !path.contains("..") &&
        !path.contains('\\') &&
        !path.contains('#') &&
        path.all { it >= ' ' }
    ) {
      "Invalid application API path"
    }
    require(method in listOf("GET", "POST", "PATCH", "DELETE")) { "Unsupported API method" }
    val request =
      Request.Builder()
        .url(endpoint + path)
        .header("Content-Type", "application/json")
    // With no stored or decryptable token, the call goes out without an Authorization header.
    val token = readSessionToken()
    if (token != null) {
      request.header("Authorization", "Bearer $token")
    }
    // POST and PATCH always carry a JSON body, "{}" when none is given, while GET and DELETE send
    // none.
    request.method(
      method,
      if (method == "POST" || method == "PATCH")
        (body ?: "{}").toRequestBody("application/json".toMediaType())
      else null,
    )
    return client.newCall(request.build())
  }

  fun acceptApiResponse(
    path: String,
    method: String,
    status: Int,
    text: String,
    owner: String?,
  ): String {
    // The query is dropped before matching, so "/api/auth?next=x" is treated as "/api/auth".
    val routePath = path.substringBefore('?')
    if (routePath == "/api/auth" && method == "POST" && status in 200..299) {
      val login = JSONObject(text)
      if (login.has("token")) {
        saveLogin(login)
        // The caller gets the login JSON without its token.
        login.remove("token")
      }
      return login.toString()
    }
    // A 401 expires the session only if the call was made for the user still signed in, so a null
    // or different owner leaves it alone.
    if (
      status == 401 && userId == owner && owner != null
    ) {
      invalidate()
    }
    if (
      routePath == "/api/auth" &&
        method == "GET" &&
        status == 200 &&
        userId == owner
    ) {
      // The cached name is refreshed only from a successful GET made for the current owner.
      prefs.edit().putString("name", JSONObject(text).optString("name", "")).apply()
    }
    return text
  }

  private fun readSessionToken(): String? {
    val encrypted = prefs.getString("cookie", null) ?: return null
    // A value that fails to decrypt reads as no token at all.
    return runCatching { vault.decrypt(encrypted) }.getOrNull()
  }

  /**
   * The default token is read when the call is made, and only "DELETE" changes the method from
   * GET.
   */
  private fun request(path: String, method: String = "GET", token: String? = readSessionToken()): Response {
    val request = Request.Builder().url(endpoint + path)
    if (token != null) {
      request.header("Authorization", "Bearer $token")
    }
    if (method == "DELETE") {
      request.delete()
    }
    return client.newCall(request.build()).execute()
  }

  suspend fun restore(): String? =
    withContext(Dispatchers.IO) {
      if (userId == null) {
        return@withContext null
      }
      // An id with no usable token is cleared and marked expired.
      if (readSessionToken() == null) {
        invalidate()
        return@withContext null
      }
      try {
        verify()
      } catch (_: IOException) {
        null
      }
    }

  suspend fun verify(): String =
    withContext(Dispatchers.IO) {
      val expected = userId ?: throw InvalidSessionException()
      request("/api/auth").use { response ->
        if (response.code == 401 || response.code == 403) {
          invalidate()
          throw InvalidSessionException()
        }
        if (!response.isSuccessful) {
          throw IOException("micbuffer unavailable (HTTP ${response.code})")
        }
        // A reply for a different user id is treated as a broken session.
        if (JSONObject(response.body!!.string()).getString("id") != expected) {
          invalidate()
          throw InvalidSessionException()
        }
      }
      expected
    }

  suspend fun freshToken(owner: String): String =
    withContext(Dispatchers.IO) {
      if (userId != owner) {
        throw InvalidSessionException()
      }
      verify()
      // The token is read after verify because verify may have cleared it.
      readSessionToken() ?: throw InvalidSessionException()
    }

  fun invalidate() {
    prefs.edit()
      .remove("cookie")
      .remove("user_id")
      .remove("email")
      .remove("name")
      .putBoolean("session_expired", true)
      .apply()
    _state.value = AuthState(error = SESSION_EXPIRED_MESSAGE)
  }

  suspend fun signOut() {
    withContext(Dispatchers.IO) {
      val token = readSessionToken()
      prefs.edit()
        .remove("cookie")
        .remove("user_id")
        .remove("email")
        .remove("name")
        .remove("session_expired")
        .apply()
      // Local data is cleared before the server DELETE, so sign-out completes even when that
      // request fails.
      _state.value = AuthState()
      token?.let { runCatching { request("/api/auth", "DELETE", it).close() } }
    }
  }

  private companion object {
    const val SESSION_EXPIRED_MESSAGE =
      "Your session expired. Sign in to resume pending uploads."
  }
}
