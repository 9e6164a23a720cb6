/*
 * Small helpers that servlets use to read request parameters and end requests with error statuses.
 */
package com.evvera.upnp.servlets;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jetty.http.BadMessageException;

public class JettyUtils {

    public static boolean getBooleanRequestParameter(HttpServletRequest req, String name, boolean defaultValue) {
        String value = req.getParameter(name);
        // An absent parameter gives the default; otherwise only "true", in any case, is true, so
        // "1" or "yes" gives false.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public static void sendNotFoundError(HttpServletResponse resp, String msg) throws IOException {
        // sendError sets the status and message and commits the response, so nothing should be
        // written after it.
        resp.sendError(HttpServletResponse.SC_NOT_FOUND, msg);
    }

    /** Ends the request with a 400 answer: it throws, so that the caller goes no further. */
    public static void badRequest(HttpServletRequest req, String msg) {
        throw new BadMessageException(HttpServletResponse.SC_BAD_REQUEST, msg);
    }

    public static void sendInternalError(HttpServletResponse resp, String msg) throws IOException {
        resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, msg);
    }

    public static void sendInternalError(HttpServletResponse resp, Exception e) throws IOException {
        // The message is the exception's short class name and message, such as "IOException: timed
        // out".
        sendInternalError(resp, ExceptionUtils.getMessage(e));
    }
}
