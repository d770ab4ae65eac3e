/*
 * Drives the fetch of one picture from the accessed device and shows its progress in the process
 * layout. First a key exchange runs through Communication. When the security broadcast reports
 * success, ImageRequester sends requests until the device replies with an alarm or a shoot-done
 * message. The reply then builds an ImageLoader, which downloads the image data. Local broadcasts
 * route each incoming message type to whichever helper is currently set. Every outcome (picture,
 * cancel, failure) is reported to the activity's ImageHolderFragment, and the fragment then asks
 * the status fragment manager to remove it after a one-second delay.
 */
package com.lorvinex.image;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.TooltipCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.alarm.message.AlarmMessage;
import com.lorvinex.alarm.message.AlarmV3Message;
import com.lorvinex.communication.Communication;
import com.lorvinex.image.message.CameraShootDoneMessage;
import com.lorvinex.image.message.ImageDataMessage;
import com.lorvinex.image.message.RoiDataMessage;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.smartexp.CommonConst;
import com.lorvinex.smartexp.IStatusFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.util.AppPreferences;

import java.util.Locale;
import java.util.Objects;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class ImageLoaderFragment extends Fragment implements IStatusFragment, ImageLoader.IImageLoaderCallback,
        ImageRequester.IImageRequesterCallback {

    /**
     * Set only during the request phase and nulled as soon as a reply arrives or the process ends,
     * so whether it is non-null also decides which helper the security broadcasts drive.
     */
    private ImageRequester imageRequester;
    /**
     * Built only when the requester reports a reply. It is the only target of the image and ROI
     * data broadcasts.
     */
    private ImageLoader imageLoader;
    /**
     * Stored by getPicture but passed to the loader only when startLoadingPicture runs. getThumb
     * also picks the status text shown while loading.
     */
    private Long deviceModel;
    private boolean getThumb;

    public Handler handler;
    public View view;

    /**
     * Obtained under this class's canonical name in onCreate and released under the same name in
     * cleanup. It is null afterwards, which turns send into a no-op and stops new loaders from
     * being built.
     */
    private Communication comm;
    /**
     * Keeps the automatic start in onViewCreated to a single run, because the retained instance
     * may have its view recreated several times.
     */
    private boolean firstRun = true;

    private TextView processStatus;
    private TextView processPercent;
    private ProgressBar processProgress;
    private ImageButton processCancel;

    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    // processProgress 0-100 = 31000 msec
    private CountDownTimer countDown = new CountDownTimer(ImageRequester.IR_REQ_TIMEOUT, 310) {

        @Override
        public void onTick(long millisUntilFinished) {
            // Elapsed share of the timeout as a whole percent. With 15500 ms left, (31000 - 15500)
            // * 100 / 31000 = 50. A tick every 310 ms gives about 100 steps over the window.
            int progress = (int) ((ImageRequester.IR_REQ_TIMEOUT - millisUntilFinished) * 100 / ImageRequester.IR_REQ_TIMEOUT);
            showProgress(progress);
        }

        @Override
        public void onFinish() {
            // Only fills the bar; ending the request is left to the requester's own timeout
            // runnable.
            showProgress(100);
        }
    };

    /**
     * Posted one second after an outcome. getPicture removes it again if a new request starts in
     * the meantime. The check keeps the fragment if a helper is active again when it runs.
     */
    private Runnable removeFragRunnable = new Runnable() {
        @Override
        public void run() {
            if ((imageRequester != null && imageRequester.isRequesting()) ||
                    (imageLoader != null && imageLoader.isLoading())) {
                return;
            }
            SmartApp.instance().statusFragManager.removeFragment(ImageLoaderFragment.this);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + this.hashCode() + ")");
        // Retaining the instance keeps the requester, loader, comm and firstRun across
        // configuration changes while only the view is rebuilt.
        setRetainInstance(true);
        // The no-argument Handler binds to the current thread's looper, so the requester's timers
        // and the delayed removal all run on this thread.
        handler = new Handler();
        comm = Communication.getInstance(this.getClass().getCanonicalName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated (" + this.hashCode() + ")");

        // Effective only if getPicture already created the requester. Otherwise the guard in
        // startRequestingPicture makes this a no-op, and getPicture starts the request later.
        if (firstRun) {
            firstRun = false;
            startRequestingPicture();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + this.hashCode() + ")");
        super.onCreateView(inflater, container, savedInstanceState);

        view = inflater.inflate(R.layout.process, container, false);

        processStatus = view.findViewById(R.id.process_status);
        processPercent = view.findViewById(R.id.process_percent);
        processProgress = view.findViewById(R.id.process_progress);
        processCancel = view.findViewById(R.id.process_cancel);
        processCancel.setOnClickListener(onCancel);
        TooltipCompat.setTooltipText(processCancel, requireContext().getString(R.string.cancel));

        container.recomputeViewAttributes(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView (" + this.hashCode() + ")");
        // Dropping the views makes later callbacks skip UI updates, since they check processStatus
        // or processProgress for null.
        view = null;
        processStatus = null;
        processPercent = null;
        processProgress = null;
        processCancel = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + this.hashCode() + ")");
        // In each active case, cancel() runs first so the helper reports cancellation through its
        // callback while comm still exists. cleanup then drops the helpers, unregisters the
        // receivers and releases the Communication instance.
        if (imageRequester != null && imageRequester.isRequesting()) {
            // request is pending
            // cancel it, then clean up
            imageRequester.cancel();
            cleanup();
        } else if (imageLoader != null && imageLoader.isLoading()) {
            // loading is pending now
            // cancel it, then clean up
            imageLoader.cancel();
            cleanup();
        } else {
            cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + this.hashCode() + ")");
        super.onDetach();
    }

    protected View.OnClickListener onCancel = v -> cancelGetPicture();

    private BroadcastReceiver onSecurityStatus = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Key-exchange results are handled only when addr matches the accessed device; results
            // for other devices are ignored.
            if ("SECURITY_KEY_EXCHANGE".equals(action)) {
                Bundle extras = intent.getExtras();
                int addr = Objects.requireNonNull(extras).getInt("addr");
                int statusCode = extras.getInt("statusCode");

                if (addr == SmartApp.instance().getAccessedDevice().getId()) {
                    // On success, whichever helper is set starts. The requester sends its first
                    // request from idle or resends after a pause, and the countdown starts. The
                    // loader gets null options.
                    if (statusCode == DSecJNI.KE_DONE) {
                        if (imageRequester != null) {
                            imageRequester.start();
                            countDown.start();
                        } else if (imageLoader != null) {
                            imageLoader.start(null, null);
                        }
                    } else if (statusCode == DSecJNI.KE_FAILED) {
                        if (imageRequester != null) {
                            imageRequester.fail();
                            countDown.cancel();
                            requestTimeout();
                        } else if (imageLoader != null) {
                            imageLoader.fail();
                        }
                    } else {
                        // pause the loading process
                        if (imageRequester != null) {
                            imageRequester.pause();
                            countDown.cancel();
                        } else if (imageLoader != null) {
                            imageLoader.pause();
                        }
                    }
                }
            } else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY".equals(action)) {
                // Same start logic as KE_DONE, but without the address check.
                if (imageRequester != null) {
                    imageRequester.start();
                    countDown.start();
                } else if (imageLoader != null) {
                    imageLoader.start(null, null);
                }
            }
        }
    };

    private BroadcastReceiver onAlarmReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each message receiver reads the parcelable extra named "message" and forwards it
            // only while the matching helper exists. An intent without extras throws from
            // requireNonNull.
            if (imageRequester != null)
                imageRequester.receive((AlarmMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    private BroadcastReceiver onAlarmV3Received = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (imageRequester != null)
                imageRequester.receive((AlarmV3Message) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    private BroadcastReceiver onCameraShootDoneReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (imageRequester != null)
                imageRequester.receive((CameraShootDoneMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    private BroadcastReceiver onImageDataReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (imageLoader != null)
                imageLoader.receive((ImageDataMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    private BroadcastReceiver onRoiDataReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (imageLoader != null)
                imageLoader.receive((RoiDataMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
        }
    };

    /**
     * The actions are the canonical class names of the message types, so a broadcast is delivered
     * only if its intent uses exactly that action string.
     */
    protected void registerReceivers() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());

        IntentFilter alarmFilter = new IntentFilter(AlarmMessage.class.getCanonicalName());
        broadcastManager.registerReceiver(onAlarmReceived, alarmFilter);

        IntentFilter alarmV3Filter = new IntentFilter(AlarmV3Message.class.getCanonicalName());
        broadcastManager.registerReceiver(onAlarmV3Received, alarmV3Filter);

        IntentFilter shootDoneFilter = new IntentFilter(CameraShootDoneMessage.class.getCanonicalName());
        broadcastManager.registerReceiver(onCameraShootDoneReceived, shootDoneFilter);

        IntentFilter imageFilter = new IntentFilter(ImageDataMessage.class.getCanonicalName());
        broadcastManager.registerReceiver(onImageDataReceived, imageFilter);

        IntentFilter roiFilter = new IntentFilter(RoiDataMessage.class.getCanonicalName());
        broadcastManager.registerReceiver(onRoiDataReceived, roiFilter);

        IntentFilter securityFilter = new IntentFilter("SECURITY_KEY_EXCHANGE");
        securityFilter.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY");
        broadcastManager.registerReceiver(onSecurityStatus, securityFilter);
    }

    protected void unregisterReceivers() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(requireContext());
        broadcastManager.unregisterReceiver(onAlarmReceived);
        broadcastManager.unregisterReceiver(onAlarmV3Received);
        broadcastManager.unregisterReceiver(onCameraShootDoneReceived);
        broadcastManager.unregisterReceiver(onImageDataReceived);
        broadcastManager.unregisterReceiver(onRoiDataReceived);
        broadcastManager.unregisterReceiver(onSecurityStatus);
    }

    @Override
    public boolean isLowPriority() {
        return false;
    }

    @Override
    public boolean remainHidden() {
        return false;
    }

    /**
     * Records the options and cancels any pending removal. It reuses an existing requester or
     * creates one from this app's address and the accessed device id, then tries to start. If the
     * view is not there yet, onViewCreated starts the request on its first run.
     */
    void getPicture(Long deviceModel, boolean getThumb) {
        this.deviceModel = deviceModel;
        this.getThumb = getThumb;

        // remove the fragment remove runnable (if any)
        if (handler != null) {
            handler.removeCallbacks(removeFragRunnable);
        }

        // setup the image requester and start the request process
        int myAddr = appPrefs.getValue().getMyAddress();
        int accessedAddr = SmartApp.instance().getAccessedDevice().getId();
        if (imageRequester == null)
            imageRequester = new ImageRequester(myAddr, accessedAddr, this);
        startRequestingPicture();
    }

    /**
     * Cancels whichever phase is active, and the helper reports back through requestCancelled or
     * loadingCancelled. With nothing active, it reports failure and schedules removal directly,
     * but only while attached to an activity.
     */
    public void cancelGetPicture() {
        Timber.d("cancel get picture");
        if (imageRequester != null && imageRequester.isRequesting()) {
            imageRequester.cancel();
        } else if (imageLoader != null && imageLoader.isLoading()) {
            imageLoader.cancel();
        } else {
            SmartexpActivity mainActivity = (SmartexpActivity) getActivity();
            if (mainActivity != null) {
                ImageHolderFragment imageHolderFragment = mainActivity.imageHolderFragment;
                if (imageHolderFragment != null) {
                    imageHolderFragment.loadFailed();
                }
                delayRemoveImageLoaderFragment();
            }
        }
    }

    private void startRequestingPicture() {
        // Needs the status widgets, a requester and comm. Receivers are registered before the key
        // exchange begins so its status broadcast can be received. The first request is sent only
        // when that broadcast arrives.
        if ((view != null) && (imageRequester != null) && (comm != null)) {
            Timber.d("start requesting picture");
            processStatus.setText(R.string.il_requesting);
            processProgress.setProgress(0);
            processPercent.setText(String.format(Locale.US, "%1$d%%", 0));
            registerReceivers();
            comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
        }
    }

    private void startLoadingPicture() {
        if ((view != null) && (imageLoader != null)) {
            Timber.d("start loading picture");
            // Passes the options stored by getPicture, unlike the security receiver, which starts
            // the loader with nulls.
            imageLoader.start(deviceModel, getThumb);
        }
    }

    private void delayRemoveImageLoaderFragment() {
        // Clearing both helpers makes isDone true and lets the removal runnable's check pass.
        // Unregistering means late broadcasts are ignored. comm stays until onDestroy.
        imageRequester = null;
        imageLoader = null;
        unregisterReceivers();
        handler.postDelayed(removeFragRunnable, 1000);
    }

    private void cleanup() {
        imageRequester = null;
        imageLoader = null;
        unregisterReceivers();

        // Released under the same key it was obtained with in onCreate.
        Communication.releaseInstance(this.getClass().getCanonicalName());
        comm = null;
    }

    // interface implementation IActiveMessageSend
    @Override
    public void send(ActiveMessage msg) {
        if (comm != null) {
            // Messages are silently dropped once cleanup has released comm.
            comm.writeMessage(msg);
        }
    }

    // interface implementation ITimer
    @Override
    public void startTimer(int msecs, Runnable r) {
        // Timers run on this fragment's handler and therefore on the thread that created it.
        handler.postDelayed(r, msecs);
    }

    @Override
    public void stopTimer(Runnable r) {
        handler.removeCallbacks(r);
    }

    /** Shows the progress on the bar and as a percentage; does nothing while the view is gone. */
    private void showProgress(int progress) {
        if (processProgress != null) {
            processProgress.setProgress(progress);
            processPercent.setText(String.format(Locale.US, "%1$d%%", progress));
        }
    }

    // interface implementation IImageRequesterCallback
    @Override
    public void alarmReceived(AlarmMessage alarmMsg) {
        // Ends the request phase: the countdown stops and shows 100 %, and the requester is
        // dropped. A loader is built from the alarm, sized by the maximum encrypted payload to the
        // alarm's sender. An existing loader is reused. If comm is released, no loader is built
        // and startLoadingPicture does nothing.
        Timber.d("alarm received");
        countDown.cancel();
        showProgress(100);

        imageRequester = null;
        if ((imageLoader == null) && (comm != null)) {
            imageLoader = new ImageLoader(alarmMsg,
                    comm.maxPayloadLength(alarmMsg.src, CommonConst.AMID_ENCRYPTED),
                    this, requireContext().getApplicationContext());
        }
        startLoadingPicture();
    }

    // interface implementation IImageRequesterCallback
    @Override
    public void alarmReceived(AlarmV3Message alarmV3Msg) {
        Timber.d("alarm received");
        countDown.cancel();
        showProgress(100);

        imageRequester = null;
        if ((imageLoader == null) && (comm != null)) {
            imageLoader = new ImageLoader(alarmV3Msg,
                    comm.maxPayloadLength(alarmV3Msg.src, CommonConst.AMID_ENCRYPTED),
                    this, requireContext().getApplicationContext());
        }
        startLoadingPicture();
    }

    // interface implementation IImageRequesterCallback
    @Override
    public void cameraShootDoneReceived(CameraShootDoneMessage cameraShootDoneMsg) {
        // Same as the alarm path, except the payload size is computed for ImageConst.AMID_IMAGE
        // instead of the encrypted message id.
        Timber.d("camera shoot done received");
        countDown.cancel();
        showProgress(100);

        imageRequester = null;
        if ((imageLoader == null) && (comm != null)) {
            imageLoader = new ImageLoader(cameraShootDoneMsg,
                    comm.maxPayloadLength(cameraShootDoneMsg.src, ImageConst.AMID_IMAGE),
                    this, requireContext().getApplicationContext());
        }
        startLoadingPicture();
    }

    // interface implementation IImageRequesterCallback
    @Override
    public void requestCancelled() {
        countDown.cancel();
        // requireActivity throws if the fragment is no longer attached when the requester calls
        // back.
        SmartexpActivity mainActivity = (SmartexpActivity) requireActivity();
        ImageHolderFragment imageHolderFragment = mainActivity.imageHolderFragment;
        if (imageHolderFragment != null) {
            imageHolderFragment.loadFailed();
        }

        if (processStatus != null) {
            processStatus.setText(R.string.il_requesting_cancelled);
        }
        delayRemoveImageLoaderFragment();
    }

    // interface implementation IImageRequesterCallback
    @Override
    public void requestTimeout() {
        // Called both by the requester's timeout runnable and by the KE_FAILED branch of the
        // security receiver.
        countDown.cancel();
        SmartexpActivity mainActivity = (SmartexpActivity) requireActivity();
        ImageHolderFragment imageHolderFragment = mainActivity.imageHolderFragment;
        if (imageHolderFragment != null) {
            imageHolderFragment.loadFailed();
        }
        if (processStatus != null) {
            processStatus.setText(R.string.il_requesting_failed);
        }
        delayRemoveImageLoaderFragment();
    }

    // interface implementation IImageLoaderCallback
    @Override
    public void pictureProgress(int progress) {
        if (processStatus != null) {
            // The status text is set on each progress update, choosing between thumbnail and full
            // image by getThumb.
            if (getThumb) {
                processStatus.setText(R.string.il_loading_thumb);
            } else {
                processStatus.setText(R.string.il_loading_img);
            }
        }
        showProgress(progress);
    }

    // interface implementation IImageLoaderCallback
    @Override
    public void pictureReceived(Bitmap img, ImageConst.DetectorSetting detectorSetting, Boolean is_thumb) {
        // Hands the bitmap and detector setting to the activity's image holder and then schedules
        // removal. The holder is used here without a null check.
        SmartexpActivity mainActivity = (SmartexpActivity) requireActivity();
        mainActivity.imageHolderFragment.loadDone(img, detectorSetting);
        delayRemoveImageLoaderFragment();
    }

    // interface implementation IImageLoaderCallback
    @Override
    public void loadingCancelled() {
        Timber.d("loading cancelled");
        SmartexpActivity mainActivity = (SmartexpActivity) requireActivity();
        ImageHolderFragment imageHolderFragment = mainActivity.imageHolderFragment;
        if (imageHolderFragment != null) {
            imageHolderFragment.loadFailed();
        }
        if (processStatus != null) {
            processStatus.setText(R.string.il_loading_cancelled);
        }
        delayRemoveImageLoaderFragment();
    }

    // interface implementation IImageLoaderCallback
    @Override
    public void loadingTimeout() {
        Timber.d("loading timed out");
        SmartexpActivity mainActivity = (SmartexpActivity) requireActivity();
        ImageHolderFragment imageHolderFragment = mainActivity.imageHolderFragment;
        if (imageHolderFragment != null) {
            imageHolderFragment.loadFailed();
        }
        if (processStatus != null) {
            processStatus.setText(R.string.il_loading_failed);
        }
        delayRemoveImageLoaderFragment();
    }

    @Override
    public boolean isDone() {
        // A null helper counts as finished, so this is true both before getPicture and after any
        // outcome.
        return (imageRequester == null || !imageRequester.isRequesting()) &&
                (imageLoader == null || !imageLoader.isLoading());
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
