/*
 * Full-screen MIDP 2.0 canvas that forwards size, key and pointer callbacks to Main's static entry
 * points, tagging each key with its game action, and routes paint through Main.paint. Visibility
 * changes, and the size known when a command listener is attached, go straight to Main0 rather
 * than through Main's dispatch.
 */
package mc;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

public class Midp20Canvas extends Canvas {
    /**
     * Time of the last key press or release; keyRepeated reads it but never updates it.
     */
    private static long lastKeyTime;

    Midp20Canvas() {
        setFullScreenMode(true);
    }

    public void setCommandListener(CommandListener listener) {
        super.setCommandListener(listener);
        Main0.setScreenSize(getWidth(), getHeight());
    }

    public void sizeChanged(int width, int height) {
        Main.resize(width, height);
    }

    protected void keyPressed(int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime >= 0L) {
            Main.keyPressed(keyCode, Main.getGameAction(keyCode));
            lastKeyTime = System.currentTimeMillis();
        }
    }

    protected void keyRepeated(int keyCode) {
        if (System.currentTimeMillis() - lastKeyTime >= 0L) {
            Main.keyPressed(keyCode, Main.getGameAction(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        lastKeyTime = System.currentTimeMillis();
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
        // Full-screen mode is set again on every paint, not only in the constructor.
        setFullScreenMode(true);
        Main.paint(graphics);
    }

    public void showNotify() {
        Main0.setHidden(false);
    }

    public void hideNotify() {
        Main0.setHidden(true);
    }
}
