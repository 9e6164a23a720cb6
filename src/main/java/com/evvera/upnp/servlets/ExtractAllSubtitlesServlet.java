package com.evvera.upnp.servlets;

import com.evvera.common.utils.aj;
import com.evvera.common.utils.m;
import com.evvera.upnp.a.a_2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.c.a.b;
import javax.c.a.c;
import javax.c.a.e;

import org.a.a.b.b_2;

public class ExtractAllSubtitlesServlet extends b {

    private final static Logger log = Logger.getLogger(ExtractAllSubtitlesServlet.class.getName());

    public static final String SERVLET_PATH = "/extractallsubs";

    public static final String TIMEOUT_MICROSEC = "10000000";

    m _urlEncoder;

    public ExtractAllSubtitlesServlet(m urlEncoder) {
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(c req, e resp) throws IOException {
        final String p = req.b("url");
        String plainUrl;
        if (p == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }
        plainUrl = Config.INSTANCE.fixNatLoopbackURL(a_2.c(p), _urlEncoder);

        List<String> args = new ArrayList<>();
        args.addAll(Arrays.asList(
                "ffmpeg",
                "-timeout", TIMEOUT_MICROSEC,
                "-y",
                "-i", plainUrl)
        );
        com.evvera.upnp.a.c ffProbeInfo = FFMpegUtils.getCachedFFProbeInfo(plainUrl, null, JettyUtils.getHttpHeadersParam(req), Config.INSTANCE.getAllowCloudFfprobe());

        List<File> tmpFiles = new ArrayList<>();
        List<String> entryNames = new ArrayList<>();

        try {
            for(com.evvera.upnp.a.e subStream: ffProbeInfo.h()) {
                File tmpFile = File.createTempFile("bubblesubtitle", null);
                tmpFiles.add(tmpFile);
                entryNames.add(String.valueOf(subStream.a));
                args.addAll(Arrays.asList(
                        "-map", String.format(Locale.ROOT, "0:%d", subStream.a),
                        "-c:0", "srt",
                        "-f", "srt",
                        tmpFile.getPath())
                );
            }
            log.info("extracting subtitles from: " + plainUrl);

            FFMpegUtils.runFFMPEG(args, resp.c());

            resp.b("application/octet-stream");
            resp.a(-1);
            resp.a("Connection", "close");
            // write the extracted subtitle files as an archive, one entry per stream index
            aj.a(resp.c(), tmpFiles, entryNames);
        } finally {
            for(File tmpFile: tmpFiles) {
                b_2.b(tmpFile);
            }
        }
    }
}
