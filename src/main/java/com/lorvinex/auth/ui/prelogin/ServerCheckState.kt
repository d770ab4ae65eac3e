/*
 * Lists the server-check states: idle, loading, success with passkey enabled or disabled, and
 * error.
 */
package com.lorvinex.auth.ui.prelogin

enum class ServerCheckState {
    IDLE,
    LOADING,
    SUCCESS_PASSKEY_ENABLED,
    SUCCESS_PASSKEY_DISABLED,
    ERROR
}
