package com.nttdocomo.ui;

/**
 * Stand-in for the phone runtime's screen class: one full screen of the application, with the two
 * soft-key labels that the window shows under it.
 */
public abstract class Frame {

    String[] softLabels = { "", "" };

    public void setSoftLabel(int key, String label) {
        softLabels[key] = label == null ? "" : label;
        Display.refresh();
    }

    /** The label that the window shows for soft key 0 or 1. */
    public String getSoftLabel(int key) {
        return softLabels[key];
    }

    public int getWidth() {
        return Display.getWidth();
    }

    public int getHeight() {
        return Display.getHeight();
    }
}
