/*
 * Stand-in for the Dropbox Sync API's DbxFile: a file of the stand-in cloud folder, read and
 * written directly.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class DbxFile {
    private final File mFile;

    DbxFile(File file) {
        mFile = file;
    }

    public FileInputStream getReadStream() throws IOException {
        return new FileInputStream(mFile);
    }

    /**
     * Replaces the file's contents.
     */
    public FileOutputStream getWriteStream() throws IOException {
        return new FileOutputStream(mFile);
    }

    /**
     * Copies the bytes of localFile over this file. The source is always kept, whatever
     * shouldSteal says.
     */
    public void writeFromExistingFile(File localFile, boolean shouldSteal) throws IOException {
        FileInputStream in = new FileInputStream(localFile);
        FileOutputStream out = new FileOutputStream(mFile);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Nothing is held open between calls, so there is nothing to release.
     */
    public void close() {
    }
}
