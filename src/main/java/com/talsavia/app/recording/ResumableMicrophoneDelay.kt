package com.talsavia.app.recording

import kotlinx.coroutines.delay

/**
 * Default sleep for the microphone: suspends for the given number of milliseconds.
 */
internal val microphoneYieldDelay: suspend (Long) -> Unit = { delay(it) }
