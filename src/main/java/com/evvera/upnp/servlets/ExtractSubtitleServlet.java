package com.evvera.upnp.servlets;

import com.evvera.common.utils.ah;
import com.evvera.common.utils.m;
import com.evvera.upnp.a.a_2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.c.a.b;
import javax.c.a.c;
import javax.c.a.e;

public class ExtractSubtitleServlet extends b {

    private final static Logger log = Logger.getLogger(ExtractSubtitleServlet.class.getName());

    public static final String SERVLET_PATH = "/extractsub";

    m _urlEncoder;

    public ExtractSubtitleServlet(m urlEncoder) {
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(c req, e resp) throws IOException {

        String url = req.b("url");
        String sIndex = req.b("index");
        Integer index = ah.o(sIndex);
        String plainUrl;

        if (url == null || index == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }
        plainUrl = a_2.c(url);
        plainUrl = Config.INSTANCE.fixNatLoopbackURL(plainUrl, _urlEncoder);

        List<String> args = new ArrayList<>();
        args.addAll(Arrays.asList(
                "ffmpeg",
                "-timeout", ExtractAllSubtitlesServlet.TIMEOUT_MICROSEC,
                "-i", plainUrl,
                "-map", String.format(Locale.ROOT, "0:%d", index),
                "-c:0", "srt",
                "-f", "srt",
                "-")
        );

        log.info("extracting subtitles from: " + plainUrl);

        FFMpegUtils.runFFMPEG(args, resp.c());
    }
}
