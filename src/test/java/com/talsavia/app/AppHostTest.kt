package com.talsavia.app

import com.talsavia.app.host.AppHost
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import stubs.StandInServer

/** The start, as the README runs it: a calls file played to the app, each run a process of its own. */
class AppHostTest {
    @Test
    fun theStartPrintsTheAnswersAndARestartKeepsTheSession() {
        val server = StandInServer().start()
        val calls = File.createTempFile("calls", ".jsonl").apply {
            writeText(
                """
                {"callbackId":"1","pluginId":"AutoRecord","methodName":"getRecordingStatus","options":{}}
                {"callbackId":"2","pluginId":"AutoRecord","methodName":"getState","options":{}}
                {"callbackId":"3","pluginId":"AutoRecord","methodName":"request","options":{"id":"a","path":"/api/auth","method":"POST","body":"{\"email\":\"ann@example.com\",\"password\":\"pw\"}"}}
                {"restart":true}
                {"callbackId":"4","pluginId":"AutoRecord","methodName":"request","options":{"id":"b","path":"/api/auth","method":"GET"}}
                """.trimIndent()
            )
        }
        val output = ByteArrayOutputStream()
        val console = System.out
        System.setProperty("talsavia.server", server.url)
        System.setOut(PrintStream(output, true))
        try {
            AppHost.main(arrayOf(calls.path))
        } finally {
            System.setOut(console)
            server.stop()
        }
        val page = output.toString().lines().filter { it.startsWith("{") }.map(::JSONObject).associateBy { it.getString("callbackId") }
        assertEquals(listOf("1", "2", "3", "4"), page.keys.toList())
        assertFalse(page.getValue("1").getJSONObject("data").getBoolean("recording"))
        assertEquals(0, page.getValue("2").getJSONObject("data").getJSONArray("sessions").length())
        val user = JSONObject(page.getValue("4").getJSONObject("data").getString("body"))
        assertEquals(200, page.getValue("4").getJSONObject("data").getInt("status"))
        assertEquals("ann@example.com", user.getString("email"))
    }
}
