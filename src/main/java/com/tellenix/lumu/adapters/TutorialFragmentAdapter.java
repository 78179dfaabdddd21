/*
 * Supplies four tutorial pages to a pager. Index 0 to 3 maps to the TUTORIAL_1 to TUTORIAL_4
 * types, and each call builds a new TutorialFragment.
 */
package com.tellenix.lumu.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.v13.app.FragmentPagerAdapter;

import com.tellenix.lumu.activities.MainActivity;
import com.tellenix.lumu.fragments.TutorialFragment;

/**
 * Adapter for a series of {@link TutorialFragment}s.
 */
public class TutorialFragmentAdapter extends FragmentPagerAdapter {
    public TutorialFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int i) {
        Fragment fragment = null;
        // Any index outside 0 to 3 leaves fragment null, and getCount keeps the pager within that
        // range.
        switch (i) {
            case 0:
                fragment = new TutorialFragment(MainActivity.FragmentType.TUTORIAL_1);
                break;

            case 1:
                fragment = new TutorialFragment(MainActivity.FragmentType.TUTORIAL_2);
                break;

            case 2:
                fragment = new TutorialFragment(MainActivity.FragmentType.TUTORIAL_3);
                break;

            case 3:
                fragment = new TutorialFragment(MainActivity.FragmentType.TUTORIAL_4);
                break;

        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem.
        return 4;
    }
}
