/*
 * Scans for nearby Bluetooth devices and reports the first one whose name fully matches a regular
 * expression. startDiscovery saves the adapter and pattern, registers the broadcast receiver
 * through the callback and starts the adapter scan. The receiver checks each found device against
 * the pattern. A match, or the end of the scan with no match, calls cancel to unregister the
 * receiver and stop scanning, then reports the device or null through discoveredDevice.
 * cancelDiscovery does the same cleanup and reports discoveryCancelled. The discovering flag and
 * the pattern field keep broadcasts that arrive late from reporting a second time.
 */
package com.lorvinex.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.util.Objects;
import java.util.regex.PatternSyntaxException;

class BluetoothDiscoverer {
    private final IBluetoothDiscovererCallback callback;

    /**
     * True only between startDiscovery and cancel; a scan-finished broadcast counts as a failure
     * only while it is set.
     */
    private boolean discovering = false;

    private BluetoothAdapter adapter;


    /**
     * Regular expression that the whole device name must match; it is null after cancel, so found
     * broadcasts that arrive late match nothing.
     */
    private String pattern;

    private Activity activity;

    BluetoothDiscoverer(IBluetoothDiscovererCallback callback, Activity activity) {
        this.callback = callback;
        this.activity = activity;
    }

    /**
     * start discovering devices
     * @param deviceNamePattern - device with name that match this pattern is considered found
     */
    void startDiscovery(BluetoothAdapter adapter, String deviceNamePattern) {
        Log.d("bluetooth discoverer", "start bluetooth device discovery");
        this.adapter = adapter;
        // With no adapter or activity, nothing is registered and no callback is made.
        if (adapter == null || activity == null){
            return;
        }
        pattern = deviceNamePattern;
        discovering = true;

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // Registered before the permission check, so the cancel call below has a registered
        // receiver to remove.
        callback.registerReceiver(receiver, filter);
        // start finding devices now
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // TODO: Request bluetooth scan permission.
            cancel();
            // A missing scan permission on Android 12 or later is reported the same way as a scan
            // that found nothing.
            callback.discoveredDevice(null);
            return;
        }
        adapter.startDiscovery();
    }

    void cancelDiscovery() {
        cancel();
        callback.discoveryCancelled();
    }

    private void cancel() {
        // Reset first so that broadcasts still queued for the receiver take neither the match
        // branch nor the finished branch.
        discovering = false;
        pattern = null;
        // Unregister broadcast listeners
        callback.unregisterReceiver(receiver);

        // stop discover
        if (activity != null
                && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)) {
            // TODO: Request bluetooth scan permission.
            return;
        }
        // Stops the scan only if one is running; this step is skipped when the scan permission is
        // missing.
        if (activity != null && adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
    }

    /**
     * callback interface - callback for calls on activity that discovered devices
     */
    public interface IBluetoothDiscovererCallback {
        void discoveredDevice(BluetoothDevice device);
        void discoveryCancelled();
        void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
        void unregisterReceiver(BroadcastReceiver receiver);
    }

    /**
     * receiver for bluetooth device discovery
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Reading the device name needs BLUETOOTH_CONNECT on Android 12 and later; without
                // it, found devices are ignored.
                if (activity == null || ActivityCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ||
                        Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    // Throws NullPointerException if the broadcast carries no device extra.
                    String deviceName = Objects.requireNonNull(device).getName();
                    Log.d("bluetooth", "found device: " + deviceName + " - " + device.getAddress());
                    if (deviceName != null) {
                        try {
                            // matches needs the whole name to match: the pattern "HC-.*" accepts
                            // "HC-05" but not "My HC-05".
                            if (pattern != null && deviceName.matches(pattern)) {
                                // Cleanup runs before the callback, so the starter begins
                                // connecting with the scan already stopped.
                                cancel();
                                callback.discoveredDevice(device);
                            }
                        } catch (PatternSyntaxException e) {
                            // An invalid pattern is only logged; scanning goes on, and every later
                            // device with a name throws the same way.
                            Log.e("bluetooth", "" + e.getMessage());
                        }
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                // Reached only when no device matched, because a match clears discovering; the
                // scan ended with no device found.
                if (discovering) {
                    cancel();
                    callback.discoveredDevice(null);
                }
            }
        }
    };
}
