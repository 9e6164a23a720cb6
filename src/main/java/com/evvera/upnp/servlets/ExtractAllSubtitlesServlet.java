/*
 * Serves every subtitle stream of a media URL as one zip archive. The URL is decoded and passed
 * through the NAT-loopback fix, then cached ffprobe info lists its subtitle streams. A single
 * ffmpeg run converts each stream to SRT in its own temp file. The files are zipped into the
 * response, and all of them are deleted afterwards.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.ZipUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.FFProbeInfo;
import com.evvera.upnp.common.SubtitleStream;
import com.evvera.upnp.common.UrlUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class ExtractAllSubtitlesServlet extends HttpServlet {

    private final static Logger log = Logger.getLogger(ExtractAllSubtitlesServlet.class.getName());

    public static final String SERVLET_PATH = "/extractallsubs";

    /**
     * ffmpeg reads -timeout in microseconds, so 10000000 is a 10 second I/O timeout;
     * ExtractSubtitleServlet uses it too.
     */
    public static final String TIMEOUT_MICROSEC = "10000000";

    UrlEncoder _urlEncoder;

    public ExtractAllSubtitlesServlet(UrlEncoder urlEncoder) {
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        final String url = req.getParameter("url");
        String plainUrl;
        if (url == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }
        // The URL is decoded before the loopback fix, so ffmpeg and ffprobe both get the same
        // plain URL.
        plainUrl = Config.INSTANCE.fixNatLoopbackURL(UrlUtils.decode(url), _urlEncoder);

        List<String> args = new ArrayList<>();
        args.addAll(Arrays.asList(
                "ffmpeg",
                "-timeout", TIMEOUT_MICROSEC,
                "-y",
                "-i", plainUrl)
        );
        FFProbeInfo ffProbeInfo = FFMpegUtils.getCachedFFProbeInfo(plainUrl, null, Config.INSTANCE.getAllowCloudFfprobe());

        List<File> tmpFiles = new ArrayList<>();
        List<String> entryNames = new ArrayList<>();

        try {
            for(SubtitleStream subStream: ffProbeInfo.getSubtitleStreams()) {
                // Temp files are created inside the try, so the finally block deletes any that
                // were made even if a later creation or the ffmpeg run fails.
                File tmpFile = File.createTempFile("bubblesubtitle", null);
                tmpFiles.add(tmpFile);
                // tmpFiles and entryNames grow in step, so position i in both lists refers to the
                // same stream; for example, stream 3 ends up as zip entry "3".
                entryNames.add(String.valueOf(subStream.index));
                // Each stream adds its own -map, codec, format and output path, so one ffmpeg pass
                // writes all the streams, e.g. "-map 0:3 ... /tmp/bubblesubtitleNNN.tmp".
                args.addAll(Arrays.asList(
                        "-map", String.format(Locale.ROOT, "0:%d", subStream.index),
                        "-c:0", "srt",
                        "-f", "srt",
                        tmpFile.getPath())
                );
            }
            log.info("extracting subtitles from: " + plainUrl);

            FFMpegUtils.runFFMPEG(args, resp.getOutputStream());

            resp.setContentType("application/octet-stream");
            resp.setContentLength(-1);
            resp.setHeader("Connection", "close");
            // write the extracted subtitle files as an archive, one entry per stream index
            ZipUtils.writeZip(resp.getOutputStream(), tmpFiles, entryNames);
        } finally {
            for(File tmpFile: tmpFiles) {
                FileUtils.deleteQuietly(tmpFile);
            }
        }
    }
}
