/*
 * Shows a calibration preference screen with a live light reading above the list. The header has
 * lux on the left, a placeholder in the centre and EV on the right, and the footer holds a hint.
 * While resumed, the fragment listens for headset plug broadcasts and registers with the shared
 * ConnectionManager. A plug event starts the device, and an unplug event stops it and brings back
 * the placeholder. Each sensor value is converted using the stored exposure correction, filter
 * compensation and lux calibration, then shown on the UI thread.
 */
package com.tellenix.lumu.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.communication.ConnectionManager;
import com.tellenix.lumu.util.HeadsetBroadcastReceiver;
import com.tellenix.lumu.util.PhotoParametersHelper;

import java.util.Locale;

public class CalibrationFragment extends PreferenceFragment implements ConnectionManager.ConnectionListener, HeadsetBroadcastReceiver.HeadsetListener {

    private TextView luxView;
    private TextView summmaryView;
    private TextView exposureView;
    private ConnectionManager mConnectionManager;
    private HeadsetBroadcastReceiver mHeadSetBroadCastReceiver;
    /**
     * Set by initLumu and cleared by deInitLumu, so onPause unregisters only after onResume has
     * registered; unregistering a receiver that was never registered throws.
     */
    private boolean isInitialized;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.calibration_preferences);
        // The manager comes from the application context, so it outlives this fragment; this
        // fragment becomes its listener only in initLumu.
        mConnectionManager = ConnectionManager.getInstance(getActivity().getApplicationContext());
        AudioManager audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // This fragment is passed as the HeadsetListener, so plug changes reach onHeadsetConnected
        // and onHeadsetDisconnected.
        mHeadSetBroadCastReceiver = new HeadsetBroadcastReceiver(audioManager, getActivity().getApplicationContext(), this);
        isInitialized = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The list comes from the view the base class inflates; the header and footer are added to
        // it before it is returned.
        ListView listView = (ListView) view.findViewById(android.R.id.list);

        int padding = getResources().getDimensionPixelSize(R.dimen.version_padding);

        TextView textView = new TextView(getActivity().getApplicationContext());
        textView.setText(R.string.calibration_hint);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setPadding(padding, 2 * padding, padding, padding);
        textView.setLineSpacing(5, 1);
        // the third argument is the view type of the footer
        textView.setLayoutParams(new ListView.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT, 3));

        // Passing false makes the hint footer unselectable, so tapping it does nothing.
        listView.addFooterView(textView, null, false);

        FrameLayout frameLayout = new FrameLayout(getActivity().getApplicationContext());
        // Converts 64 dp to pixels; at density 2.0 the header is 128 px tall.
        int headerHeigth = (int) (64 * getResources().getDisplayMetrics().density);
        AbsListView.LayoutParams headerLayoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, headerHeigth);
        frameLayout.setLayoutParams(headerLayoutParams);

        luxView = new TextView(getActivity().getApplicationContext());
        luxView.setTextColor(getResources().getColor(android.R.color.black));
        luxView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        luxView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        frameLayout.addView(luxView);

        summmaryView = new TextView(getActivity().getApplicationContext());
        summmaryView.setTextColor(getResources().getColor(android.R.color.black));
        // The placeholder is the only visible text until the first reading; the lux and EV views
        // start empty.
        summmaryView.setText(R.string.lumu_live_preview);
        summmaryView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        frameLayout.addView(summmaryView);

        exposureView = new TextView(getActivity().getApplicationContext());
        exposureView.setTextColor(getResources().getColor(android.R.color.black));
        exposureView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        exposureView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        frameLayout.addView(exposureView);

        // Like the footer, the header is added as unselectable.
        listView.addHeaderView(frameLayout, null, false);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration happens on every resume, so it is undone in onPause.
        initLumu();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isInitialized) {
            deInitLumu();
        }
    }

    /**
     * Start, recognition and stop events are ignored; the header changes only on data and headset
     * events.
     */
    @Override
    public void onLumuStarted() {
    }

    @Override
    public void onLumuRecognized() {
    }

    @Override
    public void onLumuStopped() {
    }

    @Override
    public void onLumuDataReceived(final double sensorValue, String debugInfo) {
        // Preferences are read again for each reading, so calibration edits show up at once;
        // missing keys default to zero.
        SharedPreferences sharedPreferences = getPreferenceManager().getSharedPreferences();
        final float exposureCorrection = sharedPreferences.getFloat(getString(R.string.exposure_correction_key), 0);
        final float filterCompensation = sharedPreferences.getFloat(getString(R.string.filter_compensation_key), 0);
        final int luxCalibration = sharedPreferences.getInt(getString(R.string.lux_fc_calibration_key), 0);

        // Lux and EV both come from the same raw sensor value and the same lux calibration.
        final double lux = PhotoParametersHelper.getInstance(getActivity().getApplicationContext()).calculateIluminance(sensorValue, luxCalibration);
        final double exposure = PhotoParametersHelper.getInstance(getActivity().getApplicationContext()).calculateExposureValue(sensorValue, 100.0, exposureCorrection, filterCompensation, luxCalibration);

        // Updates are posted only while the fragment is attached to an activity; otherwise the
        // reading is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // On the first reading, the values replace the placeholder; the checks skip
                    // calls when visibility is already right.
                    if (luxView.getVisibility() == View.INVISIBLE) {
                        luxView.setVisibility(View.VISIBLE);
                    }
                    if (exposureView.getVisibility() == View.INVISIBLE) {
                        exposureView.setVisibility(View.VISIBLE);
                    }
                    if (summmaryView.getVisibility() == View.VISIBLE) {
                        summmaryView.setVisibility(View.INVISIBLE);
                    }
                    // Locale.ENGLISH keeps a dot as the decimal separator whatever the device
                    // locale, so 1234.56 shows as "1234.6 lx".
                    luxView.setText(String.format(Locale.ENGLISH, "%.1f lx", lux));
                    exposureView.setText(String.format(Locale.ENGLISH, "%.1f EV", exposure));
                }
            });
        }
    }

    @Override
    public void onHeadsetConnected() {
        // Plugging in a headset is what starts the device; this screen has no other start path.
        mConnectionManager.startLumu();
    }

    @Override
    public void onHeadsetDisconnected() {
        // Hides the readings and shows the placeholder again, so stale values are not left on
        // screen.
        exposureView.setVisibility(View.INVISIBLE);
        luxView.setVisibility(View.INVISIBLE);
        summmaryView.setVisibility(View.VISIBLE);
        // Stops the device only if it is attached or running.
        if (mConnectionManager.isLumuAttached() || mConnectionManager.isLumuRunning()) {
            mConnectionManager.stopLumu();
        }
    }

    private void initLumu() {
        isInitialized = true;
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the receiver gets the current plug state
        // right after registering.
        getActivity().registerReceiver(mHeadSetBroadCastReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        mConnectionManager.registerListener(this);
    }

    private void deInitLumu() {
        isInitialized = false;
        getActivity().unregisterReceiver(mHeadSetBroadCastReceiver);
        mConnectionManager.unregisterListener(this);
        // Pausing also stops the device, so it does not keep running while this screen is hidden.
        if (mConnectionManager.isLumuAttached() || mConnectionManager.isLumuRunning()) {
            mConnectionManager.stopLumu();
        }
    }
}
