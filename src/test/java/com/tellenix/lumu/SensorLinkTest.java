package com.tellenix.lumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellenix.lumu.activities.CalibrationActivity;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.communication.ConnectionManager;
import com.tellenix.lumu.communication.MetaData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import sensor.LightSensor;

/**
 * The sensor link as the app runs it: the headset-plug broadcast starts the modem, the stand-in
 * sensor's FSK audio is read into readings, and the Measure and Calibration screens show them.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorLinkTest {

    private static final long WAIT = 10000;

    @Before
    public void laterStart() {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putBoolean("initialized", true).commit();
    }

    @After
    public void stopModem() {
        AppDriver.resetSingletons();
    }

    /**
     * Plugging in raises the volume and starts the link; a reading hides the overlay
     * and shows EV at the ISO pager's value and lux or foot-candles; hold keeps the numbers until
     * released; unplugging stops the link, shows the overlay and gives the old volume back after 5 s.
     */
    @Test
    public void measureShowsReadingsHoldsThemAndUnplugStops() {
        MainActivity activity = AppDriver.launch().get();
        AppDriver.openDrawerItem(activity, 2);
        assertTrue(activity.isNoLumuVisible());
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        ConnectionManager cm = ConnectionManager.getInstance(activity);
        TextView ev = activity.findViewById(R.id.measure_layout_ev_value);
        TextView lux = activity.findViewById(R.id.measure_layout_lux_value);

        LightSensor sensor = SensorHookup.plugIn();
        AppDriver.plugHeadset(activity, true);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(cm.isLumuRunning());

        // ISO 50 (page 0): log2(660 * 50 / 330) = 6.64.
        sensor.setLux(660.0);
        AppDriver.waitFor("first reading", WAIT, () -> shows(ev, "6.6 EV") && shows(lux, "660.0"));
        AppDriver.idleFor(500);
        assertFalse(activity.isNoLumuVisible());

        // ISO 400 and foot-candles: log2(660 * 400 / 330) = 9.64, 660 / 10.764 = 61.3.
        ((ViewPager) activity.findViewById(R.id.measure_layout_iso_values)).setCurrentItem(3, false);
        ((ViewPager) activity.findViewById(R.id.measure_layout_lux_values)).setCurrentItem(1, false);
        AppDriver.waitFor("ISO 400 in fc", WAIT, () -> shows(ev, "9.6 EV") && shows(lux, "61.3"));

        View hold = activity.findViewById(R.id.measure_layout_hold_button);
        touch(hold, MotionEvent.ACTION_DOWN);
        sensor.setLux(1320.0);
        MetaData meta = ReflectionHelpers.getField(cm, "mMetaData");
        int good = meta.getGoodBytesCount();
        // Six more frames: up to four were on their way already (a 250 ms recorder buffer and one
        // part-queued), so at least two are 1320 lux, the first of them wholly handled.
        AppDriver.waitFor("readings while held", WAIT, () -> meta.getGoodBytesCount() >= good + 24);
        AppDriver.idle();
        assertEquals("9.6 EV", ev.getText().toString());
        assertEquals("61.3", lux.getText().toString());
        touch(hold, MotionEvent.ACTION_UP);
        AppDriver.waitFor("released", WAIT, () -> shows(ev, "10.6 EV") && shows(lux, "122.6"));

        AppDriver.plugHeadset(activity, false);
        assertFalse(cm.isLumuRunning());
        assertTrue(activity.isNoLumuVisible());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // The sensor keeps sending; what the recorder still held reaches no screen.
        AppDriver.idleFor(1000);
        assertEquals("0 EV", ev.getText().toString());
        assertEquals("0", lux.getText().toString());
        assertTrue(activity.isNoLumuVisible());
        AppDriver.idleFor(4000);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Unplugged and plugged back within 5 s: the sensor keeps full volume, and the next unplug
        // still gives the old volume back.
        AppDriver.plugHeadset(activity, true);
        AppDriver.plugHeadset(activity, false);
        AppDriver.plugHeadset(activity, true);
        AppDriver.idleFor(5000);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppDriver.plugHeadset(activity, false);
        AppDriver.idleFor(5000);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /**
     * The watchdog: with the headset in but no frames, the link stops after one second.
     */
    @Test
    public void silenceStopsTheLinkAfterOneSecond() {
        // Nothing in the jack: the last plug state (out) reaches the screen's receiver when it
        // registers, and the volume, muted then, comes back as it was.
        AudioManager audio = (AudioManager) AppDriver.context().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        AppDriver.context().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        MainActivity activity = AppDriver.launch().get();
        AppDriver.idleFor(5000);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        AppDriver.openDrawerItem(activity, 2);
        ConnectionManager cm = ConnectionManager.getInstance(activity);

        SensorHookup.plugIn();
        AppDriver.plugHeadset(activity, true);
        AppDriver.idleFor(900);
        assertTrue(cm.isLumuRunning());
        AppDriver.idleFor(200);
        assertFalse(cm.isLumuRunning());
        assertTrue(activity.isNoLumuVisible());
    }

    /**
     * Framing: a version frame and a three-byte harvest frame reach the debug text, a byte with bad
     * parity is counted and skipped, the reading after it is still read, and a recognised sensor
     * outlives the watchdog.
     */
    @Test
    public void framesPastBadParityAndMetaDataAreRead() {
        MainActivity activity = AppDriver.launch().get();
        AppDriver.openDrawerItem(activity, 2);
        ConnectionManager cm = ConnectionManager.getInstance(activity);
        LightSensor sensor = SensorHookup.plugIn();
        AppDriver.plugHeadset(activity, true);

        final String[] debug = new String[1];
        final double[] value = new double[1];
        cm.registerListener(new ConnectionManager.ConnectionListener() {
            @Override
            public void onLumuDataReceived(double v, String debugInfo) {
                value[0] = v;
                debug[0] = debugInfo;
            }

            @Override
            public void onLumuStarted() {
            }

            @Override
            public void onLumuStopped() {
            }

            @Override
            public void onLumuRecognized() {
            }
        });
        sensor.sendVersion(3, 7);
        sensor.sendHarvest(3, 25);
        sensor.sendBytes(0xF0);
        sensor.sendReading(12345.67);
        AppDriver.waitFor("reading", WAIT, () -> debug[0] != null);

        assertEquals(12345.67, value[0], 1e-9);
        assertTrue(debug[0], debug[0].contains("OK: 4<br /> WH: 0<br /> WP: 1<br /> WD: 0<"));
        assertTrue(debug[0], debug[0].contains("FW_ver: 7.0<br /> HW_ver: 3.0<br /> V_harv: 3.25<"));
        AppDriver.idleFor(1500);
        assertTrue(cm.isLumuRunning());
    }

    /**
     * Settings -> Calibration; the header previews the live reading, and a saved exposure
     * correction (float) and lux calibration (int, percent) change it from the next reading.
     */
    @Test
    public void calibrationPreviewFollowsSavedCorrections() {
        ActivityController<MainActivity> main = AppDriver.launch();
        AppDriver.openDrawerItem(main.get(), 0);
        Fragment settings = main.get().getFragmentManager().findFragmentByTag("SettingsFragment");
        clickPreference(settings.getView().findViewById(android.R.id.list), "Calibration");
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(CalibrationActivity.class.getName(), intent.getComponent().getClassName());
        main.pause().stop();
        CalibrationActivity calibration = Robolectric.buildActivity(CalibrationActivity.class, intent).setup().get();
        AppDriver.idle();
        View screen = calibration.getWindow().getDecorView();
        ListView list = screen.findViewById(android.R.id.list);

        LightSensor sensor = SensorHookup.plugIn();
        AppDriver.plugHeadset(calibration, true);
        // At ISO 100: log2(330 * 100 / 330) = 6.64.
        sensor.setLux(330.0);
        AppDriver.waitFor("preview", WAIT, () -> shows(screen, "330.0 lx") && shows(screen, "6.6 EV"));

        enter(list, "Exposure correction", "1.5");
        enter(list, "Lux calibration", "10");
        assertEquals(1.5f, PreferenceManager.getDefaultSharedPreferences(calibration).getFloat("exposure_correction", 0), 0);
        // 330 lux + 10 % = 363: log2(363 * 100 / 330) - 1.5 = 5.28.
        AppDriver.waitFor("corrected preview", WAIT, () -> shows(screen, "363.0 lx") && shows(screen, "5.3 EV"));

        // A refused entry keeps the stored value, in force and in the dialog.
        enter(list, "Exposure correction", "-");
        EditTextPreference exposure = (EditTextPreference) clickPreference(list, "Exposure correction");
        assertEquals("1.5", exposure.getEditText().getText().toString());
        assertEquals(1.5f, PreferenceManager.getDefaultSharedPreferences(calibration).getFloat("exposure_correction", 0), 0);
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
        AppDriver.idle();
    }

    /** Taps the preference row with that title, as a user does. */
    private static Preference clickPreference(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && title.equals(String.valueOf(((Preference) item).getTitle()))) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                AppDriver.idle();
                return (Preference) item;
            }
        }
        throw new AssertionError("no preference " + title);
    }

    /** Opens a number preference's dialog, types the value and presses OK. */
    private static void enter(ListView list, String title, String text) {
        EditTextPreference preference = (EditTextPreference) clickPreference(list, title);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        preference.getEditText().setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
