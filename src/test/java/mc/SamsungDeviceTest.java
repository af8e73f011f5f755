package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A Samsung device: the plain MIDP 2.0 canvas and the Samsung backlight. */
public class SamsungDeviceTest {
    @Test
    public void theSamsungBacklightIsOn() throws Exception {
        new HeadlessEmulator("start", "/t/contacts.xml");
        assertTrue(Main.canvas instanceof Midp20Canvas);
        assertTrue(ScriptError.backlightWorker instanceof BlSamsung);
        // The LCDLight stub keeps the duration of the last on(); 8000 is what the backlight worker
        // asked for.
        assertEquals(8000, Class.forName("com.samsung.util.LCDLight").getField("onFor").getInt(null));
    }
}
