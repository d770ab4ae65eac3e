/*
 * Holds the app-side state of one device: identity from its GUID, a name and location the user can
 * edit, radio readings from searches, and its configuration parameters. Instances are built empty,
 * from a database row or from a server record. The two restoring constructors use the same setters
 * as the UI, so they also set the nameModified and locationModified flags. When a name or location
 * change is marked as coming from the app, the setter stamps the modified date and sends a local
 * broadcast carrying the old and new values. Static tables turn type and hardware codes into
 * strings, icons and labels, and compareTo orders devices by heard state, channel, signal class
 * and id.
 */
package com.lorvinex.smartexp.device;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.annotation.StyleRes;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.confparam.ConfId;
import com.lorvinex.confparam.ConfParamsAdapter;
import com.lorvinex.confparam.param.ConfDeviceModel;
import com.lorvinex.confparam.param.ConfParam;
import com.lorvinex.modeluge.message.InfoMessage;
import com.lorvinex.server.api.webui.v1.model.RemoteDevice;
import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.SmartApp;
import com.lorvinex.smartexp.db.entity.DeviceEntity;
import com.lorvinex.util.Utility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Container class for storing a single device.
 */
@SuppressWarnings("WeakerAccess")
public class Device implements Comparable<Device>
{
    // Broadcast actions for device name and location changes
    static final String DEVICE_NAME_CHANGED = "device_name_changed";
    /**
     * Both actions are sent through LocalBroadcastManager, so only receivers in this app process
     * get them; setName and setLocation are the only senders in this class.
     */
    static final String DEVICE_LOCATION_CHANGED = "device_location_changed";

    // Supported device battery classes
    public static final int DEVICE_BATTERY_LOW = 1;
    public static final int DEVICE_BATTERY_MEDIUM = 2;
    public static final int DEVICE_BATTERY_FULL = 3;

    // Supported device types
    private static final String DEVICE_TYPE_UNKNOWN_STR = "unknown";
    /**
     * Zero is the starting value of the type field and the fallback of typeToInt; typeToString
     * maps 0, like any code without a case, to "unknown".
     */
    public static final int DEVICE_TYPE_UNKNOWN_INT = 0;
    /**
     * "base" has no code of its own. typeToInt maps it to DEVICE_TYPE_BRIDGE_INT, and typeToString
     * maps that code back to "bridge", so a "base" input comes back as "bridge".
     */
    private static final String DEVICE_TYPE_BASE_STR = "base";
    private static final String DEVICE_TYPE_BRIDGE_STR = "bridge";
    private static final int DEVICE_TYPE_BRIDGE_INT = 1;
    private static final String DEVICE_TYPE_DETECTOR_OLD_STR = "detector";
    private static final int DEVICE_TYPE_DETECTOR_OLD_INT = 2;
    private static final String DEVICE_TYPE_CONNECTOR_STR = "connector";
    public static final int DEVICE_TYPE_CONNECTOR_INT = 3;
    private static final String DEVICE_TYPE_BRIDGE869_STR = "bridge869";
    private static final int DEVICE_TYPE_BRIDGE869_INT = 4;
    private static final String DEVICE_TYPE_REPEATER869_STR = "repeater869";
    private static final int DEVICE_TYPE_REPEATER869_INT = 5;
    private static final String DEVICE_TYPE_BRIDGE869TONY_STR = "bridge869tony";
    public static final int DEVICE_TYPE_BRIDGE869TONY_INT = 6;
    private static final String DEVICE_TYPE_AP869_STR = "ap869";
    private static final int DEVICE_TYPE_AP869_INT = 7;
    private static final String DEVICE_TYPE_BRIDGE869XR_STR = "bridge869xr";
    public static final int DEVICE_TYPE_BRIDGE869XR_INT = 8;
    private static final String DEVICE_TYPE_AP869DIVERSITY_STR = "ap869diversity";
    private static final int DEVICE_TYPE_AP869DIVERSITY_INT = 9;
    private static final String DEVICE_TYPE_DETECTOR_HDR_STR = "detector_hdr";
    private static final int DEVICE_TYPE_DETECTOR_HDR_INT = 10;
    private static final String DEVICE_TYPE_DETECTOR_HDR_XR_STR = "detector_hdr_xr";
    private static final int DEVICE_TYPE_DETECTOR_HDR_XR_INT = 11;
    private static final String DEVICE_TYPE_BRIDGE_NAT_STR = "bridge_nat";
    private static final int DEVICE_TYPE_BRIDGE_NAT_INT = 12;
    private static final String DEVICE_TYPE_DETECTOR869_STR = "detector869";
    private static final int DEVICE_TYPE_DETECTOR869_INT = 13;
    private static final String DEVICE_TYPE_CAMERA_TR_STR = "camera_tr";
    public static final int DEVICE_TYPE_CAMERA_TR_INT = 14;
    private static final String DEVICE_TYPE_DETECTOR_HDR_XRL_STR = "detector_hdr_xrl";
    private static final int DEVICE_TYPE_DETECTOR_HDR_XRL_INT = 15;
    private static final String DEVICE_TYPE_BRIDGE_XRL_STR = "bridge_xrl";
    private static final int DEVICE_TYPE_BRIDGE_XRL_INT = 16;
    private static final String DEVICE_TYPE_BRIDGE869_XRL_STR = "bridge_869_xrl";
    private static final int DEVICE_TYPE_BRIDGE869_XRL_INT = 17;
    private static final String DEVICE_TYPE_SIREN_STR = "siren_v1";
    private static final int DEVICE_TYPE_SIREN_INT = 18;
    private static final String DEVICE_TYPE_BRIDGE_4G_STR = "bridge_4g";
    private static final int DEVICE_TYPE_BRIDGE_4G_INT = 19;
    private static final String DEVICE_TYPE_BRIDGE_SERIAL_STR = "bridge_serial";
    private static final int DEVICE_TYPE_BRIDGE_SERIAL_INT = 20;
    private static final String DEVICE_TYPE_BRIDGE_LAN_STR = "bridge_lan";
    private static final int DEVICE_TYPE_BRIDGE_LAN_INT = 21;
    private static final String DEVICE_TYPE_BRIDGE_IO_4G_STR = "bridge_io_4g";
    private static final int DEVICE_TYPE_BRIDGE_IO_4G_INT = 22;
    private static final String DEVICE_TYPE_KEYPAD_STR = "keypad";
    private static final int DEVICE_TYPE_KEYPAD_INT = 23;
    private static final String DEVICE_TYPE_BRIDGE_IO_V2_STR = "bridge_io_v2";
    private static final int DEVICE_TYPE_BRIDGE_IO_V2_INT = 24;

