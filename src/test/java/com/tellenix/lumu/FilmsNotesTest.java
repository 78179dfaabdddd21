/*
 * Robolectric tests that drive the film and note screens as a user does, through AppDriver, and
 * then check both what is shown and what FileHelper reads back from disk. setUp marks external
 * storage mounted and the app as initialized, and it keeps the external files folder in mFiles.
 * storeFilm and storeNote write films and notes straight into that folder, so they must run before
 * AppDriver.launch if a screen is to load them. The app saves and loads in background tasks, so
 * each test polls with waitFor until the list, the file or the activity reaches the expected
 * state. The PragueGeocoder shadow answers address lookups for the test location only, which makes
 * note placemarks predictable.
 */
package com.tellenix.lumu;

import static com.tellenix.lumu.AppDriver.idle;
import static com.tellenix.lumu.AppDriver.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.activities.NewNoteActivity;
import com.tellenix.lumu.activities.NotesActivity;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;
import com.tellenix.lumu.beans.Placemark;
import com.tellenix.lumu.fragments.LumuDialogFragment;
import com.tellenix.lumu.fragments.PhotoFragment;
import com.tellenix.lumu.util.DropboxHelper;
import com.tellenix.lumu.util.FileHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

/** Films and notes. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FilmsNotesTest.PragueGeocoder.class)
public class FilmsNotesTest {

    /**
     * The test location, set as the last known GPS fix in newNoteFromPhotoScreen. The geocoder
     * shadow compares doubles with ==, so the fix must be built from these same constants.
     */
    static final double LAT = 50.0755;
    static final double LON = 14.4378;

    /** The address service: one address, for the test's location only. */
    @Implements(Geocoder.class)
    public static class PragueGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Karlovo namesti 13");
            address.setLocality("Prague");
            address.setCountryName("Czech Republic");
            address.setPostalCode("12000");
            // Exact coordinates give a list of one address; any other coordinates give an empty
            // list.
            return latitude == LAT && longitude == LON ? Collections.singletonList(address) : Collections.emptyList();
        }
    }

    /**
     * The app's external files folder. FileHelper keeps films under Lumudata here, and the tests
     * read and write it directly.
     */
    private File mFiles;

    @Before
    public void setUp() {
        // Set before any screen starts, because films live under getExternalFilesDir and the app
        // checks that storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Marks this as a later start with no tutorial, just as ExposureTest.start does.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putBoolean("initialized", true).commit();
        mFiles = AppDriver.context().getExternalFilesDir(null);
    }

    /**
     * New film through the menu's dialog (an empty name keeps it open with errors); its row shows the
     * name on the card; edit from the button that a swipe to the right uncovers.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newAndEditFilm() {
        // launch resets the singletons and follows the launcher into MainActivity, so files stored
        // before this line are loaded fresh.
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        // Waits for the Films list to have zero rows.
        ListView list = openFilms(activity, 0);

        shadowOf(activity).clickMenuItem(R.id.films_menu_new_film);
        AlertDialog dialog = dialog();
        EditText filmName = dialog.findViewById(R.id.new_film_layout_film_name);
        EditText cameraName = dialog.findViewById(R.id.new_film_layout_camera_name);
        // Both fields are empty, so each one gets its error and the dialog stays open.
        ok(dialog);
        assertEquals("Enter a film name", String.valueOf(filmName.getError()));
        assertEquals("Enter a camera name", String.valueOf(cameraName.getError()));
        filmName.setText("Portra 400");
        // A film name alone is still refused, which is why the next line checks that the dialog is
        // still showing.
        ok(dialog);
        assertTrue(dialog.isShowing());
        cameraName.setText("Nikon FM2");
        ok(dialog);
        assertFalse(dialog.isShowing());
        // The film is saved and the list refreshed in the background, so the test polls until both
        // texts are on screen.
        waitFor(() -> hasText(list, "Portra 400") && hasText(list, "Nikon FM2"));
        // showsOnScreen draws the whole window and looks for the title's colour, which proves that
        // no other layer covers the card.
        assertTrue(showsOnScreen(list.getChildAt(0).findViewById(R.id.film_row_film_title)));

        // A drag of 100 px to the right slides the card aside and uncovers the edit button
        // underneath.
        swipe(list.getChildAt(0), 100);
        // The tap goes through the root view, so it reaches the edit button only if the button is
        // really on top at that spot.
        tapOnScreen(list.getChildAt(0).findViewById(R.id.film_row_edit));
        dialog = dialog();
        filmName = dialog.findViewById(R.id.new_film_layout_film_name);
        assertEquals("Portra 400", filmName.getText().toString());
        filmName.setText("Portra 160");
        ok(dialog);
        waitFor(() -> hasText(list, "Portra 160"));
        // Storage holds only the renamed film: editing replaced the record and did not add a
        // second one.
        assertEquals(Arrays.asList("Portra 160"), titles(new FileHelper().loadFilms(mFiles)));

        // A film created just before the screen goes away is still saved.
        List<Runnable> background = new ArrayList<>();
        // Queued AsyncTasks are collected here instead of run, so the save is still pending when
        // the activity is destroyed.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(activity).clickMenuItem(R.id.films_menu_new_film);
        dialog = dialog();
        ((EditText) dialog.findViewById(R.id.new_film_layout_film_name)).setText("Delta 100");
        ((EditText) dialog.findViewById(R.id.new_film_layout_camera_name)).setText("Nikon FM2");
        ok(dialog);
        controller.pause().stop().destroy();
        // The pending save runs only after destroy, which shows that it finishes without a live
        // screen.
        background.forEach(Runnable::run);
        idle();
        assertEquals(Arrays.asList("Delta 100", "Portra 160"), titles(new FileHelper().loadFilms(mFiles)));
    }

    /** Swipe-delete: undo brings the film back, else it leaves storage when the screen pauses. */
    @Test
    public void deleteFilmWithUndo() {
        // Each film id comes from its millis. The newer film, at 2000, is listed first.
        Film kept = storeFilm("Kept", 2000);
        Film removed = storeFilm("Removed", 1000);
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        ListView list = openFilms(activity, 2);

        // Deletes the second row, the older film.
        swipeAndDelete(list.getChildAt(1));
        assertEquals(Arrays.asList("Kept"), titles(list));
        // No row slid up (the last one went), and the list takes touches again.
        assertTrue(list.isEnabled());
        assertTrue(AppDriver.isShown(activity, R.id.message_bar_text));
        // A row left swiped open shows at rest when the list is bound again by the undo.
        swipe(list.getChildAt(0), -100);
        // MessageBar's button hides the bar first and then calls the listener, which restores the
        // film.
        activity.findViewById(R.id.message_bar_button).performClick();
        idleFor(1000);
        assertEquals(Arrays.asList("Kept", "Removed"), titles(list));
        assertEquals(0f, list.getChildAt(0).findViewById(R.id.film_row_container).getTranslationX(), 0f);
        assertFalse(AppDriver.isShown(activity, R.id.message_bar_text));

        // The film's folder stays on disk while undo is still possible.
        swipeAndDelete(list.getChildAt(1));
        assertTrue(filmDir(removed).exists());
        controller.pause();
        // Pausing commits the delete in the background, so the test polls until the folder is
        // gone.
        waitFor(() -> !filmDir(removed).exists());
        assertTrue(filmDir(kept).exists());
        // Once deleted it stays deleted: an undo after that brings no row back.
        controller.resume();
        activity.findViewById(R.id.message_bar_button).performClick();
        idleFor(1000);
        assertEquals(Arrays.asList("Kept"), titles(list));
    }

    /**
     * A film dragged down by its handle shows as picked until the finger lifts, and keeps its
     * place in films_order and after a reload.
     */
    @Test
    public void reorderFilmsByHandle() {
        // Creation times run from newest to oldest, so the list starts in the order A, B, C.
        storeFilm("A", 3000);
        storeFilm("B", 2000);
        storeFilm("C", 1000);
        ActivityController<MainActivity> controller = AppDriver.launch();
        ListView list = openFilms(controller.get(), 3);
        assertEquals(Arrays.asList("A", "B", "C"), titles(list));

        // The card's colour at rest, read from its background's current state.
        int unpicked = cardColour(list.getChildAt(0));
        // A tap on the handle picks the row: its colour changes and no row is added or removed.
        tapOnScreen(list.getChildAt(0).findViewById(R.id.film_row_drag_handle));
        assertEquals(3, list.getCount());
        assertTrue(cardColour(list.getChildAt(0)) != unpicked);
        int rowHeight = list.getChildAt(0).getHeight();
        int x = list.getWidth() / 2;
        // The drag starts in the middle of row 0 and moves down in quarter-row steps until it
        // lifts at 3 row heights. With rows 100 px high, y goes 50, 75, ... 275 and then lifts at
        // 300, which carries A past B and C.
        touch(list, MotionEvent.ACTION_DOWN, x, rowHeight / 2);
        for (int y = rowHeight / 2; y < 3 * rowHeight; y += rowHeight / 4) {
            touch(list, MotionEvent.ACTION_MOVE, x, y);
        }
        touch(list, MotionEvent.ACTION_UP, x, 3 * rowHeight);
        // After the lift, every row is back to the resting colour.
        idleFor(100);
        assertEquals(Arrays.asList("B", "C", "A"), titles(list));
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(unpicked, cardColour(list.getChildAt(i)));
        }

        // Pausing writes films_order in the background. getOrderedFilms applies that order to what
        // loadFilms returns.
        controller.pause();
        List<String> order = Arrays.asList("B", "C", "A");
        waitFor(() -> order.equals(titles(FileHelper.getOrderedFilms(mFiles, new FileHelper().loadFilms(mFiles)))));
        controller.stop().destroy();
        // A fresh launch reads films_order again and shows the same order.
        assertEquals(order, titles(openFilms(AppDriver.launch().get(), 3)));
    }

    /**
     * A new note with text, photo and address is saved into the chosen film and shows there; a
     * location turned off before Save is not saved.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void newNoteFromPhotoScreen() throws Exception {
        storeFilm("Portra", 2000);
        // The older film lists second, so it sits at position 1 in the note's film spinner and in
        // the Films list.
        Film chosen = storeFilm("HP5", 1000);
        Context app = AppDriver.context();
        // Granted up front so that choosing a photo and a location needs no permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(LAT);
        fix.setLongitude(LON);
        fix.setTime(System.currentTimeMillis());
        // The last known GPS fix sits at the test location, which the geocoder shadow turns into
        // the test address.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // On a device the image loader's cache is the external cache folder.
        File loaderCache = new File(Environment.getExternalStorageDirectory(), "Android/data/com.tellenix.lumu/cache");
        loaderCache.getParentFile().mkdirs();
        // A symbolic link makes the loader's cache path under external storage point into the
        // app's external cache folder, so images it caches have a real place to go.
        Files.createSymbolicLink(loaderCache.toPath(), app.getExternalCacheDir().toPath());
        // A 40 x 30 red PNG, returned later as the user's chosen photo.
        File picked = new File(app.getCacheDir(), "picked.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        MainActivity main = AppDriver.launch().get();
        PhotoFragment photo = (PhotoFragment) main.getFragmentManager().findFragmentByTag("PhotoFragment");
        NewNoteActivity activity = openNewNote(main);
        // The summary is built from PhotoFragment's labels. The no-"null" check makes sure those
        // labels were set before the note screen copied them.
        String summary = photo.getTimeLabel() + " sec at f/" + photo.getApertureLabel() + " ISO " + photo.getIsoLabel();
        assertFalse(summary.contains("null"));
        assertTrue(hasText(activity.findViewById(R.id.new_note_layout_summary), summary));
        assertTrue(saveEnabled(activity));

        ((Spinner) activity.findViewById(R.id.new_note_layout_films)).setSelection(1);
        ((EditText) activity.findViewById(R.id.new_note_layout_note)).setText("Golden hour");
        TextView photoView = activity.findViewById(R.id.new_note_layout_photo);
        photoView.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // Delivers the file's Uri as the chooser's result, just as a picker app would.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The photo field turns selected once the image has loaded.
        waitFor(photoView::isSelected);
        TextView location = activity.findViewById(R.id.new_note_layout_location);
        location.performClick();
        // The shown address joins the address line, the locality and the country, each separated
        // by a comma.
        waitFor(() -> hasText(location, "Karlovo namesti 13, Prague, Czech Republic"));
        shadowOf(activity).clickMenuItem(R.id.new_note_menu_save_note);
        waitFor(activity::isFinishing);

        // The note is the only one in the chosen film, so it is at index 0.
        Note note = new FileHelper().loadNotes(mFiles, chosen.getFilmId()).get(0);
        assertEquals("Golden hour", note.getText());
        assertEquals(photo.getIsoLabel(), note.getParamIso());
        // The location is stored as two strings: latitude, then longitude.
        assertEquals(Arrays.asList(String.valueOf(LAT), String.valueOf(LON)), Arrays.asList(note.getLocation()));
        assertEquals("12000", note.getPlacemark().getPostalCode());
        Bitmap stored = new FileHelper().getPhoto(mFiles, chosen.getFilmId(), note.getPhotoName());
        // The pixel at (20, 15) is the middle of the 40 x 30 photo, read back from the film's
        // folder.
        assertEquals(Color.RED, stored.getPixel(20, 15));

        // Position 1 among the two films is the chosen, older film.
        NotesActivity notes = openNotes(main, openFilms(main, 2), 1);
        assertTrue(hasText(notes.findViewById(R.id.notes_layout_list), "Golden hour"));
        // The thumbnail is the photo darkened by 50.
        ImageView thumbnail = notes.findViewById(R.id.note_row_thumbnail);
        waitFor(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        // The red channel darkened by 50 gives 255 - 50 = 205, and green and blue stay at 0.
        assertEquals(Color.rgb(205, 0, 0), ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getPixel(1, 1));

        // A location turned on and then off again before Save is not saved.
        AppDriver.openDrawerItem(main, 3);
        NewNoteActivity second = openNewNote(main);
        ((Spinner) second.findViewById(R.id.new_note_layout_films)).setSelection(1);
        ((EditText) second.findViewById(R.id.new_note_layout_note)).setText("Overcast");
        TextView secondLocation = second.findViewById(R.id.new_note_layout_location);
        secondLocation.performClick();
        waitFor(() -> hasText(secondLocation, "Karlovo namesti 13, Prague, Czech Republic"));
        // The second click clears the location, so the note is saved with no location and no
        // placemark.
        secondLocation.performClick();
        assertFalse(secondLocation.isSelected());
        shadowOf(second).clickMenuItem(R.id.new_note_menu_save_note);
        waitFor(second::isFinishing);
        Note overcast = new FileHelper().loadNotes(mFiles, chosen.getFilmId()).stream()
                .filter(n -> "Overcast".equals(n.getText())).findFirst().get();
        assertNull(overcast.getLocation());
        assertNull(overcast.getPlacemark());

        // Turned while saving: the progress dialog, which can't be rebuilt, goes with the old screen.
        shadowOf(main).clickMenuItem(R.id.measure_menu_new_note);
        ActivityController<NewNoteActivity> turning = Robolectric.buildActivity(NewNoteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        waitFor(() -> turning.get().findViewById(R.id.new_note_layout_films).isEnabled());
        // Background tasks are dropped, so the save never finishes and its progress dialog stays
        // up.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        shadowOf(turning.get()).clickMenuItem(R.id.new_note_menu_save_note);
        idle();
        assertTrue(turning.get().getFragmentManager().findFragmentByTag("progress_dialog") instanceof LumuDialogFragment);
        // recreate rebuilds the activity the way a screen rotation does.
        turning.recreate();
        idle();
        assertNull(turning.get().getFragmentManager().findFragmentByTag("progress_dialog"));
    }

    /** With no film to put it in, a new note cannot be saved. */
    @Test
    public void newNoteWithoutFilmCannotBeSaved() {
        // No film was stored, so the spinner has nothing to choose.
        NewNoteActivity activity = openNewNote(AppDriver.launch().get());
        assertFalse(saveEnabled(activity));
        assertTrue(hasText(activity.findViewById(R.id.new_note_layout_films), "No films yet"));
    }

    /**
     * A film's notes by month; a note with a photo opens with it shown; a note edited into another
     * film leaves the list; delete.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void notesOfAFilm() {
        Film portra = storeFilm("Portra", 2000);
        Film hp5 = storeFilm("HP5", 1000);
        // Two notes in April and one in March should give one header per month.
        storeNote(portra, "Old town", "2014-03-15");
        Note bridge = storeNote(portra, "Bridge", "2014-04-15");
        bridge.setPhotoName(bridge.getNoteId() + ".lumuphoto");
        // createNote is called again so that the note's file now includes the photo name, and then
        // the photo itself is added under the note's id.
        new FileHelper().createNote(mFiles, bridge, portra.getFilmId());
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        new FileHelper().addPhoto(mFiles, red, portra.getFilmId(), bridge.getNoteId());
        storeNote(portra, "Castle", "2014-04-20");
        MainActivity main = AppDriver.launch().get();
        NotesActivity notes = openNotes(main, openFilms(main, 2), 0);
        ViewGroup list = notes.findViewById(R.id.notes_layout_list);
        assertEquals(1, shown(list, "April 2014").size());
        assertEquals(1, shown(list, "March 2014").size());

        // A tap at (1, 1) on the row's container opens the editor for a result.
        tap(row(list, "Bridge").findViewById(R.id.note_row_container));
        ShadowActivity.IntentForResult edit = shadowOf(notes).getNextStartedActivityForResult();
        NewNoteActivity editor = Robolectric.buildActivity(NewNoteActivity.class, edit.intent).setup().get();
        Spinner films = editor.findViewById(R.id.new_note_layout_films);
        waitFor(films::isEnabled);
        assertEquals("Portra", ((Film) films.getSelectedItem()).getFilmTitle());
        assertTrue(hasText(editor.findViewById(R.id.new_note_layout_note), "Bridge"));
        TextView photo = editor.findViewById(R.id.new_note_layout_photo);
        waitFor(photo::isSelected);
        // Layer 1 of the photo field's background holds the note's photo.
        Drawable card = ((LayerDrawable) photo.getBackground()).getDrawable(1);
        assertEquals(Color.RED, ((BitmapDrawable) card).getBitmap().getPixel(1, 1));
        // Moves the note to the second film, HP5. The notes screen gets the editor's result and
        // drops the row.
        films.setSelection(1);
        shadowOf(editor).clickMenuItem(R.id.new_note_menu_save_note);
        waitFor(editor::isFinishing);
        shadowOf(notes).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        idle();
        assertFalse(hasText(list, "Bridge"));
        assertEquals(Arrays.asList("Bridge"), texts(hp5));
        // Portra keeps the other two notes, in the order loadNotes returns them.
        assertEquals(Arrays.asList("Castle", "Old town"), texts(portra));

        // The row leaves the list at once, but storage is updated later, which is why the last
        // check polls.
        row(list, "Old town").findViewById(R.id.note_row_delete).performClick();
        idle();
        assertFalse(hasText(list, "Old town"));
        waitFor(() -> texts(portra).equals(Arrays.asList("Castle")));
    }

    /** PascalCase names, dates as "seconds.mmm", every field read back; films_order, new film first. */
    @Test
    public void filmAndNoteFilesRoundTrip() throws Exception {
        FileHelper helper = new FileHelper();
        // 1394884800123 ms is written as "1394884800.123": whole seconds, a dot, then the
        // remaining milliseconds.
        Film film = storeFilm("Portra", 1394884800123L);
        Note note = storeNote(film, "Old town", "2014-03-15");
        note.setPhotoName(note.getNoteId() + ".lumuphoto");
        note.setLocation(new String[] {"50.0755", "14.4378"});
        Placemark placemark = new Placemark();
        placemark.setName("Karlovo namesti 13");
        placemark.setLocality("Prague");
        placemark.setCountry("Czech Republic");
        placemark.setPostalCode("12000");
        note.setPlacemark(placemark);
        helper.createNote(mFiles, note, film.getFilmId());

        ObjectMapper mapper = new ObjectMapper();
        assertEquals("1394884800.123", mapper.readTree(new File(filmDir(film), "lumufilm")).get("TimeInterval").textValue());
        JsonNode noteJson = mapper.readTree(new File(filmDir(film), "lumunotes/" + note.getNoteId() + ".lumunote"));
        // storeNote sets 456 ms on every note, so the written time always ends in ".456".
        assertTrue(noteJson.get("TimeInterval").textValue().matches("\\d+\\.456"));
        assertEquals("12000", noteJson.get("Placemark").get("PostalCode").textValue());
        // Comparing the JSON that the mapper writes for each object checks every field at once.
        assertEquals(mapper.writeValueAsString(film), mapper.writeValueAsString(helper.loadFilms(mFiles).get(0)));
        assertEquals(mapper.writeValueAsString(note),
                mapper.writeValueAsString(helper.loadNotes(mFiles, film.getFilmId()).get(0)));

        // With no Dropbox account linked, a film written there is reported as not saved.
        assertFalse(new DropboxHelper(AppDriver.context()).createFilm(mFiles, film));

        Film b = storeFilm("B", 1000);
        HashMap<String, Integer> order = new HashMap<>();
        order.put(b.getFilmId(), 0);
        order.put(film.getFilmId(), 1);
        // The saved order puts B at 0 and the first film at 1.
        FileHelper.saveFilmsOrder(mFiles, order);
        storeFilm("C", 100);
        // C was created after the order was saved, so it is missing from films_order and appears
        // ahead of the films that are listed there.
        assertEquals(Arrays.asList("C", "B", "Portra"), titles(FileHelper.getOrderedFilms(mFiles, helper.loadFilms(mFiles))));
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for up to 5 s, letting the main looper run between checks.
        AppDriver.waitFor("condition", 5000, condition);
    }

    private static ListView openFilms(MainActivity activity, int count) {
        AppDriver.openDrawerItem(activity, 1);
        ListView list = activity.findViewById(R.id.films_layout_films);
        // Waits until the adapter is set and the list holds the expected number of films. The idle
        // that follows lets the row views be laid out before callers read them.
        waitFor(() -> list.getAdapter() != null && list.getCount() == count);
        idle();
        return list;
    }

    private static NewNoteActivity openNewNote(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.measure_menu_new_note);
        Intent intent = shadowOf(main).getNextStartedActivity();
        NewNoteActivity activity = Robolectric.buildActivity(NewNoteActivity.class, intent).setup().get();
        View films = activity.findViewById(R.id.new_note_layout_films);
        // The spinner shows this text while films are loading, so its disappearance means the film
        // choice is ready.
        waitFor(() -> !hasText(films, "Loading films\u2026"));
        return activity;
    }

    private static NotesActivity openNotes(MainActivity main, ListView films, int position) {
        tap(films.getChildAt(position).findViewById(R.id.film_row_touch_element));
        Intent intent = shadowOf(main).getNextStartedActivity();
        // A tap on a film row starts NotesActivity. The test builds that activity itself from the
        // captured intent.
        NotesActivity notes = Robolectric.buildActivity(NotesActivity.class, intent).setup().get();
        StickyListHeadersListView list = notes.findViewById(R.id.notes_layout_list);
        waitFor(() -> list.getAdapter() != null);
        idle();
        return notes;
    }

    /** The save item's state as the activity's own menu sets it up. */
    private static boolean saveEnabled(Activity activity) {
        // A PopupMenu is used only for its empty Menu. The activity's own onCreateOptionsMenu
        // fills it, so the save item's enabled state can be read without an action bar.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.new_note_menu_save_note).isEnabled();
    }

    /** Swipes the row's card sideways by dx (left when negative) with a finger on it. */
    private static void swipe(View row, int dx) {
        View touchElement = row.findViewById(R.id.film_row_touch_element);
        int x = row.getWidth() / 2;
        // A single MOVE of dx moves the card. The idle afterwards lets it settle open or shut.
        touch(touchElement, MotionEvent.ACTION_DOWN, x, 10);
        touch(touchElement, MotionEvent.ACTION_MOVE, x + dx, 10);
        touch(touchElement, MotionEvent.ACTION_UP, x + dx, 10);
        idleFor(500);
    }

    /** Swipes the row left to show its delete button, taps it and lets the row slide away. */
    static void swipeAndDelete(View row) {
        swipe(row, -100);
        // A negative translationX confirms that the card slid left and the delete button is
        // exposed.
        assertTrue(row.findViewById(R.id.film_row_container).getTranslationX() < 0);
        tapOnScreen(row.findViewById(R.id.film_row_delete));
        idleFor(1000);
    }

    /**
     * Taps the middle of the view's place on the screen: the window hands the touch to whatever
     * lies on top there.
     */
    private static void tapOnScreen(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int x = at[0] + view.getWidth() / 2;
        int y = at[1] + view.getHeight() / 2;
        // Window coordinates are dispatched through the root view, so the touch goes to whatever
        // view lies on top at that point.
        touch(view.getRootView(), MotionEvent.ACTION_DOWN, x, y);
        touch(view.getRootView(), MotionEvent.ACTION_UP, x, y);
        idleFor(100);
    }

    /** Whether the text's own colour is drawn inside its place on the screen (not covered). */
    private static boolean showsOnScreen(TextView text) {
        View screen = text.getRootView();
        // The whole window is drawn into a bitmap the size of the root view.
        Bitmap drawn = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(drawn));
        int[] at = new int[2];
        text.getLocationInWindow(at);
        int ink = text.getCurrentTextColor();
        for (int x = at[0]; x < at[0] + text.getWidth(); x++) {
            for (int y = at[1]; y < at[1] + text.getHeight(); y++) {
                int p = drawn.getPixel(x, y);
                // A pixel counts as ink when the three channel differences add up to less than 48.
                // For black ink, a pixel of (10, 10, 10) sums to 30 and matches, while one of (20,
                // 20, 20) sums to 60 and does not.
                if (Math.abs(Color.red(p) - Color.red(ink)) + Math.abs(Color.green(p) - Color.green(ink))
                        + Math.abs(Color.blue(p) - Color.blue(ink)) < 48) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The colour the row's card shows now. */
    private static int cardColour(View row) {
        // getCurrent picks the state's drawable, which must be a ColorDrawable for this cast to
        // work.
        return ((ColorDrawable) row.findViewById(R.id.film_row_container).getBackground().getCurrent()).getColor();
    }

    private Film storeFilm(String title, long millis) {
        Film film = new Film();
        film.setFilmTitle(title);
        film.setCameraTitle("Leica M6");
        film.setTimeInterval(new Date(millis));
        // The id is derived from millis, so each test gives its films different times.
        film.setFilmId(FileHelper.getId(millis));
        new FileHelper().createFilm(mFiles, film);
        return film;
    }

    private Note storeNote(Film film, String text, String day) {
        Note note = new Note();
        // Timestamp.valueOf reads the day at noon local time with 456 ms.
        Date date = Timestamp.valueOf(day + " 12:00:00.456");
        note.setNoteId(FileHelper.getId(date.getTime()));
        note.setTimeInterval(date);
        note.setText(text);
        note.setParamT("1/125");
        note.setParamF("5.6");
        note.setParamIso("400");
        new FileHelper().createNote(mFiles, note, film.getFilmId());
        return note;
    }

    private List<String> texts(Film film) {
        return new FileHelper().loadNotes(mFiles, film.getFilmId()).stream().map(Note::getText).collect(Collectors.toList());
    }

    private static List<String> titles(List<Film> films) {
        return films.stream().map(Film::getFilmTitle).collect(Collectors.toList());
    }

    private File filmDir(Film film) {
        // Each film is a folder named after its id, with the .lumufilm suffix, inside Lumudata.
        return new File(mFiles, "Lumudata/" + film.getFilmId() + ".lumufilm");
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog shown by posted work exists before the latest dialog is read.
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** The film titles of the rows as shown. */
    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        // Only the rows laid out on screen are read, not every item in the adapter.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.film_row_film_title)).getText().toString());
        }
        return titles;
    }

    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch. The idle then runs whatever the touch posted.
        event.recycle();
        idle();
    }

    private static void tap(View view) {
        // (1, 1) is in the view's own coordinates, just inside its top-left corner.
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** The list row holding a shown text. */
    private static View row(View list, String text) {
        View view = shown(list, text).get(0);
        // Climbs from the text up to the list's direct child, which is the row itself.
        while (!(view.getParent() instanceof ListView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    private static boolean hasText(View root, String text) {
        return !shown(root, text).isEmpty();
    }

    /** The shown TextViews under root (root included) with exactly this text. */
    private static List<View> shown(View root, String text) {
        List<View> found = new ArrayList<>();
        // isShown also checks the ancestors' visibility, so text in a hidden row is not counted.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            found.add(root);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(shown(((ViewGroup) root).getChildAt(i), text));
            }
        }
        return found;
    }
}
