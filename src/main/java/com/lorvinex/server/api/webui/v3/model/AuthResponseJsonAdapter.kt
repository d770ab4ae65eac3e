/*
 * Moshi JsonAdapter for AuthResponse that reads and writes the token and user keys by hand.
 * fromJson scans the object once, keeps the last value seen for each known key and skips unknown
 * keys. It rejects explicit nulls and missing keys with Moshi errors. toJson always writes both
 * keys in that order.
 */
package com.lorvinex.server.api.webui.v3.model

import com.lorvinex.server.api.webui.v1.model.User
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AuthResponseJsonAdapter(moshi: Moshi) : JsonAdapter<AuthResponse>() {

    /**
     * selectName returns the index in this list: 0 for token, 1 for user, and -1 for anything
     * else.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("token", "user")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "token")
    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

    override fun toString(): String {
        return "GeneratedJsonAdapter(" + "AuthResponse" + ")"
    }

    override fun fromJson(reader: JsonReader): AuthResponse {
        reader.beginObject()
        var token: String? = null
        var user: User? = null

        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    token = stringAdapter.fromJson(reader)
                    if (token == null) {
                        // For example, {"token": null} fails here with a JsonDataException that
                        // names the field, rather than failing later at construction.
                        throw Util.unexpectedNull("token", "token", reader)
                    }
                }
                1 -> {
                    user = userAdapter.fromJson(reader)
                    if (user == null) {
                        throw Util.unexpectedNull("user", "user", reader)
                    }
                }
                else -> {}
            }
        }
        reader.endObject()

        return AuthResponse(
            token ?: throw Util.missingProperty("token", "token", reader),
            user ?: throw Util.missingProperty("user", "user", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AuthResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("token")
        stringAdapter.toJson(writer, value_.token)
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.endObject()
    }
}
