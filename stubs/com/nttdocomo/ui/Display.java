package com.nttdocomo.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JFrame;

import com.nttdocomo.util.Timer;

/**
 * Stand-in for the phone's display. It holds the frame being shown and the keypad state. Under a
 * desktop it shows the frame in a window, with the soft-key labels under the screen; headless it
 * only keeps the picture. Every key event is handled on the event thread, one at a time.
 * Keys: arrows 16-19, Enter 20, F1 and F2 the soft keys 21 and 22, digits 0-9.
 */
public final class Display {

    private static int width = 240;
    private static int height = 240;
    private static Frame current;
    static int keypad;
    static JFrame window;
    private static JComponent view;

    private Display() {
    }

    public static void setCurrent(Frame frame) {
        current = frame;
        if (frame instanceof Canvas) {
            ((Canvas) frame).repaint();
        }
        refresh();
    }

    public static Frame getCurrent() {
        return current;
    }

    public static int getWidth() {
        return width;
    }

    public static int getHeight() {
        return height;
    }

    /** The draw area named in the app descriptor. */
    static void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /** A key goes down: its keypad bit is set and the screen gets event 0 on the event thread. */
    public static void keyPressed(int key) {
        keypad |= 1 << key;
        post(0, key);
    }

    /** A key comes up: its keypad bit is cleared and the screen gets event 1. */
    public static void keyReleased(int key) {
        keypad &= ~(1 << key);
        post(1, key);
    }

    private static void post(int type, int key) {
        EventQueue.invokeLater(() -> {
            if (current instanceof Canvas) {
                ((Canvas) current).processEvent(type, key);
            }
        });
    }

    /** The phone puts the application aside: its timers stop. */
    public static void suspend() {
        Timer.stopAll();
    }

    /** The application comes back: the runtime calls its resume() on the event thread. */
    public static void resumeApp() {
        EventQueue.invokeLater(() -> IApplication.getCurrentApp().resume());
    }

    /** Shows the current frame in the window: at once on the event thread, else soon. */
    static void refresh() {
        if (view != null && EventQueue.isDispatchThread()) {
            view.paintImmediately(view.getBounds());
        } else if (view != null) {
            view.repaint();
        }
    }

    /** Opens the phone window, unless there is no desktop. */
    static void openWindow(String title) {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        view = new JComponent() {
            protected void paintComponent(java.awt.Graphics g) {
                g.setColor(Color.DARK_GRAY);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (current instanceof Canvas) {
                    g.drawImage(((Canvas) current).screen, 0, 0, null);
                }
                if (current != null) {
                    g.setColor(Color.WHITE);
                    g.drawString(current.softLabels[0], 4, height + 16);
                    String right = current.softLabels[1];
                    g.drawString(right, width - 4 - g.getFontMetrics().stringWidth(right), height + 16);
                }
            }
        };
        view.setPreferredSize(new Dimension(width, height + 22));
        window = new JFrame(title);
        window.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        window.getContentPane().add(view, BorderLayout.CENTER);
        window.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                int key = keyOf(e);
                if (key >= 0 && (keypad & 1 << key) == 0) {
                    Display.keyPressed(key);
                }
            }

            public void keyReleased(KeyEvent e) {
                int key = keyOf(e);
                if (key >= 0) {
                    Display.keyReleased(key);
                }
            }
        });
        window.addWindowListener(new WindowAdapter() {
            public void windowIconified(WindowEvent e) {
                suspend();
            }

            public void windowDeiconified(WindowEvent e) {
                resumeApp();
            }

            public void windowClosing(WindowEvent e) {
                System.exit(0);
            }
        });
        window.pack();
        window.setResizable(false);
        window.setVisible(true);
    }

    private static int keyOf(KeyEvent e) {
        int code = e.getKeyCode();
        if (code >= KeyEvent.VK_0 && code <= KeyEvent.VK_9) {
            return code - KeyEvent.VK_0;
        }
        if (code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_NUMPAD9) {
            return code - KeyEvent.VK_NUMPAD0;
        }
        switch (code) {
            case KeyEvent.VK_LEFT:
                return 16;
            case KeyEvent.VK_UP:
                return 17;
            case KeyEvent.VK_RIGHT:
                return 18;
            case KeyEvent.VK_DOWN:
                return 19;
            case KeyEvent.VK_ENTER:
                return 20;
            case KeyEvent.VK_F1:
                return 21;
            case KeyEvent.VK_F2:
                return 22;
            default:
                return -1;
        }
    }
}
