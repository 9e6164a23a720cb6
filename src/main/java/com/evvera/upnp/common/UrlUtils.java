package com.evvera.upnp.common;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class UrlUtils {

    public static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
