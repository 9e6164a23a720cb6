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

public class ExtractStreamUrlServlet extends javax.c.a.b {
    private static final Logger logger = Logger.getLogger(ExtractStreamUrlServlet.class.getName());

    private static int requestTimeout = 30000;
    private static int cacheTimeout = 60000;

    private ExecutorService executor;

    @Override
    public void init(javax.c.g servletConfig) throws javax.c.m {
        super.init(servletConfig);
        executor = Executors.newCachedThreadPool(new org.a.a.c.b.a_2.a_3().a("ExtractStreamURLServlet-%d").b());
    }

    @Override
    public void destroy() {
        super.destroy();
        executor.shutdown();
    }

    final UrlEncoder proxyHelper;

    public ExtractStreamUrlServlet(UrlEncoder proxyHelper) {
        this.proxyHelper = proxyHelper;
    }

    private boolean redirectToRemoteExtractor(javax.c.a.c req, javax.c.a.e resp) {
        if (getYoutubeDlPath() == null) {
            Options options = Main.getInstance().getOptions();
            String relUrl = String.format("%s%s?%s", "https://media-relay.example:58052", req.y(), req.v());
            String decodeUrl = String.format("%s/%s", options.makeContextPath("/stream"), StreamPaths.build(99));
            String url = proxyHelper.buildUrl(req.n(), req.o(), decodeUrl, relUrl, null, false);
            logger.info("sending redirect to: " + url);
            resp.e(url.toString());
            return true;
        }

        return false;
    }

    @Override
    public void doPost(javax.c.a.c req, javax.c.a.e resp) throws IOException {
        String url = getUrlParameter(req, resp);
        if (url == null)
            return;

        extractStreamUrl(req, resp.c(), url, requestTimeout);
        resp.b("text/" + "plain;charset=utf-8");
    }

    @Override
    public void doGet(javax.c.a.c req, javax.c.a.e resp) throws IOException {
        String url = getUrlParameter(req, resp);
        if (url == null)
            return;

        String streamUrl = getCachedStreamUrl(req, url);
        logger.info("redirecting to " + streamUrl);
        resp.e(streamUrl);
    }

    public static String decodeUrl(String url) {
        byte[] pkt = org.f.b.a.b.a(url);
        return ByteDecoder.decode(pkt);
    }

    String getUrlParameter(javax.c.a.c req, javax.c.a.e resp) {
        String url = req.b("url");
        if (url == null) {
            resp.a(400, "Missing url parameter");
            return null;
        }

        if (!url.startsWith("http")) {
            url = decodeUrl(url);
        }

        try {
            new URL(url); // check valid url
        } catch (MalformedURLException e) {
            logger.warning("invalid url parameter: " + url);
            resp.a(400, "Invalid url parameter");
            return null;
        }

        if (redirectToRemoteExtractor(req, resp))
            return null;

        logger.info(String.format("%s: input URL: %s", req.s(), url));

        return url;
    }

    private String getCachedStreamUrl(javax.c.a.c req, String url) throws IOException {
        synchronized (cache) {
            for (Map.Entry<String, ExpiringValue<String>> entry : cache.entrySet()) {
                if (entry.getValue().isExpired())
                    cache.remove(entry.getKey());
            }
        }

        String quality = req.b("q");
        ExpiringValue<String> val = cache.get(url + quality);
        if (val == null)
            return extractStreamUrl(req, null, url, requestTimeout);

        logger.info("got cache entry for " + url);
        return val.getValue();
    }

    Map<String, ExpiringValue<String>> cache = new ConcurrentHashMap<String, ExpiringValue<String>>();

    static final Map<String, String> formatsByQuality = new HashMap<String, String>();

    static {
        formatsByQuality.put("720", "22/18/36/94");
        formatsByQuality.put("360", "18/22/36/94");
        formatsByQuality.put("240", "36/18/22/94");
    }

    @CalculatedField
    public String getYoutubeDlPath() {
        Options options = Main.getInstance().getOptions();

        File youtubeDl = new File(options.getYoutubeDlDir(), org.f.b.c.b() ? "youtube-dl.exe" : "youtube-dl");

        if (youtubeDl.canExecute()) {
            logger.info("using local youtube-dl for media links extraction: " + youtubeDl.getPath());
            return youtubeDl.getPath();
        }

        return null;
    }

