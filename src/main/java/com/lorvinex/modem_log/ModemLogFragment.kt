/*
 * Shows a live list of modem log lines in a RecyclerView fed by the view model's logs LiveData,
 * and offers context menu actions that email the log as a file, copy it to the clipboard or clear
 * it. Each emission of the logs goes to the adapter, whose change events reach an
 * AdapterDataObserver that scrolls to the last line while the scroll flag is set. A scroll
 * listener keeps that flag current, and both are attached in onResume and removed in onPause. On
 * detach the fragment clears the activity's reference to itself so the activity can update its
 * menu.
 */
package com.lorvinex.modem_log

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.ViewTitle
import com.lorvinex.smartexp.BuildConfig
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.smartexp.databinding.ModemLogBinding
import com.lorvinex.util.getAppVersion
import com.lorvinex.util.getDeviceInfo
import com.lorvinex.util.getOSVersion
import com.lorvinex.util.getSDKVersion
import com.lorvinex.util.viewModelFactory
import com.google.firebase.analytics.FirebaseAnalytics
import timber.log.Timber
import java.io.File
import java.io.FileOutputStream

class ModemLogFragment : Fragment() {

    private lateinit var viewDataBinding: ModemLogBinding
    private val viewModel: ModemLogViewModel by viewModels { viewModelFactory }
    private var isTablet = false
    /**
     * Starts true so the list follows new lines until the user scrolls away from the bottom.
     */
    private var scroll = true
    private val title = ViewTitle(R.string.ml_title_modem_logging)
    /**
     * Created in onCreateView; onResume and onPause use it, which relies on the view being created
     * before the fragment resumes.
     */
    private lateinit var logAdapter : LogMsgListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate (${hashCode()})")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView (${hashCode()})")
        super.onCreateView(inflater, container, savedInstanceState)

        // Passed to the adapter so row layout can differ between phones and tablets.
        isTablet = resources.getBoolean(R.bool.isTablet)

        viewDataBinding = ModemLogBinding.inflate(inflater, container, false).apply {
            viewmodel = viewModel
            header.setViewTitle(title)

            logAdapter = LogMsgListAdapter(isTablet)

            val layoutManager = LinearLayoutManager(requireActivity())

            logList.setHasFixedSize(true)
            logList.layoutManager = layoutManager
            logList.adapter = logAdapter

            // Lets bindings in the layout that read the view model's LiveData update with the
            // view's lifecycle.
            lifecycleOwner = viewLifecycleOwner

            val logLiveData = viewModel.logs
            logLiveData.observe(viewLifecycleOwner) { logs ->
                logAdapter.submitList(logs)
                // Besides refreshing every row, this fires onChanged on the registered data
                // observer, so each new emission can trigger the auto-scroll.
                logAdapter.notifyDataSetChanged()
            }
        }

        return viewDataBinding.root
    }

    override fun onResume() {
        Timber.d("onResume (%s)", hashCode())
        super.onResume()
        val bundle = Bundle().apply {
            putString(FirebaseAnalytics.Param.SCREEN_CLASS, this@ModemLogFragment::class.java.simpleName)
            putString(FirebaseAnalytics.Param.SCREEN_NAME, "modem log")
        }
        FirebaseAnalytics.getInstance(requireContext().applicationContext).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)


        // Registered only while resumed, so changes that arrive while paused do not scroll the
        // list.
        logAdapter.registerAdapterDataObserver(dataObserver)
        viewDataBinding.logList.addOnScrollListener(scrollListener)
    }

    override fun onPause() {
        Timber.d("onPause (%s)", hashCode())
        super.onPause()

        logAdapter.unregisterAdapterDataObserver(dataObserver)
        viewDataBinding.logList.removeOnScrollListener(scrollListener)
    }

    override fun onDestroy() {
        Timber.d("onDestroy (%s)", hashCode())
        super.onDestroy()
    }

    override fun onDetach() {
        Timber.d("onDetach (%s)", hashCode())
        super.onDetach()
        val activity = requireActivity() as SmartexpActivity
        // Identity check: if the activity already holds another instance of this fragment, that
        // reference is left alone.
        if (activity.modemLogFragment === this) {
            activity.modemLogFragment = null
            activity.updateMenu()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pads the bottom by the system bar height so the last log rows are not hidden under the
        // navigation bar. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            val systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(bottom = systemBarInsets.bottom)
            insets
        }
    }

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ctx_menu_send_log -> {
                // Joins the lines with newlines, writes them to logs/modem.log in app-private
                // storage and shares that file through a chooser. Nothing happens if there are no
                // logs yet or the fragment has no context.
                val logList = viewModel.logs.value
                if (logList != null) {
                    context?.run {
                        val logs = TextUtils.join("\n", logList)
                        val logDir = File(filesDir, "logs").apply {
                            mkdirs()
                        }
                        val logFile = File(logDir, "modem.log")
                        if (logDir.exists()) {
                            // FileOutputStream truncates any existing modem.log, so the file holds
                            // only the current log, not earlier exports.
                            FileOutputStream(logFile).use { fos ->
                                fos.write(logs.toByteArray())
                            }
                        }
                        if (logFile.exists()) {
                            // FileProvider needs an authority declared for a provider; here it is
                            // the package name plus ".fileprovider". The content URI avoids
                            // exposing a raw file path to other apps.
                            val u = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", logFile)

                            val intent = Intent(Intent.ACTION_SEND).apply {
                                type = "message/rfc822"
                                putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ml_email_subject, viewModel.device?.id, viewModel.device?.guid))
                                putExtra(Intent.EXTRA_EMAIL, arrayOf(BuildConfig.supportEmail))
                                putExtra(Intent.EXTRA_TEXT, getString(R.string.ml_email_body, getAppVersion(this@run), getOSVersion(), getSDKVersion(), getDeviceInfo()))
                                putExtra(Intent.EXTRA_STREAM, u)
                                setDataAndType(u, "text/plain")
                                // Without this grant, the receiving mail app could not read the
                                // content URI.
                                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            }
                            try {
                               startActivity(Intent.createChooser(intent, getString(R.string.ml_send_intent_title)))
                            } catch (e: ActivityNotFoundException) {
                                Timber.d("No Intent matcher found")
                            }
                        }
                    }
                }

                return true
            }
            R.id.ctx_menu_copy_log -> {
                val logList = viewModel.logs.value
                if (logList != null) {
                    val logs = TextUtils.join("\n", logList)
                    // If the context is gone or the service is not a ClipboardManager, nothing is
                    // copied, but the snackbar below is still shown.
                    val clipboard = context?.applicationContext?.getSystemService(Context.CLIPBOARD_SERVICE)
                    (clipboard as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("Copied text", logs))
                    SmartApp.instance().getActivity().showSnackbar(R.string.cu_copied_log_to_clip)
                }
                return true            }
            R.id.ctx_menu_clear_log -> {
                viewModel.clearLogs()
                return true            }
            else -> return super.onContextItemSelected(item)
        }
    }

    private fun updateLogScrollPosition() {
        if (scroll) {
            lifecycleScope.launchWhenResumed {
                // Targets the last item; for example, with 50 log lines it scrolls to position 49.
                // launchWhenResumed delays the scroll until the fragment is resumed.
                viewDataBinding.logList.scrollToPosition(logAdapter.itemCount-1)
            }
        }
    }

    /**
     * Sends every kind of adapter change (insert, remove, move, range change or full refresh) into
     * the same auto-scroll check.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {
        override fun onItemRangeChanged(positionStart: Int, itemCount: Int) {
            updateLogScrollPosition()
        }

        override fun onItemRangeChanged(positionStart: Int, itemCount: Int, payload: Any?) {
            updateLogScrollPosition()
        }

        override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
            updateLogScrollPosition()
        }

        override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
            updateLogScrollPosition()
        }

        override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
            updateLogScrollPosition()
        }

        override fun onChanged() {
            super.onChanged()
            updateLogScrollPosition()
        }
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        // canScrollVertically with a positive direction asks whether the list can still move down,
        // so the flag becomes true once the bottom is reached and false when the user scrolls up.
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // keep auto-scrolling only while the list is at its bottom
            scroll = !recyclerView.canScrollVertically(130)
        }
    }
}
