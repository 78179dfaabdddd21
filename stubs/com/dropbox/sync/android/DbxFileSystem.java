/*
 * Stand-in for the Dropbox Sync API's DbxFileSystem whose cloud is a local folder: the
 * "cloud_dir" value of the "dropbox_standin" preferences, or files/dropbox by default. There is
 * nothing to sync.
 */
package com.dropbox.sync.android;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DbxFileSystem {
    private final File mRoot;

    private DbxFileSystem(File root) {
        mRoot = root;
    }

    public static DbxFileSystem forAccount(DbxAccount account) throws DbxException.Unauthorized {
        if (account == null || !account.isLinked()) {
            throw new DbxException.Unauthorized("No linked account");
        }
        Context context = account.mContext;
        String dir = DbxAccountManager.prefs(context).getString(DbxAccountManager.KEY_CLOUD_DIR, null);
        return new DbxFileSystem(dir != null ? new File(dir) : new File(context.getFilesDir(), "dropbox"));
    }

    public void syncNowAndWait() throws DbxException {
        // The cloud folder is local, so it is always in sync.
    }

    public List<DbxFileInfo> listFolder(DbxPath path) throws DbxException {
        File[] children = file(path).listFiles();
        if (children == null) {
            throw new DbxException("Not a folder: " + path);
        }
        List<DbxFileInfo> infos = new ArrayList<DbxFileInfo>();
        for (File child : children) {
            infos.add(info(new DbxPath(path + "/" + child.getName()), child));
        }
        return infos;
    }

    public boolean exists(DbxPath path) throws DbxException {
        return file(path).exists();
    }

    public DbxFileInfo getFileInfo(DbxPath path) throws DbxException {
        return info(path, existing(path));
    }

    /**
     * Creates a new empty file, making its parent folders; fails if the file exists.
     */
    public DbxFile create(DbxPath path) throws DbxException {
        File file = file(path);
        file.getParentFile().mkdirs();
        boolean created;
        try {
            created = file.createNewFile();
        } catch (IOException e) {
            throw new DbxException("Cannot create " + path + ": " + e.getMessage());
        }
        if (!created) {
            throw new DbxException("Already exists: " + path);
        }
        return new DbxFile(file);
    }

    public DbxFile open(DbxPath path) throws DbxException {
        File file = existing(path);
        if (file.isDirectory()) {
            throw new DbxException("Is a folder: " + path);
        }
        return new DbxFile(file);
    }

    /**
     * Succeeds when the folder already exists.
     */
    public void createFolder(DbxPath path) throws DbxException {
        File folder = file(path);
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new DbxException("Cannot create folder " + path);
        }
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public void delete(DbxPath path) throws DbxException {
        deleteTree(existing(path));
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }

    private File file(DbxPath path) {
        return new File(mRoot, path.toString());
    }

    private File existing(DbxPath path) throws DbxException {
        File file = file(path);
        if (!file.exists()) {
            throw new DbxException("Not found: " + path);
        }
        return file;
    }

    private static DbxFileInfo info(DbxPath path, File file) {
        return new DbxFileInfo(path, file.isDirectory(), new Date(file.lastModified()));
    }
}
