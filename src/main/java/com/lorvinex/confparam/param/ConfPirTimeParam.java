/*
 * Shows a stored hour of day in the device's local time zone. Values read through getValue and
 * getDefValue gain the zone's raw UTC offset in whole hours, and values set through the setters
 * lose it again, both wrapped into 0 to 23. Min and max stay raw.
 */
package com.lorvinex.confparam.param;

import java.util.TimeZone;

public class ConfPirTimeParam extends ConfParam {
    private static final int MILLIS_PER_HOUR = 3600000;
    private static final long HOURS_PER_DAY = 24L;

    public ConfPirTimeParam(long id, int seqNo, int type) {
        super(id, seqNo, type);      
    }
    
    /**
     * Bounds skip the zone shift, so a 0 to 23 range stays 0 to 23.
     */
    public long getMinValue() {
        return getRawMinValue();
    }
   
    public long getMaxValue() {
        return getRawMaxValue();
    }
    
    
    protected long translateValue(long value) {
        // Integer division drops partial hours, so +5:30 counts as 5. An offset of +2 turns stored
        // 23 into 25 % 24 = 1.
        long newValue = (value + TimeZone.getDefault().getRawOffset() / MILLIS_PER_HOUR) % HOURS_PER_DAY;
        
        // negative time zone offsets must wrap around to the previous day
        if (newValue < 0) {
            return newValue + HOURS_PER_DAY;
        }
        return newValue;
    }
    
    
    protected long retranslateValue(long value) {
        long newValue =  ((value - TimeZone.getDefault().getRawOffset() / MILLIS_PER_HOUR) % HOURS_PER_DAY);
        
        if (newValue < 0) {
            return newValue + HOURS_PER_DAY;
        } else if (newValue > HOURS_PER_DAY - 1) {
            return newValue % HOURS_PER_DAY;
        } else {
            return newValue;
        }
    }
}
