/*
 * Plugs the youtube-dl program of the given folder into the stream URL extractor: it puts the
 * program path before the arguments and hands the full command to the parent's builder.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.upnp.servlets.ExtractStreamURLServlet;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.SystemUtils;

/** Runs the youtube-dl program of the youtube-dl folder as the stream URL extractor. */
public class YoutubeDlExtractStreamURLServlet extends ExtractStreamURLServlet {
    private final File youtubeDlDir;

    public YoutubeDlExtractStreamURLServlet(File youtubeDlDir) {
        this.youtubeDlDir = youtubeDlDir;
    }

    @Override
    protected ProcessBuilder createExtractorProcessBuilder(List<String> args) {
        List<String> cmd = new ArrayList<>();
        // On Windows the name gets .exe; with the default folder "." on Linux this is
        // ./youtube-dl.
        cmd.add(new File(youtubeDlDir, SystemUtils.IS_OS_WINDOWS ? "youtube-dl.exe" : "youtube-dl").getPath());
        cmd.addAll(args);
        return super.createExtractorProcessBuilder(cmd);
    }
}
