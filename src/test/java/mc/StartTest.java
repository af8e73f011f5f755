/*
 * Starts the example app with only the JAD property welcome and checks its start page. Page-load
 * failures are then provoked from /t/errors.xml; each error must leave the shown page and the
 * stack depth as they were.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up of the example app; the errors a page load can meet. */
public class StartTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = new HeadlessEmulator("welcome", "Hi from the JAD");
    }

    @Test
    public void startShowsTheStartPageWithTheJadProperties() throws Exception {
        assertTrue(Main.canvas instanceof Midp20Canvas);
        assertEquals("main", Main0.pageName(Main0.topContext));
        assertEquals("Hi from the JAD", Widget.getDisplayText(emu.widget("greeting")));
        // The pixel at (2, 2) is compared without its alpha byte.
        assertEquals(0x336699, emu.screen().getRGB(2, 2) & 0xFFFFFF);
    }

    @Test
    public void badMarkupIsReportedAndTheShownPageStays() throws Exception {
        assertError("bad", "Unknown element blink");
    }

    @Test
    public void aMissingPageIsReported() throws Exception {
        assertError("missing", "Not found /t/none.xml");
    }

    /**
     * Opens the errors page, triggers the failure, and checks that the dialog text contains the
     * message and that the same context and depth remain. "back" then leaves the errors page, so
     * the next call starts from the same place.
     */
    private static void assertError(String script, String message) throws Exception {
        emu.open("/t/errors.xml");
        Object[] shown = Main0.topContext;
        int depth = Main0.stackSize();
        emu.script(script);
        String text = emu.dismissError();
        assertTrue(text, text.indexOf(message) >= 0);
        assertSame(shown, Main0.currentContext());
        assertEquals(depth, Main0.stackSize());
        emu.script("back");
    }
}
