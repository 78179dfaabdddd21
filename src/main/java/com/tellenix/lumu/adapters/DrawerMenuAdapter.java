/*
 * Builds the rows of a drawer menu from an array of DrawerMenuItem, each row showing the item's
 * title and image. Rows are inflated from drawer_menu_row when the list has none to reuse;
 * otherwise the old row is refilled.
 */
package com.tellenix.lumu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.beans.DrawerMenuItem;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {

    public DrawerMenuAdapter(Context context, int textViewResourceId, DrawerMenuItem[] objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        // inflate a new view if there is none to reuse
        if (null == convertView) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false lets the row's layout params come from
            // the parent, while the list still adds the row itself.
            v = vi.inflate(R.layout.drawer_menu_row, parent, false);
        }

        // set the item view's contents
        TextView title = (TextView) v.findViewById(R.id.drawer_menu_row_title);
        ImageView iconImage = (ImageView) v.findViewById(R.id.drawer_menu_row_image);

        DrawerMenuItem item = getItem(position);
        title.setText(item.getTitle());
        // getResourceId is used as a drawable resource id, so it must name an image resource or
        // setImageResource cannot load it.
        iconImage.setImageResource(item.getResourceId());

        return v;
    }
}
