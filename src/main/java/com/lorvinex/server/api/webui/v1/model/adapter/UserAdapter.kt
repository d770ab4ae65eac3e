/*
 * Adapter pair that converts UserJson to User and back by copying the same seven fields one to
 * one. No field is renamed, checked or defaulted in either direction.
 */
package com.lorvinex.server.api.webui.v1.model.adapter

import com.lorvinex.server.api.webui.v1.model.User
import com.lorvinex.server.api.webui.v1.model.UserJson
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson

class UserAdapter {

    @FromJson
    fun fromJson(json: UserJson) = User(
        enabled = json.enabled,
        firstName = json.firstName,
        lastName = json.lastName,
        phone = json.phone,
        email = json.email,
        username = json.username,
        lastLogin = json.lastLogin
    )

    /**
     * Exact inverse of fromJson.
     */
    @ToJson
    fun toJson(response: User) = UserJson(
        enabled = response.enabled,
        firstName = response.firstName,
        lastName = response.lastName,
        phone = response.phone,
        email = response.email,
        username = response.username,
        lastLogin = response.lastLogin
    )
}
