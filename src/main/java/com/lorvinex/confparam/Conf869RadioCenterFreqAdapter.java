/*
 * Supplies the preset channels for the frequency dialog's list: three frequencies picked by band,
 * each labelled with a 1-based channel number and its MHz value. It keeps the currently selected
 * frequency and marks the matching row as checked when it builds each view. setParamValue notifies
 * no one, so the list must be redrawn with invalidateViews afterwards.
 */
package com.lorvinex.confparam;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import androidx.core.widget.TextViewCompat;

import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.smartexp.R;

import java.util.ArrayList;

public class Conf869RadioCenterFreqAdapter extends BaseAdapter {
    private final ArrayList<Pair<Long, String>> list = new ArrayList<>(32);
    private long paramValue;

    Conf869RadioCenterFreqAdapter(final ConfParam param, Context context) {
        final Long[] freqArr;
        // Parameters whose maximum reaches 900 MHz get the upper-band presets; all others get the
        // lower band.
        if (param.getMaxValue() >= 900000000) {
            freqArr = new Long[]{902500000L, 915000000L, 927500000L};
        } else {
            freqArr = new Long[]{863500000L, 866500000L, 869525000L};
        }
        for (int i = 0; i < freqArr.length; i++) {
            Long freq = freqArr[i];
            // Example: index 1 of the lower band is labelled as channel 2 with 866.5.
            final String name = context.getString(R.string.cm_channel_mhz_freq, i + 1, (float) freqArr[i] / 1e6f);
            list.add(new Pair<>(freq, name));
        }

        paramValue = param.getValue();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position).first;
    }

    /**
     * The frequency itself serves as the id, so item clicks deliver values in Hz; the ids are
     * stable because the presets never change after construction.
     */
    @Override
    public long getItemId(int position) {
        return list.get(position).first;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }

        final CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
        TextViewCompat.setTextAppearance(checkedTextView, R.style.TextAppearance_AppTheme_CheckedTextView);
        checkedTextView.setText(list.get(position).second);
        // The Long unboxes here, so the comparison is numeric; at most one row is checked because
        // the presets are distinct.
        checkedTextView.setChecked((paramValue == list.get(position).first));

        return view;
    }

    void setParamValue(long value) {
        paramValue = value;
    }

    /**
     * Linear scan requiring an exact Hz match, so 869500000 is not known although 869525000 is.
     */
    boolean isKnownFrequency(long value) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).first == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Observers are dropped, so notifyDataSetChanged reaches no attached list.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    /**
     * The list always holds three presets, filled by the constructor.
     */
    @Override
    public boolean isEmpty() {
        return false;
    }
}
