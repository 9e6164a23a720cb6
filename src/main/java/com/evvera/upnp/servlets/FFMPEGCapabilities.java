package com.evvera.upnp.servlets;

/** Flags of what the installed FFmpeg programs can do. */
public class FFMPEGCapabilities {
    public static final int FFPROBE_FOUND = 1;
}
