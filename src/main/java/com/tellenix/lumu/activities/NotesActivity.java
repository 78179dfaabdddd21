package com.tellenix.lumu.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import com.tellenix.lumu.R;
import com.tellenix.lumu.adapters.NotesAdapter;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;
import com.tellenix.lumu.util.DropboxHelper;
import com.tellenix.lumu.util.FileHelper;

import java.io.File;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Shows the notes of the film given in the "film" extra, grouped by month. Tapping a note opens
 * it for editing, and its delete button removes it.
 */
public class NotesActivity extends Activity implements NotesAdapter.NoteAdapterListener {

    private static final int EDIT_NOTE_REQUEST_CODE = 0;

    private Film mFilm;
    private ArrayList<Note> mNotes;
    private NotesAdapter mAdapter;
    private StickyListHeadersListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.notes_layout);
        mFilm = (Film) getIntent().getSerializableExtra("film");
        getActionBar().setTitle(mFilm.getFilmTitle());
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mListView = (StickyListHeadersListView) findViewById(R.id.notes_layout_list);

        new LoadNotesTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == EDIT_NOTE_REQUEST_CODE && resultCode == RESULT_OK) {
            Note note = (Note) data.getSerializableExtra("note");
            // An edit keeps the note id, which finds the old copy in the list.
            for (int i = 0; i < mNotes.size(); i++) {
                if (mNotes.get(i).getNoteId().equals(note.getNoteId())) {
                    // A note moved to another film no longer belongs here.
                    if (data.getBooleanExtra("hasMoved", false)) {
                        mNotes.remove(i);
                    } else {
                        mNotes.set(i, note);
                    }
                    break;
                }
            }
            updateAdapter();
        }
    }

    /**
     * Makes a new adapter from mNotes, since the adapter builds its id map only once.
     */
    private void updateAdapter() {
        mAdapter = new NotesAdapter(this, -1, mNotes, mFilm, this);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void removeItem(View view) {
        Note note = mAdapter.getItem(mListView.getPositionForView(view));
        mNotes.remove(note);
        updateAdapter();
        new DeleteNoteTask().execute(note);
    }

    @Override
    public void onItemClick(int position) {
        Intent intent = new Intent(this, NewNoteActivity.class);
        intent.putExtra("note", mAdapter.getItem(position));
        intent.putExtra("film", mFilm);
        startActivityForResult(intent, EDIT_NOTE_REQUEST_CODE);
    }

    @Override
    public void onDragStart() {
        // The list must not scroll away while a row is dragged.
        mListView.getWrappedList().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public void onDragStop() {
        mListView.getWrappedList().requestDisallowInterceptTouchEvent(false);
    }

    /**
     * Loads the film's notes from Dropbox when an account is linked, otherwise from the external
     * files folder, and makes any thumbnail missing from the cache folder.
     */
    private class LoadNotesTask extends AsyncTask<Void, Void, ArrayList<Note>> {

        @Override
        protected ArrayList<Note> doInBackground(Void... params) {
            Context context = getApplicationContext();
            DropboxHelper dropboxHelper = new DropboxHelper(context);
            FileHelper fileHelper = new FileHelper();
            boolean isDropbox = dropboxHelper.hasLinkedAccount();
            String filmId = mFilm.getFilmId();
            ArrayList<Note> notes = isDropbox ? dropboxHelper.loadNotes(filmId)
                    : fileHelper.loadNotes(getExternalFilesDir(null), filmId);

            // Thumbnails live in the cache folder under the photo name, so they go missing when
            // the cache is cleared or the notes came from another device.
            for (Note note : notes) {
                String photoName = note.getPhotoName();
                if (photoName != null && !new File(getExternalCacheDir(), photoName).exists()) {
                    Bitmap photo = isDropbox ? dropboxHelper.getPhoto(filmId, photoName)
                            : fileHelper.getPhoto(getExternalFilesDir(null), filmId, photoName);
                    // A photo that cannot be read leaves the note with its placeholder.
                    if (photo != null) {
                        NewNoteActivity.generateThumbnail(context, photo, note);
                    }
                }
            }
            return notes;
        }

        @Override
        protected void onPostExecute(ArrayList<Note> notes) {
            super.onPostExecute(notes);
            mNotes = notes;
            // Set only now, so "No notes" does not show while loading.
            mListView.setEmptyView(findViewById(R.id.notes_layout_empty_view));
            updateAdapter();
        }
    }

    /**
     * Deletes a note and its photo from Dropbox or from the external files folder.
     */
    private class DeleteNoteTask extends AsyncTask<Note, Void, Void> {

        @Override
        protected Void doInBackground(Note... params) {
            String noteId = params[0].getNoteId();
            DropboxHelper dropboxHelper = new DropboxHelper(getApplicationContext());
            if (dropboxHelper.hasLinkedAccount()) {
                dropboxHelper.deleteNote(mFilm.getFilmId(), noteId);
            } else {
                new FileHelper().deleteNote(getExternalFilesDir(null), mFilm.getFilmId(), noteId);
            }
            return null;
        }
    }
}
