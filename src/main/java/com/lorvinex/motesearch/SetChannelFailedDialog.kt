/*
 * Shows a dialog that cannot be dismissed, reporting that setting the channel failed and offering
 * retry and close buttons. The host activity must implement SetChannelFailedDialogListener,
 * because onAttach casts the context to it and each button passes the click to that listener
 * together with this fragment. onCreateDialog also casts the activity to SmartexpActivity.
 */
package com.lorvinex.motesearch

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartexpActivity
import timber.log.Timber

class SetChannelFailedDialog: DialogFragment() {
    init {
        // With cancelable off, the back key and taps outside do not close the dialog, so the user
        // has to choose one of the two buttons.
        isCancelable = false
    }

    /**
     * onAttach assigns this before onCreateDialog runs, so the button handlers can use it.
     */
    internal lateinit var listener: SetChannelFailedDialogListener

    interface SetChannelFailedDialogListener {
        fun onDialogPositiveClick(dialog: DialogFragment)
        fun onDialogNegativeClick(dialog: DialogFragment)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // Instantiate the SetChannelFailedDialogListener so we can send events to the host
            listener = context as SetChannelFailedDialogListener
        } catch (e: ClassCastException) {
            // The context doesn't implement the interface, throw exception
            throw ClassCastException((context.toString() +
                    " must implement NoticeDialogListener"))
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return requireActivity().let {
            // Throws ClassCastException if the hosting activity is not a SmartexpActivity.
            AlertDialog.Builder(it as SmartexpActivity)
                .setIcon(R.drawable.ic_error_red_24dp)
                .setTitle(R.string.set_channel_failed)
                .setPositiveButton(R.string.retry) {_, _ ->
                    Timber.d("repeat set channel")
                    listener.onDialogPositiveClick(this)
                }
                .setNegativeButton(R.string.close) { _, _ ->
                    Timber.d("don't repeat set channel, exit")
                    listener.onDialogNegativeClick(this)
                }
                .create()
        }
    }
}
