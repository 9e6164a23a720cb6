/*
 * Byte rate of PCM audio: 44100 Hz with 2 channels and 2 bytes per sample gives 176400.
 */
package com.evvera.common.utils;

public class AudioUtils {

    public static int getByteRate(int rate, int channels, int bytesPerSample) {
        return rate * channels * bytesPerSample;
    }
}
