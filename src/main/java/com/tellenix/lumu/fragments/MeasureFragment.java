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
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.adapters.IsoPagerAdapter;
import com.tellenix.lumu.adapters.LuxPagerAdapter;
import com.tellenix.lumu.communication.ConnectionManager;
import com.tellenix.lumu.util.HeadsetBroadcastReceiver;
import com.tellenix.lumu.util.PhotoParametersHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

/**
 * Fragment to display data acquired from Lumu
 */
public class MeasureFragment extends Fragment implements ConnectionManager.ConnectionListener,
        HeadsetBroadcastReceiver.HeadsetListener {
    private final static String TAG = MeasureFragment.class.getSimpleName();

    private MainActivity mActivity;
    private ViewPager mIsoPager; // scrolling iso values view
    private ViewPager mLuxPager; // scrolling lux / foot-candle view
    private TextView mExposureValueView; // text view where EV is displayed
    private TextView mLuxValueView; // text view where current Lux value is displayed
    private String[] mIsoValues; // string array with iso values text
    private PhotoParametersHelper mPhotoParametersHelper; // contains calculation methods, iso, aperture and time parameters list
    private ConnectionManager mConnectionManager;
    private HeadsetBroadcastReceiver mHeadSetBroadCastReceiver; // listens for plug/unplug headset events
    private AudioManager mAudioManager; // audio manager needed for headset receiver
    private boolean mIsDeinitalized;
    private SharedPreferences mPreferences; // app's shared preferences
    private boolean isHolding; // if hold button is toggled

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPhotoParametersHelper = PhotoParametersHelper.getInstance(getActivity().getApplicationContext());
        mConnectionManager = ConnectionManager.getInstance(getActivity().getApplicationContext());
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mHeadSetBroadCastReceiver = new HeadsetBroadcastReceiver(mAudioManager, getActivity().getApplicationContext(), this);

        isHolding = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.measure_layout, null);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        mIsoPager = (ViewPager) v.findViewById(R.id.measure_layout_iso_values); // view pager with iso data
        mExposureValueView = (TextView) v.findViewById(R.id.measure_layout_ev_value); // text view for exposure value
        mLuxPager = (ViewPager) v.findViewById(R.id.measure_layout_lux_values); // view pager for lux or foot-candle data
        mLuxValueView = (TextView) v.findViewById(R.id.measure_layout_lux_value);
        mLuxValueView.setText("0"); // initial value for lux data

        // set up view pager with iso data
        Set<String> isoValues = mPhotoParametersHelper.getIsoParameters().keySet();
        // The ISO order in the pager is the iteration order of the helper's key set.
        // onLumuDataReceived relies on this array keeping that order.
        mIsoValues = new String[isoValues.size()];
        isoValues.toArray(mIsoValues);
        IsoPagerAdapter pagerAdapter = new IsoPagerAdapter(mIsoValues, mActivity.getApplicationContext());
        mIsoPager.setAdapter(pagerAdapter);

        // adapter for view pager displaying current Lux or foot-candle data
        LuxPagerAdapter luxPagerAdapter = new LuxPagerAdapter(mActivity.getApplicationContext());
        mLuxPager.setAdapter(luxPagerAdapter);

        // implementing custom toggle button so we don't use on/off state
        View holdButton = v.findViewById(R.id.measure_layout_hold_button);
        holdButton.setOnTouchListener(new View.OnTouchListener() { // listen for button press
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) { // 'pressing' -> hold the data
                // Hold lasts only while the finger is down: down sets it and up clears it.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    isHolding = true;
                }

                if (MotionEvent.ACTION_UP == motionEvent.getActionMasked()) { // releasing -> unhold
                    isHolding = false;
                }
                return false; // keeps the state of button
            }
        });
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be a MainActivity, or this cast throws ClassCastException.
        // onAttach runs before onCreate and onCreateView, which both use mActivity.
        mActivity = (MainActivity) activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setWallpaper(); // set wallpaper

        // sets up starting connection with Lumu after delay
        new Handler(Looper.myLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                initLumu();
            }
        }, 250L);
    }

    @Override
    public void onHiddenChanged(final boolean hidden) { // manages listeners depending on the fragment state
        super.onHiddenChanged(hidden);
        // This uses the same 250 ms delay as onActivityCreated, so hide and show requests run in
        // the order they arrived.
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
    public void onLumuStarted() {
    }

    @Override
    public void onLumuRecognized() { // hides the "no Lumu" information once Lumu is connected
        // The overlay is changed through runOnUiThread, since views may only be touched on the UI
        // thread.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivity.hideNoLumu(true);
            }
        });
    }

    @Override
    public void onLumuStopped() { // sets up default zero values for data displays
        mLuxValueView.setText("0");
        mExposureValueView.setText("0 EV");
    }

    @Override
    public void onLumuDataReceived(final double value, final String debugInfo) {
        // While hold is pressed, samples are dropped entirely, so the last shown EV and lux stay
        // on screen.
        if (!isHolding) { // don't take data when on hold state is true
            // Page i of the ISO pager shows mIsoValues[i], because its adapter was built from this
            // same array. The current item therefore indexes the selected ISO, and every entry
            // must parse as a number.
            double iso = Double.parseDouble(mIsoValues[mIsoPager.getCurrentItem()]); // get current iso value
            // Settings are reread for every sample, so a changed correction applies from the next
            // reading. Missing keys fall back to 0.
            float exposureCorrection = mPreferences.getFloat(getString(R.string.exposure_correction_key), 0.0f);
            float filterCompensation = mPreferences.getFloat(getString(R.string.filter_compensation_key), 0.0f);
            int fcFactor = mPreferences.getInt(getString(R.string.lux_fc_calibration_key), 0);
            final double ev = mPhotoParametersHelper.calculateExposureValue(value, iso, exposureCorrection, filterCompensation, fcFactor); // calculate EV
            Log.e(TAG,"EV "+ev);
            final double lux = mPhotoParametersHelper.calculateIluminance(value, fcFactor);
            if (mActivity != null) {
                mActivity.runOnUiThread(new Runnable() { // display calculated data
                    @Override
                    public void run() {
                        mActivity.handleReceivedData(value, debugInfo);
                        mExposureValueView.setText(String.format("%.1f EV", ev));
                        // Page 0 shows lux and any other page shows lux divided by 10.764, so
                        // 107.64 lux displays as 10.0.
                        float footCandleValue = (float) (lux / 10.764f);
                        if (mLuxPager.getCurrentItem() == 0) mLuxValueView.setText(String.format("%.1f", lux));
                        else mLuxValueView.setText(String.format("%.1f", footCandleValue));
                    }
                });
            }
        }
    }

    @Override
    public void onHeadsetConnected() {
        mConnectionManager.startLumu();
    }

    @Override
    public void onHeadsetDisconnected() {
        if (mConnectionManager.isLumuAttached() || mConnectionManager.isLumuRunning()) {
            mConnectionManager.stopLumu();
        }
        // The overlay is shown only when it is not already visible.
        if (!mActivity.isNoLumuVisible()) mActivity.showNoLumu(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // deInitLumu unregisters the headset receiver, and unregistering one that is not
        // registered throws IllegalArgumentException. This flag keeps a fragment already torn down
        // by onHiddenChanged from being torn down twice.
        if (!mIsDeinitalized) {
            deInitLumu();
        }
    }

    // Utils

    private void initLumu() {
        mIsDeinitalized = false;
        mActivity.registerReceiver(mHeadSetBroadCastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mConnectionManager.registerListener(this);
    }

    private void deInitLumu() {
        mIsDeinitalized = true;
        mActivity.unregisterReceiver(mHeadSetBroadCastReceiver);
        mConnectionManager.unregisterListener(this);
        if (mConnectionManager.isLumuAttached() || mConnectionManager.isLumuRunning()) {
            mConnectionManager.stopLumu();
        }
    }

    /**
     * Sets custom background image
     */
    public void setWallpaper() {
        // This needs the view from onCreateView, so call it only after that. With no stored URI
        // the default background is used.
        View v = getView();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String storedImagePathUriString = preferences.getString(getString(R.string.set_wallpaper_key), null);
        if (storedImagePathUriString == null) {
            v.setBackgroundResource(R.drawable.ic_background);
        } else {
            boolean doBlur = preferences.getBoolean(getString(R.string.enable_wallpaper_blur_key), false);
            // With blur enabled, the blurred image URI replaces the original, falling back to the
            // original when none is stored.
            if (doBlur) storedImagePathUriString = preferences.getString(getString(R.string.blured_image_key), storedImagePathUriString);
            // If the URI can no longer be opened, the background is left as it was.
            try (InputStream in = getActivity().getContentResolver().openInputStream(Uri.parse(storedImagePathUriString))) { // setting background from Uri
                Bitmap imageBackground = BitmapFactory.decodeStream(in);
                Drawable background = new BitmapDrawable(getResources(), imageBackground);
                v.setBackground(background);
            } catch (IOException e) { }
        }
    }
}
