package com.nttdocomo.util;

import java.awt.EventQueue;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the phone's timer. Ticks reach the listener on the event thread, one at a time,
 * with key events and paints; a tick that is still waiting there is not queued twice. start()
 * also restarts a stopped timer.
 */
public final class Timer {

    private static final ScheduledExecutorService CLOCK = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "timer");
        thread.setDaemon(true);
        return thread;
    });
    private static final Set<Timer> RUNNING = new HashSet<>();

    private TimerListener listener;
    private int time;
    private boolean repeat;
    private ScheduledFuture<?> task;
    private int generation;
    private boolean waiting;

    public void setListener(TimerListener listener) {
        this.listener = listener;
    }

    public void setTime(int millis) {
        time = millis;
    }

    public void setRepeat(boolean repeat) {
        this.repeat = repeat;
    }

    public synchronized void start() {
        stop();
        int run = generation;
        Runnable fire = () -> post(run);
        task = repeat ? CLOCK.scheduleAtFixedRate(fire, time, time, TimeUnit.MILLISECONDS) : CLOCK.schedule(fire, time, TimeUnit.MILLISECONDS);
        synchronized (RUNNING) {
            RUNNING.add(this);
        }
    }

    public synchronized void stop() {
        generation++;
        waiting = false;
        if (task != null) {
            task.cancel(false);
            task = null;
        }
        synchronized (RUNNING) {
            RUNNING.remove(this);
        }
    }

    private synchronized void post(int run) {
        if (run != generation || waiting) {
            return;
        }
        waiting = true;
        if (!repeat) {
            synchronized (RUNNING) {
                RUNNING.remove(this);
            }
        }
        EventQueue.invokeLater(() -> {
            synchronized (this) {
                if (run != generation) {
                    return;
                }
                waiting = false;
            }
            listener.timerExpired(this);
        });
    }

    /** Stops every running timer, as the phone does when the application is put aside or ends. */
    public static void stopAll() {
        Timer[] timers;
        synchronized (RUNNING) {
            timers = RUNNING.toArray(new Timer[0]);
        }
        for (Timer timer : timers) {
            timer.stop();
        }
    }
}
