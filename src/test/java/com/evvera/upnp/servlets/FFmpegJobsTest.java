/*
 * Builds a 20-second mkv with ffmpeg from a test pattern, a sine tone and two SRT files, serves it
 * from a local HTTP server, and starts Main to run the /ffprobe, /extractsub and /extractallsubs
 * endpoints against it. The -map options keep the input order, so the video is stream 0, the audio
 * stream 1, and the subtitles from a.srt and b.srt streams 2 and 3. The tests check probe caching,
 * extracting one subtitle track or all of them, URLs of the program's own stream proxy, missing
 * parameters and a failing ffmpeg.
 */
package com.evvera.upnp.servlets;

import static com.evvera.TestSupport.enc;
import static com.evvera.TestSupport.get;
import static com.evvera.TestSupport.server;
import static com.evvera.TestSupport.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.TestSupport;
import com.evvera.TestSupport.LocalHttp;
import com.evvera.TestSupport.LogCounter;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.UrlEncoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ffprobe and subtitle jobs, through the program's own wiring, on an mkv with two SRT tracks. */
class FFmpegJobsTest {
    @TempDir
    static Path dir;
    static Main main;
    static LocalHttp media;
    static String clipUrl;

    @BeforeAll
    static void start() throws Exception {
        // Each SRT file holds one cue with its own text, so a test can tell which track it
        // received.
        Files.writeString(dir.resolve("a.srt"), "1\n00:00:00,000 --> 00:00:02,000\nHello one\n\n");
        Files.writeString(dir.resolve("b.srt"), "1\n00:00:00,000 --> 00:00:02,000\nHello two\n\n");
        // ffmpeg runs in dir, so a.srt and b.srt resolve there; the four -map options keep every
        // input stream, and the small frame size, frame rate and audio bitrate keep the file
        // small.
        TestSupport.ffmpeg(dir.toFile(), "-f", "lavfi", "-i", "testsrc=size=32x24:rate=2:duration=20", "-f", "lavfi", "-i", "sine=duration=20",
                "-i", "a.srt", "-i", "b.srt", "-map", "0", "-map", "1", "-map", "2", "-map", "3",
                "-c:v", "mpeg4", "-c:a", "aac", "-b:a", "16k", "-c:s", "srt", "clip.mkv");
        media = new LocalHttp();
        // The whole file is kept in memory and served as video/x-matroska; clipUrl is shared by
        // all tests.
        clipUrl = media.put("/clip.mkv", Files.readAllBytes(dir.resolve("clip.mkv")), "video/x-matroska");
        main = TestSupport.startMain(new File("."));
    }

    @AfterAll
    static void stop() throws Exception {
        main.stop();
        media.close();
    }

    @Test
    void ffprobeAnswersProbeTextOnceThenFromCache() throws Exception {
        // Counting starts here: the identical second request must come from the cache, giving the
        // same text and only one ffprobe run.
        LogCounter ffprobeRuns = LogCounter.on(FFMpegUtils.class, "ffprobe process started");
        HttpResponse<byte[]> first = get(server() + "/ffprobe?url=" + enc(clipUrl) + "&ext=mkv");
        assertEquals(200, first.statusCode());
        assertTrue(text(first).contains("[FORMAT]") && text(first).contains("codec_type=subtitle"), text(first));
        HttpResponse<byte[]> second = get(server() + "/ffprobe?url=" + enc(clipUrl) + "&ext=mkv");
        assertEquals(text(first), text(second));
        assertEquals(1, ffprobeRuns.count());

        // Without url the endpoint answers 404 and says a parameter is missing.
        HttpResponse<byte[]> missing = get(server() + "/ffprobe");
        assertEquals(404, missing.statusCode());
        assertTrue(text(missing).contains("missing parameter"));
    }

    @Test
    void extractSubAnswersOneTrackAsSrt() throws Exception {
        // Index 3 is the second subtitle stream, made from b.srt.
        HttpResponse<byte[]> track = get(server() + "/extractsub?url=" + enc(clipUrl) + "&index=3");
        assertEquals(200, track.statusCode());
        assertTrue(text(track).contains(" --> ") && text(track).contains("Hello two"), text(track));

        HttpResponse<byte[]> missing = get(server() + "/extractsub?url=" + enc(clipUrl));
        assertEquals(404, missing.statusCode());
        assertTrue(text(missing).contains("missing parameter"));
    }

    @Test
    void extractAllSubsAnswersAZipWithAnEntryPerSubtitleStream() throws Exception {
        HttpResponse<byte[]> zip = get(server() + "/extractallsubs?url=" + enc(clipUrl));
        assertEquals(200, zip.statusCode());
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body()))) {
            // Entries are named by stream index, so the two SRT tracks appear as 2 and 3.
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                entries.put(entry.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(2, entries.size(), entries.toString());
        assertTrue(entries.get("2").contains("Hello one"), entries.toString());
        assertTrue(entries.get("3").contains("Hello two"), entries.toString());
    }

    @Test
    void aUrlOfTheOwnStreamProxyIsTurnedBackIntoTheUrlItCarries() throws Exception {
        // Builds a URL of the program's own stream proxy that carries clipUrl; counting media hits
        // before the request shows the job fetched the carried URL from the media server.
        String proxyUrl = server() + "/" + new UrlEncoder().encode(clipUrl, "video/x-matroska", true);
        int before = media.hits("/clip.mkv");
        HttpResponse<byte[]> track = get(server() + "/extractsub?url=" + enc(proxyUrl) + "&index=2");
        assertTrue(text(track).contains("Hello one"), text(track));
        assertTrue(media.hits("/clip.mkv") > before);
    }

    @Test
    void anFfmpegFailureIsAnError() throws Exception {
        // /none.mkv is not served, so ffmpeg fails on its input and the endpoint answers 500.
        assertEquals(500, get(server() + "/extractsub?url=" + enc(media.url("/none.mkv")) + "&index=0").statusCode());
    }
}
