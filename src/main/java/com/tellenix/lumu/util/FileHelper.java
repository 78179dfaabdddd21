/*
 * Stores films and notes as JSON files under Lumudata in a caller-given directory, with note
 * photos as PNG files beside them, and keeps a films_order JSON map from film id to display index.
 * Writes go through getSerializeObjectMapper and reads through getDeserializeObjectMapper, so
 * dates pass through LumuDateSerializer and LumuDateDeserializer. copyFiles replaces the local
 * tree with the Dropbox Lumudata folder in two passes, counting first and then copying, and
 * createFile reports progress to the optional listener. mAllFilesNumber and mCopiedFilesNumber are
 * the state that copyFiles and createFile share during one copy. The two load methods parse every
 * matching JSON file and sort the results by descending getTimeInterval, and getOrderedFilms can
 * then reapply the stored films_order.
 */
package com.tellenix.lumu.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.dropbox.sync.android.DbxException;
import com.dropbox.sync.android.DbxFile;
import com.dropbox.sync.android.DbxFileInfo;
import com.dropbox.sync.android.DbxFileSystem;
import com.dropbox.sync.android.DbxPath;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/*
Files structure:
|-- Lumudata
|   |-- films_order (file)
|   |-- <filmId>.lumufilm
|       |-- lumufilm (file)
|       |-- lumunotes
|           |-- <noteId>.lumunote (file)
|           |-- <noteId>.lumuphoto (file)
 */
public class FileHelper {
    /**
     * Optional progress callback for copyFiles; every use is null-checked, so a copy runs with no
     * listener.
     */
    private FileHelperListener mListener;

    /**
     * Total number of files found by getFilesCount for the current copy; createFile divides by it
     * to get a percentage.
     */
    private int mAllFilesNumber;
    /**
     * Files fully copied so far; copyFiles resets it to zero before each copy.
     */
    private int mCopiedFilesNumber;

    public static final String LUMU_DATA = "Lumudata";
    public static final String LUMU_FILM = "lumufilm";
    public static final String LUMU_NOTES = "lumunotes";
    public static final String LUMU_NOTE = "lumunote";
    public static final String LUMU_PHOTO = "lumuphoto";

    /**
     * Uses the same 23-character millisecond timestamp as getId, followed by "." and the tag, in
     * the device's default time zone. Two calls within the same millisecond give the same name.
     */
    public static String getFileNameWithTag(long timeasmillis, String tag) {
        Date d = new Date(timeasmillis);
        // A new formatter is made on each call because SimpleDateFormat is not thread safe and
        // cannot be shared.
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");
        String time = timeFormatter.format(d);
        return time + "." +tag;
    }

    public static String getId(long timeasmillis) {
        Date d = new Date(timeasmillis);
        SimpleDateFormat timeFormatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS");
        return timeFormatter.format(d);
    }

