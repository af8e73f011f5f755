/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.FullCanvas, which no registry serves: a full-screen
 * canvas whose soft keys arrive as key codes. Packed apart (target/midc-nokia.jar) so that only the
 * app started as a Nokia device sees it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
