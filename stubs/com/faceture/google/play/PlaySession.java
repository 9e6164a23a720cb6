/*
 * Stand-in for the Google Play Music client library: Google's music service is gone.
 * A logged-in session of one account.
 */
package com.faceture.google.play;

public class PlaySession {
}
