/*
 * Signs users in to a chosen server through its HTTP auth API and turns every outcome into a
 * Result, either Success or Error carrying a string resource or an IOException. Password login is
 * one call, while passkey login takes two: getLoginPasskeyRequest fetches a challenge with a
 * request id and JSON options, and finishLogin sends the authenticator's JSON response back with
 * that same id. isPasskeyEnabled reads the server's system info so callers can decide whether to
 * offer the passkey path. The three auth calls share one failure mapping: status 500 first, then a
 * parsed APIError body, then a status-code lookup, and finally any thrown error wrapped in an
 * IOException. No state is kept between calls apart from the injected appData.
 */
package com.lorvinex.auth.data

import android.annotation.SuppressLint
import com.lorvinex.auth.data.model.CustomPublicKeyCredentialRequestOptions
import com.lorvinex.auth.data.model.FinishAuthenticateApiRequest
import com.lorvinex.auth.data.model.FinishAuthenticateApiRequestBody
import com.lorvinex.auth.data.model.LoggedInUser
import com.lorvinex.auth.data.model.LoginRequestResponse
import com.lorvinex.auth.data.model.StartAuthenticateApiResponse
import com.lorvinex.server.api.webui.v1.model.APIError
import com.lorvinex.server.api.webui.v1.model.AuthenticateApiResponse
import com.lorvinex.server.api.webui.v1.model.SystemInfoResponse
import com.lorvinex.server.api.webui.v1.model.UserLogin
import com.lorvinex.server.api.webui.v1.service.AuthService
import com.lorvinex.smartexp.AppData
import com.lorvinex.smartexp.R
import okhttp3.ResponseBody
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Converter
import retrofit2.Response
import timber.log.Timber
import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
class LoginDataSource : KoinComponent {
    /**
     * Resolved lazily through Koin on first use; it supplies both the per-server Retrofit instance
     * and the Moshi instance used for error logging and passkey JSON.
     */
    private val appData: AppData by inject()

    @SuppressLint("TimberExceptionLogging")
    suspend fun login(
        server: String,
        username: String,
        password: String
    ): Result<LoggedInUser> {
        // A Retrofit instance and service are built on every call for the given server, and each
        // endpoint receives a full URL built from that same server string.
        val retrofit = appData.getRetrofit(server)
        val loginService = retrofit.create(AuthService::class.java)
        try {
            val loggedInUser: LoggedInUser?
            val authResponse: Response<AuthenticateApiResponse> =
                loginService.authenticate("$server/api/v3/auth/login", UserLogin(username, password, true))
            val errorBody = authResponse.errorBody()

            // Status 500 is checked before the error body, so an internal server error is reported
            // without ever parsing its body.
            if (!authResponse.isSuccessful && authResponse.code() == 500) {
                return Result.Error(R.string.error_internal_server_error)
            } else if (!authResponse.isSuccessful && errorBody != null) {
                // Reuses the converter registered on this Retrofit instance, so error bodies are
                // decoded with the same JSON setup as successful responses.
                val errorConverter: Converter<ResponseBody, APIError> =
                    retrofit.responseBodyConverter(
                        APIError::class.java,
                        emptyArray()
                    )

                try {
                    // Precedence is the error field, then any message other than the generic
                    // ERR_LOGIN_FAILED code, then the localized login-failed text; for example a
                    // body of {"message":"ERR_LOGIN_FAILED"} yields error_login_failed, while
                    // {"message":"Account locked"} yields an IOException with "Account locked".
                    val parsedError = errorConverter.convert(errorBody)
                    val moshiErrorAdapter = appData.moshi.adapter(APIError::class.java)
                    Timber.e("error %s", moshiErrorAdapter.toJson(parsedError))

                    // Return error message if present, otherwise return the login failed message
                    return if (parsedError?.error != null) {
                        Result.Error(IOException(parsedError?.error))
                    } else if (parsedError?.message != null && parsedError?.message != "ERR_LOGIN_FAILED") {
                        Result.Error(IOException(parsedError?.message))
                    } else {
                        Result.Error(R.string.error_login_failed)
                    }
                } catch (e: IOException) {
                    // Reached when the error body cannot be decoded; the HTTP status alone then
                    // picks the message, so a 429 becomes error_too_many_requests and an unlisted
                    // code such as 502 becomes error_unknown.
                    Timber.e(e)

                    val errorId = when (authResponse.code()) {
                        400 -> R.string.error_bad_request
                        401 -> R.string.error_login_failed
                        403 -> R.string.error_forbidden
                        404 -> R.string.error_not_found
                        429 -> R.string.error_too_many_requests
                        500 -> R.string.error_internal_server_error
                        504 -> R.string.error_gateway_timeout
                        else -> R.string.error_unknown
                    }

                    return Result.Error(errorId)
                }
            }

            // Reached on success, and also on a failed response that has no error body; in that
            // second case body() is null and the empty-body error is returned.
            val authResult = authResponse.body()
            if (authResult != null) {
                Timber.i("Logged in user ${authResult.user.firstName} ${authResult.user.lastName} ($username) in $server")
                // The token from the response is kept alongside the profile fields so the caller
                // can authenticate later requests.
                loggedInUser = LoggedInUser(
                    authResult.user.firstName,
                    authResult.user.lastName,
                    authResult.user.phone,
                    authResult.user.email,
                    authResult.user.lastLogin,
                    authResult.tokenStr
                )
            } else {
                return Result.Error(R.string.error_empty_body)
            }

            return Result.Success(loggedInUser)
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so coroutine cancellation keeps propagating instead of
            // being turned into an ordinary login error.
            if (throwable is CancellationException) throw throwable
            Timber.e(throwable)

            // Network failures, JSON decoding failures and any other exception end here, with the
            // original throwable kept as the cause.
            return Result.Error(IOException("Error logging in: " + throwable.message, throwable))
        }
    }

