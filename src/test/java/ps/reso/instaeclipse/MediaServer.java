/*
 * Starts an HTTP server on a free loopback port when constructed, and publishes its origin through
 * the instaeclipse.mediaOrigin system property until close(). Each path is looked up as a
 * classpath resource under /media, so a missing file gets 404 with an empty body. /error.html is
 * answered from a literal and never read from resources. HEAD requests get the same status and
 * Content-Length as GET would, but no body.
 */
package ps.reso.instaeclipse;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Serves the media under src/test/resources/media on this machine, and points the download
 * engine's local-origin setting at it. /missing answers 404; /error.html is an HTML error page.
 */
public final class MediaServer implements AutoCloseable {

    private final HttpServer server;
    public final String origin;

    public MediaServer() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below to build origin.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            int code = 200;
            if (path.equals("/error.html")) {
                body = "<html><body>Sorry, something went wrong</body></html>".getBytes(StandardCharsets.UTF_8);
            } else {
                try (InputStream in = MediaServer.class.getResourceAsStream("/media" + path)) {
                    body = in == null ? new byte[0] : in.readAllBytes();
                    if (in == null) code = 404;
                }
            }
            if (exchange.getRequestMethod().equals("HEAD")) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                // -1 means no body is sent; Content-Length is set by hand so that a HEAD request
                // still reports the size.
                exchange.sendResponseHeaders(code, -1);
                exchange.close();
                return;
            }
            // A zero-length body must be sent as -1, because 0 would mean chunked transfer of
            // unknown length.
            exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        origin = "http://127.0.0.1:" + server.getAddress().getPort();
        // Set only after start(), so the property never names a server that is not yet listening.
        System.setProperty("instaeclipse.mediaOrigin", origin);
    }

    public String url(String name) {
        return origin + "/" + name;
    }

    @Override
    public void close() {
        System.clearProperty("instaeclipse.mediaOrigin");
        server.stop(0);
    }
}
