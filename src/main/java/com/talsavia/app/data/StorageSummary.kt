/*
 * Holds a pending byte total and item count, both zero by default.
 */
package com.talsavia.app.data

data class StorageSummary(
    val pendingBytes: Long = 0,
    val pendingCount: Int = 0
)
