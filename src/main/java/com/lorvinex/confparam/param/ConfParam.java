package com.lorvinex.confparam.param;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.confparam.ConfParamConst;
import com.lorvinex.confparam.message.SetBBMessage;
import com.lorvinex.confparam.message.SetParamMessage;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.util.AppPreferences;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import kotlin.Lazy;

import org.koin.java.KoinJavaComponent;

/**
 * Base class for configuration parameter.
 */
@SuppressWarnings({"unused"})
public class ConfParam {
	// Resolved on first use and shared by all instances, so no preferences are looked up before a
	// parameter is built.
	private static Lazy<AppPreferences> appPrefs = KoinJavaComponent.inject(AppPreferences.class);
    private boolean gotInfo = false;
    private boolean modified = false;
    private final long id;
    private int seqNo;
    private int type;
    private long defValue;
    private long minValue;
    private long maxValue;
    private int storeType;
    private long value;
    private long oldValue; 
    private final ConfId.ParamConst constInfo;
    final ByteBuffer bb;
    private final ByteBuffer oldBB;
   
	private static final int LAST_SEQ_NO = 9999;

    /*
     * Parameter has not information
     */
    public static final int COMPLETENESS_NO_INFO = 0;
    /*
     * Parameter has missing information
     */
    public static final int COMPLETENESS_MISSING_BB = 1;
    /*
     * Parameter has got all information
     */
    public static final int COMPLETENESS_GOT_ALL = 2;    
    
    // The parameter info is looked up once here and is null for ids the preferences do not know.
    // The buffers exist only if the type given here is a BB type; later setType calls do not
    // create them.
    public ConfParam(long id, int seqNo, int type) {
        this.id = id;
        this.seqNo = seqNo;
        this.type = type;
        constInfo = appPrefs.getValue().getConfigParam(id);
		if (isBBType()) {
			bb = new ByteBuffer(type);
			oldBB = new ByteBuffer(type);
		} else {
			bb = null;
			oldBB = null;
		}
    }
    
    // The values are stored as received, without retranslateValue, and gotInfo is set, which
    // getCompleteness needs before it reports anything but COMPLETENESS_NO_INFO.
    public void setInfo(long defValue, long minValue, long maxValue, long value, int storeType) {
        this.defValue = defValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = value;
        this.storeType = storeType;
        
        gotInfo = true;
    }
    
    // Only the received-info state is cleared; value, oldValue and modified are left as they are.
    public void reset() {
    	gotInfo = false;
		if (isBBType()) {
			bb.reset();
			oldBB.reset();
		}
    }

    //callback interface
    /**
     *
     * @param structSize
     * @param fragmentSize
     * @param offset
     * @param bytes
     * @return true if this parameter is complete
     */
    public boolean addBBInfo(int structSize, int fragmentSize, int offset, byte[] bytes) {
        // Non-BB parameters have no fragments, so any fragment info makes them count as complete.
        if (bb == null) {
            return true;
        } else {
            return bb.infoReceived(structSize, fragmentSize, offset, bytes);
        }
    }    

    //getters
    /**
     * Get id. 
     * @see ConfId
     * 
     * @return Parameter Id
     */
    public long getId() {
        return id;
    }
    
    /**
     * Get sequence number. 
     * @return Sequence number
     */
    public int getSeqNo() {
        return seqNo;
    }
    
    public void setSeqNo(int seqNo) {
    	this.seqNo = seqNo;
    }    

    /**
     * Get parameter type. 
     * The possible parameter types are defined in {@see ConfParamConst}
     * 
     * @return Parameter type 
     * @see ConfParamConst
     */
    public int getType() {
        return type;
    }
    
    public void setType(int type) {
    	this.type = type;
    } 
    
    /**
     * Get parameter name 
     * @return name
     */
    public String getName() {
        if (constInfo != null) {
            return constInfo.name;
        } else {
            // For example, id 258 gives "Unknown parameter (0x102)".
            return "Unknown parameter (0x" + Long.toHexString(id) + ")";
        }
    }
    
