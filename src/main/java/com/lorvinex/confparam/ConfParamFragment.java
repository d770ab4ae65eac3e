/*
 * Runs one configuration-parameter exchange with the currently accessed device and shows its
 * progress. The exchange fetches the whole parameter list, fetches one parameter, sets one, or
 * sets a list one after another. A public entry method creates a ConfParamHandler, and once a view
 * exists a start method registers local broadcast receivers and asks Communication for a key
 * exchange. Key-exchange status broadcasts then start, pause or fail the handler, and incoming
 * message broadcasts are fed into it. The handler reports back through the callback methods here,
 * which send messages, run timers, update the progress views and store results. The completion,
 * cancel and timeout callbacks end in delayRemoveConfParamFragment, which clears the operation
 * state and removes the fragment a second later.
 */
package com.lorvinex.confparam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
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

import com.lorvinex.communication.Communication;
import com.lorvinex.confparam.message.AckSetParamMessage;
import com.lorvinex.confparam.message.BBInfoMessage;
import com.lorvinex.confparam.message.ConfListMessage;
import com.lorvinex.confparam.message.ParamInfoMessage;
import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.message.ActiveMessage;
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
 * Acts both as a status fragment for the app's status fragment manager and as the handler's
 * callback. At most one ConfParamHandler is active at a time.
 */
public class ConfParamFragment extends Fragment implements IStatusFragment, ConfParamHandler.IConfParamHandlerCallback {
	public View view;
	public Handler handler;
	/**
	 * Stays true until registerReceivers runs. While true, onViewCreated may still start an
	 * operation that was requested before the view existed.
	 */
	private boolean firstRun = true;
	/**
	 * Null when no operation is in progress. The entry methods only build a handler when this is
	 * null, so while one exists a later call keeps the existing handler and its parameter.
	 */
	private ConfParamHandler confParamHandler;
	private TextView processStatus;
	private TextView processPercent;
	private ProgressBar processProgress;
	private ImageButton processCancel;
	/**
	 * Obtained in onCreate under this class's canonical name and released under the same name in
	 * cleanup. It is null afterwards, so send and the key-exchange calls are skipped.
	 */
	private Communication comm;

