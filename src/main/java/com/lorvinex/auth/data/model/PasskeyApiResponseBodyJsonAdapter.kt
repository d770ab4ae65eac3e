/*
 * Converts PasskeyApiResponseBody, four optional strings, to and from JSON. fromJson fills four
 * locals from known keys and skips any other key, then builds the object. toJson writes all four
 * names in a fixed order through one shared string adapter.
 */
package com.lorvinex.auth.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

/**
 * JSON adapter for serializing and deserializing [PasskeyApiResponseBody] objects.
 *
 * This adapter handles the conversion between JSON data and Kotlin objects.
 *
 * @param moshi The Moshi instance used for handling the JSON serialization and deserialization.
 */
class PasskeyApiResponseBodyJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<PasskeyApiResponseBody>() {
  /**
   * The indices 0 to 3 that selectName returns follow this order and must stay aligned with the
   * when branches.
   */
  private val options: JsonReader.Options =
      JsonReader.Options.of("clientDataJSON", "authenticatorData", "signature", "userHandle")

  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "clientDataJSON")

  /**
   * 44 is 21 for "GeneratedJsonAdapter(", 22 for the class name and 1 for ")".
   */
  override fun toString(): String =
      buildString(44) {
        append("GeneratedJsonAdapter(").append("PasskeyApiResponseBody").append(')') }

  override fun fromJson(reader: JsonReader): PasskeyApiResponseBody {
    var clientDataJSON: String? = null
    var authenticatorData: String? = null
    var signature: String? = null
    var userHandle: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> clientDataJSON = nullableStringAdapter.fromJson(reader)
        1 -> authenticatorData = nullableStringAdapter.fromJson(reader)
        2 -> signature = nullableStringAdapter.fromJson(reader)
        3 -> userHandle = nullableStringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // No field is required: {} yields an object with all four values null, and an explicit null is
    // accepted just like an absent key.
    return PasskeyApiResponseBody(
        clientDataJSON = clientDataJSON,
        authenticatorData = authenticatorData,
        signature = signature,
        userHandle = userHandle,
    )
  }

  /**
   * A null value is rejected, so nullable use has to go through nullSafe().
   */
  override fun toJson(writer: JsonWriter, value_: PasskeyApiResponseBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("clientDataJSON")
    nullableStringAdapter.toJson(writer, value_.clientDataJSON)
    writer.name("authenticatorData")
    nullableStringAdapter.toJson(writer, value_.authenticatorData)
    writer.name("signature")
    nullableStringAdapter.toJson(writer, value_.signature)
    writer.name("userHandle")
    nullableStringAdapter.toJson(writer, value_.userHandle)
    writer.endObject()
  }
}
