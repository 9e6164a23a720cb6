/*
 * Resolves a page URL to a direct media stream URL by running an external extractor process that
 * prints JSON, with a cache of recent results. GET checks the cache by URL, quality and audio-only
 * flag, runs the extractor silently on a miss, and redirects to the stream URL. POST runs the
 * extractor and writes its output straight to the response. runExtractor handles format selection,
 * a watchdog kill, exit-code handling, playlist flattening or expansion and TuneIn stream probing,
 * and fills the shared cache. init must run before any request, because it creates the executor
 * that reads each process's stderr.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.codec.ByteDecoder;
import com.evvera.common.utils.StringUtils;
import com.evvera.common.utils.ExpiringValue;
import com.evvera.common.utils.HttpProbeUtils;
import com.evvera.common.utils.ProcessOutputCollector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.fourthline.cling.model.ModelUtil;

public abstract class ExtractStreamURLServlet extends HttpServlet {

    protected static final Logger log = Logger.getLogger(ExtractStreamURLServlet.class.getName());

    public static final String SERVLET_PATH = "/extractstreamurl";

    public static final String AUDIO_ONLY_PARAM = "audio_only";
    public static final String EXPAND_PLAYLIST_PARAM = "expand_playlist";
    public static final String QUALITY_PARAM = "q";
    public static final String URL_PARAM = "url";

    /**
     * Also sent to the extractor as a socket timeout in whole seconds, and the watchdog adds 5
     * seconds to it.
     */
    public static int DEFAULT_TIMEOUT_MS = 120000;

    /**
     * Single-item results live 60 s; expanded playlist entries are kept five times as long, 300 s.
     */
    private static int CACHE_EXPIRATION_MS = 60000;

    /**
     * Runs one ProcessOutputCollector per extractor process; its result is logged as extractor
     * output when the process fails.
     */
    private ExecutorService _executorService;

    /**
     * Sent as the -f value for YouTube hosts whenever audio_only is set, whatever the quality
     * parameter says.
     */
    private static final String audioOnlyFormatYP = "140";
    /**
     * Maps the q parameter to a slash-separated -f preference list for YouTube hosts; a quality
     * that is absent or unlisted adds no -f at all.
     */
    private static final Map<String, String> qualityToYTParam;
    /**
     * A concurrent map lets runExtractor add entries without the lock that getStreamURL holds
     * while it sweeps out expired ones.
     */
    private final Map<String, ExpiringValue<String>> _streamURLCache = new ConcurrentHashMap<>();

    static {
        qualityToYTParam = new HashMap<>();
        qualityToYTParam.put("1080p60", "22/18/36/94");
        qualityToYTParam.put("720", "22/18/36/94");
        qualityToYTParam.put("360", "18/22/36/94");
        qualityToYTParam.put("240", "36/18/22/94");
    }

    private static String decodeURL(String s) {
        // decodes an encoded (non-http) URL parameter
        return ByteDecoder.decode(org.apache.commons.codec.binary.Base64.decodeBase64(s));
    }

    private static String makeCacheKey(String url, String quality, boolean audio_only) {
        return url + quality + audio_only;
    }

    /**
     * Matches youtu.be exactly and any host ending in youtube.com, such as m.youtube.com or
     * music.youtube.com.
     */
    private static boolean isYoutubeHost(String host) {
        return host != null && (host.equals("youtu.be") || host.endsWith("youtube.com"));
    }

    @Override
    public void init(ServletConfig config) throws ServletException {
        super.init(config);
        _executorService = Executors.newCachedThreadPool(new BasicThreadFactory.Builder().namingPattern("ExtractStreamURLServlet-ProcessErrorStreamReader-%d").build());
    }

    @Override
    public void destroy() {
        _executorService.shutdownNow();
    }

    /**
     * The argument list starts with the media URL followed by extractor options, and
     * ProcessBuilder runs its first element as the program, so the builder returned here decides
     * which executable gets them.
     */
    protected ProcessBuilder createExtractorProcessBuilder(List<String> args) {
        return new ProcessBuilder(args);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = getValidatedURLParameter(req, resp);
        if (url == null) {
            // getValidatedURLParameter has already answered 400.
            return;
        }
        String streamURL = getStreamURL(url, req.getParameter(QUALITY_PARAM), JettyUtils.getBooleanRequestParameter(req, AUDIO_ONLY_PARAM, false));
        // On the Android runtime, a URL that cannot be resolved is redirected to the relay host on
        // port 58052 with the same path and query; getFile() returns the path plus "?query".
        if (streamURL == null && ModelUtil.ANDROID_RUNTIME) {
            streamURL = new URL("https", "stream-relay.example", 58052, new URL(req.getRequestURL() + (req.getQueryString() == null ? "" : "?" + req.getQueryString())).getFile()).toString();
        }
        if (streamURL == null) {
            // no stream URL: a playlist, or an extractor failure that runExtractor answers 503 for
            resp.sendError(503);
            return;
        }
        log.info("redirecting to " + streamURL);
        resp.sendRedirect(streamURL);
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = getValidatedURLParameter(req, resp);
        if (url == null) {
            return;
        }

        // Unlike GET, POST honours expand_playlist and has runExtractor write the JSON, or the
        // playlist URL list, directly to the response.
        runExtractor(resp, url,
                DEFAULT_TIMEOUT_MS,
                req.getParameter(QUALITY_PARAM),
                JettyUtils.getBooleanRequestParameter(req, AUDIO_ONLY_PARAM, false),
                JettyUtils.getBooleanRequestParameter(req, EXPAND_PLAYLIST_PARAM, false)
        );
    }

    protected String getValidatedURLParameter(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String url = req.getParameter(URL_PARAM);
        if (url == null) {
            resp.sendError(400, "Missing url parameter");
            return null;
        }
        // The prefix test also accepts "https"; any other value is taken as Base64 and decoded by
        // decodeURL.
        if (!url.startsWith("http")) {
            url = decodeURL(url);
        }

        try {
            // The URL is built only to validate it; unknown protocols and malformed strings throw
            // MalformedURLException here.
            new URL(url);
        } catch (MalformedURLException e1) {
            log.warning("invalid url parameter: " + url);
            resp.sendError(400, "Invalid url parameter");
            return null;
        }
        log.info(String.format("%s: input URL: %s", req.getRemoteAddr(), url));
        return url;
    }

    private String getStreamURL(String url, String quality, boolean audioOnly) throws IOException {
        // Expired entries are swept on every lookup; ConcurrentHashMap iterators allow removal
        // while iterating, and the lock only keeps two sweeps from running at once.
        synchronized (_streamURLCache) {
            for (Map.Entry<String, ExpiringValue<String>> entry : _streamURLCache.entrySet()) {
                if (entry.getValue().isExpired()) {
                    _streamURLCache.remove(entry.getKey());
                }
            }
        }

        ExpiringValue<String> entry = _streamURLCache.get(makeCacheKey(url, quality, audioOnly));
        if (entry == null) {
            // On a cache miss, a null response makes runExtractor only return the URL, and
            // playlist expansion is off, so a playlist gives null.
            return runExtractor(null, url,
                    DEFAULT_TIMEOUT_MS,
                    quality,
                    audioOnly,
                    false
            );
        }

        log.info("got cache entry for " + url);
        return entry.getValue();
    }

    /**
     * Returns the stream URL, or null for playlists and handled failures. When resp is non-null it
     * also writes either the output or a 503; other failures throw IOException.
     */
    private String runExtractor(HttpServletResponse resp, String url, final int timeout, String quality, boolean audioOnly, boolean expandPlaylist) throws IOException {
        List<String> args = new ArrayList<>();
        args.addAll(Arrays.asList(
                url,
                "--no-cache-dir",
                "-J",
                "--no-check-certificate",
                // socket timeout in seconds
                "--socket-timeout", String.valueOf(timeout / 1000)
                )
        );

        if (!expandPlaylist) {
            // set --flat-playlist: disables extraction of media urls in playlists
            args.add("--flat-playlist");
        }

        // url was validated by the caller, so this constructor does not throw here.
        String host = new URL(url).getHost();
        if (isYoutubeHost(host)) {
            String formatParam = null;
            if (audioOnly) {
                formatParam = audioOnlyFormatYP;
            } else {
                // A null quality is a valid HashMap key lookup and just returns null.
                formatParam = qualityToYTParam.get(quality);
            }

            if (formatParam != null) {
                args.addAll(Arrays.asList(
                        "-f", formatParam)
                );
            }
        }
        ProcessBuilder pb = createExtractorProcessBuilder(args);

        Process process;
        try {
            // If the process cannot start, POST callers get a 503 and GET callers get null, which
            // doGet also turns into a 503.
            process = pb.start();
        } catch (IOException ioe) {
            String msg = String.format("extractor args: %s\nextractor exception: %s\n", StringUtils.join(args, " "), ioe);
            log.warning(msg);
            if (resp != null) {
                resp.sendError(503);
            }
            return null;
        }
        log.info(String.format(Locale.ROOT, "extractor process started, timeout: %d ms: %s", timeout, StringUtils.join(pb.command(), " ")));

        final Process _process = process;
        // stderr is drained on a pool thread while this thread reads stdout, so neither pipe is
        // left unread.
        Future<String> stderrFuture = _executorService.submit(new ProcessOutputCollector(_process));

        // Each call gets its own single-thread scheduler; shutdown() below stops new tasks, but
        // the default policy still runs the already scheduled kill task.
        ScheduledExecutorService watchdogScheduler = Executors.newSingleThreadScheduledExecutor(new BasicThreadFactory.Builder()
                .namingPattern("ExtractStreamURLServlet-KillProcess")
                .build());

        ScheduledFuture future = watchdogScheduler.schedule(new Runnable() {
            @Override
            public void run() {
                    _process.destroy();
                    IOUtils.closeQuietly(_process.getInputStream());
                log.warning("force killed unresponding extractor process");
            }
        }, timeout + 5000, TimeUnit.MILLISECONDS);
        watchdogScheduler.shutdown();

        try {
            ByteArrayOutputStream stdoutOs = new ByteArrayOutputStream();

            // Blocks until the extractor closes stdout, either when it exits or when the watchdog
            // closes the stream.
            IOUtils.copy(process.getInputStream(), stdoutOs);

            int rc = process.waitFor();

            if (rc != 0) {
                String msg = String.format(Locale.ROOT, "extractor error exit code=%d", rc);
                log.warning(msg);

                String extractorOutput = ProcessOutputCollector.getOutput(stderrFuture);
                log.warning(String.format("extractor output: \n\n%s\n", extractorOutput));

                // The retry passes expandPlaylist=false, so there is at most one retry and it uses
                // --flat-playlist.
                if (rc == 1 && expandPlaylist) {
                    log.warning("retrying with --flat-playlist");
                    // retry with only flat playlist
                    return runExtractor(resp, url,
                            timeout,
                            quality,
                            audioOnly,
                            false
                    );
                }

                // exit code 1 throws unless the output shows one of these known errors;
                // known errors and other exit codes return 503
                if (rc == 1) {
                    // If exit code 1 comes with one of these markers in stderr, the request gets a
                    // 503 or null instead of an exception.
                    final String[] errorsToTrash = {
                            "Traceback",
                            "HTTP Error 301: Moved Permanently",
                            "CANNOT LINK EXECUTABLE",
                    };
                    boolean trashOutput = false;
                    if (extractorOutput != null) {
                        for (String s : errorsToTrash) {
                            if (extractorOutput.contains(s)) {
                                trashOutput = true;
                                break;
                            }
                        }
                    }
                    if (!trashOutput) {
                        throw new IOException(msg);
                    }
                }

                if (resp != null) {
                    resp.sendError(503);
                }
                return null;
            }

            log.info("extractor finished");

            // The whole of stdout is parsed as a single UTF-8 JSON document.
            String jsonOutput = stdoutOs.toString("UTF-8");
            String streamURL = null;
            byte[] writeOutput;
            try {
                org.json.JSONObject jsonObject = new org.json.JSONObject(jsonOutput);

                String type = jsonObject.optString("_type", null);

                // In the playlist branch streamURL stays null, so GET callers never redirect for a
                // playlist.
                if ("playlist".equals(type)) {
                    log.info("playlist found: extracting item URLs");
                    org.json.JSONArray urlArray = new org.json.JSONArray();
                    org.json.JSONArray entries = jsonObject.optJSONArray("entries");
                    if (entries != null) {
                        for (int index = 0; index < entries.length(); index++) {
                            org.json.JSONObject jsonEntry = entries.getJSONObject(index);
                            // Expanded entries are cached under their webpage_url for 300 s, so a
                            // later GET for that page redirects without running the extractor; the
                            // raw stdout is written unchanged.
                            if (expandPlaylist) {
                                String title = jsonEntry.optString("title", null);
                                String theUrl = jsonEntry.optString("url", null);
                                if (org.apache.commons.lang3.StringUtils.isEmpty(theUrl)) {
                                    log.warning(String.format("runExtractor: discarding entry with no stream URL in playlist: %s", title));
                                    continue;
                                }

                                String webpageUrl = jsonEntry.optString("webpage_url", null);
                                if (org.apache.commons.lang3.StringUtils.isEmpty(webpageUrl)) {
                                    log.warning(String.format("runExtractor: discarding entry with no webpage_url in playlist: %s", title));
                                    continue;
                                }
                                _streamURLCache.put(makeCacheKey(webpageUrl, quality, audioOnly), new ExpiringValue<>(theUrl, CACHE_EXPIRATION_MS * 5));
                            } else {
                                // Prefers webpage_url and falls back to url; entries whose only
                                // URL equals the input playlist URL are dropped.
                                String theUrl = jsonEntry.optString("webpage_url", null);
                                if (org.apache.commons.lang3.StringUtils.isEmpty(theUrl) || theUrl.equals(url)) {
                                    theUrl = jsonEntry.optString("url", null);
                                    if (org.apache.commons.lang3.StringUtils.isEmpty(theUrl) || theUrl.equals(url)) {
                                        continue;
                                    }
                                }
                                if (!theUrl.startsWith("http")) {
                                    boolean scheme_is_null = false;
                                    try {
                                        // A non-http value that fails URI parsing is dropped; one
                                        // with another scheme is kept as it is.
                                        scheme_is_null = new URI(theUrl).getScheme() == null;
                                    } catch (URISyntaxException use) {
                                        log("discarding malformed URL: " + use);
                                        continue;
                                    }
                                    if (scheme_is_null) {
                                        if (!"Youtube".equals(jsonEntry.optString("ie_key", null))) {
                                            log.warning("skipping playlist entry with no specified URL scheme: " + theUrl);
                                            continue;
                                        }
                                        // entry may be a bare YouTube video id: build the full URL
                                        String youtubeSubDomain = audioOnly ? "music" : "www";
                                        theUrl = String.format("https://%s.youtube.com/watch?v=%s", youtubeSubDomain, theUrl);
                                    }
                                }
                                urlArray.put(theUrl);
                            }
                        }
                    }

                    if (expandPlaylist) {
                        writeOutput = stdoutOs.toByteArray();
                    } else {
                        // Flat playlists are answered with a JSON array of the collected item
                        // URLs.
                        writeOutput = urlArray.toString().getBytes("UTF-8");
                    }
                } else {
                    final String extractor = jsonObject.optString("extractor", null);

                    // Any extractor name beginning with "tunein" gets its url replaced by the best
                    // format that answers HTTP 200, and the rewritten JSON is sent.
                    if (extractor != null && extractor.startsWith("tunein")) {
                        // for TuneIn, select the best reachable stream ourselves
                        streamURL = getTuneInStreamURL(jsonObject);
                        if (streamURL == null) {
                            throw new IOException("stream URL is empty");
                        }
                        jsonObject.put("url", streamURL);
                        writeOutput = jsonObject.toString().getBytes("UTF-8");
                    } else {
                        streamURL = jsonObject.optString("url", null);
                        writeOutput = stdoutOs.toByteArray();
                    }
                    // An empty or missing url throws before anything is cached or written.
                    if (org.apache.commons.lang3.StringUtils.isEmpty(streamURL)) {
                        throw new IOException("stream URL is empty");
                    }
                    // Cached under the input URL with the same key format that getStreamURL looks
                    // up.
                    _streamURLCache.put(makeCacheKey(url, quality, audioOnly), new ExpiringValue<>(streamURL, CACHE_EXPIRATION_MS));
                }
                if (resp != null) {
                    resp.setContentType("text/plain;charset=utf-8");
                    IOUtils.copy(new ByteArrayInputStream(writeOutput), resp.getOutputStream());
                }
            } catch (org.json.JSONException jsonException) {
                // The unparsed output is included in the message for diagnosis.
                throw new IOException("failed to parse JSON: " + jsonOutput, jsonException);
            }

            return streamURL;
        } catch (InterruptedException ignored) {
            throw new IOException("extractor interrupted");
        } finally {
            // Runs on every path: it stops the watchdog and destroys the process, which matters
            // after the exception paths, and closes all three pipes.
            future.cancel(true);

            process.destroy();

            IOUtils.closeQuietly(process.getInputStream());
            IOUtils.closeQuietly(process.getOutputStream());

            IOUtils.closeQuietly(process.getErrorStream());

        }
    }

    private static void logProcessOutput(Future<String> stderrOutputFuture) throws InterruptedException {
        log.warning(String.format("extractor output: \n\n%s\n", ProcessOutputCollector.getOutput(stderrOutputFuture)));
    }

    /**
     * Both url and an integer abr are required; if either is missing, the constructor throws
     * JSONException and getTuneInStreamURL skips that format.
     */
    static class MediaFormat {
        public String url;
        Integer abr;

        public MediaFormat(org.json.JSONObject mediaFormatJsonObj) throws org.json.JSONException {
            url = mediaFormatJsonObj.getString("url");
            abr = mediaFormatJsonObj.getInt("abr");
        }
    }

    private String getTuneInStreamURL(org.json.JSONObject jsonObj) {
        org.json.JSONArray formats = jsonObj.optJSONArray("formats");
        if (formats == null) {
            log.warning("TuneIn: cannot get 'formats' key in json");
            return null;
        }
        List<MediaFormat> mediaFormats = new ArrayList<>();
        for (int i = 0; i < formats.length(); i++) {
            MediaFormat mf;
            try {
                mf = new MediaFormat(formats.getJSONObject(i));
            } catch (org.json.JSONException jsonException) {
                log.warning("TuneIn: skipping media format: " + jsonException);
                continue;
            }
            mediaFormats.add(mf);
        }
        // Sorts by abr in descending order; for example, bitrates 64, 128 and 32 are probed in the
        // order 128, 64, 32.
        Collections.sort(mediaFormats, new Comparator<MediaFormat>() {
            @Override
            public int compare(MediaFormat o1, MediaFormat o2) {
                return -o1.abr.compareTo(o2.abr);
            }
        });

        for (MediaFormat mf : mediaFormats) {
            log.info(String.format(Locale.ROOT, "TuneIn: examining: %s / %d", mf.url, mf.abr));
            int response_code;
            try {
                // Each probe is limited to 5000 ms, so a dead format delays the choice by at most
                // about that long.
                response_code = HttpProbeUtils.getResponseCode(Config.INSTANCE.getHttpClient(), mf.url, 5000, false);
            } catch (IOException ioe) {
                log.warning("TuneIn: failed to get http response code from: " + mf.url);
                continue;
            }
            // The first format that answers exactly 200 wins; other codes and probe failures fall
            // through to the next bitrate.
            if (response_code != 200) {
                continue;
            }
            return mf.url;
        }
        log.warning("TuneIn: no stream with http response 200 found");
        return null;
    }
}
