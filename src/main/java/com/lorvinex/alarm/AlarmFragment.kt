/*
 * Shows the alarm screen. It inflates AlarmBinding and hands it this fragment's AlarmViewModel and
 * a fixed header title. It then ties the binding to the view's lifecycle.
 */
package com.lorvinex.alarm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels

import com.lorvinex.ViewTitle
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.databinding.AlarmBinding
import com.lorvinex.util.viewModelFactory

import timber.log.Timber

class AlarmFragment : Fragment() {
    /**
     * The view model is created by viewModelFactory on first access and lives as long as this
     * fragment.
     */
    private val viewModel by viewModels<AlarmViewModel> { viewModelFactory }
    /**
     * Reading this before onCreateView has run throws.
     */
    private lateinit var viewDataBinding: AlarmBinding
    private val title = ViewTitle(R.string.alarm_title)

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate (${hashCode()})")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView (${hashCode()})")
        super.onCreateView(inflater, container, savedInstanceState)

        // attachToParent is false because the fragment manager attaches the returned root itself.
        viewDataBinding = AlarmBinding.inflate(inflater, container, false).apply {
            viewmodel = viewModel
            header.viewTitle = title

            // Clip the layout content to its outline
            alarmLayout.clipToOutline = true
        }
        // Bindings that observe data follow the view's lifecycle, not the fragment's. They stop
        // when the view is destroyed.
        viewDataBinding.lifecycleOwner = viewLifecycleOwner
        return viewDataBinding.root
    }
}
