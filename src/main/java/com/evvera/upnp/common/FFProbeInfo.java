/*
 * Parses the sectioned text ffprobe prints, one line at a time. An opening [STREAM] or [FORMAT]
 * starts an empty key map, key=value lines fill it, and the closing tag turns it into results and
 * ends it. A closed stream section whose codec_type is subtitle adds its index, and a closed
 * format section sets the duration. The second constructor knows only the duration and leaves the
 * stream list empty.
 */
package com.evvera.upnp.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What ffprobe -show_format -show_streams tells of a media: its duration and subtitle streams. */
public class FFProbeInfo {

    public static class Format {
        /** in seconds, -1 when unknown */
        public double duration = -1;
    }

    private final String body;
    private final Format format = new Format();
    private final List<SubtitleStream> subtitleStreams = new ArrayList<>();

    public FFProbeInfo(String url, String body, Boolean seekable, boolean seekableByProbe) {
        this.body = body;
        Map<String, String> section = null;
        for (String line : body.split("\\r?\\n")) {
            if (line.equals("[STREAM]") || line.equals("[FORMAT]")) {
                section = new HashMap<>();
            } else if (line.equals("[/STREAM]") && section != null) {
                // A missing or non-numeric index skips the stream; index=2 with
                // codec_type=subtitle adds SubtitleStream(2).
                Integer index = com.evvera.common.utils.StringUtils.parseInteger(section.get("index"));
                if ("subtitle".equals(section.get("codec_type")) && index != null) {
                    subtitleStreams.add(new SubtitleStream(index));
                }
                section = null;
            } else if (line.equals("[/FORMAT]") && section != null) {
                try {
                    format.duration = Double.parseDouble(section.get("duration"));
                } catch (NumberFormatException | NullPointerException e) {
                    // A missing duration key or a value such as N/A leaves the duration at -1.
                    format.duration = -1;
                }
                section = null;
            } else if (section != null && line.contains("=")) {
                // Splits at the first '=', so "TAG:title=a=b" stores "a=b" under TAG:title; a
                // repeated key keeps its last value.
                section.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
            }
        }
    }

    /** Probe info of raw LPCM audio, known from its HTTP headers: it has no ffprobe body. */
    public FFProbeInfo(String url, int bitsPerSample, int rate, int channels, double duration) {
        this.body = null;
        format.duration = duration;
    }

    public String getBody() {
        return body;
    }

    public Format getFormat() {
        return format;
    }

    public List<SubtitleStream> getSubtitleStreams() {
        return subtitleStreams;
    }
}
