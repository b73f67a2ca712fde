package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI full-screen canvas: a MIDP canvas in full-screen mode.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        // Commands can be added here, unlike Nokia UI, whose FullCanvas throws on addCommand.
        setFullScreenMode(true);
    }
}
