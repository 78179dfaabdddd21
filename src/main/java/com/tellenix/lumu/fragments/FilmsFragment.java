package com.tellenix.lumu.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.tellenix.lumu.R;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.activities.NotesActivity;
import com.tellenix.lumu.adapters.FilmsAdapter;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.util.DropboxHelper;
import com.tellenix.lumu.util.FileHelper;
import com.tellenix.lumu.util.FilmsLoader;
import com.tellenix.lumu.views.FilmsListView;
import com.tellenix.lumu.views.MessageBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * Fragment showing the list of films.
 * 
 */
public class FilmsFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Film>>,
FilmsAdapter.FilmsAdapterListener {

    /**
     * Loader id for the films' list.
     */
    private final static int FILMS_LOADER = 0;

    /**
     * Parent activity.
     */
    private MainActivity mActivity;

    /**
     * Data adapter for the list.
     */
    private FilmsAdapter mAdapter;

    /**
     * List View.
     */
    private FilmsListView mListView;

    /**
     * Progress bar to display while loading the list.
     */
    private ProgressBar mProgressBar;

    /**
     * Flag to indicate if the fragment UI is currently displayed.
     */
    private boolean mIsActive;

    /**
     * List of films to delete.
     */
    private Set<String> mFilmsToDelete;

    /**
     * Current list of films.
     */
    private ArrayList<Film> mFilms;

    /**
     * Helper to operate with DropBox.
     */
    private DropboxHelper mDropboxHelper;

    /**
     * File pointing to the application's external storage folder.
     */
    private File mExternalFilesDir;

    /**
     * Helper views.
     */
    private MessageBar mMessageBar;

    /**
     * Reference to the film that has been temporally deleted from the list.
     */
    private Film mRemovedFilm;

    /**
     * Original position of the film that has been temporally deleted from the list.
     */
    private int mIndexOfRemovedFilm;

    /**
     * Temporal map to hold the id films and their top positions. It will be used to know how to animate
     * the removal of one item in the list.
     */
    private HashMap<Long, Integer> mItemIdTopMap;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity; any other activity fails this cast.
        this.mActivity = (MainActivity)activity;
        this.mActivity.hideNoLumu(false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActivity().getActionBar().setDisplayHomeAsUpEnabled(true);
        getActivity().getActionBar().setHomeButtonEnabled(true);

        setHasOptionsMenu(true);

        this.mFilmsToDelete = new HashSet<String>();
        this.mDropboxHelper = new DropboxHelper(getActivity().getApplicationContext());
        this.mExternalFilesDir = getActivity().getExternalFilesDir(null);
        this.mIsActive = true;

        this.mItemIdTopMap = new HashMap<Long, Integer>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.films_layout, null);
        // A view made again without onCreate (after onDestroyView) shows the loaded films too.
        this.mIsActive = true;
        this.mListView = (FilmsListView)v.findViewById(R.id.films_layout_films);
        this.mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        this.mProgressBar = (ProgressBar)v.findViewById(R.id.films_layout_progress_bar);
        // Message Bar
        this.mMessageBar = new MessageBar(this.mActivity, v);
        this.mMessageBar.setOnClickListener(new MessageBar.OnMessageClickListener() {

            @Override
            public void onMessageClick(Parcelable token) {
                // Undo puts the film back at its old index and unmarks it, which must happen
                // before deleteFilms runs, or the film is deleted anyway.
                if (FilmsFragment.this.mRemovedFilm != null) {
                    FilmsFragment.this.mFilms.add(FilmsFragment.this.mIndexOfRemovedFilm, FilmsFragment.this.mRemovedFilm);
                    FilmsFragment.this.mAdapter.updateIds(FilmsFragment.this.mFilms);
                    FilmsFragment.this.mAdapter.notifyDataSetChanged();
                    FilmsFragment.this.mListView.setFilmsList(FilmsFragment.this.mFilms);
                    FilmsFragment.this.mFilmsToDelete.remove(FilmsFragment.this.mRemovedFilm.getFilmId());
                    FilmsFragment.this.mRemovedFilm = null;
                }
            }
        });

        return v;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pending removals are committed when the fragment pauses, after which undo can no longer
        // bring them back.
        deleteFilms();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Stays visible until onLoadFinished hides it.
        this.mProgressBar.setVisibility(View.VISIBLE);
        // initLoader reuses an existing loader with this id, so a recreated fragment gets the last
        // result without loading again.
        getLoaderManager().initLoader(FILMS_LOADER, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // With the drawer open this fragment shows no menu items.
        if (this.mActivity.isDrawerOpen()) {
            menu.clear();
        } else {
            inflater.inflate(R.menu.films_menu, menu);
            MenuItem item = menu.findItem(R.id.films_menu_new_film);
            // We disable the New film menu item while loading the list.
            if (this.mFilms == null) {
                item.setEnabled(false);
            } else {
                item.setEnabled(true);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case R.id.films_menu_new_film:
            // Pending removals are written out first so they are no longer pending when the list
            // reloads after a save.
            deleteFilms();
            showDialog(null);
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    /**
     * Shows the dialog to create/edit a film.
     * @param film Film to edit or null if it is a new film.
     */
    private void showDialog(final Film film) {

        LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.new_film_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.new_film_title);
        builder.setView(v);
        // The listener is null here and set in onShow instead, because a builder listener always
        // dismisses the dialog, even on invalid input.
        builder.setPositiveButton(R.string.create_button, null);
        builder.setNegativeButton(R.string.cancel_button, null);

        if (film != null) {

            EditText filmNameEditText = (EditText)v.findViewById(R.id.new_film_layout_film_name);
            EditText cameraNameEditText = (EditText)v.findViewById(R.id.new_film_layout_camera_name);
            filmNameEditText.setText(film.getFilmTitle());
            cameraNameEditText.setText(film.getCameraTitle());
            builder.setTitle(R.string.edit_film_title);
            builder.setPositiveButton(R.string.edit_button, null);
        }
        final AlertDialog d = builder.create();
        d.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // getButton returns the button only once the dialog is shown, hence this is done
                // in onShow.
                Button positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        EditText filmNameEditText = (EditText)d.findViewById(R.id.new_film_layout_film_name);
                        EditText cameraNameEditText = (EditText)d.findViewById(R.id.new_film_layout_camera_name);
                        boolean isValid = true;
                        if (TextUtils.isEmpty(filmNameEditText.getText())) {
                            filmNameEditText.setError(getString(R.string.missing_film_name));
                            isValid = false;
                        }
                        if (TextUtils.isEmpty(cameraNameEditText.getText())) {
                            cameraNameEditText.setError(getString(R.string.missing_camera_name));
                            isValid = false;
                        }
                        if (isValid) {
                            Film newFilm;
                            // We use a film if it is an edit or construct a new one.
                            if (film != null) {
                                // An edit changes the film object in place, the same instance held
                                // in mFilms.
                                newFilm = film;
                                newFilm.setCameraTitle(String.valueOf(cameraNameEditText.getText()));
                                newFilm.setFilmTitle(String.valueOf(filmNameEditText.getText()));
                            } else {
                                newFilm = new Film();
                                newFilm.setCameraTitle(String.valueOf(cameraNameEditText.getText()));
                                newFilm.setFilmTitle(String.valueOf(filmNameEditText.getText()));
                                // One timestamp feeds both the date and the id, so they always
                                // agree.
                                long timeInMillis = System.currentTimeMillis();
                                newFilm.setTimeInterval(new Date(timeInMillis));
                                newFilm.setFilmId(FileHelper.getId(timeInMillis));
                            }

                            SaveFilmTask task = new SaveFilmTask();
                            task.execute(newFilm);

                            // The dialog closes only on valid input; otherwise it stays open with
                            // the field errors shown.
                            d.dismiss();
                        }
                    }
                });
            }
        });
        this.mActivity.showDialog(d, "NewFilmDialogFragment");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Loader<ArrayList<Film>> onCreateLoader(int id, Bundle args) {
        return new FilmsLoader(getActivity().getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoadFinished(Loader<ArrayList<Film>> loader, ArrayList<Film> films) {
        // The loader may deliver after onDestroyView; this flag stops it touching views that are
        // gone.
        if (this.mIsActive) {
            this.mProgressBar.setVisibility(View.GONE);
            // The loaded films are put in the order saved by saveOrder in the same folder.
            this.mFilms = FileHelper.getOrderedFilms(getActivity().getExternalFilesDir(null), films);
            this.mAdapter = new FilmsAdapter(getActivity().getApplicationContext(), -1, this.mFilms, this);
            this.mListView.setEmptyView(getView().findViewById(R.id.films_layout_empty_view));
            this.mListView.setAdapter(this.mAdapter);
            this.mListView.setFilmsList(this.mFilms);
            // Rebuilds the menu so the New film item becomes enabled now that mFilms is set.
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onLoaderReset(Loader<ArrayList<Film>> loader) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        this.mIsActive = false;
    }

    /**
     * Restarts the loader.
     */
    private void refresh() {
        // restartLoader drops the current loader's data and loads the films again.
        getLoaderManager().restartLoader(FILMS_LOADER, null, this);
    }

    /**
     * Deletes the marked films.
     */
    private void deleteFilms() {
        DeleteFilmsTask task = new DeleteFilmsTask();
        // The task gets its own copy of the marked ids and of the shown order, so later removals
        // and undos on this thread don't change them. Once handed on, a removal can't be undone.
        task.execute(this.mFilmsToDelete.toArray(new String[0]));
        this.mFilmsToDelete.clear();
        this.mRemovedFilm = null;
        this.mMessageBar.clear();
    }

    /**
     * Saves the order of the ListView items.
     */
    private void saveOrder(List<Film> films) {
        HashMap<String, Integer> itemsOrder = new HashMap<String, Integer>(films.size());

        // Maps each film id to its row index, e.g. [A, B, C] gives {A:0, B:1, C:2}.
        for (int i = 0; i < films.size(); i ++ ) {
            final Film item = films.get(i);
            itemsOrder.put(item.getFilmId(), i);
        }
        FileHelper.saveFilmsOrder(this.mExternalFilesDir, itemsOrder);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onItemClick(int position) {
        // If an item has been tapped, navigate to the notes activity to show all notes for the film.
        Film f = this.mAdapter.getItem(position);
        Intent i = new Intent(getActivity(), NotesActivity.class);
        // Film must be Parcelable or Serializable for this putExtra overload to apply.
        i.putExtra("film", f);
        startActivity(i);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeItem(final View viewToRemove) {
        // Touches are blocked during the animation so no second removal or tap acts on rows whose
        // positions are shifting.
        this.mListView.setEnabled(false);

        viewToRemove
            .animate()
            .setDuration(200)
            .alpha(0f)
            .translationX(this.mListView.getWidth())
            .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The view is recycled by the list, so its alpha and offset are restored
                        // before it is reused for another film.
                        viewToRemove.setAlpha(1);
                        viewToRemove.setTranslationX(0);
                        animateRemoval(mListView, viewToRemove);
                    }
            });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void editItem(View view, int position) {
        Film f = this.mAdapter.getItem(position);

        showDialog(f);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHandleTouchStart(int position, int startX, int startY) {
        // Only the coordinates are passed on; position is not used.
        this.mListView.handleTouchStart(startX, startY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onHandleTouchStop(int position) {
        // do nothing
    }

    /**
     * Animates the removal of an item from the list, moving up the following items.
     * @param listview The list view.
     * @param viewToRemove The child view being removed.
     */
    private void animateRemoval(final ListView listview, View viewToRemove) {
        // Tops are recorded by stable item id before the data changes, so that after relayout each
        // surviving row can slide from its old place. The row being removed is skipped.
        int firstVisiblePosition = listview.getFirstVisiblePosition();
        for (int i = 0; i < listview.getChildCount(); ++i) {
            View child = listview.getChildAt(i);
            if (child != viewToRemove) {
                int position = firstVisiblePosition + i;
                long itemId = this.mAdapter.getItemId(position);
                this.mItemIdTopMap.put(itemId, child.getTop());
            }
        }

        // The position has to be read while the view is still bound, before the film leaves
        // mFilms.
        int position = this.mListView.getPositionForView(viewToRemove);
        this.mRemovedFilm = this.mFilms.get(position);
        this.mIndexOfRemovedFilm = position;
        // The film is only marked here; it is deleted from storage when deleteFilms runs, on pause
        // or before a new film is made.
        this.mFilmsToDelete.add(this.mRemovedFilm.getFilmId());

        this.mFilms.remove(this.mRemovedFilm);
        this.mListView.setFilmsList(this.mFilms);

        // Ids are refreshed before the redraw because the pre-draw pass looks up start tops by the
        // adapter's item ids.
        this.mAdapter.updateIds(this.mFilms);

        this.mAdapter.notifyDataSetChanged();

        // mRemovedFilm keeps only the latest removal, so only the last one can be undone; earlier
        // ones stay marked for deletion.
        if (this.mMessageBar != null) {
            this.mMessageBar.clear();
        }
        this.mMessageBar.show(getString(R.string.removed_film), getString(R.string.undo), R.drawable.ic_undo);

        final ViewTreeObserver observer = listview.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Removed at once so the offsets are applied only on the first layout after the
                // data change, not on every later frame.
                observer.removeOnPreDrawListener(this);
                boolean firstAnimation = true;
                int firstVisiblePosition = listview.getFirstVisiblePosition();
                for (int i = 0; i < listview.getChildCount(); ++i) {
                    final View child = listview.getChildAt(i);
                    // Recycled rows may still carry an offset from an earlier gesture, so the
                    // container's translation and stateId tag are reset to 0.
                    child.findViewById(R.id.film_row_container).setTranslationX(0);
                    child.findViewById(R.id.film_row_container).setTag(R.id.stateId, 0);
                    int position = firstVisiblePosition + i;
                    long itemId = FilmsFragment.this.mAdapter.getItemId(position);
                    Integer startTop = FilmsFragment.this.mItemIdTopMap.get(itemId);
                    int top = child.getTop();
                    if (startTop != null) {
                        // startTop is an Integer and top an int, so this unboxes and compares the
                        // values, not the references.
                        if (startTop != top) {
                            int delta = startTop - top;
                            child.setTranslationY(delta);
                            child.animate().setDuration(200).translationY(0);
                            // Only the first moving child gets the end action, so the list is
                            // re-enabled once, when that slide finishes.
                            if (firstAnimation) {
                                child.animate().withEndAction(new Runnable() {
                                    @Override
                                    public void run() {
                                        mListView.setEnabled(true);
                                    }
                                });
                                firstAnimation = false;
                            }
                        }
                    } else {
                        // Animate new views along with the others. The catch is that they did not
                        // exist in the start state, so we must calculate their starting position
                        // based on neighboring views.
                        int childHeight = child.getHeight() + listview.getDividerHeight();
                        // A row that was off screen before has no recorded top, so its start is
                        // estimated from one row height plus the divider: below for i > 0, above
                        // for the first child. With height 100, divider 2 and top 306, startTop is
                        // 408, so it starts 102 px lower and slides up to 0.
                        startTop = top + (i > 0 ? childHeight : -childHeight);
                        int delta = startTop - top;
                        child.setTranslationY(delta);
                        child.animate().setDuration(200).translationY(0);
                        if (firstAnimation) {
                            child.animate().withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    mListView.setEnabled(true);
                                }
                            });
                            firstAnimation = false;
                        }
                    }
                }
                // No row slid (the last or only row went), so no end action re-enables the list.
                if (firstAnimation) {
                    mListView.setEnabled(true);
                }
                // Cleared so the next removal starts with no tops left over from this one.
                FilmsFragment.this.mItemIdTopMap.clear();
                return true;
            }
        });
    }

    /**
     * Task to save changes in a film asynchronously in the background.
     */
    private class SaveFilmTask extends AsyncTask<Film, Void, Void> {

        @Override
        protected Void doInBackground(Film... params) {
            Film film = params[0];
            // The activity may be gone by now, so its application context and folder are used.
            DropboxHelper dropboxHelper = new DropboxHelper(FilmsFragment.this.mActivity.getApplicationContext());
            // The linked account is checked when saving, as when loading and deleting.
            if (dropboxHelper.hasLinkedAccount()) {
                dropboxHelper.createFilm(FilmsFragment.this.mExternalFilesDir, film);
            } else {
                FileHelper helper = new FileHelper();
                helper.createFilm(FilmsFragment.this.mExternalFilesDir, film);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A screen that has gone meanwhile has no list to refresh.
            if (isAdded()) {
                refresh();
            }
        }
    }

    /**
     * Task to delete one or more films asynchronously in the background.
     */
    private class DeleteFilmsTask extends AsyncTask<String, Void, Void> {

        /**
         * The films as shown when the task was made; null while the list is still loading.
         */
        private final List<Film> mShownFilms = FilmsFragment.this.mListView.getFilmsList() == null ? null
                : new ArrayList<Film>(FilmsFragment.this.mListView.getFilmsList());

        @Override
        protected Void doInBackground(String... params) {
            FileHelper helper = new FileHelper();
            for (String id : params) {
                // The linked account is checked when deleting, as when loading and saving.
                if (FilmsFragment.this.mDropboxHelper.hasLinkedAccount()) {
                    FilmsFragment.this.mDropboxHelper.deleteFilm(id);
                } else {
                    helper.deleteFilm(FilmsFragment.this.mExternalFilesDir, id);
                }
            }
            // The order is saved after the deletions, from the list as shown when they were handed
            // on. A list still loading has no order to save (an empty one would delete films_order).
            if (this.mShownFilms != null) {
                saveOrder(this.mShownFilms);
            }
            return null;
        }
    }
}