    private String extractStreamUrl(javax.c.a.c req, OutputStream out, String url, int timeout) throws IOException {
        String quality = req.b("q");
        List<String> args = new ArrayList<String>();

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

            ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduledFuture = scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    runningProcess.destroy();
                    org.a.a.b.d.a(runningProcess.getInputStream());
                    logger.warning("force killed unresponding youtube-dl process");
                }
            }, (timeout + 5000), TimeUnit.MILLISECONDS);
            scheduler.shutdown();

            ByteArrayOutputStream out2 = new ByteArrayOutputStream();

            org.f.b.a.c.a(proc.getInputStream(), out2);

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
                org.d.c json = new org.d.c(response);

                String streamUrl;
                byte[] buf;

                if ("playlist".equals(json.j("_type"))) {
                    streamUrl = null;
                    logger.info("playlist found: extracting item URLs");
                    org.d.a_2 urls = new org.d.a_2();
                    org.d.a_2 items = json.i("entries");
                    if (items != null) {
                        for (int i = 0; i < items.a(); i++) {
                            org.d.c item = items.b(i);

                            String newUrl = item.j("webpage_url");
                            if (org.a.a.c.d.a(newUrl) || newUrl.equals(url)) {
                                newUrl = item.j("url");
                                if (org.a.a.c.d.a(newUrl) || newUrl.equals(url))
                                    continue;
                            }

                            if (!newUrl.startsWith("http")) {
                                try {
                                    URI uri = new URI(newUrl);
                                    if (uri.getScheme() == null) {
                                        if (!"Youtube".equals(item.j("ie_key"))) {
                                            logger.warning("skipping playlist entry with no specified URL scheme: " + newUrl);
                                            continue;
                                        }

                                        newUrl = "https://www.youtube.com/watch?v=" + newUrl;
                                    }
                                } catch (URISyntaxException e) {
                                    log("discarding malformed URL: " + e);
                                    continue;
                                }
                            }

                            urls.a(newUrl);
                        }
                    }

                    buf = urls.toString().getBytes("UTF-8");
                } else {
                    String extractorName = json.j("extractor");
                    if (extractorName != null && extractorName.startsWith("tunein")) {
                        streamUrl = selectTuneInStreamUrl(json);
                        if (streamUrl == null) {
                            throw new IOException("stream URL is empty");
                        }

                        json.b("url", streamUrl);
                        buf = json.toString().getBytes("UTF-8");
                    } else {
                        streamUrl = json.j("url");
                        buf = out2.toByteArray();
                    }

                    if (org.a.a.c.d.a(streamUrl)) {
                        throw new IOException("stream URL is empty");
                    }

                    cache.put(url + quality, new ExpiringValue<String>(streamUrl, cacheTimeout));
                }

                if (out != null)
                    org.f.b.a.c.a(new ByteArrayInputStream(buf), out);

                return streamUrl;
            } catch (org.d.b e) {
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
                org.a.a.b.d.a(proc.getInputStream());
                org.a.a.b.d.a(proc.getOutputStream());
                org.a.a.b.d.a(proc.getErrorStream());
            }
        }
    }

    static class StreamFormat {
        public StreamFormat(org.d.c format) throws org.d.b {
            url = format.e("url");
            bitrate = format.h("abr");
        }

        public String url;
        Integer bitrate;
    }

    private String selectTuneInStreamUrl(org.d.c json) {
        org.d.a_2 formats = json.i("formats");
        if (formats == null) {
            logger.warning("TuneIn: cannot get 'formats' key in json");
            return null;
        }

        List<StreamFormat> streamFormats = new ArrayList<StreamFormat>();

        for (int i = 0; i < formats.a(); i++) {
            try {
                org.d.c format = formats.b(i);
                streamFormats.add(new StreamFormat(format));
            } catch (org.d.b e) {
                logger.warning("TuneIn: skipping media format: " + e);
            }
        }

        Collections.sort(streamFormats, new Comparator<StreamFormat>() {
            @Override
            public int compare(StreamFormat lhs, StreamFormat rhs) {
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

    private static void logFutureOutput(Future<String> future) throws InterruptedException {
        logger.warning(String.format("youtube-dl output: \n\n%s\n", ProcessOutputCollector.getOutput(future)));
    }
}
