package com.nttdocomo.ui;

import com.nttdocomo.util.Timer;

/**
 * Stand-in for the phone's application base class. The Launcher creates the application named in
 * the descriptor, makes it current and calls start(). resume() is called when the application
 * comes back after being put aside.
 */
public abstract class IApplication {

    private static IApplication current;
    static boolean exitOnTerminate;
    String sourceUrl;
    String[] args = new String[0];
    private boolean terminated;

    public static IApplication getCurrentApp() {
        return current;
    }

    static void setCurrentApp(IApplication app) {
        current = app;
    }

    public abstract void start();

    public void resume() {
    }

    /** The address of the folder that the application was downloaded from. */
    public String getSourceURL() {
        return sourceUrl;
    }

    /** The descriptor's AppParam, split at spaces. */
    public String[] getArgs() {
        return args;
    }

    /**
     * Ends the application: its timers stop and, when started from the command line, the program
     * exits. Otherwise (a test) it does not return either: it throws, so the caller goes no
     * further.
     */
    public void terminate() {
        Timer.stopAll();
        terminated = true;
        System.out.println("[app] terminated");
        if (exitOnTerminate) {
            System.exit(0);
        }
        throw new IllegalStateException("the application has ended");
    }

    public boolean isTerminated() {
        return terminated;
    }

    /** Type 1 opens the phone's browser on args[0]; the stand-in prints the address. */
    public void launch(int type, String[] args) {
        System.out.println("[browser] " + args[0]);
    }
}
