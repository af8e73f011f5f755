/*
 * Stand-in for the app's server, which cannot be had. It serves the files of a folder over HTTP on
 * 127.0.0.1 (Java SE com.sun.net.httpserver). A POST answers from the requested file like a GET and
 * keeps the body it received as the file received.xml, so the next page can show what was sent.
 * A request without a cookie gets one (session=N); /redirect/NAME answers 302 to /NAME.
 * Start: java -cp target/midc-stubs.jar stub.Server FOLDER [PORT]
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class Server implements HttpHandler {
    private final File folder;
    private int sessions;
    /** The headers of the last request. */
    public volatile Headers lastHeaders;

    public Server(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = new Server(new File(args[0])).start(args.length > 1 ? Integer.parseInt(args[1]) : 8765);
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + port + "/");
    }

    /** Listens on 127.0.0.1 (port 0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        lastHeaders = exchange.getRequestHeaders();
        String path = exchange.getRequestURI().getPath().substring(1);
        if ("POST".equals(exchange.getRequestMethod())) {
            OutputStream out = new FileOutputStream(new File(folder, "received.xml"));
            out.write(read(exchange.getRequestBody()));
            out.close();
        }
        if (lastHeaders.getFirst("Cookie") == null) {
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + ++sessions + "; Path=/");
        }
        File file = new File(folder, path);
        if (path.startsWith("redirect/")) {
            exchange.getResponseHeaders().add("Location", "http://" + lastHeaders.getFirst("Host") + "/" + path.substring(9));
            exchange.sendResponseHeaders(302, -1);
        } else if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            byte[] body = read(new FileInputStream(file));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int count; (count = in.read(buffer)) != -1;) {
            bytes.write(buffer, 0, count);
        }
        in.close();
        return bytes.toByteArray();
    }
}
