/*
 * Converts Workspace objects to and from JSON objects with snake_case keys using Moshi. The
 * adapter builds one JsonReader.Options table, and the order of its keys fixes the index each key
 * matches in fromJson. Every value goes to a typed sub-adapter, each fetched once from the Moshi
 * instance at construction. fromJson gathers fields into locals while scanning, then checks that
 * every key except parent was seen before it builds the Workspace. toJson writes the same seven
 * keys back in a fixed order.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class WorkspaceJsonAdapter(moshi: Moshi) : JsonAdapter<Workspace>() {
    /**
     * Position in this list is the index that selectName returns, so the when branches 0 to 6 in
     * fromJson must stay in the same order as these names.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "id", "name", "device_group", "inactive_device_group", "meta", "parent",
        "workspace_owner_group"
    )

    private val longAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.java, emptySet(), "id"
    )

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(
        String::class.java, emptySet(), "name"
    )

    private val workspaceMetaAdapter: JsonAdapter<WorkspaceMeta> = moshi.adapter(
        WorkspaceMeta::class.java, emptySet(), "meta"
    )

    override fun toString(): String = "GeneratedJsonAdapter(Workspace)"

    /**
     * This adapter is built from the boxed Long type, unlike longAdapter, so parent is the only
     * Workspace field that accepts a JSON null.
     */
    private val nullableLongAdapter: JsonAdapter<Long> = moshi.adapter(
        Long::class.javaObjectType, emptySet(), "parent"
    )

    override fun fromJson(reader: JsonReader): Workspace {
        var id: Long? = null
        var name: String? = null
        var deviceGroup: Long? = null
        var inactiveDeviceGroup: Long? = null
        var meta: WorkspaceMeta? = null
        var parent: Long? = null
        var workspaceOwnerGroup: Long? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier local, so the last occurrence wins. An
            // explicit null on any key except parent fails at once with unexpectedNull.
            when (reader.selectName(options)) {
                0 -> id = longAdapter.fromJson(reader) ?: throw Util.unexpectedNull("id", "id",
                        reader)
                1 -> name = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("name",
                        "name", reader)
                2 -> deviceGroup = longAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("deviceGroup", "device_group", reader)
                3 -> inactiveDeviceGroup = longAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("inactiveDeviceGroup", "inactive_device_group", reader)
                4 -> meta = workspaceMetaAdapter.fromJson(reader) ?: throw Util.unexpectedNull("meta",
                        "meta", reader)
                5 -> parent = nullableLongAdapter.fromJson(reader)
                6 -> workspaceOwnerGroup = longAdapter.fromJson(reader) ?: throw
                Util.unexpectedNull("workspaceOwnerGroup", "workspace_owner_group", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The unmatched name and its whole value, including any nested object or
                    // array, are both consumed so the loop resumes at the next key; for example,
                    // an extra "owner":{...} entry is dropped.
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // An absent key leaves its local null. For example, {"id":1,"name":"a"} fails here on
        // deviceGroup, while a missing parent just yields parent = null.
        return Workspace(
            id = id ?: throw Util.missingProperty("id", "id", reader),
            name = name ?: throw Util.missingProperty("name", "name", reader),
            deviceGroup = deviceGroup ?: throw Util.missingProperty("deviceGroup", "device_group",
                    reader),
            inactiveDeviceGroup = inactiveDeviceGroup ?: throw
            Util.missingProperty("inactiveDeviceGroup", "inactive_device_group", reader),
            meta = meta ?: throw Util.missingProperty("meta", "meta", reader),
            parent = parent,
            workspaceOwnerGroup = workspaceOwnerGroup ?: throw
            Util.missingProperty("workspaceOwnerGroup", "workspace_owner_group", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: Workspace?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        longAdapter.toJson(writer, value_.id)
        writer.name("name")
        stringAdapter.toJson(writer, value_.name)
        writer.name("device_group")
        longAdapter.toJson(writer, value_.deviceGroup)
        writer.name("inactive_device_group")
        longAdapter.toJson(writer, value_.inactiveDeviceGroup)
        writer.name("meta")
        workspaceMetaAdapter.toJson(writer, value_.meta)
        writer.name("parent")
        // A null parent goes through the nullable adapter, so it is handed to the writer as a null
        // value instead of being rejected.
        nullableLongAdapter.toJson(writer, value_.parent)
        writer.name("workspace_owner_group")
        longAdapter.toJson(writer, value_.workspaceOwnerGroup)
        writer.endObject()
    }
}
