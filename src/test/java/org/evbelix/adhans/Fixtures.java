/*
 * Test helpers: serve starts a loopback HTTP server that answers each mapped path with its bytes,
 * url builds an address to it from the port it bound, and adhan builds an Adhan from an id, an
 * English title, a country and a file path.
 */
package org.evbelix.adhans;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.evbelix.adhans.adhans.Adhan;

/**
 * Test helpers: an HTTP server on this machine and adhans.
 */
public class Fixtures {

    /** Serves each path's bytes on 127.0.0.1; other paths get 404. */
    public static HttpServer serve(Map<String, byte[]> files) throws IOException {
        // Port 0 lets the system pick a free port, so url must read the real port back from the
        // server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends a 404 with no body; a 200 declares the exact byte count before
            // the body is written.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static Adhan adhan(int id, String enTitle, String country, String path) {
        // The other titles are built from the id and the English title; the muadhin and the last
        // flag are fixed.
        return new Adhan(id, "أذان " + id, "Adhan fr " + enTitle, enTitle, "Muadhin", country, path, false);
    }
}
