/*
 * Lets Room store a Date as epoch milliseconds in a Long column and read it back, passing null
 * through unchanged.
 */
package com.lorvinex.smartexp.db.converter

import androidx.room.TypeConverter
import java.util.Date

object DateConverter {
    @TypeConverter
    @JvmStatic
    fun toDate(timestamp: Long?): Date? {
        return timestamp?.let { Date(it) }
    }

    @TypeConverter
    @JvmStatic
    fun toTimestamp(date: Date?): Long? {
        return date?.time
    }
}
