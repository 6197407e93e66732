package com.talsavia.app.host

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.AudioRecord
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.work.impl.WorkManagerImpl
import com.getcapacitor.MessageHandler
import com.talsavia.app.AutoRecordApplication
import com.talsavia.app.MainActivity
import com.talsavia.app.notifications.NotificationController
import com.talsavia.app.recording.RecordingService
import com.talsavia.app.recording.RecordingStateStore
import com.talsavia.app.recording.RecordingUiState
import com.talsavia.app.upload.UploadStateStore
import com.talsavia.app.upload.UploadUiState
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.WeakHashMap
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWebView
import stubs.AndroidKeyStoreStub

/**
 * The phone around the app under Robolectric: the web page's side of Capacitor's bridge, and
 * Android's part (services, the microphone, the network, permissions, calls, notifications).
 * Time passes in step with the wall clock: Robolectric's clock follows it while the main looper runs.
 */
class Phone(microphone: File? = null, server: String? = null) {
    private val sound = microphone?.let(::readWav) ?: ShortArray(0)
    private var soundStart = 0L
    private val realStart = System.nanoTime()
    private val clockStart = SystemClock.uptimeMillis()
    private var service: ServiceController<RecordingService>? = null
    private var startId = 0
    private var answeredPermission: ShadowActivity.PermissionsRequest? = null
    private var announcedCallbacks = 0
    private var pageRead = 0

    /** Whether the user allows the microphone when the app asks. */
    var allowMicrophone = true
    /** Every message Capacitor has sent to the page: answers and events, as fromNative receives them. */
    val page = mutableListOf<JSONObject>()
    var onPage: (JSONObject) -> Unit = {}
    lateinit var activity: ActivityController<MainActivity>
        private set

    val app: AutoRecordApplication get() = RuntimeEnvironment.getApplication() as AutoRecordApplication

    init {
        // The app reads its server's address when it starts.
        server?.let { System.setProperty("talsavia.server", it) }
        AndroidKeyStoreStub.install()
        // Tests run several phones in one process: each starts as a new process of the app would.
        RecordingStateStore.update { RecordingUiState() }
        UploadStateStore.set(UploadUiState())
        for ((type, field) in listOf(
            WorkManagerImpl::class.java to "sDefaultInstance",
            WorkManagerImpl::class.java to "sDelegatedInstance",
            ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance",
        )) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        // WorkManager's shared network callback registers with Android at its first request, and a work that
        // REPLACE cancelled can leave its request behind: each phone starts with none, as a new process would.
        Class.forName("androidx.work.impl.constraints.SharedNetworkCallback").run {
            (getDeclaredField("requests").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
            for (field in listOf("cachedCapabilities", "isBlocked")) getDeclaredField(field).apply { isAccessible = true }.set(null, null)
            getDeclaredField("capabilitiesInitialized").apply { isAccessible = true }.setBoolean(null, false)
        }
        ShadowWebView.setCurrentWebViewPackage(
            PackageInfo().apply { packageName = "com.google.android.webview"; versionName = "130.0.6723.58" }
        )
        // Robolectric asks for the source at each read: one Microphone a recording
        val microphones = WeakHashMap<AudioRecord, Microphone>()
        ShadowAudioRecord.setSourceProvider { record -> synchronized(microphones) { microphones.getOrPut(record) { Microphone() } } }
        shadowOf(app.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 80)
        network("wifi")
    }

    fun launch(): Phone = apply {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump(300)
    }

    /** Posts a message as native-bridge.js does and waits for its answer (an addListener call has none). */
    fun post(message: JSONObject): JSONObject? {
        val callbackId = message.getString("callbackId")
        val from = page.size
        bridge().postMessage(message.toString())
        if (message.optString("methodName") in NO_ANSWER) {
            pump(100)
            return null
        }
        val end = System.nanoTime() + 30_000_000_000L
        while (System.nanoTime() < end) {
            step()
            page.drop(from).firstOrNull { it.optString("callbackId") == callbackId && !it.optBoolean("save") }?.let { return it }
        }
        return null
    }

    fun call(method: String, options: JSONObject = JSONObject(), callbackId: String = "${method}-${page.size}"): JSONObject? =
        post(JSONObject().put("callbackId", callbackId).put("pluginId", "AutoRecord").put("methodName", method).put("options", options))

    /** One line of a calls file: a plugin call, or what the phone's user or system does. */
    fun perform(line: JSONObject) {
        when {
            line.has("methodName") -> post(line)
            line.has("waitMs") -> pump(line.getLong("waitMs"))
            line.has("permission") -> permission(line.getString("permission") == "grant")
            line.has("network") -> network(line.getString("network"))
            line.has("phoneCall") -> phoneCall(line.getString("phoneCall") == "start")
            line.has("notification") -> pressNotificationStop()
            else -> throw IllegalArgumentException("Unknown line: $line")
        }
    }

    /** Lets the given time pass. */
    fun pump(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        do step() while (System.nanoTime() < end)
    }

    fun permission(granted: Boolean) {
        allowMicrophone = granted
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        else shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    }

    /** Wi-Fi or cellular as a validated network, or none; callbacks hear of it as Android tells them. */
    fun network(kind: String) {
        val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val types = mapOf("wifi" to ConnectivityManager.TYPE_WIFI, "cellular" to ConnectivityManager.TYPE_MOBILE)
        require(kind == "none" || kind in types) { "network is wifi, cellular or none" }
        manager.setActiveNetworkInfo(
            types[kind]?.let {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
            }
        )
        announceNetwork()
    }

    private fun announceNetwork() {
        val manager = app.getSystemService(ConnectivityManager::class.java)
        val shadow = shadowOf(manager)
        announcedCallbacks = shadow.networkCallbacks.size
        val transports = mapOf(
            ConnectivityManager.TYPE_WIFI to NetworkCapabilities.TRANSPORT_WIFI,
            ConnectivityManager.TYPE_MOBILE to NetworkCapabilities.TRANSPORT_CELLULAR,
        )
        val active = manager.activeNetworkInfo?.type
        // The network that is not active is announced first, so that callbacks lose it before the other one is up.
        for ((type, transport) in transports.entries.sortedBy { it.key == active }) {
            val network = ShadowNetwork.newInstance(type)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            if (type == active) {
                shadowOf(capabilities).addTransportType(transport)
                for (capability in NETWORK_CAPABILITIES) shadowOf(capabilities).addCapability(capability)
                if (transport == NetworkCapabilities.TRANSPORT_WIFI) {
                    shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
                }
            }
            shadow.setNetworkCapabilities(network, capabilities)
        }
        // Android then tells the callbacks that the network is not blocked for the app.
        val network = manager.activeNetwork ?: return
        val main = Handler(Looper.getMainLooper())
        for (callback in shadow.networkCallbacks) main.post { callback.onBlockedStatusChanged(network, false) }
    }

    /** A phone call takes the microphone, and gives it back when it ends. */
    fun phoneCall(active: Boolean) {
        app.getSystemService(AudioManager::class.java).mode = if (active) AudioManager.MODE_IN_CALL else AudioManager.MODE_NORMAL
    }

    fun pressNotificationStop() {
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification(NotificationController.CONTROL_NOTIFICATION_ID) ?: return
        deliver(shadowOf(notification.actions.first { it.title == "Stop" }.actionIntent).savedIntent)
    }

    /** The app leaves the screen; its services stop. */
    fun close() {
        activity.pause().stop().destroy()
        service?.destroy()
    }

    private fun bridge(): MessageHandler =
        shadowOf(activity.get().bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler

    private fun step() {
        Thread.sleep(10)
        val looper = shadowOf(Looper.getMainLooper())
        val target = clockStart + (System.nanoTime() - realStart) / 1_000_000
        val now = SystemClock.uptimeMillis()
        if (target > now) looper.idleFor(Duration.ofMillis(target - now)) else looper.idle()
        val current = service
        if (current != null && shadowOf(current.get()).isStoppedBySelf) {
            current.destroy()
            service = null
        }
        while (true) deliver(shadowOf(app).nextStartedService ?: break)
        answerPermission()
        if (shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.size != announcedCallbacks) {
            announceNetwork()
        }
        readPage()
    }

    /** Android hands a started service's intents to its one instance. */
    private fun deliver(intent: Intent) {
        if (intent.component?.className != RecordingService::class.java.name) return
        val controller = service ?: Robolectric.buildService(RecordingService::class.java, intent).create().also { service = it }
        controller.withIntent(intent).startCommand(0, ++startId)
    }

    private fun answerPermission() {
        if (!::activity.isInitialized) return
        val request = shadowOf(activity.get()).lastRequestedPermission ?: return
        if (request === answeredPermission) return
        answeredPermission = request
        permission(allowMicrophone)
        val result = if (allowMicrophone) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result },
        )
    }

