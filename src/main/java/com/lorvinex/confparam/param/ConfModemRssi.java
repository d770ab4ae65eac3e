/*
 * Shows modem signal strength: codes 0 to 31 map to -113 + 2 × code dBm, so 0 gives -113 and 31
 * gives -51, and 99 gives the unknown label. The int literal 0xFFFFFFFF widens to -1, so that
 * branch matches a value of -1 and shows uninitialized. Any other value, or a missing activity,
 * gives an empty string.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import timber.log.Timber;

public class ConfModemRssi extends ConfParam {
	public ConfModemRssi(int no, int type) {
		super(ConfId.CONFID_MODEM_RSSI, no, type);
	}

	@Override
	public String toString()
	{
		SmartexpActivity activity = SmartApp.instance().getActivity();
		if (activity == null) {
			Timber.e("activity = null");
			return "";
		}

		long value = getValue();
		if (value >= 0 && value <= 31)
		{
			return activity.getString(R.string.cm_dbm, -113 + value*2);
		}
		else if (value == 99)
		{
			return activity.getString(R.string.cm_unknown);
		}
		else if(value == 0xFFFFFFFF)
		{
			return activity.getString(R.string.cm_uninitialized);
		}
		else
		{
			return "";
		}
	}
}
