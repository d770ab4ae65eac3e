/*
 * Contract for wrapping a Context with the app's own settings applied.
 */
package com.lorvinex.smartexp

import android.content.Context

interface SettingsManager {
    fun updateSettings(context: Context?): Context?
}
