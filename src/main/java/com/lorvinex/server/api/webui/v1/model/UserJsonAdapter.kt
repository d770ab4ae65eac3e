/*
 * Converts between JSON objects and User values, using the same seven keys as UserJson. Reading
 * walks the object once. It stores each known key's value and clears that key's bit in a mask. It
 * then builds the User through the plain constructor, or, when some keys were absent, through the
 * constructor that fills in defaults. Writing emits all seven keys in a fixed order. The property
 * adapters are fetched from the Moshi instance once, at construction, and the reflected
 * constructor is cached across calls.
 */
package com.lorvinex.server.api.webui.v1.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class UserJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<User>() {
    /**
     * The order here must match the when branches in fromJson: selectName returns the position of
     * the matched key, or -1 for a name not in this list.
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

    private val nullableListOfStringAdapter: JsonAdapter<List<String>?> =
        moshi.adapter<List<String>?>(
            Types.newParameterizedType(List::class.java, String::class.java),
            emptySet(),
            "phone"
        )

    private val nullableLongAdapter: JsonAdapter<Long?> =
        moshi.adapter(Long::class.javaObjectType, emptySet(), "lastLogin")

    @Volatile
    private var constructorRef: Constructor<User>? = null

    /**
     * A capacity of 26 equals the output length: 21 characters for the prefix, 4 for User and 1
     * for the closing parenthesis.
     */
    override fun toString(): String = buildString(26) {
        append("GeneratedJsonAdapter(").append("User").append(')')
    }

    override fun fromJson(reader: JsonReader): User {
        var enabled: Boolean? = null
        var firstName: String? = null
        var lastName: String? = null
        var phone: List<String>? = null
        var email: List<String>? = null
        var username: String? = null
        var lastLogin: Long? = null
        // Starts with all bits set, and each key read clears its own bit, from 0x1 for enabled up
        // to 0x40 for last_login. A set bit therefore marks a property still to be defaulted. A
        // key given as an explicit null still clears its bit, so null is passed instead of the
        // default.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key is read again, and its later value replaces the earlier one.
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
                    // An unknown key is consumed whole, name and value, so the next hasNext call
                    // sees the following key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // All seven properties were present, so no defaults are needed
        if (mask0 == 0xffffff80.toInt()) {
            return User(
                enabled = enabled,
                firstName = firstName,
                lastName = lastName,
                phone = phone,
                email = email,
                username = username,
                lastLogin = lastLogin,
            )
        } else {
            // Example: if only enabled and username are present, mask0 is -1 with 0x1 and 0x20
            // cleared, which differs from the all-present value, so this path runs. The
            // constructor sought takes the seven values, an Int mask and a marker.
            // getDeclaredConstructor throws if User declares no such constructor.
            val localConstructor: Constructor<User> = this.constructorRef ?: User::class.java.getDeclaredConstructor(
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
            // Set mask bits make the constructor ignore the null passed for those parameters and
            // use their defaults instead; the trailing null fills the marker slot.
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
     * Every property is written even when it is null; the writer's serializeNulls setting decides
     * whether that null is emitted or the name is dropped.
     */
    override fun toJson(writer: JsonWriter, value_: User?) {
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