    private fun readPage() {
        if (!::activity.isInitialized) return
        val scripts = (shadowOf(activity.get().bridge.webView) as PageWebView).scripts
        while (pageRead < scripts.size) {
            val script = scripts[pageRead++]
            if (!script.startsWith(FROM_NATIVE)) continue
            val message = JSONObject(script.removePrefix(FROM_NATIVE).removeSuffix(")"))
            page.add(message)
            onPage(message)
        }
    }

    /** The sound around the phone, from the WAV file: it plays in real time from the first recording on. */
    private inner class Microphone : ShadowAudioRecord.AudioRecordSource {
        private var position = soundPosition()

        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            val count = minOf(sizeInShorts.toLong(), soundPosition() - position).toInt()
            for (i in 0 until count) audioData[offsetInShorts + i] = sound.getOrElse((position + i).toInt()) { 0 }
            position += count
            return count
        }
    }

    @Synchronized
    private fun soundPosition(): Long {
        if (soundStart == 0L) soundStart = System.nanoTime()
        return (System.nanoTime() - soundStart) * 16_000 / 1_000_000_000
    }

    companion object {
        private const val FROM_NATIVE = "window.Capacitor.fromNative("
        /** What a working network offers an app. */
        private val NETWORK_CAPABILITIES = listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED, NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING,
            NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_FOREGROUND, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        )
        private val NO_ANSWER = setOf("addListener", "removeListener", "removeAllListeners")

        /** The samples of a 16 kHz mono 16-bit PCM WAV file. */
        fun readWav(file: File): ShortArray {
            val bytes = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
            require(file.length() > 12 && String(file.readBytes(), 0, 4) == "RIFF") { "$file is not a WAV file" }
            bytes.position(12)
            while (bytes.remaining() >= 8) {
                val id = ByteArray(4).also { bytes.get(it) }.let(::String)
                val size = bytes.int
                if (id == "fmt ") {
                    val format = bytes.short.toInt(); val channels = bytes.short.toInt(); val rate = bytes.int
                    bytes.position(bytes.position() + 6)
                    val bits = bytes.short.toInt()
                    require(format == 1 && channels == 1 && rate == 16_000 && bits == 16) {
                        "$file must be 16 kHz mono 16-bit PCM"
                    }
                    bytes.position(bytes.position() + size - 16)
                } else if (id == "data") {
                    return ShortArray(minOf(size, bytes.remaining()) / 2) { bytes.short }
                } else {
                    bytes.position(bytes.position() + size + size % 2)
                }
            }
            throw IllegalArgumentException("$file has no data")
        }
    }
}
