/*
 * Converts between JSON objects and UserJson values. Moshi resolves a class marked
 * @JsonClass(generateAdapter = true) to a class with its name plus JsonAdapter, and this name
 * matches. Reading fills seven locals from the known keys, skips any other key, and tracks in a
 * bitmask which keys appeared. Writing emits every property under its snake_case key. The four
 * property adapters are taken from the Moshi instance at construction and shared by reads and
 * writes. The default-filling constructor is looked up reflectively and cached after its first
 * use.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserJsonJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<UserJson>() {
    /**
     * Key positions equal the numbers of the when branches below, and an unlisted name yields -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "enabled",
        "first_name",
        "last_name",
        "phone",
        "email",
        "username",
        "last_login",
    )

    private val nullableBooleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(Boolean::class.javaObjectType, emptySet(), "enabled")

    private val nullableStringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "firstName")

    /**
     * One adapter, built for a List parameterized by String, serves both phone and email.
     */
    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                String::class.java
            ), emptySet(), "phone"
        )

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "lastLogin")

    @Volatile
    private var constructorRef: Constructor<UserJson>? = null

    /**
     * 30 is the length of the result: a 21-character prefix, 8 for UserJson and 1 for the
     * parenthesis.
     */
    override fun toString(): String = buildString(30) {
        append("GeneratedJsonAdapter(").append("UserJson").append(')')
    }

    override fun fromJson(reader: JsonReader): UserJson {
        var enabled: Boolean? = null
        var firstName: String? = null
        var lastName: String? = null
        var phone: List<String>? = null
        var email: List<String>? = null
        var username: String? = null
        var lastLogin: Long? = null
        // Example: a body holding only first_name clears bit 0x2, so bits 0x1, 0x4, 0x8, 0x10,
        // 0x20 and 0x40 stay set and those six properties take their defaults.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // Duplicate keys are read each time, and the last value wins.
            when (reader.selectName(options)) {
                0 -> {
                    enabled = nullableBooleanAdapter.fromJson(reader)
                    mask0 = mask0 and 0x1.inv()
                }

                1 -> {
                    firstName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x2.inv()
                }

                2 -> {
                    lastName = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x4.inv()
                }

                3 -> {
                    phone = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x8.inv()
                }

                4 -> {
                    email = nullableListOfStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x10.inv()
                }

                5 -> {
                    username = nullableStringAdapter.fromJson(reader)
                    mask0 = mask0 and 0x20.inv()
                }

                6 -> {
                    lastLogin = nullableLongAdapter.fromJson(reader)
                    mask0 = mask0 and 0x40.inv()
                }

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All seven properties were present, so no defaults are needed
        if (mask0 == 0xffffff80.toInt()) {
            return UserJson(
                enabled = enabled,
                firstName = firstName,
                lastName = lastName,
                phone = phone,
                email = email,
                username = username,
                lastLogin = lastLogin,
            )
        } else {
            // Every UserJson default is null, so this path yields the same values that a plain
            // constructor call would with the nulls collected here; it differs only by going
            // through reflection.
            val localConstructor: Constructor<UserJson> = this.constructorRef ?: UserJson::class.java.getDeclaredConstructor(
                Boolean::class.javaObjectType,
                String::class.java,
                String::class.java,
                List::class.java,
                List::class.java,
                String::class.java,
                Long::class.javaObjectType,
                Int::class.javaPrimitiveType,
                Util.DEFAULT_CONSTRUCTOR_MARKER
            ).also { this.constructorRef = it }
            // The mask fills the Int slot and null fills the marker slot, matching the parameter
            // list in the lookup above.
            return localConstructor.newInstance(
                enabled,
                firstName,
                lastName,
                phone,
                email,
                username,
                lastLogin,
                mask0,
                null
            )
        }
    }

    /**
     * No name is skipped. A null property is handed to its adapter, and the writer's
     * serializeNulls setting decides whether it appears in the output.
     */
    override fun toJson(writer: JsonWriter, value_: UserJson?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("enabled")
        nullableBooleanAdapter.toJson(writer, value_.enabled)
        writer.name("first_name")
        nullableStringAdapter.toJson(writer, value_.firstName)
        writer.name("last_name")
        nullableStringAdapter.toJson(writer, value_.lastName)
        writer.name("phone")
        nullableListOfStringAdapter.toJson(writer, value_.phone)
        writer.name("email")
        nullableListOfStringAdapter.toJson(writer, value_.email)
        writer.name("username")
        nullableStringAdapter.toJson(writer, value_.username)
        writer.name("last_login")
        nullableLongAdapter.toJson(writer, value_.lastLogin)
        writer.endObject()
    }
}
