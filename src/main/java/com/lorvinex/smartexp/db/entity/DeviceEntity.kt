/*
 * Maps one row of the Room table "device", keyed by guid, with every other column optional. A row
 * is built either from a Device or from a RemoteDevice model, and the two paths set the
 * modification fields differently. The Device path copies its flags and timestamp. The
 * RemoteDevice path marks name and location as unmodified and clears the timestamp. toString
 * rebuilds an android.location.Location from the three stored coordinates for printing.
 */
package com.lorvinex.smartexp.db.entity

import android.location.Location
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.lorvinex.server.api.webui.v1.model.RemoteDevice
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.Utility
import com.lorvinex.util.ifNotNull
import java.util.Date

@Entity(tableName = "device")
class DeviceEntity(
        @PrimaryKey
        @ColumnInfo(name = "guid")
        @JvmField
        var guid: String,

        @ColumnInfo(name = "short_id")
        var shortId: Int
) {
    @ColumnInfo(name = "name")
    @JvmField
    var name: String? = null

    @ColumnInfo(name = "name_modified")
    @JvmField
    var nameModified: Boolean? = null

    @ColumnInfo(name = "latitude")
    @JvmField
    var latitude: Double? = null

    @ColumnInfo(name = "longitude")
    @JvmField
    var longitude: Double? = null

    @ColumnInfo(name = "bearing")
    @JvmField
    var bearing: Float? = null

    @ColumnInfo(name = "location_modified")
    @JvmField
    var locationModified: Boolean? = null

    @ColumnInfo(name = "device_state")
    @JvmField
    var deviceState: String? = null

    @ColumnInfo(name = "device_type")
    @JvmField
    var deviceType: Int? = null

    @ColumnInfo(name = "modified")
    @JvmField
    var modified: Date? = null

    /**
     * Copies the Device fields one to one; shortId comes from device.id.
     */
    constructor(device: Device) : this(device.guid, device.id) {
        this.name = device.name
        this.nameModified = device.nameModified
        // When there is no location, latitude, longitude and bearing keep their null defaults
        // rather than being zeroed.
        device.location?.let {
            this.latitude = it.latitude
            this.longitude = it.longitude
            this.bearing = it.bearing
        }
        this.locationModified = device.locationModified
        deviceState = device.deviceState
        deviceType = device.type
        modified = device.modified
    }

    /**
     * shortId is derived from the guid by Device.getIdFromGUID, not read from a field of the
     * remote model.
     */
    constructor(device: RemoteDevice) : this(device.guid, Device.getIdFromGUID(device.guid)) {
        name = device.name
        nameModified = false
            // Each coordinate is converted in its own try, so a NumberFormatException on one
            // leaves only that field null. For example, a bad latitude with a valid longitude
            // still stores the longitude. A null input also leaves the field null through the safe
            // call.
            try {
                latitude = device.latitude?.toDouble()
            } catch (ex: NumberFormatException) {}
            try {
                longitude = device.longitude?.toDouble()
            } catch (ex: NumberFormatException) {}
            try {
                bearing = device.bearing?.toFloat()
            } catch (ex: NumberFormatException) {}

        locationModified = false

        deviceState = device.state
        deviceType = Device.typeToInt(device.deviceType)

        // modified is cleared here, unlike the Device constructor, which copies device.modified.
        modified = null
    }

    override fun toString(): String {

        var location: Location? = null

        // A Location is built only if ifNotNull runs the block with the three values; otherwise
        // location is still null when it is passed to Utility.getLocationString.
        ifNotNull(latitude, longitude, bearing) { lat, lon, bear ->
            location = Location("database").apply {
                this.latitude = lat
                this.longitude = lon
                this.bearing = bear
            }
        }

        // shortId is printed in base 16; for example, 255 appears as ff.
        return "device id: ${shortId.toString(16)} guid: $guid type: $deviceType name: $name location: ${Utility.getLocationString(location)}"
    }
}
