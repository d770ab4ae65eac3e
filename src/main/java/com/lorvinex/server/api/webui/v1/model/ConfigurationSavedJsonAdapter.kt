/*
 * Converts ConfigurationSaved to and from a JSON object with Moshi, using snake_case JSON names.
 * fromJson reads each name and dispatches on its position in options. It requires key, value,
 * status and device_guid to be present and non-null. It copies type, modified and device_id onto
 * the built object only when those names appeared in the input. toJson writes all seven names in a
 * fixed order, writing null for unset optional values, and the value adapters are fetched from
 * Moshi once, at construction, and reused.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class ConfigurationSavedJsonAdapter(
  moshi: Moshi
) : JsonAdapter<ConfigurationSaved>() {
  /**
   * The order of these names fixes the index that selectName returns in fromJson, so reordering
   * them means renumbering the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("key", "value", "status",
      "device_guid", "type", "modified", "device_id")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "key")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  private val nullableLongAdapter: JsonAdapter<Long?> = moshi.adapter(Long::class.javaObjectType,
      emptySet(), "modified")

  private val nullableIntAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType,
      emptySet(), "deviceId")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ConfigurationSaved").append(')') }

  override fun fromJson(reader: JsonReader): ConfigurationSaved {
    var key: String? = null
    var value_: String? = null
    var status: String? = null
    var deviceGuid: String? = null
    var type: String? = null
    // The _Set flags tell an absent name apart from an explicit null: for {"type": null}, type
    // stays null but type_Set becomes true, so the property is assigned only when the input
    // carried the name and otherwise keeps the class's own value.
    var type_Set: Boolean = false
    var modified: Long? = null
    var modified_Set: Boolean = false
    var deviceId: Int? = null
    var deviceId_Set: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A required name that is present but null fails here with unexpectedNull, while one that
        // never appears fails after the loop with missingProperty.
        0 -> key = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("key", "key", reader)
        1 -> value_ = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("value__", "value",
            reader)
        2 -> status = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("status",
            "status", reader)
        3 -> deviceGuid = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("device_guid",
            "device_guid", reader)
        4 -> {
          type = nullableStringAdapter.fromJson(reader)
          type_Set = true
        }
        5 -> {
          modified = nullableLongAdapter.fromJson(reader)
          modified_Set = true
        }
        6 -> {
          deviceId = nullableIntAdapter.fromJson(reader)
          deviceId_Set = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Only the four required values go through the constructor; the optional ones are assigned
    // afterwards as settable properties.
    return ConfigurationSaved(
        key = key ?: throw Util.missingProperty("key", "key", reader),
        value = value_ ?: throw Util.missingProperty("value__", "value", reader),
        status = status ?: throw Util.missingProperty("status", "status", reader),
        device_guid = deviceGuid ?: throw Util.missingProperty("device_guid", "device_guid",
            reader)
    ).apply {
      if (type_Set) {
        this.type = type
      }
      if (modified_Set) {
        this.modified = modified
      }
      if (deviceId_Set) {
        this.deviceId = deviceId
      }
    }
  }

  override fun toJson(writer: JsonWriter, value_: ConfigurationSaved?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("key")
    stringAdapter.toJson(writer, value_.key)
    writer.name("value")
    stringAdapter.toJson(writer, value_.value)
    writer.name("status")
    stringAdapter.toJson(writer, value_.status)
    writer.name("device_guid")
    stringAdapter.toJson(writer, value_.device_guid)
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("modified")
    nullableLongAdapter.toJson(writer, value_.modified)
    writer.name("device_id")
    nullableIntAdapter.toJson(writer, value_.deviceId)
    writer.endObject()
  }
}
