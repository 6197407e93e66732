package com.talsavia.app

import android.content.Context
import android.content.ContextWrapper
import androidx.room.Room
import androidx.room.RoomDatabase
import com.talsavia.app.data.AutoRecordDao
import com.talsavia.app.data.AutoRecordDatabase
import com.talsavia.app.host.Phone
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import stubs.StandInServer
import org.robolectric.RuntimeEnvironment

/** A test of the app on a phone, with the stand-in server for its server. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
abstract class AppOnAPhone {
    protected val server = StandInServer().start()
    protected lateinit var phone: Phone

    @After
    fun closePhone() {
        if (::phone.isInitialized) phone.close()
        server.stop()
    }

    protected fun launch(microphone: File? = null, url: String = server.url): Phone = Phone(microphone, url).launch().also { phone = it }
}

fun json(vararg fields: Pair<String, Any?>): JSONObject = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }

fun resource(name: String): File = File(Phone::class.java.getResource("/$name")!!.toURI())

fun Phone.request(path: String, method: String = "GET", body: JSONObject? = null, id: String = "req-${page.size}"): JSONObject =
    call("request", json("id" to id, "path" to path, "method" to method, "body" to body?.toString()))!!

fun Phone.signIn(email: String = "ann@example.com", password: String = "secret"): JSONObject =
    request("/api/auth", "POST", json("email" to email, "password" to password))

fun Phone.state(): JSONObject = call("getState")!!.getJSONObject("data")

/** Lets time pass until the page's state satisfies the condition. */
fun Phone.awaitState(timeoutMs: Long = 20_000, condition: (JSONObject) -> Boolean): JSONObject {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        val state = state()
        if (condition(state)) return state
        pump(200)
    }
    fail("State not reached: ${state()}")
    throw AssertionError()
}

/** Lets time pass until the recording has stopped and its session holds its stop. */
fun Phone.awaitStopped(): JSONObject = awaitState {
    val sessions = it.getJSONArray("sessions")
    !it.getBoolean("recording") && sessions.length() > 0 && !sessions.getJSONObject(0).isNull("stoppedAt")
}

fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

val JSONObject.segments get() = getJSONArray("segments").objects()

val JSONObject.errorMessage: String get() = getJSONObject("error").getString("message")

/** Writes the app's database before the app starts, as an earlier run of the app left it. */
fun beforeAppStart(rows: suspend (AutoRecordDao, File) -> Unit) {
    val data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.talsavia.app-dataDir").toFile()
    // The app itself does not exist yet: Room gets a context that only names the file.
    val context = object : ContextWrapper(null) {
        override fun getApplicationContext(): Context = this
        override fun getDatabasePath(name: String) = File(name).apply { parentFile!!.mkdirs() }
        override fun getCacheDir() = File(data, "cache")
    }
    val database = Room.databaseBuilder(context, AutoRecordDatabase::class.java, File(data, "databases/autorecord.db").path)
        .setJournalMode(RoomDatabase.JournalMode.TRUNCATE)
        .build()
    runBlocking { rows(database.dao(), File(data, "files")) }
    database.close()
}
