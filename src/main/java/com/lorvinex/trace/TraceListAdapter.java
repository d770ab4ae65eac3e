/*
 * Shows the row list built by TraceHandler in a RecyclerView, choosing one of four layouts from
 * each item's traceListItemType. A new list submitted to this ListAdapter is compared with the old
 * one through DIFF_CALLBACK. Each visible row is filled by the bindType() of its view holder.
 * Device rows show a type icon and a hex address, link rows show signal values for both
 * directions, a missing-link row is static, and an error row names the error code.
 */
package com.lorvinex.trace;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.device.Device;
import com.lorvinex.util.AppPreferences;

import java.util.Locale;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

public class TraceListAdapter extends ListAdapter<TraceListItem, TraceListAdapter.ViewHolder> {

    /**
     * Static and resolved on first getValue(), so every adapter reads the same preferences object,
     * and it is read again at each bind.
     */
    private static Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);
    /**
     * Rows count as the same item when their hashCodes match and as unchanged when equals() holds;
     * both depend on how TraceListItem defines those methods.
     */
    private static final DiffUtil.ItemCallback<TraceListItem> DIFF_CALLBACK = new DiffUtil.ItemCallback<TraceListItem>() {
        @Override
        public boolean areItemsTheSame(TraceListItem oldItem,
                                       TraceListItem newItem) {
            return oldItem.hashCode() == newItem.hashCode();
        }

        @Override
        public boolean areContentsTheSame(TraceListItem oldItem,
                                          TraceListItem newItem) {
            return oldItem.equals(newItem);
        }
    };

    TraceListAdapter() {
        super(DIFF_CALLBACK);
    }

    // view types: 0 = device, 1 = existing link, 2 = missing link, otherwise error
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        if (viewType == 0) {
            view = inflater.inflate(R.layout.trace_list_item_device, parent, false);
            return new ViewHoldeDevice(view);
        } else if (viewType == 1) {
            view = inflater.inflate(R.layout.trace_list_item_existing_link, parent, false);
            return new ViewHoldeExistingLink(view);
        } else if (viewType == 2) {
            view = inflater.inflate(R.layout.trace_list_item_missing_link, parent, false);
            return new ViewHolderMissingLink(view);
        } else {
            view = inflater.inflate(R.layout.trace_list_item_error, parent, false);
            return new ViewHolderError(view);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).traceListItemType;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // onCreateViewHolder picked the holder from the same item type, so each holder receives
        // only items its bindType expects.
        holder.bindType(getItem(position));
    }

    abstract static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }

        abstract void bindType(TraceListItem traceItem);
    }

    static class ViewHoldeDevice extends ViewHolder {

        AppCompatTextView deviceId;
        AppCompatImageView deviceTypeIcon;

        ViewHoldeDevice(View itemView) {
            super(itemView);
            deviceTypeIcon = itemView.findViewById(R.id.trace_list_device_type_icon);
            deviceId = itemView.findViewById(R.id.trace_list_device_id);
        }

        @Override
        void bindType(TraceListItem traceItem) {
            deviceTypeIcon.setImageResource(Device.typeToDrawableRes(traceItem.deviceType));
            // Four uppercase hex digits, zero padded: addr 0x1A3 is shown as 01A3.
            deviceId.setText(String.format("%04X", traceItem.addr));
        }
    }

    static class ViewHoldeExistingLink extends ViewHolder {

        AppCompatTextView fromRssi;
        AppCompatTextView fromLqi;
        AppCompatTextView fromLqiLabel;
        AppCompatTextView toRssi;
        AppCompatTextView toLqi;
        AppCompatTextView toLqiLabel;
        View fromInfoBlockLayout;
        View toInfoBlockLayout;

        ViewHoldeExistingLink(View itemView) {
            super(itemView);
            fromInfoBlockLayout = itemView.findViewById(R.id.trace_from_info_block);
            fromRssi = itemView.findViewById(R.id.trace_list_from_rssi);
            fromLqiLabel = itemView.findViewById(R.id.trace_list_from_lqi_label);
            fromLqi = itemView.findViewById(R.id.trace_list_from_lqi);
            toInfoBlockLayout = itemView.findViewById(R.id.trace_to_info_block);
            toRssi = itemView.findViewById(R.id.trace_list_to_rssi);
            toLqiLabel = itemView.findViewById(R.id.trace_list_to_lqi_label);
            toLqi = itemView.findViewById(R.id.trace_list_to_lqi);
        }

        @Override
        void bindType(TraceListItem traceItem) {
            // Either direction may be null. That side's values are then cleared.
            if (traceItem.fromRssi != null) {
                // "% 3d" pads to three characters and puts a space before non-negative values: -72
                // gives "-72" and 5 gives "  5". LQI is shown only while the preference is on, and
                // that preference is checked on every bind.
                fromRssi.setText(String.format(Locale.US, "% 3d", traceItem.fromRssi));
                if (appPrefs.getValue().getTraceShowLQI()) {
                    fromLqiLabel.setVisibility(View.VISIBLE);
                    fromLqi.setVisibility(View.VISIBLE);
                    fromLqi.setText(String.format(Locale.US, "% 3d", traceItem.fromLqi));
                } else {
                    fromLqiLabel.setVisibility(View.GONE);
                    fromLqi.setVisibility(View.GONE);
                }
            } else {
                // Cleared because holders are reused; without this, a row with no from values
                // would keep another row's numbers.
                fromRssi.setText("");
                fromLqi.setText("");
            }
            if (traceItem.toRssi != null) {
                toRssi.setText(String.format(Locale.US, "% 3d", traceItem.toRssi));
                if (appPrefs.getValue().getTraceShowLQI()) {
                    toLqiLabel.setVisibility(View.VISIBLE);
                    toLqi.setVisibility(View.VISIBLE);
                    toLqi.setText(String.format(Locale.US, "% 3d", traceItem.toLqi));
                } else {
                    toLqiLabel.setVisibility(View.GONE);
                    toLqi.setVisibility(View.GONE);
                }
            } else {
                toRssi.setText("");
                toLqi.setText("");
            }
        }
    }

    static class ViewHolderMissingLink extends ViewHolder {
        ViewHolderMissingLink(View itemView) {
            super(itemView);
        }

        /**
         * The missing-link layout shows no item data, so there is nothing to bind.
         */
        @Override
        void bindType(TraceListItem traceItem) {
        }
    }

    static class ViewHolderError extends ViewHolder {

        AppCompatTextView errorLabel;

        ViewHolderError(View itemView) {
            super(itemView);
            errorLabel = itemView.findViewById(R.id.trace_list_error_label);
        }

        @Override
        void bindType(TraceListItem traceItem) {
            // Any code other than the two known error values, including TRC_SUCCESS, falls back to
            // the unknown-error text.
            if (traceItem.traceResult == TraceConst.TRC_DEST_UNREACHABLE) {
                errorLabel.setText(R.string.trace_error_dest_unreachable);
            } else if (traceItem.traceResult == TraceConst.TRC_NO_ROUTE) {
                errorLabel.setText(R.string.trace_error_no_route);
            } else {
                errorLabel.setText(R.string.trace_error_unknown);
            }
        }
    }
}
