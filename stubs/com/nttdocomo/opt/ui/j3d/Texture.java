package com.nttdocomo.opt.ui.j3d;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's 3D texture: a BMP picture that the record holds.
 */
public class Texture {

    final BufferedImage picture;

    public Texture(InputStream in, boolean forModel) throws IOException {
        picture = ImageIO.read(in);
        if (picture == null) {
            throw new IOException("no texture picture");
        }
    }
}
