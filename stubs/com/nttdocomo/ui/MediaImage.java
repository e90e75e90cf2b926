package com.nttdocomo.ui;

import java.io.DataInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;

/**
 * Stand-in for a picture resource at an address such as scratchpad:///0;pos=N. use() reads and
 * decodes it (GIF, PNG, JPEG or BMP).
 */
public class MediaImage {

    private final String url;
    private Image image;

    MediaImage(String url) {
        this.url = url;
    }

    public void use() throws IOException {
        try (DataInputStream in = Connector.openDataInputStream(url)) {
            java.awt.image.BufferedImage picture = ImageIO.read(in);
            if (picture == null) {
                throw new IOException("no picture at " + url);
            }
            image = new Image(picture);
        }
    }

    public Image getImage() {
        return image;
    }
}
