/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts itself
 * in full-screen mode, so that the soft keys reach keyPressed (-6 left, -7 right) instead of
 * being taken as commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added in this stub, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
