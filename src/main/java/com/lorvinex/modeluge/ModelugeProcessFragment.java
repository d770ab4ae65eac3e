/*
 * Runs one session of firmware upload and device-parameter exchange with the currently accessed
 * device, and shows its progress in a status line and a progress bar. Incoming protocol messages
 * arrive as local broadcasts whose action is the message class's canonical name. Each is forwarded
 * to whichever worker exists: ModelugeInfoReceiver for info, the parameter list and single
 * get/set, or ModelugeUploader for the image upload. The workers call back into this fragment to
 * send messages, run timers and update the UI. Each phase registers the receivers and requests a
 * key exchange, and the security broadcast then resumes, pauses or fails the workers. A
 * non-isCamera upgrade reads the parameters, uploads the image, can re-read and write back
 * settable parameters one by one, and ends in loadingActuallyDone, after which
 * delayRemoveModelugeProcessFragment clears the session and schedules the fragment's removal.
 */
package com.lorvinex.modeluge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.communication.Communication;
import com.lorvinex.confparam.ConfId;
import com.lorvinex.confparam.message.AckSetParamMessage;
import com.lorvinex.confparam.message.BBInfoMessage;
import com.lorvinex.confparam.message.ConfListMessage;
import com.lorvinex.confparam.message.ParamInfoMessage;
import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.modeluge.message.AckMessage;
import com.lorvinex.modeluge.message.ErrorMessage;
import com.lorvinex.modeluge.message.InfoMessage;
import com.lorvinex.modeluge.message.MissingSegmentsListMessage;
import com.lorvinex.modeluge.message.SlotInfoMessage;
import com.lorvinex.modeluge.message.SuccessMessage;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.smartexp.AppData;
import com.lorvinex.smartexp.CommonConst;
import com.lorvinex.smartexp.IStatusFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.smartexp.db.entity.ConfigurationEntity;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.util.AppPreferences;

import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.Unit;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

/**
 * Acts as the status fragment and as the callback target of both workers. At most one worker is
 * normally set at a time: the phase starters null the other before creating theirs.
 */
