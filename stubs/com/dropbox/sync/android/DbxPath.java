/*
 * Stand-in for the Dropbox Sync API's DbxPath: a path inside the stand-in cloud folder, always
 * kept absolute ("Lumudata/x" becomes "/Lumudata/x").
 */
package com.dropbox.sync.android;

public class DbxPath {
    private final String mPath;

    public DbxPath(String path) {
        mPath = path.startsWith("/") ? path : "/" + path;
    }

    public String getName() {
        return mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    /**
     * The parent of a top-level path is the root, "/".
     */
    public DbxPath getParent() {
        return new DbxPath(mPath.substring(0, mPath.lastIndexOf('/')));
    }

    @Override
    public String toString() {
        return mPath;
    }
}
