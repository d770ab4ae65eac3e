/*
 * Reads and writes RemoteDevice as a JSON object, using the wire names device_type, azimuth and
 * is_unclaimed for the renamed properties. fromJson collects each known value into a local and
 * requires non-null guid and device_type. It builds the object from those two, then copies over
 * only the optional values whose keys appeared. toJson writes all eight names in one fixed order.
 * The per-type adapters are taken from Moshi once and reused for every call.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class RemoteDeviceJsonAdapter(moshi: Moshi) : JsonAdapter<RemoteDevice>() {
  /**
   * Order matters because selectName returns the index into this list, and the branches in
   * fromJson match on it; for example, azimuth gives 6.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("guid", "device_type", "state",
      "name", "longitude", "latitude", "azimuth", "is_unclaimed")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "guid")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "state")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "bearing")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "isUnclaimed")

  /**
   * 34 is the exact length of the result: a 21-character prefix, the 12-character class name and
   * one closing parenthesis.
   */
  override fun toString(): String = buildString(34) {
      append("GeneratedJsonAdapter(").append("RemoteDevice").append(')') }

  override fun fromJson(reader: JsonReader): RemoteDevice {
    var guid: String? = null
    var deviceType: String? = null
    var state: String? = null
    // Each Set flag records that its key appeared, even with a null value. An explicit null is
    // therefore still copied onto the result, while an absent key leaves the property's initial
    // value.
    var stateSet: Boolean = false
    var name: String? = null
    var nameSet: Boolean = false
    var longitude: String? = null
    var longitudeSet: Boolean = false
    var latitude: String? = null
    var latitudeSet: Boolean = false
    var bearing: Int? = null
    var bearingSet: Boolean = false
    var isUnclaimed: Boolean? = null
    var isUnclaimedSet: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A JSON null here throws at once, and a repeated key overwrites the earlier value.
        0 -> guid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("guid", "guid",
            reader)
        1 -> deviceType = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("deviceType",
            "device_type", reader)
        2 -> {
          state = nullableStringAdapter.fromJson(reader)
          stateSet = true
        }
        3 -> {
          name = nullableStringAdapter.fromJson(reader)
          nameSet = true
        }
        4 -> {
          longitude = nullableStringAdapter.fromJson(reader)
          longitudeSet = true
        }
        5 -> {
          latitude = nullableStringAdapter.fromJson(reader)
          latitudeSet = true
        }
        6 -> {
          bearing = nullableIntAdapter.fromJson(reader)
          bearingSet = true
        }
        7 -> {
          isUnclaimed = nullableBooleanAdapter.fromJson(reader)
          isUnclaimedSet = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Missing required keys are reported only here, after the whole object has been consumed.
    val result = RemoteDevice(
        guid = guid ?: throw Util.missingProperty("guid", "guid", reader),
        deviceType = deviceType ?: throw Util.missingProperty("deviceType", "device_type", reader)
    )
    if (stateSet) {
      result.state = state
    }
    if (nameSet) {
      result.name = name
    }
    if (longitudeSet) {
      result.longitude = longitude
    }
    if (latitudeSet) {
      result.latitude = latitude
    }
    if (bearingSet) {
      result.bearing = bearing
    }
    if (isUnclaimedSet) {
      result.isUnclaimed = isUnclaimed
    }
    return result
  }

  override fun toJson(writer: JsonWriter, value_: RemoteDevice?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("guid")
    stringAdapter.toJson(writer, value_.guid)
    writer.name("device_type")
    stringAdapter.toJson(writer, value_.deviceType)
    writer.name("state")
    // Null optional values reach the writer as nulls, and the writer's serializeNulls setting
    // decides whether they appear in the output.
    nullableStringAdapter.toJson(writer, value_.state)
    writer.name("name")
    nullableStringAdapter.toJson(writer, value_.name)
    writer.name("longitude")
    nullableStringAdapter.toJson(writer, value_.longitude)
    writer.name("latitude")
    nullableStringAdapter.toJson(writer, value_.latitude)
    writer.name("azimuth")
    nullableIntAdapter.toJson(writer, value_.bearing)
    writer.name("is_unclaimed")
    nullableBooleanAdapter.toJson(writer, value_.isUnclaimed)
    writer.endObject()
  }
}
