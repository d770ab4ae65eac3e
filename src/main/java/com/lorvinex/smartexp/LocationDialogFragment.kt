/*
 * Shows a non-cancelable alert for one of three location problems and keeps at most one such
 * dialog at a time through a static reference that show sets and dismiss clears. SERVICE opens the
 * system location-source settings, PERMISSION opens this app's details screen through
 * openLocationSettings, and RATIONALE hands off to SmartApp.requirePermissions. The type travels
 * in the fragment arguments, and onCreateDialog picks the branch from it each time the dialog is
 * built.
 */
package com.lorvinex.smartexp

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlin.jvm.JvmStatic
import timber.log.Timber

/**
 * The fragment manager uses the public no-argument constructor when re-creating the dialog; the
 * private one only stores the type.
 */
class LocationDialogFragment() : DialogFragment() {

    private constructor(type: Type) : this() {
        arguments = bundleOf(TYPE to type)
    }

    /** Kept in the arguments, so a dialog the system re-creates has it too. */
    val type get() = requireArguments().getSerializable(TYPE) as Type

    enum class Type {
        PERMISSION, SERVICE, RATIONALE
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val activity = requireActivity() as SmartexpActivity
        // RATIONALE has no branch of its own and is handled by the final return below.
        if (type == Type.SERVICE) {
            return AlertDialog.Builder(activity)
                .setTitle(R.string.location_service_error_title)
                .setMessage(
                    String.format(
                        getText(R.string.location_service_error_message).toString(),
                        getText(R.string.title_activity_smartexp)
                    )
                )
                .setIcon(R.drawable.ic_error_red_24dp)
                .setPositiveButton(R.string.settings) { _, _ ->
                    val intent = Intent()
                    // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task rather
                    // than on this activity's back stack.
                    intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    dismiss()
                }
                .create()
        }
        else if (type == Type.PERMISSION) {
            return AlertDialog.Builder(activity)
                .setTitle(R.string.location_permission_error_title)
                .setMessage(
                    String.format(
                        getText(R.string.location_permission_error_message).toString(),
                        getText(R.string.title_activity_smartexp)
                    )
                )
                .setIcon(R.drawable.ic_error_red_24dp)
                .setPositiveButton(R.string.settings) { _, _ ->
                    openLocationSettings(activity)
                    dismiss()
                }
                .create()
        }
        return AlertDialog.Builder(activity)
            .setTitle(R.string.location_permission_error_title)
            .setMessage(
                String.format(
                    getText(R.string.location_permission_error_message).toString(),
                    getText(R.string.title_activity_smartexp)
                )
            )
            .setIcon(R.drawable.ic_error_red_24dp)
            .setPositiveButton(R.string.enable) { _, _ ->
                dismiss()
                // The dialog is dismissed before the permission request, so currentDialog is
                // already null if the request leads to another show.
                SmartApp.requirePermissions(SmartApp.Permission.LOCATION, activity)
            }
            .create()
    }

    override fun dismiss() {
        super.dismiss()
        Companion.currentDialog = null
    }

    /**
     * Opens the app-details settings for the host activity's own package. If no activity handles
     * that intent, the error is logged and a snackbar is shown instead of the exception escaping.
     */
    private fun openLocationSettings(activity: SmartexpActivity) {
        try {
            val intent = Intent()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.data = Uri.fromParts("package", activity.packageName, null)
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Timber.e(e)
            activity.showSnackbar("Unable to open settings, please enable location permission manually")
        }
    }

    companion object {
        private var currentDialog: LocationDialogFragment? = null
        private const val TYPE = "type"

        /**
         * Show location permission dialog fragment and return it
         * New instance will be created only if there were no previous instance.
         */
        @JvmStatic
        fun show(fragmentManager: FragmentManager, type: Type): LocationDialogFragment? {
            // A call made while a dialog is recorded returns that dialog unchanged, so a SERVICE
            // request made while a PERMISSION dialog is up shows nothing new. The tag carries the
            // type, for example location_dialog_SERVICE.
            if (currentDialog == null) {
                currentDialog = LocationDialogFragment(type)
                currentDialog?.isCancelable = false
                currentDialog?.show(fragmentManager, "location_dialog_$type")
            }
            return currentDialog
        }
    }

}
