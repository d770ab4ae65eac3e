/*
 * Lets the user type a latitude, longitude and bearing, prefilled from savedLoc when the edit
 * dialog has set it. A shared TextWatcher recomputes noneEmpty after each edit and enables Save
 * only when all three fields hold a value. An InputFilterMinMax on each field rejects any
 * keystroke that would leave a number outside its range. On Save the values become a Location from
 * the "user" provider, which is stored in AppData and announced by local broadcast to the open
 * edit dialog.
 */
package com.lorvinex.smartexp.device;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.smartexp.AppData;
import com.lorvinex.smartexp.R;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class ManualLocationDialogFragment extends DialogFragment {


    protected View view;

    private EditText latitude;
    private EditText longitude;
    private EditText bearingEdit;

    /**
     * Handed over by the edit dialog before show and read only in onCreateDialog; null leaves the
     * fields empty.
     */
    static Location savedLoc;

    /**
     * True only when latitude, longitude and bearing all hold text other than a lone "-".
     */
    private Boolean noneEmpty = false;

    private Lazy<AppData> appData = KoinJavaComponent.inject(AppData.class);

    /**
     * Applies noneEmpty once the buttons exist; before that, getDialog returns null and
     * emptyTextCheck cannot reach the button.
     */
    private DialogInterface.OnShowListener onShowListener = d -> {
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(noneEmpty);
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            emptyTextCheck();
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        FragmentActivity activity = requireActivity();

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        view = inflater.inflate(R.layout.manual_location_dialog, null);
        latitude = view.findViewById(R.id.location_manual_lat);
        latitude.addTextChangedListener(textWatcher);
        longitude = view.findViewById(R.id.location_manual_lon);
        longitude.addTextChangedListener(textWatcher);
        bearingEdit = view.findViewById(R.id.location_manual_bearing);
        bearingEdit.addTextChangedListener(textWatcher);

        InputFilterMinMax digitFilter = new InputFilterMinMax(-90, 90); //filter for latitude input
        InputFilterMinMax digitFilter2 = new InputFilterMinMax(-180, 180); //filter for longitude input
        InputFilterMinMax digitFilter3 = new InputFilterMinMax(0,359); //filter for bearing input

        if (savedLoc != null) {
            double lat = savedLoc.getLatitude();
            double lon = savedLoc.getLongitude();
            // The cast truncates, so a bearing of 359.7 is shown as 359.
            int bearing = (int) savedLoc.getBearing();

            latitude.setText(Double.toString(lat));
            longitude.setText(Double.toString(lon));
            bearingEdit.setText(Integer.toString(bearing));

            // setText already ran the watcher, but getDialog is still null here, so only noneEmpty
            // changes; the show listener then applies it.
            emptyTextCheck();
        }

        // Filters are set after the prefill, so the prefilled text is not passed through them.
        latitude.setFilters(new InputFilter[] {digitFilter});
        longitude.setFilters(new InputFilter[] {digitFilter2});
        bearingEdit.setFilters(new InputFilter[] {digitFilter3});

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.device_edit_location_dialog_title)
                .setPositiveButton(R.string.save, (d, w) -> {

                    try {
                        // The "user" provider is what the edit dialog's receiver treats as a typed
                        // entry that later phone fixes may not overwrite. Text that does not
                        // parse, such as a lone ".", leaves AppData unchanged.
                        Location newLoc = new Location("user");
                        newLoc.setLatitude(Double.parseDouble(latitude.getText().toString()));
                        newLoc.setLongitude(Double.parseDouble(longitude.getText().toString()));
                        newLoc.setBearing(Float.parseFloat(bearingEdit.getText().toString()));
                        appData.getValue().setLastLocation(newLoc);
                        // The open edit dialog takes the typed position from this broadcast, as it
                        // takes each phone fix.
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(
                                new Intent("com.lorvinex.service.action.LOCATION_BROADCAST")
                                        .putExtra("com.lorvinex.service.extra.LOCATION", newLoc));
                    } catch (NumberFormatException ex) {

                    }

                })
                .setNegativeButton(R.string.cancel, (d, w) -> {

                    //do nothing

                })
                .setView(view)
                .create();

        dialog.setOnShowListener(onShowListener);

        return dialog;
    }

    /**
     * The latitude check assigns noneEmpty afresh and the other two AND onto it, so any one empty
     * or lone "-" field keeps Save disabled.
     */
    private void emptyTextCheck() {
        if (this.latitude != null) {
            this.noneEmpty = !latitude.getText().toString().isEmpty() && !"-".equals(latitude.getText().toString()); //check if latitude field is empty
        }

        if (this.longitude != null) {
            this.noneEmpty = this.noneEmpty & !longitude.getText().toString().isEmpty() & !"-".equals(longitude.getText().toString()); //check if longitude field is empty
        }

        if (this.bearingEdit != null) {
            this.noneEmpty = this.noneEmpty & !bearingEdit.getText().toString().isEmpty() & !"-".equals(bearingEdit.getText().toString()); //check if bearing field is empty
        }

        AlertDialog dialog = (AlertDialog) getDialog();
        Button PosButton = (dialog == null) ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);

        if (PosButton != null)
            PosButton.setEnabled(this.noneEmpty); //only enable if all fields are filled
    }

    /**
     * Accepts an edit only if the resulting text is a number inside the range or a lone "-", so
     * negative values can be typed one character at a time.
     */
    public class InputFilterMinMax implements InputFilter {

        private final double min;
        private final double max;

        InputFilterMinMax(double min, double max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Accepts the bounds in either order; both ends are included.
         */
        private boolean isInRange(double a) {
            if (max > min)
                return a >= min && a <= max;
            else
                return a >= max && a <= min;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            AlertDialog dialog = (AlertDialog) getDialog();
            Button PosButton = (dialog == null) ? null : dialog.getButton(AlertDialog.BUTTON_POSITIVE);

            try {
                String minus = "-";
                // The candidate is the old text with the range dstart..dend replaced by the new
                // input. For example, "4" then "5" gives "45", which is within ±90.
                String candidate = dest.subSequence(0, dstart).toString()
                        + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
                if (minus.equals(candidate)) {
                    if (PosButton != null)
                        PosButton.setEnabled(false); //a lone "-" is accepted but cannot be saved
                    return null;
                }

                double input = Double.parseDouble(candidate);
                if (isInRange(input)) {
                    if (PosButton != null)
                        PosButton.setEnabled(noneEmpty); //only allow input if in Range
                    return null;
                }
            } catch (NumberFormatException nfe) {

            }
            // For a deletion the source is empty, so returning "" still lets it through; a field
            // can therefore be cleared, and the watcher then disables Save. Example with -90..90:
            // "9" then "5" gives 95 and is dropped.
            return "";
        }
    }
}
