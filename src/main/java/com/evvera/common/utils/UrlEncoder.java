package com.evvera.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;

/** Makes and reads the paths of this server's stream proxy, which carry the URL they stand for. */
public class UrlEncoder {
    public static final String STREAM_PATH = "stream";

    private static String token(String url, String mime, boolean withExtension) {
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
        String ext = mime == null ? null : MimeTypeUtils.getExtensionFromMimeType(mime);
        return withExtension && ext != null ? token + "." + ext : token;
    }

    /** @return the context-relative path of the stream proxy for url */
    public String encode(String url, String mime, boolean withExtension) {
        return STREAM_PATH + "/" + token(url, mime, withExtension);
    }

    public String decode(String token) {
        return new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8);
    }

    /** @return the URL carried by a stream proxy path: its last segment, less its extension, decoded */
    public String decodeStreamPath(String path) {
        return decode(StringUtils.removeExtension(path.substring(path.lastIndexOf('/') + 1)));
    }

    /** @return the absolute URL of path + "/" + the token of url on this server */
    public String buildUrl(String host, int port, String path, String url, String mime, boolean withExtension) {
        return String.format(Locale.ROOT, "http://%s:%d%s/%s", host, port, path, token(url, mime, withExtension));
    }
}
