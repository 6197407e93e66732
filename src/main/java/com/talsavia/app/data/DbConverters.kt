/*
 * Stores SegmentStatus as its constant name; reading an unknown name throws
 * IllegalArgumentException.
 */
package com.talsavia.app.data

import androidx.room.TypeConverter

class DbConverters {
    @TypeConverter
    fun fromStatus(value: SegmentStatus): String = value.name

    @TypeConverter
    fun toStatus(value: String): SegmentStatus = SegmentStatus.valueOf(value)
}
