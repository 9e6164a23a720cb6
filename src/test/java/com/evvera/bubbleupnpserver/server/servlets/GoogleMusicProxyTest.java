/*
 * Starts the program against a local HTTP server that holds one song, with the gmusic.baseUrl
 * system property pointing the music client at that server, then requests songs under
 * /proxy/gmusic. Each path carries the login as unpadded URL-safe Base64 and a song id whose
 * extension selects the MIME type. The tests check that a song streams with its type, that
 * repeated requests look up its play URL only once, and the status codes for malformed paths, a
 * failed login and a missing base URL.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import static com.evvera.TestSupport.get;
import static com.evvera.TestSupport.server;
import static com.evvera.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.TestSupport;
import com.evvera.TestSupport.LocalHttp;
import com.evvera.TestSupport.LogCounter;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.MessageLogger;

import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Google Music proxy through its stand-in client and the stream proxy. */
class GoogleMusicProxyTest {
    static final byte[] SONG = "ID3 not really an mp3".getBytes(StandardCharsets.UTF_8);
    static Main main;
    static LocalHttp songs;

    @BeforeAll
    static void start() throws Exception {
        songs = new LocalHttp();
        songs.put("/s1", SONG, "application/octet-stream");
        // Points the music client at the local server; badRequestsAreRefused clears it for one
        // request and sets it back in a finally block.
        System.setProperty("gmusic.baseUrl", songs.url(""));
        main = TestSupport.startMain(new java.io.File("."));
    }

    @AfterAll
    static void stop() throws Exception {
        main.stop();
        songs.close();
        System.clearProperty("gmusic.baseUrl");
    }

    static String songPath(String login, String song) {
        // The login is URL-safe Base64 without padding, so characters such as @ stay inside one
        // path segment; an empty login gives an empty segment.
        return server() + "/proxy/gmusic/" + Base64.getUrlEncoder().withoutPadding().encodeToString(login.getBytes(StandardCharsets.UTF_8)) + "/" + song;
    }

    @Test
    void aSongIsStreamedWithItsMimeTypeAndItsUrlIsKept() throws Exception {
        // Counts MessageLogger lines containing getSongPlayURI from this point on, so earlier
        // tests do not add to the count.
        LogCounter serviceCalls = LogCounter.on(MessageLogger.class, "getSongPlayURI");
        for (int i = 0; i < 2; i++) {
            HttpResponse<byte[]> response = get(songPath("user@example.org", "s1.mp3"));
            assertEquals(200, response.statusCode());
            assertEquals("audio/mpeg", response.headers().firstValue("Content-Type").orElse(null));
            assertArrayEquals(SONG, response.body());
        }
        // Both requests reach the song server, but only one play URL lookup was logged, so the
        // second request reused the URL it had kept.
        assertEquals(2, songs.hits("/s1"));
        assertEquals(1, serviceCalls.count());
    }

    @Test
    void badRequestsAreRefused() throws Exception {
        // A path with only one part, a song without an extension and an unknown extension are each
        // refused with 400.
        assertEquals(400, get(server() + "/proxy/gmusic/onlyonepart.mp3").statusCode());
        assertEquals(400, get(songPath("user", "s1")).statusCode());
        assertEquals(400, get(songPath("user", "s1.xyz")).statusCode());

        // An empty login passes the path checks but fails at login, which answers 500 with the
        // reason in the body.
        HttpResponse<byte[]> noLogin = get(songPath("", "s1.mp3"));
        assertEquals(500, noLogin.statusCode());
        assertTrue(text(noLogin).contains("could not login"));

        // s2 has no kept URL, so this request needs the service base URL and fails with 500
        // without it; the property is restored even if the assertion fails.
        System.clearProperty("gmusic.baseUrl");
        try {
            assertEquals(500, get(songPath("user", "s2.mp3")).statusCode());
        } finally {
            System.setProperty("gmusic.baseUrl", songs.url(""));
        }
    }
}
