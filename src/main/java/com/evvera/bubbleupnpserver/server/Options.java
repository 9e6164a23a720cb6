/*
 * Reads the command line as option-value pairs, starting from defaults of port 58050, youtube-dl
 * folder "." and no ffmpeg folder; for example, --port 9000 --ffmpeg-dir /opt/ff gives port 9000
 * and that folder. A trailing option without a value, or an unknown option, throws
 * IllegalArgumentException with the usage text. A non-numeric port throws NumberFormatException,
 * and a repeated option keeps its last value.
 */
package com.evvera.bubbleupnpserver.server;

import java.io.File;

/** The server's settings, from its command line. */
public class Options {
    public static final String USAGE = "usage: [--port N] [--youtube-dl-dir DIR] [--ffmpeg-dir DIR]";

    private int port = 58050;
    private File youtubeDlDir = new File(".");
    private File ffmpegDir;
    private final String contextPath = "";

    public Options(String[] args) {
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 >= args.length) {
                throw new IllegalArgumentException("missing value for " + args[i] + "\n" + USAGE);
            }
            switch (args[i]) {
                case "--port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "--youtube-dl-dir":
                    youtubeDlDir = new File(args[i + 1]);
                    break;
                case "--ffmpeg-dir":
                    ffmpegDir = new File(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i] + "\n" + USAGE);
            }
        }
    }

    public int getPort() {
        return port;
    }

    public File getYoutubeDlDir() {
        return youtubeDlDir;
    }

    /** @return the folder of ffmpeg and ffprobe, null to find them on the PATH */
    public File getFFmpegDir() {
        return ffmpegDir;
    }

    /**
     * The context prefix is empty, so "/" stays "/".
     */
    public String makeContextPath(String path) {
        return contextPath + path;
    }
}
