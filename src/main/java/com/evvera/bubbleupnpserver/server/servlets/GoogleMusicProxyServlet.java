package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.MessageLogger;
import com.evvera.common.utils.MimeTypeUtils;
import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.utils.UrlUtils;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class GoogleMusicProxyServlet extends javax.c.a.b {
    private static final Logger logger = Logger.getLogger(GoogleMusicProxyServlet.class.getName());

    protected UrlEncoder proxyHelper;

    final com.faceture.google.play.e playClient;

    public GoogleMusicProxyServlet(UrlEncoder proxyHelper) {
        this.proxyHelper = proxyHelper;
        playClient = new com.faceture.google.play.f().a();
    }

    public static String getProxyPrefix() {
        return "/proxy/gmusic";
    }

    Map<String, com.faceture.google.play.g> loggedInClients = new ConcurrentHashMap<String, com.faceture.google.play.g>();
    Map<String, ExpiringValue<String>> streamUrlCache = new ConcurrentHashMap<String, ExpiringValue<String>>();

    private static String googleMusicMessage(String m) {
        return String.format("Google Music: %s", m);
    }

    @Override
    public void doGet(javax.c.a.c req, final javax.c.a.e resp) throws IOException {
        if (!req.t().startsWith("/"))
            JettyUtils.badRequest(req, googleMusicMessage("not starting with /"));

        String pathInfo = req.t().substring(1);

        String[] parts = pathInfo.split("/");
        if (parts.length != 2)
            JettyUtils.badRequest(req, googleMusicMessage("bad request path"));

        String encodedId = parts[1];

        String fileExt = StringUtils.getExtension(encodedId);
        if (fileExt == null)
            JettyUtils.badRequest(req, googleMusicMessage("no extension"));

        String contentType = MimeTypeUtils.getMimeTypeFromExtension(fileExt);
        if (contentType == null)
            JettyUtils.badRequest(req, googleMusicMessage("cannot get mime-type from ext"));

        String login = null;

        try {
            String encodedLogin = parts[0];
            String decodedLogin = proxyHelper.decode(encodedLogin);
            login = UrlUtils.decode(decodedLogin);
        } catch (Exception e) {
            JettyUtils.badRequest(req, googleMusicMessage(org.f.b.a_2.e(e)));
        }

        com.faceture.google.play.g loggedInClient;

        try {
            loggedInClient = loginClient(login);
        } catch (URISyntaxException e) {
            JettyUtils.sendInternalError(resp, e);
            return;
        }

        if (loggedInClient == null) {
            JettyUtils.sendInternalError(resp, googleMusicMessage("could not login"));
            return;
        }

        String songId = StringUtils.removeExtension(encodedId); // remove extension

        String streamUrl;
        try {
            streamUrl = getSongPlayUrl(loggedInClient, songId);
        } catch (IOException | URISyntaxException e) {
            JettyUtils.sendInternalError(resp, googleMusicMessage(String.format("failed to get track stream url: %s", org.f.b.a_2.e(e))));
            return;
        }

        try {
            String proxyUrl = proxyHelper.encode(streamUrl, contentType, true);
            String forwardUrl = String.format("/%s?%s", proxyUrl, "useCircularBuffer");
            req.c(forwardUrl).a(req, resp);
        } catch (Exception e) {
            JettyUtils.sendInternalError(resp, e);
        }
    }

    private String getSongPlayUrl(com.faceture.google.play.g loggedInClient, String songId) throws IOException, URISyntaxException {
        MessageLogger messages = new MessageLogger();

        ExpiringValue<String> cachedUrl = streamUrlCache.get(songId);

        if (cachedUrl == null || cachedUrl.isExpired()) {
            String songUrl = playClient.a(songId, loggedInClient);
            cachedUrl = new ExpiringValue<String>(songUrl, 30000);
            streamUrlCache.put(songId, cachedUrl);
            messages.log(googleMusicMessage("getSongPlayURI"));
        }

        return cachedUrl.getValue();
    }

    private com.faceture.google.play.g loginClient(String login) throws IOException, URISyntaxException {
        com.faceture.google.play.g client = loggedInClients.get(login);
        if (client == null) {
            MessageLogger messages = new MessageLogger();

            com.faceture.google.play.b result = playClient.a(login);
            if (result.a() == com.faceture.google.play.d.SUCCESS) {
                client = result.b();
                loggedInClients.put(login, client);
                messages.log(googleMusicMessage("client login"));
            }
        }

        return client;
    }


    public static boolean isProxyPath(String pathInfo) {
        return pathInfo != null && pathInfo.startsWith(getProxyPrefix());
    }
}