	/**
	 * Koin lazy injection: the instance is resolved on the first getValue call, not when the
	 * fragment is built.
	 */
	private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);
	private Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);

	/**
	 * Batch being written by setParams. setParamsIdx is the index of the next item to hand to a
	 * new handler, so while item k of n (1-based) is in flight it equals k.
	 */
	private List<ConfParam> setParams;
	private int setParamsIdx;
	/**
	 * GUID captured when a set starts. paramSet stores the committed value under this GUID rather
	 * than looking up the accessed device again.
	 */
	private String destGuid;

	/**
	 * Turns key-exchange status into handler state, but only for broadcasts whose address matches
	 * the accessed device. Broadcasts for other addresses are ignored without a log.
	 */
	private BroadcastReceiver onSecurityStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("SECURITY_KEY_EXCHANGE".equals(action)) {
				Bundle args = intent.getExtras();
				// requireNonNull throws if the intent carries no extras. A missing key makes
				// getInt return 0.
				int addr = Objects.requireNonNull(args).getInt("addr");
				int statusCode = args.getInt("statusCode");
				if (SmartApp.instance().getAccessedDevice() != null && addr == SmartApp.instance().getAccessedDevice().getId()) {
					// 12: key exchange succeeded, 11: key exchange failed, other: still in progress
					if (statusCode == DSecJNI.KE_DONE) {
						if (confParamHandler != null) confParamHandler.start();
					} else if (statusCode == DSecJNI.KE_FAILED) {
						if (confParamHandler != null) confParamHandler.fail();
					} else {
						if (confParamHandler != null) confParamHandler.pause();
					}
				}
				else if (SmartApp.instance().getAccessedDevice() == null) {
					Timber.e("getAccessedDevice == null");
				}
			}
			else if ("SECURITY_KEY_EXCHANGE_NOT_NECESSARY".equals(action)) {
				if (confParamHandler != null) confParamHandler.start();
			}
		}
	};

	/**
	 * The four message receivers are registered under the message class's canonical name as
	 * action. Each one casts the "message" Parcelable extra to that type and passes it to the
	 * handler's matching receive overload.
	 */
	private BroadcastReceiver onConfListReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (confParamHandler != null) confParamHandler.receive((ConfListMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
		}
	};

	private BroadcastReceiver onParamInfoReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (confParamHandler != null) confParamHandler.receive((ParamInfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
		}
	};

	private BroadcastReceiver onBBInfoReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (confParamHandler != null) confParamHandler.receive((BBInfoMessage) Objects.requireNonNull(Objects.requireNonNull(intent.getExtras()).getParcelable("message")));
		}
	};

	private BroadcastReceiver onAckSetParamReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (confParamHandler != null) confParamHandler.receive((AckSetParamMessage) Objects.requireNonNull(intent.getExtras()).getParcelable("message"));
		}
	};

	protected View.OnClickListener onCancel = view -> cancel();

	/**
	 * Called by every start method before the key exchange is requested, so the status and message
	 * broadcasts are already being listened for when the exchange begins. Clearing firstRun here
	 * stops onViewCreated from starting the same operation a second time.
	 */
	protected void registerReceivers() {
		firstRun = false;
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
        IntentFilter filter = new IntentFilter(ConfListMessage.class.getCanonicalName());
		lbm.registerReceiver(onConfListReceived, filter);
		filter = new IntentFilter(ParamInfoMessage.class.getCanonicalName());
		lbm.registerReceiver(onParamInfoReceived, filter);
		filter = new IntentFilter(BBInfoMessage.class.getCanonicalName());
		lbm.registerReceiver(onBBInfoReceived, filter);
		filter = new IntentFilter(AckSetParamMessage.class.getCanonicalName());
		lbm.registerReceiver(onAckSetParamReceived, filter);
		// One receiver handles both key-exchange actions by checking the action string in
		// onReceive.
		filter = new IntentFilter("SECURITY_KEY_EXCHANGE");
		filter.addAction("SECURITY_KEY_EXCHANGE_NOT_NECESSARY");
		lbm.registerReceiver(onSecurityStatus, filter);
	}

	/**
	 * requireContext throws IllegalStateException when the fragment is no longer attached. That
	 * case is logged instead of propagated. This runs both from delayRemoveConfParamFragment and
	 * from cleanup.
	 */
	protected void unregisterReceivers() {
		try {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(requireContext());
			lbm.unregisterReceiver(onConfListReceived);
			lbm.unregisterReceiver(onParamInfoReceived);
			lbm.unregisterReceiver(onBBInfoReceived);
			lbm.unregisterReceiver(onAckSetParamReceived);
			lbm.unregisterReceiver(onSecurityStatus);
		} catch (IllegalStateException e) {
			Timber.e(e, "Could not unregister receivers");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate (" + this.hashCode() + ")");
		// A retained instance survives configuration changes, so the handler, Communication and
		// any running operation outlive view recreation. Only the views are rebuilt.
		setRetainInstance(true);
		// Created on the thread running onCreate; startTimer and stopTimer post to and remove from
		// it. The timer callbacks therefore need onCreate to have run.
		handler = new Handler();
		comm = Communication.getInstance(getClass().getCanonicalName());
	}

	/**
	 * An entry method called before the view existed built the handler, but its start method
	 * returned early because view was null. The operation is started here instead. The branch is
	 * chosen by the handler's fields: setParam wins over getParam, and neither means a list
	 * request.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Timber.d("onViewCreated (" + this.hashCode() + ")");
		if (confParamHandler != null && firstRun) {
			firstRun = false;
			if (confParamHandler.setParam != null) startParamSet();
			else if (confParamHandler.getParam != null) startParamGet();
			else startRequestingParams();
		}
	}

	/**
	 * Inflates the shared progress layout and wires the cancel button. The start methods and
	 * callbacks write into these views.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Timber.d("onCreateView (" + this.hashCode() + ")");
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.process, container, false);

		processStatus = view.findViewById(R.id.process_status);
		processPercent = view.findViewById(R.id.process_percent);
		processProgress = view.findViewById(R.id.process_progress);
		processCancel = view.findViewById(R.id.process_cancel);
		processCancel.setOnClickListener(onCancel);
		TooltipCompat.setTooltipText(processCancel, requireContext().getString(R.string.cancel));

		return view;
	}

	/**
	 * Clears the view references so the retained fragment does not hold the old hierarchy. The
	 * start methods check view for null, but the progress callbacks write to these fields
	 * directly.
	 */
	@Override
	public void onDestroyView() {
		Timber.d("onDestroyView (" + this.hashCode() + ")");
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
		// A running handler is cancelled first. The Communication instance is released on both
		// paths here.
		if (confParamHandler != null && confParamHandler.isRunning()) confParamHandler.cancel();
		cleanup();
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Timber.d("onDetach (" + this.hashCode() + ")");
		super.onDetach();
	}

	/**
	 * The two-argument handler constructor is the list request. Source address comes from
	 * preferences and destination from the accessed device's id. Without an accessed device only
	 * an error is logged.
	 */
	public void getParams() {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            int myAddr = appPrefs.getValue().getMyAddress();
			int destAddr = accessedDevice.getId();
			if (confParamHandler == null) {
				confParamHandler = new ConfParamHandler(myAddr, destAddr, this);
			}
			startRequestingParams();
		}
		else {
			Timber.e("device == null");
		}
	}

	public void getParam(ConfParam param) {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            int myAddr = appPrefs.getValue().getMyAddress();
			int destAddr = accessedDevice.getId();
			if (confParamHandler == null) {
				// The false flag selects a read of this single parameter.
				confParamHandler = new ConfParamHandler(myAddr, destAddr, false, param, this);
			}
			startParamGet();
		}
		else {
			Timber.e("device == null");
		}
	}

	public void setParam(ConfParam param) {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            int myAddr = appPrefs.getValue().getMyAddress();
			int destAddr = accessedDevice.getId();
			destGuid = accessedDevice.getGUID();
			if (confParamHandler == null) {
				// The true flag selects a write. destGuid was taken just above so paramSet can
				// persist the value.
				confParamHandler = new ConfParamHandler(myAddr, destAddr, true, param, this);
			}
			startParamSet();
		}
		else {
			Timber.e("device == null");
		}
	}

	/**
	 * An empty list with a device present does nothing and logs nothing. The post-increment gives
	 * the first handler item 0 and leaves setParamsIdx at 1. For three params the status then
	 * reads 1 of 3.
	 */
	public void setParams(List<ConfParam> params) {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (params.size() > 0 && accessedDevice != null) {
            int myAddr = appPrefs.getValue().getMyAddress();
			int destAddr = accessedDevice.getId();
			setParams = params;
			destGuid = accessedDevice.getGUID();
			setParamsIdx = 0;
			if (confParamHandler == null) {
				confParamHandler = new ConfParamHandler(myAddr, destAddr, true, setParams.get(setParamsIdx++), this);
			}
			startParamsSet();
		}
		else if (accessedDevice == null) {
			Timber.e("device == null");
		}
	}
	
	/**
	 * A running handler is told to cancel, and the operation ends through its callbacks. With no
	 * running handler the fragment is removed straight away.
	 */
	public void cancel() {
		Timber.d("cancel get params");
		if (confParamHandler != null && confParamHandler.isRunning()) {
			confParamHandler.cancel();
		}
		else {
			delayRemoveConfParamFragment();
		}
	}

	/**
	 * Resets the progress display to zero and informs confParamsFragment that loading began. The
	 * handler itself only starts later, when the key-exchange broadcast arrives.
	 */
	private void startRequestingParams() {
		if (view != null) { 
			if (confParamHandler != null) {
				Timber.d("start requesting listView");
				processStatus.setText(R.string.cm_requesting_param_list);
				processProgress.setVisibility(View.VISIBLE);
				processProgress.setProgress(0);
				processPercent.setVisibility(View.VISIBLE);
				// The list request shows a literal "0%", while the other start methods format
				// search_x_percent.
				processPercent.setText("0%");
				registerReceivers();
				SmartexpActivity activity = (SmartexpActivity) requireActivity();
				if (activity.confParamsFragment != null) {
					activity.confParamsFragment.loadStarted();
				}
				else {
					Timber.e("activity.confParamsFragment = null");
				}
                if (SmartApp.instance().getAccessedDevice() != null && comm != null) {
                    comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
                }
			}
		}
	}

	private void startParamGet() {
		if (view != null) {
			if (confParamHandler != null) {
				Timber.d("start getting parameter");
                ConfParam getParam = confParamHandler.getParam;
                if (getParam != null) {
                    // The label is the name stored in preferences for this parameter id.
                    processStatus.setText(String.format(getString(R.string.cm_getting_param_info),
                            appPrefs.getValue().getConfigParam(getParam.getId()).name));
                }
                processProgress.setVisibility(View.VISIBLE);
				processProgress.setProgress(0);
				processPercent.setVisibility(View.VISIBLE);
				processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 0));
				registerReceivers();
				if (SmartApp.instance().getAccessedDevice() != null && comm != null) {
					comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
				}
			}
		}
	}

	private void startParamSet() {
		if (view != null) {
			if (confParamHandler != null) {
				Timber.d("start setting parameter");
				processStatus.setText(R.string.cm_setting_param_info);
				processProgress.setVisibility(View.VISIBLE);
				processProgress.setProgress(0);
				processPercent.setVisibility(View.VISIBLE);
				processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 0));
				registerReceivers();
				if (SmartApp.instance().getAccessedDevice() != null && comm != null) {
					comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
				}
			}
		}
	}

	/**
	 * Same flow as startParamSet, but the status names the position in the batch, using
	 * setParamsIdx as the current 1-based item number.
	 */
	private void startParamsSet() {
		if (view != null) {
			if (confParamHandler != null) {
				Timber.d("start setting parameter " + setParamsIdx + "/" + setParams.size());
				processStatus.setText(String.format(String.valueOf(getText(R.string.cm_setting_param_x_info)), setParamsIdx, setParams.size()));
				processProgress.setVisibility(View.VISIBLE);
				processProgress.setProgress(0);
				processPercent.setVisibility(View.VISIBLE);
				processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 0));
				registerReceivers();
				if (SmartApp.instance().getAccessedDevice() != null && comm != null) {
					comm.startKeyExchange(SmartApp.instance().getAccessedDevice().getId(), CommonConst.AMID_ENCRYPTED);
				}
			}
		}
	}

	/**
	 * Resets every piece of operation state so isDone reports true and a new entry call builds a
	 * fresh handler. The removal is posted 1000 ms later, so the final status text stays visible
	 * for that second. It does nothing when handler is null.
	 */
	private void delayRemoveConfParamFragment() {
		confParamHandler = null;
		setParams = null;
		destGuid = null;
		setParamsIdx = 0;
		unregisterReceivers();
        if (handler != null) {
            handler.postDelayed(() -> SmartApp.instance().statusFragManager.removeFragment(this), 1000);
        }
	}
	
	/**
	 * Unlike delayRemoveConfParamFragment, this also releases the Communication instance, and it
	 * leaves setParams and destGuid as they are.
	 */
	private void cleanup() {
		confParamHandler = null;
		unregisterReceivers();
		Communication.releaseInstance(getClass().getCanonicalName());
		comm = null;
	}

	/**
	 * Messages from the handler are dropped once comm has been released.
	 */
	@Override
	public void send(ActiveMessage msg) {
		if (comm != null) {
			comm.writeMessage(msg);
		}
	}

	/**
	 * delay is in milliseconds. stopTimer only removes the callback when given the same Runnable
	 * instance that was posted.
	 */
	@Override
	public void startTimer(int delay, Runnable timerTask) {
		handler.postDelayed(timerTask, delay);
	}

	@Override
	public void stopTimer(Runnable timerTask) {
		handler.removeCallbacks(timerTask);
	}

	/**
	 * First phase of a list request. percent is shown both on the bar and as formatted text.
	 */
	@Override
	public void requestListProgress(int percent) {
		processProgress.setProgress(percent);
		processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), percent));
	}

	/**
	 * Marks the switch from loading the list to loading each item's info. The bar restarts at 0
	 * for that second phase.
	 */
	@Override
	public void listLoaded() { 
		processStatus.setText(R.string.cm_requesting_param_info);
		processProgress.setProgress(0);
		processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 0));
	}

	@Override
	public void requestItemsProgress(int percent) {
		processProgress.setProgress(percent);
		processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), percent));
	}


	/**
	 * Stores the full list on the device, refreshes its adapter through the filter, clears
	 * paramsUpdateRequired and saves every non-BB param under the device GUID before forcing a
	 * configuration sync. The progress views and confParamsFragment are updated even when no
	 * device is accessed.
	 */
	@Override
	public void paramsReceived(List<ConfParam> params) {
		Timber.d("params received: %s", params.toString());
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            accessedDevice.setParams(params);
			accessedDevice.confParamsAdapter.getFilter().filter("notifyDataSetChanged");
			accessedDevice.paramsUpdateRequired = false;
			for (ConfParam param : params) {
				if (!param.isBBType()) {
					appData.getValue().getRepository().insertConfParam(new ConfigurationEntity(accessedDevice.getGUID(), param.getId(), param.getValue()));
				}
			}
			accessedDevice.configuredThisSession = true;
			SmartApp.instance().forceDeviceConfigurationSync();
		}
		processStatus.setText(R.string.cm_loading_params_done);
		processProgress.setProgress(100);
		processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 100));
		((SmartexpActivity)requireActivity()).confParamsFragment.loadDone();
		delayRemoveConfParamFragment();
	}

	/**
	 * Removing and re-adding replaces any equal param already in the device list and moves it to
	 * the end. The value is passed to imageHolderFragment as a device model for whichever param
	 * was read.
	 */
	@Override
	public void paramReceived(ConfParam param) {
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            List<ConfParam> params = accessedDevice.getParams();
            params.remove(param);
            params.add(param);
            accessedDevice.confParamsAdapter.getFilter().filter("notifyDataSetChanged");
        }
		processStatus.setText(R.string.cm_loading_param_done);
		processProgress.setProgress(100);
		processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 100));
		if (((SmartexpActivity)requireActivity()).imageHolderFragment != null) {
			((SmartexpActivity)requireActivity()).imageHolderFragment.gotDeviceModel(param.getValue());
		}
		delayRemoveConfParamFragment();
	}

	/**
	 * Commits the param locally, then persists it under destGuid unless it is BB-type. For a batch
	 * the next handler is created here instead of through an entry method.
	 */
	@Override
	public void paramSet(ConfParam param) {
		param.valueChangeCommited();
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            accessedDevice.configuredThisSession = true;
        }
        if (destGuid != null) {
        	// BB-type params are not synced
        	if (!param.isBBType()) {
				appData.getValue().getRepository().insertConfParam(new ConfigurationEntity(destGuid, param.getId(), param.getValue()));
			}
			else {
				Timber.e("Cannot sync param: %s", Long.toHexString(param.getId()));
			}
        }
        if (accessedDevice != null) {
        	SmartApp.instance().forceDeviceConfigurationSync();
		}
		if (setParams != null) {
			Timber.d("param " + setParamsIdx + "/" + setParams.size() + " set");
			// Example with three params: after the third write setParamsIdx is 3, which is not
			// below 3, so the batch finishes.
			if (setParamsIdx >= setParams.size()) {
				processStatus.setText(String.format(String.valueOf(getText(R.string.cm_setting_param_x_info_done)), setParamsIdx, setParams.size()));
				processProgress.setProgress(100);
				processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 100));
                if (accessedDevice != null) {
                    accessedDevice.confParamsAdapter.notifyDataSetChanged();
                }
                delayRemoveConfParamFragment();
			}
			else {
				// The new handler reuses the previous handler's source and destination. The
				// post-increment leaves setParamsIdx at the 1-based number of the item now in
				// flight. The receivers stay registered, and restarting the key exchange below
				// leads to the new handler being started by onSecurityStatus.
				confParamHandler = new ConfParamHandler(confParamHandler.src, confParamHandler.dst, true, setParams.get(setParamsIdx++), this);
				Timber.d("start setting parameter " + setParamsIdx + "/" + setParams.size());
				processStatus.setText(String.format(String.valueOf(getText(R.string.cm_setting_param_x_info)), setParamsIdx, setParams.size()));
				processProgress.setVisibility(View.VISIBLE);
				// Integer arithmetic. With three params, starting the second gives 100/3*1 = 33
				// and the third 66. With more than 100 params 100/size is 0, so the bar stays at
				// 0.
				processProgress.setProgress(100/setParams.size()*(setParamsIdx-1));
				processPercent.setVisibility(View.VISIBLE);
				processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 100/setParams.size()*(setParamsIdx-1)));
				if (comm != null) {
					comm.startKeyExchange(confParamHandler.dst, CommonConst.AMID_ENCRYPTED);
				}
			}
		}
		else {
			Timber.d("param set");
			processStatus.setText(R.string.cm_setting_param_info_done);
			processProgress.setProgress(100);
			processPercent.setText(String.format(String.valueOf(getText(R.string.search_x_percent)), 100));
            if (accessedDevice != null) {
                accessedDevice.confParamsAdapter.notifyDataSetChanged();
            }
            // channel parameter: switch channel before removing the fragment
            if (param.getId() == ConfId.CONFID_RADIO_CHANNEL) {
				// The Kotlin callback must return Unit. Removal waits until the channel change
				// reports back, and confParamsFragment is refreshed first.
				SmartApp.instance().getActivity().startChangeChannelIfNeeded((int) param.getValue(),
						() -> {
					((SmartexpActivity)requireActivity()).confParamsFragment.update();
					delayRemoveConfParamFragment();
					return Unit.INSTANCE;
				});
			}
			else {
				delayRemoveConfParamFragment();
			}
		}
	}

	/**
	 * View updates and rollbacks only run while both the view and the handler exist. Example for a
	 * batch of three cancelled during the second item (setParamsIdx 2): the handler's param (index
	 * 1) and index 2 are rolled back, while index 0, already committed, keeps its value.
	 */
	@Override
	public void requestCancelled() {
		if (view != null && confParamHandler != null) {
			int confParamsMsg = confParamHandler.setParam == null ? R.string.cm_loading_params_cancelled : R.string.cm_setting_param_info_cancelled;
			processStatus.setText(confParamsMsg);
			processProgress.setVisibility(View.INVISIBLE);
			processPercent.setVisibility(View.INVISIBLE);
			if (confParamHandler.setParam != null) {
				confParamHandler.setParam.valueChangeRollback();
			}
			if (setParams != null) {
				for (int i = setParamsIdx; i < setParams.size(); i++) {
					setParams.get(i).valueChangeRollback();
				}
			}
		}
        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (accessedDevice != null) {
            accessedDevice.confParamsAdapter.notifyDataSetChanged();
        }
        // Only reads notify their listener of failure: a list request tells confParamsFragment,
        // and a device-model read tells imageHolderFragment.
        if (confParamHandler != null && confParamHandler.setParam == null) {
			SmartexpActivity activity = (SmartexpActivity)requireActivity();
			if (confParamHandler.getParam == null) {
				if (activity.confParamsFragment != null) {
					activity.confParamsFragment.loadFailed();
				}
			}
			else if (confParamHandler.getParam.getId() == ConfId.CONFID_DEVICE_MODEL){
				if (activity.imageHolderFragment != null) {
					activity.imageHolderFragment.loadFailed();
				}
			}
		}
		delayRemoveConfParamFragment();
	}

	/**
	 * Same rollback as requestCancelled, but without checking view or handler for null.
	 */
	@Override
	public void requestTimeout() {
		int confParamsMsg = confParamHandler.setParam == null ? R.string.cm_loading_params_failed : R.string.cm_setting_param_info_failed;
		processStatus.setText(confParamsMsg);
		processProgress.setVisibility(View.INVISIBLE);
		processPercent.setVisibility(View.INVISIBLE);
		if (confParamHandler.setParam != null) {
			confParamHandler.setParam.valueChangeRollback();
		}
		if (setParams != null) {
			for (int i = setParamsIdx; i < setParams.size(); i++) {
				setParams.get(i).valueChangeRollback();
			}
		}

        Device accessedDevice = SmartApp.instance().getAccessedDevice();
        if (confParamHandler.setParam == null) {
			if (confParamHandler.getParam == null) {
				((SmartexpActivity)requireActivity()).confParamsFragment.loadFailed();
			}
			else if (confParamHandler.getParam.getId() == ConfId.CONFID_DEVICE_MODEL){
				if (accessedDevice != null) {
					List<ConfParam> params = accessedDevice.getParams();
					if (!params.contains(ConfDeviceModel.fakeConfDeviceModel)) {
						params.add(ConfDeviceModel.fakeConfDeviceModel);
					}
				}
				if (((SmartexpActivity)requireActivity()).imageHolderFragment != null) {
					((SmartexpActivity)requireActivity()).imageHolderFragment.gotDeviceModel(ConfDeviceModel.fakeConfDeviceModel.getValue());
				}
				else {
					Timber.e("imageHolderFragment == null");
				}
			}
		}
        if (accessedDevice != null) {
            accessedDevice.confParamsAdapter.notifyDataSetChanged();
        }
        delayRemoveConfParamFragment();
	}

	/**
	 * True before any operation, after delayRemoveConfParamFragment or cleanup has cleared the
	 * handler, and while a handler exists but is not running.
	 */
	@Override
	public boolean isDone() {
		return confParamHandler == null || !confParamHandler.isRunning();
	}

	/**
	 * The status-fragment flags are constant: never low priority, never kept hidden.
	 */
	@Override
	public boolean isLowPriority() {
		return false;
	}

	@Override
	public Fragment getFragment() {
		return this;
	}

	@Override
	public boolean remainHidden() {
		return false;
	}
}
