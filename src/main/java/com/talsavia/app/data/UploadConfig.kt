package com.talsavia.app.data

/**
 * Holds a single upload flag, wifiOnly, which has no default.
 */
data class UploadConfig(
    val wifiOnly: Boolean
)
