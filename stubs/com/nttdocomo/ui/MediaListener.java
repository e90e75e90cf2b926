package com.nttdocomo.ui;

/**
 * Stand-in for the phone's media event listener. Event 3: a playing sound has ended.
 */
public interface MediaListener {

    void mediaAction(MediaPresenter source, int type, int param);
}
