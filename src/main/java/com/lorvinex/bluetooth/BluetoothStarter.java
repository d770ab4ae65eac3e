/*
 * Takes one request for a connected Bluetooth socket through three stages: enabling the adapter,
 * finding a device by name pattern, then connecting to it. getSocket creates the enabler. Each
 * stage's success callback clears that stage's field and creates the next stage, so at most one of
 * enabler, discoverer and connector is set at a time, and cancelGetSocket cancels whichever one is
 * set. Each ending reaches the activity through one of its callback methods, and running stays
 * true from getSocket until such an ending or a cancel. The activity must forward onActivityResult
 * and provide receiver registration and startActivityForResult.
 */
package com.lorvinex.bluetooth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

/**
 * Bluetooth device socket connector
 *
 * uses discoverer, enabler and connecter classes with callback interface
 */
public class BluetoothStarter
        implements
        BluetoothEnabler.IBluetoothEnablerCallback,
        BluetoothDiscoverer.IBluetoothDiscovererCallback,
        BluetoothConnector.IBluetoothConnectorCallback {

    private final static String LOG_TAG = "bluetooth starter";


    /**
     * Activity-side receiver of every result; it is also used to start the enable dialog and to
     * register receivers.
     */
    private IBluetoothStarterCallback callback;

    private final Activity activity;

    /**
     * Regular expression passed to the discoverer; a device name must match it in full.
     */
    private String discoverDeviceNamePattern;

    private BluetoothEnabler enabler;
    private BluetoothDiscoverer discoverer;
    private BluetoothConnector connector;

    /**
     * Guards against overlapping requests; getSocket ignores calls while it is set.
     */
    private boolean running = false;

    /**
     * callback interface - for activity to receive callback calls
     */
    public interface IBluetoothStarterCallback {
        void getSocketCancelled();
        void connectedSocket(BluetoothSocket socket);
        void connectingFailed();
        void discoveryFailed();
        void deviceDiscovered(BluetoothDevice device);
        void noBluetoothOnDevice();
        void startActivityForResult(Intent intent, int requestCode);
        void registerReceiver(BroadcastReceiver receiver, IntentFilter filter);
        void unregisterReceiver(BroadcastReceiver receiver);
        void bluetoothEnabled();
        void bluetoothNotEnabled();
    }

    public BluetoothStarter(IBluetoothStarterCallback callback, String discoverDeviceNamePattern, Activity activity) {
        this.callback = callback;
        this.activity = activity;
        this.discoverDeviceNamePattern = discoverDeviceNamePattern;
    }

    /**
     * parent activity must call this method with results of activity
     * @param requestCode as passed to onActivityResult
     * @param resultCode  as passed to onActivityResult
     * @param data        as passed to onActivityResult
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // enabler is null outside the enabling stage, so results that arrive after that stage are
        // ignored.
        if (enabler != null) {
            enabler.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * start getting connected socket to bluetooth device (starts discovering device and then connect to it)
     */
    @SuppressLint("MissingPermission")
    public void getSocket() {
        // A second call while a request is running does nothing, so no duplicate stages start.
        if (running) {
            return;
        }
        running = true;
        enabler = new BluetoothEnabler(this);
        enabler.enableBluetoothAdapter();
    }

    /**
     * cancel getting socket
     *
     * @return true if something was cancelled, false if getting socket was not running
     */
    @SuppressLint("MissingPermission")
    public boolean cancelGetSocket() {
        if (!running) {
            return false;
        }
        // Cleared before cancelling because the enabler and the discoverer call back
        // synchronously.
        running = false;

        // Checked in stage order; only one stage field is set at a time, so the first non-null
        // field is the active stage.
        if (enabler != null) {
            enabler.cancelEnabling();
            return true;
        }
        if (discoverer != null) {
            discoverer.cancelDiscovery();
            return true;
        }
        if (connector != null) {
            // The connector reports back later, when the cancelled task's onCancelled runs on the
            // main thread.
            connector.cancelConnecting();
            return true;
        }

        return false;
    }

    /**
     * enablerCallback implementation - handlers
     */

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        callback.startActivityForResult(intent, requestCode);
    }

    @Override
    public void enableCancelled() {
        enabler = null;
        running = false;
        callback.getSocketCancelled();
    }

    @Override
    public void noBluetoothOnDevice() {
        enabler = null;
        running = false;
        callback.noBluetoothOnDevice();
    }

    @Override
    public void enabledBluetoothAdapter(BluetoothAdapter bluetoothAdapter) {
        // Cleared first because the enabling stage is over whatever the result.
        enabler = null;
        // A null adapter means the user declined the enable dialog.
        if (bluetoothAdapter == null) {
            Log.d(LOG_TAG, "no enabled adapter returned by bluetooth enabler");
            running = false;
            callback.bluetoothNotEnabled();
            return;
        }
        Log.d(LOG_TAG, "adapter enabled, starting discovery");
        callback.bluetoothEnabled();
        discoverer = new BluetoothDiscoverer(this, activity);
        // Discovery reports back through discoveredDevice or discoveryCancelled.
        discoverer.startDiscovery(bluetoothAdapter, discoverDeviceNamePattern);
    }


    /**
     * discovererCallback implementation - handlers
     */

    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        callback.registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        callback.unregisterReceiver(receiver);
    }

    @Override
    public void discoveryCancelled() {
        discoverer = null;
        running = false;
        callback.getSocketCancelled();
    }

    @Override
    public void discoveredDevice(BluetoothDevice device) {
        discoverer = null;
        // A null device means the scan ended with no match or lacked the scan permission.
        if (device == null) {
            running = false;
            callback.discoveryFailed();
            return;
        }
        // The activity hears about the device before the connection attempt begins.
        callback.deviceDiscovered(device);
        connector = new BluetoothConnector(this);
        connector.startConnecting(device);
    }


    /**
     * connectorCallback implementation - handlers
     */
    @Override
    public void connectingCancelled() {
        connector = null;
        running = false;
        callback.getSocketCancelled();
    }

    @Override
    public void connectedSocket(BluetoothSocket socket) {
        connector = null;
        running = false;
        // A null socket means all connection attempts failed.
        if (socket == null) {
            callback.connectingFailed();
            return;
        }
        // The connected socket passes to the activity, which owns it from this point on.
        callback.connectedSocket(socket);
    }

    public boolean isRunning() {
        // True from getSocket until a result or a cancel ends the request.
        return running;
    }
}
