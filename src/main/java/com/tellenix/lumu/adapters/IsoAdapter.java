/*
 * Supplies list rows for an array of string labels, with one blank row at each end as padding.
 * getCount adds two to the array size, getView reads the label at position minus one, and
 * isEnabled turns off taps on the two blank rows. Each row is a RelativeLayout from iso_row, with
 * a TextView of width mItemWidth added as child 0 when it is first built.
 */
package com.tellenix.lumu.adapters;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellenix.lumu.R;

public class IsoAdapter extends ArrayAdapter<String> {
    private LayoutInflater mInflater;
    /**
     * Width in pixels for each label; set only when a row is built, so reused rows keep the width
     * they were built with.
     */
    private int mItemWidth;

    public IsoAdapter(Context context, int textViewResourceId, String[] objects, int itemWidth) {
        super(context, textViewResourceId, objects);
        this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemWidth = itemWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout v;

        // reuse the row or inflate a new one and add its label
        if (convertView != null) {
            v = (RelativeLayout) convertView;
        } else {
            v = (RelativeLayout) mInflater.inflate(R.layout.iso_row, null);
            TextView text = new TextView(getContext());
            text.setTextColor(getContext().getResources().getColor(android.R.color.black));
            text.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Index 0 lets the getChildAt(0) lookup below find this label whatever else the layout
            // holds.
            v.addView(text, 0, params);
        }

        // first and last rows are empty padding rows
        TextView text = (TextView) v.getChildAt(0);
        // Example: with 4 labels getCount is 6, positions 0 and 5 are blank, and positions 1 to 4
        // show labels 0 to 3.
        if (position == 0 || position == getCount() - 1) {
            text.setText(null);
        } else {
            text.setVisibility(TextView.VISIBLE);
            text.setText(getItem(position-1));
        }

        return v;
    }

    @Override
    public int getCount() {
        // An empty array still gives 2 rows, both blank and disabled.
        return super.getCount() + 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Makes the list ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // The blank padding rows at both ends take no taps.
        return position != 0 && position != getCount() - 1;
    }
}
