// Stands in for the Dropbox Android SDK v1 (com.dropbox.client2), whose servers are retired and
// which no registry serves. The sign-in is a plain stand-in that succeeds: starting it grants a new
// access token at once, which finishAuthentication then links to the session (the real SDK shows
// Dropbox's sign-in page and the app finishes in onResume, as here). authenticationSuccessful tells
// whether the session holds or was granted a token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

import java.util.UUID;

public class AndroidAuthSession {
    private final AppKeyPair appKeyPair;
    private String accessToken;
    private String grantedToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getOAuth2AccessToken() {
        return accessToken;
    }

    public void startOAuth2Authentication(Context context) {
        grantedToken = UUID.randomUUID().toString();
    }

    public boolean authenticationSuccessful() {
        return grantedToken != null || accessToken != null;
    }

    public void finishAuthentication() throws IllegalStateException {
        if (grantedToken == null)
            throw new IllegalStateException("No sign-in to finish for app " + appKeyPair.key);
        accessToken = grantedToken;
    }
}
