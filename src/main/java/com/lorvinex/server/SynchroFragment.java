/*
 * Schedules server synchronisation through WorkManager and shows its progress as a retained status
 * fragment. updateAndCommit chains four network-bound workers under one unique name: load devices,
 * load configurations, commit devices, commit configurations. commitDevices and
 * commitConfigurations each enqueue a single worker under its own name. Each method registers one
 * LiveData observer that feeds handleWorkInfos, which updates the status text and progress bar,
 * adds and removes the fragment through statusFragManager, posts DevicesUpdatedEvent on success
 * and schedules a five-minute retry on failure. syncNow runs a pending retry at once, and
 * remainHidden and isDone expose the hide and processing flags.
 */
package com.lorvinex.server;

import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.lorvinex.event.DevicesUpdatedEvent;
import com.lorvinex.motesearch.MoteSearchFragment;
import com.lorvinex.smartexp.IStatusFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.util.AppPreferences;
import com.lorvinex.worker.CommitDeviceConfigurationsToServerWorker;
import com.lorvinex.worker.CommitDevicesToServerWorker;
import com.lorvinex.worker.LoadConfigFromServerWorker;
import com.lorvinex.worker.LoadDevicesFromServerWorker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import kotlin.Lazy;

import org.greenrobot.eventbus.EventBus;
import org.koin.java.KoinJavaComponent;

import timber.log.Timber;

public class SynchroFragment extends Fragment implements IStatusFragment {

    /**
     * 5 * 60,000 ms = 300,000 ms, which fits an int, so handler.postDelayed waits five minutes
     * before a retry.
     */
    private static final int RETRY_FAILED_WORK_PERIOD = (int) (5 * DateUtils.MINUTE_IN_MILLIS);
    /**
     * Created in onCreate; the retry runnables and the delayed fragment removals are posted to it.
     * retryWork and handleWorkInfos recreate it if it is null.
     */
    public Handler handler;
    private WorkManager workManager;
    private LiveData<List<WorkInfo>> commitDevicesWorkInfos;
    private LiveData<List<WorkInfo>> commitDeviceConfigurationsWorkInfos;
    private LiveData<List<WorkInfo>> updateAndCommitWorkInfos;
    /**
     * Unique-work name of the last failed run waiting for its delayed retry, or null when nothing
     * is pending; syncNow reads and clears it.
     */
    private String retryWork;

    /**
     * Because the instance is retained, this survives configuration changes, so the full sync
     * starts only on the first resume of the fragment's life.
     */
    private boolean firstRun = true;
    public View view;
    private String statusString;
    private TextView processStatus;
    private ProgressBar progressBar;
    /**
     * processing controls progress-bar visibility; hide is reported by remainHidden, and both
     * together decide isDone.
     */
    private boolean processing = false;
    private boolean hide = false;

