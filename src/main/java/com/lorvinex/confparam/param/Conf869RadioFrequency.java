/*
 * Shows the radio frequency parameter as a localized megahertz string by dividing getValue() by
 * 1,000,000, so 869525000 becomes 869.525. It returns an empty string when no info has arrived,
 * when a byte-buffer value still misses fragments, or when no activity is available to format the
 * text.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.SmartexpActivity;

import timber.log.Timber;

public class Conf869RadioFrequency  extends ConfParam {
	public Conf869RadioFrequency(int no, int type) {
		super(ConfId.CONFID_CC1200_RADIO_FREQUENCY, no, type);
	}

	@Override
	public String toString()
	{
		int compl = getCompleteness();
		if (compl == COMPLETENESS_NO_INFO || (isBBType() && compl == COMPLETENESS_MISSING_BB))
			return "";

		SmartexpActivity activity = SmartApp.instance().getActivity();
		if (activity == null) {
			Timber.e("activity = null");
			return "";
		}

		return activity.getString(R.string.cm_mhz_freq, getValue()/1000000f);
	}
}
