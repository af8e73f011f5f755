/*
 * Stand-in for Samsung's com.samsung.util.LCDLight: keeps how long the light was switched on for
 * (0: off). Packed apart (target/midc-samsung.jar) so that only the app started as a Samsung device
 * sees it.
 */
package com.samsung.util;

public class LCDLight {
    public static int onFor;

    /**
     * Only records the duration; Samsung's LCDLight switches the light on for it.
     */
    public static void on(int duration) {
        onFor = duration;
    }

    public static void off() {
        onFor = 0;
    }
}
