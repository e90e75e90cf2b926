package com.nttdocomo.ui;

import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the phone's fonts, on DejaVu Sans, which has the Greek letters the game shows.
 * In the type, 0x100, 0x200 or 0x300 picks the small, medium or large size, and bit 16 bold.
 */
public final class Font {

    private static final java.awt.Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();

    final java.awt.Font awt;
    private final java.awt.FontMetrics metrics;

    private Font(int type) {
        int size = new int[] { 12, 10, 12, 16 }[(type >> 8) & 3];
        awt = new java.awt.Font("DejaVu Sans", (type & 0x10000) != 0 ? java.awt.Font.BOLD : java.awt.Font.PLAIN, size);
        metrics = MEASURE.getFontMetrics(awt);
    }

    public static Font getFont(int type) {
        return new Font(type);
    }

    public int getHeight() {
        return metrics.getHeight();
    }

    public int getAscent() {
        return metrics.getAscent();
    }

    public int stringWidth(String text) {
        return metrics.stringWidth(text);
    }

    public int getBBoxWidth(String text) {
        return (int) Math.ceil(bounds(text).getWidth());
    }

    public int getBBoxHeight(String text) {
        return (int) Math.ceil(bounds(text).getHeight());
    }

    private Rectangle2D bounds(String text) {
        FontRenderContext context = MEASURE.getFontRenderContext();
        return awt.createGlyphVector(context, text).getVisualBounds();
    }

    /**
     * The index, from off, at which the len characters from off are to be broken so that the part
     * before it is at most width pixels wide; off + len when all of them fit.
     */
    public int getLineBreak(String text, int off, int len, int width) {
        int end = off;
        while (end < off + len && metrics.stringWidth(text.substring(off, end + 1)) <= width) {
            end++;
        }
        return end;
    }
}
