package com.nttdocomo.ui;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the phone's decoded picture.
 */
public class Image {

    private BufferedImage picture;

    Image(BufferedImage picture) {
        this.picture = picture;
    }

    BufferedImage picture() {
        return picture;
    }

    public int getWidth() {
        return picture.getWidth();
    }

    public int getHeight() {
        return picture.getHeight();
    }

    /** Frees the picture; drawing it afterwards fails. */
    public void dispose() {
        picture = null;
    }
}
