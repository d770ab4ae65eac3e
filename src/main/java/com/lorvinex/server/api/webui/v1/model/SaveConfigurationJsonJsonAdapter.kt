/*
 * Converts SaveConfigurationJson to and from a JSON object with the keys "device_guids" and
 * "configuration". Each value goes through a Moshi adapter, one for a nullable list of strings and
 * one for a nullable map of string to boxed Long. fromJson records in a bitmask which keys it saw.
 * If both keys appear, it calls the primary constructor. Otherwise it looks up the defaults
 * constructor by reflection, caches it, and lets omitted properties take their declared defaults.
 * toJson writes both names in fixed order and passes null values on to the adapters.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SaveConfigurationJsonJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<SaveConfigurationJson>() {
  /**
   * Option indices 0 and 1 select the branches in fromJson, so reordering these names changes
   * which property each key fills.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("device_guids", "configuration")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "deviceGuids")

  private val nullableMapOfStringLongAdapter: JsonAdapter<Map<String, Long>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
      Long::class.javaObjectType), emptySet(), "configuration")

  /**
   * Volatile makes a constructor cached on one thread visible to others. If two threads race, the
   * lookup just runs twice.
   */
  @Volatile
  private var constructorRef: Constructor<SaveConfigurationJson>? = null

  override fun toString(): String = buildString(43) {
      append("GeneratedJsonAdapter(").append("SaveConfigurationJson").append(')') }

  override fun fromJson(reader: JsonReader): SaveConfigurationJson {
    var localConstructorRef = constructorRef
    var deviceGuids: List<String>? = null
    var configuration: Map<String, Long>? = null
    // The mask starts with all bits set. Reading device_guids clears bit 0 and reading
    // configuration clears bit 1. A bit left set tells the defaults constructor to use that
    // property's default.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          deviceGuids = nullableListOfStringAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000001.inv()
        }
        1 -> {
          configuration = nullableMapOfStringLongAdapter.fromJson(reader)
          mask0 = mask0 and 0x00000002.inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with the two low bits cleared, which happens only when both keys were read.
    // If only "configuration" appears, the mask is 0xfffffffd, so bit 0 stays set and deviceGuids
    // falls back to its default.
    if (mask0 == 0xfffffffc.toInt()) {
      return SaveConfigurationJson(
        deviceGuids = deviceGuids,
        configuration = configuration
      )
    }
    if (localConstructorRef == null) {
      // The lookup asks for the constructor that takes both properties, an int mask and the marker
      // type. The trailing null passed below fills the marker slot.
      localConstructorRef = SaveConfigurationJson::class.java.getDeclaredConstructor(List::class.java,
          Map::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          constructorRef = it }
    }
    return localConstructorRef.newInstance(
      deviceGuids,
      configuration,
      mask0,
      null
    )
  }

  override fun toJson(writer: JsonWriter, value_: SaveConfigurationJson?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("device_guids")
    nullableListOfStringAdapter.toJson(writer, value_.deviceGuids)
    writer.name("configuration")
    nullableMapOfStringLongAdapter.toJson(writer, value_.configuration)
    writer.endObject()
  }
}
