package com.lorvinex.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.util.Log;

/**
 * Makes sure the default adapter exists and is on, asking the user to turn it on when it is off.
 */
class BluetoothEnabler {
    private static final String LOG_TAG = "bluetooth enabler";
    /**
     * Tags the enable request so that onActivityResult ignores results for other request codes.
     */
    private static final int REQUEST_ENABLE_BT = 52217;
    private BluetoothAdapter adapter;
    private IBluetoothEnablerCallback callback;

    BluetoothEnabler(IBluetoothEnablerCallback callback) {
        this.callback = callback;
    }

    /**
     * start enabling bluetooth adapter. if bluetooth is disabled a dialog will be shown and callback
     * called when enabling in dialog was accepted or rejected.
     */
    void enableBluetoothAdapter() {
        Log.d(LOG_TAG, "checking bluetooth availability");
        // Null means the device has no Bluetooth hardware.
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Log.d(LOG_TAG, "bluetooth not available");
            callback.noBluetoothOnDevice();
            return;
        }
        if (adapter.isEnabled()) {
            Log.d(LOG_TAG, "bluetooth available and enabled");
            // automatically call since no dialog is being displayed, when we haven't "enabled" anything
            callback.enabledBluetoothAdapter(adapter);
        } else {
            Log.d(LOG_TAG, "bluetooth available but disabled, requesting enable");
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The outcome arrives later through onActivityResult.
            callback.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
    }

    /**
     * cancel enabling of bluetooth
     */
    void cancelEnabling() {
        Log.d(LOG_TAG, "cancel enabling");
        // Only notifies the callback; an enable dialog already shown stays open.
        callback.enableCancelled();
    }

    /**
     * activity calls this on onActivityResult, possibly with result from enabling bluetooth
     */
   void onActivityResult(int requestCode, int resultCode, Intent data) {
       if (REQUEST_ENABLE_BT == requestCode) {
           if (resultCode == Activity.RESULT_OK) {
               Log.d(LOG_TAG, "bluetooth enabled");
               // Hands back the adapter stored by enableBluetoothAdapter.
               callback.enabledBluetoothAdapter(adapter);
           } else {
               Log.d(LOG_TAG, "enabling bluetooth rejected");
               // Null tells the caller that the user declined to turn Bluetooth on.
               callback.enabledBluetoothAdapter(null);
           }
       }
   }

    /**
     * callback interface - callback for calls on activity that runs enabling bluetooth
     */
   public interface IBluetoothEnablerCallback {
        void enabledBluetoothAdapter(BluetoothAdapter bluetoothAdapter);
        void noBluetoothOnDevice();
        void enableCancelled();
        void startActivityForResult(Intent intent, int requestCode);
   }
}
