/*
 * Starts Main with a temporary directory whose youtube-dl program each test replaces, either with
 * a link to /usr/bin/yt-dlp or with a shell script that prints fixed JSON, then calls
 * /extractstreamurl. GET answers with a 302 to the media URL, and POST answers with the
 * extractor's JSON or with a JSON array of playlist entry URLs. Repeated requests are answered
 * from a cache, which the tests observe by counting the servlet's extractor process started log
 * line. Other tests cover the url parameter checks, Base64 urls, playlist entries without a
 * scheme, choosing a TuneIn format, extractor failures and the retry with a flat playlist.
 */
package com.evvera.upnp.servlets;

import static com.evvera.TestSupport.enc;
import static com.evvera.TestSupport.get;
import static com.evvera.TestSupport.post;
import static com.evvera.TestSupport.server;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.TestSupport;
import com.evvera.TestSupport.LocalHttp;
import com.evvera.TestSupport.LogCounter;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.servlets.ExtractStreamUrlServlet;
import com.evvera.common.utils.UrlEncoder;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Stream URL extraction through the program's own wiring, with yt-dlp or a script as the youtube-dl program. */
class ExtractStreamUrlTest {
    /**
     * Shared by all tests as the directory handed to startMain; every test writes its own
     * youtube-dl there before it makes a request.
     */
    @TempDir
    static Path ytdlDir;
    static Main main;
    static LocalHttp http;

    @BeforeAll
    static void start() throws Exception {
        http = new LocalHttp();
        main = TestSupport.startMain(ytdlDir.toFile());
    }

    @AfterAll
    static void stop() throws Exception {
        main.stop();
        http.close();
    }

    static void realExtractor() throws Exception {
        // The old link or script is deleted first, because createSymbolicLink fails when the name
        // already exists.
        Files.deleteIfExists(ytdlDir.resolve("youtube-dl"));
        Files.createSymbolicLink(ytdlDir.resolve("youtube-dl"), Paths.get("/usr/bin/yt-dlp"));
    }

    /** Makes the youtube-dl program a shell script with this body. */
    static void scriptExtractor(String body) throws Exception {
        Path script = ytdlDir.resolve("youtube-dl");
        Files.deleteIfExists(script);
        // The script runs under /bin/sh and sees the extractor's arguments as $*, which the
        // flat-playlist retry test matches on.
        Files.writeString(script, "#!/bin/sh\n" + body + "\n");
        // The program cannot start the script unless it is executable.
        script.toFile().setExecutable(true);
    }

    static String clip(String name) {
        // Serves three bytes as audio/mpeg and returns their URL; the tests use different names,
        // so each URL is new to the extractor cache.
        return http.put("/" + name, new byte[] {1, 2, 3}, "audio/mpeg");
    }

    @Test
    void getRedirectsToTheMediaUrlThenAnswersFromTheCache() throws Exception {
        realExtractor();
        String url = clip("get.mp3");
        // Counting starts here, so one run across the two GETs shows that the second one came from
        // the cache.
        LogCounter runs = LogCounter.on(ExtractStreamURLServlet.class, "extractor process started");
        for (int i = 0; i < 2; i++) {
            HttpResponse<byte[]> response = get(server() + "/extractstreamurl?url=" + enc(url));
            assertEquals(302, response.statusCode());
            assertEquals(url, response.headers().firstValue("Location").orElse(null));
        }
        assertEquals(1, runs.count());
    }

    @Test
    void postAnswersTheExtractorJsonAndPlaylistUrls() throws Exception {
        realExtractor();
        String url = clip("post.mp3");
        HttpResponse<String> single = post(server() + "/extractstreamurl?url=" + enc(url));
        // Spaces are removed and the value is lower-cased, so the check does not depend on how the
        // charset parameter is spelled.
        assertEquals("text/plain;charset=utf-8", single.headers().firstValue("Content-Type").orElse("").replace(" ", "").toLowerCase());
        assertEquals(url, new JSONObject(single.body()).getString("url"));

        String one = clip("one.mp3");
        String two = clip("two.mp3");
        // An RSS feed with two items whose enclosures are one and two; the extractor turns it into
        // a playlist.
        String feed = http.put("/feed.xml", ("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                + "<item><title>One</title><link>" + one + "</link><enclosure url=\"" + one + "\" type=\"audio/mpeg\" length=\"3\"/></item>"
                + "<item><title>Two</title><link>" + two + "</link><enclosure url=\"" + two + "\" type=\"audio/mpeg\" length=\"3\"/></item>"
                + "</channel></rss>").getBytes(StandardCharsets.UTF_8), "application/rss+xml");
        // Without expand_playlist the answer is only the array of entry URLs, in feed order.
        assertEquals(new JSONArray().put(one).put(two).toString(), post(server() + "/extractstreamurl?url=" + enc(feed)).body());

        // With expand_playlist=true the extractor's full JSON comes back, with both entries.
        JSONObject expanded = new JSONObject(post(server() + "/extractstreamurl?url=" + enc(feed) + "&expand_playlist=true").body());
        assertEquals(2, expanded.getJSONArray("entries").length());
        // The playlist requests above cached each entry's URL, so a GET for one redirects without
        // starting the extractor.
        LogCounter runs = LogCounter.on(ExtractStreamURLServlet.class, "extractor process started");
        assertEquals(one, get(server() + "/extractstreamurl?url=" + enc(one)).headers().firstValue("Location").orElse(null));
        assertEquals(0, runs.count());
    }

