/*
 * Decodes bytes as UTF-8, replacing malformed sequences rather than rejecting them.
 */
package com.evvera.common.utils.codec;

import java.nio.charset.StandardCharsets;

public class ByteDecoder {

    public static String decode(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
