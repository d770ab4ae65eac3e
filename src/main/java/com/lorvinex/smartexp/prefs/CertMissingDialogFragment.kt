/*
 * Shows an alert with the node_cert_missing message and one OK button, whose empty handler just
 * lets the dialog close on click.
 */
package com.lorvinex.smartexp.prefs

import android.app.Dialog
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lorvinex.smartexp.R

class CertMissingDialogFragment: DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return AlertDialog.Builder(requireActivity())
            .setMessage(R.string.node_cert_missing)
            .setPositiveButton(R.string.ok) { _, _ ->

            }
            .create()
    }
    
}
