/*
 * Converts the six-field authenticate-finish body between JSON and
 * FinishAuthenticateApiRequestBody with Moshi. fromJson walks the object key by key and matches
 * each key through the options table to one of three delegate adapters built once in the
 * constructor, then builds the object. toJson writes the same six names in a fixed order through
 * the same delegates. Every field is nullable, so no key is required on read.
 */
package com.lorvinex.auth.data.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

/**
 * JSON adapter for serializing and deserializing [FinishAuthenticateApiRequestBody] objects.
 *
 * This adapter handles the conversion between JSON data and Kotlin objects.
 *
 * @param moshi The Moshi instance used for handling the JSON serialization and deserialization.
 */
class FinishAuthenticateApiRequestBodyJsonAdapter(
    moshi: Moshi
) : JsonAdapter<FinishAuthenticateApiRequestBody>() {
  /**
   * Each position here is the index that selectName returns, so the order must match the when
   * branches in fromJson: "type" is 0 and "clientExtensionResults" is 5.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "type", "id", "rawId", "authenticatorAttachment", "response", "clientExtensionResults")

  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
      emptySet(), "type")

  private val nullablePasskeyApiResponseBodyAdapter: JsonAdapter<PasskeyApiResponseBody?> =
      moshi.adapter(PasskeyApiResponseBody::class.java, emptySet(), "response")

  private val nullableMapOfStringStringAdapter: JsonAdapter<Map<String, String>?> =
      moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, String::class.java),
      emptySet(), "clientExtensionResults")

  /**
   * The capacity 54 is the exact output length: 21 characters for "GeneratedJsonAdapter(", 32 for
   * the class name and 1 for ")".
   */
  override fun toString(): String = buildString(54) {
      append("GeneratedJsonAdapter(").append("FinishAuthenticateApiRequestBody").append(')') }

  override fun fromJson(reader: JsonReader): FinishAuthenticateApiRequestBody {
    var type: String? = null
    var id: String? = null
    var rawId: String? = null
    var authenticatorAttachment: String? = null
    var response: PasskeyApiResponseBody? = null
    var clientExtensionResults: Map<String, String>? = null
    // Records whether the key appeared at all, because an absent key and an explicit JSON null
    // both leave the map null.
    var clientExtensionResultsSet: Boolean = false
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> type = nullableStringAdapter.fromJson(reader)
        1 -> id = nullableStringAdapter.fromJson(reader)
        2 -> rawId = nullableStringAdapter.fromJson(reader)
        3 -> authenticatorAttachment = nullableStringAdapter.fromJson(reader)
        4 -> response = nullablePasskeyApiResponseBodyAdapter.fromJson(reader)
        5 -> {
          clientExtensionResults = nullableMapOfStringStringAdapter.fromJson(reader)
          clientExtensionResultsSet = true
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Both the name and its whole value, nested objects or arrays included, must be
          // consumed, or the next selectName would start inside the unknown value.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // For example, {"type":"public-key"} never sets the flag, so the else branch leaves out
    // clientExtensionResults and the constructor's default applies.
    // {"clientExtensionResults":null} takes this branch and passes null. A present map is copied
    // into a mutable map.
    return if (clientExtensionResultsSet) {
      FinishAuthenticateApiRequestBody(
          type = type,
          id = id,
          rawId = rawId,
          authenticatorAttachment = authenticatorAttachment,
          response = response,
          clientExtensionResults = clientExtensionResults?.toMutableMap(),
      )
    } else {
      FinishAuthenticateApiRequestBody(
          type = type,
          id = id,
          rawId = rawId,
          authenticatorAttachment = authenticatorAttachment,
          response = response,
      )
    }
  }

  override fun toJson(writer: JsonWriter, value_: FinishAuthenticateApiRequestBody?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // All six names are written each time, and a null field is emitted as null or dropped
    // according to the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("type")
    nullableStringAdapter.toJson(writer, value_.type)
    writer.name("id")
    nullableStringAdapter.toJson(writer, value_.id)
    writer.name("rawId")
    nullableStringAdapter.toJson(writer, value_.rawId)
    writer.name("authenticatorAttachment")
    nullableStringAdapter.toJson(writer, value_.authenticatorAttachment)
    writer.name("response")
    nullablePasskeyApiResponseBodyAdapter.toJson(writer, value_.response)
    writer.name("clientExtensionResults")
    nullableMapOfStringStringAdapter.toJson(writer, value_.clientExtensionResults)
    writer.endObject()
  }
}
