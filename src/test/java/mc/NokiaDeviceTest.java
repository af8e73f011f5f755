/*
 * Writes a two-contact address book under target/home/.microemulator before the emulator starts.
 * It then checks the Nokia canvas, the Nokia backlight worker and a soft key. Finally it checks
 * that "fill" lists the contacts, and lists none once the file is gone.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** A Nokia device (its canvas, backlight and soft keys) and the contacts from its address book. */
public class NokiaDeviceTest {
    static HeadlessEmulator emu;
    /**
     * One contact per line as "name;number"; the list shows each as "name number", e.g.
     * "Ann;+4411" becomes "Ann +4411".
     */
    static final File book = new File("target/home/.microemulator/contacts.txt");

    @BeforeClass
    public static void start() throws Exception {
        book.getParentFile().mkdirs();
        Files.write(book.toPath(), "Ann;+4411\nBob;5522\n".getBytes());
        emu = new HeadlessEmulator("start", "/t/contacts.xml");
    }

    @Test
    public void theNokiaCanvasLightAndSoftKeysServeTheApp() throws Exception {
        assertEquals("mc.NokiaUiCanvas", Main.canvas.getClass().getName());
        assertTrue(ScriptError.backlightWorker instanceof BlNokia);
        // The light level is read through reflection from the static field lights of
        // DeviceControl.
        assertEquals(100, Class.forName("com.nokia.mid.ui.DeviceControl").getField("lights").getInt(null));
        // Key code -6 must set the global "soft" to "left".
        emu.key(-6);
        assertEquals("left", Main.properties.get("soft"));
    }

    @Test
    public void contactsFillAListAnEmptyBookNone() throws Exception {
        emu.script("fill");
        assertEquals("Ann +4411", Widget.getDisplayText(emu.widget("person0")));
        assertEquals("Bob 5522", Widget.getDisplayText(emu.widget("person1")));
        // With the file deleted, "fill" leaves "shown" with no children and sets the id of
        // "people" to "0".
        book.delete();
        emu.script("fill");
        assertEquals(0, Widget.childCount(emu.widget("shown")));
        assertEquals("0", ScriptDocument.getAttribute(emu.widget("people"), "id"));
    }
}
