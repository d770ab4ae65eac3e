/*
 * Converts RefreshTokenResponse to and from a JSON object whose only known key is "auth_token",
 * mapped to the token property; any other key is skipped. Decoding fails if the key is missing or
 * null.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class RefreshTokenResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<RefreshTokenResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("auth_token")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "token")

  public override fun toString(): String = buildString(42) {
      append("GeneratedJsonAdapter(").append("RefreshTokenResponse").append(')') }

  public override fun fromJson(reader: JsonReader): RefreshTokenResponse = reader.run {
    var token: String? = null
    beginObject()
    while (hasNext()) {
      when (selectName(options)) {
        // A JSON null for auth_token fails here, naming both the property and the key.
        0 -> token = stringAdapter.fromJson(this) ?: throw Util.unexpectedNull("token",
            "auth_token", this)
        -1 -> {
          // Unknown name, skip it.
          skipName()
          skipValue()
        }
      }
    }
    endObject()
    // Reaching here without the key throws a missing-property error, so token is never null.
    return RefreshTokenResponse(
      token = token ?: throw Util.missingProperty("token", "auth_token",  this)
    )
  }

  @Suppress("NOTHING_TO_INLINE")
  public override fun toJson(writer: JsonWriter, value_: RefreshTokenResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Writes only auth_token, the one key fromJson needs back.
    value_.run { writer.run {
      beginObject()
      name("auth_token")
      stringAdapter.toJson(writer, token)
      endObject()
    } }
  }
}
