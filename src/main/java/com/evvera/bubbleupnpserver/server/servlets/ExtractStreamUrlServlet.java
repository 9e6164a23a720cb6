/*
 * Turns a media page URL into a playable stream URL by running a local youtube-dl executable, and
 * answers POST with the JSON it prints and GET with a redirect to the extracted URL. Both verbs
 * first pass through getUrlParameter. It validates or decodes the url parameter and, when no
 * executable youtube-dl is found, redirects the client to a remote extractor instead.
 * extractStreamUrl builds the command line, starts the process under a kill timer, parses its JSON
 * and stores single-item results in a shared expiring cache keyed by input URL plus the q
 * parameter, which GET consults first. Playlists become a JSON array of entry URLs, and TuneIn
 * results are narrowed to the highest-bitrate format that answers HTTP 200.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.HttpProbeUtils;
import com.evvera.common.utils.ProcessOutputCollector;
import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.common.utils.codec.ByteDecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

public class ExtractStreamUrlServlet extends javax.servlet.http.HttpServlet {
    private static final Logger logger = Logger.getLogger(ExtractStreamUrlServlet.class.getName());

    /**
     * In milliseconds: it is passed to youtube-dl as --socket-timeout in seconds (30000 / 1000 =
     * 30), and the kill timer fires at timeout + 5000, so 35000 ms by default.
     */
    private static int requestTimeout = 30000;
    /**
     * Lifetime in milliseconds of each cache entry written by extractStreamUrl.
     */
    private static int cacheTimeout = 60000;

    /**
     * Created in init and used to run one ProcessOutputCollector per youtube-dl process, so the
     * output is available for logging when the exit code is non-zero.
     */
    private ExecutorService executor;

    @Override
    public void init(javax.servlet.ServletConfig servletConfig) throws javax.servlet.ServletException {
        super.init(servletConfig);
        executor = Executors.newCachedThreadPool(new org.apache.commons.lang3.concurrent.BasicThreadFactory.Builder().namingPattern("ExtractStreamURLServlet-%d").build());
    }

    @Override
    public void destroy() {
        super.destroy();
        // shutdown stops the pool from accepting new collectors but lets running ones finish.
        executor.shutdown();
    }

    final UrlEncoder proxyHelper;

    public ExtractStreamUrlServlet(UrlEncoder proxyHelper) {
        this.proxyHelper = proxyHelper;
    }

    /**
     * Used only when getYoutubeDlPath finds no executable. The target is built from a fixed remote
     * base plus this request's URI and query, and the /stream context path plus
     * StreamPaths.build(99) is the decode path. proxyHelper.buildUrl then combines both with this
     * server's name and port. Returning true tells getUrlParameter that the response is already
     * committed.
     */
    private boolean redirectToRemoteExtractor(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws IOException {
        if (getYoutubeDlPath() == null) {
            Options options = Main.getInstance().getOptions();
            String relUrl = String.format("%s%s?%s", "https://media-relay.example:58052", req.getRequestURI(), req.getQueryString());
            String decodeUrl = String.format("%s/%s", options.makeContextPath("/stream"), StreamPaths.build(99));
            String url = proxyHelper.buildUrl(req.getServerName(), req.getServerPort(), decodeUrl, relUrl, null, false);
            logger.info("sending redirect to: " + url);
            resp.sendRedirect(url);
            return true;
        }

        return false;
    }

    @Override
    public void doPost(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws IOException {
        // A null result means an error or a redirect has already been sent, so nothing more may be
        // written.
        String url = getUrlParameter(req, resp);
        if (url == null)
            return;

        // The body is youtube-dl's JSON, the rewritten TuneIn JSON or the playlist URL array, as
        // UTF-8 text.
        resp.setContentType("text/plain;charset=utf-8");
        extractStreamUrl(req, resp.getOutputStream(), url, requestTimeout);
    }

    @Override
    public void doGet(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws IOException {
        String url = getUrlParameter(req, resp);
        if (url == null)
            return;

        // On a cache miss this runs youtube-dl with a null output stream, so only the returned URL
        // is used.
        String streamUrl = getCachedStreamUrl(req, url);
        if (streamUrl == null) {
            // a playlist has no stream URL to redirect to
            resp.sendError(503);
            return;
        }
        logger.info("redirecting to " + streamUrl);
        resp.sendRedirect(streamUrl);
    }

    /**
     * Base64-decodes the parameter and hands the bytes to ByteDecoder.decode to get the URL
     * string.
     */
    public static String decodeUrl(String url) {
        return ByteDecoder.decode(org.apache.commons.codec.binary.Base64.decodeBase64(url));
    }

    /**
     * The order of the checks matters. A missing parameter gives 400, and a value not starting
     * with "http" is treated as encoded and decoded. Any syntax error gives 400. Only after that
     * can the remote redirect happen, so invalid input is rejected even when youtube-dl is absent.
     */
    String getUrlParameter(javax.servlet.http.HttpServletRequest req, javax.servlet.http.HttpServletResponse resp) throws IOException {
        String url = req.getParameter("url");
        if (url == null) {
            resp.sendError(400, "Missing url parameter");
            return null;
        }

        // The prefix test also lets "https" URLs through undecoded.
        if (!url.startsWith("http")) {
            url = decodeUrl(url);
        }

        try {
            new URL(url); // check valid url
        } catch (MalformedURLException e) {
            logger.warning("invalid url parameter: " + url);
            resp.sendError(400, "Invalid url parameter");
            return null;
        }

        if (redirectToRemoteExtractor(req, resp))
            return null;

        logger.info(String.format("%s: input URL: %s", req.getRemoteAddr(), url));

        return url;
    }

    private String getCachedStreamUrl(javax.servlet.http.HttpServletRequest req, String url) throws IOException {
        synchronized (cache) {
            for (Map.Entry<String, ExpiringValue<String>> entry : cache.entrySet()) {
                if (entry.getValue().isExpired())
                    cache.remove(entry.getKey());
            }
        }

        String quality = req.getParameter("q");
        ExpiringValue<String> val = cache.get(url + quality);
        // A miss triggers extraction, which also fills the cache for single items. For a playlist
        // it returns null and nothing is cached.
        if (val == null)
            return extractStreamUrl(req, null, url, requestTimeout);

        logger.info("got cache entry for " + url);
        return val.getValue();
    }

    /**
     * Shared by all requests and written only by extractStreamUrl after a successful single-item
     * extraction.
     */
    Map<String, ExpiringValue<String>> cache = new ConcurrentHashMap<String, ExpiringValue<String>>();

    /**
     * Maps the q parameter to a youtube-dl -f selector. Each value lists the same four format ids
     * in a different order, and youtube-dl takes the first one available among the slash-separated
     * alternatives.
     */
    static final Map<String, String> formatsByQuality = new HashMap<String, String>();

    static {
        formatsByQuality.put("720", "22/18/36/94");
        formatsByQuality.put("360", "18/22/36/94");
        formatsByQuality.put("240", "36/18/22/94");
    }

    /**
     * Returns the path only when the file in the configured directory is executable, with ".exe"
     * appended on Windows. A null result makes requests go to the remote extractor. It is checked
     * on every request and again inside extractStreamUrl.
     */
    @CalculatedField
    public String getYoutubeDlPath() {
        Options options = Main.getInstance().getOptions();

        File youtubeDl = new File(options.getYoutubeDlDir(), org.apache.commons.lang3.SystemUtils.IS_OS_WINDOWS ? "youtube-dl.exe" : "youtube-dl");

        if (youtubeDl.canExecute()) {
            logger.info("using local youtube-dl for media links extraction: " + youtubeDl.getPath());
            return youtubeDl.getPath();
        }

        return null;
    }

    /**
     * Blocks until youtube-dl ends or is killed, and writes to out only when out is non-null. It
     * returns the stream URL, or null for a playlist. Every failure, whether a non-zero exit,
     * unparsable JSON, an empty URL or an interrupt, surfaces as IOException.
     */
    private String extractStreamUrl(javax.servlet.http.HttpServletRequest req, OutputStream out, String url, int timeout) throws IOException {
        String quality = req.getParameter("q");
        List<String> args = new ArrayList<String>();

        // -J prints one JSON document, and --flat-playlist lists playlist entries without
        // resolving each one.
        args.addAll(Arrays.asList(getYoutubeDlPath(), url, "-J", "--flat-playlist", "--no-check-certificate", "--socket-timeout", String.valueOf(timeout / 1000)));

        String host = new URL(url).getHost();
        if (host != null && (host.equals("youtu.be") || host.endsWith("youtube.com"))) {
            String format = formatsByQuality.get(quality);
            if (format != null)
                args.addAll(Arrays.asList("-f", format));
        }

        Process proc = null;
        ScheduledFuture<?> scheduledFuture = null;
        try {
            ProcessBuilder pb = new ProcessBuilder(args);
            proc = pb.start();
            final Process runningProcess = proc;
            logger.info(String.format(Locale.ROOT, "youtube-dl process started, timeout: %d ms: %s", timeout, StringUtils.join(args, " ")));

            Future<String> logFuture = executor.submit(new ProcessOutputCollector(proc));

            // The watchdog is a one-shot task: after timeout + 5000 ms it destroys the process and
            // closes its stdout, which ends the blocking copy below. Calling shutdown right after
            // scheduling still lets the delayed task run, and the thread then exits.
            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduledFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    runningProcess.destroy();
                    org.apache.commons.io.IOUtils.closeQuietly(runningProcess.getInputStream());
                    logger.warning("force killed unresponding youtube-dl process");
                }
            }, (timeout + 5000), TimeUnit.MILLISECONDS);
            scheduler.shutdown();

            ByteArrayOutputStream out2 = new ByteArrayOutputStream();

            // This blocks until stdout reaches end of stream, either when the process exits or
            // when the watchdog closes it.
            org.apache.commons.io.IOUtils.copy(proc.getInputStream(), out2);

            // The collected output is read only on failure, to log why youtube-dl exited non-zero.
            int exitCode = proc.waitFor();
            if (exitCode != 0) {
                String errorMessage = String.format("youtube-dl error exit code=%d", exitCode);
                logger.warning(errorMessage);
                logFutureOutput(logFuture);
                throw new IOException(errorMessage);
            }

            logger.info("youtube-dl finished");

            String response = out2.toString("UTF-8");
            try {
                org.json.JSONObject json = new org.json.JSONObject(response);

                String streamUrl;
                byte[] buf;

                // In playlist mode streamUrl stays null and nothing is cached. The response is a
                // JSON array of entry URLs.
                if ("playlist".equals(json.optString("_type", null))) {
                    streamUrl = null;
                    logger.info("playlist found: extracting item URLs");
                    org.json.JSONArray urls = new org.json.JSONArray();
                    org.json.JSONArray items = json.optJSONArray("entries");
                    if (items != null) {
                        for (int i = 0; i < items.length(); i++) {
                            org.json.JSONObject item = items.getJSONObject(i);

                            // Prefers webpage_url and falls back to url. Entries whose URL is
                            // empty or equal to the input URL are dropped.
                            String newUrl = item.optString("webpage_url", null);
                            if (org.apache.commons.lang3.StringUtils.isEmpty(newUrl) || newUrl.equals(url)) {
                                newUrl = item.optString("url", null);
                                if (org.apache.commons.lang3.StringUtils.isEmpty(newUrl) || newUrl.equals(url))
                                    continue;
                            }

                            if (!newUrl.startsWith("http")) {
                                try {
                                    URI uri = new URI(newUrl);
                                    if (uri.getScheme() == null) {
                                        if (!"Youtube".equals(item.optString("ie_key", null))) {
                                            logger.warning("skipping playlist entry with no specified URL scheme: " + newUrl);
                                            continue;
                                        }

                                        newUrl = "https://www.youtube.com/watch?v=" + newUrl;
                                    }
                                } catch (URISyntaxException e) {
                                    // This goes to the servlet context log, not to the class
                                    // logger.
                                    log("discarding malformed URL: " + e);
                                    continue;
                                }
                            }

                            urls.put(newUrl);
                        }
                    }

                    buf = urls.toString().getBytes("UTF-8");
                } else {
                    // The chosen TuneIn URL is written back into the JSON so that POST clients
                    // receive the probed URL and not youtube-dl's own.
                    String extractorName = json.optString("extractor", null);
                    if (extractorName != null && extractorName.startsWith("tunein")) {
                        streamUrl = selectTuneInStreamUrl(json);
                        if (streamUrl == null) {
                            throw new IOException("stream URL is empty");
                        }

                        json.put("url", streamUrl);
                        buf = json.toString().getBytes("UTF-8");
                    } else {
                        // For other extractors the top-level url is used and youtube-dl's original
                        // bytes are sent unchanged.
                        streamUrl = json.optString("url", null);
                        buf = out2.toByteArray();
                    }

                    if (org.apache.commons.lang3.StringUtils.isEmpty(streamUrl)) {
                        throw new IOException("stream URL is empty");
                    }

                    // Only a non-empty single-item result reaches this line, because empty URLs
                    // threw above.
                    cache.put(url + quality, new ExpiringValue<String>(streamUrl, cacheTimeout));
                }

                if (out != null)
                    org.apache.commons.io.IOUtils.copy(new ByteArrayInputStream(buf), out);

                return streamUrl;
            } catch (org.json.JSONException e) {
                throw new IOException("failed to parse JSON: " + response, e);
            }
        } catch (InterruptedException e) {
            throw new IOException("youtube-dl interrupted");
        } catch (IOException e) {
            logger.warning("exception running youtube-dl: " + e);
            throw e;
        } finally {
            if (scheduledFuture != null)
                scheduledFuture.cancel(true);
            if (proc != null) {
                proc.destroy();
                org.apache.commons.io.IOUtils.closeQuietly(proc.getInputStream());
                org.apache.commons.io.IOUtils.closeQuietly(proc.getOutputStream());
                org.apache.commons.io.IOUtils.closeQuietly(proc.getErrorStream());
            }
        }
    }

    /**
     * Requires both "url" and an integer "abr". If either is missing, getString or getInt throws,
     * and selectTuneInStreamUrl skips that format.
     */
    static class StreamFormat {
        public StreamFormat(org.json.JSONObject format) throws org.json.JSONException {
            url = format.getString("url");
            bitrate = format.getInt("abr");
        }

        public String url;
        Integer bitrate;
    }

    /**
     * Sorts formats by descending bitrate and probes each with a 5000 ms HTTP check, returning the
     * first that answers 200. With abr 128 and 64, the 128 one is probed first, and only if it
     * answers something other than 200 or fails is 64 tried.
     */
    private String selectTuneInStreamUrl(org.json.JSONObject json) {
        org.json.JSONArray formats = json.optJSONArray("formats");
        if (formats == null) {
            logger.warning("TuneIn: cannot get 'formats' key in json");
            return null;
        }

        List<StreamFormat> streamFormats = new ArrayList<StreamFormat>();

        for (int i = 0; i < formats.length(); i++) {
            try {
                org.json.JSONObject format = formats.getJSONObject(i);
                streamFormats.add(new StreamFormat(format));
            } catch (org.json.JSONException e) {
                logger.warning("TuneIn: skipping media format: " + e);
            }
        }

        Collections.sort(streamFormats, new Comparator<StreamFormat>() {
            @Override
            public int compare(StreamFormat lhs, StreamFormat rhs) {
                // Comparing rhs to lhs reverses the natural order, giving the highest bitrate
                // first.
                return rhs.bitrate.compareTo(lhs.bitrate);
            }
        });

        for (StreamFormat format : streamFormats) {
            logger.warning(String.format(Locale.ROOT, "TuneIn: examining: %s / %d", format.url, format.bitrate));
            try {
                if (HttpProbeUtils.getResponseCode(Main.getInstance().getHttpClient(), format.url, 5000, false) != 200)
                    continue;
                return format.url;
            } catch (IOException e) {
                logger.warning("TuneIn: failed to get http response code from: " + format.url);
            }
        }

        logger.warning("TuneIn: no stream with http response 200 found");

        return null;
    }

    /**
     * Blocks until the collector future completes, then logs everything it captured.
     */
    private static void logFutureOutput(Future<String> future) throws InterruptedException {
        logger.warning(String.format("youtube-dl output: \n\n%s\n", ProcessOutputCollector.getOutput(future)));
    }
}
