package com.nttdocomo.util;

/**
 * Stand-in for the phone's timer callback.
 */
public interface TimerListener {

    void timerExpired(Timer timer);
}
