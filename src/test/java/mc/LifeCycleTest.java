/*
 * Runs one whole life cycle on its own emulator for /t/life.xml: a resize lays the page out again,
 * a pause stops and a resume restarts the frame clock, and a quit script shuts the MIDlet down
 * with its record stores saved. The order matters: the exit comes last, since the MIDlet cannot be
 * driven after it.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Resize, pause and resume, exit with the stores saved. */
public class LifeCycleTest {
    @Test
    public void resizePauseResumeAndExit() throws Exception {
        final HeadlessEmulator emu = new HeadlessEmulator("start", "/t/life.xml");
        Main.resize(150, 120);
        emu.flush();
        assertEquals(150, Widget.getWidth(Main0.rootWidget));
        // The ticker fills the root width less the left and right insets of the first inset entry.
        assertEquals(150 - Main0.insets[0][0] - Main0.insets[0][2], Widget.getWidth(emu.widget("ticker")));

        MIDletBridge.getMIDletAccess().pauseApp(); // as MicroEmulator's window does when minimized
        BufferedImage paused = emu.shown();
        Thread.sleep(300);
        // Two copies of the screen 300 ms apart must be identical while paused.
        assertTrue(HeadlessEmulator.same(paused, emu.shown())); // the frame clock stands still
        MIDletBridge.getMIDletAccess().startApp();
        final BufferedImage resumed = emu.shown();
        // A later frame must differ from the one copied at the resume, which shows the clock
        // running again.
        emu.waitFor("a frame after the resume", new HeadlessEmulator.Condition() {
            public boolean met() throws Exception {
                return !HeadlessEmulator.same(resumed, emu.shown());
            }
        });

        emu.script("save");
        // Posted directly rather than through script, because flush needs a running MIDlet and
        // quit ends it.
        Main.display.callSerially(ScriptError.forLoadScript(new Object[] { "quit" }));
        // Polls for up to 100 * 20 ms = 2 s for the shut-down to close the persistent store.
        for (int i = 0; i < 100 && ScriptError.getPersistent() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(ScriptError.getPersistent()); // closed by the shut-down
        // Opened without creation, so the assertion also fails if the shut-down did not leave the
        // store behind.
        RecordStore store = RecordStore.openRecordStore("pers1", false);
        assertTrue(new String(store.getRecord(1), "UTF-8").indexOf("kept") > 0);
    }
}