    /**
     * Creates Lumudata/<filmId>.lumufilm and writes the film JSON there, then puts the film at
     * position 0 of films_order. A write exception skips the films_order update and returns false.
     */
    public boolean createFilm(File externalDir, Film film) {
        File filmDir = new File(externalDir, "Lumudata/"+film.getFilmId()+".lumufilm");
        filmDir.mkdirs();
        File filmJson = new File(filmDir, "lumufilm");
        try {
            ObjectMapper o = getSerializeObjectMapper();
            o.writeValue(filmJson, film);
            // updateFilmsOrder catches its own IOException, so a films_order failure never makes
            // this method return false.
            updateFilmsOrder(externalDir, film.getFilmId());
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + filmJson, e);
            return false;
        }
        return true;
    }

    /**
     * filmId comes without its suffix; ".lumufilm" is appended here. Writing a note
     * with an existing id replaces that note's file. Returns false when the note cannot be written.
     */
    public boolean createNote(File externalDir, Note note, String filmId) {
        File noteDir = new File(externalDir, "Lumudata/"+filmId+".lumufilm/lumunotes");
        noteDir.mkdirs();
        File noteJson = new File(noteDir, note.getNoteId()+".lumunote");
        try {
            ObjectMapper o = getSerializeObjectMapper();
            o.writeValue(noteJson, note);
        } catch (IOException e) {
            Log.w("ExternalStorage", "Error writing " + noteJson, e);
            return false;
        }
        return true;
    }

    /**
     * Writes the bitmap to <noteId>.lumuphoto and replaces any earlier photo for that note. A null
     * bitmap writes nothing and leaves an existing photo in place. Errors are only printed, and
     * the caller gets no result.
     */
    public void addPhoto(File externalDir, Bitmap bitmap, String filmId, String noteId) {
        File noteDir = new File(externalDir, "Lumudata/"+filmId+".lumufilm/lumunotes");
        noteDir.mkdirs();
        FileOutputStream out = null;
        try {
            if(bitmap != null) {
                File photoFile = new File(noteDir, noteId+".lumuphoto");
                out = new FileOutputStream(photoFile);
                // PNG is lossless, so Android ignores the quality value of 90.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A missing photo is a no-op, and the result of delete is ignored.
     */
    public void removePhoto(File externalDir, String filmId, String noteId) {
        File noteDir = new File(externalDir, "Lumudata/" + filmId + ".lumufilm/lumunotes");
        File photoFile = new File(noteDir, noteId + ".lumuphoto");
        if (photoFile.exists()) {
            photoFile.delete();
        }
    }

    /**
     * Replaces the local Lumudata tree with the Dropbox copy. The order matters: sync first so the
     * listing is current, then count every file so the maximum progress is known before any
     * copying, then clear local data and copy. It blocks, so call it off the main thread. Returns
     * false when a listing or a file open fails, and the local copy is then incomplete.
     */
    public boolean copyFiles(DbxFileSystem dbxFs, File externalDir) {

        try {
            dbxFs.syncNowAndWait();
            List<DbxFileInfo> files = dbxFs.listFolder(new DbxPath(LUMU_DATA));
            mAllFilesNumber = getFilesCount(files, dbxFs);
            mCopiedFilesNumber = 0;
            if(mListener != null) {
                mListener.onPublishMaxProgress(mAllFilesNumber);
            }
            File lumudata = new File(externalDir, LUMU_DATA);
            // The Lumudata folder itself is kept and only its contents are removed.
            deleteAll(lumudata);
            createFiles(files, dbxFs, externalDir);
        } catch (DbxException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Counts files, not folders, by listing each folder once and recursing into it. For example, a
     * film folder holding lumufilm and a lumunotes folder with two files counts 3. A listing error
     * stops the loop at that level and returns what was counted there.
     */
    private int getFilesCount(List<DbxFileInfo> list, DbxFileSystem dbxFs) {
        int count = 0;
        try {
            for (DbxFileInfo dbxFileInfo : list)  {
                if(dbxFileInfo.isFolder) {
                    List<DbxFileInfo> files = dbxFs.listFolder(dbxFileInfo.path);
                    count += getFilesCount(files, dbxFs);
                } else {
                    count += 1;
                }
            }
        } catch (DbxException e) {
            e.printStackTrace();
        }
        return count;
    }


    /**
     * Deletes everything in dir, folders with their contents, and keeps dir. Does nothing when dir
     * is missing or is not a folder.
     */
    private void deleteAll(File dir) {
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                recursiveDelete(new File(dir, children[i]));
            }
        }
    }

    /**
     * Walks the tree in the same order as getFilesCount. A DbxException from a listing or an open
     * propagates to copyFiles, and the files copied up to that point stay on disk.
     */
    private void createFiles(List<DbxFileInfo> list, DbxFileSystem dbxFs, File externalDir) throws DbxException {
        for (DbxFileInfo dbxFileInfo : list)  {
            if(dbxFileInfo.isFolder) {
                List<DbxFileInfo> files = dbxFs.listFolder(dbxFileInfo.path);
                createFiles(files, dbxFs, externalDir);
            } else {
                createFile(dbxFileInfo, dbxFs, externalDir);
            }
        }
    }

    private void createFile(DbxFileInfo dbxFileInfo, DbxFileSystem dbxFs, File externalDir) throws DbxException {
        // The Dropbox parent path is appended straight to externalDir's path, so the local folders
        // mirror the Dropbox layout under Lumudata.
        String filePath = externalDir.getPath() + dbxFileInfo.path.getParent().toString();
        // The open happens before the try, so a failure here propagates as a DbxException rather
        // than being caught below.
        DbxFile file = dbxFs.open(dbxFileInfo.path);
        File parentDir = new File(filePath);
        parentDir.mkdirs();
        File localFile = new File(filePath, dbxFileInfo.path.getName());
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new BufferedInputStream(file.getReadStream());
            // byte stream, so binary photos are copied unchanged
            out = new BufferedOutputStream(new FileOutputStream(localFile, false));
            int chr;
            // Reads one byte at a time; the buffered streams keep this from reaching the
            // underlying streams for each byte.
            while ((chr=in.read()) != -1) {
                out.write(chr);
            }
            out.flush();
            // A file counts only after a full copy, so an IOException leaves it out of the
            // progress.
            mCopiedFilesNumber += 1;
            if(mListener != null) {
                // Integer percentage. With 8 files, the third copy reports 300 / 8 = 37, and the
                // last reports 100 when the count matched.
                int progress = mCopiedFilesNumber*100 / mAllFilesNumber;
                mListener.onProgressChanged(progress);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally{
            if(in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        file.close();
    }

    /**
     * Parses the lumufilm file inside each entry of Lumudata. Entries without one, such as the
     * films_order file, fail to read and are skipped with a printed trace. If Lumudata is missing,
     * listFiles returns null and the method returns an empty list.
     */
    public ArrayList<Film> loadFilms(File externalDir) {
        File filmsDir = new File(externalDir, "Lumudata");
        File[] filmsDirs = filmsDir.listFiles();
        ArrayList<Film> films = new ArrayList<Film>();
        if(filmsDirs != null) {
            ObjectMapper om = getDeserializeObjectMapper();
            for(int i = 0; i < filmsDirs.length; i++) {
                File fileDir = filmsDirs[i];
                File lumufilm = new File(fileDir, "lumufilm");
                try {
                    Film film = om.readValue(lumufilm, Film.class);
                    films.add(film);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Wrapping the ascending comparator in reverseOrder gives descending getTimeInterval,
            // so intervals 5 and 9 come out as 9, then 5.
            Collections.sort(films, Collections.reverseOrder(new Comparator<Film>() {
                @Override
                public int compare(Film film, Film film2) {
                    return film.getTimeInterval().compareTo(film2.getTimeInterval());
                }
            }));
        }
        return films;
    }

    /**
     * Only file names containing "lumunote" are parsed, so .lumuphoto files are skipped. A missing
     * folder gives an empty list, and the notes are sorted by descending getTimeInterval as films
     * are.
     */
    public ArrayList<Note> loadNotes(File externalDir, String filmId) {
        File notesDir = new File(externalDir, "Lumudata/"+filmId+".lumufilm/lumunotes");
        File[] notesFiles = notesDir.listFiles();
        ArrayList<Note> notes = new ArrayList<Note>();
        if(notesFiles != null) {
            ObjectMapper om = getDeserializeObjectMapper();
            for(int i = 0; i < notesFiles.length; i++) {
                File noteFile = notesFiles[i];
                Note note = null;
                try {
                    if(noteFile.getName().contains(LUMU_NOTE)) {
                        note = om.readValue(noteFile, Note.class);
                        notes.add(note);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(notes, Collections.reverseOrder(new Comparator<Note>() {
                @Override
                public int compare(Note note, Note note2) {
                    return note.getTimeInterval().compareTo(note2.getTimeInterval());
                }
            }));
        }
        return notes;
    }

    public void deleteNote(File externalDir, String filmId,
                                  String noteId) {
        File notesDir = new File(externalDir, "Lumudata/"+filmId+".lumufilm/lumunotes");
        //delete note
        File[] files = notesDir.listFiles();
        for(File f: files) {
            // The substring match removes both <noteId>.lumunote and <noteId>.lumuphoto, and also
            // any other file whose name contains noteId.
            if(f.getName().contains(noteId)) {
                f.delete();
            }
        }
    }

    /**
     * The folder name is matched case-insensitively and removed with all its contents. films_order
     * keeps the film's entry; getOrderedFilms later drops the empty slot left by that entry.
     */
    public void deleteFilm(File externalDir, String filmId) {
        File filmsDir = new File(externalDir, "Lumudata");
        File[] files = filmsDir.listFiles();
        String filmName = filmId+".lumufilm";
        for(int i = 0; i < files.length; i++) {
            File filmFile = files[i];
            if(filmFile.getName().equalsIgnoreCase(filmName)) {
                recursiveDelete(filmFile);
            }
        }
    }

    /**
     * Children are deleted before their parent because File.delete fails on a non-empty directory.
     * Every delete result is ignored.
     */
    private void recursiveDelete(File file) {
        if(file.isDirectory()) {
            File[] files = file.listFiles();
            for(File f:files) {
                recursiveDelete(f);
            }
        }
        file.delete();
    }

    /**
     * photoName is the full file name with its suffix, while filmName gets ".lumufilm" appended.
     * Returns null when the file is missing, because the FileNotFoundException is caught, and also
     * when decodeStream cannot decode the data.
     */
    public Bitmap getPhoto(File externalDir, String filmName, String photoName) {
        String imagePath = externalDir + "/Lumudata/"+filmName+".lumufilm/lumunotes/" + photoName;
        File imageFile = null;
        Bitmap bitmap = null;
        try {
            imageFile = new File(imagePath);
            FileInputStream in = new FileInputStream(imageFile);
            bitmap = BitmapFactory.decodeStream(in, null, new BitmapFactory.Options());
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Name of the JSON object that maps film id to display index, where 0 is first.
     */
    public static final String FILMS_ORDER = "films_order";

    /**
     * Moves every stored film one index later and puts filmId at 0. For example, {"a":0,"b":1}
     * with a new film "c" becomes {"a":1,"b":2,"c":0}. A filmId already stored is moved to 0,
     * which leaves a gap at its old index. A read error is printed, and nothing is written.
     */
    public static void updateFilmsOrder(File externalDir, String filmId) {
        File dataFile = new File(externalDir, LUMU_DATA);
        dataFile.mkdirs();
        File films_order = new File(dataFile, FILMS_ORDER);
        ObjectMapper o = new ObjectMapper();
        o.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
        try {
            HashMap<String, Integer> items = o.readValue(films_order, HashMap.class);
            //update indexes
            for (String key : items.keySet()) {
                Integer val = items.get(key);
                val += 1;
                // Replacing the value of an existing key is not a structural change to a HashMap,
                // so doing it during keySet iteration does not throw
                // ConcurrentModificationException.
                items.put(key, val);
            }
            items.put(filmId, 0);
            //write to file
            o.writeValue(films_order, items);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes one null slot per stored entry and puts each film at its stored index. It appends
     * films that have no entry or whose index is past the slots, then drops any empty slots. For
     * example, order {"a":1,"b":0} and films [a,b,c] give [b,a,c]. If films_order is missing or
     * unreadable, items is returned unchanged.
     */
    public static ArrayList<Film> getOrderedFilms(File externalDir, ArrayList<Film> items) {
        File dataFile = new File(externalDir, LUMU_DATA);
        File films_order = new File(dataFile, FILMS_ORDER);
        if(films_order.exists()) {
            ObjectMapper o = new ObjectMapper();
            o.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);

            try {
                HashMap<String, Integer> orderedItems = o.readValue(films_order, HashMap.class);
                // The argument only sets capacity; the list starts empty, and the loop below fills
                // in the slots.
                ArrayList<Film> orderItems = new ArrayList<Film>(items.size());
                // one empty slot per stored index
                for(int i = 0; i < orderedItems.size(); i++) {
                    orderItems.add(null);
                }
                for(int i = 0; i < items.size(); i++) {
                    Film item = items.get(i);
                    String filmId = item.getFilmId();
                    if(orderedItems.containsKey(filmId)) {
                        int index = orderedItems.get(item.getFilmId());
                        // This happens when stored indexes have gaps. For example, {"a":3} makes
                        // one slot, so index 3 is past the end and "a" is appended after all
                        // slots.
                        if(index >= orderItems.size()) {
                            orderItems.add(item);
                        } else {
                            orderItems.set(orderedItems.get(item.getFilmId()), item);
                        }
                    } else {
                        orderItems.add(item);
                    }
                }
                //remove nulls from list
                ArrayList<Film> filteredItems = new ArrayList<Film>();
                for(Film f : orderItems) {
                    if(f != null) {
                        filteredItems.add(f);
                    }
                }
                // Reassigns the local parameter only; the caller's list itself is left as it was.
                items = filteredItems;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * An empty map deletes an existing file. An empty map with no file writes an empty JSON
     * object, and any other map replaces the file.
     */
    public static void saveFilmsOrder(File externalDir, HashMap<String, Integer> itemsOrder) {
        File dataFile = new File(externalDir, LUMU_DATA);
        dataFile.mkdirs();
        File films_order = new File(dataFile, FILMS_ORDER);
        if(films_order.exists() && itemsOrder.size() == 0) {
            films_order.delete();
        } else {
            ObjectMapper o = new ObjectMapper();
            o.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
            try {
                o.writeValue(films_order, itemsOrder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a new mapper on each call. The serializer is registered for Date, the type it
     * reports, and null fields are left out. The naming strategy writes names with a leading
     * capital, so a property filmId becomes "FilmId".
     */
    public static ObjectMapper getSerializeObjectMapper() {
        ObjectMapper o = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule("SimpleModule", new Version(1, 0, 0, null));
        simpleModule.addSerializer(new LumuDateSerializer());
        o.registerModule(simpleModule);
        o.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
        o.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        return o;
    }

    /**
     * Uses the same naming strategy as the serializing mapper, so names it wrote read back, and
     * Date values go through LumuDateDeserializer.
     */
    public static ObjectMapper getDeserializeObjectMapper() {
        ObjectMapper o = new ObjectMapper();
        SimpleModule simpleModule = new SimpleModule("SimpleModule", new Version(1, 0, 0, null));
        simpleModule.addDeserializer(Date.class, new LumuDateDeserializer());
        o.registerModule(simpleModule);
        o.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
        return o;
    }

    public void setListener(FileHelperListener listener) {
        this.mListener = listener;
    }

    /**
     * Because every callback is null-checked, this stops progress reports even while a copy is
     * running.
     */
    public void removeListener() {
        this.mListener = null;
    }

    /**
     * Both callbacks run on the thread that calls copyFiles. onPublishMaxProgress receives the
     * file count once before copying, and onProgressChanged receives a percentage after each
     * copied file.
     */
    public interface FileHelperListener {
        public void onPublishMaxProgress(int max);
        public void onProgressChanged(int progress);
    }
}
