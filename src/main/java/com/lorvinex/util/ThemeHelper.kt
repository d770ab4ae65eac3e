package com.lorvinex.util

import androidx.appcompat.app.AppCompatDelegate

object ThemeHelper {
    /**
     * Applies a value of the theme preference: "light", "dark", or anything else (e.g. "default")
     * to follow the system setting.
     */
    fun applyTheme(theme: String) {
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                "light" -> AppCompatDelegate.MODE_NIGHT_NO
                "dark" -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }
}
