package com.nttdocomo.opt.ui.j3d;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's 3D model. A renderer can't be had here, so its record holds only the
 * size of the flat marker that stands for it: a short width and a short height, in pixels.
 */
public class Figure {

    public final int width;
    public final int height;
    private Texture texture;

    public Figure(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        width = data.readShort();
        height = data.readShort();
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }

    /** The marker's colour: the texture's first pixel, or grey without one. */
    public int color() {
        return texture == null ? 0x808080 : texture.picture.getRGB(0, 0) & 0xFFFFFF;
    }
}
