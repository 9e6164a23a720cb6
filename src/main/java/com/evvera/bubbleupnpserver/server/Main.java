/*
 * Builds a Jetty server on the options' port when constructed and keeps the newest instance in a
 * static field, which other code reaches through getInstance. start must run before any request is
 * served. It first installs Config.INSTANCE with a new shared HTTP client, which the servlets
 * read, and then mounts the servlets under the context and starts listening. main runs start,
 * blocks in join until the server stops, and then shuts down FFMpegUtils.
 */
package com.evvera.bubbleupnpserver.server;

import com.evvera.bubbleupnpserver.server.servlets.GoogleMusicProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.ImageIoPluginListener;
import com.evvera.bubbleupnpserver.server.servlets.StreamProxyServlet;
import com.evvera.bubbleupnpserver.server.servlets.YoutubeDlExtractStreamURLServlet;
import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.servlets.Config;
import com.evvera.upnp.servlets.ExtractAllSubtitlesServlet;
import com.evvera.upnp.servlets.ExtractStreamURLServlet;
import com.evvera.upnp.servlets.ExtractSubtitleServlet;
import com.evvera.upnp.servlets.FFMpegUtils;
import com.evvera.upnp.servlets.FFProbeServlet;

import java.net.http.HttpClient;
import java.time.Duration;
import java.util.logging.Logger;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** The media server: starts Jetty with the servlets on the port of its options. */
public class Main {
    private static final Logger log = Logger.getLogger(Main.class.getName());

    private static Main instance;

    private final Options options;
    private final Server server;

    public Main(Options options) {
        this.options = options;
        this.server = new Server(options.getPort());
        // Each new Main replaces the static instance, so getInstance returns the last one
        // constructed, even if start has not run yet.
        instance = this;
    }

    public static Main getInstance() {
        return instance;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Reads the client from Config.INSTANCE, which start sets; called before start, it sees
     * whatever Config was installed earlier.
     */
    public HttpClient getHttpClient() {
        return Config.INSTANCE.getHttpClient();
    }

    public void start() throws Exception {
        HttpClient httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
        // Config is replaced before any handler exists, so no servlet can see an older one; its
        // constructor also runs the ffprobe check.
        Config.INSTANCE = new Config(httpClient, options.getFFmpegDir(), options.getPort());
        UrlEncoder urlEncoder = new UrlEncoder();

        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(options.makeContextPath("/"));
        context.addServlet(new ServletHolder(new YoutubeDlExtractStreamURLServlet(options.getYoutubeDlDir())), ExtractStreamURLServlet.SERVLET_PATH);
        context.addServlet(new ServletHolder(new ExtractSubtitleServlet(urlEncoder)), ExtractSubtitleServlet.SERVLET_PATH);
        context.addServlet(new ServletHolder(new ExtractAllSubtitlesServlet(urlEncoder)), ExtractAllSubtitlesServlet.SERVLET_PATH);
        context.addServlet(new ServletHolder(new FFProbeServlet(urlEncoder)), FFProbeServlet.SERVLET_PATH);
        context.addServlet(new ServletHolder(new GoogleMusicProxyServlet(urlEncoder)), GoogleMusicProxyServlet.getProxyPrefix() + "/*");
        // Matches the context-relative paths that UrlEncoder.encode makes, of the form
        // "stream/<token>".
        context.addServlet(new ServletHolder(new StreamProxyServlet(urlEncoder)), "/" + UrlEncoder.STREAM_PATH + "/*");
        context.addEventListener(new ImageIoPluginListener());

        server.setHandler(context);
        // Adds a JVM shutdown hook that stops Jetty, which also lets join in main return.
        server.setStopAtShutdown(true);
        server.start();
        log.info("listening on port " + options.getPort());
    }

    public void stop() throws Exception {
        server.stop();
    }

    public static void main(String[] args) throws Exception {
        Main main = new Main(new Options(args));
        main.start();
        main.server.join();
        FFMpegUtils.shutdown();
    }
}
