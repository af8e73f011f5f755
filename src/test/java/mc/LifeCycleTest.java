package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** A6: resize, pause and resume, exit with the stores saved. */
public class LifeCycleTest {
    @Test
    public void resizePauseResumeAndExit() throws Exception {
        HeadlessEmulator emu = new HeadlessEmulator("start", "/t/life.xml");
        Main.resize(150, 120);
        emu.flush();
        assertEquals(150, Widget.getWidth2(Main0.rootWidget));
        assertEquals(150 - Main0.insets[0][0] - Main0.insets[0][2], Widget.getWidth2(emu.widget("ticker")));

        Main.app.pauseApp();
        Thread.sleep(200);
        BufferedImage paused = shown(emu);
        Thread.sleep(300);
        assertTrue(same(paused, shown(emu))); // the frame clock stands still
        Main.app.startApp();
        Thread.sleep(300);
        assertFalse(same(paused, shown(emu)));

        emu.script("save");
        Main.display.callSerially(ScriptError.forLoadScript(new Object[] { "quit" }));
        for (int i = 0; i < 100 && ScriptError.getPersistent() != null; i++) {
            Thread.sleep(20);
        }
        assertNull(ScriptError.getPersistent()); // closed by the shut-down
        RecordStore store = RecordStore.openRecordStore("pers1", false);
        assertTrue(new String(store.getRecord(1), "UTF-8").indexOf("kept") > 0);
    }

    private static BufferedImage shown(HeadlessEmulator emu) throws Exception {
        emu.flush();
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) emu.displayComponent.getDisplayImage()).getImage();
        BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        copy.getGraphics().drawImage(image, 0, 0, null);
        return copy;
    }

    private static boolean same(BufferedImage a, BufferedImage b) {
        for (int x = 0; x < a.getWidth(); x++) {
            for (int y = 0; y < a.getHeight(); y++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
