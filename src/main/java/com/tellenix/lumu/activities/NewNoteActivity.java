/*
 * Runs the screen that creates a new exposure note or edits an existing one, and writes the result
 * through DropboxHelper when it has a linked account, or to local files otherwise. onCreate fills
 * the exposure summary and timestamp from either a passed "note" and "film" pair (edit mode) or
 * from time, aperture and ISO labels (new mode), and starts the film loader. Photo and location
 * rows are toggles: photos come from the gallery or camera, and locations come from a one-shot
 * location fix followed by reverse geocoding. Each slow step runs in an AsyncTask that writes
 * shared activity fields such as mBitmap, mIsNewBitmap, mCurrentLocation and mCurrentAddress. On
 * Save, SaveNoteTask builds a fresh Note from those fields through createNote, then stores it, its
 * photo and a darkened thumbnail.
 */
package com.tellenix.lumu.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.tellenix.lumu.R;
import com.tellenix.lumu.adapters.FilmsSpinnerAdapter;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;
import com.tellenix.lumu.beans.Placemark;
import com.tellenix.lumu.fragments.LumuDialogFragment;
import com.tellenix.lumu.util.BitmapUtils;
import com.tellenix.lumu.util.DropboxHelper;
import com.tellenix.lumu.util.FileHelper;
import com.tellenix.lumu.util.FilmsLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Acts as its own Play services connection listener, location listener and film loader callback,
 * so those callbacks all share this activity's fields.
 */