    // Supported hardware types
    private static final String HW_UNKNOWN_STR = "Unknown";
    /**
     * Hardware codes are translated one way only, by hwToString; 0 and any code without a case
     * give "Unknown".
     */
    private static final String HW_IRIS_STR = "Iris";
    private static final int HW_IRIS_INT = 1;
    private static final String HW_DENODE_STR = "Denode";
    private static final int HW_DENODE_INT = 2;
    private static final String HW_PONY_STR = "Pony";
    private static final int HW_PONY_INT = 3;
    private static final String HW_DENODEXRB_STR = "Denode XRB";
    private static final int HW_DENODEXRB_INT = 4;
    private static final String HW_TONYB_STR = "TonyB";
    private static final int HW_TONYB_INT = 5;
    private static final String HW_DENODEB_STR = "DenodeB";
    private static final int HW_DENODEB_INT = 6;
    private static final String HW_CONNECTOR_STR = "Connector";
    private static final int HW_CONNECTOR_INT = 7;
    private static final String HW_CONNECTORB_STR = "ConnectorB";
    private static final int HW_CONNECTORB_INT = 8;
    private static final String HW_DENODEXRLB_STR = "Denode XRLB";
    private static final int HW_DENODEXRLB_INT = 9;
    private static final String HW_GSMXRLB_STR = "GSM XRLB";
    private static final int HW_GSMXRLB_INT = 10;
    private static final String HW_TONY915B_STR = "Tony915B";
    private static final int HW_TONY915B_INT = 11;

    // All valid signal strength classes
    private static final int DEVICE_SIGNAL_0_BAR = 5;
    private static final int DEVICE_SIGNAL_1_BAR = 4;
    private static final int DEVICE_SIGNAL_2_BAR = 3;
    private static final int DEVICE_SIGNAL_3_BAR = 2;
    private static final int DEVICE_SIGNAL_4_BAR = 1;
    private static final int DEVICE_SIGNAL_UNKNOWN = 6;

    // Device state
    public static final String DEVICE_STATE_ACTIVE = "active";

    // Intent extras for device name or location change broadcasts
    private static final String DEVICE_GUID = "device_guid";
    /**
     * Extra keys for the intents built in setName and setLocation: the GUID names the device, and
     * the old and new keys carry the value before and after the change.
     */
    private static final String DEVICE_OLD_NAME = "device_old_name";
    private static final String DEVICE_NEW_NAME = "device_new_name";
    private static final String DEVICE_OLD_LOCATION = "device_old_location";
    private static final String DEVICE_NEW_LOCATION = "device_new_location";

    // Context used for local broadcasts and formatting
    private Context context;

    // Which device is this about
    public String guid;
    /**
     * Set from the GUID by the restoring constructors. A device built with only a context keeps
     * null here, which toString prints as "null".
     */
    public Integer id;
    public int type = DEVICE_TYPE_UNKNOWN_INT;

    // Device name and flag of synchronization with server database
    public String name;
    /**
     * Set to true by setName whenever the value differs, including the first assignment while the
     * old name is null, no matter where the change came from. In this class only synchCopyFrom can
     * set it back, by copying another device's flag.
     */
    public boolean nameModified = false;

    // Where the device is and synchronization state with server database
    public Location location;
    /**
     * Set to true by setLocation on any detected change, including the first location assigned. As
     * with nameModified, only synchCopyFrom can clear it, by copying.
     */
    public boolean locationModified = false;

    /**
     * channel, rssi and battery hold readings from the current search and are used for sorting and
     * display. battery stays raw and is converted by Utility.batteryPercent only when shown.
     */
    public int channel = 0;
    /**
     * -1 is the "no reading" marker. getSignalStrengthClass maps it to the unknown class, and
     * updateRSSI replaces it before averaging.
     */
    public int rssi = -1;
    public int battery = 0;
    public boolean isClaimed = false;
    public boolean isNewLogic = false;
    /**
     * Starts as initial. setIsClaimed switches it between claimed and initial, and searchReset
     * returns it to initial; no method here sets the other states or deviceClaimError.
     */
    public DeviceClaimStatus deviceClaimStatus = DeviceClaimStatus.initial;
    public String deviceClaimError = null;

    /**
     * Number of samples in the rssi average. updateRSSI increments it and searchReset sets it back
     * to 0.
     */
    private int replies = 0; // How many times the RSSI has been updated
    private String deviceState; // Server side device state
    /**
     * Null means no modification date. synchCopyFrom treats null as permission to take the name
     * and location fields from another device.
     */
    public Date modified; // When the device was last modified
    /**
     * Written only through setModified, which stores its modifiedByApp argument here, and copied
     * by synchCopyFrom.
     */
    public boolean modifiedThisSession = false; // Device was modified during this user session
    /**
     * Nothing in this class sets it except synchCopyFrom, which copies it from another device.
     */
    public boolean configuredThisSession = false;
    /**
     * Null until setLastContactNow is called; getSecondsSinceLastContact treats null as never
     * heard.
     */
    private Date lastContact;

    /**
     * Starts as true and is set to false by searchReset. compareTo puts heard devices before
     * unheard ones.
     */
    public boolean heard = true;
    public InfoMessage infoMessage;

    // Multi param support
    public final List<ConfParam> params = new ArrayList<>(100);
    /**
     * Replaced wholesale by setVisibleParams. resetParams does not touch it.
     */
    private final List<ConfParam> visibleParams = new ArrayList<>(100);
    /**
     * resetParams submits a null list to this adapter to empty it.
     */
    public final ConfParamsAdapter confParamsAdapter = new ConfParamsAdapter();
    /**
     * Starts as true; no method in this class reads or changes it.
     */
    public boolean paramsUpdateRequired = true;

    /**
     * Leaves guid, id, name and location null and type unknown. The stored context is what
     * LocalBroadcastManager.getInstance receives whenever setName or setLocation broadcasts, and
     * what toString passes to Utility.getLocationString.
     */
    public Device(Context context) {
        this.context = context;
    }

    // For restoring device from database
    public Device(DeviceEntity dbDevice, Context context) {
        // Restores a device from a database row. setName and setLocation are called with
        // modifiedByApp false, so nothing is broadcast and no modified date is set. Both flags
        // still become true because the old values are null.
        this(context);

        setGUID(dbDevice.guid);
        // Reads the guid field set on the line above, so setGUID must come first. A guid shorter
        // than six characters gives id 0. A null or non-hex guid throws out of the constructor,
        // because this call is outside the try.
        setId(getIdFromGUID(guid));
        setName(dbDevice.name, false);
        setType(dbDevice.deviceType);
        // deviceState is stored as given. Nothing in this class checks it against
        // DEVICE_STATE_ACTIVE.
        setDeviceState(dbDevice.deviceState);
        // Handle location with exceptions
        try {
            // If a NumberFormatException or NullPointerException occurs anywhere in this block,
            // setLocation is skipped because it is the last statement. The device then keeps a
            // null location and locationModified stays false. A bearing is set only when one is
            // present, so hasBearing stays false otherwise.
            Location location = new Location("server");
            location.setLatitude(dbDevice.latitude);
            location.setLongitude(dbDevice.longitude);
            if (null != dbDevice.bearing)
                location.setBearing(dbDevice.bearing);
            setLocation(location, false);
        } catch (NumberFormatException | NullPointerException ignored) {
        }
    }

