package com.lorvinex.auth.data

import com.lorvinex.auth.data.model.LoggedInUser
import com.lorvinex.auth.data.model.LoginRequestResponse

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of the logged in user.
 */

class LoginRepository(private val dataSource: LoginDataSource) {

    // in-memory cache of the loggedInUser object
    var user: LoggedInUser? = null
        /**
         * Only login and finishLogin can change the cached user, and only when they succeed.
         */
        private set

    suspend fun login(server: String, username: String, password: String): Result<LoggedInUser> {
        // handle login
        val result = dataSource.login(server, username, password)

        // A failed login leaves any previously cached user unchanged; it is not cleared.
        if (result is Result.Success) {
            setLoggedInUser(result.data)
        }

        return result
    }

    private fun setLoggedInUser(loggedInUser: LoggedInUser) {
        this.user = loggedInUser
    }

    /**
     * Fetching a passkey request does not touch the cached user.
     */
    suspend fun getLoginPasskeyRequest(server: String) : Result<LoginRequestResponse> {
        return dataSource.getLoginPasskeyRequest(server)
    }

    suspend fun finishLogin(requestId: String, responseJson: String, server: String): Result<LoggedInUser> {
        val result = dataSource.finishLogin(requestId, responseJson, server)

        // The cache is updated only when the passkey login finishes successfully.
        if (result is Result.Success) {
            setLoggedInUser(result.data)
        }

        return result
    }

    suspend fun isPasskeyEnabled(server: String) : Result<Boolean> {
        return dataSource.isPasskeyEnabled(server)
    }
}
