/*
 * Decides whether this app's recording may use the microphone by combining mic mute, audio mode
 * and the active recording configurations. System callbacks on the main thread push new
 * configurations and mode. Each access call also re-polls AudioManager once 500 ms have passed
 * since the last poll. Mute has no listener and is refreshed only by that poll. close unregisters
 * both listeners.
 */
package com.talsavia.app.recording

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRecordingConfiguration
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

class MicrophoneAccessMonitor(context: Context) : AutoCloseable {
    private var muted = false
    private val manager = context.getSystemService(AudioManager::class.java)
    @Volatile private var configurations = emptyList<AudioRecordingConfiguration>()
    @Volatile private var mode = manager.mode
    private var lastPoll = Long.MIN_VALUE
    /**
     * Stays -1 until an input is seen; until then, any active recording counts as another app.
     */
    private var lastSessionId = -1

    private val callback = object : AudioManager.AudioRecordingCallback() {
        override fun onRecordingConfigChanged(configs: List<AudioRecordingConfiguration>) {
            // The list is copied so later reads see a snapshot rather than the callback's list.
            configurations = configs.toList()
        }
    }
    private val modeChanged = AudioManager.OnModeChangedListener { mode = it }

    init {
        manager.registerAudioRecordingCallback(callback, Handler(Looper.getMainLooper()))
        manager.addOnModeChangedListener(context.mainExecutor, modeChanged)
        refresh()
    }

    private fun refresh() {
        configurations = manager.activeRecordingConfigurations
        mode = manager.mode
        muted = manager.isMicrophoneMute
        lastPoll = SystemClock.elapsedRealtime()
    }

    fun access(input: AudioRecord?): MicrophoneAccess {
        // The last non-null input's session is kept, so calls passing null still exclude it.
        input?.let { lastSessionId = it.audioSessionId }
        if (SystemClock.elapsedRealtime() - lastPoll >= 500) refresh()
        if (muted) return MicrophoneAccess("Microphone is turned off", releaseInput = true)
        if (mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION || mode == AudioManager.MODE_CALL_SCREENING) {
            return MicrophoneAccess("Microphone used by a call", releaseInput = true)
        }
        // The mute and call checks come first, so their reasons take precedence over this one.
        if (configurations.any { it.clientAudioSessionId != lastSessionId }) {
            return MicrophoneAccess("Microphone used by another app", releaseInput = true)
        }
        // Our own session being silenced reports a reason but keeps the input, since releaseInput
        // stays false.
        val silenced = input != null && configurations.any { it.clientAudioSessionId == lastSessionId && it.isClientSilenced }
        return if (silenced) MicrophoneAccess("Microphone unavailable") else MicrophoneAccess()
    }

    override fun close() {
        manager.unregisterAudioRecordingCallback(callback)
        manager.removeOnModeChangedListener(modeChanged)
    }
}
