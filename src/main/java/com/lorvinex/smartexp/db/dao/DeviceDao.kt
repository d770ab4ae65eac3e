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
    fun insert2(device: DeviceEntity)


    /**
     * Update only changes rows whose primary key already exists. REPLACE applies only when another
     * unique column clashes.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    suspend fun update(device: DeviceEntity)
    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update2(device: DeviceEntity)


    @Query("DELETE FROM devices")
    suspend fun deleteAll()

    /**
     * The LiveData re-runs this query whenever the devices table changes.
     */
    @Query("SELECT * FROM devices")
    fun getAll() : LiveData<List<DeviceEntity>>

    /**
     * This returns only rows whose modified flag is 1.
     */
    @Query("SELECT * FROM  devices WHERE modified = 1")
    suspend fun getAllModified(): List<DeviceEntity>

    // Get a device by guid.
    @Query("SELECT * FROM devices where guid = :guid")
    suspend fun getDeviceDataByGUID(guid: String?): DeviceEntity

    @Query("SELECT * FROM devices where guid = :guid")
    fun getDeviceDataByGUID2(guid: String?): DeviceEntity
}