    /**
     * Get description
     * @return description
     */
    public String getDoc() {
        if (constInfo != null) {
            return constInfo.doc;
        } else {
            return "Unknown parameter";
        }
    }    
    
    /**
     * Get sequence number for displaying in GUI
     * @return sequence number
     */
    private int getGUISeqNo() {
        if (constInfo != null) {
            return constInfo.seq_no;
        } else {
            // Parameters without info get LAST_SEQ_NO as their GUI order.
            return LAST_SEQ_NO;
        }
    }
    
    public static boolean isReadOnly(long confId) {
        return isReadOnly(appPrefs.getValue().getConfigParam(confId));
    }

    private static boolean isReadOnly(ConfId.ParamConst constInfo) {
        if (constInfo != null) {
            return constInfo.read_only;
        } else {
            // An unknown parameter is editable only while developer configuration is enabled.
            return !appPrefs.getValue().getEnableDeveloperConf();
        }
    }

    public boolean isReadOnly() {
        return isReadOnly(constInfo);
    }    
    
    private static boolean isAdvancedParam(long confId) {
        return isAdvancedParam(appPrefs.getValue().getConfigParam(confId));
    }
    
    private static boolean isAdvancedParam(ConfId.ParamConst constInfo) {
        if (constInfo != null) {
            return constInfo.advanced;
        } else {
            // An unknown parameter is shown only when advanced configuration is enabled.
            return true;
        }
    }

    public boolean isAdvancedParam() {
        return isAdvancedParam(constInfo);
    } 

    private static boolean isDeveloperParam(long confId) {
        return isDeveloperParam(appPrefs.getValue().getConfigParam(confId));
    }
    
    private static boolean isDeveloperParam(ConfId.ParamConst constInfo) {
        if (constInfo != null) {
            return constInfo.dev;
        } else {
            return false;
        }
    }  
    
    public boolean isDeveloperParam() {
        return isDeveloperParam(constInfo);
    } 
    
    private static boolean isAllowedParameter(long confId) {
        // The developer flag is checked first, so a parameter that is both developer and advanced
        // depends only on the developer setting.
        if (isDeveloperParam(confId)) { //developer parameter: allowed only if developer parameters are enabled
            return appPrefs.getValue().getEnableDeveloperConf();
        } else if (isAdvancedParam(confId)) { //advanced parameter: allowed only if advanced parameters are enabled
            return appPrefs.getValue().getEnableAdvancedConf();
        } else { //normal parameter
            return true;
        }
    }
    
    public boolean isAllowedParameter() {
        return isAllowedParameter(id);
    }  
    
    
    /**
     * Get completeness. 
     * The possible values are defined by the COMPLETENESS_* constants.
     * 
     * @return completeness
     */
    public int getCompleteness() {
        // A BB parameter also needs every fragment of its buffer; other types are complete once
        // setInfo has run.
        if (gotInfo) {
            if (isBBType()) {
                if (bb != null && bb.calcComplete()) {
                    return COMPLETENESS_GOT_ALL;
                } else {
                    return COMPLETENESS_MISSING_BB;
                }
            } else {
                return COMPLETENESS_GOT_ALL;
            }
        } else {
            return COMPLETENESS_NO_INFO;
        }
    }
    
    /**
     * Get default value
     * 
     * @return default value
     */
    public long getDefValue() {
        // The limits and the default are kept in device form: the getters translate them and the
        // setters retranslate them.
        return translateValue(defValue);
    }
    
    public void setDefValue(long defValue) {
    	this.defValue = retranslateValue(defValue);
    }   
    
    /**
     * Get min value
     * 
     * @return min value
     */
    long getRawMinValue() {
        return minValue;
    }
    
    public long getMinValue() {
        return translateValue(minValue);
    }
    
    public void setMinValue(long minValue) {
    	this.minValue = retranslateValue(minValue);
    }       
    
