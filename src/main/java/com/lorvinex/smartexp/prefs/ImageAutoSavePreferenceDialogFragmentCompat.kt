/*
 * Lets the user pick a folder through the system document-tree picker and turn image auto-save on
 * or off, writing both to AppPreferences only when the dialog is confirmed. While the dialog is
 * open, the chosen folder lives in treeUri and the on-screen state lives in binding. The picker
 * callback, the clear button and onBindDialogView each set the same three things together: the
 * directory text's style and alpha, the checkbox, and treeUri. onCreateDialogView must run before
 * onBindDialogView and before any click handler, since they all use binding. While started, the
 * fragment listens on EventBus for storage permission changes, which enable or disable the
 * directory text, and onDialogClosed checks that enabled flag to decide whether anything is saved.
 */
package com.lorvinex.smartexp.prefs

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.CompoundButton
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.TextViewCompat
import androidx.documentfile.provider.DocumentFile
import androidx.preference.PreferenceDialogFragmentCompat
import com.lorvinex.event.StoragePermissionEvent
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.databinding.ImageAutosaveBinding
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.FileUtils
import java.io.File
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.koin.android.ext.android.inject
import timber.log.Timber

class ImageAutoSavePreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat(),
    CompoundButton.OnCheckedChangeListener {

    private val appPrefs: AppPreferences by inject()

    private var treeUri: Uri? = null

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment is created; the callback ignores a cancelled pick (null uri)
     * and leaves the current choice as it is.
     */
    private val getDocumentTree: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri: Uri? ->
            if (uri != null) {
                // A null DocumentFile means no tree could be built from the uri, so the else
                // branch falls back to the no-directory state and disables the checkbox.
                val documentFile = DocumentFile.fromTreeUri(requireContext().applicationContext, uri)
                if (documentFile != null) {
                    var path = FileUtils.getFullPathFromUri(uri, requireContext().applicationContext)
                    // When the resolved path is only the separator, e.g. "/", the tree's display
                    // name is shown instead.
                    if (File.separator == path) {
                        path = documentFile.name
                    }

                    TextViewCompat.setTextAppearance(binding.imageAutosaveDirText, R.style.TextAppearance_AppTheme_Body1_Thin)
                    binding.imageAutosaveDirText.text = path
                    binding.imageAutosaveDirText.alpha = alphaEmphasisHigh
                    binding.enableImageAutosaveCheck.isEnabled = true
                    // Kept only in memory; onDialogClosed persists it after checking the folder
                    // again.
                    treeUri = uri
                } else {
                    TextViewCompat.setTextAppearance(
                        binding.imageAutosaveDirText,
                        R.style.TextAppearance_AppTheme_Body1_Thin_Italics
                    )
                    binding.imageAutosaveDirText.setText(R.string.no_directory_chosen)
                    binding.imageAutosaveDirText.alpha = alphaEmphasisDisabled
                    binding.enableImageAutosaveCheck.isChecked = false
                    binding.enableImageAutosaveCheck.isEnabled = false
                    treeUri = null
                }
            }
        }

    /**
     * Opens the picker only when SmartApp.requirePermissions returns true for storage; otherwise
     * the click does nothing here.
     */
    private val browseClicked = View.OnClickListener {
        if (SmartApp.requirePermissions(SmartApp.Permission.STORAGE, requireActivity())) {
            try {
                // A null input gives the picker no starting folder.
                getDocumentTree.launch(null)
            } catch (e: ActivityNotFoundException) {
                // Thrown when no installed app handles the open-document-tree action; the user is
                // told through the app's snackbar.
                SmartApp.instance().activity?.showSnackbar(R.string.no_pick_file_intent_handler)
                Timber.e("no handler for \"${Intent.ACTION_OPEN_DOCUMENT_TREE}\"")
            }
        }
    }

    /**
     * Resets to the no-directory state without touching preferences; confirming the dialog
     * afterwards clears both stored values, and no snackbar is shown because treeUri is null.
     */
    private val clearClicked = View.OnClickListener {
        TextViewCompat.setTextAppearance(
            binding.imageAutosaveDirText,
            R.style.TextAppearance_AppTheme_Body1_Thin_Italics
        )
        binding.imageAutosaveDirText.setText(R.string.no_directory_chosen)
        binding.imageAutosaveDirText.alpha = alphaEmphasisDisabled
        binding.enableImageAutosaveCheck.isChecked = false
        binding.enableImageAutosaveCheck.isEnabled = false
        treeUri = null
    }

    /**
     * Both alphas stay 0 until onBindDialogView reads them from dimension resources.
     */
    private var alphaEmphasisDisabled = 0f
    private var alphaEmphasisHigh = 0f
    private lateinit var binding: ImageAutosaveBinding

    override fun onStart() {
        super.onStart()
        // Paired with unregister in onStop, so permission events reach the dialog only while it is
        // started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateDialogView(context: Context): View {
        // Sets the lateinit binding that every other member of the dialog reads.
        binding = ImageAutosaveBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)

        // One TypedValue is reused for both reads; each getValue overwrites it, so each float is
        // copied out before the next call.
        TypedValue().also { typedValue ->
            requireContext().resources.getValue(R.dimen.alpha_emphasis_disabled, typedValue, true)
            alphaEmphasisDisabled = typedValue.float

            requireContext().resources.getValue(R.dimen.alpha_emphasis_high, typedValue, true)
            alphaEmphasisHigh = typedValue.float
        }

        // Without storage permission the checkbox is disabled and unchecked, whatever the stored
        // setting is.
        if (SmartApp.requirePermissions(SmartApp.Permission.STORAGE, requireActivity())) {
            binding.imageAutosaveDirText.isEnabled = true
            binding.enableImageAutosaveCheck.isEnabled = true
            binding.enableImageAutosaveCheck.isChecked = appPrefs.enableImageAutosave
        } else {
            binding.imageAutosaveDirText.isEnabled = false
            binding.enableImageAutosaveCheck.isEnabled = false
            binding.enableImageAutosaveCheck.isChecked = false
        }

        // Restoring the stored uri into treeUri lets the user confirm the dialog without browsing
        // again and keep the same folder; the checkbox's enabled state is left as the permission
        // check above set it.
        val dirUri = appPrefs.imageAutosaveDirUri
        if (dirUri != null) {
            // set storage path text
            treeUri = dirUri

            var path = FileUtils.getFullPathFromUri(dirUri, requireContext().applicationContext)
            if (File.separator == path) {
                path = DocumentFile.fromTreeUri(requireContext().applicationContext, dirUri)?.name
            }

            TextViewCompat.setTextAppearance(binding.imageAutosaveDirText, R.style.TextAppearance_AppTheme_Body1_Thin)
            binding.imageAutosaveDirText.text = path
            binding.imageAutosaveDirText.alpha = alphaEmphasisHigh
        } else {
            TextViewCompat.setTextAppearance(
                binding.imageAutosaveDirText,
                R.style.TextAppearance_AppTheme_Body1_Thin_Italics
            )
            binding.imageAutosaveDirText.setText(R.string.no_directory_chosen)
            binding.imageAutosaveDirText.alpha = alphaEmphasisDisabled

            // With no stored folder, the checkbox cannot be turned on until a folder is picked.
            binding.enableImageAutosaveCheck.isEnabled = false
            binding.enableImageAutosaveCheck.isChecked = false
        }

        binding.imageAutosaveDirBrowse.setOnClickListener(browseClicked)
        binding.imageAutosaveClear.setOnClickListener(clearClicked)
        binding.enableImageAutosaveCheck.setOnCheckedChangeListener(this)
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            // When the directory text is disabled (no storage permission), nothing is written and
            // the stored settings stay as they were.
            if (binding.imageAutosaveDirText.isEnabled) {
                val documentFile = treeUri?.let { uri ->
                    DocumentFile.fromTreeUri(requireContext().applicationContext, uri)
                }

                // The folder is checked again on confirm: it must exist, be a directory and be
                // writable; otherwise auto-save is turned off and the folder forgotten.
                if (documentFile != null
                    && documentFile.run { exists() && isDirectory && canWrite() }
                ) {
                    appPrefs.enableImageAutosave = binding.enableImageAutosaveCheck.isChecked
                    appPrefs.imageAutosaveDirUri = treeUri
                } else {
                    appPrefs.enableImageAutosave = false
                    appPrefs.imageAutosaveDirUri = null
                    // The snackbar appears only when a folder was chosen but failed the checks,
                    // not after an explicit clear.
                    if (treeUri != null) {
                        SmartApp.instance().activity?.showSnackbar(R.string.illegal_dir)
                    }
                }
            }
        }
    }

    /**
     * Undoes any change when the permission check fails; setting isChecked to false calls this
     * listener again with false.
     */
    override fun onCheckedChanged(compoundButton: CompoundButton, isChecked: Boolean) {
        if (!SmartApp.requirePermissions(SmartApp.Permission.STORAGE, requireActivity())) {
            compoundButton.isChecked = false
        }
    }

    /**
     * Delivered on the main thread, so the view can be updated directly; the enabled flag set here
     * is what onDialogClosed tests.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onStoragePermissionEvent(evt: StoragePermissionEvent) {
        binding.imageAutosaveDirText.isEnabled = evt.granted
    }

    companion object {
        /**
         * Stores the preference key under ARG_KEY, which PreferenceDialogFragmentCompat reads to
         * find the preference this dialog edits.
         */
        fun newInstance(key: String?): ImageAutoSavePreferenceDialogFragmentCompat {
            val fragment = ImageAutoSavePreferenceDialogFragmentCompat()
            val b = Bundle(1)
            b.putString(ARG_KEY, key)
            fragment.arguments = b
            return fragment
        }
    }
}
