/*
 * Extracts one subtitle stream, chosen by index, from a media URL and streams it as SRT. The url
 * parameter is decoded and passed through the NAT-loopback fix, then ffmpeg is run with the same
 * I/O timeout as the all-subtitles servlet. ffmpeg maps input stream 0:index, converts it to SRT
 * and writes to its standard output, which runFFMPEG receives together with the response stream.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ExtractSubtitleServlet extends HttpServlet {

    private final static Logger log = Logger.getLogger(ExtractSubtitleServlet.class.getName());

    public static final String SERVLET_PATH = "/extractsub";

    UrlEncoder _urlEncoder;

    public ExtractSubtitleServlet(UrlEncoder urlEncoder) {
        _urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String url = req.getParameter("url");
        // If index is null, the request gets the same not-found error as a missing url.
        Integer index = StringUtils.parseInteger(req.getParameter("index"));
        String plainUrl;

        if (url == null || index == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }
        // Decoding must come first, because fixNatLoopbackURL works on the plain URL.
        plainUrl = UrlUtils.decode(url);
        plainUrl = Config.INSTANCE.fixNatLoopbackURL(plainUrl, _urlEncoder);

        List<String> args = new ArrayList<>();
        // For example, index=2 gives "-map 0:2", and the output target "-" is ffmpeg's standard
        // output, not a file.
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

        FFMpegUtils.runFFMPEG(args, resp.getOutputStream());
    }
}
