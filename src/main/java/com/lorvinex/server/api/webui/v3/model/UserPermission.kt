/*
 * Lists user-level and workspace permissions as snake_case constants under Permission.
 */
package com.lorvinex.server.api.webui.v3.model

enum class UserPermission : Permission {
    modify_users,
    delete_users,
    system_settings,
    login_cloud,
    login_app,
    global_user_access,
    edit_workspace,
    create_workspace,
    view_workspace,
}
