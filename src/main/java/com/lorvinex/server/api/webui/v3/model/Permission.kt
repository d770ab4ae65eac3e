/*
 * Sealed marker shared by the device and user permission enums.
 */
package com.lorvinex.server.api.webui.v3.model

sealed interface Permission
