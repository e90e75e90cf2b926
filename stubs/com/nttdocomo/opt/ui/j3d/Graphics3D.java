package com.nttdocomo.opt.ui.j3d;

/**
 * Stand-in for the phone's 3D drawing calls. A renderer can't be had here: the phone stand-in's
 * Graphics keeps the settings and draws a figure as a flat marker.
 */
public interface Graphics3D {

    void enableLight(boolean on);

    void setAmbientLight(int level);

    void setClipRect3D(int x, int y, int w, int h);

    void setScreenCenter(int x, int y);

    void setPerspective(int near, int far, int angle);

    void enableSemiTransparent(boolean on);

    void setViewTrans(AffineTrans trans);

    void drawFigure(Figure figure);
}
