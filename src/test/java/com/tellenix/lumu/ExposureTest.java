package com.tellenix.lumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.util.PhotoParametersHelper;
import com.tellenix.lumu.views.PagingHorizontalScrollView;
import com.tellenix.lumu.views.ScrollersView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import sensor.LightSensor;

/**
 * The Photo screen's exposure: holding Measure moves the selected scroller (time, or aperture
 * after a tap on it) to the listed value the formulas give, t = N^2 / 2^EV with
 * EV = log2(lux * ISO / 330), and the Settings screen's EV step and camera type change it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExposureTest {

    private MainActivity mActivity;
    private ScrollersView mScrollers;
    /** Width of one scroller row: the screen's width. */
    private int mRow;

    @After
    public void tearDown() {
        AppDriver.resetSingletons();
    }

    /**
     * At f/4 and ISO 100, 7500 lux gives EV = log2(7500 * 100 / 330) and
     * t = 16 / 2^EV = 0.00704 s: the time row stops at 1/250 (the last value not above, though
     * 1/125 is nearer) with the indicator 0.8 of the way to 1/125. After a tap on the aperture
     * row, 1/250 gives N = sqrt(0.004 * 2^EV) = 3.02: the aperture row goes back to 2.8, 0.2 of
     * the way to 4.
     */
    @Test
    public void holdingMeasureComputesTimeThenApertureAfterTap() {
        start(0, 4, 1);
        LightSensor sensor = plugIn();
        assertEquals("1/8000", mScrollers.getTimeScrollViewSelectedValue());
        assertEquals("4", mScrollers.getApertureScrollViewSelectedValue());
        assertEquals("100", mScrollers.getIsoScrollViewSelectedValue());
        sensorReads(sensor, 7500);

        holdMeasure(() -> isAt(mScrollers.getTimeScrollView(), 5));
        assertEquals("1/250", mScrollers.getTimeScrollViewSelectedValue());
        assertIndicator(R.id.sliders_layout_time_indicator, 0.8);

        tap(mScrollers.getApertureScrollView());
        assertEquals(ScrollersView.ScrollView.APERTURE_SCROLL_VIEW, mScrollers.getSelectedScrollView());
        holdMeasure(() -> isAt(mScrollers.getApertureScrollView(), 3));
        assertEquals("2.8", mScrollers.getApertureScrollViewSelectedValue());
        assertEquals("1/250", mScrollers.getTimeScrollViewSelectedValue());
        assertIndicator(R.id.sliders_layout_aperture_indicator, 0.2);

        // A press that the system cancels stops measuring, as a release does.
        View measure = mActivity.findViewById(R.id.photo_layout_calculate_button);
        long down = SystemClock.uptimeMillis();
        measure.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        measure.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_CANCEL, 10, 10, 0));
        sensorReads(sensor, 30000);
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; ) {
            AppDriver.idleFor(50);
            drawFrame();
        }
        assertEquals("2.8", mScrollers.getApertureScrollViewSelectedValue());
    }

    /**
     * Third stops and the analog camera, chosen in Settings, rebuild the Photo rows and
     * lengthen a time over 1 s: at f/1 and ISO 50, 2.2 lux gives t = 330 / (2.2 * 50) = 3 s, on
     * film 3^1.3 = 4.17 s, so the row shows the third-stop 4 (a digital camera would get 2.5).
     */
    @Test
    public void thirdStopsAndAnalogCameraFromSettings() {
        start(0, 0, 0);
        AppDriver.openDrawerItem(mActivity, 0);
        choose(0, 2);
        choose(1, 1);
        AppDriver.openDrawerItem(mActivity, 3);

        LinearLayout times = (LinearLayout) mScrollers.getTimeScrollView().getChildAt(0);
        assertEquals(55, times.getChildCount());
        assertEquals("1/6400", ((TextView) times.getChildAt(1)).getText().toString());
        assertEquals(31, ((LinearLayout) mScrollers.getApertureScrollView().getChildAt(0)).getChildCount());

        sensorReads(plugIn(), 2.2);
        holdMeasure(() -> isAt(mScrollers.getTimeScrollView(), 45));
        assertEquals("4", mScrollers.getTimeScrollViewSelectedValue());
    }

    /**
     * Results beyond the lists stop at their ends: at f/1 and ISO 50, 60000 lux gives
     * t = 0.00011 s, below 1/8000 (index -1, raised to 0), and 0.1 lux gives 66 s, above 30 (the
     * last value); the indicator keeps within 0.1 and 0.9.
     */
    @Test
    public void resultsBeyondTheListsStopAtTheEnds() {
        start(10, 0, 0);
        LightSensor sensor = plugIn();
        assertEquals("1/8", mScrollers.getTimeScrollViewSelectedValue());

        sensorReads(sensor, 60000);
        holdMeasure(() -> isAt(mScrollers.getTimeScrollView(), 0));
        assertEquals("1/8000", mScrollers.getTimeScrollViewSelectedValue());
        assertIndicator(R.id.sliders_layout_time_indicator, 0.1);

        sensorReads(sensor, 0.1);
        holdMeasure(() -> isAt(mScrollers.getTimeScrollView(), 18));
        assertEquals("30", mScrollers.getTimeScrollViewSelectedValue());
        assertIndicator(R.id.sliders_layout_time_indicator, 0.9);

        // A result right on the last listed value sits on it, as on any listed value.
        PhotoParametersHelper parameters = PhotoParametersHelper.getInstance(mActivity);
        List<Double> times = new ArrayList<>(parameters.getTimeParameters().values());
        mScrollers.updateTimeScrollView(times.get(times.size() - 1), times.size() - 1);
        List<Double> apertures = new ArrayList<>(parameters.getApertureParameters().values());
        mScrollers.updateApertureScrollView(apertures.get(apertures.size() - 1), apertures.size() - 1);
        AppDriver.idleFor(500);
        assertIndicator(R.id.sliders_layout_time_indicator, 0.1);
        assertIndicator(R.id.sliders_layout_aperture_indicator, 0.1);
    }

    /**
     * Dragging the time row moves the aperture row the same way; dragging the ISO row (time
     * selected) moves the time row the other way. On release all rows snap to whole rows.
     */
    @Test
    public void draggingARowMovesItsPartner() {
        start(0, 0, 0);
        PagingHorizontalScrollView time = mScrollers.getTimeScrollView();
        PagingHorizontalScrollView aperture = mScrollers.getApertureScrollView();
        PagingHorizontalScrollView iso = mScrollers.getIsoScrollView();

        drag(time, 0.9f, 0.2f);
        assertTrue(time.getScrollX() > mRow / 2);
        assertEquals(time.getScrollX(), aperture.getScrollX());
        assertEquals(0, iso.getScrollX());
        AppDriver.idleFor(1000);
        assertTrue(isAt(time, 1) && isAt(aperture, 1) && isAt(iso, 0));
        assertEquals("1/4000", mScrollers.getTimeScrollViewSelectedValue());
        assertEquals("1.4", mScrollers.getApertureScrollViewSelectedValue());

        // A finger put straight back on a row holds it there: no snap until it lifts again.
        drag(time, 0.9f, 0.6f);
        int held = time.getScrollX();
        long down = SystemClock.uptimeMillis();
        time.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, mRow / 2f, 20, 0));
        AppDriver.idleFor(1000);
        assertEquals(held, time.getScrollX());
        time.dispatchTouchEvent(MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, mRow / 2f, 20, 0));
        AppDriver.idleFor(1000);
        assertTrue(isAt(time, 1) && isAt(aperture, 1));

        drag(iso, 0.9f, 0.5f);
        int moved = iso.getScrollX();
        assertTrue(moved > mRow / 4);
        assertEquals(mRow - moved, time.getScrollX());
        assertEquals(mRow, aperture.getScrollX());

        // Dragged back towards its start, with less room left on the time row than ISO has:
        // both rows still move, the time row by the same amount the other way.
        start(17, 0, 2);
        PagingHorizontalScrollView longTime = mScrollers.getTimeScrollView();
        PagingHorizontalScrollView farIso = mScrollers.getIsoScrollView();
        drag(farIso, 0.2f, 0.7f);
        int back = 2 * mRow - farIso.getScrollX();
        assertTrue(back > mRow / 4);
        assertEquals(17 * mRow + back, longTime.getScrollX());
    }

    /**
     * A later start (no tutorial) with the rows at the saved indices.
     */
    private void start(int timeIndex, int apertureIndex, int isoIndex) {
        mRow = AppDriver.context().getResources().getDisplayMetrics().widthPixels;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppDriver.context());
        prefs.edit().putBoolean("initialized", true).putInt("tScrollX", timeIndex * mRow)
                .putInt("aScrollX", apertureIndex * mRow).putInt("iScrollX", isoIndex * mRow).commit();
        mActivity = AppDriver.launch().get();
        mScrollers = mActivity.findViewById(R.id.photo_layout_scrollers_view);
        assertEquals(mRow, mScrollers.getWidth());
    }

    /**
     * Installs the sensor's stand-in as the microphone and plugs it into the headset jack.
     */
    private LightSensor plugIn() {
        LightSensor sensor = SensorHookup.plugIn();
        AppDriver.plugHeadset(mActivity, true);
        return sensor;
    }

    private void sensorReads(LightSensor sensor, double lux) {
        sensor.setLux(lux);
        TextView valueX = mActivity.findViewById(R.id.photo_layout_value_x);
        View measure = mActivity.findViewById(R.id.photo_layout_calculate_button);
        AppDriver.waitFor("reading " + lux, 10000, () -> measure.isEnabled()
                && valueX.getText().toString().equals("Value X: " + lux));
    }

    /**
     * Presses Measure, keeps it down until the scroller shows the result, then releases it.
     */
    private void holdMeasure(BooleanSupplier shown) {
        View measure = mActivity.findViewById(R.id.photo_layout_calculate_button);
        long down = SystemClock.uptimeMillis();
        measure.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        AppDriver.waitFor("the result on the scroller", 10000, () -> {
            AppDriver.idleFor(50);
            drawFrame();
            return shown.getAsBoolean();
        });
        measure.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        AppDriver.idleFor(500);
    }

    /**
     * Robolectric draws no frames, and a scroller's smoothScrollTo moves only as the view is
     * drawn (computeScroll): a draw of the window stands in for the display's next frame.
     */
    private void drawFrame() {
        mActivity.getWindow().getDecorView().draw(new Canvas());
    }

    private boolean isAt(PagingHorizontalScrollView row, int index) {
        return row.getScrollX() == index * mRow;
    }

    private void assertIndicator(int id, double fraction) {
        assertEquals(fraction * mRow, mActivity.findViewById(id).getScaleX(), 0.01);
    }

    /**
     * A single tap, confirmed once the double-tap timeout has passed.
     */
    private void tap(View row) {
        long down = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, mRow / 2f, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, mRow / 2f, 20, 0));
        AppDriver.idleFor(500);
    }

    /**
     * Drags a finger slowly across the row, from and to the given fractions of its width, resting
     * before it lifts so the drag does not fling.
     */
    private void drag(View row, float from, float to) {
        long down = SystemClock.uptimeMillis();
        long t = down;
        row.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_DOWN, from * mRow, 20, 0));
        for (int i = 1; i <= 8; i++) {
            t += 100;
            float x = (from + (to - from) * i / 8) * mRow;
            row.dispatchTouchEvent(MotionEvent.obtain(down, t, MotionEvent.ACTION_MOVE, x, 20, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(down, t + 200, MotionEvent.ACTION_MOVE, to * mRow, 20, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(down, t + 400, MotionEvent.ACTION_UP, to * mRow, 20, 0));
    }

    /**
     * Taps a Settings row and picks an entry in its list dialog, as the user does.
     */
    private void choose(int position, int entry) {
        ListView list = mActivity.getFragmentManager().findFragmentByTag("SettingsFragment")
                .getView().findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(position), position, position);
        AppDriver.idle();
        ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        entries.performItemClick(entries.getChildAt(entry), entry, entry);
        AppDriver.idle();
    }
}
