/*
 * Runs QobuzClient against QobuzApiStandIn, which serves the answers in
 * stubs/qobuz/qobuz-data.json over HTTPS and is reached as the JVM's HTTPS proxy. Setup points the
 * proxy properties at it and trusts its certificate by replacing the default HttpsURLConnection
 * socket factory; teardown clears those properties and puts the saved factory back. Each test logs
 * in through client() and then checks favourites across pages, signed file URLs, stream reports,
 * user error text or the album helpers. Some tests set the proxy port to 1 to force a network
 * failure and restore it in a finally block.
 */
package com.evvera.qobuz;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import qobuz.QobuzApiStandIn;
import retrofit.RetrofitError;

/** QobuzClient against the API stand-in, reached over HTTPS through the JVM's proxy settings, trusting its certificate. */
class QobuzClientTest {
    static QobuzApiStandIn api;
    static String proxyPort;
    /**
     * Read when the class loads, before start() replaces it, so stop() can put the JVM default
     * back.
     */
    static SSLSocketFactory defaultSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the server bind a free port; start() returns the port it bound, which
        // becomes the proxy port.
        api = new QobuzApiStandIn(0, "stubs/qobuz/qobuz-data.json");
        proxyPort = String.valueOf(api.start());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", proxyPort);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(QobuzApiStandIn.KEY_STORE)) {
            trusted.load(in, QobuzApiStandIn.KEY_STORE_PASSWORD.toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers are given, because the client presents no certificate and only needs to
        // trust the server's.
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    @AfterAll
    static void stop() throws Exception {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSocketFactory);
        api.stop();
    }

    /**
     * The password is the user name followed by -pw. The secret is only used to sign later
     * requests, so a wrong secret still logs in and fails at getFileUrl.
     */
    static QobuzClient client(String secret, String user) throws Exception {
        QobuzClient client = new QobuzClient();
        client.setAppId("100000001");
        client.setAppSecret(secret);
        client.login(user, user + "-pw");
        return client;
    }

    @Test
    void loginGivesTheFavouritesOfEveryPage() throws Exception {
        QobuzClient client = client("standin-app-secret", "alice");
        List<String> albums = new ArrayList<>();
        // Three album ids in order show that getFavoriteAlbums joined every page of favourites.
        client.getFavoriteAlbums().forEach(album -> albums.add(album.id));
        assertEquals(Arrays.asList("a1", "a2", "a3"), albums);
        assertEquals(2, client.getFavoriteArtists().size());
        assertEquals("Closing", client.getFavoriteTracks().get(2).title);
        // carol's login throws QobuzNoStreamingRights, so client() never returns for that user.
        assertThrows(QobuzClient.QobuzNoStreamingRights.class, () -> client("standin-app-secret", "carol"));
    }

