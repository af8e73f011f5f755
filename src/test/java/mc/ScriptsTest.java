/*
 * Starts the emulator with the JAD property g set to "from jad" and reopens /t/scripts.xml before
 * each test. Each test runs one named script and reads its results from widget values,
 * Main.properties or the session store. The last test reads the error dialog and checks that the
 * shown page survives it.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Page scripts, the script language, variables, if, pie; argument errors. */
public class ScriptsTest {
    static HeadlessEmulator emu;

    @BeforeClass
    public static void start() throws Exception {
        // After the start page, the remaining arguments come in name and value pairs; the "vars"
        // script copies g into widget a.
        emu = new HeadlessEmulator("start", "/t/scripts.xml", "g", "from jad");
    }

    @Before
    public void showScriptsPage() throws Exception {
        emu.open("/t/scripts.xml");
    }

    @Test
    public void theOnLoadScriptRunsWithThePage() throws Exception {
        assertEquals("yes", emu.value("loaded"));
    }

    @Test
    public void functionsLoopBranchReturnAndCompute() throws Exception {
        emu.script("calc");
        // The expected text is the results of "calc" joined by commas in the order it computes
        // them, empty entries included.
        assertEquals("18,127,x12,3,9,16,1,42,t,,t,yesno,2,4,5,tunset", emu.value("out"));
        assertEquals("yes", emu.value("big"));
    }

    @Test
    public void variablesAreWidgetsGlobalsAndTheUrlParameter() throws Exception {
        emu.script("vars");
        assertEquals("from jad", emu.value("a"));
        assertEquals("global", Main.properties.get("made"));
        // b takes "q=1" from the URL parameter, and midc-param must not be left behind in the
        // global properties.
        assertEquals("q=1", emu.value("b"));
        assertNull(Main.properties.get("midc-param"));
    }

    @Test
    public void ifRunsTheScriptOfTheOutcome() throws Exception {
        emu.script("ifs");
        assertEquals("12345", emu.value("log"));
    }

    @Test
    public void pieCommandsChangeValuesFocusAndData() throws Exception {
        emu.script("pie");
        assertEquals("scripts", emu.value("a"));
        assertEquals("scripts and 10", emu.value("b"));
        assertEquals("36", emu.value("n"));
        assertEquals("a+b%26c", emu.value("u"));
        // The date is formatted here, in the local time zone, from one day after the epoch, so the
        // check holds in any zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd h k").format(new Date(86400000L)), emu.value("d"));
        // The document stored under "wrapped" has no trailing newline.
        assertEquals("<data><v n=\"a\">scripts</v><v n=\"n\">36</v></data>",
                new String(Main0.storeGet(ScriptError.getSession(), "wrapped"), "UTF-8"));
        assertEquals("from data", emu.value("values"));
        assertEquals("fired", emu.value("log"));
        // After "pie", "two" is at index 0. "focusFar" moves "far" to index 0 and scrolls "view"
        // down, so its shift becomes greater than 0.
        assertEquals(0, Widget.getIndex(emu.widget("two")));
        emu.script("focusFar");
        assertEquals(0, Widget.getIndex(emu.widget("far")));
        assertTrue(Widget.getShiftY(emu.widget("view")) > 0);
    }

    @Test
    public void missingArgumentsAndUnknownCommandsAreReported() throws Exception {
        assertError("noarg", "url2/var2 required");
        assertError("unknown", "Unknown command frobnicate");
    }

    /**
     * Unlike the other tests' helpers, the dialog text must equal the message exactly. The top
     * context must be the same array afterwards, so the page was neither replaced nor reloaded.
     */
    private static void assertError(String script, String message) throws Exception {
        Object[] shown = Main0.topContext;
        emu.script(script);
        assertEquals(message, emu.dismissError());
        assertSame(shown, Main0.topContext);
    }
}
