/*
 * Shows the firmware images stored by the app and lets the user inspect, import and delete them,
 * driving the shared adapter held by SmartApp. When the fragment is created, the image list is
 * reloaded on the disk executor and then shown in full on the main thread through the adapter's
 * filter. A long press starts a contextual action mode; while it is active, taps toggle selection
 * instead of opening the tags dialog, and the mode ends when nothing is left selected. Imported
 * XML files are first parsed to check they are readable, then copied into a private "firmware"
 * directory, and the list is refreshed afterwards.
 */
package com.lorvinex.modeluge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.view.ActionMode;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.smartexp.AppData;
import com.lorvinex.smartexp.IndefiniteProcessFragment;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;
import com.lorvinex.util.FileUtils;
import com.lorvinex.util.ItemClickSupport;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Lazy;
import kotlin.io.ByteStreamsKt;

import org.koin.java.KoinJavaComponent;
import org.xmlpull.v1.XmlPullParserException;

import timber.log.Timber;

/**
 * Receives item clicks and long clicks from the list through ItemClickSupport.
 */
public class FirmwareImagesManagementFragment extends Fragment implements ItemClickSupport.OnItemClickListener, ItemClickSupport.OnItemLongClickListener {

    private ActionModeCallback actionModeCallback;
    /**
     * Non-null only while the contextual selection mode is open; onItemClicked uses it to decide
     * between selecting and opening a dialog.
     */
    private ActionMode actionMode;
    private View rootView;
    private RecyclerView rv;
    /**
     * Resolved through Koin on first getValue(); supplies the disk and main thread executors.
     */
    private final Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Timber.d("onCreate (%s)", hashCode());
        super.onCreate(savedInstanceState);
        // A retained instance survives configuration changes, so onCreate, and with it the initial
        // image load, does not rerun on rotation.
        setRetainInstance(true);
        this.actionModeCallback = new ActionModeCallback();

        // Progress indicator shown while loading; the status manager can be null here and is
        // checked both when adding and when removing it.
        IndefiniteProcessFragment fragment = new IndefiniteProcessFragment(R.string.firmware_image_list_loading);
        if(SmartApp.instance().statusFragManager != null)
            SmartApp.instance().statusFragManager.addFragment(fragment);

