/*
 * Keeps OkHttp cookies in memory, grouped by request host, and writes the whole store as JSON to
 * AppPreferences.encryptedCookies after every change. The constructor reads that JSON back and
 * drops cookies that are expired or cannot be rebuilt. saveFromResponse, loadForRequest and
 * clearAllCookies then edit the map and rewrite the snapshot. The public methods are synchronized
 * because the per-host lists inside the concurrent map are plain mutable lists.
 */
package com.lorvinex.auth

import com.lorvinex.server.api.webui.token.TokenParser
import com.lorvinex.util.AppPreferences
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import timber.log.Timber
import java.util.concurrent.ConcurrentHashMap

class SecureCookieJar(
    private val appPrefs: AppPreferences,
    private val moshi: Moshi,
    private val tokenParser: TokenParser
) : CookieJar {

    private fun log(): Timber.Tree = Timber.tag("SCJ|AUTH")

    // In-memory cookie store: host -> list of cookies
    private val cookieStore = ConcurrentHashMap<String, MutableList<Cookie>>()

    // Serializable data class for cookie storage
    data class SerializableCookie(
        val name: String,
        val value: String,
        val expiresAt: Long,
        val domain: String,
        val path: String,
        val secure: Boolean,
        val httpOnly: Boolean,
        val hostOnly: Boolean
    )

    /**
     * Kotlin runs initializers in textual order, so this block must stay below the cookieStore
     * declaration or loading would find no map.
     */
    init {
        loadCookiesFromStorage()
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val host = url.host
        log().d("SecureCookieJar: Saving ${cookies.size} cookies for host: $host")

        // This leaves an entry for the host even when every incoming cookie is expired; the empty
        // list is persisted but skipped on load.
        val hostCookies = cookieStore.getOrPut(host) { mutableListOf() }

        // Remove old cookies with same name
        cookies.forEach { cookie ->
            hostCookies.removeAll { it.name == cookie.name }

            // Add new cookie if not expired
            if (cookie.expiresAt > System.currentTimeMillis()) {
                // Only unexpired cookies reach this line, so an expired Set-Cookie such as
                // Max-Age=0 just deletes the stored cookie of that name. Matching ignores path and
                // domain.
                hostCookies.add(cookie)
                log().d("SecureCookieJar: Saved cookie: ${cookie.name} (expires: ${cookie.expiresAt})")
            }
        }

        // Persist to encrypted storage
        persistCookiesToStorage()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val host = url.host
        val cookies = cookieStore[host] ?: return emptyList()

        // Filter out expired cookies
        val now = System.currentTimeMillis()
        // filter builds a new list, so the caller never holds the list kept in the store.
        val validCookies = cookies.filter { it.expiresAt > now }

        // Update store if cookies were removed
        if (validCookies.size != cookies.size) {
            // Expired cookies are pruned lazily here, so a plain request can trigger a storage
            // write.
            cookieStore[host] = validCookies.toMutableList()
            persistCookiesToStorage()
        }

        log().d("SecureCookieJar: Loading ${validCookies.size} cookies for host: $host")
        return validCookies
    }

    @Synchronized
    fun clearAllCookies() {
        log().d("SecureCookieJar: Clearing all cookies")
        cookieStore.clear()
        // persistCookiesToStorage then overwrites this null with the JSON of the now empty map.
        appPrefs.encryptedCookies = null
        persistCookiesToStorage()
    }

    private fun persistCookiesToStorage() {
        try {
            // The whole map is serialized, not just the changed host; a failure is only logged,
            // leaving memory and storage out of step.
            val serializableMap = cookieStore.mapValues { (_, cookies) ->
                cookies.map { toSerializable(it) }
            }

            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Types.newParameterizedType(List::class.java, SerializableCookie::class.java)
            )
            val json = moshi.adapter<Map<String, List<SerializableCookie>>>(type).toJson(serializableMap)
            appPrefs.encryptedCookies = json

            log().d("SecureCookieJar: Persisted cookies to encrypted storage")
        } catch (e: Exception) {
            log().e(e, "SecureCookieJar: Failed to persist cookies")
        }
    }

    private fun loadCookiesFromStorage() {
        try {
            val json = appPrefs.encryptedCookies ?: return

            val type = Types.newParameterizedType(
                Map::class.java,
                String::class.java,
                Types.newParameterizedType(List::class.java, SerializableCookie::class.java)
            )
            val serializableMap = moshi.adapter<Map<String, List<SerializableCookie>>>(type).fromJson(json)

            if (serializableMap != null) {
                val now = System.currentTimeMillis()
                // A host whose cookies are all expired or unbuildable gets no entry in the store.
                serializableMap.forEach { (host, cookies) ->
                    val validCookies = cookies.mapNotNull { toCookie(it) }
                        .filter { it.expiresAt > now }
                        .toMutableList()

                    // Log parsed token of each loaded cookie
                    validCookies.forEach { cookie ->
                        val parsedToken = tokenParser.parseToken(cookie.value)
                        log().d("SecureCookieJar: Loaded cookie: ${cookie.name} " +
                                "(expires: ${cookie.expiresAt}, token expires: $parsedToken)")
                    }

                    if (validCookies.isNotEmpty()) {
                        cookieStore[host] = validCookies
                    }
                }
                log().d("SecureCookieJar: Loaded cookies from encrypted storage for ${cookieStore.size} hosts")
            }
        } catch (e: Exception) {
            log().e(e, "SecureCookieJar: Failed to load cookies from storage")
        }
    }

    private fun toSerializable(cookie: Cookie): SerializableCookie {
        return SerializableCookie(
            name = cookie.name,
            value = cookie.value,
            expiresAt = cookie.expiresAt,
            domain = cookie.domain,
            path = cookie.path,
            secure = cookie.secure,
            httpOnly = cookie.httpOnly,
            hostOnly = cookie.hostOnly
        )
    }

    private fun toCookie(serializable: SerializableCookie): Cookie? {
        // build throws when name or value is missing, and domain throws on an invalid domain;
        // returning null lets mapNotNull skip just this cookie.
        return try {
            val builder = Cookie.Builder()
                .name(serializable.name)
                .value(serializable.value)
                .expiresAt(serializable.expiresAt)
                .path(serializable.path)

            // The builder records hostOnly through which domain method is called, so this choice
            // restores the flag.
            if (serializable.hostOnly) {
                builder.hostOnlyDomain(serializable.domain)
            } else {
                builder.domain(serializable.domain)
            }

            if (serializable.secure) {
                builder.secure()
            }

            if (serializable.httpOnly) {
                builder.httpOnly()
            }

            builder.build()
        } catch (e: Exception) {
            log().e(e, "SecureCookieJar: Failed to deserialize cookie: ${serializable.name}")
            null
        }
    }
}
