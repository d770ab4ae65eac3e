/*
 * Converts WorkspaceOutput to and from a JSON object with the snake_case keys users_workspaces and
 * has_role_based_access, handing each value to an adapter taken from the given Moshi instance.
 * fromJson gathers fields into nullable locals and builds the object only after the whole object
 * is read. This lets keys come in any order and skips unknown ones.
 */
package com.lorvinex.server.api.webui.v3.model

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

/**
 * JSON adapter for [WorkspaceOutput].
 */
class WorkspaceOutputJsonAdapter(moshi: Moshi) : JsonAdapter<WorkspaceOutput>() {

    /**
     * selectName returns the index of a matched name, so 0 means users_workspaces and 1 means
     * has_role_based_access; the branches in fromJson rely on this order.
     */
    private val options = JsonReader.Options.of(
        "users_workspaces",
        "has_role_based_access"
    )

    private val listOfWorkspaceAdapter: JsonAdapter<List<Workspace>> = moshi.adapter(
        Types.newParameterizedType(List::class.java, Workspace::class.java),
        emptySet(),
        "usersWorkspaces"
    )

    private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(
        Boolean::class.java,
        emptySet(),
        "hasRoleBasedAccess"
    )

    override fun fromJson(reader: JsonReader): WorkspaceOutput {
        var usersWorkspaces: List<Workspace>? = null
        var hasRoleBasedAccess: Boolean? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // A repeated key overwrites the earlier value, so the last occurrence wins.
            when (reader.selectName(options)) {
                // An explicit JSON null fails here at once, while a key that never appears fails
                // later in missingProperty.
                0 -> usersWorkspaces = listOfWorkspaceAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("usersWorkspaces", "users_workspaces", reader)
                1 -> hasRoleBasedAccess = booleanAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("hasRoleBasedAccess", "has_role_based_access", reader)
                -1 -> {
                    // Unknown name: skip it together with its value
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()

        // Both checks run only after endObject, so a missing users_workspaces is reported before
        // has_role_based_access is considered.
        val result = WorkspaceOutput(
            usersWorkspaces
                ?: throw Util.missingProperty("usersWorkspaces", "users_workspaces", reader),
            hasRoleBasedAccess
                ?: throw Util.missingProperty("hasRoleBasedAccess", "has_role_based_access", reader)
        )
        return result
    }

    override fun toJson(writer: JsonWriter, value_: WorkspaceOutput?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Both keys are always written, in the same order as options.
        writer.beginObject()
        writer.name("users_workspaces")
        listOfWorkspaceAdapter.toJson(writer, value_.usersWorkspaces)
        writer.name("has_role_based_access")
        booleanAdapter.toJson(writer, value_.hasRoleBasedAccess)
        writer.endObject()
    }

    override fun toString() = "GeneratedJsonAdapter(WorkspaceOutput)"
}
