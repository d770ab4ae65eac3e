package com.lorvinex.util

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.util.Base64
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.lorvinex.confparam.ConfId
import com.lorvinex.confparam.param.ConfParam
import com.lorvinex.smartexp.db.fakedata.FakeConfig
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.ByteArrayOutputStream
import java.security.KeyStore
import java.util.Date
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Settings kept in the default SharedPreferences under the keys the preference screens use, so a
 * value changed on a settings screen is what the code reads. An unset key reads as the default
 * init was given for it. The link state (connector address, current channel) and the accessed
 * device's params are kept in memory only.
 */
object AppPreferences {
    private lateinit var prefs: SharedPreferences
    private val defaults = HashMap<String, Any>()

    fun init(
        context: Context, searchChannel: Int, connectorBtNamePattern: String, loadFullImage: Boolean,
        showPIRGrid: Boolean, traceShowLQI: Boolean, enableDeviceUpgrades: Boolean,
        enableAdvancedConf: Boolean, enableDeveloperConf: Boolean, motesearchPeriod: Int,
        motesearchCount: Int, theme: String, enableImageAutosave: Boolean, jpegQuality: Byte,
        enableDeviceLocationAutosave: Boolean, showSirenWarning: Boolean, showDeviceChannel: Boolean,
        enableServerSync: Boolean, useLocalCert: Boolean, fetchDeviceCertForKex: Boolean
    ) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
        defaults.putAll(mapOf(
            "search_channel" to searchChannel, "connector_bt_name_pattern" to connectorBtNamePattern,
            "load_full_image" to loadFullImage, "show_pir_grid" to showPIRGrid,
            "trace_show_lqi" to traceShowLQI, "enable_device_upgrades" to enableDeviceUpgrades,
            "enable_advanced_conf" to enableAdvancedConf, "enable_developer_conf" to enableDeveloperConf,
            "motesearch_period" to motesearchPeriod, "motesearch_count" to motesearchCount,
            "theme" to theme, "enable_image_autosave" to enableImageAutosave,
            "jpeg_quality" to jpegQuality.toInt(), "enable_location_autosave" to enableDeviceLocationAutosave,
            "show_siren_warning" to showSirenWarning, "show_device_channel" to showDeviceChannel,
            "enable_server_sync" to enableServerSync, "use_local_cert" to useLocalCert,
            "fetch_device_cert_for_kex" to fetchDeviceCertForKex
        ))
    }

    /**
     * Reads the stored value of key, else default, else the init default. Writing null removes
     * the key.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> pref(key: String, default: T? = null) = object : ReadWriteProperty<Any?, T> {
        override fun getValue(thisRef: Any?, property: KProperty<*>): T =
            (prefs.all[key] ?: default ?: defaults[key]) as T

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) = prefs.edit {
            when (value) {
                null -> remove(key)
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                else -> putString(key, value.toString())
            }
        }
    }

    /** -1 means all channels. */
    var searchChannel: Int by pref("search_channel")
    var currentChannel = 0
    /** 0 until the connector has answered, which accepts a reply from any source. */
    var connectorAddress = 0
    /** Stored as an Int by HexEditPreference; 0xFFFE is the highest address the editor accepts. */
    val myAddress: Int by pref("my_addr", 0xFFFE)
    val connectorBtNamePattern: String by pref("connector_bt_name_pattern")
    var dsecCertName: String? by pref("dsec_cert_name")
    var deviceCert: String? by pref("device_cert")
    var rootKeyCount: Int by pref("root_key_count", 0)
    // Kotlin callers also use the call form getSyncServer(), so the getter takes another JVM name.
    @get:JvmName("syncServerValue")
    var syncServer: String? by pref("sync_server")
    fun getSyncServer(): String? = syncServer
    var syncUser: String? by pref("sync_user")
    var encryptedCookies: String? by pref("encrypted_cookies")
    val loadFullImage: Boolean by pref("load_full_image")
    val showPIRGrid: Boolean by pref("show_pir_grid")
    val traceShowLQI: Boolean by pref("trace_show_lqi")
    val enableDeviceUpgrades: Boolean by pref("enable_device_upgrades")
    val enableAdvancedConf: Boolean by pref("enable_advanced_conf")
    var enableDeveloperConf: Boolean by pref("enable_developer_conf")
    val motesearchPeriod: Int by pref("motesearch_period")
    val motesearchCount: Int by pref("motesearch_count")
    val theme: String by pref("theme")
    var enableImageAutosave: Boolean by pref("enable_image_autosave")
    val jpegQuality: Byte get() = prefs.getInt("jpeg_quality", defaults["jpeg_quality"] as Int).toByte()
    val enableDeviceLocationAutosave: Boolean by pref("enable_location_autosave")
    val showSirenWarning: Boolean by pref("show_siren_warning")
    val showDeviceChannel: Boolean by pref("show_device_channel")
    val enableServerSync: Boolean by pref("enable_server_sync")
    val useLocalCert: Boolean by pref("use_local_cert")
    val enableCertUpload: Boolean by pref("enable_cert_upload", true)
    var showCertUploadLog: Boolean by pref("show_cert_upload_log", false)
    var certUploadLogLevel: Int by pref("cert_upload_log_level", 2)
    val locale: String by pref("locale", "en")

    /** The node key set, stored as Base64 under the key the activity listens for. */
    var dsecCert: ByteArray?
        get() = prefs.getString("dsec_cert", null)?.let { Base64.decode(it, Base64.NO_WRAP) }
        set(value) = prefs.edit { putString("dsec_cert", value?.let { Base64.encodeToString(it, Base64.NO_WRAP) }) }

    var imageAutosaveDirUri: Uri?
        get() = prefs.getString("image_autosave_dir_uri", null)?.let(Uri::parse)
        set(value) = prefs.edit { putString("image_autosave_dir_uri", value?.toString()) }

    var installDate: Date?
        get() = prefs.getLong("install_date", 0L).takeIf { it != 0L }?.let(::Date)
        set(value) = prefs.edit { if (value == null) remove("install_date") else putLong("install_date", value.time) }

    /** The accessed device's params; kept until the next device is accessed. */
    var deviceConfigParams: List<ConfParam> = emptyList()

    private val paramConstsAdapter: JsonAdapter<List<ConfId.ParamConst>> = Moshi.Builder().build()
        .adapter(Types.newParameterizedType(List::class.java, ConfId.ParamConst::class.java))
    private var paramConstsById: Map<Long, ConfId.ParamConst>? = null

    /** The param descriptions the server sent; stored as JSON. */
    var configParams: List<ConfId.ParamConst>
        get() = prefs.getString("config_params", null)?.let { paramConstsAdapter.fromJson(it) } ?: emptyList()
        set(value) {
            prefs.edit { putString("config_params", paramConstsAdapter.toJson(value)) }
            paramConstsById = null
        }

    /**
     * The server's description of a param, else the built-in one; null for ids neither knows.
     */
    fun getConfigParam(id: Long): ConfId.ParamConst? =
        (paramConstsById ?: (FakeConfig.fakeData + configParams).associateBy { it.value }
            .also { paramConstsById = it })[id]

    /** The server certificates the user chose to trust, stored as a Base64 keystore. */
    fun setServerCertKeystore(keyStore: KeyStore?) = prefs.edit {
        putString("server_cert_keystore", keyStore?.let { ks ->
            val out = ByteArrayOutputStream().also { ks.store(it, CharArray(0)) }
            Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
        })
    }

    /** Removes every stored setting, so each one reads as its default again. */
    fun clear() {
        prefs.edit().clear().apply()
        paramConstsById = null
    }
}
