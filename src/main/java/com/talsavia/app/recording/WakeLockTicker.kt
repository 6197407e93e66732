/*
 * Loops every half second until the scope is cancelled or a stop is requested, publishing total
 * elapsed time and the position within the current window.
 */
package com.talsavia.app.recording

import android.os.PowerManager
import android.os.SystemClock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun CoroutineScope.tickRecordingState(
    service: RecordingService,
    wakeLock: PowerManager.WakeLock,
    monotonicStart: Long,
    windowDurationMs: Long
) {
    var lastWakeLockRefresh = SystemClock.elapsedRealtime()
    while (isActive && !service.stopRequested.get()) {
        // Renew the timed wake lock every five minutes
        if (SystemClock.elapsedRealtime() - lastWakeLockRefresh >= 5 * 60_000L) {
            // Each renewal lasts ten minutes, twice the five-minute interval, so the lock stays
            // held between renewals.
            wakeLock.acquire(10 * 60_000L)
            lastWakeLockRefresh = SystemClock.elapsedRealtime()
        }
        val elapsed = SystemClock.elapsedRealtime() - monotonicStart
        RecordingStateStore.update {
            it.copy(
                elapsedMs = elapsed,
                windowElapsedMs = elapsed % windowDurationMs
            )
        }
        delay(500)
    }
}
