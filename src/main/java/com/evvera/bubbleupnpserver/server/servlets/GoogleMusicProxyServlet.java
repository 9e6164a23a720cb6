/*
 * Proxies Google Music tracks addressed as /<encodedLogin>/<songId>.<ext>. doGet decodes the
 * login, reuses or creates a logged-in session, and resolves the song's stream URL through a
 * 30-second cache. It then forwards the request internally to a proxy path built by proxyHelper,
 * carrying the content type derived from the extension and a useCircularBuffer query flag.
 * Sessions and stream URLs are kept in concurrent maps shared by all requests.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.MessageLogger;
import com.evvera.common.utils.MimeTypeUtils;
import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.UrlUtils;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

public class GoogleMusicProxyServlet extends javax.servlet.http.HttpServlet {
    private static final Logger logger = Logger.getLogger(GoogleMusicProxyServlet.class.getName());

    protected UrlEncoder proxyHelper;

    /**
     * Built once in the constructor and shared by all requests for logins and song URL lookups.
     */
    final com.faceture.google.play.PlayClient playClient;

    public GoogleMusicProxyServlet(UrlEncoder proxyHelper) {
        this.proxyHelper = proxyHelper;
        playClient = new com.faceture.google.play.PlayClientBuilder().build();
    }

    public static String getProxyPrefix() {
        return "/proxy/gmusic";
    }

    /**
     * Sessions are keyed by decoded login and never expire. Stream URLs are keyed by song id and
     * live 30000 ms.
     */
    Map<String, com.faceture.google.play.PlaySession> loggedInClients = new ConcurrentHashMap<String, com.faceture.google.play.PlaySession>();
    Map<String, ExpiringValue<String>> streamUrlCache = new ConcurrentHashMap<String, ExpiringValue<String>>();

    private static String googleMusicMessage(String m) {
        return String.format("Google Music: %s", m);
    }

    @Override
    public void doGet(javax.servlet.http.HttpServletRequest req, final javax.servlet.http.HttpServletResponse resp) throws IOException {
        if (!req.getPathInfo().startsWith("/"))
            JettyUtils.badRequest(req, googleMusicMessage("not starting with /"));

        // Dropping the leading slash lets the split yield exactly two parts: "/abc/123.mp3" gives
        // ["abc", "123.mp3"].
        String pathInfo = req.getPathInfo().substring(1);

        String[] parts = pathInfo.split("/");
        if (parts.length != 2)
            JettyUtils.badRequest(req, googleMusicMessage("bad request path"));

        String encodedId = parts[1];

        // The extension of the last segment selects the Content-Type later passed to the proxy.
        String fileExt = StringUtils.getExtension(encodedId);
        if (fileExt == null)
            JettyUtils.badRequest(req, googleMusicMessage("no extension"));

        String contentType = MimeTypeUtils.getMimeTypeFromExtension(fileExt);
        if (contentType == null)
            JettyUtils.badRequest(req, googleMusicMessage("cannot get mime-type from ext"));

        String login = null;

        // The login is decoded twice: first by proxyHelper, then URL-decoded.
        try {
            String encodedLogin = parts[0];
            String decodedLogin = proxyHelper.decode(encodedLogin);
            login = UrlUtils.decode(decodedLogin);
        } catch (Exception e) {
            JettyUtils.badRequest(req, googleMusicMessage(org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e)));
        }

        com.faceture.google.play.PlaySession loggedInClient;

        try {
            loggedInClient = loginClient(login);
        } catch (URISyntaxException e) {
            JettyUtils.sendInternalError(resp, e);
            return;
        }

        // A failed login is not stored, so the next request tries to log in again.
        if (loggedInClient == null) {
            JettyUtils.sendInternalError(resp, googleMusicMessage("could not login"));
            return;
        }

        // The song id is the last segment without its extension: "123.mp3" gives "123".
        String songId = StringUtils.removeExtension(encodedId); // remove extension

        String streamUrl;
        try {
            streamUrl = getSongPlayUrl(loggedInClient, songId);
        } catch (IOException | URISyntaxException e) {
            JettyUtils.sendInternalError(resp, googleMusicMessage(String.format("failed to get track stream url: %s", org.apache.commons.lang3.exception.ExceptionUtils.getMessage(e))));
            return;
        }

        try {
            // The forward stays inside this server; the encoded proxy path carries the stream URL
            // and content type.
            String proxyUrl = proxyHelper.encode(streamUrl, contentType, true);
            String forwardUrl = String.format("/%s?%s", proxyUrl, "useCircularBuffer");
            req.getRequestDispatcher(forwardUrl).forward(req, resp);
        } catch (Exception e) {
            JettyUtils.sendInternalError(resp, e);
        }
    }

    private String getSongPlayUrl(com.faceture.google.play.PlaySession loggedInClient, String songId) throws IOException, URISyntaxException {
        MessageLogger messages = new MessageLogger();

        ExpiringValue<String> cachedUrl = streamUrlCache.get(songId);

        // Expired entries are replaced only when their song is requested again, and nothing else
        // removes them.
        if (cachedUrl == null || cachedUrl.isExpired()) {
            String songUrl = playClient.getSongPlayUrl(songId, loggedInClient);
            cachedUrl = new ExpiringValue<String>(songUrl, 30000);
            streamUrlCache.put(songId, cachedUrl);
            messages.log(googleMusicMessage("getSongPlayURI"));
        }

        return cachedUrl.getValue();
    }

    private com.faceture.google.play.PlaySession loginClient(String login) throws IOException, URISyntaxException {
        com.faceture.google.play.PlaySession client = loggedInClients.get(login);
        if (client == null) {
            MessageLogger messages = new MessageLogger();

            com.faceture.google.play.LoginResult result = playClient.login(login);
            // Only sessions with SUCCESS status are stored and returned; any other status leaves
            // client null.
            if (result.getStatus() == com.faceture.google.play.LoginStatus.SUCCESS) {
                client = result.getSession();
                loggedInClients.put(login, client);
                messages.log(googleMusicMessage("client login"));
            }
        }

        return client;
    }


    /**
     * Returns false for a null path instead of throwing.
     */
    public static boolean isProxyPath(String pathInfo) {
        return pathInfo != null && pathInfo.startsWith(getProxyPrefix());
    }
}