    @Test
    void fileUrlsAreSignedWithTheAppSecret() throws Exception {
        // With the right secret and the 24/96 FLAC quality, alice gets a full file URL with a bit
        // depth of 24, not a sample.
        QobuzClient.StreamUrl stream = client("standin-app-secret", "alice").getFileUrl("t3", QobuzClient.QUALITY_FLAC_24_96);
        assertTrue(stream.url.startsWith("http://streaming.standin.invalid/file/t3"), stream.url);
        assertEquals(24, stream.bit_depth);
        assertFalse(stream.sample);

        QobuzClient bob = client("standin-app-secret", "bob");
        assertTrue(bob.getFileUrl("t3", QobuzClient.QUALITY_MP3).sample, "not purchased, no mobile streaming: the extract path");
        assertFalse(bob.getFileUrl("t2", QobuzClient.QUALITY_MP3).sample, "purchased: the signed path");
        QobuzClient bobAgain = client("standin-app-secret", "bob");
        // Port 1 makes the proxy unreachable, so bobAgain's first getFileUrl fails with
        // RetrofitError; the finally block restores the port for the next call and for later
        // tests.
        System.setProperty("https.proxyPort", "1");
        try {
            assertThrows(RetrofitError.class, () -> bobAgain.getFileUrl("t2", QobuzClient.QUALITY_MP3));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
        assertFalse(bobAgain.getFileUrl("t2", QobuzClient.QUALITY_MP3).sample, "the purchases are fetched again after a failure");

        // The wrong secret still logs in, but the API refuses the signed request, and
        // extractUserError returns the message from its answer.
        RetrofitError refused = assertThrows(RetrofitError.class, () -> client("wrong-secret", "alice").getFileUrl("t1", QobuzClient.QUALITY_FLAC));
        assertEquals("Invalid Request Signature parameter (request_sig)", QobuzClient.extractUserError(refused));
    }

    @Test
    void streamStartAndEndAreReported() throws Exception {
        assertFalse(client("standin-app-secret", "bob").reportStreamStart("t2", "5", false), "no device id");
        QobuzClient alice = client("standin-app-secret", "alice");
        // alice's end report with no start before it returns false; before is read after that, so
        // events[before] and events[before + 1] are the start and end reported next.
        assertFalse(alice.reportStreamEnd("t1", "6", false, 0));
        int before = api.events.size();
        assertTrue(alice.reportStreamStart("t1", "6", false));
        assertTrue(alice.reportStreamEnd("t1", "6", false, 42));
        JSONObject start = api.events.get(before);
        JSONObject end = api.events.get(before + 1);
        assertEquals("start", start.getString("type"));
        assertTrue(start.getBoolean("purchase"));
        assertEquals("9001", start.getString("device_id"));
        assertEquals(42, end.getInt("duration"));
    }

    @Test
    void userErrorsComeFromTheAnswerOrTheNetwork() throws Exception {
        // An anonymous subclass sets the app id in an instance initializer; no secret is set
        // because only the login is tried, with a wrong password.
        RetrofitError badPassword = assertThrows(RetrofitError.class, () -> new QobuzClient() {
            {
                setAppId("100000001");
            }
        }.login("alice", "nope"));
        assertEquals("Invalid username/email and password combination", QobuzClient.extractUserError(badPassword));

        // With the proxy unreachable there is no API answer to read, so extractUserError gives
        // text starting with Network problem.
        System.setProperty("https.proxyPort", "1");
        try {
            RetrofitError network = assertThrows(RetrofitError.class, () -> client("standin-app-secret", "alice"));
            assertTrue(QobuzClient.extractUserError(network).startsWith("Network problem"), QobuzClient.extractUserError(network));
        } finally {
            System.setProperty("https.proxyPort", proxyPort);
        }
    }

    @Test
    void albumDateAndDescription() {
        // A new album has no released_at, so getDate returns null.
        QobuzClient.QobuzAlbum album = new QobuzClient.QobuzAlbum();
        assertEquals(null, album.getDate());
        album.released_at = "1500000000";
        // simpleDateFormat is a shared static, so its zone is set to UTC; 1500000000 seconds then
        // formats as 2017-07-14 on any machine.
        QobuzClient.QobuzAlbum.simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertEquals("2017-07-14", album.getDate());
        assertEquals(null, album.getAggregatedDescription());

        QobuzClient.QobuzGoodie booklet = new QobuzClient.QobuzGoodie();
        booklet.name = "Booklet";
        booklet.url = "http://g/b.pdf";
        booklet.original_url = "http://g/original.pdf";
        booklet.file_format_id = 21;
        // The goodie with no name does not appear in the result; the named booklet is linked by
        // its original_url, not its url, under the label Digital booklet, followed by the
        // description.
        QobuzClient.QobuzGoodie unnamed = new QobuzClient.QobuzGoodie();
        unnamed.url = "http://g/x";
        album.goodies = Arrays.asList(booklet, unnamed);
        album.description = "Notes.";
        assertEquals("<a href=\"http://g/original.pdf\">Digital booklet</a><br><br>Notes.", album.getAggregatedDescription());
    }
}
