/*
 * Moves the listed segments to PROCESSING status through the DAO, with no message.
 */
package com.talsavia.app.upload

import com.talsavia.app.data.AutoRecordDao
import com.talsavia.app.data.SegmentStatus

internal suspend fun markSegmentsProcessing(dao: AutoRecordDao, ids: List<String>) {
    dao.updateStatus(ids, SegmentStatus.PROCESSING, null)
}
