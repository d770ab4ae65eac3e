/*
 * Connects an RFCOMM socket to one Bluetooth device off the main thread and reports the outcome
 * through a callback. startConnecting stores the device and starts a BluetoothConnectTask on the
 * shared thread pool. The task makes up to three socket-and-connect attempts and pauses between
 * failures. If the task finishes normally, onPostExecute hands over the connected socket, or null
 * if every attempt failed. If cancelConnecting cancels it, the cancelled path closes any socket
 * and reports connectingCancelled instead. AsyncTask runs both callbacks on the main thread.
 */
package com.lorvinex.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class BluetoothConnector {

    /**
     * Service record UUID used to create the socket on every attempt.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Set by startConnecting and read by the background task, so it must be assigned before the
     * task starts.
     */
    private BluetoothDevice device;

    private IBluetoothConnectorCallback callback;

    private static final int CONNECT_TRIES_COUNT = 3;

    /**
     * Kept so cancelConnecting can reach the running task; it is null until startConnecting runs.
     */
    private BluetoothConnectTask bluetoothConnectTask;

    BluetoothConnector(IBluetoothConnectorCallback callback) {
        this.callback = callback;
    }

    /**
     * start connecting to device. Connect blocks, so run in asynctask
     * @param device to connect
     */
    @SuppressLint("MissingPermission")
    void startConnecting(BluetoothDevice device) {
        this.device = device;
        bluetoothConnectTask = new BluetoothConnectTask();
        // THREAD_POOL_EXECUTOR lets this blocking task run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        bluetoothConnectTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * cancel connecting
     */
    void cancelConnecting() {
        // cancel(true) also interrupts the worker thread, which ends the retry sleep early; the
        // result then goes to onCancelled rather than onPostExecute.
        bluetoothConnectTask.cancel(true);
    }

    /**
     * callback interface - callback for calls on activity that started connecting
     */
    public interface IBluetoothConnectorCallback {
        void connectedSocket(BluetoothSocket socket);
        void connectingCancelled();
    }

    /**
     * Async task for connecting socket to bluetooth device
     */
    private class BluetoothConnectTask extends AsyncTask<Void, Void, BluetoothSocket> {

        /**
         * connect device, retrying up to CONNECT_TRIES_COUNT times
         *
         * @param voids nothing
         * @return connected bluetooth socket
         */
        @SuppressLint({"MissingPermission", "BlockedPrivateApi"})
        @Override
        protected BluetoothSocket doInBackground(Void... voids) {
            int connectCount = 0;
            BluetoothSocket tmp = null;
            // The post-increment compares the old count, so the checks see 0, 1 and 2 and at most
            // three attempts run; the fourth check (3 < 3) ends the loop.
            while (!isCancelled() && connectCount++ < CONNECT_TRIES_COUNT) {
                try {
                    // If this throws, tmp stays null, and the null check below skips the attempt
                    // while it still uses up one try.
                    tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
                } catch (IllegalArgumentException | SecurityException | IOException e) {
                    Log.e("BluetoothConnector", "" + e);
                }
                // Checked before connect because connect blocks; a socket created after
                // cancellation is closed and dropped.
                if (isCancelled()) {
                    if (tmp != null) {
                        try {
                            tmp.close();
                        } catch (IOException e) {
                            Log.w("BluetoothConnector", "Failed to close socket on cancel: " + e.getMessage());
                        }
                    }
                    tmp = null;
                    break;
                }
                if (tmp == null) {
                    continue;
                }
                try {
                    // Blocks until the connection succeeds or fails; on success the loop ends with
                    // tmp holding the connected socket.
                    tmp.connect();
                    break;
                } catch (SecurityException | IOException connectException) {
                    if (tmp != null) {
                        try {
                            tmp.close();
                        } catch (IOException closeException) {
                            Log.w("bluetooth", "Failed to close socket: " + closeException.getMessage());
                        }
                    }
                    // Cleared so a failed socket is never returned or closed a second time.
                    tmp = null;
                    if (isCancelled()) {
                        break;
                    }
                    Log.w("bluetooth", "connect exception " + connectException.getMessage());
                    try {
                        // Half-second pause before the next attempt; cancel(true) interrupts it,
                        // and the catch below then stops the loop.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        if (isCancelled()) {
                            break;
                        }
                        Log.e("bluetooth", "interrupted exception " + connectException.getMessage());
                    }
                }
            }
            // A task that is cancelled during its last steps returns null, so a cancelled run
            // never passes a socket on.
            if (isCancelled() && tmp != null) {
                try {
                    if (tmp.isConnected()) {
                        tmp.close();
                    }
                } catch (IOException e) {
                    Log.d("BluetoothConnector", "" + e);
                }
                tmp = null;
            }
            return tmp;
        }

        @Override
        protected void onCancelled(BluetoothSocket socket) {
            // A socket connected just before the cancel is closed here, since it is never handed over.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.d("BluetoothConnector", "" + e);
                }
            }
            // AsyncTask's default onCancelled(Result) calls onCancelled(), which reports the
            // cancellation to the callback.
            super.onCancelled(socket);
        }

        @Override
        protected void onCancelled() {
            callback.connectingCancelled();
        }

        @Override
        protected void onPostExecute(BluetoothSocket socket) {
            // socket is null when all three attempts failed; the callback uses that to tell
            // failure from success.
            callback.connectedSocket(socket);
        }
    }
}
