/*
 * Treats a parameter value as minutes after midnight and shows it as a clock time in the device's
 * time format, so 90 becomes 1:30 or 01:30. The range limits are the raw minimum and maximum, and
 * translateValue and retranslateValue return their input unchanged, so no conversion is applied in
 * either direction. An empty string is returned while no info has arrived or byte-buffer fragments
 * are missing.
 */
package com.lorvinex.confparam.param;

import android.text.format.DateFormat;

import com.lorvinex.smartexp.SmartApp;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ConfGuardParam extends ConfParam {
	public ConfGuardParam(long id, int no, int type) {
		super(id, no, type);
	}
	
	@Override
	public long getMinValue()
	{
		return getRawMinValue();
	}
	
	@Override
	public long getMaxValue()
	{
		return getRawMaxValue();
	}

	@Override
	public String toString()
	{
		int compl = getCompleteness();
		if (compl == COMPLETENESS_NO_INFO || (isBBType() && compl == COMPLETENESS_MISSING_BB))
			return "";

		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault());
		int minutes = (int)getValue();
		cal.set(0, 0, 0, minutes / 60, minutes % 60);
		
		return DateFormat.getTimeFormat(SmartApp.context).format(cal.getTime());
	}

	@Override
	protected long translateValue(long ramp) {
		return ramp;
	}

	@Override
	protected long retranslateValue(long value) {
		return value;
	}
}
