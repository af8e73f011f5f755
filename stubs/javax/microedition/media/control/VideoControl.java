/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.VideoControl, which no
 * registry serves: only the members that mc.MmapiWorker calls. It goes on the emulator's classpath
 * beside the app (target/midc-stubs.jar), never into the app jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.MediaException;

public interface VideoControl extends GUIControl {
    void setDisplayLocation(int x, int y);

    int getDisplayX();

    int getDisplayY();

    void setVisible(boolean visible);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreen) throws MediaException;

    int getSourceWidth();

    int getSourceHeight();

    int getDisplayWidth();

    int getDisplayHeight();

    byte[] getSnapshot(String imageType) throws MediaException;
}
