/*
 * Converts FinishDeviceClaimResponse to and from JSON; both of its fields have constructor
 * defaults. fromJson records in a bit mask which fields appeared. When both appeared it calls the
 * constructor directly; otherwise it reflectively calls the Kotlin synthetic constructor, which
 * takes the mask and applies defaults for unset parameters. toJson writes both names, with null
 * for missing values.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class FinishDeviceClaimResponseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<FinishDeviceClaimResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("successful", "comms_cert")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
      moshi.adapter(Boolean::class.javaObjectType, emptySet(), "successful")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "commsCert")

  /**
   * Volatile so that a constructor cached by one thread is seen by others; two threads may both do
   * the lookup, which only repeats the same work.
   */
  @Volatile
  private var constructorRef: Constructor<FinishDeviceClaimResponse>? = null

  override fun toString(): String = buildString(47) {
      append("GeneratedJsonAdapter(").append("FinishDeviceClaimResponse").append(')') }

  override fun fromJson(reader: JsonReader): FinishDeviceClaimResponse {
    var successful: Boolean? = null
    var commsCert: String? = null
    // Starts as all ones; bit 0 is cleared when successful is read, and bit 1 when comms_cert is
    // read.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          successful = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          commsCert = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Example: {"successful": true} clears only bit 0, leaving 0xfffffffe, which differs from
    // 0xfffffffc, so the reflective path runs and commsCert takes its default.
    return if (mask0 == 0xfffffffc.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      FinishDeviceClaimResponse(
          successful = successful,
          commsCert = commsCert
      )
    } else {
      // Reflectively invoke the synthetic defaults constructor
      val localConstructor: Constructor<FinishDeviceClaimResponse> =
          this.constructorRef ?: FinishDeviceClaimResponse::class.java.getDeclaredConstructor(
          Boolean::class.javaObjectType, String::class.java, Int::class.javaPrimitiveType,
          Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
      localConstructor.newInstance(
          successful,
          commsCert,
          mask0,
          null
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FinishDeviceClaimResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("successful")
    nullableBooleanAdapter.toJson(writer, value_.successful)
    writer.name("comms_cert")
    nullableStringAdapter.toJson(writer, value_.commsCert)
    writer.endObject()
  }
}
