/*
 * Shows an array of strings as rows of a fixed width, padded with one blank row before the first
 * string and one after the last. Each row is a time_row layout with a black, horizontally centred
 * TextView added as its first child. Position p shows string p-1.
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

public class TimeAdapter extends ArrayAdapter<String> {

    private int mItemWidth;
    private LayoutInflater mInflater;

    public TimeAdapter(Context context, int textViewResourceId, String[] objects, int itemWidth) {
        super(context, textViewResourceId, objects);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mItemWidth = itemWidth;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RelativeLayout v;
        TextView titleView;

        if (convertView != null) {
            v = (RelativeLayout) convertView;
        } else {
             v = (RelativeLayout) mInflater.inflate(R.layout.time_row, null);

            titleView = new TextView(this.getContext());
            titleView.setTextColor(this.getContext().getResources().getColor(android.R.color.black));
            titleView.setGravity(Gravity.CENTER_HORIZONTAL);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mItemWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            v.addView(titleView, 0, params);
        }

        titleView = (TextView) v.getChildAt(0);
        //leave first and last empty
        if (position != 0 && position != this.getCount() - 1) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(this.getItem(position - 1));
        } else {
            titleView.setText(null);
        }

        return v;
    }

    @Override
    public int getCount() {
        // Adds the two blank padding rows to the number of strings.
        return super.getCount() + 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Reports that not every row is enabled.
        return false;
    }
}
