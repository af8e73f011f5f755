package mc;

import com.nokia.mid.ui.DeviceControl;

// The backlight of Nokia devices (Nokia UI): on at full level, or off for 0
class BlNokia extends ScriptError {

    void setBacklight(int millis) {
        DeviceControl.setLights(0, millis > 0 ? 100 : 0);
    }
}
