/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. It is only what the game calls: an abstract MIDP Canvas that puts itself in full-screen
 * mode. The soft keys reach keyPressed as -6 and -7, as the host delivers them.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
