/*
 * Decodes the link-quality parameter's byte buffer into a list of radio links, and shows only the
 * parameter's description as its text.
 */
package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;

import java.util.LinkedList;
import java.util.List;

public class ConfRadioLinkParam extends ConfParam {
    /**
     * One decoded 6-byte record. Its toString fills the app's format string with the five fields
     * in order and needs a current activity.
     */
    public static class RadioLink {
        private int id, q, pl, ss, lqi;
        RadioLink(int id, int q, int pl, int ss, int lqi) {
            this.id = id;
            this.q = q;
            this.pl = pl;
            this.ss = ss;
            this.lqi = lqi;
        }
        
        public long getId() {
            return id;
        }
        
        public String toString() {
            return String.format(SmartApp.instance().getActivity().getString(R.string.cm_radio_link_format_str), id, q, pl, ss, lqi);
        }
    }
    
    public ConfRadioLinkParam(int seqNo, int type) {
        super(ConfId.CONFID_MOTE_LINK_QUALITY, seqNo, type);
    }       
    
    public List<RadioLink> getRadioLinks() {
        List<RadioLink> links = new LinkedList<RadioLink>();
        byte[] valueBytes = bb.getValueBytes();

        if (valueBytes != null) {
	        // Records are 6 bytes each, and a trailing partial record is skipped, so 14 bytes
	        // yield 2 records.
	        for (int i = 0; i + 6 <= valueBytes.length; i+= 6) {
	            // The id is little-endian over the first two bytes, so bytes 0x34 0x12 give
	            // 0x1234.
	            int id = ((valueBytes[i + 1] & 0xFF) << 8) | (valueBytes[i] & 0xFF);
                int q = valueBytes[i + 2] & 0xFF;
                int pl = valueBytes[i + 3] & 0xFF;
                int ss = valueBytes[i + 4] & 0xFF;
                int lqi = valueBytes[i + 5] & 0xFF;
                
                // An id of 0xFFFF marks an empty slot and is left out of the list.
                if (id != 0xFFFF) {
                	links.add(new RadioLink(id, q, pl, ss, lqi));
                }
	        }
        }
        
        return links;
    }
    
    
    public String toString() {
    	int completeness = getCompleteness();
        // Empty until the buffer is complete, and also when no activity exists.
        if (completeness == COMPLETENESS_NO_INFO || (isBBType() && completeness == COMPLETENESS_MISSING_BB) || SmartApp.instance().getActivity() == null) {
            return "";
        } else {
        	return getDoc();
        }
    }     
}
