/*
 * Shows the progress and result of a device trace as a list of trace items, a start/cancel button
 * and a received/sent statistics line. The trace itself runs in a TraceFragment held by SmartApp's
 * statusFragManager, and the button either adds that fragment or cancels it. traceStarted,
 * traceReceived, traceDone and traceFailed store the new state in static fields and redraw only
 * while rootView is set. onCreateView calls updateView, so a new view shows whatever was stored in
 * the meantime.
 */
package com.lorvinex.trace;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import timber.log.Timber;

public class TraceListFragment extends Fragment {
    /**
     * String resource id that is both the button label and the state the click listener switches
     * on: start_trace when idle, cancel_trace while a trace runs. It is static, so a new instance
     * keeps the current state.
     */
    private static int traceToggleState = R.string.start_trace;
    private View rootView;
    private RecyclerView rv;
   private Button toggleTrace;
    private TextView traceStats = null;

    /**
     * Counters from the latest traceReceived call, reset by traceStarted; they are static, so they
     * survive recreation of the view and instance.
     */
    public static int sent;
    public static int received;

    /**
     * Shared by every instance, so the last submitted tree is still there when a new view attaches
     * it.
     */
    public static final TraceListAdapter traceAdapter = new TraceListAdapter();
    public Handler handler;

    public void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate (" + hashCode() + ")");
        super.onCreate(savedInstanceState);

        // A retained instance is not created again on a configuration change, while onCreateView
        // and onViewCreated still run for each new view.
        setRetainInstance(true);
        handler = new Handler();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated (" + hashCode() + ")");

        if (SmartApp.instance().getAccessedDevice() != null) {
            // rv was set in onCreateView, which runs before this; the adapter is attached only
            // when SmartApp reports an accessed device.
            rv.setAdapter(traceAdapter);
        }

        // Pads the bottom by the bottom inset of the system bars and display cutout, so the
        // content clears them; left, top and right padding stay as they are.
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets1) -> {
            Insets systemInsets = insets1.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), systemInsets.bottom);
            return insets1;
        });
    }

    @Override
    public void onResume() {
        Timber.d("onResume (" + hashCode() + ")");

        super.onResume();
        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, "device trace");
        // Logged on every resume, not only on the first display.
        FirebaseAnalytics.getInstance(requireContext().getApplicationContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }

    @Override
    public void onDestroy() {
        Timber.d("onDestroy (" + hashCode() + ")");

        // Cancels a running trace before the fragment goes away, then resets the button state
        // through traceDone, which skips the redraw if rootView is already null.
        TraceFragment traceFragment =
                (TraceFragment) SmartApp.instance().statusFragManager.findInstanceOf(TraceFragment.class);
        if (traceFragment != null) {
            traceFragment.cancel();
        }

        traceDone();

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (" + hashCode() + ")");

        // Cleared so that trace callbacks arriving after detach still store state but leave views
        // alone.
        rootView = null;
        super.onDetach();

        SmartexpActivity activity = (SmartexpActivity) requireActivity();

        // Clears the activity's reference only if it still points at this instance, so a newer
        // fragment registered in its place is left alone.
        if (activity.traceListFragment != null && activity.traceListFragment == this) {
            activity.traceListFragment = null;
            activity.updateMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (" + hashCode() + ")");

        super.onCreateView(inflater, container, savedInstanceState);

        FragmentActivity activity = requireActivity();

        final TextView title;
        rootView = inflater.inflate(R.layout.trace_list, container, false);
            title = rootView.findViewById(R.id.title);
            title.setText(R.string.trace_list_title);
        rv = rootView.findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setHasFixedSize(true);

        toggleTrace = rootView.findViewById(R.id.toggle_trace);
        toggleTrace.setOnClickListener(toggleTraceClicked);

        traceStats = rootView.findViewById(R.id.trace_stats);

        // Shows the stored static state at once, so a recreated view reflects a trace that
        // started, progressed or ended while no view existed.
        updateView();

        return rootView;
    }

    /**
     * Trace is started.
     * Clear statistics and tree data.
     */
    void traceStarted() {
        Timber.d("traceStarted");
        sent = 0;
        received = 0;
        traceAdapter.submitList(null);

        // The label flips to cancel_trace, so the next click cancels instead of starting.
        traceToggleState = R.string.cancel_trace;

        if (rootView != null) {
            updateView();
        }
    }

    /**
     * A null tree keeps the list already shown, while the counters are always replaced; the
     * parameters shadow the static fields, hence the class-qualified assignments.
     */
    void traceReceived(int sent, int received, List<TraceListItem> traceTree) {
        Timber.d("traceReceived snd:" + sent +
                " rcv:" + received +
                " data: " + traceTree);

        if (traceTree != null) {
            traceAdapter.submitList(traceTree);
        }

        TraceListFragment.sent = sent;
        TraceListFragment.received = received;
        if (rootView != null) {
            updateView();
        }

    }

    /**
     * Trace is complete. Update state and statistics.
     */
    void traceDone() {
        Timber.d("traceDone");

        // Returns to start_trace, so the next click starts a new trace; the counters and list are
        // kept, so the final result stays visible.
        traceToggleState = R.string.start_trace;
        if (rootView != null) {
            updateView();
        }
    }

    /**
     * Same state change as traceDone: the button returns to start_trace and the last counters and
     * list stay on screen.
     */
    void traceFailed() {
        Timber.d("traceFailed");

        traceToggleState = R.string.start_trace;
        if (rootView != null) {
            updateView();
        }
    }

    // обработчик нажатия кнопки "Trace device"
    // Пользователь инициировал трассировку
    private View.OnClickListener toggleTraceClicked = v -> {
        // The stored label id selects the action, so what the button does always matches its text.
        switch (traceToggleState) {
            case R.string.start_trace:
                TraceFragment traceFragment =
                        (TraceFragment) SmartApp.instance().statusFragManager.findInstanceOf(TraceFragment.class);

                // A TraceFragment the manager already holds is passed to addFragment without
                // calling traceServer; only a newly created one gets traceServer first.
                if (traceFragment == null) {
                    traceFragment = new TraceFragment();
                    traceFragment.traceServer();
                }
                SmartApp.instance().statusFragManager.addFragment(traceFragment);

                break;

            // This only requests cancellation; the label goes back to start_trace only when
            // traceDone or traceFailed runs.
            case R.string.cancel_trace:
                traceFragment = (TraceFragment) SmartApp.instance().statusFragManager.findInstanceOf(TraceFragment.class);
                if (traceFragment != null) {
                    traceFragment.cancel();
                }

                break;

            default:
                return;
        }
    };

    public void updateView() {
        if (toggleTrace == null) {
            return;
        }
        toggleTrace.setText(traceToggleState);

        int percent;
        // A zero sent count shows 0% instead of dividing by zero.
        if (sent == 0) {
            percent = 0;
        } else {
            // Float division keeps the fraction before rounding: received 3 of sent 4 gives 75,
            // and 2 of 3 gives 66.67, rounded to 67.
            percent = Math.round(((float) received / sent) * 100.0f);
        }

        if (traceStats != null) {
            // The trace_statistics resource is a format string that takes received, sent and
            // percent in that order.
            traceStats.setText(String.format((String) getText(R.string.trace_statistics), received, sent, percent));
        }
    }

}
