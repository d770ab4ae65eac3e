package com.lorvinex.cert_upload

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lorvinex.cert_upload.message.CertUpdateMessage
import com.lorvinex.communication.Communication
import com.lorvinex.message.ActiveMessage
import com.lorvinex.smartexp.IStatusFragment
import com.lorvinex.smartexp.R
import com.lorvinex.smartexp.SmartApp
import com.lorvinex.smartexp.databinding.ProcessIndefiniteBinding
import timber.log.Timber

/**
 * Hosts a CertUploadHandler and connects it to the shared Communication instance and to local
 * broadcasts. Process state lives here rather than in the view, so it outlives view re-creation.
 */
class CertUploadProgressFragment() : Fragment(),
    IStatusFragment,
    CertUploadHandler.ICertUploadHandlerCallback {

    constructor(src: Int, dst: Int, certType: CertUploadConst.CertType, deviceCert: String, deviceGuid: String) : this() {
        arguments = bundleOf(SRC to src, DST to dst, CERT_TYPE to certType, DEVICE_CERT to deviceCert, DEVICE_GUID to deviceGuid)
    }

    /** Built from the arguments, so a fragment the system re-creates has them too. */
    private val certUploadHandler by lazy {
        val args = requireArguments()
        CertUploadHandler(args.getInt(SRC),
                          args.getInt(DST),
                          this,
                          args.getSerializable(CERT_TYPE) as CertUploadConst.CertType,
                          args.getString(DEVICE_CERT)!!,
                          args.getString(DEVICE_GUID)!!)
    }
    private var comm: Communication? = null
    private var binding: ProcessIndefiniteBinding? = null
    /**
     * Set only by start(). Until then, log(), failed() and success() throw
     * UninitializedPropertyAccessException.
     */
    private lateinit var callback: Callback

    /**
     * Callback interface to be notified about the process's progress and log output.
     */
    interface Callback {
        /**
         * Notifies a UI thread about a change in the process' state.
         * @param success whether the process completed successfully or not.
         */
        fun onComplete(success: Boolean)

        /**
         * Transmits logging output (a human-readable processing status) to the parent fragment for display.
         * @param level importance of log output (error, info, debug, etc.)
         * @param msg message to output.
         */
        fun onProcessLog(level: Int, msg: String)
    }

    /**
     * Registered for both key exchange actions below. Each one is handed to the handler unchanged.
     */
    private val keyExchangeStatus = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            certUploadHandler.keyExchangeStatus(intent)
        }
    }

    private val onCertUpdateMessage: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Intents without a CertUpdateMessage under "message" are ignored.
            intent.extras?.getParcelable<CertUpdateMessage>("message")?.let {
                certUploadHandler.receive(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Timber.d("onCreate (%s)", this.hashCode())
        super.onCreate(savedInstanceState)
        // Keeps this instance, its handler and its receivers across configuration changes.
        // onCreate/onDestroy then bracket the whole process, not each view.
        retainInstance = true

        // Keyed by class name; onDestroy must release it with the same key.
        comm = Communication.getInstance(this.javaClass.canonicalName)
        registerReceivers()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView (%s)", this.hashCode())

        binding = ProcessIndefiniteBinding.inflate(inflater, container, false)
        // Hidden until start() succeeds.
        binding?.processIndefiniteProgress?.visibility = View.GONE

        updateStatusText(getString(R.string.cu_downloading_upload_cert))

        return binding?.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        Timber.d("onViewCreated (%s)", this.hashCode())

        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        Timber.d("onResume (%s)", this.hashCode())

        super.onResume()
        activity?.invalidateOptionsMenu()
    }

    override fun onPause() {
        Timber.d("onPause (%s)", this.hashCode())

        super.onPause()
    }

    override fun onDestroy() {
        Timber.d("onDestroy (%s)", this.hashCode())

        // Receivers go first, so no broadcast reaches the handler after the Communication instance
        // is released. Later comm calls become no-ops or report false or -1.
        unregisterReceivers()
        Communication.releaseInstance(this.javaClass.canonicalName)
        comm = null

        super.onDestroy()
    }

    override fun onDetach() {
        Timber.d("onDetach (%s)", this.hashCode())

        super.onDetach()
    }

    override fun onDestroyView() {
        Timber.d("onDestroyView (%s)", this.hashCode())

        super.onDestroyView()

        // The view goes away while the instance is retained. All UI writes use binding?. and are
        // skipped until a new view exists.
        binding = null
    }

    /**
     * Logging function.
     */
    override fun log(level: Int, msg: String) {
        callback.onProcessLog(level, msg)
    }

    /**
     * Updates the status during running process.
     * @param statusStrId Android resource ID pointing to the basic status message.
     * @param formatArgs optional format args to fill into the basic message (may be empty).
     */
    override fun progress(statusStrId: Int, vararg formatArgs: Any?) {
        // Without an activity the string cannot be resolved, so the update is dropped.
        activity?.getString(statusStrId, *formatArgs)?.let {
            Timber.i("progress: %s", it)
            updateStatusText(it)
        }
    }

    /**
     * Updates the status by preceding the basic one with an 'alternative' one.
     * @param statusStrId Android resource ID pointing to the basic status message.
     * @param formatArgStrId Android resource ID pointing to the replacement for the
     *      first format argument of the basic mesage. Alternative is formatted from it
     *      and used as a single argument for the basic message.
     */
    override fun progressAlt(statusStrId: Int, formatArgStrId: Int) {
        activity?.getString(formatArgStrId)?.let { alternative ->
            activity?.getString(statusStrId, alternative)?.let {
                Timber.i("progress: %s", it)
                updateStatusText(it)
            }
        }
    }

    /**
     * Shows the process' failure status and notifies the callback.
     * @param errorStrId Android resource ID pointing to the failure status message.
     * @param formatArgs optional format args to fill into the message (may be empty)
     */
    override fun failed(errorStrId: Int, vararg formatArgs: Any?) {
        activity?.getString(errorStrId, *formatArgs)?.let {
            Timber.i("failed: %s", it)
            binding?.processIndefiniteStatus?.text = it
            updateStatusText(it)

            // Reached only while an activity is attached, because it sits inside the let.
            callback.onComplete(false)
        }
    }

    override fun success() {
        Timber.i("success")
        activity?.getString(R.string.cu_success)?.let {
            updateStatusText(it)
        }

        // Called whether or not an activity is attached; only the status text depends on it.
        callback.onComplete(true)
    }

    override fun getFragment(): CertUploadProgressFragment = this

    override fun isDone(): Boolean = false

    override fun remainHidden(): Boolean {
        return false
    }

    override fun isLowPriority(): Boolean {
        return false
    }

    /**
     * False once the Communication instance has been released.
     */
    override fun refreshDSec(): Boolean {
        comm?.let {
            it.refreshDSec()
            return true
        }
        return false
    }

    override fun startKeyExchange(addr: Int, am: Int): Boolean {
        comm?.let {
            it.startKeyExchange(addr, am)
            return true
        }
        return false
    }

    override fun provideCertForNextKeyExchange(cert: ByteArray?) {
        comm?.provideCertForNextKeyExchange(cert)
    }

    override fun maxPayloadLength(addr: Int, am: Int): Int {
        // -1 means there is no Communication instance to ask.
        return comm?.maxPayloadLength(addr, am) ?: -1
    }

    override fun getCurrentDeviceCert(dst: Int): String? {
        val certs = SmartApp.instance().nodeCerts ?: return null

        for (i in 0 until certs.size()) {
            // Only the low 16 bits of the key are compared, and the first match wins. Example: key
            // 0x00011234 matches dst 0x1234.
            if (certs.keyAt(i) and 0x0000FFFF == dst) {
                // NO_WRAP gives a single-line string with no line breaks.
                return Base64.encodeToString(certs.valueAt(i), Base64.NO_WRAP)
            }
        }

        Timber.w("No device certificate found for addr %04X", dst)

        return null
    }

    override fun send(msg: ActiveMessage) {
        comm?.writeMessage(msg)
    }

    /**
     * Starts the certificate upload process and shows the progress indicator.
     * @param callback Callback to be notified about the process' progress and completion status.
     * @return `true` if the process started successfully, `false` otherwise.
     */
    fun start(callback: Callback): Boolean {
        // Assigned before the handler starts, so any callback during start finds it initialized.
        this.callback = callback
        if (!certUploadHandler.start()) {
            return false
        }

        // Skipped if no view exists yet; onCreateView leaves it hidden.
        binding?.processIndefiniteProgress?.visibility = View.VISIBLE

        return true
    }

    /**
     * Cancels the process and shows the cancelled status.
     */
    fun cancel() {
        certUploadHandler.cancel()

        // Only the status text changes; the callback is not notified here.
        activity?.getString(R.string.cu_cancelled)?.let {
            updateStatusText(it)
        }
    }

    /**
     * Returns `true` if the process is already running.
     */
    fun isRunning(): Boolean {
        return certUploadHandler.isRunning
    }

    /**
     * Registers receivers for certificate update messages and key exchange status.
     */
    private fun registerReceivers() {
        // Needs an attached context; called from onCreate.
        LocalBroadcastManager.getInstance(requireContext()).apply {
            registerReceiver(onCertUpdateMessage,
                             IntentFilter(CertUpdateMessage::class.java.canonicalName))

            registerReceiver(keyExchangeStatus,
                             IntentFilter("SECURITY_KEY_EXCHANGE").also {
                                 it.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY")
                             })
        }
    }

    /**
     * Unregisters the certificate update and key exchange status receivers.
     */
    private fun unregisterReceivers() {
        LocalBroadcastManager.getInstance(requireContext()).apply {
            unregisterReceiver(onCertUpdateMessage)
            unregisterReceiver(keyExchangeStatus)
        }
    }

    private fun updateStatusText(status: String) =
        binding?.processIndefiniteStatus?.let {
            // Every status is shown through the cu_status_prefix format string.
            it.text = getString(R.string.cu_status_prefix, status)
        }

    companion object {
        private const val SRC = "src"
        private const val DST = "dst"
        private const val CERT_TYPE = "certType"
        private const val DEVICE_CERT = "deviceCert"
        private const val DEVICE_GUID = "deviceGuid"
    }
}
