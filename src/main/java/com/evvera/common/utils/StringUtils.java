/*
 * String helpers for joining, parsing numbers, hashing and splitting file extensions.
 */
package com.evvera.common.utils;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;

public class StringUtils {

    public static String join(List<String> items, String separator) {
        return String.join(separator, items);
    }

    /**
     * Trims, then parses: " 42 " gives 42, while null, "4x" or a value outside the int range gives
     * null instead of throwing.
     */
    public static Integer parseInteger(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long parseLong(String s) {
        try {
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static String md5(String s) {
        return DigestUtils.md5Hex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the text after the last dot anywhere in the string: "a.tar.gz" gives "gz", "a."
     * gives an empty string, and no dot gives null.
     */
    public static String getExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? null : filename.substring(dot + 1);
    }

    /**
     * Drops only the last extension: "a.tar.gz" gives "a.tar".
     */
    public static String removeExtension(String filename) {
        int dot = filename.lastIndexOf('.');
        return dot < 0 ? filename : filename.substring(0, dot);
    }
}
