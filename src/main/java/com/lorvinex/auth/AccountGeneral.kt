package com.lorvinex.auth

import com.lorvinex.smartexp.R

/**
 * Provides access to a small number of account fields such as account type.
 */
object AccountGeneral {
    /** Account type id  */
    @JvmField
    val ACCOUNT_TYPE = R.string.app_account_type

    /** Authtoken type  */
    const val AUTHTOKEN_TYPE_FULL_ACCESS: String = "Full access"

    /** Account name  */
    const val KEY_USER_NAME: String = "web_server_user_name"
    /**
     * Key for the web server address, stored next to KEY_USER_NAME.
     */
    const val KEY_SERVER: String = "web_server_address"

}
