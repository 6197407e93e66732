/*
 * Capture contract: call start, read shorts from an offset, and close when done.
 */
package com.talsavia.app.recording

interface MicrophoneInput : AutoCloseable {
    val channels: Int
    fun start()
    fun read(samples: ShortArray, offset: Int = 0): Int
}
