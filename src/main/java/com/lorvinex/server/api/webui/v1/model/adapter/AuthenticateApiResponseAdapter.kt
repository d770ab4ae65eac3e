/*
 * Turns the authentication JSON into an AuthenticateApiResponse, then decodes the token string to
 * add a parsed Token and an optional footer. Any failure in that decoding is logged, and the
 * response is still returned with those fields left null. toJson writes back only the user and the
 * token string.
 */
package com.lorvinex.server.api.webui.v1.model.adapter

import android.util.Base64
import com.lorvinex.server.api.webui.v1.model.AuthenticateApiResponse
import com.lorvinex.server.api.webui.v1.model.AuthenticateApiResponseJson
import com.lorvinex.server.api.webui.v1.model.Token
import com.lorvinex.smartexp.AppData
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import timber.log.Timber
import java.io.IOException

class AuthenticateApiResponseAdapter: KoinComponent {

    /**
     * Resolved lazily through Koin on first use, which happens only inside fromJson when a Token
     * is parsed from the payload.
     */
    private val appData by inject<AppData>()

    @FromJson
    fun fromJson(json: AuthenticateApiResponseJson): AuthenticateApiResponse {
        val response = AuthenticateApiResponse(json.user, json.token, null, null)

        val parts = response.tokenStr.split(Regex("\\.")).toTypedArray()
        // Three parts means no footer and four means one. For example, a.b.c splits into 3 parts
        // and a.b.c.d into 4.
        if (parts.size != 3 && parts.size != 4) {
            Timber.e("Incorrect number of token parts: ${parts.size}")
            return response
        }

        try {
            // An invalid Base64 segment throws IllegalArgumentException. It is caught below, which
            // leaves token and footer null.
            val payload = Base64.decode(parts[2], Base64.URL_SAFE or Base64.NO_PADDING)
            val payloadString = String(payload.copyOfRange(0, payload.size - 64)) // Last 64 bytes of payload are signature - skip them
            try {
                response.token = appData.moshi.adapter(Token::class.java).fromJson(payloadString)
            } catch (e: IOException) {
                Timber.e(e)
            }

            if (parts.size == 4){
                response.footer = String(Base64.decode(parts[3], Base64.URL_SAFE or Base64.NO_PADDING).copyOf())
            }

        } catch (e: IllegalArgumentException) {
            Timber.e(e)
        }
        return response
    }

    @ToJson
    fun toJson(response: AuthenticateApiResponse) = AuthenticateApiResponseJson(
        user = response.user,
        token = response.tokenStr
    )
}
