/*
 * Shows the modem bit error rate class as text: codes 0 to 7 map to percentage bands whose bounds
 * double at each step, from below 0.2% to above 12.8%. Code 99 maps to the localized unknown label
 * and -1 to uninitialized. Other codes, or no activity to fetch strings from, give an empty
 * string; completeness is not checked first.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import timber.log.Timber;

public class ConfModemBer extends ConfParam {
	public ConfModemBer(int no, int type) {
		super(ConfId.CONFID_MODEM_BER, no, type);
	}

	@Override
	public String toString()
	{
		SmartexpActivity activity = SmartApp.instance().getActivity();
		if (activity == null) {
			Timber.e("activity = null");
			return "";
		}

		switch ((int)getValue())
		{
			case -1:
			{
				return activity.getString(R.string.cm_uninitialized);
			}
			case 0:
			{
				return "< 0.2%";
			}
			case 1:
			{
				return "0.2% ... 0.4%";
			}
			case 2:
			{
				return "0.4% ... 0.8%";
			}
			case 3:
			{
				return "0.8% ... 1.6%";
			}
			case 4:
			{
				return "1.6% ... 3.2%";
			}
			case 5:
			{
				return "3.2% ... 6.4%";
			}
			case 6:
			{
				return "6.4% ... 12.8%";
			}
			case 7:
			{
				return "> 12.8%";
			}
			case 99:
			{
				return activity.getString(R.string.cm_unknown);
			}
			default:
			{
				return "";
			}
		}
	}
}
