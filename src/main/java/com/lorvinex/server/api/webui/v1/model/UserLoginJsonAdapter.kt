/*
 * Converts between JSON objects and UserLogin values that carry username, password and persist,
 * all three required and non-null. Reading records each known key and skips unknown ones. An
 * explicit null is rejected at once, and a missing key is rejected after the object ends. Writing
 * emits all three keys, the password included.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class UserLoginJsonAdapter(moshi: Moshi) : JsonAdapter<UserLogin>() {

    private val options: JsonReader.Options = JsonReader.Options.of(
        "username",
        "password",
        "persist"
    )

    /**
     * One String adapter serves both username and password.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "username")

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.javaPrimitiveType,
        emptySet(),
        "persist"
    )

    /**
     * 31 is the exact output length: 21 for the prefix, 9 for UserLogin and 1 for the parenthesis.
     */
    override fun toString(): String = buildString(31) {
        append("GeneratedJsonAdapter(").append("UserLogin").append(')')
    }

    override fun fromJson(reader: JsonReader): UserLogin {
        var username: String? = null
        var password: String? = null
        var persist: Boolean? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read and null-checked again, and its later value replaces the
            // earlier one.
            when (reader.selectName(options)) {
                0 -> {
                    username = stringAdapter.fromJson(reader)
                    // An explicit JSON null fails here, naming the property and the reader's path,
                    // before any later key is read.
                    if (username == null) {
                        throw Util.unexpectedNull("username", "username", reader)
                    }
                }

                1 -> {
                    password = stringAdapter.fromJson(reader)
                    if (password == null) {
                        throw Util.unexpectedNull("password", "password", reader)
                    }
                }

                2 -> {
                    persist = booleanAdapter.fromJson(reader)
                    if (persist == null) {
                        throw Util.unexpectedNull("persist", "persist", reader)
                    }
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Reached only after the whole object has been consumed. Absent keys are checked in this
        // order, so a body missing all three reports only username.
        if (username == null) {
            throw Util.missingProperty("username", "username", reader)
        }
        if (password == null) {
            throw Util.missingProperty("password", "password", reader)
        }
        if (persist == null) {
            throw Util.missingProperty("persist", "persist", reader)
        }
        // The checks above smart-cast all three locals to non-null, so the primary constructor is
        // called directly, with no mask or defaults.
        return UserLogin(
            username = username,
            password = password,
            persist = persist
        )
    }

    /**
     * The value must be non-null; wrapping this adapter with nullSafe() lets callers write nulls.
     */
    override fun toJson(writer: JsonWriter, value_: UserLogin?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("username")
        stringAdapter.toJson(writer, value_.username)
        writer.name("password")
        stringAdapter.toJson(writer, value_.password)
        writer.name("persist")
        booleanAdapter.toJson(writer, value_.persist)
        writer.endObject()
    }
}
