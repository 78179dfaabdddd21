/*
 * Stand-in for the Dropbox Sync API's DbxException: an IOException raised by the local-folder
 * stand-in file system.
 */
package com.dropbox.sync.android;

import java.io.IOException;

public class DbxException extends IOException {

    public DbxException(String message) {
        super(message);
    }

    /**
     * Raised when a file system is asked for without a linked account.
     */
    public static class Unauthorized extends DbxException {

        public Unauthorized(String message) {
            super(message);
        }
    }
}
