/*
 * Converts Token to and from a JSON object with keys iss, sub, exp and iat, using string and date
 * adapters taken from the Moshi instance. fromJson accepts keys in any order, skips unknown ones
 * and records in a bitmask which of the four appeared. Only when all four appeared does it call
 * the constructor directly; otherwise a cached reflective constructor receives the mask so absent
 * fields keep their defaults.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.util.Date

internal class TokenJsonAdapter(moshi: Moshi) : JsonAdapter<Token>() {
    /**
     * The index order of these names matches the selectName branches 0 to 3 in fromJson, so both
     * must change together.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("iss",
            "sub",
            "exp",
            "iat")

    private val nullableStringAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "iss")

    private val nullableDateAdapter: JsonAdapter<Date?> =
            moshi.adapter(Date::class.java, emptySet(), "exp")

    /**
     * Volatile makes a stored constructor visible to other threads; if two threads race, each only
     * repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Token>? = null

    override fun toString(): String = buildString(27) {
        append("GeneratedJsonAdapter(").append("Token").append(')')
    }

    override fun fromJson(reader: JsonReader): Token {
        var iss: String? = null
        var sub: String? = null
        var exp: Date? = null
        var iat: Date? = null
        // All bits start set, and reading a key clears its bit, from bit 0 for iss to bit 3 for
        // iat, even when the value is null.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    iss = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    sub = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    exp = nullableDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    iat = nullableDateAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // If only iss and exp appear, mask0 ends as 0xfffffffa rather than 0xfffffff0, so the
        // reflective path runs.
        if (mask0 == 0xfffffff0.toInt()) {
            return Token(
                    iss = iss,
                    sub = sub,
                    exp = exp,
                    iat = iat
            )
        } else {
            // The Int argument is the mask, whose set bits make Kotlin use the default for that
            // field, and the marker type selects this defaults constructor.
            val localConstructor: Constructor<Token> = this.constructorRef ?:
                    Token::class.java.getDeclaredConstructor(String::class.java,
                    String::class.java,
                    Date::class.java,
                    Date::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
            return localConstructor.newInstance(
                    iss,
                    sub,
                    exp,
                    iat,
                    mask0,
                    null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: Token?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("iss")
        nullableStringAdapter.toJson(writer, value_.iss)
        writer.name("sub")
        nullableStringAdapter.toJson(writer, value_.sub)
        writer.name("exp")
        nullableDateAdapter.toJson(writer, value_.exp)
        writer.name("iat")
        nullableDateAdapter.toJson(writer, value_.iat)
        writer.endObject()
    }
}
