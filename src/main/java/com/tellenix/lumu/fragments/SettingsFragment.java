/*
 * Shows the app's preference screen and acts on its entries: a Dropbox sync switch, wallpaper pick
 * and reset, feedback mail, EV step and camera type. Dropbox linking, Dropbox unlinking and the
 * wallpaper steps each run in an AsyncTask. These tasks share the fragment's helpers, its progress
 * dialog and mFileUri. The wallpaper flow is a chain through onActivityResult: a gallery pick
 * starts a copy into the external cache, the finished copy opens the crop screen, and a successful
 * crop starts a blur whose result is stored in the preferences with the cropped copy. Summary
 * updates happen only between onStart and onStop, because the change listener is registered and
 * removed there.
 */
package com.tellenix.lumu.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.sync.android.DbxException;
import com.tellenix.lumu.R;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.util.DropboxHelper;
import com.tellenix.lumu.util.FileHelper;
import com.tellenix.lumu.util.PhotoParametersHelper;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Fragment displays app preferences, uses SharedPreferences for storing them
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Request codes that onActivityResult tells apart, so each must stay distinct.
     */
    private static final int REQUEST_LINK_TO_DROPBOX = 0;
    private static final int PICK_IMAGE_FROM_GALLERY = 1;
    private static final int CROP_IMAGE = 2;

    /**
     * The sync switch, whose checked state is set back by hand when linking is cancelled, when the
     * disconnect dialog is cancelled, or when the unlink copy fails.
     */
    private SwitchPreference mDropboxPreference;
    private DropboxHelper mDropboxHelper;

    /**
     * The Dropbox and bitmap tasks are kept in fields so that onDestroy can cancel any that are
     * still running.
     */
    private LinkDropboxAsyncTask mLinkAsyncTask;
    private UnlinkDropboxAsyncTask mUnlinkAsyncTask;

    private CopyBitmapAsyncTask mCopyBitmapTask;
    private CreateBlurredBitmapAsyncTask mCreateBitmapTask;
    /**
     * Holds the dialog of whichever Dropbox task started last, because each task's onPreExecute
     * replaces it; that task's progress callbacks and onPostExecute then act on it.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Cache copy of the picked gallery image, stays null until a copy succeeds; it is then the
     * crop input path, the blur task's input and the stored wallpaper value.
     */
    private Uri mFileUri;
    /**
     * The SharedPreferences that the inflated preferences persist into, so values read here match
     * what the list shows.
     */
    private SharedPreferences mPrefs;

    /**
     * The host cast in onAttach; its showDialog and dismissDialog methods are used for the dialogs
     * shown here.
     */
    private MainActivity mActivity;

    private FileHelper mFileHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the fragment is attached to any other kind of
        // activity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must have an action bar; this enables its home button as Up.
        ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        mDropboxHelper = new DropboxHelper(getActivity().getApplicationContext());
        mFileHelper = new FileHelper();
        // The preferences must be inflated before any findPreference call below, since each lookup
        // needs its key to be in the inflated screen.
        addPreferencesFromResource(R.xml.preferences);

        mPrefs = getPreferenceManager().getSharedPreferences();

        mDropboxPreference = (SwitchPreference) findPreference(getString(R.string.dropbox_sync_key));
        mDropboxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                /*
                newValue is the switch state after the click: turning it off with a linked
                account asks to unlink, turning it on without one starts linking.
                 */
                Boolean value = (Boolean) newValue;
                if (mDropboxHelper.hasLinkedAccount() && !value) {
                    showDialog();
                } else if (!mDropboxHelper.hasLinkedAccount() && value) {
                    mDropboxHelper.startLink(getActivity(), REQUEST_LINK_TO_DROPBOX);
                }
                // Returning true lets the switch keep the new state; the dialog's cancel button, a
                // failed unlink or a cancelled link screen put it back later.
                return true;
            }
        });

        Preference resetWallpaperPreference = findPreference(getString(R.string.reset_wallpaper_key));
        resetWallpaperPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Reset background paths to null
                SharedPreferences.Editor editor = mPrefs.edit();
                // Putting null for a key removes it, so later reads of either path get their
                // default and no custom wallpaper is set.
                editor.putString(getString(R.string.set_wallpaper_key), null);
                editor.putString(getString(R.string.blured_image_key), null);
                editor.commit();
                return true;
            }
        });

        Preference setWallpaperPreference = findPreference(getString(R.string.set_wallpaper_key));
        setWallpaperPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Get image from a gallery
                Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
                pickIntent.setType("image/*");
                // EXTRA_LOCAL_ONLY asks the picker to offer only data already on the device, which
                // the copy task then reads through the content resolver.
                pickIntent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
                startActivityForResult(pickIntent, PICK_IMAGE_FROM_GALLERY);
                return true;
            }
        });

        //Send feedback via email
        Preference feedback = findPreference(getString(R.string.feedback));
        feedback.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent feedbackIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@app.example", null));
                // Stays null if the package lookup fails, so the mail body then ends with
                // "Version: null".
                String versionName = null;
                try {
                    String packageName = getActivity().getPackageName();
                    PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);
                    versionName = info.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    //ignore
                }
                String osVersion = "OS: Android " + Build.VERSION.RELEASE;
                String appVersion = "Version: " + versionName;
                feedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback on Lumu");
                // The blank lines leave room for the user's message above a separator line,
                // followed by the OS and app versions.
                feedbackIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n_______________ \n" + osVersion + "\n" + appVersion);
                // The chooser lets the user pick which mail app handles the mailto intent.
                startActivity(Intent.createChooser(feedbackIntent, "Send feedback..."));
                return true;
            }
        });

        // Summaries are filled once here; onSharedPreferenceChanged refreshes them after later
        // changes.
        setEvStepSummary();
        setCameraTypeSummary();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass builds the view holding the preference list, which the footer is added
        // to.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        String versionName = null;
        try {
            String packageName = getActivity().getPackageName();
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            //ignore
        }
        String appVersion = "Version: " + versionName;
        // android.R.id.list is the ListView inside PreferenceFragment's default layout.
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        int padding = getResources().getDimensionPixelSize(R.dimen.version_padding);
        TextView textView = new TextView(getActivity());
        textView.setText(appVersion);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(padding, padding, padding, padding);
        // The footer shows the version under the last preference; isSelectable false keeps taps on
        // it from doing anything.
        listView.addFooterView(textView, null, false);
        return v;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are compared ignoring case, and both checks run, though a key matches at most one
        // of them.
        if (key.equalsIgnoreCase(getString(R.string.ev_step_key))) {
            setEvStepSummary();
            // Passes the new step to the fragment tagged "PhotoFragment", so the camera screen
            // uses it without reading the preferences again.
            PhotoFragment fragment = (PhotoFragment) getFragmentManager().findFragmentByTag("PhotoFragment");
            String stepType = mPrefs.getString(getString(R.string.ev_step_key), "1");
            fragment.setEvStep(stepType);
        }

        if (key.equalsIgnoreCase(getString(R.string.camera_type_key))) {
            setCameraTypeSummary();
            String cameraType = sharedPreferences.getString(key, "1");
            // Camera type "2" turns analog mode on; any other value, including the default "1",
            // turns it off.
            PhotoParametersHelper.getInstance(getActivity()).setAnalogMode(cameraType.equalsIgnoreCase("2"));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Top padding keeps the list clear of the action bar; getView already returns the view
        // here because onCreateView has run.
        int padding = getResources().getDimensionPixelSize(R.dimen.actionbar_padding);
        getView().setPadding(0, padding, 0, 0);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so preference changes are handled only while the fragment is
        // started.
        mPrefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results start work; a failed or cancelled Dropbox link result turns the
        // sync switch back off, and other failed requests are ignored.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_LINK_TO_DROPBOX:
                    linkDropbox();
                    break;
                case PICK_IMAGE_FROM_GALLERY:
                    // data.getData() is the content URI of the picked image, which the copy task
                    // opens through the content resolver.
                    if (data != null) {
                        // Copy picked image to cache folder, then start cropping
                        mCopyBitmapTask = new CopyBitmapAsyncTask();
                        mCopyBitmapTask.execute(data.getData());
                    }
                    break;
                case CROP_IMAGE:
                    // Get cropped picture and create its blurred version
                    mCreateBitmapTask = new CreateBlurredBitmapAsyncTask();
                    // The crop result intent is not read; the blur task works from mFileUri, the
                    // file whose path was given to the crop screen.
                    mCreateBitmapTask.execute(mFileUri);
                    break;
                default:
                    super.onActivityResult(requestCode, resultCode, data);
                    break;
            }
        } else {
            if (requestCode == REQUEST_LINK_TO_DROPBOX) {
                mDropboxPreference.setChecked(false);
            }
        }
    }

    /**
     * Set summary of 'EV step' view.
     * Shows what EV step option user selected in 'EV step' list.
     */
    private void setEvStepSummary() {
        // "1" and "2" pick the first two entries and any other value the third, so the array needs
        // at least three; a stored "3", for example, shows entries[2].
        String stepType = mPrefs.getString(getString(R.string.ev_step_key), "1");
        String[] entries = getResources().getStringArray(R.array.ev_step_entries);

        Preference evStepPreference = findPreference(getString(R.string.ev_step_key));
        if (stepType.equals("1")) {
            evStepPreference.setSummary(entries[0]);
        } else if (stepType.equals("2")) {
            evStepPreference.setSummary(entries[1]);
        } else {
            evStepPreference.setSummary(entries[2]);
        }

    }

    /**
     * Set summary of 'Camera type' view.
     * Shows what camera type option user selected in 'Camera type' list.
     */
    private void setCameraTypeSummary() {
        // "1" shows entries[0] and any other value, for example "2", shows entries[1].
        String cameraType = mPrefs.getString(getString(R.string.camera_type_key), "1");
        String[] entries = getResources().getStringArray(R.array.camera_type_entries);

        Preference cameraTypePreference = findPreference(getString(R.string.camera_type_key));
        if (cameraType.equals("1")) {
            cameraTypePreference.setSummary(entries[0]);
        } else {
            cameraTypePreference.setSummary(entries[1]);
        }
    }

    /**
     * Show crop activity, let user choose cropping area
     *
     * @param imagePath path of image to crop
     */
    private void startCropActivity(String imagePath) {
        // The fragment view's size sets both the aspect ratio and the output size; for example, a
        // 1080x1776 view asks for a 1080x1776 crop, so the view must already be laid out.
        int width = getView().getWidth();
        int height = getView().getHeight();
        Intent intent = new Intent(getActivity().getApplicationContext(), CropImage.class);
        intent.putExtra("image-path", imagePath);
        intent.putExtra("scale", true);
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * Called after the Dropbox account was linked,
     * starts copying files with DropboxHelper
     */
    private void linkDropbox() {
        // The task is made the helper's listener before execute, so that copyFiles can report the
        // maximum and progress to it from the start.
        mLinkAsyncTask = new LinkDropboxAsyncTask();
        mDropboxHelper.setListener(mLinkAsyncTask);
        mLinkAsyncTask.execute();
    }

    /**
     * Called when user turn OFF Dropbox sync,
     * starts copying files from Dropbox to local storage
     */
    private void unlinkDropbox() {
        mUnlinkAsyncTask = new UnlinkDropboxAsyncTask();
        // Same order as linkDropbox: FileHelper gets its listener before the copy runs in
        // doInBackground.
        mFileHelper.setListener(mUnlinkAsyncTask);
        mUnlinkAsyncTask.execute();
    }

    /**
     * Show dialog with warning, that all the files from Dropbox
     * will be copied to local storage if user turns off account
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setTitle(R.string.disconnect_db_title);
        builder.setMessage(R.string.disconnect_db_content);
        // No listener here; the real click handler is attached in onShow, once the button exists.
        builder.setPositiveButton(R.string.disconnect, null);
        builder.setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // onPreferenceChange has already accepted "off", so cancelling must switch it back
                // on.
                mDropboxPreference.setChecked(true);
            }
        });
        // getButton returns null until the dialog is shown, so the positive button is wired in
        // onShow, where its click runs unlinkDropbox and then dismisses the dialog itself.
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        unlinkDropbox();
                        dialog.dismiss();
                    }
                });
            }
        });
        // MainActivity.showDialog takes the dialog and a tag.
        mActivity.showDialog(dialog, "DisconnectDropboxDialogFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel(false) does not interrupt a running doInBackground, and AsyncTask then skips
        // onPostExecute for that task.
        if (mLinkAsyncTask != null && mLinkAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mLinkAsyncTask.cancel(false);
        }
        if (mUnlinkAsyncTask != null && mUnlinkAsyncTask.getStatus() == AsyncTask.Status.RUNNING) {
            mUnlinkAsyncTask.cancel(false);
        }
        if (mCopyBitmapTask != null && mCopyBitmapTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCopyBitmapTask.cancel(false);
        }
        if (mCreateBitmapTask != null && mCreateBitmapTask.getStatus() == AsyncTask.Status.RUNNING) {
            mCreateBitmapTask.cancel(false);
        }
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog() {
        // A plain Dialog with a transparent background and no title, showing only progress_layout;
        // it cannot be cancelled and is closed by its "progress_dialog" tag in
        // CreateBlurredBitmapAsyncTask.
        Dialog progressDialog = new Dialog(mActivity);
        progressDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        // requestWindowFeature has to come before setContentView, which is why the order of these
        // calls is fixed.
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progressDialog.setContentView(R.layout.progress_layout);
        progressDialog.setCancelable(false);
        mActivity.showDialog(progressDialog, "progress_dialog");
    }

    /**
     * AsyncTask for unsyncing with Dropbox.
     * Called when user unlink own Dropbox account.
     * Copy all files, that were saved in Dropbox to local storage.
     * On post execute, closes dialog, removes listener.
     */

    private class UnlinkDropboxAsyncTask extends AsyncTask<Void, Integer, Boolean> implements FileHelper.FileHelperListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Built on the UI thread before doInBackground; the horizontal style shows progress
            // against the maximum that onPublishMaxProgress sets.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.dropbox_unsyncing);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Example: 40 percent with a maximum of 12 files gives ceil(4.8) = 5.
            super.onProgressUpdate(values);
            // The maximum is a file count and the value a percent of it: shown as files done.
            mProgressDialog.setProgress((int) Math.ceil(values[0] * mProgressDialog.getMax() / 100.0));
        }

        @Override
        public void onProgressChanged(int percent) {
            // publishProgress hands the percent to onProgressUpdate on the UI thread.
            publishProgress(percent);
        }

        @Override
        public void onPublishMaxProgress(int maxProgress) {
            // The maximum that onProgressUpdate scales each percent by.
            mProgressDialog.setMax(maxProgress);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Files are copied while the account is still linked, because they are read through
            // the Dropbox file system; unlinking comes only afterwards, and only after a whole copy.
            try {
                if (!mFileHelper.copyFiles(mDropboxHelper.getDropboxFileSystem(),
                        mActivity.getExternalFilesDir(null))) {
                    return false;
                }
            } catch (DbxException e) {
                e.printStackTrace();
                return false;
            }
            mDropboxHelper.unlink();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean unlinked) {
            super.onPostExecute(unlinked);
            // The listener is removed before the result is handled, so FileHelper no longer calls
            // back into this finished task.
            mProgressDialog.dismiss();
            mFileHelper.removeListener();
            if (!unlinked) {
                // The copy failed: the account stays linked, its files stay in use, and the switch
                // shows it.
                mDropboxPreference.setChecked(true);
                return;
            }
            // Reached only after both the copy and the unlink have succeeded.
            Toast.makeText(getActivity(), R.string.dropbox_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AsyncTask copies files with DropboxHelper.
     * Called after user linked own Dropbox account.
     * On post execute, closes dialog, removes listener
     */
    private class LinkDropboxAsyncTask extends AsyncTask<Void, Integer, Void> implements DropboxHelper.DropboxHelperListener {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same dialog setup as the unlink task but with the syncing title; it replaces any
            // earlier mProgressDialog.
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setCancelable(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mProgressDialog.setTitle(R.string.dropbox_syncing);
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Example: 100 percent with a maximum of 7 files gives 7, a full bar.
            super.onProgressUpdate(values);
            // The maximum is a file count and the value a percent of it: shown as files done.
            mProgressDialog.setProgress((int) Math.ceil(values[0] * mProgressDialog.getMax() / 100.0));
        }

        @Override
        public void onPublishMaxProgress(int maxProgress) {
            mProgressDialog.setMax(maxProgress);
        }

        @Override
        public void onProgressChanged(int percent) {
            publishProgress(percent);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs DropboxHelper's copy on the background thread; the maximum and progress reach
            // this task through its listener methods.
            mDropboxHelper.copyFiles();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mProgressDialog.dismiss();
            // Removing the listener ends DropboxHelper's calls into this finished task.
            mDropboxHelper.removeListener();
            Toast.makeText(getActivity(), R.string.dropbox_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * AsyncTask copy chosen image from gallery to cache folder. After finishing, starts crop activity.
     */
    private class CopyBitmapAsyncTask extends AsyncTask<Uri, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Uri... params) {
            // Only the first URI is used; onActivityResult always passes exactly one.
            Uri uri = params[0];
            try {
                // A new file in the external cache for each pick, so an earlier copy is not
                // overwritten.
                File tempFile = createImageFile(mActivity.getExternalCacheDir());
                FileOutputStream out = new FileOutputStream(tempFile);
                InputStream in = mActivity.getContentResolver().openInputStream(uri);

                // Copies in 1 KB chunks until read returns -1 at the end of the stream.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.close();
                in.close();
                // Set only after the whole image has been written and both streams closed.
                mFileUri = Uri.fromFile(tempFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cropping starts only once some copy has succeeded and mFileUri is set.
            if (mFileUri != null) {
                startCropActivity(mFileUri.getPath());
            }
        }

        /**
         * Build file
         *
         * @param dir cache directory
         * @return file object which was saved in cache directory
         * @throws IOException
         */
        private File createImageFile(File dir) throws IOException {
            // createTempFile adds a unique part after the timestamp prefix, so two picks within
            // the same millisecond still get separate files.
            return File.createTempFile(String.valueOf(System.currentTimeMillis()), ".png", dir);
        }
    }

    /**
     * AsyncTask creates blurred version of cropped image
     */
    private class CreateBlurredBitmapAsyncTask extends AsyncTask<Uri, Void, Uri> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Opens the progress dialog that onPostExecute later closes by its tag.
            showProgressDialog();
        }

        @Override
        protected Uri doInBackground(Uri... params) {
            Uri bluredImageUri = null;
            Uri uri = params[0];
            // try-with-resources closes the input stream whether the decode and blur succeed or
            // not.
            try (InputStream in = mActivity.getContentResolver().openInputStream(uri)) {
                Bitmap scaledBitmap = BitmapFactory.decodeStream(in);
                // A bitmap of the same size to receive the blur, while the decoded bitmap stays
                // the blur input.
                Bitmap bluredBitmap = Bitmap.createBitmap(scaledBitmap);
                RenderScript renderScript = RenderScript.create(mActivity);
                Allocation input = Allocation.createFromBitmap(renderScript, scaledBitmap);
                Allocation output = Allocation.createTyped(renderScript, input.getType());
                // U8_4 is the RGBA 8-bit element matching the decoded bitmap's pixels, and the
                // radius of 15 is within the intrinsic's range of up to 25.
                ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
                script.setInput(input);
                script.setRadius(15f);
                // forEach writes the blurred pixels into the output allocation, and copyTo moves
                // them into the destination bitmap.
                script.forEach(output);
                output.copyTo(bluredBitmap);

                // The name is fixed, so each new blur overwrites the previous file, and the stored
                // path is the same each time.
                File filePath = new File(mActivity.getExternalCacheDir(), "blurred.png");
                ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 90 has no effect on the output.
                bluredBitmap.compress(Bitmap.CompressFormat.PNG, 90, byteArray);
                FileOutputStream fo = new FileOutputStream(filePath);
                fo.write(byteArray.toByteArray());
                fo.close();
                byteArray.close();
                bluredImageUri = Uri.fromFile(filePath);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bluredImageUri;
        }

        @Override
        protected void onPostExecute(Uri bluredImageUri) {
            super.onPostExecute(bluredImageUri);
            // The tag matches the one given to showProgressDialog, so the dialog closes whether or
            // not the blur succeeded.
            mActivity.dismissDialog("progress_dialog");
            // Nothing is stored when the blurred copy could not be made; the wallpaper stays.
            if (bluredImageUri == null) {
                return;
            }

            SharedPreferences.Editor editor = mPrefs.edit();
            // The cropped copy and its blurred version are stored together; the reset preference
            // clears the same two keys.
            editor.putString(getString(R.string.set_wallpaper_key), mFileUri.toString());
            editor.putString(getString(R.string.blured_image_key), bluredImageUri.toString());
            editor.commit();
        }
    }
}
