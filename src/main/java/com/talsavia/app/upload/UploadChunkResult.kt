/*
 * Carries one segment's upload outcome: status, optional id, transcription or error.
 */
package com.talsavia.app.upload

data class UploadChunkResult(
    val segmentId: String,
    val status: Int,
    val id: String? = null,
    val transcription: String? = null,
    val error: String? = null,
)
