/*
 * As a Callable, it can run on another thread, reading the process's standard error as UTF-8 until
 * the stream ends and then closing it. getOutput waits for that result. A read failure becomes a
 * text naming its cause rather than an exception, while an interrupt still throws.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

/** Reads all that a process writes to its standard error. */
public class ProcessOutputCollector implements Callable<String> {
    private final Process process;

    public ProcessOutputCollector(Process process) {
        this.process = process;
    }

    @Override
    public String call() throws IOException {
        try (InputStream err = process.getErrorStream()) {
            return IOUtils.toString(err, StandardCharsets.UTF_8);
        }
    }

    public static String getOutput(Future<String> future) throws InterruptedException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            return "cannot read process output: " + e.getCause();
        }
    }
}
