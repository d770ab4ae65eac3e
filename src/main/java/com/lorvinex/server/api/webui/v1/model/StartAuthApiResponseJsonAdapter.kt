/*
 * Reads and writes StartAuthApiResponse as a JSON object with the keys request_id, options,
 * username and userHandle. The three String properties share one String adapter, and options uses
 * the adapter Moshi resolves for PublicKeyCredentialRequestOptions. fromJson collects values into
 * local nullable holders while scanning names. It builds the object only after the closing brace,
 * so every key must be present and non-null. No property has a default, so there is no bitmask or
 * reflective constructor path. toJson writes the four keys in declaration order.
 */
package com.lorvinex.server.api.webui.v1.model

import androidx.credentials.webauthn.PublicKeyCredentialRequestOptions
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonDataException
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class StartAuthApiResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<StartAuthApiResponse>() {
  /**
   * Indices 0 to 3 match the when branches in fromJson. "request_id" is the JSON name for
   * requestId, while the other keys equal their property names.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("request_id", "options",
      "username", "userHandle")

  /**
   * A single adapter serves requestId, username and userHandle.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "requestId")

  private val publicKeyCredentialRequestOptionsAdapter: JsonAdapter<PublicKeyCredentialRequestOptions>
      = moshi.adapter(PublicKeyCredentialRequestOptions::class.java, emptySet(), "options")

  override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("StartAuthApiResponse").append(')') }

  override fun fromJson(reader: JsonReader): StartAuthApiResponse {
    var requestId: String? = null
    var options: PublicKeyCredentialRequestOptions? = null
    var username: String? = null
    var userHandle: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // this.options is needed because the local variable options shadows the field.
      when (reader.selectName(this.options)) {
        // An explicit JSON null fails at once through unexpectedNull, which names both the
        // property label and the JSON key. The label "options_" is used for options.
        0 -> requestId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("requestId",
            "request_id", reader)
        1 -> options = publicKeyCredentialRequestOptionsAdapter.fromJson(reader) ?:
            throw Util.unexpectedNull("options_", "options", reader)
        2 -> username = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("username",
            "username", reader)
        3 -> userHandle = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("userHandle",
            "userHandle", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A key that never appeared is still null here and raises missingProperty. A duplicate key
    // simply overwrites the earlier value.
    return StartAuthApiResponse(
        requestId = requestId ?: throw Util.missingProperty("requestId", "request_id", reader),
        options = options ?: throw Util.missingProperty("options_", "options", reader),
        username = username ?: throw Util.missingProperty("username", "username", reader),
        userHandle = userHandle ?: throw Util.missingProperty("userHandle", "userHandle", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: StartAuthApiResponse?) {
    // A null top-level value is refused. Callers must wrap the adapter with nullSafe() to write
    // null.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("request_id")
    stringAdapter.toJson(writer, value_.requestId)
    writer.name("options")
    publicKeyCredentialRequestOptionsAdapter.toJson(writer, value_.options)
    writer.name("username")
    stringAdapter.toJson(writer, value_.username)
    writer.name("userHandle")
    stringAdapter.toJson(writer, value_.userHandle)
    writer.endObject()
  }
}
