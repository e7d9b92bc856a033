// Stands in for the Dropbox Android SDK v1 (com.dropbox.client2), whose servers are retired and
// which no registry serves. The app's key and secret, as MainActivity hands them to the session.
package com.dropbox.client2.session;

public class AppKeyPair {
    public final String key;
    public final String secret;

    public AppKeyPair(String key, String secret) {
        this.key = key;
        this.secret = secret;
    }
}
