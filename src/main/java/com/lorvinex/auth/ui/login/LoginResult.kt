/*
 * Holds the outcome of one login attempt. Each constructor fills one field, a user view, a string
 * resource id or a raw message, and leaves errorMsg null unless a message is given.
 */
package com.lorvinex.auth.ui.login

import androidx.annotation.StringRes

/**
 * Authentication result : success (user details) or error message.
 */
class LoginResult {
    var success: LoggedInUserView? = null
        private set
    var error: Int? = null
        private set
    /**
     * errorMsg has no initializer, so every constructor must assign it.
     */
    var errorMsg: String?
        private set

    constructor(@StringRes error: Int?) {
        this.errorMsg = null
        this.error = error
    }

    constructor(error: String?) {
        this.error = null

        this.errorMsg = error
    }

    constructor(success: LoggedInUserView?) {
        this.errorMsg = null
        this.success = success
    }
}