public class NewNoteActivity extends Activity implements
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener, LocationListener, LoaderManager.LoaderCallbacks<ArrayList<Film>> {

    private static final String TAG = NewNoteActivity.class.getName();

    /**
     * Used both when starting the gallery or camera chooser and when matching the result in
     * onActivityResult.
     */
    private static final int PHOTO_REQUEST_CODE = 0;
    /**
     * Passed to the Play services resolution flow and dialog, so a successful resolution comes
     * back through onActivityResult and reconnects the client.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Loader id; it shares the value 0 with PHOTO_REQUEST_CODE, but loader ids and activity
     * request codes are separate namespaces.
     */
    private static final int FILMS_LOADER = 0;

    /**
     * The full-size photo attached to the note; null means no photo, and saving with null removes
     * any stored photo for the note.
     */
    private Bitmap mBitmap;
    private TextView mPhotoView;
    private TextView mLocationView;
    private EditText mNoteEditText;
    private Note mNote;
    private Film mFilm;
    private String mTimeLabel;
    private String mApertureLabel;
    private String mIsoLabel;
    private GetPhotoAsyncTask mPhotoTask;
    /**
     * True only for a photo picked in this session or for a note moved to another film; only then
     * are the photo and thumbnail written again.
     */
    private boolean mIsNewBitmap;
    /**
     * Content Uri returned by the gallery, read by BitmapFromStreamTask.
     */
    private Uri mImageUri;
    /**
     * Path of the temp file the camera was asked to write to, set in createImageFile and read by
     * BitmapFromFileTask.
     */
    private String mCurrentPhotoPath;
    private Spinner mFilmsSpinner;
    private GetAddressTask mGetAddressTask;
    /**
     * Stays true until the loader returns at least one film, and while true the Save item is
     * disabled, so saveNote always finds a selected film.
     */
    private boolean mIsEmpty;
    /**
     * The last fix used for the location row; createNote prefers it over the location stored in an
     * edited note.
     */
    private Location mCurrentLocation;
    private LocationClient mLocationClient;
    private BitmapFromFileTask mBitmapFromFileTask;
    private BitmapFromStreamTask mBitmapFromStreamTask;
    /**
     * Set by GetAddressTask on a successful lookup; createNote turns it into the note's Placemark.
     */
    private Address mCurrentAddress;
    private SaveNoteTask mSaveNoteTask;
    private PreviewThumbnailTask mPreviewThumbnailTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_note_layout);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayUseLogoEnabled(false);

        mIsEmpty = true;
        TextView summary = (TextView) findViewById(R.id.new_note_layout_summary);
        TextView timestamp = (TextView) findViewById(R.id.new_note_layout_timestamp);
        mPhotoView = (TextView) findViewById(R.id.new_note_layout_photo);
        mLocationView = (TextView) findViewById(R.id.new_note_layout_location);
        mNoteEditText = (EditText) findViewById(R.id.new_note_layout_note);
        mFilmsSpinner = (Spinner) findViewById(R.id.new_note_layout_films);
        // The spinner stays disabled with a LOADING adapter until onLoadFinished swaps in the real
        // films.
        mFilmsSpinner.setEnabled(false);
        FilmsSpinnerAdapter filmsAdapter = new FilmsSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, null, FilmsSpinnerAdapter.SpinnerType.LOADING);
        mFilmsSpinner.setAdapter(filmsAdapter);

        mNoteEditText.requestFocus();

        mPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A selected photo row means a photo is shown, so a tap removes it; otherwise a
                // tap opens the picker.
                boolean selected = mPhotoView.isSelected();
                if (selected) {
                    // Clearing mBitmap here is what makes the next save remove the stored photo.
                    mBitmap = null;
                    mPhotoView.setSelected(false);
                    mPhotoView.setHint(R.string.attach_photo);
                    mPhotoView.setBackgroundResource(R.drawable.card_selector);
                    // Only the left padding is kept; it reserves room for the row's icon, matching
                    // the padding set when a thumbnail is shown.
                    int padding = getResources().getDimensionPixelSize(R.dimen.photo_icon_padding);
                    mPhotoView.setPadding(padding, 0, 0, 0);
                } else {
                    pickPicture();
                }
            }
        });

        mLocationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean selected = mLocationView.isSelected();
                // Selection flips before the work starts, so the row shows as on while the fix and
                // address lookup are still pending.
                mLocationView.setSelected(!selected);
                if (selected) {
                    mLocationView.setText(null);
                } else {
                    // The last known location can be null, for example before any fix exists; in
                    // that case a high-accuracy update is requested and onLocationChanged takes
                    // over.
                    mCurrentLocation = mLocationClient.getLastLocation();
                    if (mCurrentLocation != null) {
                        mGetAddressTask = new GetAddressTask(getApplicationContext());
                        mGetAddressTask.execute(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
                    } else {
                        LocationRequest request = LocationRequest.create();
                        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                        // Asks for updates every 100 ms, but onLocationChanged removes the request
                        // after the first fix.
                        request.setInterval(100);
                        mLocationClient.requestLocationUpdates(request, NewNoteActivity.this);
                    }
                }
            }
        });

        // The client is connected in onStart and disconnected in onStop, so the row callbacks
        // above rely on the activity being started.
        mLocationClient = new LocationClient(this, this, this);

        // Results arrive in onLoadFinished, which fills the film spinner and enables Save.
        getLoaderManager().initLoader(FILMS_LOADER, null, this);

        Intent intent = getIntent();
        // A non-null note puts the screen in edit mode; in that mode mFilm is dereferenced later
        // in onLoadFinished, GetPhotoAsyncTask and the save paths.
        mNote = (Note) intent.getSerializableExtra("note");
        mFilm = (Film) intent.getSerializableExtra("film");
        // Twelve-hour clock (hh) with an AM/PM marker (a), formatted in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, hh:mm a");
        String dateText = null;
        if (mNote != null) {
            mTimeLabel = mNote.getParamT();
            mApertureLabel = mNote.getParamF();
            mIsoLabel = mNote.getParamIso();
            // Edit mode shows the note's original time; new mode shows the current time.
            dateText = sdf.format(mNote.getTimeInterval());
            mNoteEditText.setText(mNote.getText());
            if (mNote.getPhotoName() != null) {
                mPhotoTask = new GetPhotoAsyncTask();
                mPhotoTask.execute();
            }

            if (mNote.getLocation() != null) {
                mLocationView.setSelected(true);
                if (mNote.getPlacemark() != null) {
                    Placemark placemark = mNote.getPlacemark();
                    // Builds a name, locality and country line, the same shape GetAddressTask
                    // produces for a fresh lookup.
                    String address = String.format("%s, %s, %s", placemark.getName(), placemark.getLocality(), placemark.getCountry());
                    mLocationView.setText(address);
                } else {
                    mGetAddressTask = new GetAddressTask(this);
                    // The stored location is a pair of strings, latitude first and longitude
                    // second, parsed back to doubles for the geocoder.
                    mGetAddressTask.execute(Double.parseDouble(mNote.getLocation()[0]), Double.parseDouble(mNote.getLocation()[1]));
                }
            }

        } else {
            mTimeLabel = intent.getStringExtra("timeLabel");
            mApertureLabel = intent.getStringExtra("apertureLabel");
            mIsoLabel = intent.getStringExtra("isoLabel");
            Calendar calendar = Calendar.getInstance();
            dateText = sdf.format(calendar.getTime());
        }
        // With labels "1/60", "8" and "400" this renders "1/60 sec at f/8 ISO 400", with the three
        // values in bold.
        String summaryText = String.format("<b>%s</b> sec at f/<b>%s</b> ISO <b>%s</b>", mTimeLabel, mApertureLabel, mIsoLabel);
        summary.setText(Html.fromHtml(summaryText));
        timestamp.setText(dateText);

        // A photo loaded from storage by GetPhotoAsyncTask is not new, so saving an unchanged edit
        // does not rewrite it.
        mIsNewBitmap = false;
    }

    /**
     * Opens a chooser with the gallery as its main target and the camera as an extra option. The
     * camera writes to a temp file, and onActivityResult tells the two results apart by whether
     * the returned Intent is null.
     */
    private void pickPicture() {
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        galleryIntent.setType("image/*");
        galleryIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        String chooseTitle = "Select or take a new picture";
        // If the temp file cannot be created, the stack trace is printed and no chooser is shown.
        try {
            File cacheDir = getExternalCacheDir();
            File imageFile = createImageFile(cacheDir);
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            Intent chooserIntent = Intent.createChooser(galleryIntent, chooseTitle);
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { cameraIntent });
            startActivityForResult(chooserIntent, PHOTO_REQUEST_CODE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private File createImageFile(File dir) throws IOException {
        // The current milliseconds are the prefix and createTempFile adds its own unique part, so
        // repeated picks do not collide.
        File image = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png", dir);
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Records the chosen film as the default for the next new note, which onLoadFinished reads
     * back, before the background save starts.
     */
    private void saveNote() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Film selectedFilm = (Film) mFilmsSpinner.getSelectedItem();
        SharedPreferences.Editor editor = preferences.edit();
        // The film id is stored under a string-resource key; commit writes it synchronously.
        editor.putString(getString(R.string.last_film_key), selectedFilm.getFilmId());
        editor.commit();

        mSaveNoteTask = new SaveNoteTask();
        mSaveNoteTask.execute();
    }

    /**
     * Builds a new Note from the current screen state instead of changing mNote. The timestamp
     * gives both the note id and the photo name, so an edit that reuses the original timestamp
     * keeps the same id.
     */
    private Note createNote(long timestamp) {
        FileHelper fileHelper = new FileHelper();
        Note note = new Note();
        note.setNoteId(fileHelper.getId(timestamp));
        note.setParamF(mApertureLabel);
        note.setParamT(mTimeLabel);
        note.setParamIso(mIsoLabel);
        note.setTimeInterval(new Date(timestamp));
        note.setText(String.valueOf(mNoteEditText.getText()));

        if (mBitmap != null) {
            // The photo name comes from the same timestamp with a tag, and generateThumbnail
            // reuses this name for the thumbnail file in the cache directory.
            note.setPhotoName(fileHelper.getFileNameWithTag(timestamp, "lumuphoto"));
        }

        // A location row turned off before Save saves no location and no placemark.
        if (!mLocationView.isSelected()) {
            return note;
        }

        // An address looked up in this session wins; otherwise an edited note keeps its stored
        // placemark.
        if (mCurrentAddress != null) {
            Placemark placemark = new Placemark();
            // Uses the first address line, or an empty name when the address has no lines.
            placemark.setName(mCurrentAddress.getMaxAddressLineIndex() >= 0 ? mCurrentAddress.getAddressLine(0) : "");
            placemark.setCountry(mCurrentAddress.getCountryName());
            placemark.setLocality(mCurrentAddress.getLocality());
            placemark.setPostalCode(mCurrentAddress.getPostalCode());
            note.setPlacemark(placemark);
        } else {
            if (mNote != null && mNote.getPlacemark() != null) {
                note.setPlacemark(mNote.getPlacemark());
            }
        }

        // Stored as a string pair, latitude then longitude, which is the same shape onCreate
        // parses back.
        if (mCurrentLocation != null) {
            note.setLocation(new String[] {String.valueOf(mCurrentLocation.getLatitude()),String.valueOf(mCurrentLocation.getLongitude())});
        } else {
            if (mNote != null && mNote.getLocation() != null) {
                note.setLocation(mNote.getLocation());
            }
        }
        return note;
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Connecting here pairs with the disconnect in onStop, so location calls are made only
        // while the activity is visible.
        mLocationClient.connect();
    }

    @Override
    protected void onStop() {
        mLocationClient.disconnect();
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each running task is cancelled with interruption so its onPostExecute does not run
        // against this finished activity's views; tasks not in the RUNNING state are left alone.
        super.onDestroy();
        if (mGetAddressTask != null && mGetAddressTask.getStatus() == AsyncTask.Status.RUNNING) {
            mGetAddressTask.cancel(true);
        }

        if (mBitmapFromFileTask != null && mBitmapFromFileTask.getStatus() == AsyncTask.Status.RUNNING) {
            mBitmapFromFileTask.cancel(true);
        }

        if (mBitmapFromStreamTask != null && mBitmapFromStreamTask.getStatus() == AsyncTask.Status.RUNNING) {
            mBitmapFromStreamTask.cancel(true);
        }

        if (mSaveNoteTask != null && mSaveNoteTask.getStatus() == AsyncTask.Status.RUNNING) {
            mSaveNoteTask.cancel(true);
        }

        if (mPreviewThumbnailTask != null && mPreviewThumbnailTask.getStatus() == AsyncTask.Status.RUNNING) {
            mPreviewThumbnailTask.cancel(true);
        }

        if (mPhotoTask != null && mPhotoTask.getStatus() == AsyncTask.Status.RUNNING) {
            mPhotoTask.cancel(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.new_note_menu, menu);
        // The Save item is enabled only after films have loaded; onLoadFinished calls
        // invalidateOptionsMenu so this runs again with the new mIsEmpty.
        MenuItem saveNoteItem = menu.findItem(R.id.new_note_menu_save_note);
        saveNoteItem.setEnabled(!mIsEmpty);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            // Up navigation closes the screen without saving.
            case android.R.id.home:
                finish();
                result = true;
                break;
            case R.id.new_note_menu_save_note:
                saveNote();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PHOTO_REQUEST_CODE:
                switch (resultCode) {
                    case RESULT_OK:
                        // A gallery pick returns an Intent holding a Uri; a null Intent is taken
                        // to mean the camera wrote to mCurrentPhotoPath.
                        if (data != null) {
                            mImageUri = data.getData();
                            mBitmapFromStreamTask = new BitmapFromStreamTask();
                            mBitmapFromStreamTask.execute();
                        } else {
                            mBitmapFromFileTask = new BitmapFromFileTask();
                            mBitmapFromFileTask.execute();
                        }
                        break;
                }
                break;
            case CONNECTION_FAILURE_RESOLUTION_REQUEST:
                switch (resultCode) {
                    case RESULT_OK:
                        // The user resolved the Play services problem, so the client connects
                        // again.
                        mLocationClient.connect();
                }
                break;
        }
    }

    /**
     * Empty because location is fetched on demand from the location row's click handler, not on
     * connect.
     */
    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onDisconnected() {

    }

    /**
     * Thumbnails are cropped to the photo row's size, so that size must be known first. A photo
     * loaded from storage can arrive before the first layout; in that case the method waits for
     * one layout pass and then calls itself again.
     */
    private void setThumbnailPicture() {
        if (mPhotoView.getWidth() == 0) {
            // Not laid out yet (a stored photo can be back before the first layout): wait for it.
            mPhotoView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // The listener removes itself first so it fires only once.
                    v.removeOnLayoutChangeListener(this);
                    setThumbnailPicture();
                }
            });
            return;
        }
        mPreviewThumbnailTask = new PreviewThumbnailTask(mPhotoView.getWidth(), mPhotoView.getHeight());
        mPreviewThumbnailTask.execute(mBitmap);
    }

    /**
     * Writes a darkened, center-cropped PNG thumbnail into the external cache under the note's
     * photo name. Errors print a stack trace and the stream is closed in finally.
     */
    public static void generateThumbnail(Context context, Bitmap bitmap, Note note) {
        FileOutputStream out = null;
        try {
            File cacheDir = context.getExternalCacheDir();
            File thumbnailFile = new File(cacheDir, note.getPhotoName());
            int width = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_width);
            int height = context.getResources().getDimensionPixelSize(R.dimen.thumbnail_height);
            // extractThumbnail scales and center-crops to exactly the thumbnail dimensions.
            Bitmap thumbnailBitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height);
            Bitmap thumbnailResultBitmap = reduceBrightness(thumbnailBitmap);
            out = new FileOutputStream(thumbnailFile);
            // PNG is lossless, so the quality value 90 is ignored for this format.
            thumbnailResultBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * Returns a new ARGB_8888 copy with 50 subtracted from each red, green and blue channel and
     * alpha unchanged; the source is not modified.
     */
    private static Bitmap reduceBrightness(Bitmap source) {

        // The matrix maps a pixel of (200, 120, 30) to (150, 70, 0), because results are clamped
        // at 0.
        ColorMatrix brightnessMatrix = new ColorMatrix(new float[] {
                1,0,0,0,-50,
                0,1,0,0,-50,
                0,0,1,0,-50,
                0,0,0,1,0,
                });

        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap bmResult = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bmResult);
        Paint paint = new Paint();
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(brightnessMatrix);
        paint.setColorFilter(filter);
        canvasResult.drawBitmap(source, 0, 0, paint);
        return bmResult;
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, the user is sent to fix the problem and the outcome comes back
        // through onActivityResult; without one, the Play services error dialog is shown.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    @Override
    public Loader<ArrayList<Film>> onCreateLoader(int i, Bundle bundle) {
        return new FilmsLoader(getApplicationContext());
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Film>> arrayListLoader, ArrayList<Film> films) {
        // Dismisses any fragment tagged "progress_dialog"; this does nothing if none is showing.
        dismissProgressDialog();

        // Defaults to the first film. The loop has no break, so if several ids match the stored
        // one case-insensitively, the last match wins; with films A, B, C and stored "b", the
        // selection is 1.
        int selection = 0;
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String filmId = preferences.getString(getString(R.string.last_film_key), "");
        int size = films.size();
        for (int index = 0; index < size; index++) {
            Film film = films.get(index);
            if (film.getFilmId().equalsIgnoreCase(filmId)) {
                selection = index;
            }
        }

        // An empty list keeps the spinner disabled and mIsEmpty true, so Save stays off.
        FilmsSpinnerAdapter.SpinnerType type = FilmsSpinnerAdapter.SpinnerType.EMPTY;
        if (films.size() > 0) {
            type = FilmsSpinnerAdapter.SpinnerType.NORMAL;
            mFilmsSpinner.setEnabled(true);
            mIsEmpty = false;
            invalidateOptionsMenu();
        }

        FilmsSpinnerAdapter filmsAdapter = new FilmsSpinnerAdapter(getApplicationContext(), android.R.layout.simple_spinner_item, films, type);
        mFilmsSpinner.setAdapter(filmsAdapter);

        // Edit mode selects the note's own film and ignores the last-used default.
        if (mNote != null) {
            filmId = mFilm.getFilmId();
            int index = 0;
            while (index < films.size() && !filmId.equalsIgnoreCase(films.get(index).getFilmId())) {
                index++;
            }
            mFilmsSpinner.setSelection(index);
        } else {
            mFilmsSpinner.setSelection(selection);
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Film>> arrayListLoader) {

    }

    private void showErrorDialog(int errorCode) {
        // Passing the resolution request code lets a resolution started from the dialog report
        // back through onActivityResult.
        Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (dialog != null) {
            LumuDialogFragment fragment = new LumuDialogFragment(dialog);
            fragment.show(getFragmentManager(), "Location Updates");
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Removing updates after the first fix makes the request from the location row one-shot.
        if (mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(NewNoteActivity.this);
        }
        mCurrentLocation = location;
        mGetAddressTask = new GetAddressTask(getApplicationContext());
        mGetAddressTask.execute(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());
    }

    /**
     * Shows a non-cancelable, untitled dialog on a transparent background. Any earlier fragment
     * with the "progress_dialog" tag is removed in the same transaction, so only one is shown.
     */
    private void showProgressDialog() {
        Dialog pd = new Dialog(this);
        pd.getWindow().setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        pd.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pd.setContentView(R.layout.progress_layout);
        pd.setCancelable(false);

        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("progress_dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        // Create and show the dialog.
        LumuDialogFragment newFragment = new LumuDialogFragment(pd);
        newFragment.setCancelable(false);
        newFragment.show(ft, "progress_dialog");
    }

    private void dismissProgressDialog() {
        LumuDialogFragment dialogFragment = (LumuDialogFragment) getFragmentManager()
                .findFragmentByTag("progress_dialog");
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }
    }

    /**
     * Reverse geocodes one latitude and longitude pair into a display line for the location row.
     * On success it also sets mCurrentAddress for createNote; on failure it returns an error text,
     * and that text is shown in the row instead.
     */
    private class GetAddressTask extends AsyncTask<Double, Void, String> {

        Context mContext;

        public GetAddressTask(Context context) {
            super();

            mContext = context;
        }

        @Override
        protected String doInBackground(Double... values) {

            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            Double latitude = values[0];
            Double longitude = values[1];
            // Create a list to contain the result address
            List <Address> addresses = null;

            String resultText = "IO Exception trying to get address";
            // Try to get an address for the current location. Catch IO or network problems
            try {
                // Asks for a single result; only the first address is used.
                addresses = geocoder.getFromLocation(latitude, longitude, 1);
            } catch (IOException ioException) {
                // Catch network or other I/O problems
                return resultText;
            } catch (IllegalArgumentException illegalArgumentException) {
                // Catch invalid latitude or longitude values
                resultText = "Illegal arguments " +
                        Double.toString(latitude) +
                        " , " +
                        Double.toString(longitude) +
                        " passed to address service";
                return resultText;
            }
            // If the reverse geocode returned an address
            if (addresses != null && addresses.size() > 0) {
                mCurrentAddress = addresses.get(0);
                // format the first line of address
                resultText = String.format("%s, %s, %s",
                        // If there's a street address, add it
                        mCurrentAddress.getMaxAddressLineIndex() >= 0 ?
                                mCurrentAddress.getAddressLine(0) : "",
                        // Locality is usually a city
                        mCurrentAddress.getLocality(),
                        // The country of the address
                        mCurrentAddress.getCountryName());
                // Return the text
                return resultText;
            } else {
                resultText = "No address found";
                return resultText;
            }
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // Display the address string or an error message.
            mLocationView.setText(msg);
        }
    }

    /**
     * Crops the photo to the row's size, then layers the card background, the inset photo and a
     * touch selector on top. It marks the row as selected, so the next tap removes the photo. A
     * null result leaves the row unchanged.
     */
    private class PreviewThumbnailTask extends AsyncTask<Bitmap, Void, Bitmap> {

        private int mWidth;
        private int mHeight;

        public PreviewThumbnailTask(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        @Override
        protected Bitmap doInBackground(Bitmap... bitmaps) {
            Bitmap bitmap = bitmaps[0];
            return ThumbnailUtils.extractThumbnail(bitmap, mWidth, mHeight);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            if (bitmap != null) {
                BitmapDrawable bitmapDrawable = new BitmapDrawable(Resources.getSystem(), bitmap);
                Drawable bgDrawable = getResources().getDrawable(R.drawable.bg_card_default);
                Drawable selectorDrawable = getResources().getDrawable(R.drawable.list_selector_holo_light);
                Drawable drawables[] = new Drawable[3];
                drawables[0] = bgDrawable;
                drawables[1] = bitmapDrawable;
                drawables[2] = selectorDrawable;
                int inset = getResources().getDimensionPixelSize(R.dimen.photo_inset);
                LayerDrawable layerDrawable = new LayerDrawable(drawables);
                // Only the photo layer is inset, so the card background shows around it as a
                // border.
                layerDrawable.setLayerInset(1, inset, inset, inset, inset);
                mPhotoView.setBackground(layerDrawable);
                mPhotoView.setSelected(true);
                mPhotoView.setHint(null);
                int padding = getResources().getDimensionPixelSize(R.dimen.photo_icon_padding);
                mPhotoView.setPadding(padding, 0, 0, 0);
            }
        }
    }

    /**
     * Shows the progress dialog, builds the note, and stores it with DropboxHelper when an account
     * is linked, or in the app's external files otherwise. It then writes a thumbnail for new
     * photos, and on completion returns the note to the caller and closes the screen.
     */
    private class SaveNoteTask extends AsyncTask<Void, Void, Note> {

        /**
         * Set when an edited note's film changed, so the note was deleted from its old film; it is
         * reported to the caller as "hasMoved".
         */
        private boolean mNoteHasMoved = false;

        public SaveNoteTask() {

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected Note doInBackground(Void... args) {

            Film selectedFilm = (Film) mFilmsSpinner.getSelectedItem();

            // Edits keep the original timestamp so the note id and photo name stay the same and
            // overwrite the old entry; new notes use the current time.
            long noteTimestamp = 0;
            if (mNote != null) {
                noteTimestamp = mNote.getTimeInterval().getTime();
            } else {
                noteTimestamp = System.currentTimeMillis();
            }

            Note note = createNote(noteTimestamp);

            DropboxHelper dropboxHelper = new DropboxHelper(getApplicationContext());
            if (dropboxHelper.hasLinkedAccount()) {

                saveToDropbox(dropboxHelper, selectedFilm, note);
            } else {

                saveLocal(selectedFilm, note);
            }

            // Only new or moved photos get a fresh thumbnail; an unchanged photo keeps its
            // existing one.
            if (mBitmap != null) {
                if (mIsNewBitmap) {
                    generateThumbnail(getApplicationContext(), mBitmap, note);
                }
            }

            return note;
        }

        /**
         * If the film changed, the note is deleted under the old film and its photo is marked new,
         * so it is written again under the selected film.
         */
        private void saveToDropbox(DropboxHelper dropboxHelper, Film selectedFilm, Note note) {
            if (mNote != null) {
                if (!mFilm.getFilmId().equalsIgnoreCase(selectedFilm.getFilmId())) {

                    dropboxHelper.deleteNote(mFilm.getFilmId(), mNote.getNoteId());
                    mIsNewBitmap = true;
                    mNoteHasMoved = true;
                }
            }

            dropboxHelper.createNote(note, selectedFilm.getFilmId());

            if (mIsNewBitmap && mBitmap != null) {
                dropboxHelper.addPhoto(mBitmap, selectedFilm.getFilmId(), note.getNoteId());
            } else if (mBitmap == null) {
                dropboxHelper.removePhoto(selectedFilm.getFilmId(), note.getNoteId());
            }
        }

        /**
         * Follows the same steps as saveToDropbox, but on files under getExternalFilesDir.
         */
        private void saveLocal(Film selectedFilm, Note note) {
            FileHelper fileHelper = new FileHelper();

            if (mNote != null) {
                if (!mFilm.getFilmId().equalsIgnoreCase(selectedFilm.getFilmId())) {
                    fileHelper.deleteNote(getExternalFilesDir(null), mFilm.getFilmId(), mNote.getNoteId());
                    mIsNewBitmap = true;
                    mNoteHasMoved = true;
                }
            }

            fileHelper.createNote(getExternalFilesDir(null), note, selectedFilm.getFilmId());

            if (mIsNewBitmap && mBitmap != null) {
                fileHelper.addPhoto(getExternalFilesDir(null), mBitmap, selectedFilm.getFilmId(), note.getNoteId());
            } else if (mBitmap == null) {
                fileHelper.removePhoto(getExternalFilesDir(null), selectedFilm.getFilmId(), note.getNoteId());
            }
        }

        @Override
        protected void onPostExecute(Note note) {
            super.onPostExecute(note);
            dismissProgressDialog();

            // Only edit mode sets a result, carrying the saved note and the moved flag; both modes
            // then close the screen.
            if (getIntent().getSerializableExtra("note") != null) {
                Intent intent = new Intent();
                intent.putExtra("note", note);
                intent.putExtra("hasMoved", mNoteHasMoved);
                setResult(Activity.RESULT_OK, intent);
            }
            finish();
        }
    }

    /**
     * Loads an edited note's stored photo from the same store the save path would use. It is
     * started only when mNote has a photo name, and it relies on mFilm being set.
     */
    private class GetPhotoAsyncTask extends AsyncTask<Void, Void, Bitmap> {

        public GetPhotoAsyncTask() {

        }

        @Override
        protected Bitmap doInBackground(Void... args) {

            return getPhoto();
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // Stores the result even when it is null; mIsNewBitmap stays false, so an unchanged
            // edit does not rewrite the photo.
            NewNoteActivity.this.mBitmap = bitmap;
            setThumbnailPicture();
        }

        public Bitmap getPhoto() {
            FileHelper fileHelper = new FileHelper();
            DropboxHelper dropboxHelper = new DropboxHelper(getApplicationContext());
            if (dropboxHelper.hasLinkedAccount()) {
                return dropboxHelper.getPhoto(mFilm.getFilmId(), mNote.getPhotoName());
            } else {
                return fileHelper.getPhoto(getExternalFilesDir(null), mFilm.getFilmId(), mNote.getPhotoName());
            }
        }
    }

    /**
     * Loads the camera's output from mCurrentPhotoPath and marks it new so saving writes the photo
     * and its thumbnail.
     */
    private class BitmapFromFileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mBitmap = BitmapUtils.loadBitmapFromFile(mCurrentPhotoPath);
            mIsNewBitmap = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setThumbnailPicture();
        }
    }

    /**
     * Loads the gallery pick from mImageUri and marks it new so saving writes the photo and its
     * thumbnail.
     */
    private class BitmapFromStreamTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mBitmap = BitmapUtils.loadBitmapFromStream(mImageUri, getApplicationContext());
            mIsNewBitmap = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            setThumbnailPicture();
        }
    }
}
