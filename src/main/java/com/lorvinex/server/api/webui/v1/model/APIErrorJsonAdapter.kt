/*
 * Reads an APIError from a JSON object and writes one back out. Fields are matched by name into
 * locals, and a bitmask records which ones were present. If all three are present, the plain
 * constructor is used. Otherwise a reflective defaults constructor receives the mask, so fields
 * that were absent keep their declared defaults. Writing always emits all three names in a fixed
 * order.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class APIErrorJsonAdapter(moshi: Moshi) : JsonAdapter<APIError>() {
  /**
   * selectName returns the index in this list: 0, 1 and 2 match the when branches, and -1 means an
   * unknown name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "error", "message")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "status")

  /**
   * The reflective constructor is looked up on first need and then reused.
   */
  @Volatile
  private var constructorRef: Constructor<APIError>? = null

  override fun toString(): String = buildString(30) {
      append("GeneratedJsonAdapter(").append("APIError").append(')')
  }

  override fun fromJson(reader: JsonReader): APIError {
    var status: String? = null
    var error: String? = null
    var message: String? = null
    // Every bit starts set, and reading a field clears its bit: status clears 1, error clears 2
    // and message clears 4.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          status = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1.inv())
        }
        1 -> {
          error = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (2.inv())
        }
        2 -> {
          message = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (4.inv())
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // 0xfffffff8 means all three bits are cleared. If only status appeared, mask0 is 0xfffffffe,
    // so the defaults constructor is used.
    return if (mask0 == 0xfffffff8.toInt()) {
      APIError(
          status = status,
          error = error,
          message = message
      )
    } else {
      // This constructor takes the three strings, the int mask and a marker type, and the marker
      // argument is passed as null.
      val localConstructor: Constructor<APIError> = this.constructorRef ?:
          APIError::class.java.getDeclaredConstructor(String::class.java, String::class.java,
          String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          status,
          error,
          message,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value: APIError?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)
    writer.name("error")
    nullableStringAdapter.toJson(writer, value.error)
    writer.name("message")
    nullableStringAdapter.toJson(writer, value.message)
    writer.endObject()
  }
}
