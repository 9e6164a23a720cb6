/*
 * Answers a GET on the stream path by decoding the URL its last segment carries and fetching it
 * with the shared client from Main. It copies the upstream status, a content type and the body to
 * the client. A missing path info, an undecodable token, or a URL that URI.create rejects gets a
 * 404; I/O failures of the fetch propagate out of doGet.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.MimeTypeUtils;
import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.servlets.JettyUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * Streams the URL that the last segment of its path carries: its status and body, with the content type
 * of the segment's extension, or else the URL's own.
 */
public class StreamProxyServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(StreamProxyServlet.class.getName());

    private final UrlEncoder urlEncoder;

    public StreamProxyServlet(UrlEncoder urlEncoder) {
        this.urlEncoder = urlEncoder;
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url;
        try {
            // A null path info throws NullPointerException, and a token that is not base64url
            // throws IllegalArgumentException; both are caught below.
            url = urlEncoder.decodeStreamPath(req.getPathInfo());
        } catch (IllegalArgumentException | NullPointerException e) {
            JettyUtils.sendNotFoundError(resp, "bad stream path");
            return;
        }
        logger.info("streaming " + url);

        HttpResponse<InputStream> response;
        try {
            response = Main.getInstance().getHttpClient().send(HttpRequest.newBuilder(URI.create(url)).GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException e) {
            // Turns the interruption into the IOException that doGet declares.
            throw new InterruptedIOException("interrupted while requesting " + url);
        } catch (IllegalArgumentException e) {
            JettyUtils.sendNotFoundError(resp, "bad stream url");
            return;
        }
        try (InputStream body = response.body()) {
            resp.setStatus(response.statusCode());
            // The extension is taken after the last dot of the whole path info. A path ending in
            // token.flac is served as audio/flac whatever the upstream sends, while no dot or an
            // unmapped extension falls back to the upstream Content-Type.
            String ext = StringUtils.getExtension(req.getPathInfo());
            String contentType = ext == null ? null : MimeTypeUtils.getMimeTypeFromExtension(ext);
            if (contentType == null) {
                contentType = response.headers().firstValue("Content-Type").orElse(null);
            }
            if (contentType != null) {
                resp.setContentType(contentType);
            }
            // Status and type are set before copying, because the first bytes written can commit
            // the response.
            IOUtils.copy(body, resp.getOutputStream());
        }
    }
}
