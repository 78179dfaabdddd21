/*
 * Loads films on a background thread each time loading starts, from Dropbox when an account is
 * linked and otherwise from local files through FileHelper.
 */
package com.tellenix.lumu.util;

import android.content.AsyncTaskLoader;
import android.content.Context;

import com.tellenix.lumu.beans.Film;

import java.util.ArrayList;

public class FilmsLoader extends AsyncTaskLoader<ArrayList<Film>> {

    public FilmsLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Keeps no cached result, so each start reloads from storage.
        forceLoad();
    }

    @Override
    public ArrayList<Film> loadInBackground() {
        FileHelper fileHelper = new FileHelper();
        DropboxHelper dropboxHelper = new DropboxHelper(getContext().getApplicationContext());
        return dropboxHelper.hasLinkedAccount() ? dropboxHelper.loadFilms()
                : fileHelper.loadFilms(getContext().getExternalFilesDir(null));
    }

}
