/*
 * Stand-in for Nokia UI's com.nokia.mid.ui.DeviceControl: keeps the light level it is set to.
 * Packed apart (target/midc-nokia.jar) so that only the app started as a Nokia device sees it.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lights;

    public static void setLights(int num, int level) {
        lights = level;
    }
}
