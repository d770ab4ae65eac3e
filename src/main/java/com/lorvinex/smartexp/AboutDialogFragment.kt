/*
 * Shows an About dialog with the app title and installed build version, and logs a screen-view
 * analytics event each time it is opened. Callers go through the companion's show, which logs the
 * event and then attaches a new fragment. Later, onCreateDialog inflates the layout, fills the two
 * text views and wraps the layout in an AlertDialog.
 */
package com.lorvinex.smartexp

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lorvinex.smartexp.databinding.AboutBinding
import com.google.firebase.analytics.FirebaseAnalytics
import kotlin.jvm.JvmStatic

/**
 * Dialog with About information.
 */
class AboutDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun show(fragmentManager: FragmentManager, context: Context) {
            val analytics = FirebaseAnalytics.getInstance(context.applicationContext)
            val args = Bundle()
            args.putString(FirebaseAnalytics.Param.SCREEN_CLASS, AboutDialogFragment::class.java.simpleName)
            args.putString(FirebaseAnalytics.Param.SCREEN_NAME, "about dialog")
            // The event is logged before the dialog is shown, once per call to show.
            analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, args)

            // Each call creates a new fragment instance, registered under the tag "about_dialog".
            AboutDialogFragment()
                .show(fragmentManager, "about_dialog")
        }
    }

    /**
     * Assigned only in onCreateDialog, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var binding: AboutBinding

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        binding = AboutBinding.inflate(LayoutInflater.from(requireContext()))
        binding.aboutAppName.text = getString(R.string.title_activity_smartexp)
        try {
            // Puts the installed package's versionName into the build-version format string; if
            // the package lookup throws NameNotFoundException, the field is left empty.
            binding.aboutAppBuild.text =
                String.format(
                    getText(R.string.app_build_version).toString(),
                    requireContext().applicationContext.packageManager.getPackageInfo(requireContext().applicationContext.packageName, 0).versionName
                )
        } catch (e: PackageManager.NameNotFoundException) {
            // shouldn't happen
            binding.aboutAppBuild.text = ""
        }

        // The inflated layout is the dialog's only content; no title or buttons are set.
        return AlertDialog.Builder(requireActivity())
            .setView(binding.root)
            .create()
    }
}
