package com.lorvinex.auth.ui.login

import androidx.annotation.StringRes

/**
 * Data validation state of the login form.
 */
data class LoginFormState(
        @StringRes val serverError: Int? = null,
        @StringRes val usernameError: Int? = null,
        @StringRes val passwordError: Int? = null,
        val isDataValid: Boolean = false
)