    /**
     * Get max value
     * 
     * @return max value
     */
    long getRawMaxValue() {
        return maxValue;
    }
    
    public long getMaxValue() {
        return translateValue(maxValue);
    }
    
    public void setMaxValue(long maxValue) {
    	this.maxValue = retranslateValue(maxValue);
    }       
    
    public int getStoreType() {
        return storeType;
    }
    
    /**
     * Get raw value without any translation
     * @return raw value
     */
    public long getRawValue() {
        return value;
    }
    
    public String getRawString() {
    	int completeness = getCompleteness();
        // Returns null until all the info, and for BB types all the fragments, have arrived.
        if (completeness == COMPLETENESS_NO_INFO || (isBBType() && completeness == COMPLETENESS_MISSING_BB)) {
            return null; //parameter information not fully received yet
        } else {
	    	if (isBBType()) {
	    		return bb.toString(); 
	    	} else {
	    		return Long.toString(getValue());
	    	}
        }
    }

    /**
     * Translates value for displaying in GUI
     * @return value for GUI
     */
    public long getValue() {
        return translateValue(value);
    }

    /**
     * Sets integer value
     * @return true if the value has been changed
     */
    public boolean setValue(long value) {
    	// BB values change only through the byte[] and String overloads.
    	if (isBBType()) {
    		return false;
    	}
        long newValue = retranslateValue(value);
        
        if (newValue == this.value) {
        	return false;
        }
        
        // Only the first change after a commit records oldValue, so a rollback goes back to the
        // value from before that first change.
        if (!modified) {
            modified = true;
            oldValue = this.value;
        }
        
        this.value = newValue;
        
        // This is always true here, because a change has just been recorded.
        return modified;
    }
    
    /**
     * Sets bulk byte buffer value 
     * 
     * @param value
     */
    public void setValue(byte[] value) {
    	// The buffer is copied before its first change so that it can be rolled back; non-BB types
    	// ignore this call.
    	if (isBBType()) {
	        if (!modified) {
	            modified = true;
	            oldBB.copy(bb);
	        }        
	        
	        bb.setValue(value);
    	}
    }
    
    
	/**
	 * Sets string value
	 * @param stringValue string value
	 * @return true if the value has been changed
	 */
	public boolean setValue(String stringValue) {
		if (isStringType()) {
			String oldVal = bb.toString();
			// A null string always counts as a change.
			if (stringValue == null || !stringValue.equals(oldVal)) {
		        if (!modified) {
		            modified = true;
		            oldBB.copy(bb);
		        }        
		        
		        bb.setStringValue(stringValue);
		        
		        return modified;
			}
		}
		
		return false;
	}    

    /**
     * Undo changes
     */
    public void valueChangeRollback() {
        if (modified) {
        	if (isBBType()) {
        		bb.copy(oldBB);
        	} else {
        		value = oldValue;
        	}
        }
    }
    
    /**
     * Commit changes
     */
    public void valueChangeCommited() {
    	// Dropping the snapshot and clearing modified makes the next edit take a fresh snapshot.
    	if (isBBType()) {
    		oldBB.reset();
    	} else {
    		oldValue = 0;
    	}
    	
        modified = false;
    }
    
    
    
