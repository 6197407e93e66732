/*
 * Marks one chunk's segment uploaded and throws if the result's id or transcription is null.
 */
package com.talsavia.app.upload

import com.talsavia.app.data.AutoRecordDao

internal suspend fun markChunkUploaded(dao: AutoRecordDao, result: UploadChunkResult) {
    dao.markUploaded(listOf(result.segmentId), requireNotNull(result.id), requireNotNull(result.transcription))
}
