/*
 * Schedules a Runnable after a delay, and stops a scheduled Runnable.
 */
package com.lorvinex.smartexp;

public interface ITimer {
    void startTimer(int delay, Runnable task);
    void stopTimer(Runnable task);
}
