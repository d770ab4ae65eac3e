/*
 * Shows a non-cancelable alert that reports the connector's battery percentage, with an OK button
 * that only closes it. The percentage travels in the fragment arguments and is formatted into the
 * title string resource when the dialog is built.
 */
package com.lorvinex.motesearch

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment

import com.lorvinex.smartexp.R

class ConnectorBatteryLowDialog() : DialogFragment() {

    /**
     * Callers use this constructor; the empty one stays so the system can re-create the fragment.
     */
    constructor(batteryPercent: Int) : this() {
        arguments = bundleOf(BATTERY_PERCENT to batteryPercent)
    }

    /** Kept in the arguments, so a dialog the system re-creates has it too. */
    private val batteryPercent get() = requireArguments().getInt(BATTERY_PERCENT)

    init {
        // Back presses and taps outside the dialog do not dismiss it.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle(requireActivity().getString(R.string.connector_battery_low)
                .format(batteryPercent))
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()
    }

    companion object {
        private const val BATTERY_PERCENT = "batteryPercent"
    }
}
