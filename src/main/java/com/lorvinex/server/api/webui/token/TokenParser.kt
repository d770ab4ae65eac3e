/*
 * Parses a dot-separated token string into a Token plus optional workspace ids. The third part is
 * base64url-decoded, its trailing 64 bytes are dropped, and the rest is read as JSON by the Moshi
 * adapter from appData. An optional fourth part is decoded as a JSON object that carries the
 * workspace ids. Any decoding or parsing failure makes the result null.
 */
package com.lorvinex.server.api.webui.token

import android.util.Base64
import com.lorvinex.server.api.webui.v1.model.Token
import com.lorvinex.smartexp.AppData
import org.json.JSONObject

class TokenParser(
    private val appData: AppData
) {

    data class ParsedToken(
        val token: Token,
        val workspaceId: Long?,
        val workspaceIds: List<Long>,
    ) {
        override fun toString(): String {
            return buildString {
                append("ParsedToken(")
                appendLine()
                appendLine("  workspaceId=$workspaceId")
                appendLine("  workspaceIds=$workspaceIds")
                appendLine("  token=$token")
                append(")")
            }
        }
    }

    fun parseToken(tokenStr: String): ParsedToken? {
        // With limit = 4, any dots after the third stay inside the last part, so "a.b.c.d.e" gives
        // four parts ending in "d.e".
        val payloads = tokenStr.split('.', limit = 4)

        // Two or fewer parts cannot carry the footer in index 2, so no parse is tried.
        if (payloads.size != 3 && payloads.size != 4) {
            return null
        }

        // Exceptions from base64, the size check or JSON parsing become null through getOrNull; a
        // null from Moshi returns null straight from parseToken.
        return runCatching {
            val footerPayload = decodeFooter(payloads[2])
            val token = appData
                .moshi
                .adapter(Token::class.java)
                .fromJson(footerPayload)
                ?: return null

            val (workspaceId, workspaceIds) = if (payloads.size == 4) {
                // workspaceId stays null when the key is absent, and workspaceIds is empty when
                // the key is missing or the array has no elements.
                val json = JSONObject(decodeBase64UrlToString(payloads[3]))

                // Single workspaceId
                val workspaceId = json
                    .takeIf { obj -> obj.has("workspaceId") }
                    ?.optLong("workspaceId")

                // A list of workspaceIds
                val workspaceIds = json
                    .optJSONArray("workspaceIds")
                    ?.let { array -> IntRange(0, array.length() - 1).map(array::getLong) }
                    ?: emptyList()

                Pair(workspaceId, workspaceIds)
            } else {
                // Three-part tokens carry no workspace data.
                Pair(null, emptyList())
            }

            ParsedToken(token, workspaceId, workspaceIds)
        }
            .getOrNull()
    }

    private fun decodeBase64UrlToString(b64: String): String {
        return Base64
            .decode(b64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            .run { String(this, Charsets.UTF_8) }
    }

    private fun decodeFooter(b64: String): String {
        val payload = Base64.decode(b64, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

        // For example, 100 decoded bytes leave the first 36 as the JSON text.
        val size = payload.size - 64 // Drop the trailing 64 bytes

        // A payload of 64 bytes or fewer throws here, which parseToken turns into null.
        require(size > 0) { "Invalid payload size" }

        return payload
            .copyOfRange(0, size)
            .run {
                String(bytes = this, Charsets.UTF_8)
            }
    }
}
