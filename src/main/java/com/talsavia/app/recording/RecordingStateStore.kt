/*
 * Holds process-wide recording UI state as a read-only state flow, plus a flag for whether the UI
 * is in the foreground.
 */
package com.talsavia.app.recording

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object RecordingStateStore {
    private val backing = MutableStateFlow(RecordingUiState())
    private val uiForeground = AtomicBoolean(false)
    val state: StateFlow<RecordingUiState> = backing.asStateFlow()

    fun update(block: (RecordingUiState) -> RecordingUiState) {
        while (true) {
            val current = backing.value
            // Retries until the transform is applied to an unchanged value, so block may run more
            // than once under contention.
            if (backing.compareAndSet(current, block(current))) return
        }
    }

    fun setUiForeground(value: Boolean) {
        uiForeground.set(value)
        if (!value) update { it.copy(audioLevel = 0f) }
    }

    fun isUiForeground(): Boolean = uiForeground.get()
}