    // For restoring device from server device list
    public Device(RemoteDevice remoteDevice, Context context) {
        // Same steps as the database constructor, except the type arrives as text and goes through
        // setTypeString. A null or unknown type string gives code 0.
        this(context);

        setGUID(remoteDevice.guid);
        setId(getIdFromGUID(guid));
        setName(remoteDevice.name, false);
        setTypeString(remoteDevice.deviceType);
        setDeviceState(remoteDevice.state);

        // Handle location with exceptions
        try {
            Location location = new Location("server");
            // Double.parseDouble throws NullPointerException on a null string and
            // NumberFormatException on text that is not a number. Both are caught below, so a
            // record with missing or bad coordinates yields a device with no location.
            location.setLatitude(Double.parseDouble(remoteDevice.latitude));
            location.setLongitude(Double.parseDouble(remoteDevice.longitude));
            if (null != remoteDevice.bearing)
                location.setBearing(remoteDevice.bearing.intValue());
            setLocation(location, false);
        } catch (NumberFormatException | NullPointerException ignored) {
        }
    }

    // Copy data from device in object passed as parameter.
    // Always update those members that are related purely to device online state
    // without any user involvement. Others are updated only when device isn't
    // modified by user in this session or the force parameter indicates force update.
    public void synchCopyFrom(Device device, boolean force) {
        // Handle members updated only from user or if force flag is set
        if (force || modified == null) {
            // Reached only when force is set or this object has no modified date yet. For example,
            // a device edited in the app without force keeps its own name and location and takes
            // only deviceState. The location is copied as a reference, so afterwards both devices
            // share one Location object.
            name = device.getName();
            nameModified = device.nameModified;
            location = device.location;
            locationModified = device.locationModified;
            modified = device.getModified();
            modifiedThisSession = device.modifiedThisSession;
            configuredThisSession = device.configuredThisSession;
        }
        // Handle members that aren't tied to user at all
        deviceState = device.deviceState;
    }

    public void searchReset() {
        // Starts a new search pass. rssi -1 and replies 0 restart the average, heard false moves
        // the device behind heard ones in compareTo, and claim status returns to initial. Channel
        // and battery keep their last values.
        rssi = -1;
        replies = 0;
        heard = false;
        deviceClaimStatus = DeviceClaimStatus.initial;
    }

    // Getters and setters
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getGUID() {
        return guid;
    }

    public void setGUID(String guid) {
        this.guid = guid;
    }

    public Boolean isClaimed() {
        return isClaimed;
    }

    public void setIsClaimed(Boolean isClaimed) {

        // The Boolean argument is unboxed here, so null throws. True sets the claimed status and
        // false sets initial, replacing any other status the field held.
        if (isClaimed){
            deviceClaimStatus = DeviceClaimStatus.claimed;
        }
        else{
            deviceClaimStatus = DeviceClaimStatus.initial;
        }
        this.isClaimed = isClaimed;
    }

    public Boolean isNewLogic() {
        return isNewLogic;
    }

    public void setIsNewLogic(Boolean isNewLogic) { this.isNewLogic = isNewLogic; }

