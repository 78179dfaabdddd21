package com.tellenix.lumu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.tellenix.lumu.adapters.FilmsAdapter;
import com.tellenix.lumu.beans.Film;

import java.util.ArrayList;
import java.util.Collections;

/**
 * List of films whose rows can be reordered. A tap on a row's drag handle picks the row up, and
 * the next gesture on the list moves it: each time the finger passes the middle of the row above
 * or below, the picked film swaps places with that neighbour. Lifting the finger drops it.
 */
public class FilmsListView extends ListView {

    /**
     * The films as shown. It is the same list the adapter holds, so a swap here moves the rows
     * too.
     */
    private ArrayList<Film> mFilms;

    /**
     * Position of the picked row, or INVALID_POSITION when no row is picked.
     */
    private int mPickedPosition = INVALID_POSITION;

    public FilmsListView(Context context) {
        super(context);
    }

    public FilmsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setFilmsList(ArrayList<Film> films) {
        mFilms = films;
    }

    public ArrayList<Film> getFilmsList() {
        return mFilms;
    }

    /**
     * Picks up the row under the given screen point. The row stays checked, which is its visible
     * cue, until the next gesture ends.
     */
    public void handleTouchStart(int x, int y) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        mPickedPosition = pointToPosition(x - location[0], y - location[1]);
        if (mPickedPosition != INVALID_POSITION) {
            setItemChecked(mPickedPosition, true);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While a row is picked the whole gesture comes here, so the rows neither swipe nor click.
        return mPickedPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mPickedPosition == INVALID_POSITION) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // One swap per event at most; the following events carry on if the finger went further.
            int y = (int) ev.getY();
            View above = getChildAt(mPickedPosition - 1 - getFirstVisiblePosition());
            View below = getChildAt(mPickedPosition + 1 - getFirstVisiblePosition());
            if (mPickedPosition > 0 && above != null && y < above.getTop() + above.getHeight() / 2) {
                swapWith(mPickedPosition - 1);
            } else if (below != null && y > below.getTop() + below.getHeight() / 2) {
                swapWith(mPickedPosition + 1);
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            setItemChecked(mPickedPosition, false);
            mPickedPosition = INVALID_POSITION;
            break;
        }
        return true;
    }

    /**
     * Swaps the picked film with the one at position and moves the pick along with it.
     */
    private void swapWith(int position) {
        Collections.swap(mFilms, mPickedPosition, position);
        FilmsAdapter adapter = (FilmsAdapter) getAdapter();
        adapter.updateIds(mFilms);
        adapter.notifyDataSetChanged();
        mPickedPosition = position;
        setItemChecked(position, true);
    }
}
