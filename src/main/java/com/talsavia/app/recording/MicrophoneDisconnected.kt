/*
 * Signals the microphone stopped or could not be opened, with an optional cause.
 */
package com.talsavia.app.recording

class MicrophoneDisconnected(cause: Throwable? = null) : Exception(cause)
