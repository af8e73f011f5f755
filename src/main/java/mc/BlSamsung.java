package mc;

import com.samsung.util.LCDLight;

// The backlight of Samsung devices: on for the given time, or off for 0
class BlSamsung extends ScriptError {

    void setBacklight(int millis) {
        if (millis > 0) {
            LCDLight.on(millis);
        } else {
            LCDLight.off();
        }
    }
}
