/*
 * Converts AuthenticateApiResponseJson to and from a JSON object holding a user and a token
 * string, both required. fromJson skips unknown keys, keeps the last value of a repeated key,
 * rejects an explicit null at once, and reports a missing key only after the whole object is read;
 * toJson writes user, then token.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Generated JSON adapter for [AuthenticateApiResponseJson].
 *
 * This is normally used internally by Moshi, not invoked manually.
 */
class AuthenticateApiResponseJsonJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthenticateApiResponseJson>() {
    /**
     * Indexes 0 and 1 here match the when branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "user",
        "token",
    )

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")

    /**
     * 49 is the exact length of the result: 21 + 27 + 1 characters.
     */
    override fun toString(): String = buildString(49) {
        append("GeneratedJsonAdapter(").append("AuthenticateApiResponseJson").append(')')
    }

    override fun fromJson(reader: JsonReader): AuthenticateApiResponseJson {
        var user: User? = null
        var token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "user",
                        "user",
                        reader,
                    )
                }
                1 -> {
                    token = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "token",
                        "token",
                        reader,
                    )
                }
            }
        }
        reader.endObject()
        // Both values are checked only here, after the loop, so either key may appear anywhere in
        // the object; the reader is passed so the error can name where reading stopped.
        return AuthenticateApiResponseJson(
            user = user ?: throw Util.missingProperty("user", "user", reader),
            token = token ?: throw Util.missingProperty("token", "token", reader),
        )
    }

    override fun toJson(writer: JsonWriter, value_: AuthenticateApiResponseJson?) {
        // A null value is refused; toJson writes only a present object.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.endObject()
    }
}
