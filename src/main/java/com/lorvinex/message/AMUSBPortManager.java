/*
 * Bridges a USB serial port to active messages using two threads. An inner thread polls the port
 * with a 2-second timeout and pushes each received byte into a bounded queue of 9000 bytes. The
 * manager thread decodes messages from that queue through ActiveMessageIO.readFromQueue and hands
 * each one to the callback. endManaging sets done and closes the port, which ends the inner loop's
 * condition. Sends go straight to the port on the caller's thread.
 */
package com.lorvinex.message;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class AMUSBPortManager extends Thread {
	
    private static final String TAG = "AMUSBPortManager";
	private static final int READ_WAIT_MILLIS = 2000;
	/**
	 * put blocks when the queue is full, so if decoding falls behind, port reading stalls instead
	 * of dropping bytes.
	 */
	private final BlockingQueue<Byte> buf = new ArrayBlockingQueue<Byte>(9000);

	private volatile boolean done = false;

    private final UsbSerialPort usbSerialPort;
	private final IAMUSBPortManagerCallback callback;
	private final IActiveMessageFactory factory;
	

	
	public AMUSBPortManager(IAMUSBPortManagerCallback callback,
			IActiveMessageFactory factory, UsbSerialPort usbSerialPort) {
        this.callback = callback;
        this.factory = factory;
		this.usbSerialPort = usbSerialPort;
	}

    public void startManaging() {
        start();
    }

    public void endManaging() {
        done = true;
        closeUsbPort();
    }

    private void closeUsbPort() {
        Log.d(TAG, "closeUsbPort()");
        try {
            if (usbSerialPort != null && usbSerialPort.isOpen()) {
                usbSerialPort.close();
            }
        } catch (IOException e) {
            Log.d(TAG, String.valueOf(e));
        }
    }
	
    @Override
    public void run() {
        // Read incoming messages in other thread
    	Log.d("activemessage", "USB port reading thread started");
    	new Thread() {
		    public void run() {
		        while(!done && usbSerialPort != null && usbSerialPort.isOpen() == true) {
		
		            try {
		            	final byte[] tmp = new byte[8192]; 
		            	int len = usbSerialPort.read(tmp, READ_WAIT_MILLIS);
						if(len > 0)
						{
							// Only the len bytes actually read are queued, not the whole 8192-byte
							// buffer.
							for (byte b : Arrays.copyOf(tmp, len))
							{								
								buf.put(b);
							}
						}
		            	
		            }
		            catch(NullPointerException npe) {
		            	// A NullPointerException is treated as the port closing mid-read; it is
		            	// logged only when shutdown was not requested.
		            	if (!done) Log.e("usbIn", "connection closed during read: " + npe.getMessage());
		            	break;
		            }
		            catch(IOException ioe) {
		                Log.e("usbIn", "connection lost: " + ioe.getMessage());
		                break;
		            }
                    catch(InterruptedException ie) {
                        Log.d(TAG, String.valueOf(ie));
                    }
		        }
		    }
		}.start();
	    
        // read incoming messages in this thread
        try {
            while(!done) {
                ActiveMessage msg;
                try {
                    msg = ActiveMessageIO.readFromQueue(buf, factory);
                    callback.receiveActiveMessage(msg);
                }
                catch (ClassNotFoundException e) {
                    Log.w(getClass().getName(), "problem with parsing message");
                    Log.d(TAG, String.valueOf(e));
                }
            }
        }
        catch (IOException e) {
            if(!done) {
                Log.d(TAG, String.valueOf(e));
            }
        }
        // usbPortFailed is reported only if decoding stopped without endManaging having been
        // called.
        if(!done) {
            callback.usbPortFailed();
        }
        Log.d("activemessage", "USB port reading thread finished");
    }
    
    public void sendActiveMessage(ActiveMessage msg)
    {
		if(msg != null && usbSerialPort != null && usbSerialPort.isOpen())
		{
			try
			{
				ActiveMessageIO.writeToUsbSerialPort(usbSerialPort, msg);
                // Each send holds the calling thread for 50 ms after the write, which spaces out
                // successive messages.
                Thread.sleep(50);
			}
	        catch (IOException e) {
	        	Log.e(TAG, "Write failed", e);
	        	// A write error closes the port, which also stops the inner polling loop, before
	        	// the failure is reported.
	        	closeUsbPort();
                callback.usbPortFailed();
	        }
            catch (InterruptedException e) {
                Log.d(TAG, String.valueOf(e));
                // The interrupt status is restored so that callers further up can still see it.
                Thread.currentThread().interrupt();
            }
		}
	}
	
	public interface IAMUSBPortManagerCallback {
		public void receiveActiveMessage(ActiveMessage msg);
        public void usbPortFailed();
	}
}
