/*
 * Shows a non-cancelable alert about the Bluetooth permission in one of two forms, and keeps at
 * most one such dialog through a static reference. Callers go through show, which creates and
 * shows a fragment only when none is recorded. The button handlers call dismiss, which clears that
 * reference so the next show can build a new dialog. The ERROR form opens the system app-details
 * screen, while the RATIONALE form hands off to SmartApp.requirePermissions.
 */
package com.lorvinex.smartexp

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlin.jvm.JvmStatic

/**
 * The fragment manager calls the public no-argument constructor when it re-creates the dialog; the
 * private one only fills the arguments.
 */
class BluetoothPermissionDialogFragment() : DialogFragment() {

    private constructor(type: Type) : this() {
        arguments = bundleOf(TYPE to type)
    }

    /** Kept in the arguments, so a dialog the system re-creates has it too. */
    val type get() = requireArguments().getSerializable(TYPE) as Type

    enum class Type {
        RATIONALE, ERROR
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // This cast throws ClassCastException if the host is not a SmartexpActivity, and the
        // RATIONALE button passes this activity to the permission request.
        val activity = requireActivity() as SmartexpActivity
        return if (type == Type.ERROR) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.bluetooth_permission_error_title)
                .setMessage(
                    String.format(
                        getText(R.string.bluetooth_permission_error_message).toString(),
                        getText(R.string.title_activity_smartexp)
                    )
                )
                .setIcon(R.drawable.ic_error_red_24dp)
                .setPositiveButton(R.string.settings) { _, _ ->
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.data = Uri.fromParts("package", "com.lorvinex.smartexp.reconeyez", null)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    dismiss()
                }
                .create()
        } else {
            AlertDialog.Builder(activity)
                .setTitle(R.string.bluetooth_permission_error_title)
                .setMessage(
                    String.format(
                        getText(R.string.bluetooth_permission_error_message).toString(),
                        getText(R.string.title_activity_smartexp)
                    )
                )
                .setIcon(R.drawable.ic_error_red_24dp)
                .setPositiveButton(R.string.enable) { _, _ ->
                    dismiss()
                    // Dismissing first clears currentDialog before the permission request starts,
                    // so a show triggered by its outcome can build a fresh dialog.
                    SmartApp.requirePermissions(SmartApp.Permission.BLUETOOTH, activity)
                }
                .create()
        }
    }


    override fun dismiss() {
        super.dismiss()
        currentDialog = null
    }

    companion object {
        /**
         * This is shared by all instances: show sets it and only the dismiss override clears it.
         */
        private var currentDialog: BluetoothPermissionDialogFragment? = null
        private const val TYPE = "type"

        /**
         * Show bluetooth permission dialog fragment and return it
         * New instance will be created only if there were no previous instance.
         */
        @JvmStatic
        fun show(fragmentManager: FragmentManager, type: Type): BluetoothPermissionDialogFragment? {
            // If a dialog is already recorded, the requested type is ignored and the existing
            // instance is returned even when its type differs.
            if (currentDialog == null) {
                currentDialog = BluetoothPermissionDialogFragment(type)
                currentDialog?.isCancelable = false
                currentDialog?.show(fragmentManager, "bt_permission_dialog")
            }
            return currentDialog
        }
    }
}
