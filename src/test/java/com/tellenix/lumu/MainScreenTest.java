/*
 * Drives MainActivity through AppDriver in two scenarios. On a first start, the test checks the
 * four-page tutorial page by page, closes it, and confirms that a second launch skips it. On a
 * later start, it checks that orientation changes keep the activity and its Photo fragment, that
 * each drawer row shows its fragment and hides the rest, that fragments are reused, and that a
 * rebuild from saved state leaves one Photo screen. The helpers step the drawer's slide by hand
 * and locate pager pages by their left edge.
 */
package com.tellenix.lumu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.app.FragmentManager;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.fragments.PhotoFragment;
import com.tellenix.lumu.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void firstStartWalksThroughTheTutorialOnce() {
        // This test writes no "initialized" flag, so the launch is treated as a first start.
        MainActivity activity = AppDriver.launch().get();
        View tutorial = activity.findViewById(R.id.main_layout_tutorial);
        ViewPager pager = activity.findViewById(R.id.main_activity_pager);
        CirclePageIndicator indicator = activity.findViewById(R.id.main_layout_circles);

        // A translation of 0 means the tutorial covers the screen; the 0.5 delta absorbs float
        // rounding.
        assertEquals(0f, tutorial.getTranslationY(), 0.5f);
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(4, pager.getAdapter().getCount());

        for (int page = 0; page < 4; page++) {
            // Passing false jumps straight to the page, and idling lets the indicator's page
            // listener run before its private page field is read by reflection.
            pager.setCurrentItem(page, false);
            AppDriver.idle();
            assertEquals(page, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
            View shown = shownPage(pager, page);
            TextView text = shown.findViewById(R.id.tutorial_layout_text);
            ImageView image = shown.findViewById(R.id.tutorial_layout_image);
            assertFalse(text.getText().toString().isEmpty());
            // Pages 1-3 show an image; page 4 hides it and uncovers the close button.
            assertEquals(page < 3, image.getVisibility() == View.VISIBLE && image.getDrawable() != null);
        }

        // The close button sits on the last page, index 3, which is why that page hides its image.
        shownPage(pager, 3).findViewById(R.id.tutoria_layout_close).performClick();
        // Advancing the clock by 600 ms gives the tutorial's slide-out time to finish before its
        // final position is checked.
        AppDriver.idleFor(600);
        // After closing, the tutorial is translated down by the full window height, so it sits
        // just below the visible area.
        assertEquals(activity.getWindow().getDecorView().getHeight(), tutorial.getTranslationY(), 0.5f);
        assertTrue(activity.getActionBar().isShowing());

        // The second launch in the same test must start with the tutorial already off-screen and
        // give the pager no adapter.
        MainActivity second = AppDriver.launch().get();
        View secondTutorial = second.findViewById(R.id.main_layout_tutorial);
        assertEquals(second.getWindow().getDecorView().getHeight(), secondTutorial.getTranslationY(), 0.5f);
        assertNull(((ViewPager) second.findViewById(R.id.main_activity_pager)).getAdapter());
    }

    @Test
    public void drawerItemsShowTheirScreensAndKeepThem() {
        PreferenceManager.getDefaultSharedPreferences(AppDriver.context()).edit().putBoolean("initialized", true).commit();
        // The controller is kept so the same activity can be put through configuration changes and
        // a recreate.
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity activity = controller.get();
        FragmentManager manager = activity.getFragmentManager();
        Fragment photo = manager.findFragmentByTag("PhotoFragment");

        // Turning the phone to landscape and back keeps the activity and the Photo screen.
        for (String orientation : new String[] { "+land", "+port" }) {
            RuntimeEnvironment.setQualifiers(orientation);
            controller.configurationChange();
            AppDriver.idle();
            // assertSame shows the activity absorbed the change rather than being rebuilt.
            assertSame(activity, controller.get());
            assertSame(photo, manager.findFragmentByTag("PhotoFragment"));
            assertTrue(photo.isVisible());
        }
        TextView title = activity.getActionBar().getCustomView().findViewById(R.id.actionbar_title_layout_title);

        // Both arrays are indexed by drawer position; a null title means that screen's title is
        // not checked.
        String[] tags = { "SettingsFragment", "FilmsFragment", "MeasureFragment", "PhotoFragment" };
        String[] titles = { "Settings", "Films", null, null };
        for (int position = 0; position < 4; position++) {
            choose(activity, position);
            Fragment shown = manager.findFragmentByTag(tags[position]);
            assertNotNull(tags[position], shown);
            assertTrue(tags[position], shown.isVisible());
            for (String other : tags) {
                Fragment f = manager.findFragmentByTag(other);
                // Fragments never opened are still null and are skipped; each created one except
                // the shown one must be hidden.
                if (f != null && f != shown) {
                    assertTrue(other + " hidden", f.isHidden());
                }
            }
            if (titles[position] != null) {
                assertEquals(titles[position], title.getText().toString());
            }
            // The overlay belongs to the sensor screens only.
            assertEquals(position >= 2, activity.isNoLumuVisible());
        }
        // After a full pass through the drawer, the original Photo fragment is still the one in
        // use, so screens are switched by hiding them rather than replacing them.
        assertSame(photo, manager.findFragmentByTag("PhotoFragment"));

        Fragment settings = manager.findFragmentByTag("SettingsFragment");
        choose(activity, 0);
        assertSame(settings, manager.findFragmentByTag("SettingsFragment"));
        assertTrue(settings.isVisible());

        // Rebuilt from saved state (the process was gone): it starts again on one Photo screen.
        choose(activity, 1);
        // recreate() destroys the activity and rebuilds it from saved state, so only the Photo
        // fragment may come back, even though Films was showing.
        controller.recreate();
        AppDriver.idle();
        List<Fragment> restored = controller.get().getFragmentManager().getFragments();
        assertEquals(1, restored.size());
        assertTrue(restored.get(0) instanceof PhotoFragment && restored.get(0).isVisible());
    }

    /** Opens the drawer, taps a row and lets the drawer close, as a user does. */
    private static void choose(MainActivity activity, int position) {
        DrawerLayout drawer = activity.findViewById(R.id.main_activity_drawer_layout);
        drawer.openDrawer(activity.findViewById(R.id.main_activity_side_menu));
        settle(drawer);
        assertTrue(activity.isDrawerOpen());
        AppDriver.openDrawerItem(activity, position);
        settle(drawer);
        assertFalse(activity.isDrawerOpen());
    }

    /** The host draws no frames, so the drawer's slide is stepped as drawing would step it. */
    private static void settle(DrawerLayout drawer) {
        // 60 steps of 16 ms each is roughly one second at 60 frames per second, enough for the
        // drawer to finish opening or closing.
        for (int frame = 0; frame < 60; frame++) {
            drawer.computeScroll();
            AppDriver.idleFor(16);
        }
    }

    /** The pager's child that holds the given page. */
    private static View shownPage(ViewPager pager, int page) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // Page p is laid out at left = p × pager width; for example, page 2 in a 480-px pager
            // sits at 960, and the 2-px slack allows for rounding.
            if (Math.abs(child.getLeft() - page * pager.getWidth()) < 2) {
                return child;
            }
        }
        // This is reached when the requested page has no child at its offset.
        throw new AssertionError("page " + page + " not laid out");
    }
}
