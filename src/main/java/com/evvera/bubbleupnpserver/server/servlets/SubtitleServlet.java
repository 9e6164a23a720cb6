package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.utils.UrlUtils;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

public class SubtitleServlet extends javax.c.a.b {
    private static final Logger logger = Logger.getLogger(SubtitleServlet.class.getName());

    UrlEncoder proxyHelper;

    public SubtitleServlet(UrlEncoder proxyHelper) {
        this.proxyHelper = proxyHelper;
    }

    @Override
    public void doGet(javax.c.a.c req, javax.c.a.e resp) throws IOException {
        String encodedUrl = req.b("url");
        Integer stream = StringUtils.parseInteger(req.b("index"));
        if (encodedUrl == null || stream == null) {
            JettyUtils.sendNotFoundError(resp, "missing parameter");
            return;
        }

        String url = StreamUrlResolver.resolve(UrlUtils.decode(encodedUrl), proxyHelper);

        List<String> args = new ArrayList<String>();
        args.addAll(Arrays.asList("ffmpeg", "-timeout", "10000000", "-i", url, "-map", String.format(Locale.ROOT, "0:%d", stream), "-c:0", "srt", "-f", "srt", "-"));

        logger.info("extracting subtitles from: " + url);

        FFMpegUtils.runFFMPEG(args, resp.c());
    }
}
