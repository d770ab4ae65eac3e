/*
 * Feeds a list of name/value rows describing a FirmwareImage's metadata, with one fixed field per
 * position. The constructor uses tms320c6x_compiler_version to choose the shorter 17-row layout,
 * and getCount and getView both depend on that flag, so row counts and switch cases must change
 * together. getView fills a reused or newly inflated row with the tag name and the value as text,
 * or an empty string when the field is unset.
 */
package com.lorvinex.modeluge;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvinex.smartexp.R;
import com.lorvinex.smartexp.device.Device;

public class FirmwareImageTagsAdapter extends BaseAdapter {
    public FirmwareImage fwImage;
    /**
     * Set once in the constructor; a later change to fwImage's compiler version field doesn't
     * update it.
     */
    boolean trImage = false;

    /**
     * fwImage must not be null, since the constructor reads it immediately.
     */
    FirmwareImageTagsAdapter(FirmwareImage fwImage) {
        this.fwImage = fwImage;
        if (fwImage.tms320c6x_compiler_version != null)
            trImage = true;
    }

    @Override
    public int getCount() {
        // Positions 0 to 13 are shared, 14 to 16 show different fields in each layout, and 17 to
        // 23 exist only in the 24-row layout.
        return trImage ? 17 : 24;
    }

    @Override
    public Object getItem(int position) {
        // Items are just their positions; row content comes from fwImage in getView.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A new row is inflated only when convertView is null; a recycled row keeps its old
            // texts until overwritten, so every case must set both.
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.firmware_tags_item, parent, false);
        }

        TextView firmware_tags_name = convertView.findViewById(R.id.firmware_tags_name);
        TextView firmware_tags_value = convertView.findViewById(R.id.firmware_tags_value);

        switch (position) {
            case 0:
                firmware_tags_name.setText("file");
                // Shows only the file's name, not its path.
                firmware_tags_value.setText(fwImage.fromFile != null ? fwImage.fromFile.getName() : "");
                break;
            case 1:
                firmware_tags_name.setText("device_hardware_version");
                // Renders the number followed by Device's text form of it in parentheses.
                firmware_tags_value.setText(fwImage.device_hardware_version != null ? String.format("%d (%s)", fwImage.device_hardware_version, Device.hwToString(fwImage.device_hardware_version)) : "");
                break;
            case 2:
                firmware_tags_name.setText("device_type_identificator");
                // device_type_identificator is a Short, formatted with %d like the Integer fields.
                firmware_tags_value.setText(fwImage.device_type_identificator != null ? String.format("%d (%s)", fwImage.device_type_identificator, Device.typeToString(fwImage.device_type_identificator)) : "");
                break;
            case 3:
                firmware_tags_name.setText("sw_major_version");
                firmware_tags_value.setText(fwImage.sw_major_version != null ? Integer.toString(fwImage.sw_major_version) : "");
                break;
            case 4:
                firmware_tags_name.setText("sw_minor_version");
                firmware_tags_value.setText(fwImage.sw_minor_version != null ? Integer.toString(fwImage.sw_minor_version) : "");
                break;
            case 5:
                firmware_tags_name.setText("sw_bugfix_version");
                firmware_tags_value.setText(fwImage.sw_bugfix_version != null ? Integer.toString(fwImage.sw_bugfix_version) : "");
                break;
            case 6:
                firmware_tags_name.setText("uidhash");
                // uidhash is shown in lowercase hex, the base it was parsed from, while timestamp
                // is shown in decimal although it was parsed as hex.
                firmware_tags_value.setText(fwImage.uidhash != null ? Long.toHexString(fwImage.uidhash) : "");
                break;
            case 7:
                firmware_tags_name.setText("hostname");
                firmware_tags_value.setText(fwImage.hostname != null ? fwImage.hostname : "");
                break;
            case 8:
                firmware_tags_name.setText("username");
                firmware_tags_value.setText(fwImage.username != null ? fwImage.username : "");
                break;
            case 9:
                firmware_tags_name.setText("appname");
                firmware_tags_value.setText(fwImage.appname != null ? fwImage.appname : "");
                break;
            case 10:
                firmware_tags_name.setText("userhash");
                firmware_tags_value.setText(fwImage.userhash != null ? fwImage.userhash : "");
                break;
            case 11:
                firmware_tags_name.setText("timestamp");
                firmware_tags_value.setText(fwImage.timestamp != null ? Long.toString(fwImage.timestamp) : "");
                break;
            case 12:
                firmware_tags_name.setText("deluge_support");
                firmware_tags_value.setText(fwImage.deluge_support != null ? fwImage.deluge_support : "");
                break;
            case 13:
                firmware_tags_name.setText("platform");
                firmware_tags_value.setText(fwImage.platform != null ? fwImage.platform : "");
                break;
            case 14:
                // In the shorter layout these three positions show the compiler version and the
                // two modeluge version numbers instead of the channel and two changeset ids.
                if (!trImage) {
                    firmware_tags_name.setText("rfa1_def_channel");
                    firmware_tags_value.setText(fwImage.channel != null ? Integer.toString(fwImage.channel) : "");
                }
                else {
                    firmware_tags_name.setText("tms320c6x_compiler_version");
                    firmware_tags_value.setText(fwImage.tms320c6x_compiler_version != null ? fwImage.tms320c6x_compiler_version : "");
                }
                break;
            case 15:
                if (!trImage) {
                    firmware_tags_name.setText("app_changeset_id");
                    firmware_tags_value.setText(fwImage.app_changeset_id != null ? fwImage.app_changeset_id : "");
                }
                else {
                    firmware_tags_name.setText("modeluge_api_version");
                    firmware_tags_value.setText(fwImage.modeluge_api_version != null ? Integer.toString(fwImage.modeluge_api_version) : "");
                }
                break;
            case 16:
                if (!trImage) {
                    firmware_tags_name.setText("shared_changeset_id");
                    firmware_tags_value.setText(fwImage.shared_changeset_id != null ? fwImage.shared_changeset_id : "");
                }
                else {
                    firmware_tags_name.setText("modeluge_implementation_version");
                    firmware_tags_value.setText(fwImage.modeluge_implementation_version != null ? Integer.toString(fwImage.modeluge_implementation_version) : "");
                }
                break;
            case 17:
                firmware_tags_name.setText("tinyos_changeset_id");
                firmware_tags_value.setText(fwImage.tinyos_changeset_id != null ? fwImage.tinyos_changeset_id : "");
                break;
            case 18:
                firmware_tags_name.setText("avr_gcc_version");
                firmware_tags_value.setText(fwImage.avr_gcc_version != null ? fwImage.avr_gcc_version : "");
                break;
            case 19:
                firmware_tags_name.setText("dsec_changeset_id");
                firmware_tags_value.setText(fwImage.dsec_changeset_id != null ? fwImage.dsec_changeset_id : "");
                break;
            case 20:
                firmware_tags_name.setText("reprogramming_changeset_id");
                firmware_tags_value.setText(fwImage.reprogramming_changeset_id != null ? fwImage.reprogramming_changeset_id : "");
                break;
            case 21:
                firmware_tags_name.setText("groundlib_changeset_id");
                firmware_tags_value.setText(fwImage.groundlib_changeset_id != null ? fwImage.groundlib_changeset_id : "");
                break;
            case 22:
                firmware_tags_name.setText("smartdec_changeset_id");
                firmware_tags_value.setText(fwImage.smartdec_changeset_id != null ? fwImage.smartdec_changeset_id : "");
                break;
            case 23:
                firmware_tags_name.setText("defined_tos_am_group");
                firmware_tags_value.setText(fwImage.defined_tos_am_group != null ? Integer.toString(fwImage.defined_tos_am_group) : "");
                break;
        }

        return convertView;
    }
}
