/*
 * Holds one device as exchanged with the web UI API. The guid and type are required, while state,
 * name, coordinates, bearing and claim flag are optional. The secondary constructor fills it from
 * a stored DeviceEntity, and toString parses the string coordinates back into a Location to build
 * a readable log line.
 */
package com.lorvinex.server.api.webui.v1.model

import android.location.Location
import com.lorvinex.smartexp.db.entity.DeviceEntity
import com.lorvinex.smartexp.device.Device
import com.lorvinex.util.Utility
import com.lorvinex.util.ifNotNull
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import kotlin.math.roundToInt

@JsonClass(generateAdapter = true)
class RemoteDevice(@JvmField var guid: String,
                   @Json(name = "device_type")
                   @JvmField var deviceType: String) {

    /**
     * A null stored type is passed on as 0. Coordinates are kept as decimal strings, and bearing
     * is rounded, so 12.4 gives 12 and 12.5 gives 13.
     */
    constructor(device: DeviceEntity) : this(device.guid, Device.typeToString(device.deviceType ?: 0)) {
        state = device.deviceState
        name = device.name
        ifNotNull(device.latitude, device.longitude) { lat, lon ->
            latitude = lat.toDouble().toString()
            longitude =  lon.toDouble().toString()
        }
        if (device.bearing != null)
            bearing = device.bearing!!.roundToInt()
    }

    @JvmField var state: String? = null
    @JvmField var name: String? = null
    @JvmField var longitude: String? = null
    @JvmField var latitude: String? = null
    @Json(name = "azimuth")
    @JvmField var bearing: Int? = null
    @Json(name = "is_unclaimed") @JvmField var isUnclaimed: Boolean? = null

    override fun toString(): String {
        var location: Location? = null
        ifNotNull(latitude, longitude) { lat, lon ->
            try {
                val parsed = Location("server")
                parsed.latitude = lat.toDouble()
                parsed.longitude = lon.toDouble()
                // This is assigned only after both coordinates parse. A NumberFormatException from
                // either one leaves location null and the bearing unused.
                location = parsed
                if (bearing != null)
                    location!!.bearing = bearing!!.toFloat()
            } catch (e: NumberFormatException) {
            }
        }
        // The id is printed in hexadecimal, so 255 shows as ff.
        return "device id: ${Device.getIdFromGUID(guid).toString(16)} guid: $guid type: ${Device.typeToInt(deviceType)}" + " name: $name location: ${Utility.getLocationString(location)}"
    }
}
