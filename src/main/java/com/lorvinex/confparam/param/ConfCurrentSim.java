/*
 * Shows the current SIM selection as a localized label: -1 is uninitialized, 0 the physical SIM, 1
 * the internal SIM and 2 detecting. Any other value, or a missing activity, gives an empty string,
 * and completeness is not checked before the value is read.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import timber.log.Timber;

public class ConfCurrentSim extends ConfParam {
	public ConfCurrentSim(int no, int type) {
		super(ConfId.CONFID_MODEM_CURRENT_SIM, no, type);
	}

	@Override
	public String toString()
	{
		SmartexpActivity activity = SmartApp.instance().getActivity();
		if (activity == null) {
			Timber.e("activity = null");
			return "";
		}

		switch((int)getValue())
		{
		case -1:
		{
			return activity.getString(R.string.cm_uninitialized);
		}
		case 0:
		{
			return activity.getString(R.string.sim_physical);
		}
		case 1:
		{
			return activity.getString(R.string.sim_internal_reconeyez);
		}
		case 2:
		{
			return activity.getString(R.string.sim_detecting);
		}
		default:
		{
			return "";
		}
		}
	}
}
