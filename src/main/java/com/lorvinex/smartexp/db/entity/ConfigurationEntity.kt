package com.lorvinex.smartexp.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The composite key allows one value per parameter per device.
 */
@Entity(tableName = "conf_table", primaryKeys = ["guid", "conf_param"])
class ConfigurationEntity(
        @ColumnInfo(name = "guid")
        val guid: String,

        @ColumnInfo(name = "conf_param")
        val paramId: Long,

        @ColumnInfo(name = "value")
        val paramValue: Long
) {
    override fun toString(): String {
        // The parameter id is printed in hex, for example 255 as "ff".
        return "guid: $guid paramId: ${paramId.toString(16)} value: $paramValue"
    }
}
