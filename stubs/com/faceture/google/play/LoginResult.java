/*
 * Stand-in for the Google Play Music client library: Google's music service is gone.
 */
package com.faceture.google.play;

public class LoginResult {
    private final LoginStatus status;
    private final PlaySession session;

    LoginResult(LoginStatus status, PlaySession session) {
        this.status = status;
        this.session = session;
    }

    public LoginStatus getStatus() {
        return status;
    }

    public PlaySession getSession() {
        return session;
    }
}
