/*
 * Upload progress in bytes, activity flags, and an optional error message.
 */
package com.talsavia.app.upload

data class UploadUiState(val active: Boolean = false, val processing: Boolean = false, val sentBytes: Long = 0, val totalBytes: Long = 0, val error: String? = null)
