package com.evvera.common.utils;

import java.util.Locale;
import java.util.logging.Logger;

/** Logs messages with the time elapsed since it was made. */
public class MessageLogger {
    private static final Logger log = Logger.getLogger(MessageLogger.class.getName());

    private final long start = System.currentTimeMillis();

    public void log(String msg) {
        log.info(String.format(Locale.ROOT, "%s (%d ms)", msg, System.currentTimeMillis() - start));
    }
}
