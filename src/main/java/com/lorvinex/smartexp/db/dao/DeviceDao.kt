package com.lorvinex.smartexp.db.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.lorvinex.smartexp.db.entity.DeviceEntity

@Dao
interface DeviceDao {
    // Insert a device in the database. If the device already exist, replace it.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(device: DeviceEntity)

    /**
     * This is the blocking twin of insert. Room rejects it on the main thread because the builder
     * does not allow main-thread queries.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertBlocking(device: DeviceEntity)


    /**
     * Update only changes rows whose primary key already exists. REPLACE applies only when another
     * unique column clashes.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(device: DeviceEntity)
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun updateBlocking(device: DeviceEntity)


    @Query("DELETE FROM device")
    suspend fun deleteAll()

    /**
     * The LiveData re-runs this query whenever the device table changes.
     */
    @Query("SELECT * FROM device ORDER BY short_id ASC, guid ASC")
    fun getAll() : LiveData<List<DeviceEntity>>

    /**
     * modified holds the time of the local change, so this returns the rows changed since the last
     * commit.
     */
    @Query("SELECT * FROM device WHERE modified IS NOT NULL ORDER BY short_id ASC, guid ASC")
    suspend fun getAllModified(): List<DeviceEntity>

    // Get a device by guid.
    @Query("SELECT * FROM device WHERE guid = :guid LIMIT 1")
    suspend fun getDeviceDataByGUID(guid: String): DeviceEntity?

    @Query("SELECT * FROM device WHERE guid = :guid LIMIT 1")
    fun getDeviceDataByGUIDBlocking(guid: String): DeviceEntity?
}
