package com.tellenix.lumu.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dropbox.sync.android.DbxAccountManager;
import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DropboxHelper {

    /**
     * onPublishMaxProgress receives the number of files found, while onProgressChanged receives a
     * percent from 0 to 100.
     */
    public interface DropboxHelperListener {
        void onPublishMaxProgress(int maxProgress);

        void onProgressChanged(int progress);
    }

    private Context mContext;

    private static final String TAG = DropboxHelper.class.getSimpleName();

    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";

    private DbxAccountManager mDropboxAccountManager;

    private DropboxHelperListener mListener;

    private int mCopiedFilesNumber;
    private int mAllFilesNumber;

    public DropboxHelper(Context ctx) {
        mContext = ctx;
        mDropboxAccountManager = DbxAccountManager.getInstance(ctx, APP_KEY, APP_SECRET);
    }

    public void unlink() {
        mDropboxAccountManager.unlink();
    }

    public void startLink(Activity activity, int requestCode) {
        mDropboxAccountManager.startLink(activity, requestCode);
    }

    public boolean hasLinkedAccount() {
        return mDropboxAccountManager.hasLinkedAccount();
    }

    /**
     * Copy local files to Dropbox Path
     */
    public void copyFiles() {
        try {
            // Syncs first so the exists and modified-time checks in createFile see the current
            // remote state. A sync failure is only logged, and the copy still goes ahead.
            getDropboxFileSystem().syncNowAndWait();
        } catch (DbxException e) {
            e.printStackTrace();
        }

        File f = new File(mContext.getExternalFilesDir(null), "Lumudata");
        // Delete the local films_order file so that a new one gets created
        File filmsOrder = new File(mContext.getExternalFilesDir(null), "Lumudata/films_order");
        if (filmsOrder.exists()) {
            filmsOrder.delete();
        }

        // The total is taken after films_order is deleted, as it is never copied. It is the
        // divisor for the progress percent.
        mAllFilesNumber = getFilesCount(f);
        mCopiedFilesNumber = 0;
        if (mListener != null) {
            mListener.onPublishMaxProgress(mAllFilesNumber);
        }

        File[] list = f.listFiles();
        if (list != null) {
            createFiles(list);
        }
    }

    /**
     * Counts regular files in all subfolders; folders themselves are not counted. A path that is
     * not a readable directory gives 0.
     */
    private int getFilesCount(File file) {
        File[] files = file.listFiles();
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File f : files) {
            if (f.isDirectory()) {
                count += getFilesCount(f);
            } else {
                count++;
            }
        }
        return count;
    }

    /**
     * Create files in dropbox Path
     *
     * @param files array of files to create in Dropbox
     */
    private void createFiles(File[] files) {
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isFile()) {
                // films_order files are not copied
                if (!file.getName().equalsIgnoreCase("films_order")) {
                    createFile(file);
                }
            } else {
                createFiles(file.listFiles());
            }
        }
    }

    /**
     * Create each file in dropbox Path
     *
     * @param f file to create in Dropbox
     */
    private void createFile(File f) {
        // Keeps only the text after the last "Lumudata", so the remote path mirrors the local
        // tree. Example: ".../files/Lumudata/abc.lumufilm/lumufilm" becomes
        // "Lumudata/abc.lumufilm/lumufilm".
        String[] splittedPath = f.getPath().split("Lumudata");
        String newPath = "Lumudata" + splittedPath[splittedPath.length - 1];
        DbxFile dbxFile = null;
        try {
            DbxFileSystem dbxFs = getDropboxFileSystem();
            DbxPath dbxPath = new DbxPath(newPath);
            if (dbxFs.exists(dbxPath)) {
                long localLastModified = f.lastModified();
                DbxFileInfo dbxFileInfo = dbxFs.getFileInfo(dbxPath);
                long dropboxLastModified = dbxFileInfo.modifiedTime.getTime();
                // Uploads only when the local copy is strictly newer. The old remote file is
                // deleted and created again rather than written over.
                if (localLastModified > dropboxLastModified) {
                    dbxFs.delete(dbxPath);
                    dbxFile = dbxFs.create(dbxPath);
                    dbxFile.writeFromExistingFile(f, false);
                }
            } else {
                dbxFile = dbxFs.create(dbxPath);
                dbxFile.writeFromExistingFile(f, false);
            }

            mCopiedFilesNumber++;
            if (mListener != null) {
                // Integer percent of files handled so far, e.g. 3 of 12 gives 25. Files left alone
                // because Dropbox is newer still count, so the value still reaches 100.
                int percent = mCopiedFilesNumber * 100 / mAllFilesNumber;
                mListener.onProgressChanged(percent);
            }

        } catch (DbxException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (dbxFile != null) {
                dbxFile.close();
            }
        }
    }

    public boolean createFilm(File externalFilesDir, Film film) {
        boolean res = true;

        FileOutputStream fileOutputStream = null;

        DbxPath path = new DbxPath("Lumudata/" + film.getFilmId() + ".lumufilm");
        DbxPath filmPath = new DbxPath("Lumudata/" + film.getFilmId() + ".lumufilm/lumufilm");

        ObjectMapper mapper = FileHelper.getSerializeObjectMapper();
        DbxFile filmFile = null;
        try {
            DbxFileSystem fileSystem = getDropboxFileSystem();
            // A film is stored as the folder "Lumudata/<id>.lumufilm" holding a file named
            // "lumufilm".
            fileSystem.createFolder(path);
            // Any existing film file is removed first, so create always starts from an empty file.
            if (fileSystem.exists(filmPath)) {
                fileSystem.delete(filmPath);
            }
            filmFile = fileSystem.create(filmPath);
            fileOutputStream = filmFile.getWriteStream();
            mapper.writeValue(fileOutputStream, film);
            // The local films order is updated only after the film JSON has been written. Any
            // IOException before this skips the update.
            FileHelper.updateFilmsOrder(externalFilesDir, film.getFilmId());

        } catch (IOException e) {
            // A write error makes the result false; the file and the stream are closed below
            e.printStackTrace();
            res = false;
        } finally {
            if (filmFile != null) {
                filmFile.close();
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // False when the film could not be written.
        return res;
    }

    public void createNote(Note note, String filmId) {
        // Notes live under "<film folder>/lumunotes/<noteId>.lumunote".
        DbxPath notePath = new DbxPath("Lumudata/" + filmId + ".lumufilm/lumunotes/" + note.getNoteId() + ".lumunote");
        ObjectMapper mapper = FileHelper.getSerializeObjectMapper();

        DbxFile noteFile = null;
        try {
            DbxFileSystem fileSystem = getDropboxFileSystem();
            if (fileSystem.exists(notePath)) {
                fileSystem.delete(notePath);
            }
            noteFile = fileSystem.create(notePath);
            FileOutputStream fileOutputStream = noteFile.getWriteStream();
            mapper.writeValue(fileOutputStream, note);
            fileOutputStream.close();
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (noteFile != null) {
                noteFile.close();
            }
        }
    }

    public void addPhoto(Bitmap photo, String filmId, String noteId) {
        DbxFile photoFile = null;
        try {
            DbxFileSystem fileSystem = getDropboxFileSystem();
            DbxPath photoPath = new DbxPath("Lumudata/" + filmId + ".lumufilm/lumunotes/" + noteId + ".lumuphoto");
            // The old photo is always removed. A null photo therefore only deletes it.
            if (fileSystem.exists(photoPath)) {
                fileSystem.delete(photoPath);
            }
            if (photo != null) {
                photoFile = fileSystem.create(photoPath);
                FileOutputStream photoOutputStream = photoFile.getWriteStream();
                // PNG is lossless, so the quality value 90 has no effect.
                photo.compress(Bitmap.CompressFormat.PNG, 90, photoOutputStream);
                photoOutputStream.close();
            }
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (photoFile != null) {
                photoFile.close();
            }
        }
    }

    public void removePhoto(String filmId, String noteId) {

        try {
            DbxFileSystem fileSystem = getDropboxFileSystem();
            DbxPath photoPath = new DbxPath("Lumudata/" + filmId + ".lumufilm/lumunotes/" + noteId + ".lumuphoto");
            if (fileSystem.exists(photoPath)) {
                fileSystem.delete(photoPath);
            }
        } catch (DbxException e) {
            e.printStackTrace();
        }


    }

    /**
     * Throws DbxException.Unauthorized when the linked account is not authorized; each caller
     * handles it as it handles its other Dropbox errors.
     */
    public DbxFileSystem getDropboxFileSystem() throws DbxException.Unauthorized {
        return DbxFileSystem.forAccount(mDropboxAccountManager.getLinkedAccount());
    }

    /**
     * Load all films from Dropbox Path
     *
     * @return ArrayList of Film objects stored in the cloud
     */
    public ArrayList<Film> loadFilms() {
        ArrayList<Film> films = new ArrayList<Film>();
        try {
            DbxFileSystem dbxFileSystem = getDropboxFileSystem();
            // A DbxException anywhere in the walk ends it. The films found up to that point are
            // returned.
            List<DbxFileInfo> fileInfoList = dbxFileSystem.listFolder(new DbxPath("Lumudata"));
            findFilmFile(films, fileInfoList, dbxFileSystem);
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return films;
    }

    /**
     * Read folder in Dropbox Path
     *
     * @param films          ArrayList of Film objects read in Dropbox Path
     * @param fileInfoList   List of Dropbox files to read
     * @param dbxFileSystem  Dropbox File System
     * @throws DbxException A dropbox Exception
     */
    private void findFilmFile(ArrayList<Film> films, List<DbxFileInfo> fileInfoList, DbxFileSystem dbxFileSystem) throws DbxException {
        // Walks every subfolder of Lumudata. Only files named "lumufilm", ignoring case, are read.
        // Files that cannot be parsed are skipped.
        for (DbxFileInfo fileInfo : fileInfoList) {
            if (fileInfo.isFolder) {
                List<DbxFileInfo> dbxFileInfo = dbxFileSystem.listFolder(fileInfo.path);
                findFilmFile(films, dbxFileInfo, dbxFileSystem);
            } else {
                if (fileInfo.path.getName().equalsIgnoreCase("lumufilm")) {
                    Film f = loadFilmFile(dbxFileSystem, fileInfo);
                    if (f != null) {
                        films.add(f);
                    }
                }
            }
        }
    }

    /**
     * Load a Film file in Dropbox Path
     *
     * @param dbxFileSystem Dropbox File System
     * @param fileInfo      Dropbox file to load
     * @return Film object read or null if it can't be read
     * @throws DbxException if the Dropbox file can't be opened
     */
    private Film loadFilmFile(DbxFileSystem dbxFileSystem, DbxFileInfo fileInfo) throws DbxException {
        // An open failure is thrown to the caller and stops the whole scan. A parse failure only
        // yields null.
        DbxFile dbxFile = dbxFileSystem.open(fileInfo.path);
        ObjectMapper mapper = FileHelper.getDeserializeObjectMapper();
        FileInputStream fileInputStream = null;
        Film film = null;
        try {
            fileInputStream = dbxFile.getReadStream();
            film = mapper.readValue(fileInputStream, Film.class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        dbxFile.close();
        return film;
    }

    /**
     * Load note from Dropbox Path
     *
     * @param filmId Film id in Dropbox path where to looking for notes
     * @return ArrayList of notes read
     */
    public ArrayList<Note> loadNotes(String filmId) {
        ArrayList<Note> notes = new ArrayList<Note>();
        try {
            DbxFileSystem dbxFileSystem = getDropboxFileSystem();
            // Lists all of Lumudata rather than only this film's lumunotes folder, so every film
            // folder is walked.
            List<DbxFileInfo> fileInfoList = dbxFileSystem.listFolder(new DbxPath("Lumudata"));
            findNoteFile(notes, fileInfoList, dbxFileSystem, filmId);
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return notes;
    }

    /**
     * Find Note file in Dropbox path
     *
     * @param notes                 Arraylist of note to read
     * @param fileInfoList          List of Dropbox file info
     * @param dbxFileSystem         Dropbox file system
     * @param filmId                Film id in Dropbox path where to check if currently reading file info are notes or films and if are the right notes
     * @throws DbxException         Dropbox exception
     */
    private void findNoteFile(ArrayList<Note> notes, List<DbxFileInfo> fileInfoList, DbxFileSystem dbxFileSystem, String filmId) throws DbxException {
        for (DbxFileInfo fileInfo : fileInfoList) {
            if (fileInfo.isFolder) {
                List<DbxFileInfo> dbxFileInfo = dbxFileSystem.listFolder(fileInfo.path);
                findNoteFile(notes, dbxFileInfo, dbxFileSystem, filmId);
            } else {
                // The name and the parent path are checked by substring, not by exact match. Any
                // file whose name contains "lumunote", under a parent path that contains the film
                // id, is loaded.
                if (fileInfo.path.getName().contains("lumunote") && fileInfo.path.getParent().toString().contains(filmId)) {
                    Note note = loadNoteFile(dbxFileSystem, fileInfo);
                    if (note != null) {
                        notes.add(note);
                    }
                }
            }
        }
    }

    /**
     * Load a note file in Dropbox path
     *
     * @param dbxFileSystem Dropbox file system
     * @param fileInfo File info of note to read
     * @return Note object read or null if it can't be read
     * @throws DbxException if the Dropbox file can't be opened
     */
    private Note loadNoteFile(DbxFileSystem dbxFileSystem, DbxFileInfo fileInfo) throws DbxException {
        DbxFile dbxFile = dbxFileSystem.open(fileInfo.path);
        ObjectMapper mapper = FileHelper.getDeserializeObjectMapper();

        FileInputStream fileInputStream = null;
        Note note = null;
        try {
            fileInputStream = dbxFile.getReadStream();
            note = mapper.readValue(fileInputStream, Note.class);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        dbxFile.close();
        return note;
    }

    /**
     * Get photo by file name
     *
     * @param filmId    Film id of photo
     * @param photoName File name of the photo to retrieve
     * @return Bitmap photo
     */
    public Bitmap getPhoto(String filmId, String photoName) {
        // photoName must include its extension, e.g. "<noteId>.lumuphoto".
        String path = "Lumudata/" + filmId + ".lumufilm/lumunotes/" + photoName;
        Bitmap bitmap = null;

        DbxFile file = null;
        FileInputStream fileInputStream = null;
        try {
            DbxFileSystem fileSystem = getDropboxFileSystem();
            file = fileSystem.open(new DbxPath(path));
            fileInputStream = file.getReadStream();
            bitmap = BitmapFactory.decodeStream(fileInputStream);
        } catch (DbxException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                file.close();
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Delete a film from dropbox path
     *
     * @param filmId id of Film to delete
     */
    public void deleteFilm(String filmId) {
        DbxFileSystem dbxFileSystem;
        try {
            dbxFileSystem = getDropboxFileSystem();
            // Deletes the whole film folder, its notes and photos included.
            dbxFileSystem.delete(new DbxPath("Lumudata/" + filmId + ".lumufilm"));
        } catch (DbxException e) {
            e.printStackTrace();
        }

    }

    /**
     * Delete a note from Dropbox path
     *
     * @param filmId film's note id to delete
     * @param noteId id of Note to delete
     */
    public void deleteNote(String filmId, String noteId) {
        DbxFileSystem dbxFileSystem;
        try {
            dbxFileSystem = getDropboxFileSystem();
            List<DbxFileInfo> fileInfoList = dbxFileSystem.listFolder(new DbxPath("Lumudata/" + filmId + ".lumufilm/lumunotes"));
            for (DbxFileInfo fileInfo : fileInfoList) {
                // Any name containing the note id matches, so both the .lumunote and the
                // .lumuphoto file for that note are deleted.
                if (fileInfo.path.getName().contains(noteId)) {
                    dbxFileSystem.delete(fileInfo.path);
                }
            }
        } catch (DbxException e) {
            e.printStackTrace();
        }
    }

    public void setListener(DropboxHelperListener listener) {
        this.mListener = listener;
    }

    public void removeListener() {
        this.mListener = null;
    }
}
