package com.nttdocomo.ui;

/**
 * Stand-in for the phone's media factory.
 */
public final class MediaManager {

    private MediaManager() {
    }

    public static MediaImage getImage(String url) {
        return new MediaImage(url);
    }

    public static MediaSound getSound(String url) {
        return new MediaSound(url);
    }
}
