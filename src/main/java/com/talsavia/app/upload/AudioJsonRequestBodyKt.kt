@file:JvmName("AudioJsonRequestBodyKt")

package com.talsavia.app.upload

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * For example, 0 in "UTC" gives "1970-01-01T00:00:00Z". An unknown zone id throws.
 */
fun formatRecordedAt(epochMs: Long, timezone: String): String =
    DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(
        Instant.ofEpochMilli(epochMs).atZone(ZoneId.of(timezone)),
    )
