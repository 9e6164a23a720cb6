/*
 * Calls FFMpegUtils and FFProbeInfo directly, with Config.INSTANCE built around a plain HttpClient
 * and a local HTTP server holding the media. The tests check parsing of ffprobe text, probe info
 * derived from LPCM content type and length, L16 input arguments, the order of x264 presets, the
 * refusal to probe an unseekable MP4, and the exception for a failing ffmpeg.
 */
package com.evvera.upnp.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvera.TestSupport.LocalHttp;
import com.evvera.upnp.common.FFProbeInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpClient;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules the ffprobe and ffmpeg jobs rest on. */
class FFMpegUtilsTest {
    static LocalHttp http;

    @BeforeAll
    static void start() throws IOException {
        // Config.INSTANCE is static and shared, so it is set before any test fetches from the
        // local server.
        Config.INSTANCE = new Config(HttpClient.newHttpClient(), null, 0);
        http = new LocalHttp();
    }

    @AfterAll
    static void stop() {
        http.close();
    }

    @Test
    void probeTextGivesDurationAndSubtitleStreams() {
        // Only streams of type subtitle are collected, keeping their index, here 1 and 4, and
        // skipping the video stream; duration=12.500000 parses as 12.5.
        FFProbeInfo info = new FFProbeInfo("u", "[STREAM]\nindex=0\ncodec_type=video\n[/STREAM]\n[STREAM]\nindex=1\ncodec_type=subtitle\n"
                + "TAG:language=eng\n[/STREAM]\n[STREAM]\nindex=4\ncodec_type=subtitle\n[/STREAM]\n[FORMAT]\nduration=12.500000\n[/FORMAT]\n", false, false);
        assertEquals(12.5, info.getFormat().duration);
        assertEquals(Arrays.asList(1, 4), Arrays.asList(info.getSubtitleStreams().get(0).index, info.getSubtitleStreams().get(1).index));

        // A duration of N/A gives -1, and with no subtitle stream the list is empty.
        FFProbeInfo live = new FFProbeInfo("u", "[STREAM]\nindex=0\ncodec_type=audio\n[/STREAM]\n[FORMAT]\nduration=N/A\n[/FORMAT]\n", false, false);
        assertEquals(-1, live.getFormat().duration);
        assertTrue(live.getSubtitleStreams().isEmpty());
    }

    @Test
    void lpcmProbeInfoComesFromContentTypeAndLength() throws IOException {
        // 16000 bytes of 16-bit mono at 8000 Hz is 16000 / (8000 × 1 × 2) = 1 second.
        String l16 = http.put("/pcm16", new byte[16000], "audio/L16;rate=8000;channels=1");
        FFProbeInfo info16 = FFMpegUtils.getCachedFFProbeInfo(l16, "L16", false);
        assertEquals(1.0, info16.getFormat().duration, 1e-9);
        // No ffprobe text is produced for LPCM, so the body is null.
        assertNull(info16.getBody());

        // audio/L24 without parameters uses 44100 Hz, 2 channels and 3 bytes per sample, so 44100
        // × 2 × 3 = 264600 bytes is 1 second.
        String l24 = http.put("/pcm24", new byte[44100 * 2 * 3], "audio/L24");
        assertEquals(1.0, FFMpegUtils.getCachedFFProbeInfo(l24, "L24", false).getFormat().duration, 1e-9);
    }

    @Test
    void l16InputArgsComeFromTheMimeTypeWithDefaults() throws IOException {
        assertEquals(Arrays.asList("-f", "s16be", "-ar", "48000", "-ac", "1"),
                FFMpegUtils.getFFmpegL16InputArgs(http.put("/a", new byte[1], "audio/L16;rate=48000;channels=1")));
        // Missing rate and channels default to 44100 and 2; a type other than L16 gives no
        // arguments.
        assertEquals(Arrays.asList("-f", "s16be", "-ar", "44100", "-ac", "2"),
                FFMpegUtils.getFFmpegL16InputArgs(http.put("/b", new byte[1], "audio/L16")));
        assertEquals(Collections.emptyList(), FFMpegUtils.getFFmpegL16InputArgs(http.put("/c", new byte[1], "audio/mpeg")));
    }

    @Test
    void x264PresetsCompareBySpeed() {
        // Presets compare by speed, faster ones first: ultrafast against medium gives -1, and
        // placebo against veryslow gives 1.
        assertEquals(-1, FFMpegUtils.compareX264Presets("ultrafast", "medium"));
        assertEquals(0, FFMpegUtils.compareX264Presets("slow", "slow"));
        assertEquals(1, FFMpegUtils.compareX264Presets("placebo", "veryslow"));
    }

    @Test
    void anUnseekableMp4IsNotProbed() {
        // An MP4 from this server is refused with an IOException saying it was not probed, so the
        // tests need no ffprobe output for it.
        String url = http.put("/movie.mp4", new byte[100], "video/mp4");
        IOException e = assertThrows(IOException.class, () -> FFMpegUtils.getCachedFFProbeInfo(url, "mp4", false));
        assertTrue(e.getMessage().contains("not probing unseekable stream"), e.getMessage());
    }

    @Test
    void aNonZeroFfmpegExitIsAnError() {
        // ffmpeg exits non-zero for a missing input file, and runFFMPEG turns that exit code into
        // FfmpegExecRetCodeException.
        assertThrows(FFMpegUtils.FfmpegExecRetCodeException.class,
                () -> FFMpegUtils.runFFMPEG(Arrays.asList("ffmpeg", "-i", "/nonexistent.mkv"), new ByteArrayOutputStream()));
    }
}
