/*
 * Fills a spinner with film titles, or with one placeholder entry while films are loading or when
 * there are none. mType, set in the constructor, chooses the mode. getCount returns 1 in both
 * placeholder modes whatever the list holds, and getView and getDropDownView show the matching
 * string resource there instead of reading a Film. The closed spinner uses spinner_item and the
 * open list uses spinner_dropdown_item.
 */
package com.tellenix.lumu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.beans.Film;

import java.util.ArrayList;

public class FilmsSpinnerAdapter extends ArrayAdapter<Film> {

    public enum SpinnerType {
        EMPTY, LOADING, NORMAL
    }

    private SpinnerType mType;

    public FilmsSpinnerAdapter(Context context, int textViewResourceId, ArrayList<Film> objects, SpinnerType type) {
        super(context, textViewResourceId, objects);
        this.mType = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;

        // inflate a new view if there is none to reuse
        if (null == convertView) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout's root must be a TextView, since it is cast directly.
            text = (TextView) vi.inflate(R.layout.spinner_item, null);
        } else {
            text = (TextView) convertView;
        }

        String title;
        if (mType == SpinnerType.EMPTY) {
            title = getContext().getString(R.string.no_films_added);
        } else if (mType == SpinnerType.LOADING) {
            title = getContext().getString(R.string.loading_films);
        } else {
            // Only NORMAL reads items, so the placeholder modes never call getItem, which would
            // fail on an empty list at position 0.
            Film f = getItem(position);
            title = f.getFilmTitle();
        }
        text.setText(title);

        return text;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text;

        // inflate a new view if there is none to reuse
        if (null == convertView) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            text = (TextView) vi.inflate(R.layout.spinner_dropdown_item, null);
        } else {
            text = (TextView) convertView;
        }

        String title;
        if (mType == SpinnerType.EMPTY) {
            title = getContext().getString(R.string.no_films_added);
        } else if (mType == SpinnerType.LOADING) {
            title = getContext().getString(R.string.loading_films);
        } else {
            Film f = getItem(position);
            title = f.getFilmTitle();
        }
        text.setText(title);

        return text;
    }

    @Override
    public int getCount() {
        // Example: LOADING with 0 films gives 1 row showing the loading text; NORMAL with 0 films
        // gives 0 rows.
        if (mType == SpinnerType.LOADING || mType == SpinnerType.EMPTY) {
            return 1;
        }
        return super.getCount();
    }
}
