package com.evvera.common.utils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Asks an HTTP server about a URL: its status, headers and whether it can be read from any byte. */
public class HttpProbeUtils {
    private static final HttpClient noRedirectClient = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    /** @return url made absolute when it is protocol-relative ("//host/path") */
    public static String getUrl(String url) {
        return url.startsWith("//") ? "https:" + url : url;
    }

    private static HttpResponse<InputStream> request(HttpClient client, String url, int timeoutMS, String range) throws IOException {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url)).GET();
        if (timeoutMS > 0) {
            builder.timeout(Duration.ofMillis(timeoutMS));
        }
        if (range != null) {
            builder.header("Range", range);
        }
        try {
            HttpResponse<InputStream> response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            response.body().close();
            return response;
        } catch (InterruptedException e) {
            throw new InterruptedIOException("interrupted while requesting " + url);
        } catch (IllegalArgumentException e) {
            throw new IOException("invalid url: " + url, e);
        }
    }

    /** @return true when the server says it serves byte ranges of url */
    public static Boolean isSeekable(HttpClient client, String url, int timeoutMS) throws IOException {
        return "bytes".equalsIgnoreCase(request(client, url, timeoutMS, null).headers().firstValue("Accept-Ranges").orElse(null));
    }

    /** @return true when a request for a byte range of url is answered with that range */
    public static boolean isSeekableByProbe(HttpClient client, String url, int timeoutMS) throws IOException {
        return request(client, url, timeoutMS, "bytes=1-").statusCode() == 206;
    }

    public static String getContentType(HttpClient client, String url) throws IOException {
        return request(client, url, 0, null).headers().firstValue("Content-Type").orElse(null);
    }

    /** @return the values of the named headers of the response to url, for those it has */
    public static Map<String, String> getHeaders(HttpClient client, String url, List<String> names, int timeoutMS) throws IOException {
        HttpResponse<InputStream> response = request(client, url, timeoutMS, null);
        Map<String, String> headers = new HashMap<>();
        for (String name : names) {
            response.headers().firstValue(name).ifPresent(value -> headers.put(name, value));
        }
        return headers;
    }

    public static int getResponseCode(HttpClient client, String url, int timeoutMS, boolean followRedirects) throws IOException {
        return request(followRedirects ? client : noRedirectClient, url, timeoutMS, null).statusCode();
    }
}
