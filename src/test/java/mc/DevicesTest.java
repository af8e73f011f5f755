/*
 * Covers the device-facing features of the MIDlet against /t/devices.xml: platform requests, SMS,
 * image thumbnails, file reads, writes and deletes, and the uploader. The emulated memory card is
 * a folder under target/home, filled before the emulator starts. A local HTTP server stores
 * uploads through stub.Server. Its /slow/ context holds each request for 500 ms and records the
 * upload name, so a test can cancel or reorder uploads while one is in flight. The upload URLs and
 * a long text are passed to the MIDlet as JAD properties.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import stub.Server;

/** m20, jpeg thumb, files, uploader, wma; their error paths. */
public class DevicesTest {
    static HeadlessEmulator emu;
    /**
     * Shared by both contexts. lastHeaders holds the headers of the last upload it handled.
     */
    static Server server;
    /**
     * Incremented on the HTTP server's thread and read by waitFor conditions on the test thread,
     * hence volatile.
     */
    static volatile int held; // uploads the slow server has begun to hold
    static final Vector<String> slowNames = new Vector<String>(); // their X-Upload-name
    static final File root = new File("target/home/.microemulator/filesystem/c");
    static final File www = new File("target/test-classes/www");

    @BeforeClass
    public static void start() throws Exception {
        new File(root, "pics").mkdirs();
        new File(root, "photos").mkdirs();
        // Clears photos left by earlier runs (such as MediaTest's snapshot), so p.png is the only
        // photo listed.
        for (File photo : new File(root, "photos").listFiles()) {
            photo.delete();
        }
        File logo = new File("src/main/resources/midc.logo.png");
        Files.copy(logo.toPath(), new File(root, "pics/a.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.copy(logo.toPath(), new File(root, "photos/p.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        // A non-image file next to a.png. The files script lists only one entry, a.png.
        Files.write(new File(root, "pics/b.txt").toPath(), "text".getBytes());
        // The upload targets must exist, since the handler serves them as the reply to each
        // upload.
        Files.write(new File(www, "up.xml").toPath(), "ok".getBytes());
        new File(www, "slow").mkdirs();
        Files.write(new File(www, "slow/up.xml").toPath(), "ok".getBytes());
        server = new Server(www);
        // Port 0 lets the system pick a free port. The real port is read back to build the URLs.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", server);
        http.createContext("/slow/", new HttpHandler() { // the first upload takes a while: time to cancel
            public void handle(HttpExchange exchange) throws java.io.IOException {
                held++;
                slowNames.add(exchange.getRequestHeaders().getFirst("X-Upload-name"));
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                // After the hold, the request is handled like any other, so a held upload still
                // finishes and is recorded.
                server.handle(exchange);
            }
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        // Pairs of key and value become midc-key-N and midc-value-N in the JAD. "long" is a
        // 154-character string of x, used by the SMS parts script.
        emu = new HeadlessEmulator("start", "/t/devices.xml", "up", url + "up.xml", "slow", url + "slow/up.xml", "long",
                new String(new char[154]).replace('\0', 'x'));
    }

    /**
     * Polls until uploader_message starts with the given word, running the page's status script
     * before each read. Times out after HeadlessEmulator's 10 s.
     */
    private static void waitForUpload(final String message) throws Exception {
        emu.waitFor(message, new HeadlessEmulator.Condition() {
            public boolean met() throws Exception {
                emu.script("status");
                return Main.properties.get("uploader_message").toString().startsWith(message);
            }
        });
    }

    @Test
    public void platformRequestsReachTheDevice() throws Exception {
        emu.script("tel");
        emu.script("callReq");
        emu.waitFor("the requests", new HeadlessEmulator.Condition() {
            public boolean met() throws Exception {
                emu.screen();
                // Requests reach the device through the emulator context's platformRequest, which
                // only records them. Two are expected, one per script.
                return emu.platformRequests.size() == 2;
            }
        });
        assertTrue(emu.platformRequests.contains("tel:5551234"));
        assertTrue(emu.platformRequests.contains("http://example.org/"));
    }

    @Test
    public void smsReachTheNetworkAndPartsStopAtTheFirstError() throws Exception {
        // The stub connection keeps every message it sends, so counts before and after a script
        // show how many went out.
        Vector<?> sent = org.microemu.cldc.sms.Connection.sent;
        emu.script("sms");
        // An empty result means the send succeeded.
        assertEquals("", emu.value("res"));
        assertEquals("+4411: hello", sent.lastElement());
        assertTrue(new String(Files.readAllBytes(new File("target/home/.microemulator/sms-outbox.txt").toPath()))
                .endsWith("+4411: hello\n"));
        int before = sent.size();
        emu.script("badSms");
        assertTrue(emu.value("res").startsWith("Failed to send SMS"));
        emu.script("parts"); // parts 1..9 fit in 160 characters, part 10 does not
        assertTrue(emu.value("res").indexOf("longer than 160") > 0);
        // Exactly 9 more messages: sending stops at the first part that is too long, and that part
        // is never sent.
        assertEquals(before + 9, sent.size());
        assertTrue(sent.lastElement().toString().endsWith(" 9/100"));
    }

    @Test
    public void thumbnailsFitTheirBox() throws Exception {
        emu.script("thumb");
        Image thumb = Widget.getImage(emu.widget("pic"));
        assertEquals(16, thumb.getWidth());
        assertEquals(16, thumb.getHeight());
    }

    @Test
    public void filesAreWrittenReadAsSourcesWhenEnabledAndDeleted() throws Exception {
        emu.script("load");
        // Before fileOps enables reads, loading copy.xml from the card fails with an error alert.
        // That alert must be dismissed for later scripts to show.
        assertTrue(emu.dismissError().indexOf("Not found copy.xml") >= 0); // reads not enabled
        emu.script("fileOps");
        File copy = new File(root, "midc/copy.xml");
        assertEquals("<data><v n=\"fromFile\">file</v></data>\n", new String(Files.readAllBytes(copy.toPath())));
        emu.script("load");
        assertEquals("file", emu.value("fromFile"));
        emu.script("drop");
        assertFalse(copy.exists());
    }

    @Test
    public void uploaderListsFoldersFilesAndPhotosAndSendsFiles() throws Exception {
        emu.script("dirs");
        String names = "";
        // Joins the name widgets the dirs script created, one per list child, so the folder can be
        // found wherever it is listed.
        for (int i = 0; i < Widget.childCount(emu.widget("list")); i++) {
            names += emu.value("name_" + i);
        }
        assertTrue(names, names.indexOf("pics/") >= 0);
        emu.script("files");
        assertEquals(1, Widget.childCount(emu.widget("list")));
        assertEquals("a.png", emu.value("name_0"));
        // The thumbnail is set some time after the list is built, so the test polls for it.
        emu.waitFor("the thumbnail", new HeadlessEmulator.Condition() {
            public boolean met() {
                return Widget.getImage(emu.widget("photo_0")) != null;
            }
        });
        assertEquals(16, Widget.getImage(emu.widget("photo_0")).getWidth());
        emu.script("photos");
        assertEquals("p.png", Main.properties.get("photofilename_0"));
        assertEquals("file:///c/photos/p.png", Main.properties.get("photofullfilename_0"));

        emu.script("send");
        waitForUpload("Done");
        // The upload name is the file name without its extension.
        assertEquals("a", server.lastHeaders.getFirst("X-Upload-name"));
        // The server stored the uploaded body as received.xml, so equal lengths show the whole
        // file was sent.
        assertEquals(new File(root, "pics/a.png").length(), new File(www, "received.xml").length());
        assertEquals(String.valueOf(new File(root, "pics/a.png").length()), Main.properties.get("uploader_bytessent"));
    }

    @Test
    public void uploadsFailOnAnUnreachableUrlAndStopWhenCancelled() throws Exception {
        emu.script("down");
        // An upload to an unreachable URL ends with a message starting "Failed".
        waitForUpload("Failed");
        emu.script("cancel"); // clear the queue
        emu.script("two");
        // Cancels only once the slow server holds the first upload, so the cancel hits a transfer
        // in progress.
        emu.waitFor("the first upload at the server", new HeadlessEmulator.Condition() {
            public boolean met() {
                return held > 0;
            }
        });
        emu.script("cancel");
        // The held upload still reaches the server when its 500 ms are up, and the status is read
        // only after that.
        emu.waitFor("the first upload to end", new HeadlessEmulator.Condition() {
            public boolean met() {
                return server.lastHeaders != null && "one".equals(server.lastHeaders.getFirst("X-Upload-name"));
            }
        });
        emu.script("status");
        assertEquals("Cancelled", Main.properties.get("uploader_message"));
        assertEquals("one", server.lastHeaders.getFirst("X-Upload-name"));
        // Cleared so the order of arrival at the slow server can be checked from an empty list.
        slowNames.clear();
        emu.script("third");
        emu.script("two");
        emu.waitFor("the first upload at the server", new HeadlessEmulator.Condition() {
            public boolean met() {
                return slowNames.size() > 0;
            }
        });
        emu.script("restart"); // while the first file is still being sent
        waitForUpload("Done");
        // The third file was queued first and reaches the server first. Restarting while it is
        // being sent leads to one and two arriving after it, each once.
        assertEquals(java.util.Arrays.asList("three", "one", "two"), slowNames);
        emu.script("cancel"); // no "Done" left for the next upload to be mistaken for
    }
}
