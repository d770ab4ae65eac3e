package com.lorvinex.motesearch

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lorvinex.smartexp.R

class ConnectorBatteryLowDialog(private val batteryPercent: Int) : DialogFragment() {

    /**
     * Back press and outside taps cannot dismiss it; only the OK button can.
     */
    init {
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setTitle(requireActivity().getString(R.string.connector_battery_low)
                .format(batteryPercent))
            .setPositiveButton(R.string.ok) { _, _ -> }
            .create()
    }
}
