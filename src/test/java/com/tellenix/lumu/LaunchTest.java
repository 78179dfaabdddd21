/*
 * Starts the app as a later start, checks that it lands on the Photo screen with the no-sensor
 * overlay and the scrollers visible, then draws the whole window into a bitmap and saves it as a
 * PNG so the launched screen can be inspected.
 */
package com.tellenix.lumu;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;

import com.tellenix.lumu.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {

    /**
     * The start command: the launcher opens MainActivity on the Photo screen under the "no sensor"
     * overlay (a later start, so no tutorial), and the screen is written to target/screenshot.png.
     */
    @Test
    public void startApp() throws Exception {
        // commit() writes synchronously, so the flag is in place before the launch reads it;
        // without it the launch is a first start and shows the tutorial.
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putBoolean("initialized", true).commit();
        MainActivity activity = AppDriver.launch().get();

        assertNotNull(activity.getFragmentManager().findFragmentByTag("PhotoFragment"));
        assertTrue(activity.isNoLumuVisible());
        assertTrue(AppDriver.isShown(activity, R.id.photo_layout_scrollers_view));

        View decor = activity.getWindow().getDecorView();
        // Sized from the laid-out decor view; a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Made absolute so the printed path does not depend on the working directory.
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }
}
