/*
 * Before the emulator starts, writes a bundle and three batch files into target/test-classes. It
 * also starts an HttpServer whose /remote.xml records the query of each request. The emulator gets
 * that server as "base" and midc-param "user=7". The tests run store scripts and check the
 * persistent and session stores, a simulated restart, stat records, the three name sources and
 * batch refusals.
 */
package mc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Stat records, the ca stores, the sources; batch format errors. */
public class StoresTest {
    static HeadlessEmulator emu;
    /**
     * Query string of the latest /remote.xml request, checked by the sources test.
     */
    static String query;

    @BeforeClass
    public static void start() throws Exception {
        write("midc.bundle", bundle("/bundled.xml", "<data><v n='fromBundle'>bundle</v></data>"));
        // ok.batch holds two files. many.batch only declares 10001 files and has no entries, so
        // the count alone must be refused. big.batch declares one file of 10485761 bytes (10 MiB
        // plus 1) with no content.
        write("t/ok.batch", batch(2, "b1", "one", "b2", "two"));
        write("t/many.batch", batch(10001));
        write("t/big.batch", batch(1, "big", null));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/remote.xml", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                query = exchange.getRequestURI().getQuery();
                byte[] body = "<data><v n='fromUrl'>url</v></data>".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        emu = new HeadlessEmulator("start", "/t/stores.xml", "base",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/", "midc-param", "user=7");
    }

    private static void write(String name, byte[] bytes) throws Exception {
        OutputStream out = new FileOutputStream("target/test-classes/" + name);
        out.write(bytes);
        out.close();
    }

    /**
     * Layout: int 1, the name as writeUTF, an int length, then the UTF-8 bytes. text.length()
     * counts chars, so it equals the byte count only for ASCII text like the one used here.
     */
    private static byte[] bundle(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(1);
        out.writeUTF(name);
        out.writeInt(text.length());
        out.write(text.getBytes("UTF-8"));
        return bytes.toByteArray();
    }

    // count, then name and content pairs; a null content declares a file over 10 MiB
    private static byte[] batch(int count, String... files) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(count);
        for (int i = 0; i < files.length; i += 2) {
            out.writeUTF(files[i]);
            // As in bundle, the declared length is a char count, which matches the bytes written
            // only for ASCII names and contents.
            out.writeInt(files[i + 1] == null ? 10485761 : files[i + 1].length());
            out.write(files[i + 1] == null ? new byte[0] : files[i + 1].getBytes("UTF-8"));
        }
        return bytes.toByteArray();
    }

    private static String text(Object[] store, String key) throws Exception {
        return new String(Main0.storeGet(store, key), "UTF-8");
    }

    @Test
    public void persistentAndSessionStoresAndARestart() throws Exception {
        // "stores" sets x and y, copies a document into persistent "copied" and leaves b2 but not
        // b1 in the session store.
        emu.script("stores");
        assertEquals("1", emu.value("x"));
        assertEquals("2", emu.value("y"));
        Object[] persistent = ScriptError.getPersistent();
        Object[] session = ScriptError.getSession();
        assertEquals("<data><v n=\"values\">from data</v></data>\n", text(persistent, "copied"));
        assertEquals("two", text(session, "b2"));
        assertFalse(Main0.storeHas(session, "b1"));
        emu.script("clear");
        assertFalse(Main0.storeHas(session, "session"));
        emu.script("stores");
        // Shutdown and startup run back to back on the display thread, as a restart would. The
        // persistent "doc" keeps x and y, while the session loses b2.
        Main.display.callSerially(new Runnable() {
            public void run() {
                ScriptError.forShutdown().run();
                ScriptError.forStartup().run();
            }
        });
        emu.flush();
        assertEquals("<data><v n='x'>1</v>\n<v n='y'>2</v>\n</data>\n", text(ScriptError.getPersistent(), "doc"));
        assertFalse(Main0.storeHas(ScriptError.getSession(), "b2"));
    }

    @Test
    public void statRecordsFillUp() throws Exception {
        // "stats" leaves one record in persistent st0 and sets "full" to "full".
        emu.script("stats");
        assertTrue(text(ScriptError.getPersistent(), "st0").matches("<stat>[0-9]+\\|a\\|b;</stat>\n"));
        assertEquals("full", emu.value("full"));
    }

    @Test
    public void namesAreReadFromStoresBundleAndUrl() throws Exception {
        emu.script("sources");
        assertEquals("store", emu.value("fromStore"));
        assertEquals("bundle", emu.value("fromBundle"));
        assertEquals("url", emu.value("fromUrl"));
        // The midc-param value "user=7" was sent as the query of the URL fetch.
        assertEquals("user=7", query);
    }

    @Test
    public void batchesWithTooManyOrTooBigFilesAreRefused() throws Exception {
        // Both refusal messages must match exactly, with the declared count and size in them.
        emu.script("many");
        assertEquals("Too many files 10001", emu.dismissError());
        emu.script("big");
        assertEquals("Too big file 10485761", emu.dismissError());
    }
}