    @SuppressLint("TimberExceptionLogging")
    suspend fun getLoginPasskeyRequest(
        server: String
    ): Result<LoginRequestResponse> {
        val retrofit = appData.getRetrofit(server)
        val loginService = retrofit.create(AuthService::class.java)
        try {
            val authResponse: Response<StartAuthenticateApiResponse> =
                loginService.startAuth("$server/api/v3/auth/webauthn/authenticate")
            val errorBody = authResponse.errorBody()

            if (!authResponse.isSuccessful && authResponse.code() == 500) {
                return Result.Error(R.string.error_internal_server_error)
            } else if (!authResponse.isSuccessful && errorBody != null) {
                val errorConverter: Converter<ResponseBody, APIError> =
                    retrofit.responseBodyConverter(
                        APIError::class.java,
                        emptyArray()
                    )

                try {
                    val parsedError = errorConverter.convert(errorBody)
                    val moshiErrorAdapter = appData.moshi.adapter(APIError::class.java)
                    Timber.e("error %s", moshiErrorAdapter.toJson(parsedError))

                    // Return error message if present, otherwise return the login failed message
                    return if (parsedError?.error != null) {
                        Result.Error(IOException(parsedError?.error))
                    } else if (parsedError?.message != null && parsedError?.message != "ERR_LOGIN_FAILED") {
                        Result.Error(IOException(parsedError?.message))
                    } else {
                        Result.Error(R.string.error_login_failed)
                    }
                } catch (e: IOException) {
                    Timber.e(e)

                    val errorId = when (authResponse.code()) {
                        400 -> R.string.error_bad_request
                        401 -> R.string.error_login_failed
                        403 -> R.string.error_forbidden
                        404 -> R.string.error_not_found
                        429 -> R.string.error_too_many_requests
                        500 -> R.string.error_internal_server_error
                        504 -> R.string.error_gateway_timeout
                        else -> R.string.error_unknown
                    }

                    return Result.Error(errorId)
                }
            }

            val authResult = authResponse.body()
            if (authResult != null) {
                // The adapter for the custom options type is what serializes the edited options
                // into the JSON string handed to the caller.
                val customMoshiAdapter = appData.moshi.adapter(CustomPublicKeyCredentialRequestOptions::class.java)
                // Clear allowCredentials and ask for preferred user verification
                val request = authResult.request.publicKeyCredentialRequestOptions
                // Under WebAuthn an empty allowCredentials list lets the authenticator offer any
                // discoverable credential for the site rather than only the ones the server
                // listed.
                request.allowCredentials = emptyList()
                request.userVerification = "preferred"
                // The request id must be passed back unchanged to finishLogin together with the
                // authenticator's response.
                val response = LoginRequestResponse(
                    authResult.requestId,
                    customMoshiAdapter.toJson(request)
                )
                return Result.Success(response)
            } else {
                return Result.Error(R.string.error_empty_body)
            }
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Timber.e(throwable)

            return Result.Error(IOException("Error starting auth in: " + throwable.message, throwable))
        }
    }

    suspend fun logout() {
    }

