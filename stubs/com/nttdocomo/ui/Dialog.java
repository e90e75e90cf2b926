package com.nttdocomo.ui;

import java.awt.Color;
import java.awt.EventQueue;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Stand-in for the phone's modal message box. Type 3 asks yes or no, and show() answers 4 for
 * yes and 8 for no; the other types show a message and answer 1. In the window it is a modal
 * dialog. Headless it prints its title and text, and a question gets the answer set in
 * headlessAnswer.
 */
public class Dialog {

    /** What a yes/no question answers when there is no window. */
    public static int headlessAnswer = 8;

    private final int type;
    private final String title;
    private String text = "";
    private int background = 0xFFFFFF;

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setBackground(int color) {
        background = color;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int show() {
        System.out.println("[dialog] " + title + ": " + text);
        if (Display.window == null) {
            return type == 3 ? headlessAnswer : 1;
        }
        int[] answer = new int[1];
        Runnable ask = () -> {
            JOptionPane pane = new JOptionPane(text, type == 3 ? JOptionPane.QUESTION_MESSAGE : JOptionPane.INFORMATION_MESSAGE, type == 3 ? JOptionPane.YES_NO_OPTION : JOptionPane.DEFAULT_OPTION);
            pane.setBackground(new Color(background));
            JDialog dialog = pane.createDialog(Display.window, title);
            dialog.setVisible(true);
            // The box had the focus, so the window never saw the releases of the keys held meanwhile.
            Display.keypad = 0;
            Object value = pane.getValue();
            answer[0] = type != 3 ? 1 : Integer.valueOf(JOptionPane.YES_OPTION).equals(value) ? 4 : 8;
        };
        try {
            if (EventQueue.isDispatchThread()) {
                ask.run();
            } else {
                EventQueue.invokeAndWait(ask);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return answer[0];
    }
}
