/*
 * Applies the locale saved in AppPreferences to a Context by building a new configuration-based
 * Context, and also makes that locale the JVM default. A null context passes through unchanged.
 */
package com.lorvinex.smartexp

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList

import com.lorvinex.util.AppPreferences

import java.util.LinkedHashSet
import java.util.Locale

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SettingsManagerImpl : KoinComponent, SettingsManager {
    /**
     * Resolved lazily through Koin on first access, so the AppPreferences binding must be
     * registered before updateSettings runs.
     */
    private val appPrefs by inject<AppPreferences>()

    override fun updateSettings(context: Context?): Context? {
        context?.let {
            val savedLocale = appPrefs.locale
            val locale = Locale(savedLocale)
            // Changes the default for the whole process, not just the returned context.
            Locale.setDefault(locale)
            // Works on a copy so the original context's configuration is left as it was.
            val config = Configuration(context.resources.configuration)
            setLocale(config, locale)
            return context.createConfigurationContext(config) ?: context
        }
        return context
    }

    private fun setLocale(config: Configuration, locale: Locale) {
        // A LinkedHashSet keeps insertion order and drops duplicates, so the saved locale leads
        // and the system list follows. For example, saved "de" with system [en_US, de] gives [de,
        // en_US].
        val localeSet = LinkedHashSet<Locale>()
        localeSet.add(locale)
        val localeList = LocaleList.getDefault()
        for (i in 0 until localeList.size()) {
            val l = localeList[i]
            localeSet.add(l)
        }
        val localeArray = localeSet.toTypedArray()
        config.setLocales(LocaleList(*localeArray))
    }
}
