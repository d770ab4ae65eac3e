/*
 * Lets the user pick a root certificate for the accessed device, starts and cancels its upload,
 * and shows a filterable log of the upload. Fragment lifecycle callbacks build the view, then
 * loadChoices fills the spinner from the certificate service, with a placeholder entry at index 0.
 * The change button either cancels the running CertUploadProgressFragment or builds and starts a
 * new one, which reports back through onProcessLog and onComplete. Every log entry goes into logs,
 * and only entries at or above logLevel go into filteredLogs, which is what the adapter shows. The
 * log list follows new entries only while scroll is true, and scroll is false once the user
 * scrolls away from the bottom.
 */
package com.lorvinex.cert_upload

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvinex.ViewTitle
import com.lorvinex.adapter.SpinAdapter
import com.lorvinex.server.HttpStatusCodes
import com.lorvinex.server.api.CertificateProvider
import com.lorvinex.server.api.certprovider.CertificateService
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.SmartexpActivity
import com.lorvinex.smartexp.databinding.CertUploadBinding
import com.lorvinex.util.AppPreferences
import com.lorvinex.util.Utility
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.supervisorScope
import org.koin.android.ext.android.inject
import timber.log.Timber
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

class CertUploadFragment : Fragment(),
    AdapterView.OnItemSelectedListener,
    RadioGroup.OnCheckedChangeListener,
    CertUploadProgressFragment.Callback {

    /**
     * Only set between onCreateView and onDestroyView, so every view access goes through a
     * null-safe call.
     */
    private var binding: CertUploadBinding? = null

    private lateinit var deviceCertSpinnerAdapter: SpinAdapter<CertificateOption>
    private lateinit var logAdapter: LogListAdapter
    /**
     * Runs the delayed fragmentRemove; it uses the looper of the thread that creates the fragment.
     */
    private val handler = Handler()
    private var isSmallPhone = false
    /**
     * Holds every entry ever added until clearLog, whatever its level, so filterLogs can rebuild
     * the visible list after the level changes.
     */
    private val logs: MutableList<LogListItem> = ArrayList()
    /**
     * Holds the entries of logs whose level is at least logLevel, in the same order; it is the
     * list handed to logAdapter.
     */
    private var filteredLogs: MutableList<LogListItem> = ArrayList()

    /**
     * Minimum level shown; it is replaced by the stored preference in onCreateView before any
     * filtering runs.
     */
    private var logLevel = 2
    /**
     * True while the list is at its bottom; while it is false, new entries do not move the list.
     */
    private var scroll = true

    private val appPrefs: AppPreferences by inject()
    private val title = ViewTitle(R.string.cu_title_change_certificate)

    /**
     * Each kind of adapter change goes to updateLogScrollPosition, so inserts, removals, moves and
     * full refreshes all keep the newest entry in view while following is on.
     */
    private val dataObserver = object : RecyclerView.AdapterDataObserver() {

        override fun onChanged() {
            super.onChanged()
            updateLogScrollPosition()
        }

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
    }

    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // A positive direction asks whether the list can still move down, so scroll becomes
            // true only when the last entry is reached.
            scroll = !recyclerView.canScrollVertically(130)
        }
    }

    /**
     * Takes the progress fragment out of the status area; processComplete schedules it, and the
     * change button cancels it again when a new run starts.
     */
    private val fragmentRemove = Runnable {
        val fragment = SmartApp.instance().statusFragManager
            .findInstanceOf(CertUploadProgressFragment::class.java)
        if (fragment is CertUploadProgressFragment) {
            SmartApp.instance().statusFragManager.removeFragment(fragment)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate (%s)", hashCode())
        super.onCreate(savedInstanceState)
        // As a retained instance, the fields and logs survive a configuration change, and
        // onDestroy, which cancels the upload, is not called for it.
        retainInstance = true
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        Timber.d("onCreateView (%s)", hashCode())

        binding = CertUploadBinding.inflate(inflater, container, false)
        deviceCertSpinnerAdapter = SpinAdapter(requireContext(), R.layout.spinner_item)
        deviceCertSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item)

        binding?.run {
            // The overlay stays up until loadChoices hides it, whether loading succeeds, comes
            // back empty or fails.
            overlay.progressOverlay.visibility = View.VISIBLE

            header.setViewTitle(title)

            // The certificate type choice is shown only with developer settings; otherwise the
            // radio group keeps its default and toggleCertChange uses the communication type.
            if (appPrefs.enableDeveloperConf) {
                changeCertTypeText.visibility = View.VISIBLE
                radioGroupChangeCertType.visibility = View.VISIBLE
            }

            deviceCertSpinner.onItemSelectedListener = this@CertUploadFragment
            deviceCertSpinner.adapter = deviceCertSpinnerAdapter
            radioGroupChangeCertType.setOnCheckedChangeListener(this@CertUploadFragment)
            certChangeButton.setOnClickListener(toggleCertChange)
            logList.setHasFixedSize(true)
            logList.layoutManager = LinearLayoutManager(requireActivity())

            // The stored preference decides the first visibility; the options menu toggles it and
            // writes it back.
            if (appPrefs.showCertUploadLog) {
                logList.visibility = View.VISIBLE
            } else {
                logList.visibility = View.INVISIBLE
            }
        }

        logLevel = appPrefs.certUploadLogLevel

        // Loading starts once the lifecycle is at least created and is cancelled with the
        // fragment's lifecycle scope.
        lifecycleScope.launchWhenCreated {
            loadChoices()
        }

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.d("onViewCreated (%s)", hashCode())
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created here, before onResume registers the data observer on it; an
        // adapter from an earlier view is replaced.
        logAdapter = LogListAdapter()
        binding?.logList?.adapter = logAdapter
        logAdapter.submitList(null)

        isSmallPhone = resources.getBoolean(R.bool.isSmallPhone)

        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Only the bottom padding follows the system bars, so content is not hidden behind the
            // navigation bar.
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, systemBarsInsets.bottom)
            insets
        }
    }

    override fun onResume() {
        Timber.d("onResume (%s)", hashCode())
        super.onResume()
        activity?.invalidateOptionsMenu()

        val bundle = Bundle()
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, javaClass.simpleName)
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "device cert upload")
        FirebaseAnalytics.getInstance(requireContext().applicationContext)
            .logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle)

        // Registered here and removed in onPause, so automatic scrolling only happens while the
        // screen is resumed.
        logAdapter.registerAdapterDataObserver(dataObserver)

        // Rebuilds the visible list in case the level changed or entries arrived while paused.
        filterLogs()
        binding?.logList?.addOnScrollListener(scrollListener)
    }

    override fun onPause() {
        Timber.d("onPause (%s)", hashCode())
        super.onPause()
        logAdapter.unregisterAdapterDataObserver(dataObserver)
        binding?.logList?.removeOnScrollListener(scrollListener)
    }

    override fun onDestroy() {
        Timber.d("onDestroy (%s)", hashCode())
        // A running upload is cancelled and its fragment removed from the status area, so it does
        // not outlive this screen.
        val fragment = SmartApp.instance().statusFragManager
            .findInstanceOf(CertUploadProgressFragment::class.java)
        if (fragment is CertUploadProgressFragment) {
            if (fragment.isRunning()) {
                fragment.cancel()
            }
            SmartApp.instance().statusFragManager.removeFragment(fragment)
        }
        super.onDestroy()
    }

    override fun onDetach() {
        Timber.d("onDetach (%s)", hashCode())
        super.onDetach()
        (requireActivity() as SmartexpActivity).let {
            // The activity's reference is cleared only if it still points at this instance, so a
            // newer instance is not unhooked.
            if (it.certUploadFragment == this) {
                it.certUploadFragment = null
                it.updateMenu()
            }
        }
    }

    override fun onDestroyView() {
        Timber.d("onDestroyView (%s)", hashCode())
        super.onDestroyView()
        binding = null
    }

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {}

    override fun onItemSelected(
        parent: AdapterView<*>,
        view: View?,
        position: Int,
        id: Long
    ) {
        val adapter: SpinAdapter<*> = parent.adapter as SpinAdapter<*>
        // The adapter's own index is updated for every position, the placeholder included.
        adapter.setSelectedIndex(position)
        // Position 0 is the placeholder entry, so picking it leaves the stored certificate as it
        // was.
        if (position != 0) {
            appPrefs.deviceCert = (binding?.deviceCertSpinner?.selectedItem as? CertificateOption)?.name
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}

    override fun onContextItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.ctx_menu_change_loglevel -> {
                val builder = AlertDialog.Builder(requireContext())
                builder.setTitle(R.string.cu_log_level_dialog_title)

                // The local copy is the dialog's preselected row; the field keeps the real level.
                var logLevel = logLevel
                val items: Array<String>
                if (appPrefs.enableDeveloperConf) {
                    items = arrayOf(
                        getString(R.string.cu_log_level_verbose),
                        getString(R.string.cu_log_level_debug),
                        getString(R.string.cu_log_level_info),
                        getString(R.string.cu_log_level_success),
                        getString(R.string.cu_log_level_warning),
                        getString(R.string.cu_log_level_error)
                    )
                } else {
                    // without developer settings the verbose level is not listed
                    logLevel = if (logLevel > 0) logLevel - 1 else 0
                    items = arrayOf(
                        getString(R.string.cu_log_level_debug),
                        getString(R.string.cu_log_level_info),
                        getString(R.string.cu_log_level_success),
                        getString(R.string.cu_log_level_warning),
                        getString(R.string.cu_log_level_error)
                    )
                }

                // Starts at the current level, so pressing OK without picking a row keeps the
                // level as it was.
                val integer: AtomicInteger = AtomicInteger(this.logLevel)
                builder.setSingleChoiceItems(items, logLevel) { _, i ->
                    if (appPrefs.enableDeveloperConf) {
                        integer.set(i)
                    } else {
                        integer.set(i + 1)
                    }
                }
                builder.setPositiveButton(R.string.ok) { _, _ ->
                    this.logLevel = integer.get()
                    appPrefs.certUploadLogLevel = this.logLevel
                    filterLogs()
                }
                builder.setNegativeButton(R.string.cancel, null)
                val dialog = builder.create()
                dialog.show()
                return true
            }
            R.id.ctx_menu_clear_log -> {
                clearLog()
                return true
            }
            R.id.ctx_menu_copy_log -> {
                val log = ArrayList<LogListItem>()
                // Uses the same level filter as filteredLogs, so the copied text matches what the
                // list shows; each item becomes one line through its string form.
                for (item in logs) if (item.level >= logLevel) log.add(item)
                val sLog = TextUtils.join("\n", log)
                val clipboard = context
                    ?.applicationContext
                    ?.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                val clip = ClipData.newPlainText("Copied text", sLog)
                clipboard?.setPrimaryClip(clip)
                SmartApp.instance().activity.showSnackbar(R.string.cu_copied_log_to_clip)
                return true
            }
        }
        return super.onContextItemSelected(item)
    }

    @Deprecated("Deprecated in Java")
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        activity?.menuInflater?.inflate(R.menu.cert_upload, menu)
    }

    @Deprecated("Deprecated in Java")
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(R.id.menu_log_window)
        // The title says "hide" only while the log list is visible; when the view is gone it falls
        // back to "show".
        if (item != null && binding?.logList?.visibility == View.VISIBLE) {
            item.setTitle(R.string.menu_cert_upload_log_hide)
        } else {
            item?.setTitle(R.string.menu_cert_upload_log_show)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.menu_log_window -> {
                binding?.run {
                    // The list turns INVISIBLE rather than GONE, so the layout keeps its space;
                    // the choice is stored for the next visit.
                    if (logList.visibility == View.VISIBLE) {
                        logList.visibility = View.INVISIBLE
                        appPrefs.showCertUploadLog = false
                    } else {
                        logList.visibility = View.VISIBLE
                        appPrefs.showCertUploadLog = true
                    }
                }
            }
        }
        return false
    }

    private suspend fun loadChoices() {
        // Returns at once when the view is already gone.
        val currentBinding = binding ?: return
        currentBinding.certChangeButton.isEnabled = true

        // A supervisor scope keeps a failing child from cancelling the lifecycle scope; only
        // IOException is caught below, so any other exception leaves this method.
        supervisorScope  {

            try {

                val service = CertificateProvider.createService(CertificateService::class.java)

                val response = service.listRootKeys()

                if (response.isSuccessful) {
                    //success
                    val allCertificates = response.body()
                    if (!allCertificates.isNullOrEmpty()) {

                        // The count stored is the number of certificates the server returned;
                        // every failure path below stores 0.
                        appPrefs.rootKeyCount = allCertificates.size

                        val sortedCertificates = allCertificates.sorted()

                        var count = 0
                        var position = 0
                        val certificates = ArrayList<CertificateOption>(sortedCertificates.size)
                        val currentCertificate = appPrefs.deviceCert

                        // The counter is incremented before the comparison, so position is the
                        // spinner index with the placeholder counted. Example: sorted [a, b, c]
                        // with b saved gives position 2; if nothing matches, position stays 0, the
                        // placeholder.
                        for (cert in sortedCertificates) {
                            certificates.add(CertificateOption(count++, cert))
                            // spinner position is shifted by the leading placeholder entry
                            if (currentCertificate == cert) {
                                position = count
                            }
                        }

                        binding?.run {
                            changeCertErrorText.visibility = View.GONE
                            deviceCertSpinner.visibility = View.VISIBLE
                            deviceCertSpinner.setSelection(position)
                            Utility.animateView(overlay.progressOverlay, View.GONE, 0.0f, 200)
                        }

                        // The placeholder with id -1 goes first, so every real certificate sits
                        // one index after its id.
                        deviceCertSpinnerAdapter.clear()
                        deviceCertSpinnerAdapter.add(
                            CertificateOption(-1, requireActivity().getString(R.string.dsec_cert_choose))
                        )
                        deviceCertSpinnerAdapter.addAll(certificates)
                        // The adapter's selected index is set to the same position as the spinner
                        // selection above.
                        deviceCertSpinnerAdapter.setSelectedIndex(position)

                    } else {
                        appPrefs.rootKeyCount = 0

                        binding?.run {
                            changeCertErrorText.setText(R.string.dsec_cert_list_empty)
                            TextViewCompat.setTextAppearance(
                                changeCertErrorText,
                                R.style.TextAppearance_AppTheme_Body1_Normal
                            )
                            changeCertErrorText.visibility = View.VISIBLE
                            deviceCertSpinner.visibility = View.INVISIBLE
                            Utility.animateView(overlay.progressOverlay, View.GONE, 0.0f, 200)
                        }
                    }
                } else {
                    // The status text is a name for the HTTP code when an error body is present,
                    // otherwise a fixed message.
                    appPrefs.rootKeyCount = 0
                    val status: String?
                    if (response.errorBody() != null) {
                        status = HttpStatusCodes.name(response.code())
                        Timber.e("Error: %s", status)
                    } else {
                        status = "Empty response body"
                        Timber.e("Response.errorBody() == null")
                    }
                    binding?.run {
                        changeCertErrorText.setText(R.string.dsec_cert_list_load_failed)
                        TextViewCompat.setTextAppearance(
                            changeCertErrorText,
                            R.style.TextAppearance_AppTheme_Body1_Red
                        )
                        changeCertErrorText.visibility = View.VISIBLE
                        deviceCertSpinner.visibility = View.INVISIBLE
                        Utility.animateView(overlay.progressOverlay, View.GONE, 0.0f, 200)
                    }
                    // Level 5 is the highest level in the dialog's list, so the error shows at any
                    // filter setting.
                    addToLog(
                        LogListItem(5, "Error " + response.code() + " (" + status + ")"),
                        true
                    )
                }
            } catch (exception: IOException) {
                // A network failure looks like a failed response to the user, and the exception is
                // also sent to Crashlytics.
                appPrefs.rootKeyCount = 0
                binding?.run {
                    changeCertErrorText.setText(R.string.dsec_cert_list_load_failed)
                    TextViewCompat.setTextAppearance(
                        changeCertErrorText,
                        R.style.TextAppearance_AppTheme_Body1_Red
                    )
                    changeCertErrorText.visibility = View.VISIBLE
                    deviceCertSpinner.visibility = View.INVISIBLE
                    Utility.animateView(overlay.progressOverlay, View.GONE, 0.0f, 200L)
                }
                addToLog(LogListItem(5, "Exception: " + exception.message), true)
                FirebaseCrashlytics.getInstance().recordException(exception)
            }
        }
    }

    /**
     * Acts as a toggle: while an upload runs, a press cancels it; otherwise it starts a new upload
     * with the chosen certificate and type.
     */
    private val toggleCertChange = View.OnClickListener {

        val fragment = SmartApp.instance().statusFragManager
            .findInstanceOf(CertUploadProgressFragment::class.java)
        if (fragment is CertUploadProgressFragment) {
            if (fragment.isRunning()) {
                fragment.cancel()
                // processComplete restores the controls and may schedule removing the cancelled
                // fragment.
                processComplete()
                return@OnClickListener
            }
        }

        val myAddress = appPrefs.myAddress
        // Without an accessed device nothing starts and only an error is logged.
        SmartApp.instance().accessedDevice?.let { device ->

            val devId = device.id
            var certType = CertUploadConst.CertType.COMMUNICATION
            binding?.radioGroupChangeCertType?.let {
                if (it.checkedRadioButtonId == R.id.radio_cert_type_01) {
                    certType = CertUploadConst.CertType.UPLOAD
                }
            }
            val name = (binding?.deviceCertSpinner?.selectedItem
                    as? CertificateOption)?.name

            // An earlier, finished progress fragment is removed before the new one is built.
            if (fragment is CertUploadProgressFragment) {
                SmartApp.instance().statusFragManager.removeFragment(fragment)
            }

            if (name != null) {
                // The device id must not be null here; a null id throws.
                val uploadFragment =
                        CertUploadProgressFragment(myAddress, devId!!, certType, name, device.guid)

                // Two blank entries separate the new run from earlier ones; they do not refresh
                // the list and appear with the next refreshing entry.
                if (logs.size > 0) {
                    val item = LogListItem()
                    addToLog(item, false)
                    addToLog(item, false)
                }

                // The fragment goes into the status area only if start succeeds; a pending delayed
                // removal is then dropped so it cannot remove the new run's fragment.
                if (uploadFragment.start(this@CertUploadFragment)) {
                    SmartApp.instance().statusFragManager.addFragment(uploadFragment)
                    updateView()
                    handler.removeCallbacks(fragmentRemove)
                }
            }
        } ?: run {
            Timber.e("no device selected")
        }
    }

    private fun updateLogScrollPosition() {
        if (scroll) {
            // The scroll waits until the lifecycle is resumed and goes to the last adapter item.
            lifecycleScope.launchWhenResumed {
                binding?.logList?.scrollToPosition(logAdapter.itemCount - 1)
            }
        }
    }

    /**
     * Every entry goes into logs; refresh false lets callers add several entries and show them
     * with one later refresh.
     */
    private fun addToLog(log: LogListItem, refresh: Boolean) {
        logs.add(log)

        if (log.level >= logLevel) {
            filteredLogs.add(log)
        }

        if (refresh) {
            // The same filteredLogs object is submitted again, so a full data change notification
            // is also posted to run on the list's UI thread.
            logAdapter.submitList(filteredLogs)
            try {
                binding?.logList?.run {
                    post {
                        logAdapter.notifyDataSetChanged()
                    }
                }
            } catch (e: IllegalStateException) {
                Timber.e(e, "is it ok, to ignore?")
            }
        }
    }

    private fun clearLog() {
        logs.clear()
        // A new empty list is used, so the list object the adapter got before is left unchanged.
        filteredLogs = ArrayList(logs.size)
        logAdapter.submitList(null)
    }

    private fun filterLogs() {
        // Builds a new list instead of changing filteredLogs in place, so the list object
        // submitted before is left unchanged.
        val list = ArrayList<LogListItem>()
        for (l in logs) {
            if (l.level >= logLevel) {
                list.add(l)
            }
        }
        filteredLogs = list
        logAdapter.submitList(list)
    }

    private fun updateView() {
        // While an upload runs, the type, the certificate and the button's normal function are
        // locked and the button reads "cancel"; in every other case they are unlocked.
        val fragment = SmartApp.instance().statusFragManager
            .findInstanceOf(CertUploadProgressFragment::class.java)
        if (fragment is CertUploadProgressFragment) {
            if (fragment.isRunning()) {
                binding?.run {
                    radioCertType0d.isEnabled = false
                    radioCertType01.isEnabled = false
                    deviceCertSpinner.isEnabled = false
                    certChangeButton.setText(R.string.cancel)
                }
                return
            }
        }

        binding?.run {
            radioCertType0d.isEnabled = true
            radioCertType01.isEnabled = true
            deviceCertSpinner.isEnabled = true
            certChangeButton.setText(R.string.cu_btn_change_certificate)
        }
    }

    /**
     * Success and failure are handled the same way; the outcome only reaches the user through the
     * log.
     */
    override fun onComplete(success: Boolean) {
        processComplete()
    }

    override fun onProcessLog(level: Int, msg: String) {
        // Progress messages keep the level the upload fragment gives them and refresh the list at
        // once.
        addToLog(LogListItem(level, msg), true)
    }

    private fun processComplete() {
        updateView()
        // Only on small phones with the log shown is the progress fragment removed, five seconds
        // later, to give the log more room.
        if (isSmallPhone && appPrefs.showCertUploadLog) {
            handler.postDelayed(fragmentRemove, 5000)
        }
    }
}
