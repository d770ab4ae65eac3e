/*
 * Maps SystemInfoResponse to and from a JSON object whose keys equal its snake_case property
 * names. Two shared adapters serve the fields: a nullable String adapter for map_tile_source and
 * branding, and a boxed Boolean adapter for the three flags. fromJson accepts any subset of keys
 * and leaves absent ones null. It calls the constructor directly because every property is
 * nullable and none has a default. toJson emits the five names in declaration order.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class SystemInfoResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SystemInfoResponse>() {
  /**
   * Index positions 0 to 4 match the when branches in fromJson, so the order of these names must
   * stay in step with them.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("map_tile_source",
      "passkey_enabled", "demo_account", "is_offline", "branding")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "map_tile_source")

  /**
   * javaObjectType requests java.lang.Boolean, so a JSON null reads as Kotlin null instead of
   * failing as a primitive boolean would.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "passkey_enabled")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("SystemInfoResponse").append(')') }

  override fun fromJson(reader: JsonReader): SystemInfoResponse {
    var map_tile_source: String? = null
    var passkey_enabled: Boolean? = null
    var demo_account: Boolean? = null
    var is_offline: Boolean? = null
    var branding: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier value. A key given as null reads the same as an
      // absent one.
      when (reader.selectName(options)) {
        0 -> map_tile_source = nullableStringAdapter.fromJson(reader)
        1 -> passkey_enabled = nullableBooleanAdapter.fromJson(reader)
        2 -> demo_account = nullableBooleanAdapter.fromJson(reader)
        3 -> is_offline = nullableBooleanAdapter.fromJson(reader)
        4 -> branding = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return SystemInfoResponse(
      map_tile_source = map_tile_source,
      passkey_enabled = passkey_enabled,
      demo_account = demo_account,
      is_offline = is_offline,
      branding = branding
    )
  }

  override fun toJson(writer: JsonWriter, value_: SystemInfoResponse?) {
    // A null top-level value is refused here. Wrapping the adapter with nullSafe() lets callers
    // write null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("map_tile_source")
    nullableStringAdapter.toJson(writer, value_.map_tile_source)
    writer.name("passkey_enabled")
    nullableBooleanAdapter.toJson(writer, value_.passkey_enabled)
    writer.name("demo_account")
    nullableBooleanAdapter.toJson(writer, value_.demo_account)
    writer.name("is_offline")
    nullableBooleanAdapter.toJson(writer, value_.is_offline)
    writer.name("branding")
    nullableStringAdapter.toJson(writer, value_.branding)
    writer.endObject()
  }
}
