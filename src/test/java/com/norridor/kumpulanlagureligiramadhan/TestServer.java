package com.norridor.kumpulanlagureligiramadhan;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * A loopback HTTP server for the tests: /track.mp3 (audio), /page.html (HTML), /slow.mp3 (a
 * large audio file sent slowly), the files of stubs/web; anything else is 404.
 */
final class TestServer implements AutoCloseable {
    static final byte[] AUDIO = "ID3 test audio bytes".getBytes();

    private final HttpServer server;

    TestServer() throws IOException {
        this(0);
    }

    /** On the port that the playlists' resource URLs name, 18080, or on any free one for 0. */
    TestServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system; port 0 binds any free port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/track.mp3") || path.equals("/page.html")) {
                    byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html");
                    // The content length is the exact body size, so the client reads to the end.
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                } else if (path.equals("/slow.mp3")) {
                    byte[] chunk = new byte[65536];
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // Declares 800 chunks of 65536 bytes, i.e. 52,428,800 bytes, up front.
                    exchange.sendResponseHeaders(200, chunk.length * 800L);
                    for (int i = 0; i < 800; i++) {
                        out.write(chunk);
                        out.flush();
                        // The 5 ms pause after each chunk makes the whole body take at least about
                        // 4 s.
                        Thread.sleep(5);
                    }
                } else if (new java.io.File("stubs/web" + path).isFile()) {
                    byte[] body = java.nio.file.Files.readAllBytes(new java.io.File("stubs/web" + path).toPath());
                    exchange.sendResponseHeaders(200, body.length);
                    out.write(body);
                } else {
                    // A length of -1 sends the 404 with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        // Asks the bound address for its port, so a server built with port 0 reports the port
        // actually chosen.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
