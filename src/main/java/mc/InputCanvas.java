/*
 * Forwards each key, pointer, paint and visibility callback of a MIDP Canvas to static handlers in
 * Main and Main0, and keeps no state of its own. Key events carry the game action that Main
 * derives from the key code.
 */
package mc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

// The MIDP 1.0 twin of Midp20Canvas: no full-screen mode, so the soft keys fire the page's Commands,
// and size changes are noticed when painting
class InputCanvas extends Canvas {

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        // The size is reported to Main0 when the listener is set, in addition to the check in
        // paint.
        Main0.setScreenSize(getWidth(), getHeight());
    }

    protected void keyPressed(int keyCode) {
        Main.keyPressed(keyCode, Main.getGameAction(keyCode));
    }

    /**
     * A held key arrives as further presses, with no release between them.
     */
    protected void keyRepeated(int keyCode) {
        Main.keyPressed(keyCode, Main.getGameAction(keyCode));
    }

    protected void keyReleased(int keyCode) {
        Main.keyReleased(keyCode, Main.getGameAction(keyCode));
    }

    protected void pointerPressed(int x, int y) {
        Main.pointerPressed(x, y);
    }

    protected void pointerReleased(int x, int y) {
        Main.pointerReleased(x, y);
    }

    protected void pointerDragged(int x, int y) {
        Main.pointerDragged(x, y);
    }

    public void paint(Graphics graphics) {
        // Main.resize runs only when the canvas size differs from what Main holds, and it runs
        // before Main.paint so drawing uses the new size.
        if (getWidth() != Main.width || getHeight() != Main.height) {
            Main.resize(getWidth(), getHeight());
        }
        Main.paint(graphics);
    }

    public void showNotify() {
        Main0.setHidden(false);
    }

    public void hideNotify() {
        Main0.setHidden(true);
    }
}
