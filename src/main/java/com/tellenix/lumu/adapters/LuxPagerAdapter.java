package com.tellenix.lumu.adapters;

import android.content.Context;

import com.tellenix.lumu.R;

/**
 * The Measure screen's unit pager: page 0 shows lux, page 1 foot-candles, built like the ISO pages.
 */
public class LuxPagerAdapter extends IsoPagerAdapter {
    public LuxPagerAdapter(Context context) {
        super(new String[] { context.getString(R.string.lux), context.getString(R.string.foot_candles) }, context);
    }
}
