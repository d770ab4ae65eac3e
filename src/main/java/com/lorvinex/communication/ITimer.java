/*
 * Contract for starting and stopping a delayed Runnable, identified by that Runnable.
 */
package com.lorvinex.communication;

public interface ITimer {

    void startTimer(int ms, Runnable toRun);

    void stopTimer(Runnable toRun);
}
