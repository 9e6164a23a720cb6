/*
 * Extracts one subtitle stream from a media URL as SRT. The URL-decoded url and the numeric index
 * parameters select the source and stream, ffmpeg converts it, and its output goes straight to the
 * HTTP response.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.UrlUtils;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.ExtractAllSubtitlesServlet;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class SubtitleServlet extends javax.servlet.http.HttpServlet {
    private static final Logger logger = Logger.getLogger(SubtitleServlet.class.getName());

    UrlEncoder proxyHelper;

    public SubtitleServlet(UrlEncoder proxyHelper) {
        this.proxyHelper = proxyHelper;
    }

    @Override
    public void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws IOException {
        String encodedUrl = req.getParameter("url");
        // Either parameter being absent gives a not-found response before ffmpeg is started.
        Integer stream = StringUtils.parseInteger(req.getParameter("index"));
        if (encodedUrl == null || stream == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }

        // The URL is decoded first, then passed through fixNatLoopbackURL with the proxy helper.
        String url = Config.INSTANCE.fixNatLoopbackURL(UrlUtils.decode(encodedUrl), proxyHelper);

        List<String> args = new ArrayList<String>();
        // -map 0:N picks stream N of the single input, so index 2 gives "0:2". -c:0 srt and -f srt
        // make SRT output, and "-" sends it to stdout. The timeout value is shared with
        // ExtractAllSubtitlesServlet.
        args.addAll(Arrays.asList("ffmpeg", "-timeout", ExtractAllSubtitlesServlet.TIMEOUT_MICROSEC, "-i", url, "-map", String.format(Locale.ROOT, "0:%d", stream), "-c:0", "srt", "-f", "srt", "-"));

        logger.info("extracting subtitles from: " + url);

        // runFFMPEG runs the command and writes its output to the response stream.
        FFMpegUtils.runFFMPEG(args, resp.getOutputStream());
    }
}
