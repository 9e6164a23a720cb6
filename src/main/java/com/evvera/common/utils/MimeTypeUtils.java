/*
 * Maps eight lowercase extensions to MIME types and back, for the stream proxy's paths and content
 * types. Extension lookup lowercases first, so "MP3" gives audio/mpeg, and an unlisted extension
 * gives null. The reverse search compares exactly; each type appears only once, so its answer is
 * unique.
 */
package com.evvera.common.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MimeTypeUtils {
    private static final Map<String, String> mimeTypes = new HashMap<>();

    static {
        mimeTypes.put("mp3", "audio/mpeg");
        mimeTypes.put("flac", "audio/flac");
        mimeTypes.put("m4a", "audio/mp4");
        mimeTypes.put("aac", "audio/aac");
        mimeTypes.put("ogg", "audio/ogg");
        mimeTypes.put("wav", "audio/wav");
        mimeTypes.put("mp4", "video/mp4");
        mimeTypes.put("mkv", "video/x-matroska");
    }

    public static String getMimeTypeFromExtension(String ext) {
        return mimeTypes.get(ext.toLowerCase(Locale.ROOT));
    }

    public static String getExtensionFromMimeType(String mimeType) {
        for (Map.Entry<String, String> entry : mimeTypes.entrySet()) {
            if (entry.getValue().equals(mimeType)) {
                return entry.getKey();
            }
        }
        return null;
    }
}
