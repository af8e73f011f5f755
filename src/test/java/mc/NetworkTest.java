/*
 * Serves the files under target/test-classes/www from a JDK HttpServer on a free loopback port.
 * "/" goes to stub.Server and /slow/ goes to the same server after a delay. The server's URL
 * reaches the app as its "base" property. Before each test net.xml is reopened and received.xml
 * deleted, so a test only finds that file if its own request wrote a body. The tests check the
 * page shown, the stack depth, stored replies, request headers, the progress bar and error
 * dialogs.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stub.Server;

/** com send/rsend/ssend/prep with progress, pie asyncLoad, mai statsend; HTTP errors. */
public class NetworkTest {
    static HeadlessEmulator emu;
    static Server server;
    static File folder = new File("target/test-classes/www");

    @BeforeClass
    public static void start() throws Exception {
        server = new Server(folder);
        // /slow/data.xml must exist for the delayed context to serve. REPLACE_EXISTING lets a
        // rerun overwrite the earlier copy.
        new File(folder, "slow").mkdir();
        java.nio.file.Files.copy(new File(folder, "data.xml").toPath(), new File(folder, "slow/data.xml").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port; it is read back below with
        // getAddress().getPort() to build the base URL.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", server);
        http.createContext("/slow/", new HttpHandler() { // holds the reply so the progress can be seen
            public void handle(HttpExchange exchange) throws java.io.IOException {
                try {
                    // An interrupt is swallowed, and the reply is still sent, only sooner.
                    Thread.sleep(700);
                } catch (InterruptedException e) {
                }
                server.handle(exchange);
            }
        });
        http.start();
        emu = new HeadlessEmulator("start", "/t/net.xml", "base", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
    }

    @Before
    public void showNetPage() throws Exception {
        emu.open("/t/net.xml");
        new File(folder, "received.xml").delete();
    }

    @Test
    public void sendPostsAndShowsTheReplyPage() throws Exception {
        // The depth is taken first because "send" must push exactly one page, the reply.
        int depth = Main0.stackSize();
        emu.script("send");
        assertEquals("reply", Main0.pageName(Main0.topContext));
        assertEquals(depth + 1, Main0.stackSize());
        assertEquals("Ann", emu.value("name")); // the server got the wrapped value after its redirect
        // The last request carried the cookie "session=1" and a Midc-Profile header that starts
        // with "176;220;".
        assertEquals("session=1", server.lastHeaders.getFirst("Cookie"));
        assertTrue(server.lastHeaders.getFirst("Midc-Profile").startsWith("176;220;"));

        emu.back();
        // After back, "rsend" shows the reply page without growing the stack, so the depth equals
        // the one recorded at the start.
        emu.script("rsend");
        assertEquals("reply", Main0.pageName(Main0.topContext));
        assertEquals(depth, Main0.stackSize());

        emu.open("/t/net.xml");
        new File(folder, "received.xml").delete();
        // "ssend" keeps net on screen and stores the reply document under "reply" in the session
        // store, with a trailing newline.
        emu.script("ssend");
        assertEquals("net", Main0.pageName(Main0.topContext));
        assertFalse(new File(folder, "received.xml").exists()); // prep dropped the body: a plain GET
        assertEquals("<data><v n=\"got\">served</v></data>\n",
                new String(Main0.storeGet(ScriptError.getSession(), "reply"), "UTF-8"));
    }

    @Test
    public void progressIsShownWhileATransferRuns() throws Exception {
        // The load script "slow" runs on the display thread. The 700 ms hold on /slow/ keeps the
        // transfer open long enough for waitFor to see pixel (170, 218) in labelColor[0]. Once the
        // load has finished, the same pixel is white again.
        Main.display.callSerially(ScriptError.forLoadScript(new Object[] { "slow" }));
        emu.waitFor("the progress bar", new HeadlessEmulator.Condition() {
            public boolean met() {
                BufferedImage screen = (BufferedImage) ((J2SEMutableImage) emu.displayComponent.getDisplayImage()).getImage();
                return (screen.getRGB(170, 218) & 0xFFFFFF) == Main0.labelColor[0];
            }
        });
        assertEquals(0xFFFFFF, emu.screen().getRGB(170, 218) & 0xFFFFFF);
    }

    @Test
    public void asyncLoadMergesTheDataThenRunsTheCallback() throws Exception {
        // The callback runs later, so waitFor polls until log reads "served!". Only then is the
        // merged value "got" checked.
        emu.script("async");
        emu.waitFor("the callback", new HeadlessEmulator.Condition() {
            public boolean met() {
                return "served!".equals(emu.value("log"));
            }
        });
        assertEquals("served", emu.value("got"));
    }

    @Test
    public void statsendPostsEachRecordAndDeletesIt() throws Exception {
        // The posted body must be one stat record (digits, then |a|b;), and the record st0 must be
        // gone from the persistent store afterwards.
        emu.script("stats");
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(folder, "received.xml").toPath()), "UTF-8")
                .matches("<stat>[0-9]+\\|a\\|b;</stat>\n"));
        assertFalse(Main0.storeHas(ScriptError.getPersistent(), "st0"));
    }

    @Test
    public void errorStatusInvalidUrlAndUnreachableHostAreReported() throws Exception {
        assertError("missing", "HTTP 404 - http://127.0.0.1:");
        assertError("invalid", "MalformedURLException");
        assertError("down", "java.net.ConnectException");
    }

    /**
     * The dialog text only has to contain the message and is shown if the assertion fails. The
     * stack depth must be unchanged and net must still be the current page.
     */
    private static void assertError(String script, String message) throws Exception {
        int depth = Main0.stackSize();
        emu.script(script);
        String shown = emu.dismissError();
        assertTrue(shown, shown.indexOf(message) >= 0);
        assertEquals(depth, Main0.stackSize());
        assertEquals("net", Main0.pageName(Main0.currentContext()));
    }
}
