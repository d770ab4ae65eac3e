/*
 * Converts a transmit-power parameter between raw ramp codes and dBm, and acts as a list adapter
 * offering the selectable dBm levels. setInfo rebuilds the list from the translated maximum down
 * to -11, then appends -12, -24 and -40. getView renders each level and checks the row equal to
 * the current value. translateValue and retranslateValue override the base class's raw-to-display
 * conversions.
 */
package com.lorvinex.confparam.param;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.widget.TextViewCompat;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import java.util.ArrayList;

public class Conf869RadioTransmitPower  extends ConfParam implements ListAdapter {

	private ArrayList<Long> list;

	public Conf869RadioTransmitPower(int no, int type) {
		super(ConfId.CONFID_SECONDARY_RADIO_POWER, no, type);
		list = new ArrayList<>(15);
	}

	@Override
	public void setInfo(	long defaultValue, 
			long minValue, 
			long maxValue, 
			long value,
			int typeSupported) {
		super.setInfo(defaultValue, minValue, maxValue, value, typeSupported);

		list.clear();
		// Example: a maxValue that translates to 14 gives 14 down to -11 (26 entries) plus the
		// three fixed low levels; a maximum at or below -12 adds nothing in the loop.
		for (int i = (int) translateValue(maxValue); i > -12; i--)
			list.add((long) i);
		list.add((long)-12);
		list.add((long)-24);
		list.add((long)-40);
	}
	
	@Override
	protected long translateValue(long ramp) {
		// Only the low 6 bits form the ramp; codes 1, 2 and 4 map to fixed levels, and the rest
		// are linear: ramp 63 gives round(32 / 2.3) = 14 and ramp 31 gives 0.
		ramp &= 0x3F;
		if (ramp == 0x01)
			return -40; // 10^-4
		if (ramp == 0x02)
			return -24; // 0.004
		if (ramp == 0x04)
			return -12; // 0.063
		return Math.round((ramp - 31)/2.3);
	}

	@Override
	protected long retranslateValue(long powerdbm) {
		long ramp;
		// Inverse of the linear part, truncated by the cast: 14 dBm gives 63.2, stored as 63, and
		// -11 gives 5.7, stored as 5; levels above 14 cap at 63, and unlisted levels fall back to
		// ramp 5.
		if (powerdbm >= -11 && powerdbm <= 14) {
			ramp = (long)(powerdbm*2.3 + 31);
		} else if (powerdbm == -12) {
			ramp = 0x0004; // 0.063
		} else if (powerdbm == -24) {
			ramp = 0x0002; // 0.004
		} else if (powerdbm == -40) {
			ramp = 0x0001; // 10^-4
		} else if (powerdbm > 14) {
			ramp = 0x003F;
		} else {
			ramp = 0x0005;
		}

		// Bit 0x40 is set on every returned code; translateValue drops it again through the 0x3F
		// mask.
		return ramp | 0x40;
	}

	@Override
	public String toString()
	{
		int compl = getCompleteness();
		if (compl == COMPLETENESS_NO_INFO || (isBBType() && compl == COMPLETENESS_MISSING_BB))
			return "";

		SmartexpActivity activity = SmartApp.instance().getActivity();
		if (activity == null)
			return "";

		return activity.getString(R.string.cm_dbm, getValue());
	}

	/**
	 * Observers are not kept; the list changes only in setInfo.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver dataSetObserver) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int i) {
		return list.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The item id is the dBm level itself, and the levels are distinct because the loop stops
		// above -12, which hasStableIds relies on.
		return list.get(i);
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getView(int pos, View view, ViewGroup viewGroup) {
		// A recycled view is reused; otherwise the platform's single-choice row layout is
		// inflated.
		View newView = view != null ? view : LayoutInflater.from(viewGroup.getContext()).inflate(android.R.layout.simple_list_item_single_choice, viewGroup, false);
		CheckedTextView tv = newView.findViewById(android.R.id.text1);

		tv.setText(SmartApp.instance().getActivity().getString(R.string.cm_dbm, list.get(pos)));
		TextViewCompat.setTextAppearance(tv, R.style.TextAppearance_AppTheme_CheckedTextView);

		((ListView)viewGroup).setItemChecked(pos, getValue() == list.get(pos));

		return newView;
	}

	@Override
	public int getItemViewType(int i) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		// Reports non-empty regardless of list size.
		return false;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}
}
