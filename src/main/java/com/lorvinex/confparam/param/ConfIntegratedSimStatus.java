/*
 * Shows the integrated SIM status as a localized label: 0 is no, 1 yes, 2 automatic and -1
 * uninitialized. Any other value, or a missing activity, gives an empty string, and completeness
 * is not checked before the value is read.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import timber.log.Timber;

public class ConfIntegratedSimStatus extends ConfParam {
	public ConfIntegratedSimStatus(int no, int type) {
		super(ConfId.CONFID_MODEM_INT_SIM, no, type);
	}

	@Override
	public String toString()
	{
		SmartexpActivity activity = SmartApp.instance().getActivity();
		if (activity == null) {
			Timber.e("activity = null");
			return "";
		}

		int status = (int)getValue();
		switch(status)
		{
		case 0:
		{
			return activity.getString(R.string.no);
		}
		case 1:
		{
			return activity.getString(R.string.yes);
		}
		case 2:
		{
			return activity.getString(R.string.sim_auto);
		}
		case -1:
		{
			return activity.getString(R.string.cm_uninitialized);
		}
		default:
			return "";
		}
	}
}
