/*
 * Stand-in for the JSR-135 (MMAPI) interface javax.microedition.media.control.GUIControl, which no
 * registry serves: only the member that mc.MmapiWorker calls. It goes on the emulator's classpath
 * beside the app (target/midc-stubs.jar), never into the app jar.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

public interface GUIControl extends Control {
    Object initDisplayMode(int mode, Object arg);
}
