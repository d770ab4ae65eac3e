/*
 * Shows the siren screen from a data-bound layout whose expressions read the view model, and asks
 * for confirmation before activating. When the view model raises its warning event, a dialog opens
 * on the host activity; only its positive button calls activate on the view model, while cancel
 * just closes the dialog and sends nothing.
 */
package com.lorvinex.siren

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.lorvinex.EventObserver
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.smartexp.databinding.SirenBinding
import com.lorvinex.util.viewModelFactory

import timber.log.Timber

class SirenFragment : Fragment() {

    private val viewModel by viewModels<SirenViewModel> { viewModelFactory }
    private lateinit var viewDataBinding: SirenBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate (${this.hashCode()})")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        Timber.d("onCreateView (${this.hashCode()})")
        super.onCreateView(inflater, container, savedInstanceState)

        viewDataBinding = SirenBinding.inflate(inflater, container, false).apply {
            this.viewmodel = viewModel
        }

        // Set so LiveData used by the layout follows the view's lifecycle rather than the
        // fragment's, and stops updating once the view is destroyed.
        viewDataBinding.lifecycleOwner = viewLifecycleOwner

        viewModel.showWarningEvent.observe(viewLifecycleOwner, EventObserver {
            // requireActivity throws if the fragment is detached, and the cast throws if the host
            // is not a SmartexpActivity.
            val act = requireActivity() as SmartexpActivity

            AlertDialog.Builder(act)
                .setTitle(R.string.siren_warning_title)
                .setMessage(R.string.siren_warning_message)
                .setIcon(R.drawable.ic_warning_24dp)
                .setPositiveButton(R.string.activate) { _, _ ->
                    Timber.d("activate!")
                    viewModel.activate()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        })

        return viewDataBinding.root
    }
}
