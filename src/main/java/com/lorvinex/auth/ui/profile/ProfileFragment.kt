/*
 * Shows either the signed-in profile card or a login prompt, plus the certificate stored on this
 * phone, all driven by LiveData of ProfileViewModel. Its buttons open the login, logout through
 * the host SmartexpActivity, the workspace picker, and the DSec certificate dialog, or remove the
 * stored certificate. loadProfile is called on every resume and after each certificate change, so
 * the shown state follows the preferences and the server. The binding exists only between
 * onCreateView and onDestroyView, and every observer uses viewLifecycleOwner so none runs against
 * a destroyed view.
 */
package com.lorvinex.auth.ui.profile

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.preference.DialogPreference
import androidx.preference.Preference
import com.lorvinex.auth.ui.prelogin.PreLoginActivity
import com.lorvinex.auth.ui.workspace.WorkspacePickerActivity
import com.lorvinex.communication.Communication
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.smartexp.databinding.FragmentProfileBinding
import com.lorvinex.smartexp.prefs.DSecCertDialogPreference
import com.lorvinex.smartexp.prefs.DSecCertPreferenceDialogFragmentCompat
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.viewModelFactory
import org.koin.android.ext.android.inject

/**
 * The signed-in user and workspace from the server, or a login prompt, and the certificate stored
 * on this phone. It is the target of the DSec certificate dialog, which finds its preference here.
 */
class ProfileFragment : Fragment(), DialogPreference.TargetFragment {

    private val viewModel: ProfileViewModel by viewModels { viewModelFactory }
    private val appPrefs: AppPreferences by inject()

    private var _binding: FragmentProfileBinding? = null
    /**
     * Throws a NullPointerException when read before onCreateView or after onDestroyView.
     */
    private val binding get() = _binding!!

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The profile card and the login prompt with its button are always shown exclusively of
        // each other.
        viewModel.isLoggedIn.observe(viewLifecycleOwner) { loggedIn ->
            binding.profileCard.isVisible = loggedIn
            binding.tvLoginPrompt.isVisible = !loggedIn
            binding.btnLogin.isVisible = !loggedIn
        }
        viewModel.user.observe(viewLifecycleOwner) { user ->
            val fullName = listOfNotNull(user.firstName, user.lastName).joinToString(" ")
            binding.tvName.text = fullName.ifBlank { user.username }
            // Only the first entry of email is shown; a null or empty email leaves the text empty.
            binding.tvEmail.text = user.email?.firstOrNull()
        }
        viewModel.currentWorkspaceName.observe(viewLifecycleOwner) { name ->
            binding.tvCurrentWorkspace.text = name
            binding.tvCurrentWorkspace.isVisible = name != null
        }
        viewModel.showWorkspaceButton.observe(viewLifecycleOwner) { binding.btnChangeWorkspace.isVisible = it }
        // Progress and content swap, so the card never shows both at once.
        viewModel.loading.observe(viewLifecycleOwner) { loading ->
            binding.profileCardProgress.isVisible = loading
            binding.profileCardContent.isVisible = !loading
        }
        viewModel.error.observe(viewLifecycleOwner) { Toast.makeText(requireContext(), it, Toast.LENGTH_LONG).show() }
        viewModel.hasLocalCert.observe(viewLifecycleOwner) { binding.btnRemoveCert.isVisible = it }
        viewModel.localCertName.observe(viewLifecycleOwner) { name ->
            binding.tvLocalCertName.text = name ?: getString(R.string.offline_mode_no_certificate)
        }

        binding.btnLogin.setOnClickListener { startActivity(Intent(requireContext(), PreLoginActivity::class.java)) }
        // The host activity must be a SmartexpActivity; the cast throws otherwise.
        binding.btnLogout.setOnClickListener { (requireActivity() as SmartexpActivity).logout(null) }
        binding.btnChangeWorkspace.setOnClickListener {
            startActivity(Intent(requireContext(), WorkspacePickerActivity::class.java))
        }
        binding.btnChangeCert.setOnClickListener {
            // The dialog finds its preference through this fragment's findPreference, which
            // ignores the key and returns a DSecCertDialogPreference.
            val dialog = DSecCertPreferenceDialogFragmentCompat.newInstance("dsec_cert")
            // The target fragment is how the preference dialog reaches findPreference, so it has
            // to be set before show.
            @Suppress("DEPRECATION")
            dialog.setTargetFragment(this, 0)
            // the certificate card is refreshed when the dialog is gone
            dialog.lifecycle.addObserver(LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_DESTROY) viewModel.loadProfile()
            })
            dialog.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
        }
        binding.btnRemoveCert.setOnClickListener {
            // Both the name and the bytes are cleared, so hasLocalCert and the offline screen see
            // no certificate.
            appPrefs.dsecCertName = null
            appPrefs.dsecCert = null
            // as the DSec certificate dialog does, the link stops using the removed certificate
            Communication.getInstance(javaClass.canonicalName)?.refreshDSec()
            // Releases the holder that getInstance just took under the same name, so this fragment
            // keeps no Communication instance.
            Communication.releaseInstance(javaClass.canonicalName)
            viewModel.loadProfile()
        }
    }

    override fun onResume() {
        super.onResume()
        // also after returning from the login or the workspace picker
        viewModel.loadProfile()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping the binding lets the destroyed view be collected while the fragment itself
        // lives on.
        _binding = null
    }

    /**
     * Each call builds a new DSecCertDialogPreference whatever the key, and the unchecked cast
     * hands it out as the requested type.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : Preference?> findPreference(key: CharSequence): T? =
        DSecCertDialogPreference(requireContext(), null) as T
}
