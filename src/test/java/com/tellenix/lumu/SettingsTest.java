/*
 * Drives each row of the Settings list inside a launched MainActivity under Robolectric, then
 * checks what the tap left behind: stored preferences, files on the phone and in the Dropbox
 * folder, dialogs, started intents and view backgrounds. setUp runs before each test, marking the
 * app initialized and clearing the shared progress log; openSettings must then run before
 * position, row or tap, because it sets mList. The RecordedProgressDialog shadow logs each value
 * the progress bar shows, and assertFilledFileByFile compares that log with one step per copied
 * file.
 */
package com.tellenix.lumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dropbox.sync.android.DbxAuthActivity;
import com.tellenix.lumu.activities.CalibrationActivity;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;
import com.tellenix.lumu.util.DropboxHelper;
import com.tellenix.lumu.util.FileHelper;
import com.tellenix.lumu.util.PhotoParametersHelper;

import eu.janmuller.android.simplecropimage.CropImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Every entry of the Settings screen, tapped in its list as a user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SettingsTest.RecordedProgressDialog.class)
public class SettingsTest {

    /** A progress dialog that records the value its bar shows after each step the app sets. */
    @Implements(ProgressDialog.class)
    public static class RecordedProgressDialog extends ShadowProgressDialog {
        /**
         * Static, so the shadow and the test read the same list; setUp clears it, so no test sees
         * values logged by an earlier one.
         */
        static final List<Integer> sShown = new ArrayList<>();

        /**
         * Robolectric injects the ProgressDialog instance that this shadow is attached to.
         */
        @RealObject
        private ProgressDialog mDialog;

        @Implementation
        protected void setProgress(int value) {
            // Goes through the @Direct reflector so the real setProgress still runs and the bar
            // moves; calling mDialog.setProgress here would land back in this method.
            reflector(ProgressDialogReflector.class, mDialog).setProgress(value);
            // Logs getProgress after the real call, so the list holds the value the bar ended up
            // showing rather than the raw argument.
            sShown.add(mDialog.getProgress());
        }
    }

    @ForType(ProgressDialog.class)
    interface ProgressDialogReflector {
        @Direct
        void setProgress(int value);
    }

    /**
     * Used as folder and file names by filmFile and noteFile; the note is stored inside this
     * film's folder.
     */
    private static final String FILM_ID = "2024.05.01.10.00.00.000";
    private static final String NOTE_ID = "2024.05.01.10.05.00.000";

