/*
 * Stand-in for the Dropbox Sync API's DbxFileInfo: what the stand-in file system knows of one
 * entry.
 */
package com.dropbox.sync.android;

import java.util.Date;

public class DbxFileInfo {
    public final DbxPath path;
    public final boolean isFolder;
    public final Date modifiedTime;

    DbxFileInfo(DbxPath path, boolean isFolder, Date modifiedTime) {
        this.path = path;
        this.isFolder = isFolder;
        this.modifiedTime = modifiedTime;
    }
}
