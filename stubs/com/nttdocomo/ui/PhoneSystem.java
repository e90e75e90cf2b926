package com.nttdocomo.ui;

/**
 * Stand-in for the phone's device settings. Attribute 1 is the vibrator (1 on, 0 off); a phone
 * device can't be had here, so its state is only kept and printed when it changes.
 */
public final class PhoneSystem {

    private static final int[] ATTRIBUTES = new int[8];

    private PhoneSystem() {
    }

    public static void setAttribute(int attribute, int value) {
        if (ATTRIBUTES[attribute] != value && attribute == 1) {
            System.out.println("[vibrator] " + (value != 0 ? "on" : "off"));
        }
        ATTRIBUTES[attribute] = value;
    }

    public static int getAttribute(int attribute) {
        return ATTRIBUTES[attribute];
    }
}
