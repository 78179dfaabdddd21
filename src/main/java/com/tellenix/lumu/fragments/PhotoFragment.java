/*
 * Lets the user pick aperture, shutter time and ISO on three horizontal scrollers and, while the
 * measure button is held, repeatedly solves for either the time or the aperture from the latest
 * light reading. Readings and start/stop events arrive through ConnectionManager callbacks, and
 * headset plug events from HeadsetBroadcastReceiver start or stop the sensor. onAttach stores the
 * activity that onCreate and later callbacks use, onActivityCreated restores scroller positions
 * and registers both listeners after a delay, onHiddenChanged unregisters or re-registers them,
 * and onDestroy saves the scroller offsets. mIsDisabled and mSensorData are written by the
 * connection callbacks and read by the repeating timer task.
 */
package com.tellenix.lumu.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.activities.NewNoteActivity;
import com.tellenix.lumu.communication.ConnectionManager;
import com.tellenix.lumu.util.HeadsetBroadcastReceiver;
import com.tellenix.lumu.util.PhotoParametersHelper;
import com.tellenix.lumu.views.PagingHorizontalScrollView;
import com.tellenix.lumu.views.ScrollersView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class PhotoFragment extends Fragment implements ConnectionManager.ConnectionListener,
        HeadsetBroadcastReceiver.HeadsetListener {
    private final static String TAG = PhotoFragment.class.getSimpleName();
    private ScrollersView mScrollersView;
    private Button mMeasureButton;
    private PhotoParametersHelper mPhotoParametersHelper;
    /**
     * True until Lumu is recognized or the first reading arrives; it greys out the scrollers
     * through toggle and makes each timer tick skip calculate.
     */
    private boolean mIsDisabled;
    private MainActivity mActivity;
    private TextView mValueXTextView;
    private ConnectionManager mConnectionManager;
    private HeadsetBroadcastReceiver mHeadSetBroadCastReceiver;
    /**
     * Replaced on every press, because a java.util.Timer cannot schedule new tasks once it has
     * been cancelled.
     */
    private Timer mTimer;
    /**
     * Last raw sensor value, kept so calculate can run on the timer thread without waiting for a
     * callback.
     */
    private double mSensorData;
    /**
     * Records whether deInitLumu ran, so onDestroy does not unregister the receiver a second time,
     * which would throw IllegalArgumentException.
     */
    private boolean mIsDeinitalized;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // onCreate reads mActivity, so it must be set here; onAttach always runs before onCreate.
        mActivity = (MainActivity)getActivity();
        // The no-Lumu notice is shown as soon as the fragment attaches, and clicking it hides it.
        mActivity.showNoLumu(false);
        mActivity.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.hideNoLumu(true);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs an action bar on the activity; setHasOptionsMenu is what makes onCreateOptionsMenu
        // get called.
        mActivity.getActionBar().setDisplayHomeAsUpEnabled(true);
        mActivity.getActionBar().setHomeButtonEnabled(true);
        setHasOptionsMenu(true);
        mConnectionManager = ConnectionManager.getInstance(getActivity().getApplicationContext());
        AudioManager audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);
        mHeadSetBroadCastReceiver = new HeadsetBroadcastReceiver(audioManager, getActivity().getApplicationContext(), this);
        mIsDisabled = true;
        mTimer = new Timer();
        mPhotoParametersHelper = PhotoParametersHelper.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.photo_layout, null);
        EditText valueAEditText = (EditText) v.findViewById(R.id.photo_layout_edit_value_a);
        EditText valueCEditText = (EditText) v.findViewById(R.id.photo_layout_edit_value_c);
        // Fills the two edit fields with starting numbers; nothing else in this class reads them
        // back.
        valueAEditText.setText(String.valueOf(4.5));
        valueCEditText.setText(String.valueOf(330));
        mValueXTextView = (TextView) v.findViewById(R.id.photo_layout_value_x);
        mMeasureButton = (Button) v.findViewById(R.id.photo_layout_calculate_button);
        mMeasureButton.setOnTouchListener(mOnCalculateButtonTouchListener);
        // The button stays disabled and unlabeled until onLumuRecognized enables it and sets the
        // measure text.
        mMeasureButton.setEnabled(false);
        mMeasureButton.setText(null);
        mScrollersView = (ScrollersView) v.findViewById(R.id.photo_layout_scrollers_view);
        // mIsDisabled is still true here, so the scrollers start greyed out.
        mScrollersView.toggle(mIsDisabled);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Offsets saved by onDestroy; each defaults to 0, the leftmost position, on first run.
        final int aScrollX = preferences.getInt("aScrollX", 0);
        final int tScrollX = preferences.getInt("tScrollX", 0);
        final int iScrollX = preferences.getInt("iScrollX", 0);

        final PagingHorizontalScrollView apertureScrollView = mScrollersView.getApertureScrollView();
        // The scroll is posted with a short delay rather than applied directly, so it runs on a
        // later pass of the main loop once the view is attached.
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                apertureScrollView.scrollTo(aScrollX, apertureScrollView.getScrollY());
            }
        }, 20);

        final PagingHorizontalScrollView timeScrollView = mScrollersView.getTimeScrollView();
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                timeScrollView.scrollTo(tScrollX, timeScrollView.getScrollY());
            }
        }, 20);

        final PagingHorizontalScrollView isoScrollView = mScrollersView.getIsoScrollView();
        getView().postDelayed(new Runnable() {
            @Override
            public void run() {
                isoScrollView.scrollTo(iScrollX, isoScrollView.getScrollY());
            }
        }, 20);

        // Defaults to "1" when no step is stored; setEvStep rebuilds the scroller contents before
        // the wallpaper is applied.
        String ev_step = preferences.getString(getString(R.string.ev_step_key), "1");
        setEvStep(ev_step);
        setWallpaper();
        // sets up starting connection with Lumu after delay
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                initLumu();
            }
        }, 250L);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) {
        super.onHiddenChanged(hidden);
        // Each change is posted with the same 250 ms delay, so a quick hide then show still runs
        // deInitLumu and then initLumu in that order.
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hidden) { // shut down all connections
                    deInitLumu(); // stop connection with Lumu
                } else { // set up new connections
                    initLumu(); // start connection with Lumu
                }
            }
        }, 250L);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Skipped when onHiddenChanged has already shut the connection down.
        if (!mIsDeinitalized) deInitLumu();
        // A press still held when the screen goes stops repeating too.
        mTimer.cancel();
        // Saves the current offsets so the next onActivityCreated can scroll back to them.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        int aScrollX = mScrollersView.getApertureScrollView().getScrollX();
        int tScrollX = mScrollersView.getTimeScrollView().getScrollX();
        int iScrollX = mScrollersView.getIsoScrollView().getScrollX();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt("aScrollX", aScrollX);
        edit.putInt("tScrollX", tScrollX);
        edit.putInt("iScrollX", iScrollX);
        // commit writes synchronously, so the values are stored before the fragment goes away.
        edit.commit();
    }

    private View.OnTouchListener mOnCalculateButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A press schedules calculate at the current time and then every 500 ms, so a hold of
            // 1.2 s runs it at 0, 500 and 1000 ms, three times in all.
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    TimerTask timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            if(!mIsDisabled) calculate();
                        }
                    };
                    Calendar c = Calendar.getInstance();
                    Date d = c.getTime();
                    // Cancelling the old timer first ensures at most one repeating task runs at a
                    // time.
                    mTimer.cancel();
                    mTimer = new Timer();
                    mTimer.schedule(timerTask, d, 500);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release (or a cancelled touch) stops the repeats, and the next press creates
                    // a fresh Timer.
                    mTimer.cancel();
                    break;
            }
            // Returning false lets the button's own touch handling, such as its pressed state,
            // still run.
            return false;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the navigation drawer is open the menu is emptied, which hides the new-note
        // action.
        if (mActivity.isDrawerOpen()) {
            menu.clear();
        } else {
            inflater.inflate(R.menu.measure_menu, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()){
            case R.id.measure_menu_new_note:
                createNewNote();
                retValue = true;
                break;
            default:
                // Items other than the new-note action go to the default handling.
                retValue = super.onOptionsItemSelected(item);
                break;
        }
        return retValue;
    }

    @Override
    public void onLumuStarted() {
        mActivity.handleStartLumu();
    }

    @Override
    public void onLumuRecognized() {
        // The flag is set before posting, so a timer tick that runs before the UI update already
        // calls calculate.
        mIsDisabled = false;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.hideNoLumu(true);
                mScrollersView.toggle(mIsDisabled);
                mMeasureButton.setEnabled(true);
                mMeasureButton.setText(R.string.measure);
            }
        });
    }

    @Override
    public void onLumuStopped() {
        // Only the scrollers are disabled here; the measure button is disabled only by
        // onHeadsetDisconnected.
        mActivity.handleStopLumu();
        mIsDisabled = true;
        mScrollersView.toggle(mIsDisabled);
    }

    @Override
    public void onLumuDataReceived(final double sensorData, final String debugInfo) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If data arrives before onLumuRecognized, the first reading enables the
                    // scrollers instead.
                    if (mIsDisabled) {
                        mIsDisabled = false;
                        mScrollersView.toggle(mIsDisabled);
                    }
                    mActivity.handleReceivedData(sensorData, debugInfo);
                    mValueXTextView.setText("Value X: " + String.valueOf(sensorData));
                    // calculate reads this last stored value, which is 0 before any data arrives.
                    mSensorData = sensorData;
                }
            });
        }
    }

    @Override
    public void onHeadsetConnected() {
        mConnectionManager.startLumu();
    }

    @Override
    public void onHeadsetDisconnected() {
        // The sensor is stopped only when it is attached or running.
        if (mConnectionManager.isLumuAttached() || mConnectionManager.isLumuRunning()) {
            mConnectionManager.stopLumu();
        }
        if (!mActivity.isNoLumuVisible()) mActivity.showNoLumu(true);
        // Reverses what onLumuRecognized set up on the button, leaving it disabled and blank until
        // the next recognition.
        mMeasureButton.setEnabled(false);
        mMeasureButton.setText(null);
    }

    /**
     * Returns the label currently selected on the time scroller, as shown to the user.
     */
    public String getTimeLabel() {
        return mScrollersView.getTimeScrollViewSelectedValue();
    }

    public String getApertureLabel() {
        return mScrollersView.getApertureScrollViewSelectedValue();
    }

    public String getIsoLabel() {
        return mScrollersView.getIsoScrollViewSelectedValue();
    }

    private void createNewNote() {
        String timeLabel = getTimeLabel();
        String apertureLabel = getApertureLabel();
        String isoLabel = getIsoLabel();
        // The three selected labels are handed to the note screen under these extra keys.
        Intent intent = new Intent(getActivity().getApplicationContext(), NewNoteActivity.class);
        intent.putExtra("timeLabel", timeLabel);
        intent.putExtra("apertureLabel", apertureLabel);
        intent.putExtra("isoLabel", isoLabel);
        startActivity(intent);
    }

    /**
     * Runs on the Timer thread and solves for whichever value the user is not fixing: with the
     * time scroller selected it computes time from the chosen aperture, otherwise it computes
     * aperture from the chosen time. Both use the last stored reading, the selected ISO and the
     * stored correction, filter and calibration settings, each defaulting to 0. UI updates are
     * posted to the main thread.
     */
    private void calculate() {
        String selectedIsoValue = mScrollersView.getIsoScrollViewSelectedValue();
        int iso = mPhotoParametersHelper.getIsoParameterForKey(selectedIsoValue);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        float exposureCorrection = preferences.getFloat(getString(R.string.exposure_correction_key), 0.0f);
        float filterCompensation = preferences.getFloat(getString(R.string.filter_compensation_key), 0.0f);
        int fcFactor = preferences.getInt(getString(R.string.lux_fc_calibration_key), 0);
        final ScrollersView.ScrollView selectedScrollView = mScrollersView.getSelectedScrollView();

        if (selectedScrollView == ScrollersView.ScrollView.TIME_SCROLLVIEW) {
            String selectedApertureValue = mScrollersView.getApertureScrollViewSelectedValue();
            double aperture = mPhotoParametersHelper.getApertureParameterForKey(selectedApertureValue);
            final double time = mPhotoParametersHelper.calculateTime(mSensorData, iso, aperture, exposureCorrection, filterCompensation, fcFactor);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Passes both the exact computed time and the index of the nearest listed
                    // time, so the scroller can show the value and move to the closest entry.
                    mScrollersView.updateTimeScrollView(time, mPhotoParametersHelper.findNearestTimeParameterIndex(time));
                }
            });
        } else {
            String selectedTimeValue = mScrollersView.getTimeScrollViewSelectedValue();
            double time = mPhotoParametersHelper.getTimeParameterForKey(selectedTimeValue);
            final double aperture = mPhotoParametersHelper.calculateAperture(mSensorData, iso, time, exposureCorrection, filterCompensation, fcFactor);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same as the time branch: exact aperture plus the index of the nearest listed
                    // aperture.
                    mScrollersView.updateApertureScrollView(aperture, mPhotoParametersHelper.findNearestApertureParameterIndex(aperture));
                }
            });
        }
    }

    private void initLumu() {
        mIsDeinitalized = false;
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registering delivers the current plug
        // state to the receiver right away.
        mActivity.registerReceiver(mHeadSetBroadCastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mConnectionManager.registerListener(this);
    }

    private void deInitLumu() {
        // The flag is set first so onDestroy sees that shutdown already happened.
        mIsDeinitalized = true;
        mActivity.unregisterReceiver(mHeadSetBroadCastReceiver);
        mConnectionManager.unregisterListener(this);
        if (mConnectionManager.isLumuAttached() || mConnectionManager.isLumuRunning()) {
            mConnectionManager.stopLumu();
        }
    }

    /**
     * Changes the step of the parameter lists and then rebuilds the scrollers from them;
     * onActivityCreated calls it with the stored preference.
     */
    public void setEvStep(String evStep) {
        mPhotoParametersHelper.setParametersStep(evStep);
        mScrollersView.setupViews();
    }

    /**
     * Uses getView, so it only works after onCreateView. When blur is enabled it loads the blurred
     * image URI and falls back to the original URI if none is stored. The stream is closed by
     * try-with-resources, and on an IOException the background is left as it was.
     */
    public void setWallpaper() {
        View v = getView();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String storedImagePathUriString = preferences.getString(getString(R.string.set_wallpaper_key), null);
        if (storedImagePathUriString == null) {
            v.setBackgroundResource(R.drawable.ic_background);
        } else {
            boolean doBlur = preferences.getBoolean(getString(R.string.enable_wallpaper_blur_key), false);
            if (doBlur) storedImagePathUriString = preferences.getString(getString(R.string.blured_image_key), storedImagePathUriString);
            try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.parse(storedImagePathUriString))) { // setting background from Uri
                Bitmap imageBackground = BitmapFactory.decodeStream(in);
                Drawable background = new BitmapDrawable(getResources(), imageBackground);
                v.setBackground(background);
            } catch (IOException e) { }
        }
    }
}
