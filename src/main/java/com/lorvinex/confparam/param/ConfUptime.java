/*
 * Shows the uptime value, read as milliseconds, as days, hours, minutes and seconds through the
 * app's format string.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;

public class ConfUptime extends ConfParam {
    public ConfUptime(int seq, int type) {
        super(ConfId.CONFID_UPTIME, seq, type);    
    }
    
    public String toString() {
    	// Each unit is the remainder left by the next larger one. For example, 90061000 ms gives
    	// 90061 s, which is 1 d 1 h 1 m 1 s.
    	long seconds = getValue() / 1000;
    	int s = (int)(seconds % 60);
    	long minutes = seconds / 60;
        int m = (int)(minutes % 60);
        long hours = minutes / 60;
        int h = (int)(hours % 24);
        int d = (int)(hours / 24);
    	
    	if (SmartApp.instance().getActivity() != null) {
    		return String.format(SmartApp.instance().getActivity().getString(R.string.cm_uptime_format_str), d, h, m, s);
    	} else {
    		return "";
    	}
    }
}
