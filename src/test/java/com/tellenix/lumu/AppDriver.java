package com.tellenix.lumu;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.tellenix.lumu.activities.DummyActivity;
import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.communication.ConnectionManager;
import com.tellenix.lumu.util.PhotoParametersHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as a user does: start from the launcher, follow the activities it opens, tap the
 * drawer, plug the sensor in, and let the main looper and the background tasks run.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The app's singletons outlive a test in Robolectric's class loader, so each test starts with
     * fresh ones.
     */
    public static void resetSingletons() {
        if (ReflectionHelpers.getStaticField(ConnectionManager.class, "sSingleton") != null) {
            ConnectionManager cm = ConnectionManager.getInstance(context());
            if (cm.isLumuRunning()) {
                cm.stopLumu();
            }
        }
        ReflectionHelpers.setStaticField(ConnectionManager.class, "sSingleton", null);
        ReflectionHelpers.setStaticField(PhotoParametersHelper.class, "sInstance", null);
    }

    /**
     * Starts the launcher activity and follows it into MainActivity.
     */
    public static ActivityController<MainActivity> launch() {
        resetSingletons();
        ActivityController<DummyActivity> dummy = Robolectric.buildActivity(DummyActivity.class).setup();
        assertTrue(dummy.get().isFinishing());
        Intent next = shadowOf(dummy.get()).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        idleFor(1500);
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper (and so the results of background tasks) until the condition holds, in
     * real time so background threads make progress too.
     */
    public static void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Taps a drawer row: 0 Settings, 1 Films, 2 Measure, 3 Photo.
     */
    public static void openDrawerItem(MainActivity activity, int position) {
        ListView list = activity.findViewById(R.id.main_activity_items_list);
        list.performItemClick(list.getChildAt(position), position, position);
        idleFor(1000);
    }

    /**
     * The headset-plug broadcast that the Photo, Measure and Calibration screens listen for.
     */
    public static void plugHeadset(Context context, boolean plugged) {
        Intent intent = new Intent(Intent.ACTION_HEADSET_PLUG);
        intent.putExtra("state", plugged ? 1 : 0);
        intent.putExtra("microphone", plugged ? 1 : 0);
        context.sendBroadcast(intent);
        idle();
    }

    public static boolean isShown(Activity activity, int id) {
        View v = activity.findViewById(id);
        return v != null && v.isShown();
    }
}
