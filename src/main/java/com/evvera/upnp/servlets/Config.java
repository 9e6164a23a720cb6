/*
 * Holds the settings that the servlets read through the static INSTANCE, which Main.start replaces
 * with one built from the shared HTTP client, the ffmpeg folder and the port. Its constructor
 * blocks while it runs ffprobe -version to set the FFPROBE_FOUND capability flag.
 * fixNatLoopbackURL turns a URL of this server's own stream proxy into the URL it carries. The
 * cloud probe is off: its method only logs and returns null.
 */
package com.evvera.upnp.servlets;

import com.evvera.common.utils.UrlEncoder;
import com.evvera.upnp.common.FFProbeInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.util.logging.Level;
import java.util.logging.Logger;

/** The settings the servlets run with, set by the program at start. */
public class Config {
    private static final Logger log = Logger.getLogger(Config.class.getName());

    public static Config INSTANCE;

    private static final int FFPROBE_TIMEOUT_SEC = 30;

    private final HttpClient httpClient;
    private final File ffmpegDir;
    private final int port;
    private final int ffmpegCapabilities;

    public Config(HttpClient httpClient, File ffmpegDir, int port) {
        this.httpClient = httpClient;
        this.ffmpegDir = ffmpegDir;
        this.port = port;
        // Exit status 0 sets the flag to 1, and any failure leaves 0; it can be tested with
        // FlagSetUtils.isSet.
        this.ffmpegCapabilities = canRun("ffprobe") ? FFMPEGCapabilities.FFPROBE_FOUND : 0;
    }

    private boolean canRun(String program) {
        try {
            // With no folder, the bare name is looked up on the PATH. Output is merged with stderr
            // and sent to the discard redirect, so the child has no pipe to fill.
            Process p = new ProcessBuilder(ffmpegDir == null ? program : new File(ffmpegDir, program).getPath(), "-version")
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return p.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            log.warning(String.format("cannot run %s: %s", program, e));
            return false;
        }
    }

    public HttpClient getHttpClient() {
        return httpClient;
    }

    public File getFFmpegDir() {
        return ffmpegDir;
    }

    public int getFFprobeTimeoutSec() {
        return FFPROBE_TIMEOUT_SEC;
    }

    public int getFFMPEGCapabilities() {
        return ffmpegCapabilities;
    }

    public boolean isVerboseFFMpegRun() {
        return log.isLoggable(Level.FINE);
    }

    public boolean getAllowCloudFfprobe() {
        return false;
    }

    public FFProbeInfo getFFProbeInfoCloud(String uri, String extension, int timeoutMS) {
        log.warning("this server has no cloud ffprobe service: cannot probe " + uri);
        return null;
    }

    /** @return the URL carried by a URL of this server's own stream proxy, any other URL unchanged */
    public String fixNatLoopbackURL(String url, UrlEncoder urlEncoder) {
        try {
            URI uri = new URI(url);
            if (uri.getPort() == port && uri.getHost() != null && uri.getPath() != null
                    && uri.getPath().startsWith("/" + UrlEncoder.STREAM_PATH + "/") && isThisHost(uri.getHost())) {
                String carried = urlEncoder.decodeStreamPath(uri.getPath());
                log.info(String.format("stream proxy URL %s carries %s", url, carried));
                return carried;
            }
        } catch (URISyntaxException | IllegalArgumentException e) {
            log.warning(String.format("not a stream proxy URL: %s: %s", url, e));
        }
        return url;
    }

    private static boolean isThisHost(String host) {
        try {
            InetAddress address = InetAddress.getByName(host);
            // True for loopback, the wildcard address, or an address bound to a local interface; a
            // name that cannot be resolved gives false.
            return address.isLoopbackAddress() || address.isAnyLocalAddress() || NetworkInterface.getByInetAddress(address) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
