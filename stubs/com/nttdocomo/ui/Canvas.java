package com.nttdocomo.ui;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;

/**
 * Stand-in for the phone runtime's drawing screen. Its picture stays between paints, as on the
 * phone. repaint may be called from any thread. On the event thread the screen is painted and
 * shown at once, so that what a key or tick draws shows even while that handler then waits; from
 * another thread the paint runs later on the event thread, and repaints asked for before it runs
 * are merged into one.
 */
public abstract class Canvas extends Frame {

    final BufferedImage screen = new BufferedImage(Display.getWidth(), Display.getHeight(), BufferedImage.TYPE_INT_RGB);
    private boolean repaintPending;

    public abstract void paint(Graphics g);

    public void processEvent(int type, int param) {
    }

    public void repaint() {
        if (EventQueue.isDispatchThread()) {
            paintNow();
            return;
        }
        synchronized (screen) {
            if (repaintPending) {
                return;
            }
            repaintPending = true;
        }
        EventQueue.invokeLater(() -> {
            synchronized (screen) {
                repaintPending = false;
            }
            paintNow();
        });
    }

    private void paintNow() {
        if (Display.getCurrent() == this) {
            paint(new Graphics(screen));
        }
    }

    /** Bit n is set while key n is held. */
    public int getKeypadState() {
        return Display.keypad;
    }

    /** A copy of what the screen shows now. */
    public BufferedImage getScreen() {
        BufferedImage copy = new BufferedImage(screen.getWidth(), screen.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(screen, 0, 0, null);
        return copy;
    }
}
