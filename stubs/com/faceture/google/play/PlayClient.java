/*
 * Stand-in for the Google Play Music client library: Google's music service is gone.
 * Any non-empty login succeeds, and a song's URL lies under the base URL that the system
 * property gmusic.baseUrl sets.
 */
package com.faceture.google.play;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class PlayClient {
    public static final String BASE_URL_PROPERTY = "gmusic.baseUrl";

    public LoginResult login(String login) throws IOException {
        if (login == null || login.isEmpty()) {
            return new LoginResult(LoginStatus.FAILURE, null);
        }
        return new LoginResult(LoginStatus.SUCCESS, new PlaySession());
    }

    public String getSongPlayUrl(String songId, PlaySession session) throws IOException {
        String baseUrl = System.getProperty(BASE_URL_PROPERTY);
        if (baseUrl == null) {
            throw new IOException("no song service: the system property " + BASE_URL_PROPERTY + " is not set");
        }
        return baseUrl + "/" + URLEncoder.encode(songId, StandardCharsets.UTF_8);
    }
}
