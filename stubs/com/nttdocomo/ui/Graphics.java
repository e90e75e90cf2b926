package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.nttdocomo.opt.ui.j3d.AffineTrans;
import com.nttdocomo.opt.ui.j3d.Figure;
import com.nttdocomo.opt.ui.j3d.Graphics3D;

/**
 * Stand-in for the phone's drawing context, drawing with Java2D on a screen's picture. Colours are
 * 0xRRGGBB values. The phone's 3D calls are answered here too, as on the phone, where the screen's
 * Graphics is also a Graphics3D: they only keep their settings, and drawFigure draws a flat marker
 * at the screen centre that was set.
 */
public class Graphics implements Graphics3D {

    private final Graphics2D g;
    private Font font = Font.getFont(0);
    private int centerX;
    private int centerY;

    Graphics(BufferedImage target) {
        g = target.createGraphics();
        g.setFont(font.awt);
    }

    public static int getColorOfRGB(int r, int g, int b) {
        return (r & 255) << 16 | (g & 255) << 8 | b & 255;
    }

    /** Colour names 0-7 light the red (4), green (2) and blue (1) parts: 7 is white. */
    public static int getColorOfName(int name) {
        return ((name & 4) != 0 ? 0xFF0000 : 0) | ((name & 2) != 0 ? 0xFF00 : 0) | ((name & 1) != 0 ? 0xFF : 0);
    }

    public void lock() {
    }

    /** Ends a drawing pass: the window shows what was drawn. */
    public void unlock(boolean forced) {
        Display.refresh();
    }

    public void setColor(int color) {
        g.setColor(new Color(color));
    }

    public void setFont(Font font) {
        this.font = font;
        g.setFont(font.awt);
    }

    public void setPictoColorEnabled(boolean enabled) {
    }

    public void fillRect(int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    public void fillPolygon(int[] xs, int[] ys, int count) {
        g.fillPolygon(xs, ys, count);
    }

    /** y is the text's baseline. */
    public void drawString(String text, int x, int y) {
        g.drawString(text, x, y);
    }

    public void drawImage(Image image, int x, int y) {
        g.drawImage(image.picture(), x, y, null);
    }

    public void enableLight(boolean on) {
    }

    public void setAmbientLight(int level) {
    }

    public void setClipRect3D(int x, int y, int w, int h) {
    }

    public void setScreenCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    public void setPerspective(int near, int far, int angle) {
    }

    public void enableSemiTransparent(boolean on) {
    }

    public void setViewTrans(AffineTrans trans) {
    }

    public void drawFigure(Figure figure) {
        g.setColor(new Color(figure.color()));
        g.fillRect(centerX - figure.width / 2, centerY - figure.height, figure.width, figure.height);
    }
}