    @Test
    void theUrlParameterIsCheckedAndMayBeBase64() throws Exception {
        scriptExtractor("echo '{\"url\": \"http://127.0.0.1:1/media.mp3\"}'");
        // The script ignores its arguments, so a 302 shows that the Base64 value was decoded and
        // accepted as a URL rather than refused the way http-nothing is below.
        String encoded = Base64.getEncoder().encodeToString("http://127.0.0.1:1/page64".getBytes(StandardCharsets.UTF_8));
        assertEquals("http://127.0.0.1:1/media.mp3", get(server() + "/extractstreamurl?url=" + enc(encoded)).headers().firstValue("Location").orElse(null));

        HttpResponse<String> missing = post(server() + "/extractstreamurl");
        assertEquals(400, missing.statusCode());
        assertTrue(missing.body().contains("Missing url parameter"));
        // A value that does not form a usable URL is refused with 400 and Invalid url parameter.
        HttpResponse<String> malformed = post(server() + "/extractstreamurl?url=http-nothing");
        assertEquals(400, malformed.statusCode());
        assertTrue(malformed.body().contains("Invalid url parameter"));

        // With the youtube-dl program gone, a request answers 503.
        Files.delete(ytdlDir.resolve("youtube-dl"));
        assertEquals(503, post(server() + "/extractstreamurl?url=" + enc("http://127.0.0.1:1/noprogram")).statusCode());
    }

    @Test
    void playlistEntriesWithNoSchemeAreYoutubeIdsOrSkipped() throws Exception {
        // abc123 with ie_key Youtube becomes a watch URL, xyz with another key is dropped, and the
        // full URL is kept as it is.
        scriptExtractor("echo '{\"_type\": \"playlist\", \"entries\": [{\"url\": \"abc123\", \"ie_key\": \"Youtube\"},"
                + " {\"url\": \"xyz\", \"ie_key\": \"Other\"}, {\"url\": \"http://127.0.0.1:1/c.mp3\"}]}'");
        String list = "http://127.0.0.1:1/list";
        assertEquals("[\"https://music.youtube.com/watch?v=abc123\",\"http://127.0.0.1:1/c.mp3\"]",
                post(server() + "/extractstreamurl?url=" + enc(list) + "&audio_only=true").body());
        assertEquals("[\"https://www.youtube.com/watch?v=abc123\",\"http://127.0.0.1:1/c.mp3\"]",
                post(server() + "/extractstreamurl?url=" + enc(list)).body());
    }

    @Test
    void getOfAPlaylistAnswers503InBothVersions() throws Exception {
        scriptExtractor("echo '{\"_type\": \"playlist\", \"entries\": [{\"url\": \"http://127.0.0.1:1/p.mp3\"}]}'");
        String list = enc("http://127.0.0.1:1/getlist");
        // A GET must redirect to a single media URL, so a playlist result answers 503.
        assertEquals(503, get(server() + "/extractstreamurl?url=" + list).statusCode());

        // the other version of the job, which the program does not register
        Server other = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new ExtractStreamUrlServlet(new UrlEncoder())), "/other");
        other.setHandler(context);
        other.start();
        try {
            // The server was bound to port 0, so the real port is read from its first connector.
            assertEquals(503, get("http://127.0.0.1:" + ((ServerConnector) other.getConnectors()[0]).getLocalPort() + "/other?url=" + list).statusCode());
        } finally {
            other.stop();
        }
    }

    @Test
    void tuneInTakesTheHighestBitrateFormatThatAnswers200() throws Exception {
        String low = clip("low.mp3");
        String mid = clip("mid.mp3");
        // The formats have abr 32, 128 and 64. The 128 one points at /gone.mp3, which the local
        // server never stored, so mid at 64 is the highest that answers 200, even though the
        // top-level url is low.
        scriptExtractor("echo '{\"extractor\": \"tunein:station\", \"url\": \"" + low + "\", \"formats\": [{\"url\": \"" + low + "\", \"abr\": 32},"
                + " {\"url\": \"" + http.url("/gone.mp3") + "\", \"abr\": 128}, {\"url\": \"" + mid + "\", \"abr\": 64}]}'");
        assertEquals(mid, new JSONObject(post(server() + "/extractstreamurl?url=" + enc("http://127.0.0.1:1/station")).body()).getString("url"));
    }

    @Test
    void extractorFailuresAnswer503OrAnError() throws Exception {
        // A Python traceback on stderr with exit code 1 answers 503.
        scriptExtractor("echo 'Traceback (most recent call last):' >&2; exit 1");
        assertEquals(503, post(server() + "/extractstreamurl?url=" + enc("http://127.0.0.1:1/traceback")).statusCode());
        // An ERROR: line on stderr with exit code 1 answers 500 instead.
        scriptExtractor("echo 'ERROR: unsupported URL' >&2; exit 1");
        assertEquals(500, post(server() + "/extractstreamurl?url=" + enc("http://127.0.0.1:1/unsupported")).statusCode());
    }

    @Test
    void anExpandedPlaylistThatFailsIsRetriedFlat() throws Exception {
        // The script prints a playlist only when called with --flat-playlist and exits 1
        // otherwise, so a result shows that the expanded run failed and the flat run was used.
        scriptExtractor("case \"$*\" in *--flat-playlist*) echo '{\"_type\": \"playlist\", \"entries\": [{\"url\": \"http://127.0.0.1:1/f.mp3\"}]}';;"
                + " *) exit 1;; esac");
        assertEquals("[\"http://127.0.0.1:1/f.mp3\"]",
                post(server() + "/extractstreamurl?url=" + enc("http://127.0.0.1:1/retry") + "&expand_playlist=true").body());
    }
}
