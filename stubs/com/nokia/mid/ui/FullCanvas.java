/*
 * Replacement of Nokia's UI API (com.nokia.mid.ui) for running the game under MicroEmulator:
 * a canvas that takes the whole screen, through MIDP 2.0 full screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can still be added, whereas Nokia's FullCanvas throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode( true );
    }
}
