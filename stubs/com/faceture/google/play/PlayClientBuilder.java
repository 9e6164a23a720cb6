/*
 * Stand-in for the Google Play Music client library: Google's music service is gone.
 */
package com.faceture.google.play;

public class PlayClientBuilder {

    public PlayClient build() {
        return new PlayClient();
    }
}