    public String toString() {
    	int completeness = getCompleteness();
    	// This local shadows the field and holds the translated value.
    	long value = translateValue(this.value);
    	
        if (completeness == COMPLETENESS_NO_INFO || (isBBType() && completeness == COMPLETENESS_MISSING_BB)) {
            return "";
        }

    	if (id == ConfId.CONFID_IDENT_TIMESTAMP) {
    		// The value is read as seconds; Date needs milliseconds.
    		return new Date(value * 1000).toString();
    	} else if (id == ConfId.CONFID_MOTE_SW_VERSION) {
    		// Prints the two low bytes, high byte first: 0x0102 gives "1.2".
    		return String.format(Locale.US, "%d.%d", (value >> 8) & 0xFF, value & 0xFF);
    	} else if (id == ConfId.CONFID_BOOT_LOCK_FUSE_BITS) {
    		// Prints four bytes, most significant first: 0x11223344 gives "lock: 11 low: 22 high:
    		// 33 extended: 44".
    		return String.format(Locale.US, "lock: %02X low: %02X high: %02X extended: %02X", (int) ((value >> 24) & 0xFF), (int) ((value >> 16) & 0xFF), (int) ((value >> 8) & 0xFF), (int) (value & 0xFF));
    	} else if (id == ConfId.CONFID_IDENT_UIDHASH) {
            // Zero-padded to 8 hex digits: 255 gives "000000FF".
            return String.format(Locale.US, "%1$08X", value);
        } else if (isBooleanType()) {
	    	// The yes/no strings come from resources and need an Activity; without one the text is
	    	// empty.
	    	if (SmartApp.instance().getActivity() != null) {
	            return SmartApp.instance().getActivity().getString((getValue() == 0) ? R.string.no : R.string.yes);
	    	} else {
	    		return "";
	    	}
    	} else if (isIntegerType()) {
            return Long.toString(value);
    	} else if (isBBType()) {
    		return bb.toString();
    	} else {
    		return "";
    	}
    }
    
    public boolean isSignedIntegerType() {
    	return ConfParamConst.isSignedIntegerType(this.type);
    }

    public boolean isUnsignedIntegerType() {
    	return ConfParamConst.isUnsignedIntegerType(this.type);
    }    

    public boolean isIntegerType() {
    	return ConfParamConst.isIntegerType(this.type);
    }    

	public boolean isBooleanType() {
		// An integer parameter counts as boolean only when its translated range is exactly 0..1.
		return isIntegerType() && getMinValue() == 0 && getMaxValue() == 1;
	}
    
    public boolean isStringType() {
    	return ConfParamConst.isStringType(this.type);
    }    

    public boolean isHexType() {
    	return ConfParamConst.isHexType(this.type);
    }    

    public boolean isXMLType() {
    	return ConfParamConst.isXMLType(this.type);
    }    
    
    public boolean isBBType() {
    	return ConfParamConst.isBBType(this.type);
    }


    //generators
    @SuppressWarnings("unused")
    public SetParamMessage generateSetParamMessage(int src, int dst) {
        // The stored device-form value is sent, not the translated one.
        return new SetParamMessage(src, dst, id, value);
    }

    public List<SetBBMessage> generateSetBBMessages(int src, int dst) {
    	if (!isBBType()) {
    		return null;
    	} else {
    		return bb.generateSetBBMessages(src, dst, id);
    	}
    }


    @Override
    public boolean equals(Object o) {
    	if (o == null || getClass() != o.getClass())
    		return false;
    	
    	ConfParam other = (ConfParam)o;
    	
    	if (id == other.id && value == other.value && Objects.equals(bbContent(bb), bbContent(other.bb))) {
    		return true;
    	} else {
    		return false;
    	}
    }

    @Override
    public int hashCode() {
    	return Objects.hash(id, value, bbContent(bb));
    }

    private static String bbContent(ByteBuffer b) {
    	return b == null ? null : b.toString();
    }
 
    // Orders parameters by ascending GUI sequence number.
    public static Comparator<ConfParam> GUISeqNoComparator = (c1, c2) -> c1.getGUISeqNo() - c2.getGUISeqNo();


    /**
     * Translate parameter to index order or integral
     * A common use of this method is to translate unsigned integer to signed integer, because java doesn't support unsigned integers. 
     * 
     * @param value integer to be translated
     * @return integral value value
     */
    protected long translateValue(long value) {
        // Identity here; subclasses override it together with retranslateValue, which must be its
        // inverse.
        return value;
    }
    
    /**
     * Translate parameter to index order or integral
     * A common use of this method is to translate signed integer to unsigned integer, because java doesn't support unsigned integers. 
     * 
     * @param value integer to be translated
     * @return integral value value
     */
    protected long retranslateValue(long value) {
        return value;
    }
}
