/*
 * Shows configuration params in a RecyclerView list, diffed by ListAdapter so that rows are
 * matched by param id and redrawn when equals differs. Each row shows the param's name, its value
 * text (dimmed for read-only params), and its doc as a tooltip. A selection list kept beside the
 * items and compared with equals drives each row's activated state. Filtering ignores the text
 * constraint: it rebuilds the visible list from the accessed device's allowed params, sorted by
 * GUI sequence, and submits it to the adapter held by that device.
 */
package com.lorvinex.confparam;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.device.Device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ConfParamsAdapter extends ListAdapter<ConfParam, ConfParamsAdapter.ViewHolder>
        implements Filterable {
    /**
     * Captured from the parent in onCreateViewHolder so that onBindViewHolder can resolve dimen
     * values; it is null until the first holder is created.
     */
    private Context context;
    /**
     * Selection is stored by param object, not by position, so it survives reordering of the
     * submitted list.
     */
    private List<ConfParam> selectedParams = new ArrayList<>();

    private static final DiffUtil.ItemCallback<ConfParam> DIFF_CALLBACK = new DiffUtil.ItemCallback<ConfParam>() {

        @Override
        public boolean areItemsTheSame(ConfParam oldItem, ConfParam newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(ConfParam oldItem, ConfParam newItem) {
            return oldItem.equals(newItem);
        }
    };

    public ConfParamsAdapter() {
        super(DIFF_CALLBACK);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.conf_param_list_item, parent, false);

        context = parent.getContext();
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TypedValue value = new TypedValue();
        ConfParam confParam = getItem(position);
        holder.confParamName.setText(confParam.getName());
        AppCompatTextView valueText = holder.confParamValue;

        valueText.setText(confParam.toString());

        // read-only params are shown dimmed
        int resId = (confParam.isReadOnly() ? R.dimen.alpha_emphasis_disabled :
                R.dimen.alpha_emphasis_high);
        // The alpha dimen is resolved with references followed and then read as a float.
        context.getResources().getValue(resId, value, true);
        valueText.setAlpha(value.getFloat());

        TooltipCompat.setTooltipText(holder.itemView, confParam.getDoc());
        // indexOf uses ConfParam.equals, so an equal but distinct object also counts as selected.
        holder.itemView.setActivated(selectedParams.indexOf(confParam) != -1);
    }

    /**
     * Toggles by equality and rebinds only the affected row.
     */
    void toggleSelection(int position) {
        ConfParam event = getItem(position);
        if (selectedParams.indexOf(event) != -1) {
            selectedParams.remove(event);
        } else {
            selectedParams.add(event);
        }
        notifyItemChanged(position);
    }

    /**
     * Matches each param's id against idList. Only items currently in the adapter are considered.
     */
    void selectIds(List<Long> idList) {
        // The previous selection is dropped first; idList holds Long values, so the id from getId
        // is boxed for indexOf.
        selectedParams.clear();
        for (int i = 0; i < getItemCount(); i++) {
            ConfParam event = getItem(i);
            if (idList.indexOf(event.getId()) != -1) {
                selectedParams.add(event);
            }
        }
        // A full rebind is needed, since any row's activated state may have changed.
        notifyDataSetChanged();
    }

    void clearSelections() {
        selectedParams.clear();
        notifyDataSetChanged();
    }

    int getSelectedItemCount() {
        return selectedParams.size();
    }

    /**
     * Returns the live list, so callers see the adapter's selection directly and can change it.
     */
    List<ConfParam> getSelectedItems() {
        return selectedParams;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        AppCompatTextView confParamName;
        AppCompatTextView confParamValue;

        ViewHolder(@NonNull final View itemView) {
            super(itemView);
            this.confParamName = itemView.findViewById(R.id.conf_param_list_name);
            this.confParamValue = itemView.findViewById(R.id.conf_param_list_value);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {

            /**
             * Create filtered query of allowed params sorted by GUI sequence number
             * @param constraint filter constraint
             * @return conf params
             */
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // With no accessed device the results stay empty: count 0 and null values.
                FilterResults results = new FilterResults();
                Device dev = SmartApp.instance().getAccessedDevice();
                if (dev != null) {
                    List<ConfParam> filteredList = new ArrayList<>(dev.getParams().size());
                    for (ConfParam confParam : dev.getParams()) {
                        if (confParam.isAllowedParameter()) {
                            filteredList.add(confParam);
                        }
                    }
                    Collections.sort(filteredList, ConfParam.GUISeqNoComparator);
                    results.count = filteredList.size();
                    results.values = filteredList;
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                Device dev = SmartApp.instance().getAccessedDevice();
                if (dev != null) {
                    //noinspection unchecked
                    dev.setVisibleParams((List<ConfParam>)results.values);
                    // submitList goes to the adapter held by the device, which need not be this
                    // instance.
                    dev.confParamsAdapter.submitList(dev.getVisibleParams());
                    // Forces a full rebind on top of the diff when the caller passes that same
                    // string as the constraint; submitList alone redraws only the rows the diff
                    // reports changed.
                    if (constraint == "notifyDataSetChanged") {
                        dev.confParamsAdapter.notifyDataSetChanged();
                    }
                }
            }
        };
    }
}
