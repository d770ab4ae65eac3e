/*
 * Runs a reader thread over a stream pair. run reads active messages one after another through
 * ActiveMessageIO and passes each to the callback, while sendActiveMessage writes and flushes on
 * the caller's thread. startManaging launches the thread, and endManaging sets done before closing
 * both streams, so the IOException the blocked read then raises is not logged and no failure is
 * reported. A ClassNotFoundException skips one message and reading goes on; an IOException ends
 * the loop.
 */
package com.lorvinex.message;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class AMStreamManager extends Thread {
	
    /**
     * The field is volatile so the reader thread sees the flag that endManaging sets from another
     * thread.
     */
    private volatile boolean done = false;
    
    private final BufferedInputStream in;
	private final OutputStream out;
	private final IAMStreamManagerCallback callback;
	private final IActiveMessageFactory factory;
	

    private final static String LOG_TAG = "AMStreamManager";
	
	public AMStreamManager(IAMStreamManagerCallback callback,
			IActiveMessageFactory factory, BufferedInputStream in,
			OutputStream out) {
        this.callback = callback;
        this.factory = factory;
		this.in = in;
		this.out = out;
	}

    public void startManaging() {
        start();
    }

    public void endManaging() {
        done = true;
        closeStreams();
    }

    private void closeStreams() {
        Log.d(LOG_TAG, "closeStreams()");
        try {
            // If closing the input throws, the output is not closed.
            in.close();
            out.close();
        } catch (IOException e) {
            Log.d(LOG_TAG, String.valueOf(e));
        }
    }
	
    @Override
    public void run() {
        Log.d("active message", "Stream reading thread started");
        try {
            while(!done) {
                ActiveMessage msg;
                try {
                    msg = ActiveMessageIO.readFromStream(in, factory);
                    Log.i("dsec", "coming in: " +  msg);
                    callback.receiveActiveMessage(msg);
                }
                catch (ClassNotFoundException e) {
                    Log.w(getClass().getName(), "problem with parsing message");
                    Log.d(LOG_TAG, String.valueOf(e));
                }
            }
        }
        catch (IOException e) {
            if(!done) {
                Log.d(LOG_TAG, String.valueOf(e));
            }
        }
        // streamFailed is reported only when the loop ended without endManaging having been called
        // first.
        if(!done) {
            callback.streamFailed();
        }
        Log.d("active message", "Stream reading thread finished");
    }
    
    public void sendActiveMessage(ActiveMessage msg)
    {
    	try
    	{
    		if(msg != null && out != null)
			{
                Log.i("dsec", "going out: " +  msg.toString());
                ActiveMessageIO.writeToStream(out, msg);
	            out.flush();
    	    }
        }
        catch (IOException e) {
            Log.d(LOG_TAG, String.valueOf(e));
        }
	}
	
	public interface IAMStreamManagerCallback {
		public void receiveActiveMessage(ActiveMessage msg);
        public void streamFailed();
	}
}
