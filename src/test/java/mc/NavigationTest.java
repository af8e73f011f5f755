/*
 * Drives the nav page through one HeadlessEmulator, started once for the class, by running named
 * page scripts and then reading Main0's page stack, screen cache and widget values. Each test
 * leaves /t/nav.xml shown: the first reopens it at its end and the second opens it first, so
 * either order of the two tests works.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** mai navigation, the screen cache, timers, random numbers and signal. */
public class NavigationTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        emu = new HeadlessEmulator("start", "/t/nav.xml");
    }

    /**
     * Name of the page whose context is on top of Main0's stack.
     */
    private static String page() {
        return Main0.pageName(Main0.topContext);
    }

    @Test
    public void openBackReplaceAndTheScreenCache() throws Exception {
        // "open" pushes nav2 on top of nav, so the depth goes from 1 to 2 and the note widget
        // reads "opened".
        emu.script("open");
        assertEquals("nav2", page());
        assertEquals(2, Main0.stackSize());
        assertEquals("opened", emu.value("note"));
        emu.script("back");
        assertEquals("nav", page());
        assertEquals(1, Main0.stackSize());

        // "cache" keeps the depth at 1. The entry is fetched by the key built from nav2.xml,
        // navdata.xml and an empty third part. assertSame then proves that "cached" shows that
        // very array rather than a fresh load.
        emu.script("cache");
        assertEquals(1, Main0.stackSize());
        Object[] cached = (Object[]) Main0.screenCache.get(Main0.cacheKey("/t/nav2.xml", "/t/navdata.xml", ""));
        emu.script("cached");
        assertSame(cached, Main0.topContext);
        assertEquals("cached", emu.value("note"));
        // The cache must be empty after pop and uncache.
        emu.script("pop");
        emu.script("uncache");
        assertTrue(Main0.screenCache.isEmpty());

        // "repl" swaps the page instead of pushing it, so the page becomes nav2 while the depth
        // stays 1.
        emu.script("repl");
        assertEquals("nav2", page());
        assertEquals(1, Main0.stackSize());
        emu.open("/t/nav.xml");
    }

    @Test
    public void timersRandomNumbersAndSignal() throws Exception {
        emu.open("/t/nav.xml");
        // The log holds one "t" right after "later" returns. The second "t" comes only from the
        // timer, so waitFor polls until it appears.
        emu.script("later");
        assertEquals("t", emu.value("log"));
        emu.waitFor("the timer", new HeadlessEmulator.Condition() {
            public boolean met() {
                return "tt".equals(emu.value("log"));
            }
        });
        emu.script("rand");
        assertEquals("5", emu.value("log"));
        emu.script("abort");
        assertEquals("a", emu.value("log"));
        // After "abort" the canvas is still the current screen, so no error screen took its place,
        // and a page context is still on top.
        assertSame(Main.canvas, emu.current()); // signal aborts silently
        assertFalse(Main0.topContext == null);
    }
}
