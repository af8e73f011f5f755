package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A MIDP 1.0 device: InputCanvas, page commands fired by the device's soft keys, no workers. */
public class Midp1DeviceTest {
    @Test
    public void inputCanvasTakesThePageCommands() throws Exception {
        HeadlessEmulator emu = new HeadlessEmulator("start", "/t/input.xml");
        assertTrue(Main.canvas instanceof InputCanvas);
        // A MIDP 1.0 device runs no workers, so the file worker must be the shared no-op instance.
        assertSame(ScriptError.noopWorker, ScriptError.fileWorker);
        emu.button("SOFT1");
        assertEquals("left", Main.properties.get("soft"));
        assertEquals(Main.canvas.getHeight(), Main0.screenHeight);
    }
}