    @SuppressLint("TimberExceptionLogging")
    suspend fun finishLogin(
        requestId: String,
        responseJson: String,
        server: String
    ): Result<LoggedInUser> {
        val retrofit = appData.getRetrofit(server)
        val loginService = retrofit.create(AuthService::class.java)
        try {
            val loggedInUser: LoggedInUser?
            val moshiAdapter = appData.moshi.adapter(FinishAuthenticateApiRequestBody::class.java)
            // The authenticator's JSON is decoded here; a literal null makes the non-null
            // assertion throw, and malformed JSON throws as well, and the outer catch turns both
            // into a Result.Error.
            val reqBody = moshiAdapter.fromJson(responseJson)!!

            // The request id ties this response to the challenge issued by getLoginPasskeyRequest.
            val finishAuthRequest = FinishAuthenticateApiRequest(requestId, reqBody, true)
            val authResponse: Response<AuthenticateApiResponse> =
                loginService.finishAuth("$server/api/v3/auth/webauthn/authenticate/finish", finishAuthRequest)
            val errorBody = authResponse.errorBody()

            if (!authResponse.isSuccessful && authResponse.code() == 500) {
                return Result.Error(R.string.error_internal_server_error)
            } else if (!authResponse.isSuccessful && errorBody != null) {
                val errorConverter: Converter<ResponseBody, APIError> =
                    retrofit.responseBodyConverter(
                        APIError::class.java,
                        emptyArray()
                    )

                try {
                    val parsedError = errorConverter.convert(errorBody)
                    val moshiErrorAdapter = appData.moshi.adapter(APIError::class.java)
                    Timber.e("error %s", moshiErrorAdapter.toJson(parsedError))

                    // Return error message if present, otherwise return the login failed message
                    return if (parsedError?.error != null) {
                        Result.Error(IOException(parsedError?.error))
                    } else if (parsedError?.message != null && parsedError?.message != "ERR_LOGIN_FAILED") {
                        Result.Error(IOException(parsedError?.message))
                    } else {
                        Result.Error(R.string.error_login_failed)
                    }
                } catch (e: IOException) {
                    Timber.e(e)

                    val errorId = when (authResponse.code()) {
                        400 -> R.string.error_bad_request
                        401 -> R.string.error_login_failed
                        403 -> R.string.error_forbidden
                        // Unlike the other calls, a 404 here is reported as a missing passkey
                        // rather than a generic not-found.
                        404 -> R.string.error_passkey_not_found
                        429 -> R.string.error_too_many_requests
                        500 -> R.string.error_internal_server_error
                        504 -> R.string.error_gateway_timeout
                        else -> R.string.error_unknown
                    }

                    return Result.Error(errorId)
                }
            }

            val authResult = authResponse.body()
            if (authResult != null) {
                // No username is logged here because the passkey flow never receives one.
                Timber.i("Logged in user ${authResult.user.firstName} ${authResult.user.lastName} in $server")
                loggedInUser = LoggedInUser(
                    authResult.user.firstName,
                    authResult.user.lastName,
                    authResult.user.phone,
                    authResult.user.email,
                    authResult.user.lastLogin,
                    authResult.tokenStr
                )
            } else {
                return Result.Error(R.string.error_empty_body)
            }

            return Result.Success(loggedInUser)
        } catch (throwable: Throwable) {
            if (throwable is CancellationException) throw throwable
            Timber.e(throwable)

            return Result.Error(IOException("Error starting auth in: " + throwable.message, throwable))
        }
    }

    @SuppressLint("TimberExceptionLogging")
    suspend fun isPasskeyEnabled(
        server: String
    ): Result<Boolean> {
        val retrofit = appData.getRetrofit(server)
        val loginService = retrofit.create(AuthService::class.java)
        try {
            val systemInfoResponse: Response<SystemInfoResponse> =
                loginService.getSystemInfo("$server/api/v1/system/info")

            // Unlike the auth calls, no error body is parsed here; any failed status is returned
            // as is.
            if (systemInfoResponse.isSuccessful) {
                val systemInfo = systemInfoResponse.body()
                if (systemInfo !== null) {
                    // Comparing with true treats a missing or null passkey_enabled flag as
                    // disabled.
                    val passKeysEnabled = systemInfo.passkey_enabled == true
                    return Result.Success(passKeysEnabled)
                } else {
                    return Result.Error(R.string.error_empty_body)
                }
            } else {
                return Result.Error(systemInfoResponse.code())
            }
        } catch (throwable: Throwable) {
            // Cancellation is rethrown so only real failures become an error result.
            if (throwable is CancellationException) throw throwable
            Timber.e(throwable)

            return Result.Error(IOException("Error fetching system info: " + throwable.message, throwable))
        }
    }
}
