/*
 * Records microphone audio in fixed-size frames and survives pauses and disconnects by closing and
 * reopening the input. capture loops until stopped, asking access on every pass whether recording
 * may go on. A non-null reason pauses the loop, closes the input if asked, and holds off resuming
 * for at least 300 ms. When recording is allowed, it opens the input lazily, fills a frame of
 * channels * 1600 samples and passes each full frame to onAudio. It calls onResume before the
 * first frame after a pause, and onBoundary when a pause ends a running segment. A disconnect
 * closes the input and waits one second before reopening.
 */
package com.talsavia.app.recording

import com.talsavia.app.audio.WavIO

class ResumableMicrophone(
    private val open: () -> MicrophoneInput,
    private val access: (MicrophoneInput?) -> MicrophoneAccess,
    private val stopped: () -> Boolean,
    private val nowMs: () -> Long,
    private val wait: suspend (Long) -> Unit = { kotlinx.coroutines.delay(it) }
) {
    suspend fun capture(
        onAudio: suspend (ShortArray, Int, Int) -> Unit,
        onResume: suspend (Long) -> Unit,
        onBoundary: suspend () -> Unit,
        onPause: suspend (String?) -> Unit
    ) {
        var input: MicrophoneInput? = null
        var frame = ShortArray(0)
        var buffered = 0
        var rolling = false
        var pause: String? = null
        var resumeAfter = 0L
        var lastData = nowMs()

        // Closes the input, ignoring any error, and drops partly buffered samples so the next
        // input starts with an empty frame.
        fun release() {
            runCatching { input?.close() }
            input = null
            buffered = 0
        }

        // onBoundary fires once per running segment, and onPause fires only when the reason
        // actually changes, so a repeated reason is reported once.
        suspend fun setPause(next: String?) {
            if (next != null && rolling) {
                onBoundary()
                rolling = false
            }
            if (next != null) buffered = 0
            if (pause != next) {
                pause = next
                onPause(next)
            }
        }

        suspend fun disconnected() {
            release()
            setPause("Microphone disconnected. Reconnecting…")
            resumeAfter = nowMs() + 1_000L
        }

        try {
            try {
                while (!stopped()) {
                    val currentAccess = access(input)
                    if (currentAccess.reason != null) {
                        if (currentAccess.releaseInput) release()
                        setPause(currentAccess.reason)
                        // Keep draining the input while paused
                        input?.let {
                            try {
                                it.read(frame)
                            } catch (_: MicrophoneDisconnected) {
                                disconnected()
                            }
                        }
                        // maxOf stops the 300 ms hold from shortening the longer 1000 ms wait set
                        // after a disconnect.
                        resumeAfter = maxOf(resumeAfter, nowMs() + 300)
                        wait(100)
                        continue
                    }

                    val now = nowMs()
                    if (now < resumeAfter) {
                        wait(50)
                        continue
                    }
                    val current = input
                    if (current == null) {
                        try {
                            val opened = open()
                            input = opened
                            // Holds 1600 samples per channel, so a stereo input gets a 3200-short
                            // frame.
                            frame = ShortArray(opened.channels * 1_600)
                            opened.start()
                            lastData = nowMs()
                        } catch (_: MicrophoneDisconnected) {
                            disconnected()
                        }
                        continue
                    }

                    try {
                        val read = current.read(frame, buffered)
                        if (read <= 0 || stopped()) {
                            // No audio for too long counts as a disconnect
                            if (nowMs() - lastData < 5_000L) wait(20) else throw MicrophoneDisconnected()
                            continue
                        }
                        lastData = nowMs()
                        buffered += read
                        if (buffered < frame.size) continue

                        // Access is checked again once the frame is full, so a frame that filled
                        // while access changed is dropped rather than delivered.
                        if (access(current).reason != null) {
                            buffered = 0
                            continue
                        }
                        if (!rolling) {
                            // Resume time is backdated by the length of the buffered audio
                            val duration = buffered * 1_000L / (current.channels * WavIO.SAMPLE_RATE)
                            onResume(nowMs() - duration)
                            rolling = true
                            setPause(null)
                        }
                        onAudio(frame, buffered, current.channels)
                        // A new array is used so the next read does not write into the array just
                        // passed to onAudio.
                        frame = ShortArray(frame.size)
                        buffered = 0
                    } catch (_: MicrophoneDisconnected) {
                        disconnected()
                    }
                }
            } finally {
                // A trailing partial frame is flushed only while a segment is running and not
                // paused.
                if (buffered > 0 && rolling && pause == null) onAudio(frame, buffered, input!!.channels)
            }
        } finally {
            // The outer finally still closes the input if flushing the last frame throws.
            release()
        }
    }
}
