package com.talsavia.app.host

import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.Base64
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import stubs.AndroidKeyStoreStub

/**
 * The start: runs the app as Android would, under Robolectric, and plays a calls file to it
 * (one JSON line each: a message as native-bridge.js posts it, or what the phone's user or system
 * does). It prints every message that Capacitor sends to the page.
 *
 * `mvn -q test-compile exec:java@app -Dcalls=FILE [-Dmic=WAV] [-Dtalsavia.server=URL]`; the server is the
 * stand-in's address on this machine unless the setting names another.
 *
 * Each run of the app is a process of its own, as on Android: {"restart": true} ends this one where
 * it stands and starts the app anew with the data it kept (its files, databases and preferences,
 * and the device's keystore).
 */
object AppHost {
    @JvmStatic
    fun main(args: Array<String>) {
        val calls = File(args.getOrNull(0) ?: System.getProperty("calls") ?: error("Name a calls file: -Dcalls=FILE"))
        val mic = args.getOrNull(1) ?: System.getProperty("mic")
        val state = Files.createTempDirectory("autorecord-phone").toFile()
        val classPath = (Thread.currentThread().contextClassLoader as? URLClassLoader)?.urLs
            ?.joinToString(File.pathSeparator) { File(it.toURI()).path }
            ?: System.getProperty("java.class.path")
        val runs = mutableListOf(mutableListOf<String>())
        for (line in calls.readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            if (JSONObject(line).has("restart")) runs.add(mutableListOf()) else runs.last().add(line)
        }
        val java = ProcessHandle.current().info().command().orElse("java")
        try {
            for ((index, lines) in runs.withIndex()) {
                val file = File(state, "run-$index.jsonl").apply { writeText(lines.joinToString("\n")) }
                val command = mutableListOf(java, "-cp", classPath, "-Drobolectric.usePreinstrumentedJars=false")
                command += "-Dtalsavia.server=" + System.getProperty("talsavia.server", "http://127.0.0.1:8787")
                mic?.let { command += "-Dphone.mic=${File(it).absolutePath}" }
                command += listOf("-Dphone.calls=$file", "-Dphone.state=$state", "-Dphone.restart=${index > 0}", AppRun::class.java.name)
                val process = ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
                process.inputStream.copyTo(System.out)
                System.out.flush()
                val exit = process.waitFor()
                check(exit == 0) { "The app's run $index ended with $exit" }
            }
        } finally {
            state.deleteRecursively()
        }
    }
}

/** One run of the app, in a process of its own. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class AppRun {
    @Test
    fun run() {
        val state = File(System.getProperty("phone.state"))
        val data = RuntimeEnvironment.getTempDirectory().createIfNotExists("com.talsavia.app-dataDir").toFile()
        val keys = File(state, "keys.json")
        if (System.getProperty("phone.restart") == "true") {
            File(state, "data").copyRecursively(data, overwrite = true)
            JSONObject(keys.readText()).let { saved ->
                saved.keys().forEach { AndroidKeyStoreStub.keys[it] = Base64.getDecoder().decode(saved.getString(it)) }
            }
        }
        val phone = Phone(System.getProperty("phone.mic")?.let(::File))
        phone.onPage = { println(it) }
        phone.launch()
        File(System.getProperty("phone.calls")).readLines().filter { it.isNotBlank() }.forEach { phone.perform(JSONObject(it)) }
        phone.pump(200)
        // The process ends where it stands, as when Android kills it; the device keeps the app's data.
        File(state, "data").deleteRecursively()
        data.copyRecursively(File(state, "data"))
        keys.writeText(JSONObject(AndroidKeyStoreStub.keys.mapValues { Base64.getEncoder().encodeToString(it.value) }).toString())
        System.out.flush()
        Runtime.getRuntime().halt(0)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(AppRun::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            Runtime.getRuntime().halt(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
