/*
 * Holds one configuration value per device and parameter in the Room table "configuration". The
 * composite key of device_guid and conf_param_id means a second row for the same pair collides
 * with the first rather than adding a row, and toString prints paramId in base 16.
 */
package com.lorvinex.smartexp.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity

@Entity(tableName = "configuration", primaryKeys = ["device_guid", "conf_param_id"])
class ConfigurationEntity(
        @ColumnInfo(name = "device_guid")
        val guid: String,

        @ColumnInfo(name = "conf_param_id")
        val paramId: Long,

        @ColumnInfo(name = "conf_param_value")
        val paramValue: Long
) {
    override fun toString(): String {
        return "guid: $guid paramId: ${paramId.toString(16)} value: $paramValue"
    }
}