public class ModelugeProcessFragment extends Fragment implements IStatusFragment, ModelugeUploader.IModelugeUploaderCallback, ModelugeInfoReceiver.IModelugeInfoReceiverCallback {
    public View view;
    public Handler handler;
    /**
     * Image being uploaded. isCamera() dereferences it, so it must be set by prepareForUpgrade
     * before startUpgrade, loadingAlmostDone or paramsReceived run.
     */
    public FirmwareImage fwImage;
    private TextView processStatus;
    private ProgressBar processProgress;
    private ModelugeUploader modelugeUploader;
    /**
     * The instance is retained across view recreation, so this makes onViewCreated start pending
     * work only on the first view, never again on later rotations.
     */
    private boolean firstRun = true;
    private Communication comm;
    private ModelugeInfoReceiver modelugeInfoReceiver;
    /**
     * Supplies this app's own address (the src of every worker) and the current and search
     * channels.
     */
    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);
    /**
     * Recomputed from the device and image in paramsReceived. When true, the post-upgrade
     * parameter re-read is skipped, requestingNewInfo may switch to the image's channel, and the
     * flag is passed to the uploader with every AckMessage.
     */
    private Boolean shouldSetParamsFromImage = false;
    /**
     * Channel parameter found in paramsReceived, with its value overwritten by the image's
     * channel. The non-batch branch of paramSet consumes it and clears it once the channel switch
     * completes.
     */
    private ConfParam shouldChangeChannel = null;
    /**
     * Set only by getParamsFromUpdatedDeviceBeforeSetting, so that the next paramsReceived writes
     * the settable parameters back instead of starting another upgrade. It is cleared as soon as
     * that read arrives.
     */
    private Boolean gettingNewParams = false;
    private Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);
    /**
     * Addresses saved by setParams/setParam so that paramSet can rebuild a receiver for the same
     * device if the field was nulled between two sets.
     */
    private int cachedSrc;
    private int cachedDst;
    /**
     * Device GUID that keys the ConfigurationEntity rows stored for each successfully set
     * parameter.
     */
    private String destGuid;
    /**
     * Queue for a batch write. Non-null means paramSet continues the batch instead of finishing a
     * single set.
     */
    private List<ConfParam> setParamsFromConfig;
    /**
     * Index of the next queued parameter to send. It is incremented as each one is handed to the
     * receiver, so after sending item k (0-based) it holds k+1.
     */
    private int setParamsIdx;
    /**
     * Set when a batch write starts. It makes loadingActuallyDone re-apply the device's own
     * channel afterwards.
     */
    private boolean isSettingParamsFromPrefs = false;
    // removes this fragment unless the info receiver or the uploader is still running
    private Runnable removeFragRunnable = new Runnable() {
        @Override
        public void run() {
            // delayRemoveModelugeProcessFragment nulls both workers before posting this runnable.
            // A running worker found here therefore means a new session started during the delay,
            // and the removal is skipped.
            if((modelugeInfoReceiver != null && modelugeInfoReceiver.isRunning())
                    || (modelugeUploader != null && modelugeUploader.isRunning()))
                return;
            SmartApp.instance().statusFragManager.removeFragment(ModelugeProcessFragment.this);
        }
    };

    /**
     * Drives the workers from key-exchange results. Only SECURITY_KEY_EXCHANGE carries an address
     * check; the NOT_NECESSARY branch acts for any device.
     */
    private BroadcastReceiver onSecurityStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("SECURITY_KEY_EXCHANGE".equals(action))
            {
                Bundle extras = intent.getExtras();
                // A broadcast without extras throws a NullPointerException here, not a silent
                // ignore.
                int reqAddr = Objects.requireNonNull(extras).getInt("addr");
                int statusCode = extras.getInt("statusCode");
                // Results for any address other than the accessed device are ignored, so exchanges
                // with other nodes do not disturb this session.
                if(SmartApp.instance().getAccessedDevice() != null
                        && reqAddr == SmartApp.instance().getAccessedDevice().getId())
                {
                    if(statusCode == DSecJNI.KE_DONE) { // key exchange succeeded
                        if(modelugeInfoReceiver != null) {
                            // The info-level and generic resume are paired the same way that pause
                            // and fail are paired below, so that both layers of the receiver move
                            // together.
                            modelugeInfoReceiver.resumeInfo();
                            modelugeInfoReceiver.start();
                        }
                        if(modelugeUploader != null) modelugeUploader.resume();
                    }
                    else if(statusCode == DSecJNI.KE_FAILED) { // key exchange failed
                        // During GET_NEW_IMAGE_INFO a failed exchange is retried instead of ending
                        // the upgrade. The device may still be unreachable while it restarts after
                        // programming.
                        if (modelugeUploader != null && modelugeUploader.state == ModelugeUploader.ModelugeState.GET_NEW_IMAGE_INFO) {
                            Timber.d("KEX failed during GET_NEW_IMAGE_INFO, retrying");
                            // Retry the info request instead of failing
                            handler.postDelayed(() -> {
                                // The state is checked again after the 6 s delay because the
                                // uploader may have been nulled or have moved on meanwhile. Each
                                // retry counts against the uploader's limit. Once the limit is
                                // exhausted the upgrade fails; otherwise requestingNewInfo
                                // refreshes DSec and starts a new exchange 500 ms later.
                                if (modelugeUploader != null && modelugeUploader.state == ModelugeUploader.ModelugeState.GET_NEW_IMAGE_INFO) {
                                    modelugeUploader.incrementRetries();
                                    if(modelugeUploader.isRetriesExhausted()) {
                                        modelugeUploader.fail();
                                        loadingFailed();
                                    } else {
                                        requestingNewInfo();
                                    }
                                }
                            }, 6000);
                        } else {
                            Timber.e("KEX failed \u2014 infoReceiver=%s, uploader=%s",
                                    modelugeInfoReceiver != null ? "running" : "null",
                                    modelugeUploader != null ? "state=" + modelugeUploader.state : "null");

                            // If both workers exist, the parameter-loading message takes
                            // precedence over the upgrade-failed one.
                            if(processStatus != null) {
                                // Context-aware error message
                                if(modelugeInfoReceiver != null) {
                                    processStatus.setText(R.string.cm_loading_params_failed);
                                } else if(modelugeUploader != null) {
                                    processStatus.setText(R.string.md_upgrade_failed);
                                }
                                if(processProgress != null) processProgress.setVisibility(View.INVISIBLE);
                            }
                            // Not getting new image info, so fail whatever is running
                            if(modelugeInfoReceiver != null) {
                                modelugeInfoReceiver.failInfo();
                                modelugeInfoReceiver.fail();
                            }
                            if(modelugeUploader != null) modelugeUploader.fail();
                            delayRemoveModelugeProcessFragment();
                        }
                    }
                    else {
                        // Any status other than done or failed is treated as an exchange in
                        // progress, so both workers pause until a final result arrives.
                        if(modelugeInfoReceiver != null) {
                            modelugeInfoReceiver.pauseInfo();
                            modelugeInfoReceiver.pause();
                        }
                        if(modelugeUploader != null) modelugeUploader.pause();
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY".equals(action)) {
                // No key exchange needed; resume unless new image info is being requested
                if(modelugeUploader != null && modelugeUploader.state == ModelugeUploader.ModelugeState.GET_NEW_IMAGE_INFO) {
                    // While new image info is pending, the resume is left to the KE_DONE path or
                    // to the retry in the KE_FAILED path.
                    Timber.d("Ignoring KEY_EXCHANGE_NOT_NECESSARY during GET_NEW_IMAGE_INFO");
                } else {
                    if(modelugeInfoReceiver != null) {
                        modelugeInfoReceiver.resumeInfo();
                        modelugeInfoReceiver.start();
                    }
                    if(modelugeUploader != null) modelugeUploader.resume();
                }
            }
        }
    };

    /**
     * Info messages go to both workers, since either may be waiting for one; each call reads the
     * parcelable from the intent separately.
     */
    private BroadcastReceiver onInfoReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Missing extras or a missing message parcelable throw a NullPointerException.
            if(modelugeInfoReceiver != null) modelugeInfoReceiver.receive((InfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
            if(modelugeUploader != null) modelugeUploader.receive((InfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    /**
     * Slot info, acks, success and missing-segment lists concern only the upload, so they are
     * delivered only to the uploader.
     */
    private BroadcastReceiver onSlotInfoReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeUploader != null) modelugeUploader.receive((SlotInfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    private BroadcastReceiver onAckReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The ack is delivered together with the current shouldSetParamsFromImage value.
            if(modelugeUploader != null) modelugeUploader.receive((AckMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")), shouldSetParamsFromImage);
        }
    };

    private BroadcastReceiver onSuccessReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeUploader != null) modelugeUploader.receive((SuccessMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    /**
     * Errors reach both workers, like info messages, and each worker decides whether the error
     * concerns its own phase.
     */
    private BroadcastReceiver onErrorReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeInfoReceiver != null) modelugeInfoReceiver.receive((ErrorMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
            if(modelugeUploader != null) modelugeUploader.receive((ErrorMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    private BroadcastReceiver onMissingSegmentsListReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeUploader != null) modelugeUploader.receive((MissingSegmentsListMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    /**
     * Parameter-list, parameter-info, black-box-info and set-acknowledge messages go only to the
     * info receiver and are dropped while it is null.
     */
    private BroadcastReceiver onConfListReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the extras are null-checked here; the parcelable is cast and passed as it is.
            if (modelugeInfoReceiver != null) modelugeInfoReceiver.receive((ConfListMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    private BroadcastReceiver onParamInfoReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeInfoReceiver != null) modelugeInfoReceiver.receive((ParamInfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    private BroadcastReceiver onBBInfoReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeInfoReceiver != null) modelugeInfoReceiver.receive((BBInfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
        }
    };

    private BroadcastReceiver onAckSetParamReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(modelugeInfoReceiver != null) modelugeInfoReceiver.receive((AckSetParamMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");
        // The instance and its workers survive configuration changes while the views are
        // recreated. This is why the view fields are nulled in onDestroyView and checked before
        // each UI update.
        this.setRetainInstance(true);

        // Created on the thread running onCreate. Worker timers, retries and delayed removal are
        // all posted on it.
        this.handler = new Handler();

        // Communication is looked up by this class's canonical name, and cleanup releases it under
        // the same key.
        this.comm = Communication.getInstance(this.getClass().getCanonicalName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated (" + this.hashCode() + ")");

        // Starts the job queued before the view existed. A receiver with a pending set runs first,
        // then one with a pending get, then a plain info request; without a receiver an existing
        // uploader starts programming.
        if(this.firstRun) {
            this.firstRun = false;
            if(this.modelugeInfoReceiver != null) {
                if(this.modelugeInfoReceiver.getSetParam() != null)
                    ModelugeProcessFragment.this.startParamSet();
                else if(this.modelugeInfoReceiver.getGetParam() != null)
                    ModelugeProcessFragment.this.startParamGet();
                else
                    ModelugeProcessFragment.this.startGettingInfo();
            }
            else if(this.modelugeUploader != null)
                startProgramming();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + this.hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);
        // The progress bar stays hidden until a phase starts and shows it.
        this.view = inflater.inflate(R.layout.process_indefinite, container, false);
        this.processStatus = this.view.findViewById(R.id.process_indefinite_status);
        this.processProgress = this.view.findViewById(R.id.process_indefinite_progress);
        this.processProgress.setVisibility(View.INVISIBLE);
        container.recomputeViewAttributes(this.view);

        return this.view;
    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView (" + this.hashCode() + ")");
        // After this point processStatus and processProgress are null. Every UI callback checks
        // them, so callbacks arriving between views update nothing.
        this.view = null;
        this.processStatus = null;
        this.processProgress = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");
        // A running worker is cancelled instead, and Communication is then not released here. Only
        // when no worker is running does cleanup run directly.
        if(this.modelugeInfoReceiver != null && this.modelugeInfoReceiver.isRunning()) {
            this.modelugeInfoReceiver.cancelInfo();
            this.modelugeInfoReceiver.cancel();
        }
        else if(this.modelugeUploader != null && this.modelugeUploader.isRunning())
            this.modelugeUploader.cancel();
        else
            cleanup();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + this.hashCode() + ")");
        super.onDetach();
    }

    /**
     * Reuses the instance that statusFragManager already holds, or makes a new one, adds it, and
     * starts the info request with successEvent handed to the new receiver.
     */
    static void startGetInfo(int successEvent) {
        ModelugeProcessFragment frag = (ModelugeProcessFragment) SmartApp.instance().statusFragManager.findInstanceOf(ModelugeProcessFragment.class);
        if (frag == null) {
            frag = new ModelugeProcessFragment();
        }
        SmartApp.instance().statusFragManager.addFragment(frag);
        frag.getInfo(successEvent);
    }
    
    protected void registerReceivers() {
        // requireContext throws IllegalStateException if the fragment is not attached, so this
        // must run only while it is.
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.requireContext());
        {
            IntentFilter filt = new IntentFilter(ErrorMessage.class.getCanonicalName());
            lbm.registerReceiver(onErrorReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(InfoMessage.class.getCanonicalName());
            lbm.registerReceiver(onInfoReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(SlotInfoMessage.class.getCanonicalName());
            lbm.registerReceiver(onSlotInfoReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(AckMessage.class.getCanonicalName());
            lbm.registerReceiver(onAckReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(SuccessMessage.class.getCanonicalName());
            lbm.registerReceiver(onSuccessReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(MissingSegmentsListMessage.class.getCanonicalName());
            lbm.registerReceiver(onMissingSegmentsListReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(ConfListMessage.class.getCanonicalName());
            lbm.registerReceiver(onConfListReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(ParamInfoMessage.class.getCanonicalName());
            lbm.registerReceiver(onParamInfoReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(BBInfoMessage.class.getCanonicalName());
            lbm.registerReceiver(onBBInfoReceived, filt);
        }
        {
            IntentFilter filt = new IntentFilter(AckSetParamMessage.class.getCanonicalName());
            lbm.registerReceiver(onAckSetParamReceived, filt);
        }
        {
            // Listen for both KEY_EXCHANGE and KEY_EXCHANGE_NOT_NECESSARY
            IntentFilter filt = new IntentFilter("SECURITY_KEY_EXCHANGE");
            filt.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY");
            lbm.registerReceiver(onSecurityStatus, filt);
        }
    }

    protected void unregisterReceivers() {
        // The IllegalStateException catch covers a context that is lost between the null check and
        // the unregister calls.
        try {
            // Skip unregistering when the fragment is already detached
            Context context = getContext();
            // With no context the receivers stay registered, and any later broadcast reaches the
            // nulled workers through their null checks.
            if (context == null) {
                Timber.w("unregisterReceivers: context is null, fragment already detached");
                return;
            }

            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
            lbm.unregisterReceiver(this.onErrorReceived);
            lbm.unregisterReceiver(this.onInfoReceived);
            lbm.unregisterReceiver(this.onSlotInfoReceived);
            lbm.unregisterReceiver(this.onAckReceived);
            lbm.unregisterReceiver(this.onSuccessReceived);
            lbm.unregisterReceiver(this.onMissingSegmentsListReceived);
            lbm.unregisterReceiver(this.onConfListReceived);
            lbm.unregisterReceiver(this.onParamInfoReceived);
            lbm.unregisterReceiver(this.onBBInfoReceived);
            lbm.unregisterReceiver(this.onAckSetParamReceived);
            lbm.unregisterReceiver(this.onSecurityStatus);
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    /**
     * Default removal delay is 1000 ms.
     */
    private void delayRemoveModelugeProcessFragment() {
        delayRemoveModelugeProcessFragment(1000);
    }

    /**
     * The steps run in this order: drop session state, stop broadcasts so nothing reaches the
     * discarded workers, then post the removal. Communication stays held, unlike in cleanup. The
     * removal is skipped if the handler is null.
     */
    private void delayRemoveModelugeProcessFragment(long ms) {
        this.modelugeInfoReceiver = null;
        this.modelugeUploader = null;
        this.setParamsFromConfig = null;
        this.destGuid = null;
        this.setParamsIdx = 0;
        ModelugeProcessFragment.this.unregisterReceivers();
        if(this.handler != null) this.handler.postDelayed(this.removeFragRunnable, ms);
    }

    /**
     * Unlike delayRemoveModelugeProcessFragment, this releases Communication and keeps the batch
     * fields. It schedules no removal. Callers that continue afterwards recreate handler and comm
     * straight away.
     */
    private void cleanup() {
        this.modelugeInfoReceiver = null;
        this.modelugeUploader = null;
        ModelugeProcessFragment.this.unregisterReceivers();
        {
            Communication.releaseInstance(this.getClass().getCanonicalName());
            this.comm = null;
        }
    }

    /**
     * Each precondition failure only logs and returns, leaving the UI unchanged. On success the
     * receiver is armed with startInfo, and the security receiver calls resumeInfo/start once the
     * key exchange reports KE_DONE or is not necessary.
     */
    private void startGettingInfo() {
        final Device device = SmartApp.instance().getAccessedDevice();
        if(device == null) {
            Timber.e("device == null");
            return;
        }
        if(this.modelugeInfoReceiver == null) {
            Timber.e("modelugeInfoReceiver == null");
            return;
        }
        if(comm == null) {
            Timber.e("comm == null");
            return;
        }
        if (this.view != null) {
            this.processStatus.setText(R.string.md_requesting_info);
            this.processProgress.setVisibility(View.VISIBLE);
        } else {
            Timber.e("view == null");
        }
        this.registerReceivers();
        this.modelugeInfoReceiver.startInfo();
        this.comm.startKeyExchange(device.getId(), CommonConst.AMID_ENCRYPTED);
    }

    private void getInfo(int successEvent) {
        Timber.d("get device info");
        final Device device = SmartApp.instance().getAccessedDevice();
        if(device == null) {
            Timber.e("device == null");
            return;
        }
        if(this.handler != null) this.handler.removeCallbacks(this.removeFragRunnable); //this fragment cannot be removed while running
        // A receiver is kept only when its destination equals the accessed device's id; any other
        // receiver is discarded and rebuilt below.
        if(this.modelugeInfoReceiver != null && this.modelugeInfoReceiver.getDst() != device.id) {
            Timber.d("dst != device id");
            this.modelugeInfoReceiver = null; //forget the previous instance of the info receiver in the case that it is initialized for another device
        }
        if(this.modelugeInfoReceiver == null) {
            // src is this app's own address from preferences and dst is the device id. The
            // trailing 0 is passed to the constructor as given.
            int src = this.appPrefs.getValue().getMyAddress();
            int dst = device.getId();
            this.modelugeInfoReceiver = new ModelugeInfoReceiver(src, dst, successEvent,0, this);
            this.modelugeInfoReceiver.setSetParam(null);
            this.modelugeInfoReceiver.setGetParam(null);
        }
        this.startGettingInfo();
    }

    /**
     * Same sequence as startGettingInfo, applied to the uploader: show status, register, start the
     * uploader, then request the key exchange whose result resumes it.
     */
    private void startProgramming() {
        Device device = SmartApp.instance().getAccessedDevice();
        if (device == null) {
            Timber.e("device == null");
            return;
        }
        if (modelugeUploader == null) {
            Timber.e("modelugeUploader == null");
            return;
        }
        if(comm == null) {
            Timber.e("comm == null");
            return;
        }
        Timber.d("start programming");
        if (view != null) {
            processStatus.setText(R.string.md_requesting_slot_info);
            processProgress.setVisibility(View.VISIBLE);
        } else {
            Timber.e("view == null");
        }
        registerReceivers();
        modelugeUploader.start();
        comm.startKeyExchange(device.getId(), CommonConst.AMID_ENCRYPTED);
    }

    /**
     * Begins an upgrade from a clean state. cleanup releases Communication, so a new handler and
     * comm are made before anything is sent. isCamera images go straight to the upload; the others
     * read the parameters first, and paramsReceived then calls startUpgrade.
     */
    void prepareForUpgrade(FirmwareImage fw) {
        this.fwImage = fw;
        this.modelugeInfoReceiver = null;
        this.cleanup();

        this.handler = new Handler();
        this.comm = Communication.getInstance(this.getClass().getCanonicalName());

        if (isCamera()) {
            this.modelugeInfoReceiver = null;
            this.startUpgrade(fw);
        } else {
            this.getParams();
        }
    }

    void startUpgrade(FirmwareImage fw) {
        Device device = SmartApp.instance().getAccessedDevice();
        if(this.handler != null) this.handler.removeCallbacks(this.removeFragRunnable); //this fragment cannot be removed while running
        // The success event given to the uploader depends only on isCamera().
        int successEvent = this.isCamera() ? ModelugeConst.AMID_CAM_MODELUGE : ModelugeConst.AMID_MODELUGE;
        // An existing uploader is reused with its own image. startProgramming still runs when the
        // device is null and then only logs.
        if(this.modelugeUploader == null && device != null) {
            int src = this.appPrefs.getValue().getMyAddress();
            int dst = device.getId();
            this.modelugeUploader = new ModelugeUploader(src, dst, successEvent, fw, this);
        }
        else if(device == null)
            Timber.e("device == null");
        this.startProgramming();
    }

    Boolean isCamera() {
        // Compares the image's device_type_identificator as a short with 14. A null fwImage throws
        // a NullPointerException.
        return this.fwImage.device_type_identificator.shortValue() == 14;
    }

    /**
     * A running uploader is cancelled and the rest is left to its callbacks. Otherwise the display
     * fragment is told the upgrade failed, and the fragment is removed only if an activity is
     * attached.
     */
    void cancelUpgrade() {
        if(modelugeUploader != null && modelugeUploader.isRunning()) {
            modelugeUploader.cancel();
            return;
        }

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.upgradeFailed();
            this.delayRemoveModelugeProcessFragment();
        }
    }

    @Override
    public void infoReceived(InfoMessage message) {
        Device device = SmartApp.instance().getAccessedDevice();
        if (this.processStatus != null) {
            this.processStatus.setText(R.string.md_requesting_info_done);
            this.processProgress.setVisibility(View.INVISIBLE);
        }
        // The message is stored on the device so that loadingFailed can later append its
        // programmingError.
        if(device != null)
            device.infoMessage = message;

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.infoReceived();
        }
        // A non-zero programmingError replaces the done text with the error code, for example
        // error 5 gives the md_error_code text formatted with 5.
        if(message.programmingError != 0 && this.processStatus != null) this.processStatus.setText(this.getString(R.string.md_error_code, message.programmingError));
    }

    @Override
    public void receivingFailed() {
        if(this.processStatus != null) {
            this.processStatus.setText(R.string.md_requesting_info_failed);
            this.processProgress.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void loadingCancelled() {
        if (this.processStatus != null) {
            this.processStatus.setText(R.string.md_upgrade_cancelled);
            this.processProgress.setVisibility(View.INVISIBLE);
        }

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.upgradeCancelled();
        }

        this.delayRemoveModelugeProcessFragment();
    }

    @Override
    public void errorReceived(ErrorMessage message) {
        if(this.processStatus != null) this.processStatus.setText(this.getString(R.string.md_error_code, message.code));
    }

    @Override
    public void slotInfoReceived(SlotInfoMessage message, boolean empty) {
        if(this.processStatus != null) {
            if (empty)
                this.processStatus.setText(R.string.md_init_success);
            else
                this.processStatus.setText(R.string.md_init_slot);
        }

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.slotInfoReceived();
        }
    }

    @Override
    public void initAcked() {
        if(this.processStatus != null) this.processStatus.setText(R.string.md_init_acked);
    }

    @Override
    public void initSuccess() {
        if(this.processStatus != null) this.processStatus.setText(R.string.md_init_success);
    }

    @Override
    public void missingSegsReceived(MissingSegmentsListMessage message) {
        if(this.processStatus != null) this.processStatus.setText(R.string.md_uploading_segments);

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.missingSegsReceived();
        }
    }

    /**
     * Passes the uploader's table refresh to the display fragment when one exists.
     */
    @Override
    public void updateTable() {
        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if (activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.updateTable();
        }
    }

    @Override
    public void startedProgram() {
        if(this.processStatus != null) this.processStatus.setText(R.string.md_started_program);
        Device device = SmartApp.instance().getAccessedDevice();
        // The device's cached parameters are cleared through resetParams as soon as programming
        // starts.
        if(device != null) device.resetParams();
    }

    @Override
    public void programAcked() {
        if(this.processStatus != null) this.processStatus.setText(R.string.md_program_acked);
    }

    @Override
    public void requestingNewInfo() {
        if(this.processStatus != null) this.processStatus.setText(R.string.md_requesting_info);
        if (shouldSetParamsFromImage) {
            if (fwImage != null && fwImage.channel != null && !fwImage.channel.equals(appPrefs.getValue().getCurrentChannel())) {
                changeSearchChannelIfNeeded(fwImage.channel);
                if (SmartApp.instance().getAccessedDevice() != null) {
                    SmartApp.instance().getAccessedDevice().setChannel(fwImage.channel);
                }
                SmartApp.instance().getActivity().startChangeChannelIfNeeded(fwImage.channel, () -> {
                    if(comm != null && SmartApp.instance().getAccessedDevice() != null) {
                        comm.refreshDSec();
                        handler.postDelayed(() -> {
                            if(comm != null && SmartApp.instance().getAccessedDevice() != null) {
                                comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
                            }
                        }, 500);
                    }
                    return Unit.INSTANCE;
                });
                return;
            }
        }
        if (comm != null && SmartApp.instance().getAccessedDevice() != null) {
            comm.refreshDSec();
            handler.postDelayed(() -> {
                if(comm != null && SmartApp.instance().getAccessedDevice() != null) {
                    comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
                }
            }, 500);
        }
    }

    @Override
    public void loadingFailed() {
        // For example, with programmingError 7 on the stored info the text becomes the
        // upgrade-failed string, ". ", and the error-code string formatted with 7.
        String failMessage = this.getString(R.string.md_upgrade_failed);
        Device device = SmartApp.instance().getAccessedDevice();
        if(device != null && device.infoMessage != null)
            failMessage += ". " + this.getString(R.string.md_error_code, device.infoMessage.programmingError);
        if (this.processStatus != null) {
            this.processStatus.setText(failMessage);
            this.processProgress.setVisibility(View.INVISIBLE);
        }

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.upgradeFailed();
        }

        // Session state is cleared before the dialog opens. The dialog is shown only while the
        // activity runs and reads its text from the static failMessage field.
        this.delayRemoveModelugeProcessFragment();
        if(SmartApp.instance().activityRunning) {
            LoadingFailedDialogFragment.failMessage = failMessage;
            LoadingFailedDialogFragment loadingFailedDialog = new LoadingFailedDialogFragment();
            loadingFailedDialog.show(getParentFragmentManager(), "loading_failed_dialog_fragment");
        }
    }

    @Override
    public void loadingDone() {
        // Finishing goes through loadingAlmostDone, which decides whether parameters are re-read
        // first.
        this.loadingAlmostDone();
    }

    @Override
    public void changeSearchChannelIfNeeded(Integer newSearchChannel) {
        // A null channel or one equal to the stored search channel changes nothing. Otherwise the
        // new channel is saved and announced in a snackbar with duration -1, as passed.
        if (newSearchChannel == null || newSearchChannel.intValue() == appPrefs.getValue().getSearchChannel()) {
            Timber.d("No channel change needed for app");
            return;
        }
        appPrefs.getValue().setSearchChannel(newSearchChannel);
        Timber.d("search channel changing for update, channel is now: %s", appPrefs.getValue().getSearchChannel());
        SmartApp.instance().getActivity().showSnackbar(getString(R.string.search_channel_changed_for_update, newSearchChannel), -1);
    }

    public void loadingAlmostDone() {
        Timber.d("loadingAlmostDone, shouldSetParams is %s", shouldSetParamsFromImage);
        // Two cases finish at once: isCamera images and sessions whose parameters come from the
        // image. All others re-read the updated device's parameters and write back the settable
        // ones before finishing.
        if (isCamera()) {
            loadingActuallyDone();
        } else if (shouldSetParamsFromImage) {
            loadingActuallyDone();
        } else {
            getParamsFromUpdatedDeviceBeforeSetting();
        }
    }

    public void loadingActuallyDone() {
        // After a batch write, the channel parameter matching the device's channel is applied
        // again: the device channel is set, the app switches to that channel, and then the search
        // channel is updated.
        if (this.isSettingParamsFromPrefs) {
            Device accessed = SmartApp.instance().getAccessedDevice();
            ConfParam chan = accessed == null ? null : ModelugeHelpersKt.getChannel(SmartApp.instance().getConfParams(), accessed.channel);
            if (chan != null && handler != null) {
                if(SmartApp.instance().getAccessedDevice() != null) SmartApp.instance().getAccessedDevice().setChannel((int) chan.getValue());
                SmartApp.instance().getActivity().startChangeChannelIfNeeded((int) chan.getValue(), () -> {
                    changeSearchChannelIfNeeded((int) chan.getValue());
                    return Unit.INSTANCE;
                });
            }
        }
        if (this.processStatus != null) {
            this.processStatus.setText(R.string.md_upgrade_done);
            this.processProgress.setVisibility(View.INVISIBLE);
        }

        // Keeps a ModelugeProcessFragment registered with statusFragManager, reusing any instance
        // it already holds.
        ModelugeProcessFragment frag = (ModelugeProcessFragment) SmartApp.instance().statusFragManager.findInstanceOf(ModelugeProcessFragment.class);
        if(frag == null) frag = new ModelugeProcessFragment();

        SmartApp.instance().statusFragManager.addFragment(frag);

        SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
        if (activity != null) {
            if(activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.upgradeDone();
        }

        // The fragment stays 15 s after success, against 1 s for other endings.
        this.delayRemoveModelugeProcessFragment(15000);
    }

    //callback interface
    @Override
    public void send(ActiveMessage message) {
        // Messages are dropped silently once cleanup has released Communication.
        if(comm == null)
            return;
        comm.writeMessage(message);
    }

    @Override
    public void startTimer(int ms, Runnable callback) {
        // Timers run on this fragment's handler. stopTimer works only with the same Runnable and
        // the same handler instance, so replacing handler while a timer is pending leaves that
        // timer running.
        this.handler.postDelayed(callback, (long) ms);
    }

    @Override
    public void stopTimer(Runnable callback) {
        this.handler.removeCallbacks(callback);
    }

    @Override
    public boolean isDone() {
        // The session counts as done only when neither worker exists or is running.
        if(this.modelugeInfoReceiver != null && this.modelugeInfoReceiver.isRunning())
            return false;
        if(this.modelugeUploader != null && this.modelugeUploader.isRunning())
            return false;
        return true;
    }

    /**
     * Configures the receiver for a full parameter-list read, with no single get or set,
     * whole-list mode and idle state, and reuses the receiver if one exists. Without a device
     * nothing is requested.
     */
    public void getParams() {
        Timber.d("Getting parameters");
        Device device = SmartApp.instance().getAccessedDevice();
        if(this.modelugeInfoReceiver == null && device != null) {
            int src = this.appPrefs.getValue().getMyAddress();
            int dst = device.getId();
            this.modelugeInfoReceiver = new ModelugeInfoReceiver(src, dst, ModelugeConst.AMID_MODELUGE, 0, this);
            this.modelugeInfoReceiver.setSetParam(null);
            this.modelugeInfoReceiver.setGetParam(null);
            this.modelugeInfoReceiver.setGetParams(true);
            this.modelugeInfoReceiver.setStateToIdle();
        } else if (this.modelugeInfoReceiver != null) {
            this.modelugeInfoReceiver.setSetParam(null);
            this.modelugeInfoReceiver.setGetParam(null);
            this.modelugeInfoReceiver.setGetParams(true);
            this.modelugeInfoReceiver.setStateToIdle();
        } else {
            Timber.e("modelugeInfoReceiver is null");
        }
        if(device != null) this.startRequestingParams();
    }

    public void getParamsFromUpdatedDeviceBeforeSetting() {
        // The flag is set first so that the paramsReceived call triggered by getParams takes the
        // write-back branch. cleanup releases comm, so handler and comm are recreated before the
        // read.
        gettingNewParams = true;
        cleanup();
        handler = new Handler();
        comm = Communication.getInstance(this.getClass().getCanonicalName());
        getParams();
    }

    private void startRequestingParams() {
        // Nothing starts without a view or a receiver. requireActivity throws if the fragment is
        // detached.
        if (this.view != null && this.modelugeInfoReceiver != null) {
            this.processStatus.setText(R.string.cm_requesting_param_list);
            this.processProgress.setVisibility(View.VISIBLE);
            this.processProgress.setProgress(0);

            this.registerReceivers();

            SmartexpActivity activity = ((SmartexpActivity) this.requireActivity());
            if (activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.loadStarted();
            else Timber.e("modelugeDisplayFragment is null");
            if(SmartApp.instance().getAccessedDevice() != null && this.comm != null) {
                this.comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
            }
        }
    }

    private void startParamGet() {
        if (this.view != null && this.modelugeInfoReceiver != null) {
            // The status names the requested parameter through the configuration entry that
            // preferences hold for its id.
            if(this.modelugeInfoReceiver.getGetParam() != null)
                this.processStatus.setText(String.format(this.getString(R.string.cm_getting_param_info), this.appPrefs.getValue().getConfigParam(this.modelugeInfoReceiver.getGetParam().getId()).name));
            this.processProgress.setVisibility(View.VISIBLE);
            this.processProgress.setProgress(0);

            this.registerReceivers();

            if(SmartApp.instance().getAccessedDevice() != null && this.comm != null) {
                this.comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
            }
        }
    }

    private void startParamSet() {
        if(this.view != null && this.modelugeInfoReceiver != null) {
            // Used for a single set resumed from onViewCreated; startParamsSet is the variant that
            // shows the position within a batch.
            this.processStatus.setText(R.string.cm_setting_param_info);
            this.processProgress.setVisibility(View.VISIBLE);
            this.processProgress.setProgress(0);

            this.registerReceivers();

            if(SmartApp.instance().getAccessedDevice() != null && this.comm != null) {
                this.comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
            }
        }
    }

    private void startParamsSet() {
        if(this.view != null && this.modelugeInfoReceiver != null) {
            // setParamsIdx is already incremented here, so the first of five parameters shows as 1
            // of 5. Without a batch list only the progress bar changes.
            if(this.setParamsFromConfig != null)
                this.processStatus.setText(String.format(String.valueOf(this.getText(R.string.cm_setting_param_x_info)), this.setParamsIdx, this.setParamsFromConfig.size()));
            this.processProgress.setVisibility(View.VISIBLE);
            this.processProgress.setProgress(0);

            this.registerReceivers();

            if(SmartApp.instance().getAccessedDevice() != null && this.comm != null) {
                this.comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
            }
        }
    }

    @Override
    public void requestListProgress(int percent)
    {
        // Progress arrives as a percentage from the receiver while the list is being requested.
        if(this.processProgress != null) this.processProgress.setProgress(percent);
    }

    @Override
    public void listLoaded()
    {
        if(this.processProgress != null && this.processStatus != null) {
            this.processStatus.setText(R.string.cm_requesting_param_info);
            this.processProgress.setProgress(0);
        }
    }

    @Override
    public void requestItemsProgress(int percent)
    {
        if(this.processProgress != null && this.processStatus != null) {
            this.processStatus.setText(this.getString(R.string.cm_requesting_param_info) + " " + percent + "%");
            this.processProgress.setProgress(percent);
        }
    }

    @Override
    public void paramsReceived(List<ConfParam> params) {
        // On the first read this flag still holds its earlier value, because it is recomputed only
        // at the end of the else branch. The channel parameter found here receives the image's
        // channel as its value.
        if (shouldSetParamsFromImage) {
            shouldChangeChannel = ModelugeHelpersKt.getChannel(SmartApp.instance().getConfParams(), fwImage.channel);
            if (shouldChangeChannel != null) {
                shouldChangeChannel.setValue((long) fwImage.channel);
                Timber.d("params received, shouldChangeChannel to " + shouldChangeChannel);
            }
        }
        // After the upgrade, only the parameters returned by getSettableParams, taken from the
        // fresh list checked against the list saved before the upgrade, are written back.
        if (gettingNewParams) {
            gettingNewParams = false;
            setParams(ModelugeHelpersKt.getSettableParams(params, SmartApp.instance().getConfParams()));
        } else {
            Device device = SmartApp.instance().getAccessedDevice();
            if(device != null && params != null) {
                // The first read replaces the device's parameters, refreshes its adapter and
                // decides whether the image's parameters apply.
                device.setParams(params);
                device.confParamsAdapter.getFilter().filter("notifyDataSetChanged");
                device.paramsUpdateRequired = false;
                shouldSetParamsFromImage = ModelugeHelpersKt.isShouldSetParamsFromImage(device, fwImage);
            }
            if (this.processStatus != null) {
                this.processStatus.setText(R.string.cm_loading_params_done);
                this.processProgress.setProgress(100);
            }
            // This saved list is what getSettableParams compares against after the upgrade.
            SmartApp.instance().SetConfParams(params);
            SmartexpActivity activity = (SmartexpActivity) this.getActivity();
            if (activity != null && activity.modelugeDisplayFragment != null) activity.modelugeDisplayFragment.loadDone();
            // The receiver is dropped so that info and error broadcasts during the upload reach
            // only the uploader.
            this.modelugeInfoReceiver = null;

            this.startUpgrade(this.fwImage);
        }
    }

    @Override
    public void paramReceived(ConfParam param) {
        Device device = SmartApp.instance().getAccessedDevice();
        if(device != null) {
            List<ConfParam> devParams = device.getParams();
            // Removing and then adding replaces an equal entry with the new value and moves it to
            // the end of the list.
            devParams.remove(param);
            devParams.add(param);
            device.confParamsAdapter.getFilter().filter("notifyDataSetChanged");
        }

        if (this.processStatus != null) {
            this.processStatus.setText(R.string.cm_loading_param_done);
            this.processProgress.setProgress(100);
        }

        // The value is passed to the image holder when one exists; requireActivity throws if the
        // fragment is detached.
        if (((SmartexpActivity) this.requireActivity()).imageHolderFragment != null) {
            ((SmartexpActivity) requireActivity()).imageHolderFragment.gotDeviceModel(param.getValue());
        }
    }

    @Override
    public void paramSet(ConfParam param) {
        // The new value is committed locally before it is stored. Black-box parameters are left
        // out of the repository.
        param.valueChangeCommited();
        Device device = SmartApp.instance().getAccessedDevice();
        if(device != null) device.configuredThisSession = true;
        if (this.destGuid != null && !param.isBBType()) //do not store Black box parameters in db
            this.appData.getValue().getRepository().insertConfParam(new ConfigurationEntity(this.destGuid, param.getId(), param.getValue()));
        if(this.setParamsFromConfig != null) {
            // The batch ends when the index reaches the list size. For four parameters: setParams
            // sends the one at index 0 and idx becomes 1; each ack then sends the next, up to idx
            // 4; the fourth ack finds 4 >= 4 and finishes.
            if(this.setParamsIdx >= this.setParamsFromConfig.size()) {
                if (this.processStatus != null) {
                    this.processStatus.setText(String.format(String.valueOf(this.getText(R.string.cm_setting_param_x_info_done)), this.setParamsIdx, this.setParamsFromConfig.size()));
                    this.processProgress.setProgress(100);
                }
                if(device != null) device.confParamsAdapter.notifyDataSetChanged();
                this.loadingActuallyDone();
            } else {
                // The receiver is rebuilt from the cached addresses if it was nulled between two
                // sets.
                if(this.modelugeInfoReceiver == null) {
                    this.modelugeInfoReceiver = new ModelugeInfoReceiver(this.cachedSrc, this.cachedDst, ModelugeConst.AMID_MODELUGE, 0, this);
                    this.modelugeInfoReceiver.setStateToIdle();
                }
                this.modelugeInfoReceiver.setSetParam(this.setParamsFromConfig.get(this.setParamsIdx++));
                if (this.processStatus != null) {
                    this.processStatus.setText(String.format(String.valueOf(this.getText(R.string.cm_setting_param_x_info)), this.setParamsIdx, this.setParamsFromConfig.size()));
                    this.processProgress.setVisibility(View.VISIBLE);
                }
                // Progress uses integer division. With 4 parameters, sending the second gives
                // (100/4)*(2-1)=25; with 3 parameters the steps are 0, 33 and 66 before 100.
                if (this.processProgress != null) this.processProgress.setProgress((100 / this.setParamsFromConfig.size()) * (this.setParamsIdx - 1));
                if(this.comm != null) this.comm.startKeyExchange(this.modelugeInfoReceiver.getDst(), CommonConst.AMID_ENCRYPTED);
            }
        } else {
            // A single set with a pending channel change finishes in the switch callback; the
            // return skips the plain done status.
            if (shouldChangeChannel != null) {
                Timber.e("shouldChangeChannel is not null");
                SmartApp.instance().getActivity().startChangeChannelIfNeeded((int) shouldChangeChannel.getValue(), () -> {
                    shouldChangeChannel = null;
                    loadingActuallyDone();
                    Timber.e("set channel in fragment");
                    return Unit.INSTANCE;
                });
                return;
            }
            if (this.processStatus != null) {
                this.processStatus.setText(R.string.cm_setting_param_info_done);
                this.processProgress.setProgress(100);
            }
            if(device != null) device.confParamsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts a batch write from a clean Communication. An empty list goes straight to
     * loadingActuallyDone, and a missing device only logs. A null list throws at the log call.
     */
    public void setParams(List<ConfParam> params) {
        Timber.d("setParams" + params.toString());
        this.modelugeInfoReceiver = null;
        this.cleanup();

        this.handler = new Handler();
        this.comm = Communication.getInstance(this.getClass().getCanonicalName());

        Device device = SmartApp.instance().getAccessedDevice();
        if(params.size() > 0 && device != null) {
            this.isSettingParamsFromPrefs = true;
            int src = this.appPrefs.getValue().getMyAddress();
            int dst = device.getId();
            this.cachedSrc = src;
            this.cachedDst = dst;
            this.setParamsFromConfig = params;
            this.destGuid = device.getGUID();
            this.setParamsIdx = 0;
            // The receiver was just nulled above, so this always builds a new one.
            if(this.modelugeInfoReceiver == null) {
                this.modelugeInfoReceiver = new ModelugeInfoReceiver(src, dst, ModelugeConst.AMID_MODELUGE, 0, this);
            }
            this.modelugeInfoReceiver.setSetParam(this.setParamsFromConfig.get(this.setParamsIdx++));
            this.startParamsSet();
        } else if(device == null)
            Timber.e("device == null");
        else {
            // No params to set, proceed directly to done
            Timber.d("setParams: no params to set, proceeding to done");
            this.loadingActuallyDone();
        }
    }

    /**
     * paramSet treats any set as part of a batch while setParamsFromConfig is non-null. A lone set
     * should therefore be issued only after delayRemoveModelugeProcessFragment has cleared that
     * list.
     */
    public void setParam(ConfParam param) {
        Device device = SmartApp.instance().getAccessedDevice();
        if(device != null) {
            int src = this.appPrefs.getValue().getMyAddress();
            int dst = device.getId();
            this.cachedSrc = src;
            this.cachedDst = dst;
            this.destGuid = device.getGUID();
            // An existing receiver is reused; param is applied to it or to a newly built one.
            if(this.modelugeInfoReceiver == null) {
                this.modelugeInfoReceiver = new ModelugeInfoReceiver(src, dst, ModelugeConst.AMID_MODELUGE, 0, this);
            }
            this.modelugeInfoReceiver.setSetParam(param);
            this.startParamsSet();
        } else
            Timber.e("device == null");
    }

    @Override
    public void requestCancelled() {
        if(this.view != null && this.modelugeInfoReceiver != null) {
            // The text depends on whether a set was in progress. The parameter being set and every
            // unsent batch entry from setParamsIdx onward are rolled back; the entry just before
            // that index is the current set and is rolled back separately.
            int id = (this.modelugeInfoReceiver.getSetParam() == null) ? R.string.cm_loading_params_cancelled : R.string.cm_setting_param_info_cancelled;
            this.processStatus.setText(id);
            this.processProgress.setVisibility(View.INVISIBLE);
            if(this.modelugeInfoReceiver.getSetParam() != null) this.modelugeInfoReceiver.getSetParam().valueChangeRollback();
            if(this.setParamsFromConfig != null) for(int i = this.setParamsIdx; i < this.setParamsFromConfig.size(); i++) this.setParamsFromConfig.get(i).valueChangeRollback();
        }
        Device device = SmartApp.instance().getAccessedDevice();
        if(device != null) device.confParamsAdapter.notifyDataSetChanged();
        // For reads the outcome goes to the matching listener: a full list load reports to the
        // display fragment, and a device-model get reports to the image holder.
        if(this.modelugeInfoReceiver != null && this.modelugeInfoReceiver.getSetParam() == null) {
            SmartexpActivity activity = ((SmartexpActivity) this.requireActivity());
            if (this.modelugeInfoReceiver.getGetParam() == null && activity.modelugeDisplayFragment != null)
                activity.modelugeDisplayFragment.loadFailed();
            else if (this.modelugeInfoReceiver.getGetParam() != null && this.modelugeInfoReceiver.getGetParam().getId() == ConfId.CONFID_DEVICE_MODEL && activity.imageHolderFragment != null)
                activity.imageHolderFragment.loadFailed();
        }
        this.delayRemoveModelugeProcessFragment();
    }

    @Override
    public void requestTimeout() {
        // Without a receiver the timeout is ignored, and the fragment is not removed.
        if(this.modelugeInfoReceiver == null) return;
        Timber.e("request timeout");
        int id = (this.modelugeInfoReceiver.getSetParam() == null) ? R.string.cm_loading_params_failed : R.string.cm_setting_param_info_failed;
        if (this.processStatus != null) this.processStatus.setText(id);
        if (this.processProgress != null) this.processProgress.setVisibility(View.INVISIBLE);
        if(this.modelugeInfoReceiver.getSetParam() != null) this.modelugeInfoReceiver.getSetParam().valueChangeRollback();
        if(this.setParamsFromConfig != null) for(int i = this.setParamsIdx; i < this.setParamsFromConfig.size(); i++) this.setParamsFromConfig.get(i).valueChangeRollback();
        Device device = SmartApp.instance().getAccessedDevice();
        if(this.modelugeInfoReceiver.getSetParam() == null) {
            if (this.modelugeInfoReceiver.getGetParam() == null) {
                SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
                if (activity != null && activity.modelugeDisplayFragment != null)
                    activity.modelugeDisplayFragment.loadFailed();
            } else {
                // When the device-model request times out, the fake device model is added once to
                // the device's parameters and passed to the image holder, so it still receives a
                // value.
                if (this.modelugeInfoReceiver.getGetParam().getId() == ConfId.CONFID_DEVICE_MODEL) {
                    if(device != null) {
                        List<ConfParam> devParams = device.getParams();
                        if (!devParams.contains(ConfDeviceModel.fakeConfDeviceModel))
                            devParams.add(ConfDeviceModel.fakeConfDeviceModel);
                    }
                    SmartexpActivity activity = ((SmartexpActivity) this.getActivity());
                    if (activity != null && activity.imageHolderFragment != null)
                        activity.imageHolderFragment.gotDeviceModel(ConfDeviceModel.fakeConfDeviceModel.getValue());
                    else
                        Timber.e("imageHolderFragment == null or activity == null");
                }
            }
        }
        if(device != null) device.confParamsAdapter.notifyDataSetChanged();
        // Every timeout handled here ends the session and removes the fragment after the default 1
        // s.
        this.delayRemoveModelugeProcessFragment();
    }

    /**
     * Status-manager hooks: the fragment itself is shown, at normal priority, and never hidden.
     */
    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }

    @Override
    public boolean remainHidden() {
        return false;
    }
}
