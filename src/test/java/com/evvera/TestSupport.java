/*
 * Test helpers built around the real program. startMain starts Main on a free port, and server()
 * builds its base URL from the static Main instance, so it must follow startMain. get and post
 * send requests with redirects off. LocalHttp serves prepared bytes on loopback for the proxy to
 * fetch and counts hits per path, while LogCounter counts one class's log messages that contain a
 * text. ffmpeg makes test media and fails the test when it exits non-zero.
 */
package com.evvera;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** What the tests share: the server started through Main, a local media server, requests and log counts. */
public final class TestSupport {
    /**
     * Redirects are not followed, so a test sees a 3xx answer itself.
     */
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** Starts the program on a free port, with the youtube-dl folder given. */
    public static Main startMain(File youtubeDlDir) throws Exception {
        int port;
        // Port 0 makes the OS pick an unused port; the socket is closed so that Main can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Main main = new Main(new Options(new String[] {"--port", String.valueOf(port), "--youtube-dl-dir", youtubeDlDir.getPath()}));
        // start returns once Jetty listens; nothing here joins or stops the server.
        main.start();
        return main;
    }

    public static String server() {
        return "http://127.0.0.1:" + Main.getInstance().getOptions().getPort();
    }

    /**
     * Uses form encoding, in which a space becomes '+', not %20.
     */
    public static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    public static HttpResponse<byte[]> get(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray());
    }

    public static HttpResponse<String> post(String url) throws Exception {
        return client.send(HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.noBody()).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    public static String text(HttpResponse<byte[]> response) {
        return new String(response.body(), StandardCharsets.UTF_8);
    }

    /** Runs ffmpeg in dir with the arguments and fails on a non-zero exit. */
    public static void ffmpeg(File dir, String... args) throws Exception {
        // -y lets ffmpeg overwrite outputs and -loglevel error keeps its log short; inheritIO
        // below sends what it prints to the test's output.
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-loglevel", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).directory(dir).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IOException("ffmpeg failed: " + cmd);
        }
    }

    /** A small HTTP server on 127.0.0.1 answering paths with prepared bytes and content types, counting requests. */
    public static final class LocalHttp implements AutoCloseable {
        private final HttpServer server;
        private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        private final Map<String, String> types = new ConcurrentHashMap<>();
        private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();

        public LocalHttp() throws IOException {
            // Port 0 gives an ephemeral port, which url reads back; backlog 0 takes the system
            // default.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String path = exchange.getRequestURI().getPath();
                // Counts each request, including those answered with 404, before the lookup.
                hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
                byte[] body = bodies.get(path);
                if (body == null) {
                    // A length of -1 sends no body at all.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", types.get(path));
                    exchange.sendResponseHeaders(200, body.length);
                    try (OutputStream os = exchange.getResponseBody()) {
                        os.write(body);
                    } catch (IOException ignored) {
                        // the client may read only the headers
                    }
                }
                exchange.close();
            });
            // A cached pool lets requests be served concurrently.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        /**
         * Replaces any earlier content for the path and returns the path's full URL.
         * ConcurrentHashMap rejects null, so neither body nor type may be null.
         */
        public String put(String path, byte[] body, String contentType) {
            bodies.put(path, body);
            types.put(path, contentType);
            return url(path);
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public int hits(String path) {
            // A path that was never requested gives 0 without being added to the map.
            return hits.getOrDefault(path, new AtomicInteger()).get();
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    /** Counts the log records of a class's logger whose message holds a text. */
    public static final class LogCounter extends Handler {
        private final String text;
        private final AtomicInteger count = new AtomicInteger();

        private LogCounter(String text) {
            this.text = text;
        }

        /**
         * Attaches to the logger named after the class, the name the shown classes log under;
         * nothing here removes the counter afterwards.
         */
        public static LogCounter on(Class<?> cls, String text) {
            LogCounter counter = new LogCounter(text);
            Logger.getLogger(cls.getName()).addHandler(counter);
            return counter;
        }

        public int count() {
            return count.get();
        }

        @Override
        public void publish(LogRecord record) {
            // Matches the raw message, before any parameters are filled in, so "listening on port"
            // matches Main's start log.
            if (record.getMessage() != null && record.getMessage().contains(text)) {
                count.incrementAndGet();
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
