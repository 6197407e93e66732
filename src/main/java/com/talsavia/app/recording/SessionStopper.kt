/*
 * Closes the session's open interruptions, then marks the session stopped with the current time
 * and battery level.
 */
package com.talsavia.app.recording

import com.talsavia.app.data.AutoRecordDao

internal suspend fun RecordingService.stopSessionRecord(dao: AutoRecordDao, sessionId: String) {
    dao.closeOpenInterruptions(sessionId, System.currentTimeMillis())
    dao.stopSession(sessionId, System.currentTimeMillis(), batteryPercent())
}
