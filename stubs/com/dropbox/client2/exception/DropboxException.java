// Stands in for the Dropbox Android SDK v1 (com.dropbox.client2), whose servers are retired and
// which no registry serves. Thrown by the DropboxAPI stand-in when a call cannot be answered.
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
    public DropboxException(String message) {
        super(message);
    }
}
