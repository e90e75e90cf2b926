package com.nttdocomo.ui;

/**
 * Stand-in for the phone's media player type.
 */
public interface MediaPresenter {
}
