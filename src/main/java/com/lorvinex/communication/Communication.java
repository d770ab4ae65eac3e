/*
 * Keeps one shared module that links the app to a node over a Bluetooth RFCOMM socket or a USB
 * serial port, and carries active messages both ways through a SecureMessageCenter. Components
 * take access by name through createInstance or getInstance and give it back with releaseInstance.
 * When the last name is released, the receiver, starter, managers, socket and secure center are
 * torn down and the shared instance is cleared. Outgoing messages arrive as COMM_SEND_MESSAGE
 * local broadcasts, pass the host's forward filter and the secure center, then leave through the
 * stream or USB manager. Incoming messages take the reverse path and are rebroadcast under their
 * class name. Setup progress, failures and key-exchange events reach the host as local broadcasts,
 * callback calls and dialogs whose buttons retry or accept the failure.
 */
package com.lorvinex.communication;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lorvinex.bluetooth.BluetoothConnector;
import com.lorvinex.bluetooth.BluetoothStarter;
import com.lorvinex.communication.gui.BtConnectFailedDialogFragment;
import com.lorvinex.communication.gui.BtConnectionLostDialogFragment;
import com.lorvinex.communication.gui.BtDiscoveryFailedDialogFragment;
import com.lorvinex.communication.gui.BtNotEnabledDialogFragment;
import com.lorvinex.communication.gui.BtNotFoundDialogFragment;
import com.lorvinex.message.AMStreamManager;
import com.lorvinex.message.AMUSBPortManager;
import com.lorvinex.message.ActiveMessage;
import com.lorvinex.message.IActiveMessageFactory;
import com.lorvinex.security.CryptoHelper;
import com.lorvinex.security.DSecJNI;
import com.lorvinex.security.SecureMessageCenter;
import com.lorvinex.security.message.KeyExchangeDataMessage;
import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Implements the callback interfaces of the Bluetooth starter, stream manager, secure message
 * center and USB port manager, so this one object receives every link and security event and turns
 * it into broadcasts or host calls.
 */
