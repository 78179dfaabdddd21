package com.tellenix.lumu.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellenix.lumu.R;

/**
 * Two pages naming the unit of the light reading: lux, then foot-candles. Each page's view also
 * serves as its key object.
 */
public class LuxPagerAdapter extends PagerAdapter {
    private static final int[] UNITS = {R.string.lux, R.string.foot_candles};
    private LayoutInflater mInflater;

    public LuxPagerAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mInflater.inflate(R.layout.iso_pager_item, null);
        TextView textView = (TextView) v.findViewById(R.id.iso_pager_item_text_view);
        textView.setText(UNITS[position]);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return UNITS.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }
}
