/*
 * Reads and writes WorkspaceMeta JSON objects through Moshi. The three string fields share one
 * nullable string adapter. Each permission set uses a Set adapter that Moshi builds from a
 * parameterized Set type, and it decodes elements with whatever adapter Moshi has for that
 * permission type. Unlike the Workspace adapter, nothing here is required: every key may be
 * missing or null.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class WorkspaceMetaJsonAdapter(moshi: Moshi) : JsonAdapter<WorkspaceMeta>() {
    /**
     * The indices 0 to 4 that selectName returns follow this order, so they must match the when
     * branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "company_name", "company_address", "logo", "allowed_admin_user_permissions",
        "allowed_admin_device_permissions"
    )

    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java,
            emptySet(), "companyName")

    /**
     * Types.newParameterizedType is needed because erasure drops the element type of
     * Set<UserPermission>, and a plain Set::class.java would not tell Moshi how to decode the
     * elements.
     */
    private val nullableSetOfUserPermissionAdapter: JsonAdapter<Set<UserPermission>?> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, UserPermission::class.java),
            emptySet(), "allowedAdminUserPermissions")

    private val nullableSetOfDevicePermissionAdapter: JsonAdapter<Set<DevicePermission>?> =
            moshi.adapter(Types.newParameterizedType(Set::class.java, DevicePermission::class.java),
            emptySet(), "allowedAdminDevicePermissions")

    override fun toString(): String = "GeneratedJsonAdapter(WorkspaceMeta)"

    override fun fromJson(reader: JsonReader): WorkspaceMeta {
        var companyName: String? = null
        var companyAddress: String? = null
        var logo: String? = null
        var allowedAdminUserPermissions: Set<UserPermission>? = null
        var allowedAdminDevicePermissions: Set<DevicePermission>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // There are no null checks or required flags: an absent key and an explicit null both
            // leave the local null, and a repeated key keeps its last value.
            when (reader.selectName(options)) {
                0 -> companyName = nullableStringAdapter.fromJson(reader)
                1 -> companyAddress = nullableStringAdapter.fromJson(reader)
                2 -> logo = nullableStringAdapter.fromJson(reader)
                3 -> allowedAdminUserPermissions = nullableSetOfUserPermissionAdapter.fromJson(reader)
                4 -> allowedAdminDevicePermissions =
                        nullableSetOfDevicePermissionAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An empty object {} therefore yields a WorkspaceMeta whose five fields are all null, with
        // no missingProperty error.
        return WorkspaceMeta(
            companyName = companyName,
            companyAddress = companyAddress,
            logo = logo,
            allowedAdminUserPermissions = allowedAdminUserPermissions,
            allowedAdminDevicePermissions = allowedAdminDevicePermissions
        )
    }

    override fun toJson(writer: JsonWriter, value_: WorkspaceMeta?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("company_name")
        nullableStringAdapter.toJson(writer, value_.companyName)
        writer.name("company_address")
        nullableStringAdapter.toJson(writer, value_.companyAddress)
        writer.name("logo")
        nullableStringAdapter.toJson(writer, value_.logo)
        // All five keys are written in this fixed order, null values included, and each goes
        // through the same adapter that reads it.
        writer.name("allowed_admin_user_permissions")
        nullableSetOfUserPermissionAdapter.toJson(writer, value_.allowedAdminUserPermissions)
        writer.name("allowed_admin_device_permissions")
        nullableSetOfDevicePermissionAdapter.toJson(writer, value_.allowedAdminDevicePermissions)
        writer.endObject()
    }
}
