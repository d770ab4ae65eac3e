/*
 * Reads and writes SaveConfiguration as a JSON object with device_guids and configuration keys,
 * skipping any others. fromJson clears one bit of mask0 for each key it sees. If both keys were
 * seen, it calls the normal constructor; otherwise it calls the defaults constructor found by
 * reflection, which applies the declared defaults for the bits still set. That constructor is
 * looked up once and cached in constructorRef.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class SaveConfigurationJsonAdapter(moshi: Moshi) : JsonAdapter<SaveConfiguration>() {
  private val options: JsonReader.Options = JsonReader.Options.of("device_guids", "configuration")

  private val nullableListOfStringAdapter: JsonAdapter<List<String>?> = moshi.adapter(Types.newParameterizedType(
      List::class.java, String::class.java), emptySet(), "deviceGuids")

  private val nullableMapOfStringLongAdapter: JsonAdapter<Map<String, Long>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java,
          Long::class.javaObjectType), emptySet(), "configuration")

  /**
   * 39 is the exact length of the result: a 21-character prefix, the 17-character class name and
   * one closing parenthesis.
   */
  override fun toString(): String = buildString(39) {
      append("GeneratedJsonAdapter(").append("SaveConfiguration").append(')') }

  override fun fromJson(reader: JsonReader): SaveConfiguration {
    var deviceGuids: List<String>? = null
    var configuration: Map<String, Long>? = null
    // Bit 0 stands for deviceGuids and bit 1 for configuration, and a set bit means the value was
    // not read. The bit is cleared even for a JSON null, so an explicit null counts as supplied.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> deviceGuids = nullableListOfStringAdapter.fromJson(reader).also { mask0 = mask0 and
            0xfffffffe.toInt() }
        1 -> configuration = nullableMapOfStringLongAdapter.fromJson(reader).also { mask0 =
            mask0 and 0xfffffffd.toInt() }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffffc is -1 with both low bits cleared. If only device_guids appeared, mask0 stays
    // 0xfffffffe and the reflective path runs.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      SaveConfiguration(
          deviceGuids = deviceGuids,
          configuration = configuration
          )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<SaveConfiguration> = this.constructorRef ?:
          SaveConfiguration::class.java.getDeclaredConstructor(List::class.java, Map::class.java,
          Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
          this.constructorRef = it }
      localConstructor.newInstance(deviceGuids,
          configuration,
          mask0,
          /* DefaultConstructorMarker */ null)
    }
  }

  override fun toJson(writer: JsonWriter, value_: SaveConfiguration?) {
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

  /**
   * Volatile, so a constructor cached by one thread is visible to others. Concurrent first calls
   * may each look it up, which only repeats the work.
   */
  @Volatile
  private var constructorRef: Constructor<SaveConfiguration>? = null
}
