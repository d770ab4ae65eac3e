/*
 * Shows a dialog where the user picks an .nks certificate through the system content picker. When
 * the user confirms, it stores the file's bytes and name in app preferences and asks the
 * communication layer to refresh. The binding b, the chosen fileUri and the two alpha levels are
 * shared by view binding, the picker callback and onDialogClosed. Storage permission gates both
 * browsing and saving. An event bus subscription, active only between onStart and onStop, keeps
 * that gate current.
 */
package com.lorvinex.smartexp.prefs

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import androidx.preference.PreferenceDialogFragmentCompat

import com.lorvinex.communication.Communication
import com.lorvinex.event.StoragePermissionEvent
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.databinding.DsecCertBinding
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.FileUtils
import com.lorvinex.util.Utility

import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject

import timber.log.Timber

class DSecCertPreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {
    companion object {

        /**
         * Puts the preference key under "key", the argument the base preference dialog fragment
         * reads to find its preference.
         */
        fun newInstance(key: String): DSecCertPreferenceDialogFragmentCompat {
            val fragment = DSecCertPreferenceDialogFragmentCompat()
            val args = Bundle(1)
            args.putString("key", key)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * This runs as a property initializer, so registration happens when the fragment is
     * constructed, as the Activity Result API requires. An accepted file shows its name at high
     * emphasis and its URI is kept; anything else resets the label and clears the URI.
     */
    private val getContent = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val nm = FileUtils.getExtension(uri, requireContext().applicationContext)
            val nn = FileUtils.getName(uri, requireContext().applicationContext)
            // only named .nks certificate files are accepted
            if (nm?.lowercase() == "nks" && !nn.isNullOrEmpty()) {
                TextViewCompat.setTextAppearance(b.dsecCertFileText, R.style.TextAppearance_AppTheme_Body1_Thin)
                b.dsecCertFileText.text = nn
                b.dsecCertFileText.alpha = alphaEmphasisHigh
                fileUri = uri
            } else {
                TextViewCompat.setTextAppearance(b.dsecCertFileText, R.style.TextAppearance_AppTheme_Body1_Thin_Italics)
                b.dsecCertFileText.setText(R.string.no_file_chosen)
                b.dsecCertFileText.alpha = alphaEmphasisDisabled
                fileUri = null
                // The toast appears only for a wrong extension, so an .nks file whose name cannot
                // be read is rejected without a message.
                if (nm?.lowercase() != "nks") {
                    Toast.makeText(requireContext(), R.string.preference_dsec_cert_wrong_file, Toast.LENGTH_LONG).show()
                }
            }
        } else
            Timber.e("dsec cert file browse result data NULL")
    }

    private val appPrefs by inject<AppPreferences>()

    /**
     * Assigned in onCreateDialogView, before binding, the picker callback or onDialogClosed use
     * it.
     */
    private lateinit var b: DsecCertBinding

    private var fileUri: Uri? = null
    /**
     * Both alphas stay 0f until onBindDialogView reads them. The picker can only start after that,
     * because the browse listener is attached there.
     */
    private var alphaEmphasisDisabled = 0f
    private var alphaEmphasisHigh = 0f

    override fun onStart() {
        super.onStart()
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateDialogView(context: Context): View {
        b = DsecCertBinding.inflate(LayoutInflater.from(context))
        return b.root
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        val value = TypedValue()

        requireContext().resources.getValue(R.dimen.alpha_emphasis_disabled, value, true)
        alphaEmphasisDisabled = value.float

        requireContext().resources.getValue(R.dimen.alpha_emphasis_high, value, true)
        alphaEmphasisHigh = value.float

        // The enabled state doubles as the permission flag that onDialogClosed checks before
        // saving.
        b.dsecCertFileText.isEnabled = SmartApp.requirePermissions(SmartApp.Permission.STORAGE, requireActivity())

        val dsecCertFileName = appPrefs.dsecCertName

        if (dsecCertFileName != null) {
            TextViewCompat.setTextAppearance(b.dsecCertFileText, R.style.TextAppearance_AppTheme_Body1_Thin)
            b.dsecCertFileText.text = dsecCertFileName
            b.dsecCertFileText.alpha = alphaEmphasisHigh
        } else {
            TextViewCompat.setTextAppearance(b.dsecCertFileText, R.style.TextAppearance_AppTheme_Body1_Thin_Italics)
            b.dsecCertFileText.setText(R.string.no_file_chosen)
            b.dsecCertFileText.alpha = alphaEmphasisDisabled
        }

        b.dsecCertFileBrowse.setOnClickListener(browseClicked)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (!positiveResult)
            return

        // Without storage permission, confirming changes nothing.
        if (!b.dsecCertFileText.isEnabled)
            return

        // With no file chosen the stored certificate is kept as well.
        if (fileUri == null)
            return

        var data: ByteArray? = null

        // If reading fails, data stays null, so the name and the certificate below are both set to
        // null and the stored certificate is cleared.
        try {
            data = Utility.getBytesFromUri(fileUri, requireContext().applicationContext)
        } catch (e: IOException) {
            Toast.makeText(requireContext(), R.string.preference_dsec_cert_load_failed, Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }

        if (data != null)
            appPrefs.dsecCertName = FileUtils.getName(fileUri, requireContext().applicationContext)
        else
            appPrefs.dsecCertName = null

        appPrefs.dsecCert = data

        // Gets a Communication instance keyed by this class's canonical name, asks it to refresh
        // if one came back, then releases it under the same key.
        val c = Communication.getInstance(javaClass.canonicalName)
        c?.refreshDSec()
        Communication.releaseInstance(javaClass.canonicalName)
    }

    /**
     * Delivered on the main thread, so the view is updated directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoragePermissionEvent(evt: StoragePermissionEvent) {
        b.dsecCertFileText.isEnabled = evt.granted
    }

    /**
     * Permission is checked again on every click. The picker accepts any binary file, and the .nks
     * check happens in the result callback.
     */
    private val browseClicked = View.OnClickListener { v ->
        if (SmartApp.requirePermissions(SmartApp.Permission.STORAGE, requireActivity())) {
            try {
                getContent.launch("application/octet-stream")
            } catch (e: ActivityNotFoundException) {
                SmartApp.instance().activity?.showSnackbar(v, R.string.no_pick_file_intent_handler)
                Timber.e("no handler for \"android.intent.action.OPEN_DOCUMENT\"")
            }
        } else
            Timber.e("no storage permission")
    }
}