    public static Integer getIdFromGUID(String guid) {
        // Builds the id from two hex byte pairs at positions 4 to 5 and 2 to 3, in that order. For
        // example, "0A1B2C3D" gives "2C" + "1B" = "2C1B", which is 11291. Characters 0 to 1 and
        // anything after position 5 are ignored.
        if (guid.length() >= 6) {
            return Integer.parseInt(guid.substring(4, 6) + guid.substring(2, 4), 16);
        }
        return 0;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeString() {
        return typeToString(getType());
    }

    /**
     * Resolves the label resource through typeToStringRes; types without a case get the
     * unknown-device label.
     */
    @StringRes
    int getTypeStringRes() {
        return typeToStringRes(getType());
    }

    /**
     * Resolves the icon through typeToDrawableRes, which gives several types a shared icon.
     */
    @DrawableRes
    int getTypeDrawableRes() {
        return typeToDrawableRes(getType());
    }

    public void setTypeString(String deviceType) {
        // Text that typeToInt does not recognise stores code 0. The match is case-sensitive, so
        // "Bridge" also gives 0.
        setType(typeToInt(deviceType));
    }

    /**
     * Utility method for getting hardware type string from hardware type.
     *
     * @param hwType Hardware type int, e.g. HW_DENODE_INT
     * @return Hardware type string
     */
    public static String hwToString(int hwType) {
        // No reverse mapping exists. Each code from 1 to 11 has its own name, and anything else
        // gives "Unknown".
        switch (hwType) {
            case HW_IRIS_INT:
                return HW_IRIS_STR;
            case HW_DENODE_INT:
                return HW_DENODE_STR;
            case HW_PONY_INT:
                return HW_PONY_STR;
            case HW_DENODEXRB_INT:
                return HW_DENODEXRB_STR;
            case HW_TONYB_INT:
                return HW_TONYB_STR;
            case HW_DENODEB_INT:
                return HW_DENODEB_STR;
            case HW_CONNECTOR_INT:
                return HW_CONNECTOR_STR;
            case HW_CONNECTORB_INT:
                return HW_CONNECTORB_STR;
            case HW_DENODEXRLB_INT:
                return HW_DENODEXRLB_STR;
            case HW_GSMXRLB_INT:
                return HW_GSMXRLB_STR;
            case HW_TONY915B_INT:
                return HW_TONY915B_STR;
        }
        return HW_UNKNOWN_STR;
    }

    /**
     * Utility method for getting device type string from device type.
     *
     * @param type Device type int, e.g. DEVICE_TYPE_BRIDGE_INT
     * @return Device type string
     */
    public static String typeToString(int type) {
        // Each code from 1 to 24 has its own string. 0 and any other value give "unknown", so an
        // unknown type string from typeToInt comes back as "unknown".
        switch (type) {
            case DEVICE_TYPE_BRIDGE_INT:
                return DEVICE_TYPE_BRIDGE_STR;
            case DEVICE_TYPE_BRIDGE869_INT:
                return DEVICE_TYPE_BRIDGE869_STR;
            case DEVICE_TYPE_REPEATER869_INT:
                return DEVICE_TYPE_REPEATER869_STR;
            case DEVICE_TYPE_BRIDGE869TONY_INT:
                return DEVICE_TYPE_BRIDGE869TONY_STR;
            case DEVICE_TYPE_DETECTOR_OLD_INT:
                return DEVICE_TYPE_DETECTOR_OLD_STR;
            case DEVICE_TYPE_CONNECTOR_INT:
                return DEVICE_TYPE_CONNECTOR_STR;
            case DEVICE_TYPE_AP869_INT:
                return DEVICE_TYPE_AP869_STR;
            case DEVICE_TYPE_BRIDGE869XR_INT:
                return DEVICE_TYPE_BRIDGE869XR_STR;
            case DEVICE_TYPE_AP869DIVERSITY_INT:
                return DEVICE_TYPE_AP869DIVERSITY_STR;
            case DEVICE_TYPE_DETECTOR_HDR_INT:
                return DEVICE_TYPE_DETECTOR_HDR_STR;
            case DEVICE_TYPE_DETECTOR_HDR_XR_INT:
                return DEVICE_TYPE_DETECTOR_HDR_XR_STR;
            case DEVICE_TYPE_BRIDGE_NAT_INT:
                return DEVICE_TYPE_BRIDGE_NAT_STR;
            case DEVICE_TYPE_DETECTOR869_INT:
                return DEVICE_TYPE_DETECTOR869_STR;
            case DEVICE_TYPE_CAMERA_TR_INT:
                return DEVICE_TYPE_CAMERA_TR_STR;
            case DEVICE_TYPE_DETECTOR_HDR_XRL_INT:
                return DEVICE_TYPE_DETECTOR_HDR_XRL_STR;
            case DEVICE_TYPE_BRIDGE_XRL_INT:
                return DEVICE_TYPE_BRIDGE_XRL_STR;
            case DEVICE_TYPE_BRIDGE869_XRL_INT:
                return DEVICE_TYPE_BRIDGE869_XRL_STR;
            case DEVICE_TYPE_SIREN_INT:
                return DEVICE_TYPE_SIREN_STR;
            case DEVICE_TYPE_BRIDGE_4G_INT:
                return DEVICE_TYPE_BRIDGE_4G_STR;
            case DEVICE_TYPE_BRIDGE_SERIAL_INT:
                return DEVICE_TYPE_BRIDGE_SERIAL_STR;
            case DEVICE_TYPE_BRIDGE_LAN_INT:
                return DEVICE_TYPE_BRIDGE_LAN_STR;
            case DEVICE_TYPE_BRIDGE_IO_4G_INT:
                return DEVICE_TYPE_BRIDGE_IO_4G_STR;
            case DEVICE_TYPE_BRIDGE_IO_V2_INT:
                return DEVICE_TYPE_BRIDGE_IO_V2_STR;
            case DEVICE_TYPE_KEYPAD_INT:
                return DEVICE_TYPE_KEYPAD_STR;
        }
        return DEVICE_TYPE_UNKNOWN_STR;
    }

    /**
     * Utility method for getting to device type int from device type string.
     * @param typeStr Device type string, e.g. "bridge"
     * @return Device type int
     */
    public static int typeToInt(String typeStr) {
        // The constant is always the receiver of equals, so a null typeStr fails every test and
        // returns 0 instead of throwing. Apart from the "base" alias, each string maps to exactly
        // one code.
        if (DEVICE_TYPE_BRIDGE_STR.equals(typeStr) || DEVICE_TYPE_BASE_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_INT;
        if (DEVICE_TYPE_BRIDGE869_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE869_INT;
        if (DEVICE_TYPE_REPEATER869_STR.equals(typeStr))
            return DEVICE_TYPE_REPEATER869_INT;
        if (DEVICE_TYPE_BRIDGE869TONY_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE869TONY_INT;
        if (DEVICE_TYPE_DETECTOR_OLD_STR.equals(typeStr))
            return DEVICE_TYPE_DETECTOR_OLD_INT;
        if (DEVICE_TYPE_CONNECTOR_STR.equals(typeStr))
            return DEVICE_TYPE_CONNECTOR_INT;
        if (DEVICE_TYPE_AP869_STR.equals(typeStr))
            return DEVICE_TYPE_AP869_INT;
        if (DEVICE_TYPE_BRIDGE869XR_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE869XR_INT;
        if (DEVICE_TYPE_AP869DIVERSITY_STR.equals(typeStr))
            return DEVICE_TYPE_AP869DIVERSITY_INT;
        if (DEVICE_TYPE_DETECTOR_HDR_STR.equals(typeStr))
            return DEVICE_TYPE_DETECTOR_HDR_INT;
        if (DEVICE_TYPE_DETECTOR_HDR_XR_STR.equals(typeStr))
            return DEVICE_TYPE_DETECTOR_HDR_XR_INT;
        if (DEVICE_TYPE_BRIDGE_NAT_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_NAT_INT;
        if (DEVICE_TYPE_DETECTOR869_STR.equals(typeStr))
            return DEVICE_TYPE_DETECTOR869_INT;
        if (DEVICE_TYPE_CAMERA_TR_STR.equals(typeStr))
            return DEVICE_TYPE_CAMERA_TR_INT;
        if (DEVICE_TYPE_DETECTOR_HDR_XRL_STR.equals(typeStr))
            return DEVICE_TYPE_DETECTOR_HDR_XRL_INT;
        if (DEVICE_TYPE_BRIDGE_XRL_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_XRL_INT;
        if (DEVICE_TYPE_BRIDGE869_XRL_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE869_XRL_INT;
        if (DEVICE_TYPE_SIREN_STR.equals(typeStr))
            return DEVICE_TYPE_SIREN_INT;
        if (DEVICE_TYPE_BRIDGE_4G_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_4G_INT;
        if (DEVICE_TYPE_BRIDGE_SERIAL_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_SERIAL_INT;
        if (DEVICE_TYPE_BRIDGE_LAN_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_LAN_INT;
        if (DEVICE_TYPE_BRIDGE_IO_4G_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_IO_4G_INT;
        if (DEVICE_TYPE_BRIDGE_IO_V2_STR.equals(typeStr))
            return DEVICE_TYPE_BRIDGE_IO_V2_INT;
        if (DEVICE_TYPE_KEYPAD_STR.equals(typeStr))
            return DEVICE_TYPE_KEYPAD_INT;
        return DEVICE_TYPE_UNKNOWN_INT;
    }

    public String typeToVersion() {
        // Returns a fixed string for eight types: bridge, bridge XRL, HDR XRL detector, siren,
        // bridge 4G, bridge IO 4G, bridge IO v2 and keypad. Every other type gets null, which
        // callers must handle.
        if (DEVICE_TYPE_BRIDGE_INT == type ) {
            return "7.8.0";
        }
        if (DEVICE_TYPE_BRIDGE_XRL_INT == type ) {
            return "7.8.0";
        }
        if (DEVICE_TYPE_DETECTOR_HDR_XRL_INT == type ) {
            return "7.11.1";
        }
        if (DEVICE_TYPE_SIREN_INT == type ) {
            return "7.2.0";
        }
        if (DEVICE_TYPE_BRIDGE_4G_INT == type ) {
            return "7.9.0";
        }
        if (DEVICE_TYPE_BRIDGE_IO_4G_INT == type ) {
            return "7.2.0";
        }
        if (DEVICE_TYPE_BRIDGE_IO_V2_INT == type ) {
            return "7.2.0";
        }
        if (DEVICE_TYPE_KEYPAD_INT == type ) {
            return "1.0.1";
        }

        return null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name, boolean modifiedByApp) {
        // The old value is kept so the check and the broadcast can use it. Equal names cause no
        // change. A new null name with an old non-null name counts as a change, and so does any
        // name while the old one is null. The field is assigned before the broadcast, so a
        // receiver that reads this device sees the new name.
        String oldName = this.name;
        this.name = name;
        if (oldName == null || !oldName.equals(name)) {
            nameModified = true;
            if (modifiedByApp) {
                setModifiedNow();
                Intent intent = new Intent(DEVICE_NAME_CHANGED);
                intent.putExtra(DEVICE_GUID, getGUID());
                intent.putExtra(DEVICE_OLD_NAME, oldName);
                intent.putExtra(DEVICE_NEW_NAME, name);
                // The broadcast goes out only for app-made changes, after setModifiedNow has
                // stamped the date.
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    // Keeps a running average of the RSSI values heard
    public void updateRSSI(int newRSSI) {
        // Integer running mean. For example, from -1 a reading of -60 gives (0*0 + -60)/1 = -60
        // with replies 1, and then -70 gives (1*-60 + -70)/2 = -65. Division truncates toward
        // zero, so later samples gain a fraction of a unit. The -1 marker is cleared first so it
        // does not enter the sum.
        if (-1 == rssi) rssi = 0;
        rssi = (replies * rssi + newRSSI) / ++replies;
    }

    @DrawableRes
    private static int batteryToDrawableRes(int battery) {
        // Thresholds are strict. For example, 85 gives the 80 icon, exactly 90 also gives the 80
        // icon, and 20 or less gives the empty icon. The input is the percent from batteryPercent,
        // not the raw field.
        if (battery > 90) {
            return R.drawable.ic_battery_full_24dp;
        } else if (battery > 80) {
            return R.drawable.ic_battery_80_24dp;
        } else if (battery > 60) {
            return R.drawable.ic_battery_60_24dp;
        } else if (battery > 50) {
            return R.drawable.ic_battery_50_24dp;
        } else if (battery > 30) {
            return R.drawable.ic_battery_30_24dp;
        } else if (battery > 20) {
            return R.drawable.ic_battery_20_24dp;
        } else {
            return R.drawable.ic_battery_empty_24dp;
        }
    }

    private int batteryPercent() {
        // All percent-based display goes through this conversion of the raw battery field.
        return Utility.batteryPercent(battery);
    }

    public int getBattery() {
        return battery;
    }

    String getBatteryPercentStr() {
        // Formats the whole percent followed by a literal percent sign, for example 75 becomes
        // "75%". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%1$d%%", batteryPercent());
    }

    @DrawableRes
    int getBatteryDrawable() {
        return batteryToDrawableRes(batteryPercent());
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    @DrawableRes
    private static int signalStrengthClassToDrawableRes(int signalStrengthClass) {
        // DEVICE_SIGNAL_UNKNOWN and any value outside 1 to 5 fall to the default case and get the
        // off icon.
        @DrawableRes int drawableRes;
        switch (signalStrengthClass) {
            case DEVICE_SIGNAL_4_BAR:
                drawableRes = R.drawable.ic_signal_wifi_4_bar_24dp;
                break;
            case DEVICE_SIGNAL_3_BAR:
                drawableRes = R.drawable.ic_signal_wifi_3_bar_24dp;
                break;
            case DEVICE_SIGNAL_2_BAR:
                drawableRes = R.drawable.ic_signal_wifi_2_bar_24dp;
                break;
            case DEVICE_SIGNAL_1_BAR:
                drawableRes = R.drawable.ic_signal_wifi_1_bar_24dp;
                break;
            case DEVICE_SIGNAL_0_BAR:
                drawableRes = R.drawable.ic_signal_wifi_0_bar_24dp;
                break;
            default:
                drawableRes = R.drawable.ic_signal_wifi_off_24dp;
                break;
        }
        return drawableRes;
    }

    @StringRes
    private static int signalStrengthClassToStringRes(int signalStrengthClass) {
        @StringRes int stringRes;
        // Labels are coarser than icons: classes for four and three bars share "good", two bars is
        // "ok", one and zero bars share "bad", and anything else is "unknown".
        switch (signalStrengthClass) {
            case DEVICE_SIGNAL_4_BAR:
            case DEVICE_SIGNAL_3_BAR:
                stringRes = R.string.device_signal_good;
                break;
            case DEVICE_SIGNAL_2_BAR:
                stringRes = R.string.device_signal_ok;
                break;
            case DEVICE_SIGNAL_1_BAR:
            case DEVICE_SIGNAL_0_BAR:
                stringRes = R.string.device_signal_bad;
                break;
            default:
                stringRes = R.string.device_signal_unknown;
                break;
        }
        return stringRes;
    }

    @DrawableRes
    int getSignalDrawableRes() {
        return signalStrengthClassToDrawableRes(getSignalStrengthClass());
    }

    @StringRes
    int getSignalStringRes() {
        return signalStrengthClassToStringRes(getSignalStrengthClass());
    }

    int getSignalStrengthClass() {
        int signalStrengthClass;
        // Bounds are strict. For example, -60 is above -65 and gives the three-bar class, exactly
        // -50 also gives three bars, and -90 or below gives zero bars. Any value above -50 other
        // than -1 gives four bars, including 0.
        if (-1 == rssi)
            signalStrengthClass = DEVICE_SIGNAL_UNKNOWN;
        else if (rssi > -50)
            signalStrengthClass = DEVICE_SIGNAL_4_BAR;
        else if (rssi > -65)
            signalStrengthClass = DEVICE_SIGNAL_3_BAR;
        else if (rssi > -80)
            signalStrengthClass = DEVICE_SIGNAL_2_BAR;
        else if (rssi > -90)
            signalStrengthClass = DEVICE_SIGNAL_1_BAR;
        else
            signalStrengthClass = DEVICE_SIGNAL_0_BAR;
        return signalStrengthClass;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Utility method for converting the bearing of a location into a printable string.
     *
     * @param location           The location to print bearing of
     * @param textAppearanceRes  The style to be used for printing bearing
     */
    static Spanned getBearingStringFromLocation(Location location, @StyleRes int textAppearanceRes) {
        // The span's context comes from SmartApp.instance().getActivity(), so an activity must be
        // current when this runs.
        SpannableStringBuilder builder = new SpannableStringBuilder();

        if (null != location && location.hasBearing()) {
            // "%3.0f" rounds to whole degrees and left-pads to width 3. For example, 45.6 becomes
            // " 46" and 7.2 becomes "  7". The fixed width keeps two bearings aligned for the
            // character comparison in getComparedBearingString.
            String bearingValue = String.format(Locale.US, "%3.0f", location.getBearing());
            builder.append(bearingValue, new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceRes), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            builder.append(SmartApp.instance().getActivity().getString(R.string.device_location_not_set), new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceRes), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * Utility method for converting bearing values into a comparison string.
     *
     * @param self               Location to get bearing without considering location.
     * @param other              Location to compare to.
     * @param requiresComma      True is fragment requires coordinates to end with comma.
     * @param textAppearanceSame ID of resource containing text color and size to be used fo indicating content same as other side
     * @param textAppearanceDiff ID of resource containing text color and size to be used fo indicating content different from other side
     * @return Returns printable representation of bearing
     */
    static Spanned getComparedBearingString(Location self, Location other,
                                            boolean requiresComma, @StyleRes int textAppearanceSame,
                                            @StyleRes int textAppearanceDiff) {
        // The compared form needs both locations non-null and a bearing on self. other.getBearing
        // is formatted whether or not other has a bearing. requiresComma is not read in this
        // method.
        if (null != self && null != other && self.hasBearing()) {
            String selfBearingValue = String.format(Locale.US, "%3.0f", self.getBearing());
            String otherBearingValue = String.format(Locale.US, "%3.0f", other.getBearing());
            SpannableStringBuilder builder = new SpannableStringBuilder();
            // -1 is treated as no difference, and any other value as the index where self first
            // differs. For example, if self is " 45", other is " 48" and the helper reports 2,
            // then " 4" gets the same style and "5" the different style. An index of 0 styles the
            // whole text as different.
            int diffPoint = Utility.firstDiffInStrings(selfBearingValue, otherBearingValue);
            if (-1 != diffPoint) {
                if (0 != diffPoint) {
                    builder.append(selfBearingValue.substring(0, diffPoint),
                            new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                builder.append(selfBearingValue.substring(diffPoint),
                        new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceDiff), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                builder.append(selfBearingValue,
                        new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return builder;
        } else {
            // Falls back to the plain rendering of self in the same style. This covers a missing
            // self, a missing other or no bearing on self, and the not-set text appears when self
            // is null or has no bearing.
            return getBearingStringFromLocation(self, textAppearanceSame);
        }
    }


    /**
     * Utility method for getting location as a printable string.
     *
     * @param context            Context for formatting coordinates
     * @param location           The location to print
     * @param requiresComma      True is fragment requires coordinates to end with comma.
     * @param textAppearanceRes  The style to be used for printing location
     * @param newline            True to put latitude and longitude to different lines
     *                           false to put those both to same line
     */
    static Spanned getLocationStringFromLocation(Context context, Location location, boolean requiresComma, @StyleRes int textAppearanceRes, boolean newline) {
        // Both coordinates go through Utility.getSecondFormattedCoordinateString with the same
        // requiresComma value. The separator is the system line separator when newline is set and
        // ", " otherwise. One span then styles the whole text.
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        if (location != null) {
            ssb.append(Utility.getSecondFormattedCoordinateString(context, location.getLatitude(), requiresComma));
            if (newline) {
                ssb.append(System.getProperty("line.separator"));
            } else {
                ssb.append(", ");
            }
            ssb.append(Utility.getSecondFormattedCoordinateString(context, location.getLongitude(), requiresComma));
            ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceRes), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            // A null location is shown as the not-set resource string in the same style, so
            // callers always get a styled result.
            ssb.append(SmartApp.instance().getActivity().getString(R.string.device_location_not_set));
            ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceRes), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return ssb;
    }

    /**
     * Utility method for converting two locations into a printable comparison string.
     *
     * @param context            Context for formatting coordinates
     * @param self               Location to get a location string without considering other.
     * @param other              Location to compare to.
     * @param requiresComma      True is fragment requires coordinates to end with comma.
     * @param textAppearanceSame ID of resource containing text color and size to be used fo indicating content same as other side
     * @param textAppearanceDiff ID of resource containing text color and size to be used fo indicating content different from other side
     * @param newline            True to put latitude and longitude to different lines
     *                           false to put those both to same line
     */
    static Spanned getComparedLocationString(Context context, Location self, Location other,
                                             boolean requiresComma, @StyleRes int textAppearanceSame,
                                             @StyleRes int textAppearanceDiff, boolean newline) {
        // Builds three styled segments in order: latitude, separator, longitude. Each coordinate
        // is split where self first differs from other. The separator always uses the same style.
        if (null != self && null != other) {
            String selfLatitude = Utility.getSecondFormattedCoordinateString(context, self.getLatitude(), requiresComma);
            String selfLongitude = Utility.getSecondFormattedCoordinateString(context, self.getLongitude(), requiresComma);
            String otherLatitude = Utility.getSecondFormattedCoordinateString(context, other.getLatitude(), requiresComma);
            String otherLongitude = Utility.getSecondFormattedCoordinateString(context, other.getLongitude(), requiresComma);

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            int diffPoint = Utility.firstDiffInStrings(selfLatitude, otherLatitude);
            if (-1 != diffPoint) {
                if (0 != diffPoint) {
                    ssb.append(selfLatitude.substring(0, diffPoint));
                    ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                // Captures the length before appending, so the different-style span covers only
                // the text just added and does not restyle the same-style prefix.
                int start = ssb.length();
                ssb.append(selfLatitude.substring(diffPoint));
                ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceDiff), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ssb.append(selfLatitude);
                ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), 0, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            int start = ssb.length();
            if (newline) {
                ssb.append(System.getProperty("line.separator"));
            } else {
                ssb.append(", ");
            }
            ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // The longitude segment begins after the latitude and separator already in the
            // builder, so its spans must start at the current length, not at 0.
            start = ssb.length();
            diffPoint = Utility.firstDiffInStrings(selfLongitude, otherLongitude);
            if (-1 != diffPoint) {
                if (0 != diffPoint) {
                    ssb.append(selfLongitude.substring(0, diffPoint));
                    ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                start = ssb.length();
                ssb.append(selfLongitude.substring(diffPoint));
                ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceDiff), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else {
                ssb.append(selfLongitude);
                ssb.setSpan(new TextAppearanceSpan(SmartApp.instance().getActivity(), textAppearanceSame), start, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return ssb;
        } else {
            // If either location is null, self is rendered plainly. A null self shows the not-set
            // text.
            return getLocationStringFromLocation(context, self, requiresComma, textAppearanceSame, newline);
        }
    }

    /**
     * A change is detected when there was no previous location, the distance between the two is
     * above 0 metres, or the bearing differs, so turning a device in place still counts. The flag
     * is set for any change, but the date stamp and broadcast happen only when modifiedByApp is
     * true. Both Location objects go into the intent as Parcelable extras, and the old one may be
     * null.
     */
    public void setLocation(Location location, boolean modifiedByApp) {
        Location oldLocation = this.location;
        this.location = location;

        // Verify if user modified the location and set last location modification related variables if necessary
        // Location is considered modified also if its just bearing that is modified.
        if (oldLocation == null || (oldLocation.distanceTo(location) > 0) || (oldLocation.getBearing() != this.location.getBearing())) {
            locationModified = true;
            if (modifiedByApp) {
                setModifiedNow();
                Intent intent = new Intent(DEVICE_LOCATION_CHANGED);
                intent.putExtra(DEVICE_GUID, getGUID());
                intent.putExtra(DEVICE_OLD_LOCATION, oldLocation);
                intent.putExtra(DEVICE_NEW_LOCATION, location);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    public String getDeviceState() { return deviceState; }

    public void setDeviceState(String deviceState) {
        this.deviceState = deviceState;
    }

    public Date getModified() {
        return modified;
    }

    public void setModified(Date modified, boolean modifiedByApp) {
        // modifiedThisSession takes the flag as given, so passing false clears it even after an
        // earlier change made in the app.
        this.modified = modified;
        this.modifiedThisSession = modifiedByApp;
    }

    private void setModifiedNow() {
        // Used by setName and setLocation for changes made in the app: stamps the current time and
        // marks the session as modified.
        setModified(new Date(), true);
    }

    // Params related getters and setters

    public List<ConfParam> getParams() {
        return params;
    }

    public void setParams(List<ConfParam> params) {
        // Clears and refills the existing final list instead of swapping it, so the shared
        // reference stays valid. A null argument leaves the list empty.
        this.params.clear();
        if (params != null) {
            this.params.addAll(params);
        }
    }

    public void setVisibleParams(List<ConfParam> visibleParams) {
        // Works like setParams: the contents are replaced in place, and null leaves the list
        // empty.
        this.visibleParams.clear();
        if (visibleParams != null) {
            this.visibleParams.addAll(visibleParams);
        }
    }

    public List<ConfParam> getVisibleParams() {
        return visibleParams;
    }

    public void resetParams() {
        params.clear();
        // Empties params and the adapter's list. visibleParams keeps its contents.
        confParamsAdapter.submitList(null);
    }

    // Looks up the device model parameter; devices without the camera use the fake model
    public Long getDeviceModel() {
        // Only the three types with the camera read the model from params. The last entry with
        // CONFID_DEVICE_MODEL wins, and null is returned if there is none. All other types return
        // the value of ConfDeviceModel.fakeConfDeviceModel.
        if (hasTexasRangerCamera()) {
            Long deviceModel = null;
            for (ConfParam cp : params) {
                if (cp.getId() == ConfId.CONFID_DEVICE_MODEL) {
                    deviceModel = cp.getValue();
                }
            }
            return deviceModel;
        } else
            return ConfDeviceModel.fakeConfDeviceModel.getValue();
    }

    // Sets to current time
    public void setLastContactNow() {
        // Stores the current wall-clock time; getSecondsSinceLastContact measures from this.
        lastContact = new java.util.Date();
    }

    // Returns number of seconds since last heard,
    // Note if it has never been heard, it's huge.
    public long getSecondsSinceLastContact() {
        if (null == lastContact) {
            // With no contact recorded, this returns whole seconds since the 1970 epoch, a value
            // far larger than any real gap, so callers can compare it against a threshold without
            // a separate null check.
            return TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime());
        } else {
            return TimeUnit.MILLISECONDS.toSeconds((new Date()).getTime() - lastContact.getTime());
        }
    }

    // Debug print
    @Override
    public String toString() {
        // The id is printed in hex, for example 11291 as "2c1b". The location text comes from
        // Utility.getLocationString with the stored context.
        return "device id: " + ((getId() != null) ? Integer.toHexString(getId()) : null)
                + " guid: " + getGUID()
                + " type: " + getType()
                + " name: " + getName()
                + " location: " + Utility.getLocationString(context, location, false);
    }

    // Devices are equal when their GUIDs match
    @Override
    public boolean equals(Object obj) {
        // Identity is the GUID alone; name, type and readings are ignored. Two distinct objects
        // with null GUIDs are never equal, and the exact class check makes a subclass instance
        // unequal to a Device.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        if (null == guid) {
            return false;
        }
        return guid.equals(((Device) obj).getGUID());
    }

    // Hash follows equals, so it is based on the GUID only
    @Override
    public int hashCode() {
        // Uses only the GUID, matching equals. A null GUID hashes to 0.
        return (null != guid) ? guid.hashCode() : 0;
    }

    public boolean isDetector() {
        return isDetector(getType());
    }

    public boolean isBridgeWithModem() {
        return isBridgeWithModem(getType());
    }

    public boolean isTraceable() {
        return isTraceable(getType());
    }

    public boolean hasNewHandheldMode() {
        return hasNewHandheldMode(getType());
    }

    public boolean hasTexasRangerCamera() {
        return hasTexasRangerCamera(getType());
    }

    private static boolean hasNewHandheldMode(int type) {
        // Covers the three HDR detector types, the same set as hasTexasRangerCamera.
        return DEVICE_TYPE_DETECTOR_HDR_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_XR_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_XRL_INT == type;
    }

    private static boolean hasTexasRangerCamera(int type) {
        // Decides in getDeviceModel whether the model is read from params. The camera_tr type is
        // not in this set.
        return DEVICE_TYPE_DETECTOR_HDR_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_XR_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_XRL_INT == type;
    }

    private static boolean isDetector(int type) {
        // Five detector types. camera_tr is not counted here, although typeToDrawableRes gives it
        // the detector icon.
        return DEVICE_TYPE_DETECTOR_OLD_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_XR_INT == type ||
                DEVICE_TYPE_DETECTOR869_INT == type ||
                DEVICE_TYPE_DETECTOR_HDR_XRL_INT == type;
    }

    private static boolean isBridgeWithModem(int type) {
        // Four types: bridge XRL, bridge 4G, bridge IO 4G and bridge IO v2.
        return DEVICE_TYPE_BRIDGE_XRL_INT == type ||
                DEVICE_TYPE_BRIDGE_4G_INT == type ||
                DEVICE_TYPE_BRIDGE_IO_4G_INT == type ||
                DEVICE_TYPE_BRIDGE_IO_V2_INT == type;
    }

    private static boolean isSiren(int type) {
        return DEVICE_TYPE_SIREN_INT == type;
    }

    private static boolean isTraceable(int type) {
        // The siren is the only type in this set whose name does not end in 869 or contain it.
        return DEVICE_TYPE_BRIDGE869_INT == type ||
                DEVICE_TYPE_REPEATER869_INT == type ||
                DEVICE_TYPE_BRIDGE869TONY_INT == type ||
                DEVICE_TYPE_BRIDGE869XR_INT == type ||
                DEVICE_TYPE_SIREN_INT == type;
    }

    public boolean isSiren() {
        return isSiren(getType());
    }

    @DrawableRes
    public static int typeToDrawableRes(int type) {
        int drawableRes;
        // Several codes share an icon. All plain bridge variants share one icon, the two IO
        // bridges share another, and bridge LAN uses the access point icon. Unknown codes get the
        // unknown-device icon.
        switch (type) {
            case Device.DEVICE_TYPE_BRIDGE_INT:
            case Device.DEVICE_TYPE_BRIDGE869_INT:
            case Device.DEVICE_TYPE_BRIDGE_NAT_INT:
            case Device.DEVICE_TYPE_BRIDGE869XR_INT:
            case Device.DEVICE_TYPE_BRIDGE869TONY_INT:
            case Device.DEVICE_TYPE_BRIDGE_XRL_INT:
            case Device.DEVICE_TYPE_BRIDGE869_XRL_INT:
            case Device.DEVICE_TYPE_BRIDGE_4G_INT:
            case Device.DEVICE_TYPE_BRIDGE_SERIAL_INT:
                drawableRes = R.drawable.ic_bridge_icon_40dp;
                break;
            case Device.DEVICE_TYPE_BRIDGE_IO_V2_INT:
            case Device.DEVICE_TYPE_BRIDGE_IO_4G_INT:
                drawableRes = R.drawable.ic_bridge_io_icon_40dp;
                break;
            case Device.DEVICE_TYPE_DETECTOR_OLD_INT:
            case Device.DEVICE_TYPE_DETECTOR_HDR_INT:
            case Device.DEVICE_TYPE_DETECTOR_HDR_XR_INT:
            case Device.DEVICE_TYPE_DETECTOR869_INT:
            case Device.DEVICE_TYPE_CAMERA_TR_INT:
            case Device.DEVICE_TYPE_DETECTOR_HDR_XRL_INT:
                drawableRes = R.drawable.ic_detector_icon_40dp;
                break;
            case Device.DEVICE_TYPE_CONNECTOR_INT:
                drawableRes = R.drawable.ic_connector_icon_40dp;
                break;
            case Device.DEVICE_TYPE_REPEATER869_INT:
                drawableRes = R.drawable.ic_repeater_icon_40dp;
                break;
            case Device.DEVICE_TYPE_AP869_INT:
            case Device.DEVICE_TYPE_AP869DIVERSITY_INT:
            case Device.DEVICE_TYPE_BRIDGE_LAN_INT:
                drawableRes = R.drawable.ic_ap_icon_40dp;
                break;
            case Device.DEVICE_TYPE_SIREN_INT:
                drawableRes = R.drawable.ic_siren_icon_40dp;
                break;
            case Device.DEVICE_TYPE_KEYPAD_INT:
                drawableRes = R.drawable.ic_keypad;
                break;
            default:
                drawableRes = R.drawable.ic_unknown_device_icon_40dp;
                break;
        }
        return drawableRes;
    }

    @StringRes
    private static int typeToStringRes(int type) {
        int stringRes;
        // Unlike the icons, each known code has its own label resource; only unlisted codes share
        // the unknown label.
        switch (type) {
            case Device.DEVICE_TYPE_BRIDGE_INT:
                stringRes = R.string.device_type_bridge;
                break;
            case Device.DEVICE_TYPE_BRIDGE869_INT:
                stringRes = R.string.device_type_bridge869;
                break;
            case Device.DEVICE_TYPE_BRIDGE_NAT_INT:
                stringRes = R.string.device_type_bridge_nat;
                break;
            case Device.DEVICE_TYPE_BRIDGE869XR_INT:
                stringRes = R.string.device_type_bridge869xr;
                break;
            case Device.DEVICE_TYPE_BRIDGE869TONY_INT:
                stringRes = R.string.device_type_bridge869tony;
                break;
            case Device.DEVICE_TYPE_DETECTOR_OLD_INT:
                stringRes = R.string.device_type_detector;
                break;
            case Device.DEVICE_TYPE_DETECTOR_HDR_INT:
                stringRes = R.string.device_type_detector_hdr;
                break;
            case Device.DEVICE_TYPE_DETECTOR_HDR_XR_INT:
                stringRes = R.string.device_type_detector_hdr_xr;
                break;
            case Device.DEVICE_TYPE_DETECTOR_HDR_XRL_INT:
                stringRes = R.string.device_type_detector_hdr_xrl;
                break;
            case Device.DEVICE_TYPE_DETECTOR869_INT:
                stringRes = R.string.device_type_detector869;
                break;
            case Device.DEVICE_TYPE_CAMERA_TR_INT:
                stringRes = R.string.device_type_camera_tr;
                break;
            case Device.DEVICE_TYPE_CONNECTOR_INT:
                stringRes = R.string.device_type_connector;
                break;
            case Device.DEVICE_TYPE_REPEATER869_INT:
                stringRes = R.string.device_type_repeater869;
                break;
            case Device.DEVICE_TYPE_AP869_INT:
                stringRes = R.string.device_type_ap869;
                break;
            case Device.DEVICE_TYPE_AP869DIVERSITY_INT:
                stringRes = R.string.device_type_ap869diversity;
                break;
            case Device.DEVICE_TYPE_BRIDGE_XRL_INT:
                stringRes = R.string.device_type_bridge_xrl;
                break;
            case Device.DEVICE_TYPE_BRIDGE869_XRL_INT:
                stringRes = R.string.device_type_bridge869_xrl;
                break;
            case Device.DEVICE_TYPE_SIREN_INT:
                stringRes = R.string.device_type_siren;
                break;
            case Device.DEVICE_TYPE_BRIDGE_4G_INT:
                stringRes = R.string.device_type_bridge_4g;
                break;
            case Device.DEVICE_TYPE_BRIDGE_SERIAL_INT:
                stringRes = R.string.device_type_bridge_serial;
                break;
            case Device.DEVICE_TYPE_BRIDGE_LAN_INT:
                stringRes = R.string.device_type_bridge_lan;
                break;
            case Device.DEVICE_TYPE_BRIDGE_IO_4G_INT:
                stringRes = R.string.device_type_bridge_io_4g;
                break;
            case Device.DEVICE_TYPE_BRIDGE_IO_V2_INT:
                stringRes = R.string.device_type_bridge_io_v2;
                break;
            case Device.DEVICE_TYPE_KEYPAD_INT:
                stringRes = R.string.device_type_keypad;
                break;
            default:
                stringRes = R.string.device_type_unknown;
                break;
        }
        return stringRes;
    }

    // Heard devices come first, sorted by channel, signal strength class and id; others by id.
    @Override
    public int compareTo(@NonNull Device other) {
        // When both devices are heard, they sort by channel first, then by signal class with
        // stronger first, then by id. For example, channel 3 sorts before channel 5. On the same
        // channel, class 2 (three bars) sorts before class 4 (one bar). Equal classes fall back to
        // id. When exactly one device is heard, it comes first; when neither is heard, id alone
        // decides.
        if (heard && other.heard) {
            if (channel != other.channel) {
                return channel - other.channel;
            } else if (getSignalStrengthClass() == other.getSignalStrengthClass()) {
                return id - other.id;
            } else {
                return getSignalStrengthClass() - other.getSignalStrengthClass();
            }
        } else if (!heard && !other.heard)
            return id - other.id;
        else {
            if (heard)
                return -1;
            else
                return 1;
        }
    }
}
