package com.evvera.upnp.common;

/** A subtitle stream of a probed media, by its stream index. */
public class SubtitleStream {
    public final int index;

    public SubtitleStream(int index) {
        this.index = index;
    }
}
