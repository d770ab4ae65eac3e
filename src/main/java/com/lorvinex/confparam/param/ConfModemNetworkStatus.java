/*
 * Shows the modem network registration status as a localized label: -1 is uninitialized, 0 not
 * registered, 1 home network, 2 searching for an operator, 3 registration denied, 4 unknown and 5
 * roaming. Every label needs the activity, so a missing activity is checked before the switch, and
 * any other value yields an empty string.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import timber.log.Timber;

public class ConfModemNetworkStatus extends ConfParam {
	public ConfModemNetworkStatus(int no, int type) {
		super(ConfId.CONFID_MODEM_REG_STATUS, no, type);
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
			return activity.getString(R.string.cm_not_registered);
		}
		case 1:
		{
			return activity.getString(R.string.cm_home_network);
		}
		case 2:
		{
			return activity.getString(R.string.cm_searching_for_operator);
		}
		case 3:
		{
			return activity.getString(R.string.cm_registration_denied);
		}
		case 4:
		{
			return activity.getString(R.string.cm_unknown);
		}
		case 5:
		{
			return activity.getString(R.string.cm_roaming);
		}
		default:
		{
			return "";
		}
		}
	}
}
