/*
 * Gives a ViewPager one page for each string in the array, each page inflated from iso_pager_item
 * with that string as its text. instantiateItem adds the page to the container and returns the
 * view itself as the page key, isViewFromObject matches pages to keys by identity, and destroyItem
 * removes the view.
 */
package com.tellenix.lumu.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellenix.lumu.R;

public class IsoPagerAdapter extends PagerAdapter {
    private String[] mIsoValues;
    private LayoutInflater mInflater;
    public IsoPagerAdapter(String[] values, Context context) {
        this.mIsoValues = values;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mInflater.inflate(R.layout.iso_pager_item, null);
        TextView textView = (TextView) v.findViewById(R.id.iso_pager_item_text_view);
        textView.setText(mIsoValues[position]);
        // The adapter adds the page itself, as PagerAdapter requires, since it was inflated
        // without a parent.
        container.addView(v);
        return v;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
    @Override
    public int getCount() {
        return mIsoValues.length;
    }
    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity works because instantiateItem returns the page view itself.
        return view == o;
    }
}
