package com.evvera.bubbleupnpserver.server.servlets;

/** Path segments of the stream proxy's URLs. */
public class StreamPaths {

    public static String build(int id) {
        return Integer.toString(id);
    }
}
