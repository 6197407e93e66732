/*
 * Result of an access check: an optional blocking reason and whether to release input.
 */
package com.talsavia.app.recording

data class MicrophoneAccess(
    val reason: String? = null,
    val releaseInput: Boolean = false,
)
