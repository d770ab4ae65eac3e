/*
 * Converts FinishAuthenticateApiRequest to and from JSON: a FinishAuthenticateApiRequestBody under
 * "response", a request id and an optional persist flag. fromJson collects the three keys into
 * locals and checks the required ones only after the object is closed. toJson writes all three
 * names in a fixed order and hands the body to its own adapter.
 */
package com.lorvinex.auth.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for serializing and deserializing [FinishAuthenticateApiRequest] objects.
 *
 * This adapter handles the conversion between JSON data and Kotlin objects.
 *
 * @param moshi The Moshi instance used for handling the JSON serialization and deserialization.
 */
class FinishAuthenticateApiRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<FinishAuthenticateApiRequest>() {
  /**
   * The JSON key "request_id" feeds the Kotlin property requestId, and indices 0 to 2 match the
   * when branches below.
   */
  private val options: JsonReader.Options =
    JsonReader.Options.of("request_id", "response", "persist")

  private val stringAdapter: JsonAdapter<String> =
    moshi.adapter(String::class.java, emptySet(), "requestId")

  private val bodyAdapter: JsonAdapter<FinishAuthenticateApiRequestBody> =
    moshi.adapter(FinishAuthenticateApiRequestBody::class.java, emptySet(), "response")

  private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
    moshi.adapter(Boolean::class.javaObjectType, emptySet(), "persist")

  /**
   * 50 is 21 for "GeneratedJsonAdapter(", 28 for the class name and 1 for ")".
   */
  override fun toString(): String =
    buildString(50) {
      append("GeneratedJsonAdapter(").append("FinishAuthenticateApiRequest").append(')')
    }

  override fun fromJson(reader: JsonReader): FinishAuthenticateApiRequest {
    var requestId: String? = null
    var response: FinishAuthenticateApiRequestBody? = null
    var persist: Boolean? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
          // An explicit "request_id": null fails here at once with unexpectedNull, which names
          // both the property and the JSON key.
          requestId =
            stringAdapter.fromJson(reader)
              ?: throw Util.unexpectedNull("requestId", "request_id", reader)
        }
        1 -> {
          response =
            bodyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("response", "response", reader)
        }
        // persist stays null when the key is absent or explicitly null, and neither case is an
        // error.
        2 -> persist = nullableBooleanAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required keys that never appeared are caught only here, after endObject. For example,
    // {"persist":true} throws missingProperty for requestId, which is checked before response.
    return FinishAuthenticateApiRequest(
      requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
      response = response ?: throw Util.missingProperty("response", "response", reader),
      persist = persist,
    )
  }

  override fun toJson(writer: JsonWriter, value_: FinishAuthenticateApiRequest?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("request_id")
    stringAdapter.toJson(writer, value_.requestId)
    writer.name("response")
    bodyAdapter.toJson(writer, value_.response)
    writer.name("persist")
    nullableBooleanAdapter.toJson(writer, value_.persist)
    writer.endObject()
  }
}
