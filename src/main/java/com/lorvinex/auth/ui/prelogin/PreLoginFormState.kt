/*
 * Immutable pre-login form state: an optional integer server error plus a data-valid flag.
 */
package com.lorvinex.auth.ui.prelogin

data class PreLoginFormState(
    val serverError: Int? = null,
    val isDataValid: Boolean = false
)
