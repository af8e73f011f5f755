package mc;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;

import com.nokia.mid.ui.FullCanvas;

// The Nokia UI twin of Midp20Canvas. A FullCanvas takes no Commands: its soft keys come as key codes,
// which serve the page's commands, so commands are not added and the listener only reports the size
class NokiaUiCanvas extends FullCanvas {

    public void setCommandListener(CommandListener listener) {
        Main0.setScreenSize(getWidth(), getHeight());
    }

    public void addCommand(Command command) {
    }

    public void removeCommand(Command command) {
    }

    protected void keyPressed(int keyCode) {
        Main.keyPressed(keyCode, Main.getGameAction(keyCode));
    }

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
        Main.paint(graphics);
    }

    public void showNotify() {
        Main0.setHidden(false);
    }

    public void hideNotify() {
        Main0.setHidden(true);
    }
}
