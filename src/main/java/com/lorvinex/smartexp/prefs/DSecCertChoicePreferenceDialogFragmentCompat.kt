/*
 * A preference dialog that lets the user pick a certificate name from a list fetched over the
 * network, then hands the chosen name to the app's current activity. Each time the dialog resumes,
 * loadCertList shows a loading state and requests the root key names. It fills the spinner with a
 * placeholder followed by one option per name, and reselects the name saved in AppPreferences if
 * it is still listed. The binding created in onCreateDialogView is shared with loadCertList, and
 * selectedCertificate is written by onItemSelected and read by onDialogClosed. On an empty list,
 * an HTTP error or an IOException, the stored root key count and certificate name are cleared and
 * a message replaces the spinner.
 */
package com.lorvinex.smartexp.prefs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import androidx.annotation.StringRes
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceDialogFragmentCompat
import com.lorvinex.adapter.SpinAdapter
import com.lorvinex.cert_upload.CertificateOption
import com.lorvinex.server.api.CertificateProvider
import com.lorvinex.server.api.certprovider.CertificateService
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.databinding.DsecCertChoiceBinding
import com.lorvinex.util.AppPreferences
import kotlinx.coroutines.supervisorScope
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.io.IOException

class DSecCertChoicePreferenceDialogFragmentCompat :
    PreferenceDialogFragmentCompat(), OnItemSelectedListener {

    companion object {
        /**
         * The key is stored under "key", the argument name PreferenceDialogFragmentCompat reads to
         * find the preference it edits.
         */
        fun newInstance(key: String?): DialogFragment =
            DSecCertChoicePreferenceDialogFragmentCompat().apply {
                arguments = Bundle(1).apply {
                    putString("key", key)
                }
            }
    }

    private lateinit var binding: DsecCertChoiceBinding
    /**
     * Stays null until a real option (position above 0) is selected; onDialogClosed acts only when
     * it is non-null.
     */
    private var selectedCertificate: CertificateOption? = null

    private val appPrefs: AppPreferences by inject()

    override fun onResume() {
        super.onResume()

        // The block runs only while the lifecycle is at least RESUMED. Because it is launched from
        // onResume, every resume starts a fresh load with a new adapter.
        lifecycleScope.launchWhenResumed {
            loadCertList()
        }
    }

    override fun onCreateDialogView(context: Context): View {
        // Must run before onBindDialogView and loadCertList, because both read the lateinit
        // binding and would throw if it were unset.
        binding = DsecCertChoiceBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        binding.dsecCertChoiceSpinner.onItemSelectedListener = this
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        // Nothing is applied on cancel or while the placeholder is selected. If no activity is
        // available, the safe call skips loading.
        if (positiveResult && selectedCertificate != null) {
            SmartApp.instance().activity?.loadAppCertificate(selectedCertificate!!.name)
        }
    }

    /**
     * Marks the position in the adapter first, then records the choice that onDialogClosed will
     * use.
     */
    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View,
        position: Int,
        id: Long
    ) {
        (parent.adapter as SpinAdapter<*>).setSelectedIndex(position)
        // Stays null for the placeholder at position 0 or if the item at this position is not a
        // CertificateOption.
        selectedCertificate =
            if (position == 0) null else parent.getItemAtPosition(position) as? CertificateOption
    }

    /**
     * Leaves selectedCertificate unchanged, so the last real choice still counts.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

    /**
     * Builds a new adapter, requests the names, and drives the dialog into one of three end
     * states: a list shown, an empty message, or a red error message. Every branch except the list
     * branch clears the stored root key count and certificate name.
     */
    private suspend fun loadCertList() {
        val context = requireContext()
        val adapter = SpinAdapter<CertificateOption>(context, android.R.layout.simple_spinner_item)
            .apply {
                setDropDownViewResource(R.layout.spinner_dropdown_item)

                // The placeholder takes position 0 with id -1. Real names follow at positions 1
                // and up with ids from 0, so a response ["a","b"] yields a at position 1 with id
                // 0, and b at position 2 with id 1.
                add(
                    CertificateOption(
                        -1,
                        requireActivity().getString(R.string.dsec_cert_choose)
                    )
                )
                setSelectedIndex(0)
            }

        // The saved name is read once, before the request, and is used later to restore the
        // selection.
        val dsecCertName = appPrefs.dsecCertName

        binding.dsecCertLoadingText.setText(R.string.dsec_cert_list_loading)
        binding.dsecCertLoadProgress.show()
        TextViewCompat.setTextAppearance(
            binding.dsecCertLoadingText,
            R.style.TextAppearance_AppTheme_PopupMenu_Large
        )

        // Only IOException is caught below. Any other exception from the service call escapes
        // loadCertList.
        supervisorScope {
            try {
                val service = CertificateProvider.createService(CertificateService::class.java)
                val response = service.listRootKeys()

                if (response.isSuccessful) {
                    val responseBody = response.body()

                    // A null body and an empty list are treated the same way and go to the "empty"
                    // branch.
                    if (responseBody != null && responseBody.isNotEmpty()) {
                        appPrefs.rootKeyCount = responseBody.size

                        // Each name's index in the response becomes the option's id.
                        val options: List<CertificateOption> = responseBody
                            .mapIndexed { index: Int, rootKey: String ->
                                CertificateOption(
                                    index,
                                    rootKey
                                )
                            }

                        adapter.addAll(options)
                        // The spinner gets an adapter only on this path. The empty and error paths
                        // never attach one.
                        binding.dsecCertChoiceSpinner.adapter = adapter

                        if (dsecCertName != null) {
                            var found = false

                            /** Restore currently selected certificate */
                            for (i in 0 until adapter.count) {
                                // The scan also checks position 0, the placeholder, and stops at
                                // the first name that matches.
                                val certificate: CertificateOption? =
                                    adapter.getItem(i)

                                if (certificate != null) {
                                    // Trims control characters and spaces from both ends
                                    fun CharSequence.trim(): CharSequence {
                                        // For example, "  ab " (length 5): startIndex advances 0→2
                                        // to reach 'a', endIndex drops 4→3 to reach 'b', and
                                        // subSequence(2, 4) returns "ab". An all-blank input ends
                                        // with startIndex past endIndex and returns an empty
                                        // sequence.
                                        var startIndex = 0
                                        var endIndex = length - 1
                                        var startFound = false

                                        while (startIndex <= endIndex) {
                                            val index = if (!startFound) startIndex else endIndex
                                            val match = this[index] <= ' '

                                            if (!startFound) {
                                                if (!match) {
                                                    startFound = true
                                                } else {
                                                    startIndex += 1
                                                }
                                            } else {
                                                if (!match) {
                                                    break
                                                }

                                                endIndex -= 1
                                            }
                                        }

                                        return this.subSequence(startIndex, endIndex + 1)
                                    }

                                    // This local trim shadows the standard one in this scope. Only
                                    // the saved name is trimmed; the option name is compared
                                    // exactly.
                                    val selectedItemName: String = dsecCertName.trim().toString()

                                    if (selectedItemName == certificate.name) {
                                        binding.dsecCertChoiceSpinner.setSelection(i)
                                        found = true
                                        break
                                    }
                                }
                            }

                            if (!found) {
                                // A saved name that no longer appears in the list is forgotten.
                                appPrefs.dsecCertName = null
                            }
                        }

                        binding.dsecCertLoadProgress.hide()
                        // 4 is View.INVISIBLE, so the loading text keeps its layout space while
                        // the spinner is shown.
                        binding.dsecCertLoadingText.visibility = 4
                        binding.dsecCertChoiceSpinner.visibility = View.VISIBLE
                    } else {
                        appPrefs.rootKeyCount = 0
                        appPrefs.dsecCertName = null

                        binding.dsecCertLoadProgress.hide()
                        binding.dsecCertLoadingText.setText(R.string.dsec_cert_list_empty)
                        TextViewCompat.setTextAppearance(
                            binding.dsecCertLoadingText,
                            R.style.TextAppearance_AppTheme_PopupMenu_Large
                        )
                    }
                } else {
                    appPrefs.rootKeyCount = 0
                    appPrefs.dsecCertName = null

                    // Stays error_unknown for status codes not listed below, and also when
                    // errorBody() is null.
                    @StringRes var errRes: Int = R.string.error_unknown

                    if (response.errorBody() != null) {
                        when (response.code()) {
                            400 -> {
                                errRes = R.string.error_bad_request
                            }
                            401 -> {
                                errRes = R.string.error_unauthorized
                            }
                            403 -> {
                                errRes = R.string.error_forbidden
                            }
                            404 -> {
                                errRes = R.string.error_not_found
                            }
                            429 -> {
                                errRes = R.string.error_too_many_requests
                            }
                            500 -> {
                                errRes = R.string.error_internal_server_error
                            }
                            504 -> {
                                errRes = R.string.error_gateway_timeout
                            }
                        }

                        Timber.e("Error: %s", requireActivity().getString(errRes))
                    } else {
                        Timber.e("Response.errorBody() == null")
                    }

                    binding.dsecCertLoadProgress.hide()
                    // The error message and the red style replace the loading text, and the
                    // spinner is not made visible.
                    binding.dsecCertLoadingText.text =
                        requireActivity().getString(
                            R.string.dsec_cert_list_load_failed_with_error,
                            requireActivity().getString(errRes)
                        )
                    TextViewCompat.setTextAppearance(
                        binding.dsecCertLoadingText,
                        R.style.TextAppearance_AppTheme_PopupMenu_Large_Red
                    )
                }
            } catch (e: IOException) {
                // Covers failures raised while performing the request. The exception's message is
                // shown inside the same failure string used for HTTP errors.
                e.printStackTrace()
                appPrefs.rootKeyCount = 0
                appPrefs.dsecCertName = null

                binding.dsecCertLoadProgress.hide()
                binding.dsecCertLoadingText.text =
                    requireActivity().getString(
                        R.string.dsec_cert_list_load_failed_with_error,
                        e.message
                    )
                TextViewCompat.setTextAppearance(
                    binding.dsecCertLoadingText,
                    R.style.TextAppearance_AppTheme_PopupMenu_Large_Red
                )
            }
        }
    }
}
