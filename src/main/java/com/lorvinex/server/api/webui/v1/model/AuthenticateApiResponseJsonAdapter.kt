/*
 * Converts AuthenticateApiResponse to and from a JSON object with the keys user, tokenStr, token
 * and footer, handing each value to a Moshi adapter for its type. fromJson reads keys in any
 * order, keeps the last value of a repeated key, and records in a bitmask which of token and
 * footer were present. That mask picks either the plain constructor or a defaults constructor
 * found by reflection and cached in constructorRef. toJson passes the four fields to their
 * adapters in a fixed order.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * Generated JSON adapter for [AuthenticateApiResponse].
 *
 * This is normally used internally by Moshi, not invoked manually.
 */
class AuthenticateApiResponseJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<AuthenticateApiResponse>() {
    /**
     * Holds the defaults constructor once fromJson first needs it; Volatile makes the stored value
     * visible to other threads, and threads that race only repeat the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<AuthenticateApiResponse>? = null

    /**
     * The order here fixes the indexes that selectName returns and the when branches in fromJson
     * match; an unknown name yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "user",
        "tokenStr",
        "token",
        "footer",
    )

    private val userAdapter: JsonAdapter<User> = moshi.adapter(User::class.java, emptySet(), "user")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "tokenStr")

    private val nullableTokenAdapter: JsonAdapter<Token?> = moshi.adapter(Token::class.java, emptySet(), "token")

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "footer")

    /**
     * The capacity 45 is the exact length of GeneratedJsonAdapter(AuthenticateApiResponse): 21 +
     * 23 + 1 characters.
     */
    override fun toString(): String = buildString(45) {
        append("GeneratedJsonAdapter(").append("AuthenticateApiResponse").append(')')
    }

    override fun fromJson(reader: JsonReader): AuthenticateApiResponse {
        var user: User? = null
        var tokenStr: String? = null
        var token: Token? = null
        var footer: String? = null
        reader.beginObject()
        // Starts with every bit set; bit 2 is cleared when token is seen and bit 3 when footer is
        // seen, even if the value sent is null.
        var _mask = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for user fails here at once, while a missing user key
                    // fails only after the whole object is read.
                    user = userAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "user",
                        "user",
                        reader,
                    )
                }
                1 -> {
                    tokenStr = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
                        "tokenStr",
                        "tokenStr",
                        reader,
                    )
                }
                2 -> {
                    token = nullableTokenAdapter.fromJson(reader)
                    _mask = _mask and 0x00000004.inv()
                }
                3 -> {
                    footer = nullableStringAdapter.fromJson(reader)
                    _mask = _mask and 0x00000008.inv()
                }
            }
        }
        reader.endObject()
        // -1 with bits 2 and 3 cleared is -13, so this branch runs only when both token and footer
        // were present. If only token came, the mask is -5 and footer's bit stays set.
        if (_mask == -13) {
            @Suppress("UNCHECKED_CAST")
            return AuthenticateApiResponse(
                user = user ?: throw Util.missingProperty("user", "user", reader),
                tokenStr = tokenStr ?: throw Util.missingProperty("tokenStr", "tokenStr", reader),
                token = token,
                footer = footer
            )
        } else {
            // Some defaults are in use, so go through the synthetic defaults constructor.
            val localConstructor: Constructor<AuthenticateApiResponse> = this.constructorRef
                ?: AuthenticateApiResponse::class.java.getDeclaredConstructor(
                    User::class.java,
                    String::class.java,
                    Token::class.java,
                    String::class.java,
                    Int::class.javaPrimitiveType,
                    Util.DEFAULT_CONSTRUCTOR_MARKER,
                ).also { this.constructorRef = it }
            // The mask fills the int parameter and null fills the marker slot; a set bit makes the
            // constructor use that parameter's default instead of the value passed.
            @Suppress("UNCHECKED_CAST")
            return localConstructor.newInstance(
                user ?: throw Util.missingProperty("user", "user", reader),
                tokenStr ?: throw Util.missingProperty("tokenStr", "tokenStr", reader),
                token,
                footer,
                _mask,
                null
            )
        }
    }

    override fun toJson(writer: JsonWriter, value_: AuthenticateApiResponse?) {
        // A null response is refused rather than written as JSON null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("user")
        userAdapter.toJson(writer, value_.user)
        writer.name("tokenStr")
        stringAdapter.toJson(writer, value_.tokenStr)
        writer.name("token")
        nullableTokenAdapter.toJson(writer, value_.token)
        writer.name("footer")
        nullableStringAdapter.toJson(writer, value_.footer)
        writer.endObject()
    }
}