        // The refresh does disk work off the main thread; the list and progress view are only
        // touched back on the main thread.
        appData.getValue().getAppExecutors().diskIO().execute(() -> {
            SmartApp.instance().refreshFirmwareImageList();

            appData.getValue().getAppExecutors().mainThread().execute(() -> {
                if (SmartApp.instance().statusFragManager != null)
                    SmartApp.instance().statusFragManager.removeFragment(fragment);

                // A null constraint makes performFiltering return the whole full list.
                SmartApp.instance().fwImagesAdapter.getFilter().filter(null);
            });
        });
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Timber.d("onViewCreated (%s)", hashCode());
        // rv was assigned in onCreateView, which runs before this.
        rv.setAdapter(SmartApp.instance().fwImagesAdapter);
    }

    @Override
    public void onResume() {
        Timber.d("onResume (%s)", hashCode());
        super.onResume();
        Activity a = getActivity();
        if(a != null)
            a.invalidateOptionsMenu();
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, this.getClass().getSimpleName());
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, "firmware management");
        FirebaseAnalytics.getInstance(this.requireContext().getApplicationContext()).logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
    }

    @Override
    public void onDetach() {
        Timber.d("onDetach (%s)", hashCode());
        // Releases view references so the retained fragment does not hold a detached view
        // hierarchy.
        this.rootView = null;
        this.rv = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Timber.d("onCreateView (%s)", hashCode());
        super.onCreateView(inflater, container, savedInstanceState);
        Activity a = requireActivity();

        this.rootView = inflater.inflate(R.layout.firmware_list, container, false);
        TextView listTitle = rootView.findViewById(R.id.title);
        listTitle.setText(R.string.firmware_images_list_title);
        rv = rootView.findViewById(R.id.list);
        rv.setLayoutManager(new LinearLayoutManager(a));
        rv.setHasFixedSize(true);
        RecyclerView.ItemDecoration dividerItemDecoration = new DividerItemDecoration(a, DividerItemDecoration.VERTICAL);
        rv.addItemDecoration(dividerItemDecoration);
        rv.setClickable(true);

        ItemClickSupport.addTo(rv).setOnItemClickListener(this);
        ItemClickSupport.addTo(rv).setOnItemLongClickListener(this);

        Button browse = rootView.findViewById(R.id.upgrades_from_file);
        browse.setOnClickListener(browseClicked);

        applyInsetListenerToView(this.rootView);

        return this.rootView;
    }

    /**
     * Opens the multi-file picker for XML files, but only when SmartApp.requirePermissions reports
     * that the storage permission is in place.
     */
    private final View.OnClickListener browseClicked = v -> {
        if(SmartApp.requirePermissions(SmartApp.Permission.STORAGE, requireActivity())) {
            try {
                this.getMultipleContents.launch("text/xml");
            } catch (ActivityNotFoundException e) {
                SmartApp.instance().getActivity().showSnackbar(v, R.string.no_pick_file_intent_handler);
                Timber.e("no handler for \"android.intent.action.OPEN_DOCUMENT\"");
            }
        }
    };

    /**
     * In selection mode a tap toggles that row; otherwise it opens the tags dialog, tagged with
     * the file path so each image has its own dialog tag.
     */
    @Override
    public void onItemClicked(RecyclerView recyclerView, int position, View v, boolean isUnclaimed) {
        FirmwareImagesAdapter adapter = (FirmwareImagesAdapter) recyclerView.getAdapter();
        if(actionMode != null) {
            enableActionMode(position);
            return;
        }

        if (adapter != null) {
            FirmwareImage fw = adapter.get(position);
            if(fw != null) {
                FirmwareImageTagsDialog.newInstance(fw).show(getParentFragmentManager(), "fw_image_tags_" + fw.fromFile.toString());
            }
        }
    }

    @Override
    public boolean onItemLongClicked(RecyclerView recyclerView, int position, View v) {
        FirmwareImagesAdapter adapter = (FirmwareImagesAdapter) recyclerView.getAdapter();
        if(adapter != null) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            enableActionMode(position);
            return true;
        }
        return false;
    }

    /**
     * Starts the action mode on the first selection, then toggles the row in all cases.
     */
    private void enableActionMode(int position) {
        if (actionMode == null) {
            actionMode = SmartApp.instance().getActivity().startSupportActionMode(actionModeCallback);
        }
        toggleSelection(position);
    }

    /**
     * Updates the title with the selected count, or ends the mode when the count drops to zero;
     * finish() triggers onDestroyActionMode, which clears selections.
     */
    private void toggleSelection(int position) {
        Timber.d("toggleSelection pos=%s", position);
        SmartApp.instance().fwImagesAdapter.toggleSelection(position);
        int count = SmartApp.instance().fwImagesAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            // The x_selected string is a format with one placeholder for the count, for example 3.
            actionMode.setTitle(String.format(String.valueOf(getText(R.string.x_selected)), count));
            actionMode.invalidate();
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void selectAll() {
        Timber.d("selectAll");
        SmartApp.instance().fwImagesAdapter.selectAll();
        int count = SmartApp.instance().fwImagesAdapter.getSelectedItemCount();

        if (count == 0) {
            actionMode.finish();
            actionMode = null;
        } else {
            actionMode.setTitle(String.format(String.valueOf(getText(R.string.x_selected)), count));
            actionMode.invalidate();
        }
    }

    private class ActionModeCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.firmware_list_action_mode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu was left unchanged.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_delete) {
                // Deletion must run before finish(), because finishing clears the selection that
                // deleteItems reads.
                deleteItems();
                mode.finish();
                return true;
            } else if (itemId == R.id.action_select_all) {
                selectAll();
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears highlighted rows whether the mode ends by deletion, by back press or by
            // deselecting the last row.
            SmartApp.instance().fwImagesAdapter.clearSelections();
            actionMode = null;
        }

    }

    /**
     * Each selected image is removed from the shared full list (by equals) and its file is
     * deleted; a failed file delete is only logged. Afterwards the adapter is reset to the
     * remaining full list.
     */
    private void deleteItems() {
        for(FirmwareImage fw: SmartApp.instance().fwImagesAdapter.getSelectedItems()) {
            Timber.d("deleteItem %s", fw);
            SmartApp.instance().fwImageFullList.remove(fw);
            if(!fw.fromFile.delete())
                Timber.w("fwImage delete failed!");
        }
        SmartApp.instance().fwImagesAdapter.replaceAll(SmartApp.instance().fwImageFullList);
        actionMode = null;
    }

    /**
     * Copies a picked document into the private firmware directory under its display name,
     * replacing any file of the same name.
     */
    private void copyToInternal(Uri uri) throws IOException {
        String name = FileUtils.getName(uri, requireContext().getApplicationContext());
        InputStream inStream = null;
        OutputStream os = null;

        try {
            // Content URIs go through the ContentResolver; any other URI is treated as a
            // filesystem path.
            if("content".equals(uri.getScheme())) {
                inStream = requireContext().getApplicationContext().getContentResolver().openInputStream(uri);
            } else {
                inStream = new FileInputStream(uri.getPath());
            }
            if (inStream == null)
                throw new FileNotFoundException("Could not find input file: " + name);

            // getDir returns, creating it if needed, an app-private directory with this name.
            File path = Objects.requireNonNull(getActivity()).getDir("firmware", Context.MODE_PRIVATE);

            File destFile = new File(path, name);
            // The canonical parent of the destination must be the firmware directory itself. A
            // name like "../x.xml" or "sub/x.xml" resolves to a different parent and is rejected
            // before anything is written.
            if (!path.getCanonicalFile().equals(destFile.getCanonicalFile().getParentFile()))
                throw new IOException("Invalid firmware image file name: " + name);

            os = new FileOutputStream(destFile);
            // FileOutputStream truncates an existing file of the same name, so re-importing
            // overwrites the earlier copy.
            ByteStreamsKt.copyTo(inStream, os, 8192);

            // Drops any stale entry for the overwritten file so the next refresh reloads it;
            // breaking right after the removal avoids a ConcurrentModificationException from the
            // for-each loop.
            for(FirmwareImage fw: SmartApp.instance().fwImageFullList) {
                if(destFile.equals(fw.fromFile)) {
                    SmartApp.instance().fwImageFullList.remove(fw);
                    break;
                }
            }
        } finally {
            // Both streams are closed even when the copy or the name check throws.
            if (inStream != null)
                inStream.close();
            if (os != null)
                os.close();
        }
    }

    /**
     * Parses the file first, so an unreadable or malformed image is never copied. Returns false
     * and logs on a missing file, a copy failure or a parse error.
     */
    private boolean importImage(Uri file) {
        try {
            InputStream is;

            if("content".equals(file.getScheme())) {
                is = requireContext().getApplicationContext().getContentResolver().openInputStream(file);
            } else {
                is = new FileInputStream(file.getPath());
            }
            // The parsed result is discarded; this call only checks that the image parses.
            FirmwareImageParser.parseFirmwareImage(is, new FirmwareImage(), false);

            copyToInternal(file);
            return true;
        } catch (FileNotFoundException fnf) {
            Timber.w("firmware image browse result does not exist");
            Timber.e(fnf);
        } catch (IOException ioe) {
            Timber.w("firmware image copy failed");
            Timber.e(ioe);
        } catch (XmlPullParserException e) {
            Timber.w("firmware image corrupt");
            Timber.e(e);
        }
        return false;
    }

    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the fragment is started.
     */
    private final ActivityResultLauncher<String> getMultipleContents = registerForActivityResult(new ActivityResultContracts.GetMultipleContents(),
        uris -> {
            List<String> failures = new ArrayList<>();

            if(uris != null) {
                IndefiniteProcessFragment fragment = new IndefiniteProcessFragment(R.string.firmware_image_list_loading);
                SmartApp.instance().statusFragManager.addFragment(fragment);

                appData.getValue().getAppExecutors().diskIO().execute(() -> {
                        // Imports run one by one on the disk thread; each failure is recorded by
                        // display name, not by URI.
                        for(Uri u: uris) {
                            if(!importImage(u))
                                failures.add(FileUtils.getName(u, requireContext().getApplicationContext()));
                        }

                    // Reloads the full list once, after all files are copied.
                    SmartApp.instance().refreshFirmwareImageList();

                    appData.getValue().getAppExecutors().mainThread().execute(() -> {
                        SmartApp.instance().statusFragManager.removeFragment(fragment);
                        // clear() resets selections and rows before the full list is shown; the
                        // filter with null then reapplies the full list asynchronously.
                        SmartApp.instance().fwImagesAdapter.clear();
                        SmartApp.instance().fwImagesAdapter.replaceAll(SmartApp.instance().fwImageFullList);
                        SmartApp.instance().fwImagesAdapter.getFilter().filter(null);
                    });

                    // Runs on the disk thread once the UI update has been queued; names are joined
                    // as, for example, "a.xml, b.xml".
                    if (!failures.isEmpty()) {
                        SmartexpActivity a = SmartApp.instance().getActivity();
                        if(a != null) {
                            Timber.w("Failed to load firmware images: %s", TextUtils.join(", ", failures));
                            a.showSnackbar(
                                    a.getString(R.string.firmware_image_load_failed, TextUtils.join(", ", failures)));
                        }
                    }
                });
            }
        });


    /**
     * Pads the view by setting its left, right and bottom margins to the system bar insets,
     * leaving the top untouched. The insets are returned unconsumed so child views still receive
     * them.
     */
    public void applyInsetListenerToView(final View view) {
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

            mlp.leftMargin = systemBars.left;
            mlp.bottomMargin = systemBars.bottom;
            mlp.rightMargin = systemBars.right;
            v.setLayoutParams(mlp);

            return insets;
        });
    }
}