    /**
     * Set by openSettings, like mMain and mList; all three stay null until it runs.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mMain;
    private ListView mList;
    /**
     * The app's external files dir, the phone-side root under which FileHelper writes the Lumudata
     * tree.
     */
    private File mPhone;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // The flag is written with commit, which saves it synchronously, so it is already stored
        // when a test launches the activity.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(AppDriver.context());
        mPrefs.edit().putBoolean("initialized", true).commit();
        mPhone = AppDriver.context().getExternalFilesDir(null);
        // Empties the static log so each test's assertFilledFileByFile sees only its own steps.
        RecordedProgressDialog.sShown.clear();
    }

    /** The bar counts the files: one step a copied file, full only after the last. */
    private static void assertFilledFileByFile(ProgressDialog progress, int files) {
        // The bar's maximum must equal the number of copied files.
        assertEquals(files, progress.getMax());
        // The log must be exactly 1..files in order; for files = 2 that is [1, 2], so a repeated,
        // skipped, zero or extra step fails the test.
        assertEquals(IntStream.rangeClosed(1, files).boxed().collect(Collectors.toList()), RecordedProgressDialog.sShown);
    }

    /** Starts the app and opens Settings, after the given drawer rows. */
    private void openSettings(int... before) {
        mController = AppDriver.launch();
        mMain = mController.get();
        // Opens the given drawer rows in order before Settings, so those screens already exist;
        // the Films screen used later is row 1 and the Measure screen row 2.
        for (int row : before) {
            AppDriver.openDrawerItem(mMain, row);
        }
        AppDriver.openDrawerItem(mMain, 0);
        // Drops the intents started during launch, so later getNextStartedActivity calls return
        // only those that taps started.
        shadowOf(mMain).clearNextStartedActivities();
        mList = mMain.getFragmentManager().findFragmentByTag("SettingsFragment").getView()
                .findViewById(android.R.id.list);
    }

    private int position(String title) {
        // Scans every adapter position; rows that are not Preference objects, such as the version
        // footer, are skipped by the instanceof check, and a missing title fails with an
        // AssertionError.
        for (int i = 0; i < mList.getCount(); i++) {
            Object item = mList.getItemAtPosition(i);
            if (item instanceof Preference && title.contentEquals(((Preference) item).getTitle())) {
                return i;
            }
        }
        throw new AssertionError("no row " + title);
    }

    private Preference row(String title) {
        return (Preference) mList.getItemAtPosition(position(title));
    }

    /** Taps the row with that title. */
    private void tap(String title) {
        int i = position(title);
        // The ListView only holds child views for visible rows, so the adapter position is shifted
        // by getFirstVisiblePosition to find the row's view.
        mList.performItemClick(mList.getChildAt(i - mList.getFirstVisiblePosition()), i, i);
        // Runs the main-looper work the click posted, such as showing a dialog or starting an
        // activity.
        AppDriver.idle();
    }

    private static Film film() {
        Film film = new Film();
        film.setFilmId(FILM_ID);
        film.setFilmTitle("Portra 400");
        film.setCameraTitle("FM2");
        film.setTimeInterval(new Date(1714557600000L));
        return film;
    }

    private static Note note() {
        Note note = new Note();
        note.setNoteId(NOTE_ID);
        note.setText("Harbour");
        note.setTimeInterval(new Date(1714557900000L));
        return note;
    }

    /**
     * Film file layout: Lumudata/<film id>.lumufilm/lumufilm, used for both the phone root and the
     * Dropbox folder.
     */
    private static File filmFile(File root) {
        return new File(root, "Lumudata/" + FILM_ID + ".lumufilm/lumufilm");
    }

    /**
     * Notes live in a lumunotes folder inside their film's folder, named <note id>.lumunote.
     */
    private static File noteFile(File root) {
        return new File(root, "Lumudata/" + FILM_ID + ".lumufilm/lumunotes/" + NOTE_ID + ".lumunote");
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        // Deletes children first, because File.delete does not remove a directory that still has
        // entries.
        file.delete();
    }

    /**
     * The Dropbox switch starts the sign-in; a sign-in that does not come back with
     * RESULT_OK turns the switch back off. A linked account gets the phone's films and notes (not
     * films_order) with the progress dialog. A film swipe-deleted on the Films screen, opened
     * before the link, leaves Dropbox, and the next reload (a new film) reads Dropbox without it.
     */
    @Test
    public void dropboxSwitchLinksAndCopiesPhoneData() {
        FileHelper fileHelper = new FileHelper();
        fileHelper.createFilm(mPhone, film());
        fileHelper.createNote(mPhone, note(), FILM_ID);
        // A films_order file that puts FILM_ID at position 0; the test later checks that this file
        // is not copied to Dropbox.
        FileHelper.saveFilmsOrder(mPhone, new HashMap<>(Collections.singletonMap(FILM_ID, 0)));
        openSettings(1);
        SwitchPreference dropbox = (SwitchPreference) row("Sync with Dropbox");
        DropboxHelper helper = new DropboxHelper(AppDriver.context());

        tap("Sync with Dropbox");
        IntentForResult signIn = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(DbxAuthActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in comes back with RESULT_CANCELED, which must leave the switch off and no
        // account linked.
        shadowOf(mMain).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        AppDriver.idle();
        assertFalse(dropbox.isChecked());
        assertFalse(helper.hasLinkedAccount());

        tap("Sync with Dropbox");
        signIn = shadowOf(mMain).getNextStartedActivityForResult();
        // Builds the auth activity so it sets its own result code, which is then handed back to
        // MainActivity as the sign-in result.
        Activity auth = Robolectric.buildActivity(DbxAuthActivity.class, signIn.intent).setup().get();
        shadowOf(mMain).receiveResult(signIn.intent, shadowOf(auth).getResultCode(), null);
        AppDriver.idle();
        // The newest dialog after the sign-in result is the progress dialog of the copy to
        // Dropbox.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppDriver.waitFor("the copy to Dropbox", 10000, () -> !progress.isShowing());
        // The film and the note; films_order is not copied, so it is not counted.
        assertFilledFileByFile(progress, 2);
        assertTrue(dropbox.isChecked());
        assertTrue(helper.hasLinkedAccount());

        // The test reads the Dropbox side from the dropbox folder under the app's files dir.
        File cloud = new File(AppDriver.context().getFilesDir(), "dropbox");
        assertTrue(filmFile(cloud).isFile());
        assertTrue(noteFile(cloud).isFile());
        assertFalse(new File(cloud, "Lumudata/films_order").exists());

        // Removes the phone copy, so the Films list can only be filled from Dropbox.
        deleteTree(new File(mPhone, "Lumudata"));
        AppDriver.openDrawerItem(mMain, 1);
        final ListView films = mMain.findViewById(R.id.films_layout_films);
        // The adapter is set only after the films are loaded, so the test waits for it.
        AppDriver.waitFor("the films", 10000, () -> films.getAdapter() != null);
        assertEquals(1, films.getAdapter().getCount());
        assertEquals("Portra 400", ((Film) films.getAdapter().getItem(0)).getFilmTitle());

        FilmsNotesTest.swipeAndDelete(films.getChildAt(0));
        shadowOf(mMain).clickMenuItem(R.id.films_menu_new_film);
        // Waits until the swiped film's whole folder is gone from the Dropbox side, not just its
        // film file.
        AppDriver.waitFor("the film to leave Dropbox", 10000, () -> !filmFile(cloud).getParentFile().exists());
        AppDriver.idle();
        AlertDialog newFilm = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) newFilm.findViewById(R.id.new_film_layout_film_name)).setText("Scratch 64");
        ((EditText) newFilm.findViewById(R.id.new_film_layout_camera_name)).setText("FM2");
        newFilm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the new film is saved, the list must hold that film alone, so the deleted film has
        // not been read back from Dropbox.
        AppDriver.waitFor("the reload from Dropbox", 10000, () -> films.getAdapter().getCount() == 1
                && "Scratch 64".equals(((Film) films.getAdapter().getItem(0)).getFilmTitle()));
    }

    /**
     * Turning the switch off asks first; cancel keeps the link and the switch on,
     * disconnect replaces the phone's films and notes with Dropbox's and unlinks.
     */
    @Test
    public void dropboxSwitchOffAsksThenCopiesBackAndUnlinks() {
        // Signed in before: the switch is on and the films and notes are in Dropbox only.
        Robolectric.buildActivity(DbxAuthActivity.class).setup();
        // Stored as already on, so the switch starts checked and turning it off opens the
        // disconnect dialog.
        mPrefs.edit().putBoolean("dropbox_sync", true).commit();
        DropboxHelper helper = new DropboxHelper(AppDriver.context());
        // Written through DropboxHelper, so this film and its note exist only on the Dropbox side,
        // as the check after the cancel confirms.
        helper.createFilm(mPhone, film());
        helper.createNote(note(), FILM_ID);
        // Deleted while linked: gone from Dropbox, but the phone keeps the copy from the link.
        Film deleted = film();
        deleted.setFilmId("2024.04.01.10.00.00.000");
        // A second film with a different id, present only on the phone; the copy back must remove
        // it, since the phone's data is replaced.
        new FileHelper().createFilm(mPhone, deleted);
        openSettings();
        SwitchPreference dropbox = (SwitchPreference) row("Sync with Dropbox");
        assertTrue(dropbox.isChecked());

        tap("Sync with Dropbox");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Disconnect Dropbox", shadowOf(ask).getTitle().toString());
        // The negative button cancels: link, switch and phone data all stay as they were.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
        assertTrue(dropbox.isChecked());
        assertTrue(helper.hasLinkedAccount());
        assertFalse(filmFile(mPhone).exists());

        tap("Sync with Dropbox");
        ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        AppDriver.waitFor("the copy back", 10000, () -> !progress.isShowing());
        // Two steps again: the film and its note copied back to the phone.
        assertFilledFileByFile(progress, 2);
        assertFalse(ask.isShowing());
        assertFalse(dropbox.isChecked());
        assertFalse(helper.hasLinkedAccount());
        assertTrue(filmFile(mPhone).isFile());
        assertTrue(noteFile(mPhone).isFile());
        assertFalse(new File(mPhone, "Lumudata/2024.04.01.10.00.00.000.lumufilm").exists());
    }

    private Bitmap shown(View view) {
        // Expects a BitmapDrawable background and throws ClassCastException for any other
        // drawable.
        return ((BitmapDrawable) view.getBackground()).getBitmap();
    }

    private View screen(String tag) {
        return mMain.getFragmentManager().findFragmentByTag(tag).getView();
    }

    private static Bitmap decode(String uri) throws IOException {
        // Opens the URI through the content resolver, so both the picked file's URI and the stored
        // copy's URI can be read; try-with-resources closes the stream.
        try (InputStream in = AppDriver.context().getContentResolver().openInputStream(Uri.parse(uri))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * The picked image is copied, cropped to the screen by the crop activity and blurred;
     * Photo and Measure show the copy (the blurred one with blur on), the overlay the blurred
     * one; reset brings the default background back everywhere.
     */
    @Test
    public void wallpaperIsPickedCroppedBlurredAndReset() throws Exception {
        File picked = new File(AppDriver.context().getCacheDir(), "picked.png");
        // A 200 × 300 picture: drawColor fills it red, then the clip limits the blue fill to x
        // 100..200, leaving the left half red and the right half blue.
        Bitmap picture = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.RED);
        canvas.clipRect(100, 0, 200, 300);
        canvas.drawColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picked)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Opens the Measure screen (drawer row 2) first, so its background can be checked next to
        // the Photo screen's.
        openSettings(2);

        tap("Set wallpaper");
        IntentForResult pick = shadowOf(mMain).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(mMain).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The crop is started in the background, so the test waits until it appears; peek leaves
        // it queued for the get on the next line.
        AppDriver.waitFor("the crop", 10000, () -> shadowOf(mMain).peekNextStartedActivityForResult() != null);
        IntentForResult crop = shadowOf(mMain).getNextStartedActivityForResult();
        Activity cropper = Robolectric.buildActivity(CropImage.class, crop.intent).setup().get();
        // Forwards the result code that the crop activity set on itself.
        shadowOf(mMain).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), null);
        AppDriver.waitFor("the blurred copy", 20000, () -> mPrefs.getString("blured_image", null) != null);

        String copy = mPrefs.getString("set_wallpaper", null);
        // The stored copy lies in the external cache dir, not at the picked file's path.
        assertTrue(Uri.parse(copy).getPath().startsWith(AppDriver.context().getExternalCacheDir().getPath()));
        // The picked file is left unchanged: still 200 pixels wide.
        assertEquals(200, decode(Uri.fromFile(picked).toString()).getWidth());
        Bitmap cropped = decode(copy);
        View settings = screen("SettingsFragment");
        // The crop is sized to the Settings screen's view, so width and height must match it.
        assertEquals(settings.getWidth(), cropped.getWidth());
        assertEquals(settings.getHeight(), cropped.getHeight());
        Bitmap blurred = decode(mPrefs.getString("blured_image", null));
        assertFalse(blurred.sameAs(cropped));
        View overlay = mMain.findViewById(R.id.main_layout_no_lumu_image);
        // sameAs compares size, config and pixels, so each screen must show exactly the cropped
        // bitmap.
        assertTrue(shown(screen("PhotoFragment")).sameAs(cropped));
        assertTrue(shown(screen("MeasureFragment")).sameAs(cropped));
        assertTrue(shown(overlay).sameAs(blurred));

        tap("Blur wallpaper");
        assertTrue(shown(screen("PhotoFragment")).sameAs(blurred));
        assertTrue(shown(screen("MeasureFragment")).sameAs(blurred));

        tap("Reset wallpaper");
        for (View view : new View[] {screen("PhotoFragment"), screen("MeasureFragment"), overlay}) {
            // After reset, each of the three views must have a background created from the default
            // ic_background resource.
            assertEquals(R.drawable.ic_background, shadowOf(view.getBackground()).getCreatedFromResId());
        }

        // Closed while a blurred copy is still being made: the copy is dropped and nothing breaks.
        List<Runnable> background = new ArrayList<>();
        // Background tasks are collected instead of run, so the activity can be destroyed while
        // the blur started by the next result is still pending.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        shadowOf(mMain).receiveResult(crop.intent, Activity.RESULT_OK, null);
        mController.pause().stop().destroy();
        // Runs the pending tasks only after destroy; the assertion below requires that they store
        // no blured_image.
        background.forEach(Runnable::run);
        AppDriver.idle();
        assertNull(mPrefs.getString("blured_image", null));
    }

    private void choose(String title, int entry) {
        tap(title);
        // Picks the dialog entry by its index in the choice list; index 2 of EV step gives Third
        // stop.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        AppDriver.idle();
    }

    /**
     * EV step and camera type show the chosen entry and change the Photo scrollers and the
     * exposure helper; the list ends with the version; feedback opens a mail chooser with the OS
     * and app version; calibration opens its screen.
     */
    @Test
    public void entriesShowTheirChoicesAndOpenTheirScreens() {
        openSettings();
        PhotoParametersHelper helper = PhotoParametersHelper.getInstance(AppDriver.context());
        ViewGroup times = mMain.findViewById(R.id.sliders_layout_time_linear_layout);
        // The number of time scrollers for full stops, compared after the switch to a finer step.
        int fullStops = times.getChildCount();
        assertEquals("Full stop", row("EV step").getSummary());
        choose("EV step", 2);
        assertEquals("Third stop", row("EV step").getSummary());
        assertTrue(times.getChildCount() > fullStops);
        // The Photo time scroller must hold one child for each time value the helper now offers.
        assertEquals(helper.getTimeParameters().size(), times.getChildCount());

        // 64 s at f/16: long enough for the film's reciprocity failure in analog mode.
        double digital = helper.calculateTime(10, 100, 16, 0, 0, 0);
        assertEquals("Digital", row("Camera type").getSummary());
        choose("Camera type", 1);
        assertEquals("Analog", row("Camera type").getSummary());
        assertTrue(helper.calculateTime(10, 100, 16, 0, 0, 0) > digital);

        // The version footer sits at the last adapter position and is built with a null
        // convertView.
        View footer = mList.getAdapter().getView(mList.getCount() - 1, null, mList);
        assertEquals("Version: 1.0", ((TextView) footer).getText().toString());

        tap("Send feedback");
        Intent chooser = shadowOf(mMain).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("OS: Android " + Build.VERSION.RELEASE + "\nVersion: 1.0"));

        tap("Calibration");
        assertEquals(CalibrationActivity.class.getName(),
                shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }
}