public class Communication
        implements
        BluetoothStarter.IBluetoothStarterCallback,
        AMStreamManager.IAMStreamManagerCallback,
        SecureMessageCenter.ISecureMessageCenterCallback,
        AMUSBPortManager.IAMUSBPortManagerCallback {

    /**
     * Supplied by the host when the instance is created and kept for its whole life. Most uses of
     * getActivity here handle a null result by logging, and failure dialogs run their close action
     * instead.
     */
    public interface ICommunicationCallback {
        void setupCommFailed();

        void commFailed();

        void commCancelled();

        /**
         * Called with true from the USB setup path and with false once a Bluetooth socket has
         * working streams.
         */
        void commReady(boolean isUsbConnect);
        void commClosed();

        Activity getActivity();

        LocalBroadcastManager getLocalBroadcastManager();

        // from msg center
        boolean forward(int type);

        void loadCert(byte[] cert);

        void configureDSec(DSecJNI dsec);

        void beforeDSecDestroy(DSecJNI dsec);

    }

    // SHARED RESOURCES
    public static final String BT_CHECKING_BLUETOOTH = "BT_CHECKING_BLUETOOTH";
    public static final String BT_DISCOVERING_CONNECTOR = "BT_DISCOVERING_CONNECTOR";
    public static final String BT_CONNECTING = "BT_CONNECTING";
    public static final String BT_CONNECT_FAILED = "BT_CONNECT_FAILED";
    /**
     * Sent only after the socket's input and output streams were obtained.
     */
    public static final String BT_CONNECTED = "BT_CONNECTED";
    public static final String BT_CONNECTING_CANCELLED = "BT_CONNECTING_CANCELLED";
    /**
     * Carries the discovered device's name on the BT_CONNECTING broadcast.
     */
    public static final String EXTRA_CONNECTOR_NAME = "connector_name";


    //usb
    public static final String USB_CHECKING_CONNECTED_DEVICES = "USB_CHECKING_CONNECTED_DEVICES";
    public static final String USB_CONNECTED = "USB_CONNECTED";

    /**
     * Action that receiveOutgoingMessage listens for. The intent must carry the ActiveMessage as a
     * parcelable extra under "message".
     */
    public static final String COMM_SEND_MESSAGE = "COMM_SEND_MESSAGE";

    private static final String LOG_TAG = "Communication";

    /**
     * KEY_EXCHANGE carries every KE_EXTRA_* value from keyExchangeStatus. The IN_PROGRESS and
     * NOT_NECESSARY broadcasts carry only KE_EXTRA_ADDR and KE_EXTRA_AM.
     */
    public static final String KEY_EXCHANGE = "SECURITY_KEY_EXCHANGE";
    public static final String KEY_EXCHANGE_IN_PROGRESS = "SECURITY_KEY_EXCHANGE_IN_PROGRESS";
    public static final String KEY_EXCHANGE_NOT_NECESSARY = "SECURITY_KEY_EXCHANGE_NOT_NECESSARY";

    public static final String NODE_CERT_MISSING = "SECURITY_NODE_CERT_MISSING";


    public static final String KE_EXTRA_ADDR = "addr";
    public static final String KE_EXTRA_CAID = "caId";
    public static final String KE_EXTRA_EXCHANGE_ID = "eid";
    public static final String KE_EXTRA_STATUS_TYPE = "statusType";
    public static final String KE_EXTRA_STATUS_CODE = "statusCode";
    public static final String KE_EXTRA_STATUS_DATA = "statusData";
    public static final String KE_EXTRA_AM = "am";

    //for dialog
    private static final String BT_NOT_ENABLED_DIALOG_TAG = "bt_not_enabled_dialog";
    /**
     * Tags given to FragmentManager.show so each failure dialog is added under its own name.
     */
    private static final String BT_NOT_FOUND_DIALOG_TAG = "bt_not_found_dialog";
    private static final String BT_DISCOVERY_FAILED_DIALOG_TAG = "bt_discovery_failed_dialog";
    private static final String BT_CONNECT_FAILED_DIALOG_TAG = "bt_connect_failed_dialog";
    private static final String BT_CONNECTION_LOST_DIALOG_TAG = "bt_connection_lost_dialog";

    /**
     * Names of holders that currently have access. Because it is a set, acquiring twice and
     * releasing once removes the name. For example, A acquires twice and then releases once, the
     * set becomes empty, and teardown runs.
     */
    private static final Set<String> users = new HashSet<>();
    /**
     * Null until createInstance gets a non-null callback and pattern. cleanupCommunication sets it
     * back to null, and retryLostLinkListener restores it.
     */
    private static Communication comm = null;
    // END SHARED RESOURCES

    private final ICommunicationCallback callback;
    /**
     * Handed to every BluetoothStarter this instance creates.
     */
    private final String discoverDeviceNamePattern;

    private BluetoothStarter starter;
    private BluetoothSocket socket;

    /**
     * Kept so that usbPortFailed can start a new manager on the same port while the port is still
     * open.
     */
    private UsbSerialPort usbSerialPort ;


    private final IActiveMessageFactory factory;
    private SecureMessageCenter secureMsgCenter;

    private AMStreamManager streamManager;
    private AMUSBPortManager usbPortManager;
    /**
     * cleanupCommunication returns at once while this is true. getSocketCancelled resets it to
     * false.
     */
    private boolean cleanup = false;

    /**
     * Remote device of the last socket that connected. streamFailed reconnects to this device.
     */
    private BluetoothDevice device;

    /**
     * Private, so the only way to build an instance is createInstance, which allows at most one to
     * exist at a time.
     */
    private Communication(
            ICommunicationCallback callback,
            String discoverDeviceNamePattern,
            IActiveMessageFactory factory) {

        this.callback = callback;
        this.discoverDeviceNamePattern = discoverDeviceNamePattern;
        this.factory = factory;
    }

    /**
     * Builds the instance only when none exists and both callback and pattern are non-null;
     * factory is allowed to be null. Every path ends in getInstance. If creation was refused, it
     * returns null and records no user. If an instance already exists, it is returned unchanged,
     * and the callback, pattern and factory given here are ignored.
     */
    public static Communication createInstance(String user, ICommunicationCallback callback, String discoverDeviceNamePattern, IActiveMessageFactory factory) {
        if (comm == null) {
            if (callback == null
                    || discoverDeviceNamePattern == null) {
                Log.d(LOG_TAG, user + " tried to create new Communication module, but missing callback or name pattern");
            } else {
                Log.d(LOG_TAG, user + " created new Communication module (pattern: " + discoverDeviceNamePattern + ")");
                comm = new Communication(callback, discoverDeviceNamePattern, factory);
            }
        } else {
            Log.d(LOG_TAG, user + " tried to create new Communication module, but it already exists");
        }
        return getInstance(user);
    }

    /**
     * Returns the shared instance and records the user. When no instance exists it returns null,
     * and the user is not added.
     */
    public static Communication getInstance(String user) {
        if (comm != null) {
            if (users.add(user)) {
                Log.d(LOG_TAG, user + " acquired Communication module access");
            } else {
                Log.d(LOG_TAG, user + " acquired Communication module access (for the second time)");
            }
            return comm;
        } else {
            Log.d(LOG_TAG, user + " tried to acquire Communication module access, but it is not created");
            return null;
        }
    }

    /**
     * Returns whether the user held access. Teardown depends only on the set being empty, so
     * releasing an unknown name while the set is empty still tears the instance down.
     */
    public static boolean releaseInstance(String user) {
        boolean res;
        if (res = users.remove(user)) {
            Log.d(LOG_TAG, user + " released Communication module");
        } else {
            Log.d(LOG_TAG, user + " tried to release Communication module, but hasn't aquired it");
        }
        if (users.size() == 0 && comm != null) {
            comm.cleanupCommunication();
        }
        return res;
    }


    //start key exchange with...
    public boolean startKeyExchange(int addr, int am) {

        // The host's forward filter is asked first. The exchange starts only if it agrees and a
        // secure center exists. Otherwise the skip is logged and false is returned.
        boolean forward = callback.forward(am);
        if (secureMsgCenter != null && forward) {
            secureMsgCenter.startKeyExchange(addr, am);
            return true;
        }

        Log.w(LOG_TAG, "startKeyExchange skipped addr="
                + Integer.toHexString(addr)
                + " secureMsgCenter=" + (secureMsgCenter != null)
                + " forward=" + forward);
        return false;
    }


    /**
     * Returns -1 when there is no secure center, that is, before any link is set up or after
     * teardown.
     */
    public int maxPayloadLength(int addr, int am) {
        if (secureMsgCenter != null) {
            return secureMsgCenter.maxPayloadLength(addr, am);
        } else {
            return -1;
        }
    }


    public boolean refreshDSec() {
        if (secureMsgCenter != null) {
            // Refuses while the secure center reports busy, so the caller has to try again later.
            // Returns true only when a refresh was actually issued.
            if (secureMsgCenter.isBusy()) {
                Log.w(LOG_TAG, "refreshDSec deferred — exchange in progress");
                return false;
            }
            Log.d(LOG_TAG, "refreshDSec called");
            secureMsgCenter.refreshDSec(false);
            return true;
        } else {
            Log.d(LOG_TAG, "refreshDSec called but secureMsgCenter is null");
            return false;
        }
    }

    /**
     * Force a DSec refresh after clearing stale temporary certificates.
     */
    public void forceRefreshDSec() {
        // Does nothing at all without a secure center, so the stale certificates are not cleared
        // in that case either.
        if (secureMsgCenter != null) {
            Log.d(LOG_TAG, "forceRefreshDSec called — clearing stale exchange state");
            // Clear temporaryCertificates
            synchronized (com.lorvinex.security.CryptoHelper.temporaryCertificates) {
                // Locks the same list that provideCertForNextKeyExchange locks, so the clearing
                // here and an add there cannot interleave.
                if (!com.lorvinex.security.CryptoHelper.temporaryCertificates.isEmpty()) {
                    Log.w(LOG_TAG, "forceRefreshDSec: clearing " + com.lorvinex.security.CryptoHelper.temporaryCertificates.size()
                        + " stale temp cert(s)");
                    com.lorvinex.security.CryptoHelper.temporaryCertificates.clear();
                }
            }
            // Uses the two-argument refreshDSec form. refreshDSec passes only false.
            secureMsgCenter.refreshDSec(false, true);
        }
    }

    /**
     * Runs only while not connected. Each call replaces the starter with a new one.
     * BT_CHECKING_BLUETOOTH goes out before getSocket, so listeners see the checking state before
     * any outcome. The outcome arrives through the starter callbacks below.
     */
    public void setupCommunication() {
        Log.d(LOG_TAG, "start communication setup");
        if (isConnected() == false) {
            starter = new BluetoothStarter(this, discoverDeviceNamePattern, callback.getActivity());
            callback.getLocalBroadcastManager().sendBroadcast(new Intent(BT_CHECKING_BLUETOOTH));
            starter.getSocket();
        }
    }

    public void setupCommunication(UsbSerialPort usbSerialPort) {
        Log.d(LOG_TAG, "createNewComm start communication setup");

        // Needs an open port and no existing link. Otherwise nothing changes apart from the log
        // line.
        if (isConnected() == false && usbSerialPort != null
                && usbSerialPort.isOpen()) {

            Log.d(LOG_TAG, "createNewComm  portIsOpen");
            this.usbSerialPort = usbSerialPort;
            callback.getLocalBroadcastManager().sendBroadcast(new Intent(USB_CHECKING_CONNECTED_DEVICES));
            starter = null;


            // USB_CHECKING_CONNECTED_DEVICES and USB_CONNECTED are sent back to back, because an
            // open port is treated as already connected.
            callback.getLocalBroadcastManager().sendBroadcast(new Intent(USB_CONNECTED));
            usbPortManager = new AMUSBPortManager(this, null, this.usbSerialPort);
            usbPortManager.startManaging();

            secureMsgCenter = new SecureMessageCenter(this, factory);

            IntentFilter filter = new IntentFilter(COMM_SEND_MESSAGE);

            // The receiver is registered before commReady, so messages the host sends in response
            // are not missed.
            callback.getLocalBroadcastManager().registerReceiver(receiveOutgoingMessage, filter);

            callback.commReady(true);
            //BT
            starter = new BluetoothStarter(this, discoverDeviceNamePattern, callback.getActivity());
            starter.getSocket();
        } else {
            Log.d(LOG_TAG, "createNewComm  portIsClose");
        }
    }


    /**
     * Acts only while a starter is running. The cancellation is then completed in
     * getSocketCancelled.
     */
    public void cancelSetupCommunication() {
        Log.d(LOG_TAG, "cancel communication setup");
        if (starter != null && starter.isRunning()) {
            starter.cancelGetSocket();
        }
    }

    /**
     * Unregisters the outgoing receiver first, so no new messages come in while the rest is taken
     * down. It then stops the starter, ends both managers, closes the socket, kills the secure
     * center and clears the shared instance. An exception from unregistering is logged and
     * ignored, so the rest of the teardown still runs.
     */
    private void cleanupCommunication() {
        Log.d(LOG_TAG, "communication cleanup");
        if (cleanup) {
            return;
        }
        try {
            callback.getLocalBroadcastManager().unregisterReceiver(receiveOutgoingMessage);
        } catch (Exception e) {
            Log.d(LOG_TAG, "unregister receiveOutgoingMessage: " + e);
        }
        if (starter != null) {
            starter.cancelGetSocket();
            starter = null;
        }
        if (streamManager != null) {
            streamManager.endManaging();
            streamManager = null;
        }
        if (usbPortManager != null) {
            usbPortManager.endManaging();
            usbPortManager = null;
        }
        closeSocket();
        if (secureMsgCenter != null) {
            secureMsgCenter.kill();
            secureMsgCenter = null;
        }
        // After this, getInstance returns null until a new createInstance. Holders that already
        // have a reference keep this object.
        comm = null;
    }

    /**
     * socket is set to null even when close throws, so a later call does not try to close it
     * again.
     */
    private void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Log.d(LOG_TAG, String.valueOf(e));
        }
        socket = null;
    }

    /**
     * bluetooth call back
     */
    @Override
    public void connectedSocket(BluetoothSocket socket) {

        // Both streams are obtained before any state changes. On failure, the socket is stored
        // only so closeSocket can close it, setupCommFailed is reported, and the starter is kept.
        BufferedInputStream bis;
        OutputStream os;
        //try to have a stream with the Node
        try {
            bis = new BufferedInputStream(socket.getInputStream());
            os = socket.getOutputStream();
        } catch (IOException e) {
            //discard socket
            Log.d(LOG_TAG, String.valueOf(e));
            this.socket = socket;
            closeSocket();
            callback.setupCommFailed();
            return;
        }
        // The search is finished, so the starter is dropped. device is saved so streamFailed can
        // reconnect to it.
        starter = null;
        this.socket = socket;

        this.device = socket.getRemoteDevice();
        callback.getLocalBroadcastManager().sendBroadcast(new Intent(BT_CONNECTED));

        streamManager = new AMStreamManager(this, null, bis, os);
        streamManager.startManaging();

        // A secure center left from the USB path is killed and replaced, so security state starts
        // fresh for the Bluetooth link.
        if (secureMsgCenter != null) {
            secureMsgCenter.kill();
        }
        secureMsgCenter = new SecureMessageCenter(this, factory);


        //register broadcast receiver for outgoing messages from services/activities to comm to node
        IntentFilter filter = new IntentFilter(COMM_SEND_MESSAGE);

        // Unregistering first keeps a receiver already registered by the USB path from being
        // registered a second time.
        callback.getLocalBroadcastManager().unregisterReceiver(receiveOutgoingMessage);
        callback.getLocalBroadcastManager().registerReceiver(receiveOutgoingMessage, filter);

        callback.commReady(false);
    }

    /**
     * Lets the starter launch activities, such as an enable request. The result comes back only if
     * the host passes it to onActivityResult.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Activity activity = callback.getActivity();
        if (activity != null) {
            activity.startActivityForResult(intent, requestCode);
        } else {
            Log.e(LOG_TAG, "startActivityForResult: Activity is null");
        }
    }

    /**
     * The host must forward its activity results here. They are dropped when no starter exists.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (starter != null) {
            starter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Registers on the application context, and unregisterReceiver uses that same context, so the
     * pair matches.
     */
    @Override
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Activity activity = callback.getActivity();
        if (activity != null) {
            activity.getApplicationContext().registerReceiver(receiver, filter);
        } else {
            Log.e(LOG_TAG, "registerReceiver: Activity is null");
        }
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        Activity activity = callback.getActivity();
        if (activity != null) {
            activity.getApplicationContext().unregisterReceiver(receiver);
        } else {
            Log.e(LOG_TAG, "unregisterReceiver: Activity is null");
        }
    }


    @Override
    public void noBluetoothOnDevice() {
        // The host's activity must be an AppCompatActivity, or this cast throws
        // ClassCastException. A null activity passes the cast and is caught by the check below.
        AppCompatActivity activity = (AppCompatActivity) callback.getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                // The dialog listeners are static fields, set just before show, so the most recent
                // assignment is the one used.
                BtNotFoundDialogFragment.okListener = acceptSetupFailListener;
                try {
                    // show throws IllegalStateException once the activity's state is saved. Here
                    // the error is only logged, and setupCommFailed is not called.
                    new BtNotFoundDialogFragment().show(fm, BT_NOT_FOUND_DIALOG_TAG);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "noBluetoothOnDevice: Activity not running");
                }
            }
        } else {
            Log.e(LOG_TAG, "noBluetoothOnDevice: Activity is null");
        }
    }

    @Override
    public void bluetoothNotEnabled() {
        Log.d(LOG_TAG, "bluetooth not enabled");
        AppCompatActivity activity = (AppCompatActivity) callback.getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fm != null) {
                // Retry builds a new starter and searches again. Cancel reports setupCommFailed.
                BtNotEnabledDialogFragment.retryListener = retryEnableBluetoothListener;
                BtNotEnabledDialogFragment.cancelListener = acceptSetupFailListener;
                try {
                    new BtNotEnabledDialogFragment().show(fm, BT_NOT_ENABLED_DIALOG_TAG);
                } catch (IllegalStateException e) {
                    Log.e(LOG_TAG, "bluetoothNotEnabled: Activity not running");
                }
            }
        } else {
            Log.e(LOG_TAG, "bluetoothNotEnabled: Activity is null");
        }
    }

    @Override
    public void bluetoothEnabled() {
        callback.getLocalBroadcastManager().sendBroadcast(new Intent(BT_DISCOVERING_CONNECTOR));
    }

    @Override
    public void discoveryFailed() {
        // Ignored once connected. For example, if the USB link is already up and the parallel
        // Bluetooth search fails, no broadcast or dialog appears.
        if (!isConnected()) {
            callback.getLocalBroadcastManager().sendBroadcast(new Intent(BT_CONNECT_FAILED));
            // As in bluetoothNotEnabled, setupCommFailed waits for Close; Retry searches again.
            BtDiscoveryFailedDialogFragment.retryListener = retryEnableBluetoothListener;
            BtDiscoveryFailedDialogFragment.cancelListener = acceptSetupFailListener;
            showFailureDialog(new BtDiscoveryFailedDialogFragment(), BT_DISCOVERY_FAILED_DIALOG_TAG, acceptSetupFailListener);
        }
    }

    @Override
    public void deviceDiscovered(BluetoothDevice device) {
        Intent connectingBtIntent = new Intent(BT_CONNECTING);
        connectingBtIntent.putExtra(EXTRA_CONNECTOR_NAME, device.getName());
        callback.getLocalBroadcastManager().sendBroadcast(connectingBtIntent);
    }

    @Override
    public void connectingFailed() {
        // Same guard as discoveryFailed, so a failed Bluetooth attempt during a working USB link
        // is silent.
        if (!isConnected()) {
            callback.getLocalBroadcastManager().sendBroadcast(new Intent(BT_CONNECT_FAILED));
            BtConnectFailedDialogFragment.retryListener = retryEnableBluetoothListener;
            BtConnectFailedDialogFragment.cancelListener = acceptSetupFailListener;
            showFailureDialog(new BtConnectFailedDialogFragment(), BT_CONNECT_FAILED_DIALOG_TAG, acceptSetupFailListener);
        }
    }

    /**
     * Shows a failure dialog on the main thread (streamFailed runs on the stream thread). When it
     * can't be shown, close runs at once, as the dialog's Close would.
     */
    private void showFailureDialog(DialogFragment dialog, String tag, DialogInterface.OnClickListener close) {
        // The close listener is called with a null dialog and id 0. The listeners in this class
        // ignore both arguments.
        AppCompatActivity activity = (AppCompatActivity) callback.getActivity();
        if (activity == null) {
            close.onClick(null, 0);
            return;
        }
        // The dialog is shown on the UI thread. An activity that is no longer running falls back
        // to close inside the posted task.
        activity.runOnUiThread(() -> {
            try {
                dialog.show(activity.getSupportFragmentManager(), tag);
            } catch (IllegalStateException e) {
                Log.e(LOG_TAG, tag + ": Activity not running");
                close.onClick(null, 0);
            }
        });
    }

    @Override
    public void getSocketCancelled() {
        // Clears the starter, so isConnecting becomes false, before the cancellation broadcast and
        // the commCancelled call.
        cleanup = false;
        starter = null;
        callback.getLocalBroadcastManager().sendBroadcast(new Intent(BT_CONNECTING_CANCELLED));
        callback.commCancelled();
    }

    /**
     * stream manager call back
     */
    @Override
    public void receiveActiveMessage(ActiveMessage activeMessageFromNode) {
        // Incoming messages are dropped when there is no secure center to decrypt or route them.
        if (secureMsgCenter != null) {
            secureMsgCenter.worldToUserMessage(activeMessageFromNode);
        }
    }

    @Override
    public void usbPortFailed() {
        // Makes one recovery attempt: it ends the failed manager and starts a new one on the same
        // port, if that port is still open.
        Log.d("Communication", "usbPortFailedrecover attempt");

        if (usbPortManager != null) {
            usbPortManager.endManaging();
            usbPortManager = null;
        }


        if (usbSerialPort != null && usbSerialPort.isOpen()) {
            Log.w(LOG_TAG, "recover attempt");
            usbPortManager = new AMUSBPortManager(this, null, this.usbSerialPort);
            usbPortManager.startManaging();

            return;

        }

        // If the port is closed, for example after the cable is pulled, everything is torn down,
        // including any Bluetooth stream. The host then learns of it through commFailed.
        cleanupCommunication();
        callback.commFailed();

    }

    @Override
    public void streamFailed() {

        // Makes one reconnect attempt to the saved device. The secure center is kept, so the
        // security state survives a successful reconnect.
        Log.w("Communication", "streamFailed recover attempt");
        if (streamManager != null) {
            streamManager.endManaging();
            streamManager = null;
        }
        closeSocket();
        //try to have a stream with the Node
        try {
            Log.w(LOG_TAG, "recover attempt");
            BluetoothDevice device = this.device;
            // device is set only by connectedSocket. With no earlier Bluetooth link, this step is
            // skipped and execution goes straight to teardown.
            if (device != null) {
                socket = device.createRfcommSocketToServiceRecord(BluetoothConnector.MY_UUID);
                // connect blocks the calling thread until it connects or throws IOException, which
                // falls through to teardown.
                socket.connect();
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                OutputStream os = socket.getOutputStream();
                streamManager = new AMStreamManager(this, null, bis, os);
                streamManager.startManaging();
                return;
            }
        } catch (IOException e) {
            //discard socket
            Log.d(LOG_TAG, String.valueOf(e));
        }

        // The teardown also ends a USB port manager if one is active, before the connection-lost
        // dialog is shown.
        cleanupCommunication();
        // commFailed waits for Close; Retry links this module again.
        BtConnectionLostDialogFragment.retryListener = retryLostLinkListener;
        BtConnectionLostDialogFragment.cancelListener = acceptCommFailListener;
        showFailureDialog(new BtConnectionLostDialogFragment(), BT_CONNECTION_LOST_DIALOG_TAG, acceptCommFailListener);
    }

    /**
     * SecureMsgCenter call back
     */
    @Override
    public void outToUser(ActiveMessage fromSecureMsgCenter) {
        // The action is the message's canonical class name, so each receiver subscribes to one
        // message class and reads the message from "message".
        Intent intent = new Intent(fromSecureMsgCenter.getClass().getCanonicalName());
        intent.putExtra("message", fromSecureMsgCenter);
        callback.getLocalBroadcastManager().sendBroadcast(intent);
    }


    // simply write active message to stream manager that sends it to the node
    @Override
    public void outToWorld(ActiveMessage messageToWorld) {
        // The Bluetooth stream is preferred when both links exist. With neither link, the message
        // is dropped and a warning is logged.
        if (streamManager != null) {
            streamManager.sendActiveMessage(messageToWorld);
        } else if (usbPortManager != null) {
            usbPortManager.sendActiveMessage(messageToWorld);
        } else {
            Log.w(LOG_TAG, "missing stream manager");
        }
    }

    /**
     * Relayed to the host unchanged, as loadCert and beforeDSecDestroy are.
     */
    @Override
    public void configureDSec(DSecJNI dsec) {
        callback.configureDSec(dsec);
    }

    @Override
    public void loadCert(byte[] cert) {
        callback.loadCert(cert);
    }

    @Override
    public void provideCertForNextKeyExchange(byte[] cert) {
        // Clears and then adds under one lock, so the list holds exactly this one certificate when
        // the block ends.
        synchronized (CryptoHelper.temporaryCertificates) {
        if (!CryptoHelper.temporaryCertificates.isEmpty()) {
                // should be empty
                Log.e("dsec", "provideCertForNextKex: temporaryCertificates not empty (size=" + CryptoHelper.temporaryCertificates.size() + "), clearing but should be empty");
                CryptoHelper.temporaryCertificates.clear();
            }
            CryptoHelper.temporaryCertificates.add(cert);
        }
    }

    @Override
    public void beforeDSecDestroy(DSecJNI dsec) {
        callback.beforeDSecDestroy(dsec);
    }

    @Override
    public void keyExchangeNotNecessary(int addr, int am) {
        Log.d(LOG_TAG, "keyExchangeNotNecessary");

        Intent intent = new Intent(KEY_EXCHANGE_NOT_NECESSARY);
        intent.putExtra(KE_EXTRA_ADDR, addr);
        intent.putExtra(KE_EXTRA_AM, am);
        callback.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void keyExchangeInProgress(int addr, int am) {
        Log.d(LOG_TAG, "keyExchangeInProgress");
        Intent intent = new Intent(KEY_EXCHANGE_IN_PROGRESS);
        intent.putExtra(KE_EXTRA_ADDR, addr);
        intent.putExtra(KE_EXTRA_AM, am);
        callback.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void keyExchangeStatus(DSecJNI.KeyExchangeStatus kexStatus) {
        // The package is restricted only when an activity is available. The status code goes into
        // the extras as its numeric value, and the log shows its name.
        Intent intent = new Intent(KEY_EXCHANGE);
        Activity activity = callback.getActivity();
        if (activity != null) {
            intent.setPackage(activity.getPackageName());
        }
        intent.setComponent(null);
        intent.putExtra(KE_EXTRA_ADDR, kexStatus.addr());
        intent.putExtra(KE_EXTRA_CAID, kexStatus.caId());
        intent.putExtra(KE_EXTRA_EXCHANGE_ID, kexStatus.eid());
        intent.putExtra(KE_EXTRA_STATUS_TYPE, kexStatus.statusType());
        intent.putExtra(KE_EXTRA_STATUS_CODE, kexStatus.statusCode().getValue());
        intent.putExtra(KE_EXTRA_STATUS_DATA, kexStatus.statusData());

        Log.d(LOG_TAG, "keyExchangeStatus addr: "
                + Integer.toHexString(kexStatus.addr())
                + " caId: "
                + Integer.toHexString(kexStatus.caId())
                + " eid: "
                + kexStatus.eid()
                + " statusType: "
                + kexStatus.statusType()
                + " statusCode: "
                + kexStatus.statusCode().name()
                + " statusData: "
                + kexStatus.statusData().getType().name());
        callback.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void keyExchangeData(KeyExchangeDataMessage msg) {
        // Uses the same class-name action and "message" extra that outToUser uses.
        Intent intent = new Intent(msg.getClass().getCanonicalName());
        intent.putExtra("message", msg);
        Activity activity = callback.getActivity();
        if (activity != null) {
            intent.setPackage(activity.getPackageName());
        }
        intent.setComponent(null);
        callback.getLocalBroadcastManager().sendBroadcast(intent);
    }

    // called by the outgoing message broadcast receiver
    public void writeMessage(ActiveMessage msg) {

        // Messages of a type the host does not forward, or that arrive when there is no secure
        // center, are dropped without a log line.
        boolean forward = callback.forward(msg.type);

        if (secureMsgCenter != null && forward) {
            secureMsgCenter.userToWorldMessage(msg);
        }

    }

    private BroadcastReceiver receiveOutgoingMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // requireNonNull throws when the intent has no extras at all. A missing "message"
            // entry gives null, which is skipped.
            ActiveMessage activeMessage = Objects.requireNonNull(intent.getExtras()).getParcelable("message");
            if (activeMessage != null) {
                writeMessage(activeMessage);
            }
        }
    };

    public boolean isConnecting() {
        // True only while a starter exists and reports that it is running.
        return starter != null && starter.isRunning();
    }

    public boolean isConnected() {
        // Needs a transport manager and a secure center. After USB setup this is already true
        // while the Bluetooth search runs, so setupCommunication() does nothing during that time.
        return (streamManager != null || usbPortManager != null) && secureMsgCenter != null;
    }

    private DialogInterface.OnClickListener acceptSetupFailListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            callback.setupCommFailed();
        }
    };

    private DialogInterface.OnClickListener retryEnableBluetoothListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Replaces the starter with a fresh one and searches again with the same pattern.
            starter = new BluetoothStarter(Communication.this, discoverDeviceNamePattern, callback.getActivity());
            starter.getSocket();
        }
    };

    private DialogInterface.OnClickListener acceptCommFailListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            callback.commFailed();
        }
    };

    private DialogInterface.OnClickListener retryLostLinkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // cleanupCommunication cleared the shared instance; this one, which the activity and
            // the other holders still keep, takes its place again and sets up a new link.
            comm = Communication.this;
            // Cleanup left no manager, so the connected check in setupCommunication passes and a
            // new Bluetooth search starts.
            setupCommunication();
        }
    };
}
