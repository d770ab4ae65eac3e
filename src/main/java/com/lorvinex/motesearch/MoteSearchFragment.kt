/*
 * Shows the progress of a mote search and starts it as soon as its view exists. newInstance stores
 * the channel in the arguments, and onViewCreated reads it back. search then asks the view model
 * for one channel or, on -1, for all channels. The view model is scoped to the activity, so it
 * outlives this fragment. The IStatusFragment methods tell the host that the fragment is neither
 * low priority nor kept hidden, and that it is done only while attached and the view model reports
 * done.
 */
package com.lorvinex.motesearch

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.TooltipCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager

import com.lorvinex.smartexp.IStatusFragment
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.databinding.ProcessFragmentBinding
import com.lorvinex.util.getViewModelFactory

import timber.log.Timber

class MoteSearchFragment : Fragment(), IStatusFragment {

    companion object {
        fun newInstance(channel: Int) = MoteSearchFragment().apply {
            arguments = bundleOf(ARG_CHANNEL to channel)
        }
        private const val ARG_CHANNEL = "channel"
    }

    private lateinit var viewDataBinding: ProcessFragmentBinding
    private val viewModel: MoteSearchViewModel by activityViewModels { (requireActivity() as AppCompatActivity).getViewModelFactory() }
    /**
     * Falls back to -1 when no channel argument exists, which search treats as every channel.
     */
    private val channel get() = requireArguments().getInt(ARG_CHANNEL, -1)

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate (${hashCode()})")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        Timber.d("onCreateView (${hashCode()})")
        super.onCreateView(inflater, container, savedInstanceState)
        viewDataBinding = ProcessFragmentBinding.inflate(inflater, container, false).apply {
            viewmodel = viewModel
        }
        // Ties the binding's observers to the view's lifecycle rather than the fragment's, so
        // updates stop once the view is destroyed.
        viewDataBinding.lifecycleOwner = viewLifecycleOwner
        TooltipCompat.setTooltipText(viewDataBinding.processCancel, requireContext().getString(R.string.cancel))
        return viewDataBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs on each view creation, so a recreated view starts the search again.
        search(channel)
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        (view?.parent as? ViewGroup)?.also {
            // Animates layout changes in the parent container over 300 ms, matching the exit
            // animation below.
            TransitionManager.beginDelayedTransition(
                it,
                AutoTransition().setDuration(300))
        }
        // On exit, keep the view fully visible while the parent transition runs
        return if (!enter) {
            AlphaAnimation(1.0f, 1.0f).apply {
                duration = 300
            }
        } else {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    override fun getFragment() = this

    override fun isLowPriority() = false

    override fun remainHidden() = false

    override fun isDone(): Boolean {
        // isAdded is checked first, so the activity-scoped view model is not reached while the
        // fragment is detached.
        return isAdded && viewModel.isDone()
    }

    private fun search(channel: Int) {
        if (channel == -1) {
            viewModel.searchAllChannels()
        } else {
            viewModel.search(channel)
        }
    }
}
