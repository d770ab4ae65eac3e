/*
 * A base activity that gives subclasses three Koin-injected helpers and passes its base context
 * through SettingsManager.updateSettings before the activity uses it.
 */
package com.lorvinex.smartexp

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.lorvinex.auth.TokenManager
import com.lorvinex.util.AppPreferences
import org.koin.android.ext.android.inject

open class BaseActivity : AppCompatActivity() {

    protected val settingsManager: SettingsManager
            by inject<SettingsManager>()

    protected val appPrefs: AppPreferences
            by inject<AppPreferences>()

    protected val tokenManager: TokenManager
            by inject<TokenManager>()

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so the lazy inject resolves settingsManager here, which means
        // Koin must already be started.
        super.attachBaseContext(settingsManager.updateSettings(newBase))
    }
}
