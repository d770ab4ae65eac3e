/*
 * Declares Room queries over the configuration table, where each row pairs a device_guid and a
 * conf_param_id with a value. Only insert blocks the caller; the other methods suspend. Reads come
 * back sorted by guid and then by parameter id.
 */
package com.lorvinex.smartexp.db.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.lorvinex.smartexp.db.entity.ConfigurationEntity

@Dao
interface ConfigurationDao {
    /**
     * On a conflicting row, REPLACE overwrites the stored row instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: ConfigurationEntity)
    /**
     * Matches rows on guid and parameter id only, so a row is removed whatever value it now holds.
     * Compare deleteIfUnchanged, which also checks the value.
     */
    @Delete
    suspend fun deleteAll(configurations: List<ConfigurationEntity>)

    @Query("SELECT DISTINCT device_guid FROM configuration ORDER BY device_guid ASC")
    suspend fun getConfiguredDevices(): List<String>

    @Query("SELECT * FROM configuration ORDER BY device_guid ASC, conf_param_id ASC")
    suspend fun getAll(): List<ConfigurationEntity>

    @Query("SELECT * FROM configuration WHERE device_guid = :guid ORDER BY conf_param_id ASC")
    suspend fun getDeviceConfigurations(guid: String): List<ConfigurationEntity>


    @Query("DELETE FROM configuration")
    suspend fun deleteAll()

    /**
     * Deletes the row only while it still holds this value, so a value stored since it was read
     * stays.
     */
    @Query("DELETE FROM configuration WHERE device_guid = :guid AND conf_param_id = :paramId AND conf_param_value = :paramValue")
    suspend fun deleteIfUnchanged(guid: String, paramId: Long, paramValue: Long)
}