    private Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);

    /**
     * Kept as fields so handler.removeCallbacks gets the same instance that retryWork posted; a
     * fresh method reference would be a different object and would not cancel the pending retry.
     */
    private Runnable retryUpdateAndCommit = this::updateAndCommit;
    private Runnable retryCommitDevices = this::commitDevices;
    private Runnable retryCommitConfigurations = this::commitConfigurations;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate (" + hashCode() + ")");
        // Retaining the instance keeps the handler, the LiveData observers and any pending retry
        // alive across activity re-creation.
        setRetainInstance(true);
        handler = new Handler();

        // Uses the application context so the WorkManager lookup does not depend on the hosting
        // activity.
        workManager = WorkManager.getInstance(requireContext().getApplicationContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Timber.d("onCreateView (" + hashCode() + ")");
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.process_indefinite, container, false);

        processStatus = view.findViewById(R.id.process_indefinite_status);
        progressBar = view.findViewById(R.id.process_indefinite_progress);

        // Refills freshly inflated views with the last statusString and processing state, which
        // may have changed while no view existed.
        updateView();

        container.recomputeViewAttributes(view);

	    return view;
    }

    @Override
    public void onResume() {
        Timber.d("onResume (" + hashCode() + ")");
        super.onResume();
        // Later resumes do nothing here; after that, syncs start only from the force methods or
        // syncNow.
        if (firstRun) {
            firstRun = false;
            updateAndCommit();
        }
    }

    @Override
    public void onPause() {
        Timber.d("onPause (" + hashCode() + ")");
        super.onPause();

    }

    @Override
    public void onDestroyView() {
        Timber.d("onDestroyView (" + hashCode() + ")");
        // updateView checks view for null, so work updates that arrive after this still change the
        // fields and show up in the next onCreateView.
        view = null;
        processStatus = null;
        progressBar = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + hashCode() + ")");
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + hashCode() + ")");
        super.onDetach();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An AutoTransition on the parent animates layout changes of sibling views for 300 ms. On
        // exit, an alpha animation from 1 to 1 keeps this fragment fully visible for those same
        // 300 ms.
        ViewGroup container = null;
        if (getView() != null) {
            container = (ViewGroup) getView().getParent();
        }
        if (container != null) {
            AutoTransition transition = new AutoTransition();
            transition.setDuration(300);
            TransitionManager.beginDelayedTransition(container, transition);
        }

	    if (!enter) {
		    Animation anim = new AlphaAnimation(1.0f, 1.0f);
		    anim.setDuration(300);
		    return anim;
	    } else {
		    return super.onCreateAnimation(transit, enter, nextAnim);
	    }
    }

    private void updateAndCommit() {
        Timber.d("updateAndCommit (" + hashCode() + ")");

        // Each guard reports a non-fatal to Crashlytics and returns before any work is scheduled
        // or the fragment is hidden.
        if (workManager == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: workManager == null");
            crashlytics.recordException(new Throwable("WorkManager missing in updateAndCommit"));
            return;
        }

        if (handler == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: SynchroFragment handler == null?");
            crashlytics.recordException(new Throwable("Handler missing"));
            return;
        }

        // Cancels a pending five-minute retry, so a manual or syncNow call does not cause a second
        // run later.
        handler.removeCallbacks(retryUpdateAndCommit);

        // With server sync off, nothing is enqueued, but the fragment is still marked hidden
        // below.
        if (appPrefs.getValue().getEnableServerSync()) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest loadDevices = new OneTimeWorkRequest.Builder(LoadDevicesFromServerWorker.class)
                    .setConstraints(constraints)
                    .addTag("LOADING_DEVICES")
                    .build();

            OneTimeWorkRequest loadConfigs = new OneTimeWorkRequest.Builder(LoadConfigFromServerWorker.class)
                    .setConstraints(constraints)
                    .addTag("LOADING_CONFIG")
                    .build();

            OneTimeWorkRequest commitDevices = new OneTimeWorkRequest.Builder(CommitDevicesToServerWorker.class)
                    .setConstraints(constraints)
                    .addTag("COMMITTING_DEVICES")
                    .build();

            OneTimeWorkRequest commitConfigs = new OneTimeWorkRequest.Builder(CommitDeviceConfigurationsToServerWorker.class)
                    .setConstraints(constraints)
                    .addTag("COMMITTING_CONFIGURATIONS")
                    .build();

            // KEEP ignores this request while a chain with the same name is still pending or
            // running, so repeated calls do not stack. Each step starts only after the previous
            // one succeeds.
            workManager.beginUniqueWork("UPDATE_AND_COMMIT_ALL", ExistingWorkPolicy.KEEP, loadDevices)
                    .then(loadConfigs).then(commitDevices).then(commitConfigs).enqueue();

            // The observer is registered once per fragment. The unique-work LiveData reports every
            // step of the chain, so COMMITTING_CONFIGURATIONS is passed to mark the last step as
            // the one that completes it.
            if (updateAndCommitWorkInfos == null) {
                updateAndCommitWorkInfos = workManager.getWorkInfosForUniqueWorkLiveData("UPDATE_AND_COMMIT_ALL");
                updateAndCommitWorkInfos.observe(this, list -> handleWorkInfos(list, "COMMITTING_CONFIGURATIONS", "UPDATE_AND_COMMIT_ALL"));
            }
        } else {
            Timber.w("IGNORING updateAndCommit: server sync off");
        }

        // Set after enqueueing, so the fragment stays out of view until handleWorkInfos reports a
        // running status.
        hide = true;
        SmartApp.instance().statusFragManager.hideFragment(this);
    }

    private void commitDevices() {
        Timber.d("commitDevices (" + hashCode() + ")");

        if (workManager == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: workManager == null");
            crashlytics.recordException(new Throwable("WorkManager missing in commitDevices"));
            return;
        }

        if (handler == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: SynchroFragment handler == null?");
            crashlytics.recordException(new Throwable("Handler missing"));
            return;
        }

        handler.removeCallbacks(retryCommitDevices);

        if (appPrefs.getValue().getEnableServerSync()) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest commitDevices = new OneTimeWorkRequest.Builder(CommitDevicesToServerWorker.class)
                    .setConstraints(constraints)
                    .addTag("COMMITTING_DEVICES")
                    .build();

            // REPLACE cancels any pending or running COMMIT_DEVICES work and starts over, unlike
            // the KEEP policy of the full chain.
            workManager.beginUniqueWork("COMMIT_DEVICES", ExistingWorkPolicy.REPLACE, commitDevices).enqueue();

            if (commitDevicesWorkInfos == null) {
                commitDevicesWorkInfos = workManager.getWorkInfosForUniqueWorkLiveData("COMMIT_DEVICES");
                commitDevicesWorkInfos.observe(this, list -> handleWorkInfos(list, "COMMITTING_DEVICES", "COMMIT_DEVICES"));
            }
        } else {
            Timber.w("IGNORING commitDevices: server sync off");
        }

        hide = true;
        SmartApp.instance().statusFragManager.hideFragment(this);
    }

    private void commitConfigurations() {
        Timber.d("commitConfigurations (" + hashCode() + ")");

        if (workManager == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: workManager == null");
            crashlytics.recordException(new Throwable("WorkManager missing in commitConfigurations"));
            return;
        }

        if (handler == null) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: SynchroFragment handler == null?");
            crashlytics.recordException(new Throwable("Handler missing"));
            return;
        }

        handler.removeCallbacks(retryCommitConfigurations);

        if (appPrefs.getValue().getEnableServerSync()) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();

            OneTimeWorkRequest commitConfigs = new OneTimeWorkRequest.Builder(CommitDeviceConfigurationsToServerWorker.class)
                    .setConstraints(constraints)
                    .addTag("COMMITTING_CONFIGURATIONS")
                    .build();

            // Same REPLACE rule, applied to COMMIT_CONFIGURATIONS.
            workManager.beginUniqueWork("COMMIT_CONFIGURATIONS", ExistingWorkPolicy.REPLACE, commitConfigs).enqueue();

            if (commitDeviceConfigurationsWorkInfos == null) {
                commitDeviceConfigurationsWorkInfos = workManager.getWorkInfosForUniqueWorkLiveData("COMMIT_CONFIGURATIONS");
                commitDeviceConfigurationsWorkInfos.observe(this, list -> handleWorkInfos(list, "COMMITTING_CONFIGURATIONS", "COMMIT_CONFIGURATIONS"));
            }
        } else {
            Timber.w("IGNORING commitConfigurations: server sync off");
        }

        hide = true;
        SmartApp.instance().statusFragManager.hideFragment(this);
    }

    /**
     * Records the name for syncNow and posts the matching runnable after 300,000 ms. An unknown
     * name posts nothing but is still recorded.
     */
    private void retryWork(String uniqueWork) {
        Timber.e("retrying " + uniqueWork + " in " + RETRY_FAILED_WORK_PERIOD);
        retryWork = uniqueWork;

        if (handler == null) {
            handler = new Handler();
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("E/TAG: SynchroFragment handler == null?");
            crashlytics.recordException(new Throwable("Handler missing"));
        }

        switch (uniqueWork) {
            case "UPDATE_AND_COMMIT_ALL":
                handler.postDelayed(retryUpdateAndCommit, RETRY_FAILED_WORK_PERIOD);
                break;
            case "COMMIT_DEVICES":
                handler.postDelayed(retryCommitDevices, RETRY_FAILED_WORK_PERIOD);
                break;
            case "COMMIT_CONFIGURATIONS":
                handler.postDelayed(retryCommitConfigurations, RETRY_FAILED_WORK_PERIOD);
                break;
        }
    }

    /**
     * Runs the pending retry immediately. The called method removes the delayed runnable, so the
     * retry does not run a second time five minutes later. Without a recorded failure it does
     * nothing.
     */
    public void syncNow() {
        if (retryWork != null) {
            Timber.d("syncNow %s", retryWork);
            switch (retryWork) {
                case "UPDATE_AND_COMMIT_ALL":
                    updateAndCommit();
                    break;
                case "COMMIT_CONFIGURATIONS":
                    commitConfigurations();
                    break;
                case "COMMIT_DEVICES":
                    commitDevices();
                    break;
            }
            retryWork = null;
        }
    }

    /**
     * Walks the WorkInfo entries in order. The first FAILED entry, or the first SUCCEEDED entry
     * tagged finalWorkTag, ends the pass, and an empty or null list changes nothing.
     */
    private void handleWorkInfos(List<WorkInfo> workInfoList, String finalWorkTag, String uniqueWork) {
        if (workInfoList != null && !workInfoList.isEmpty()) {
            if (handler == null) {
                handler = new Handler();
                FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                crashlytics.log("E/TAG: SynchroFragment handler == null?");
                crashlytics.recordException(new Throwable("Handler missing"));
            }
            for (WorkInfo workInfo : workInfoList) {
                switch (workInfo.getState()) {
                    case RUNNING: {
                        // While another process is active, a running sync stays quiet and the rest
                        // of the list is not examined.
                        if (hasActiveProcesses()) {
                            return;
                        }
                        // Workers publish a string resource id under "STATUS"; -1 means no status
                        // has been published yet, and the previous text and state are kept.
                        int progress = workInfo.getProgress().getInt("STATUS", -1);
                        if (progress != -1) {
                            statusString = getString(progress);
                            processing = true;
                            hide = false;
                            updateView();
                        }
                        Timber.d("work progress: '" + statusString + "' tags:" + workInfo.getTags());
                        break;
                    }

                    case FAILED:
                        // A failure is shown even when it was hidden, unless another process is
                        // active.
                        if (!hasActiveProcesses()) {
                            SmartApp.instance().statusFragManager.addFragment(this);
                        }

                        // The worker's "STATUS" resource defaults to sync_failed. When "ERROR" is
                        // non-empty, it is inserted into that resource as a format argument.
                        int progress = workInfo.getOutputData().getInt("STATUS", R.string.sync_failed);
                        String errorString = workInfo.getOutputData().getString("ERROR");
                        if (errorString != null && !errorString.isEmpty()) {
                            statusString = String.format(getString(progress), errorString);
                        } else {
                            statusString = getString(progress);
                        }

                        processing = false;
                        hide = true;
                        updateView();

                        SmartexpActivity activity = SmartApp.instance().getActivity();
                        if (activity != null) {
                            activity.showSnackbar(statusString);
                        }

                        Timber.e("work failed: '" + statusString + "', error: " + errorString + " workinfo:" + workInfo);

                        // Removal is delayed by 1000 ms so the final message stays briefly
                        // visible.
                        handler.postDelayed(() -> SmartApp.instance().statusFragManager.removeFragment(this), 1000);

                        // Every failure schedules a retry of the whole unique work, not only of
                        // the failed step.
                        retryWork(uniqueWork);
                        return;

                    case SUCCEEDED:
                        // SUCCEEDED entries of earlier steps in the chain are skipped; only the
                        // step tagged finalWorkTag completes the run.
                        if (workInfo.getTags().contains(finalWorkTag)) {
                            if (!hasActiveProcesses()) {
                                SmartApp.instance().statusFragManager.addFragment(this);
                            }

                            statusString = getString(workInfo.getOutputData().getInt("STATUS", R.string.sync_done));

                            processing = false;
                            hide = true;
                            updateView();

                            Timber.d("work finished: '" + statusString + "' workinfo:" + workInfo);

                            // The "DATABASE_UPDATED" output flag triggers DevicesUpdatedEvent,
                            // which passes along the "FORCE_UPDATE" flag (default false).
                            if (workInfo.getOutputData().getBoolean("DATABASE_UPDATED", false)) {
                                EventBus.getDefault().post(new DevicesUpdatedEvent(workInfo.getOutputData().getBoolean("FORCE_UPDATE", false)));
                            }

                            handler.postDelayed(() -> SmartApp.instance().statusFragManager.removeFragment(this), 1000);
                            return;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Returns true when a MoteSearchFragment is registered, a key exchange is active, the
     * certificate upload fragment is active, or the devices list is verifying devices. With no
     * activity it returns false.
     */
    private boolean hasActiveProcesses() {
        SmartexpActivity activity = SmartApp.instance().getActivity();
        if (activity == null) {
            return false;
        }
        MoteSearchFragment moteSearchFragment = (MoteSearchFragment) SmartApp.instance().statusFragManager.findInstanceOf(MoteSearchFragment.class);
        return moteSearchFragment != null ||
                activity.hasActiveKeyExchanges() ||
                !activity.certUploadFragmentNotActive() ||
                (activity.devicesFragment != null && activity.devicesFragment.isVerifyingDevices());
    }

    /**
     * Public entry points for the three syncs. Each cancels that sync's pending retry before
     * enqueueing.
     */
    public void forceUpdate() {
        updateAndCommit();
    }

    public void forceCommitDevices() {
        commitDevices();
    }

    public void forceCommitDeviceConfigurations() {
        commitConfigurations();
    }

    /**
     * Does nothing while no view exists, because the widget references are cleared in
     * onDestroyView.
     */
    private void updateView() {
        if (view != null) {
            processStatus.setText(statusString);

            progressBar.setVisibility(processing ? View.VISIBLE : View.GONE);
        }
    }

    public boolean remainHidden() {
        return hide;
    }

    /**
     * True only after a success or failure, since both set processing false and hide true; while
     * running, processing is true.
     */
    public boolean isDone() {
        return !processing && hide;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public boolean isLowPriority() {
        return true;
    }

}
