/*
 * Shows Film rows with film title, camera title and a formatted timestamp, plus edit, delete and
 * drag-handle controls whose actions go to a FilmsAdapterListener. Touches on a row's touch
 * element are fed to one shared GestureDetector, and the first horizontal scroll past touch slop
 * slides that row's container by max_translation to reveal its buttons. Each container carries its
 * swipe state and position as view tags. mDraggedView is the one container currently being worked
 * on, and touching another row slides it back. Item ids come from mIdMap, which maps film ids to
 * indexes and is rebuilt by updateIds.
 */
package com.tellenix.lumu.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.beans.Film;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class FilmsAdapter extends ArrayAdapter<Film> {

    /**
     * Keys for View.setTag(int, Object), which requires application resource ids as keys.
     */
    public static final int POSITION_KEY = R.id.position;
    public static final int STATE_KEY = R.id.stateId;

    /**
     * Swipe states stored under STATE_KEY: LEFT goes with a translation of +mMaxTranslation, RIGHT
     * with -mMaxTranslation, and IDLE with 0.
     */
    public static final int IDLE = 0;
    public static final int LEFT = 1;
    public static final int RIGHT = 2;

    /**
     * Holds a row's child views and is stored as the root view's tag, so reused rows skip
     * findViewById.
     */
    private class ViewHolder {
        View container;
        View deleteButton;
        View editButton;
        TextView filmTitle;
        TextView cameraTitle;
        TextView timestamp;
        View touchElement;
        View handle;
    }

    /**
     * removeItem receives the whole row view, editItem the clicked button and its position, and
     * onHandleTouchStart the handle's screen coordinates.
     */
    public interface FilmsAdapterListener {
        void removeItem(View v);
        void onItemClick(int position);
        void editItem(View v, int position);
        void onHandleTouchStart(int position, int x, int y);
        void onHandleTouchStop(int position);
    }

    private FilmsAdapterListener mListener;
    private GestureDetector mDeleteGestureRecognizer;

    /**
     * Container of the row touched most recently, shared by all rows; DeleteGestureListener slides
     * this view.
     */
    private View mDraggedView;
    private View mPrevDraggedView;
    /**
     * X of the last ACTION_DOWN, relative to the touch element; on ACTION_UP it is compared
     * against the release point to tell a tap from a swipe.
     */
    private float mStartX;
    private float mMaxTranslation;
    /**
     * Cleared on every ACTION_DOWN and set after the first scroll that moves a row, so one gesture
     * changes a row's state at most once.
     */
    private boolean mAlreadyHandled;

    public final int INVALID_ID = -1;
    /**
     * Film id to the index the film had when the map was last built.
     */
    private HashMap<String, Integer> mIdMap;

    public FilmsAdapter(Context context, int textViewResourceId, ArrayList<Film> objects, FilmsAdapterListener listener) {
        super(context, textViewResourceId, objects);
        mListener = listener;
        mDeleteGestureRecognizer = new GestureDetector(context, new DeleteGestureListener());
        mMaxTranslation = context.getResources().getDimension(R.dimen.max_translation);

        mIdMap = new HashMap<>();
        // Example: films with ids "a", "b", "c" map to 0, 1, 2; with a duplicate id the later
        // index overwrites the earlier one.
        for (int i = 0; i < objects.size(); i++) {
            mIdMap.put(objects.get(i).getFilmId(), i);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View rootView;

        if (null == convertView) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rootView = vi.inflate(R.layout.film_row, null);

            holder = new ViewHolder();
            holder.container = rootView.findViewById(R.id.film_row_container);
            holder.deleteButton = rootView.findViewById(R.id.film_row_delete);
            holder.editButton = rootView.findViewById(R.id.film_row_edit);
            holder.filmTitle = (TextView) rootView.findViewById(R.id.film_row_film_title);
            holder.cameraTitle = (TextView) rootView.findViewById(R.id.film_row_camera_title);
            holder.timestamp = (TextView) rootView.findViewById(R.id.film_row_timestamp);
            holder.touchElement = rootView.findViewById(R.id.film_row_touch_element);
            holder.handle = rootView.findViewById(R.id.film_row_drag_handle);

            rootView.setTag(holder);
        } else {
            rootView = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        // set default state
        holder.container.setTag(STATE_KEY, IDLE);
        holder.container.setTranslationX(0);
        // The touch handler reads the row's position from this tag, and so does the step that
        // collapses a previously swiped row.
        holder.container.setTag(POSITION_KEY, position);

        // set event handlers
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.editItem(v, position);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.removeItem(rootView);
            }
        });
        holder.handle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filled with the handle's top-left corner in screen pixels.
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                mListener.onHandleTouchStart(position, loc[0], loc[1]);
            }
        });
        holder.touchElement.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Integer curPosition = (Integer) holder.container.getTag(POSITION_KEY);
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mAlreadyHandled = false;
                    // slide a previously swiped row back into place
                    if (mDraggedView != null) {
                        Integer p = (Integer) mDraggedView.getTag(POSITION_KEY);
                        // Example: row 2 is swiped open and row 5 is touched, so row 2 slides back
                        // over 200 ms and becomes IDLE; touching row 2 again leaves it open so the
                        // gesture can close it.
                        if (!p.equals(curPosition)) {
                            ObjectAnimator animator = ObjectAnimator.ofFloat(
                                    mDraggedView, "translationX",
                                    mDraggedView.getTranslationX(), 0.0f);
                            animator.setDuration(200);
                            animator.start();
                            mDraggedView.setTag(STATE_KEY, IDLE);
                        }
                    }
                    mStartX = event.getX();
                    // Set before the event reaches the gesture detector, so onScroll moves the row
                    // touched in this gesture.
                    mDraggedView = holder.container;
                    mDraggedView.setSelected(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Example: with a touch slop of 16 px, a release 10 px from the down point
                    // counts as a click and calls onItemClick.
                    float diff = Math.abs(mStartX - event.getX());
                    ViewConfiguration vc = ViewConfiguration.get(getContext());
                    if (diff <= vc.getScaledTouchSlop()) {
                        mListener.onItemClick(curPosition);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    mDraggedView.setSelected(false);
                }
                // Every event goes to the detector, so onScroll receives this gesture's down event
                // as e1. Returning true keeps the rest of the gesture coming to this listener.
                mDeleteGestureRecognizer.onTouchEvent(event);
                return true;
            }
        });

        // set view contents based on data
        Film film = getItem(position);
        holder.filmTitle.setText(film.getFilmTitle());
        holder.cameraTitle.setText(film.getCameraTitle());

        // The pattern gives, for example, a month abbreviation, day, year and 12-hour time with
        // AM/PM, using the default locale's month names.
        SimpleDateFormat fmt = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
        String date = fmt.format(film.getTimeInterval());
        holder.timestamp.setText(date);

        return rootView;
    }

    @Override
    public long getItemId(int position) {
        // Positions outside the id map give INVALID_ID instead of a map lookup.
        if (position < 0 || position >= mIdMap.size()) {
            return INVALID_ID;
        }
        Film item = getItem(position);
        // Returns the index recorded for this film's id, so an item keeps its id after the list is
        // reordered, until updateIds rebuilds the map.
        return mIdMap.get(item.getFilmId());
    }

    @Override
    public boolean hasStableIds() {
        // The list trusts these ids to follow items across data changes, which holds only while
        // mIdMap matches the films shown.
        return true;
    }

    /**
     * Drops every old mapping and numbers the given films from 0 in list order.
     */
    public void updateIds(ArrayList<Film> films) {
        mIdMap.clear();
        for (int i = 0; i < films.size(); i++) {
            mIdMap.put(films.get(i).getFilmId(), i);
        }
    }

    /**
     * Turns the first horizontal scroll of a gesture into a swipe of mDraggedView between its
     * three states.
     */
    private class DeleteGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (mAlreadyHandled) {
                return false;
            }
            // The detector may deliver a null down event, and without both points there is no
            // distance to measure.
            if (e1 == null || e2 == null) {
                return false;
            }
            // Uses the total distance from the down point, not the per-call distanceX, so slow
            // drags still pass the slop.
            float diff = Math.abs(e1.getX() - e2.getX());
            ViewConfiguration vc = ViewConfiguration.get(getContext());
            if (diff <= vc.getScaledTouchSlop()) {
                return false;
            }

            Integer state = (Integer) mDraggedView.getTag(STATE_KEY);
            ObjectAnimator animator = null;
            // Swiping right from IDLE opens to +mMaxTranslation (LEFT), and from RIGHT returns to
            // 0; swiping left from IDLE opens to -mMaxTranslation (RIGHT), and from LEFT returns
            // to 0. A swipe toward the side already open changes nothing.
            if (e2.getX() > e1.getX()) {
                if (state == IDLE) {
                    animator = ObjectAnimator.ofFloat(mDraggedView, "translationX",
                            mDraggedView.getTranslationX(), mMaxTranslation);
                    mDraggedView.setTag(STATE_KEY, LEFT);

                } else if (state == RIGHT) {
                    animator = ObjectAnimator.ofFloat(mDraggedView, "translationX",
                            mDraggedView.getTranslationX(), 0.0f);
                    mDraggedView.setTag(STATE_KEY, IDLE);
                }
            } else {
                if (state == IDLE) {
                    animator = ObjectAnimator.ofFloat(mDraggedView, "translationX",
                            mDraggedView.getTranslationX(), -mMaxTranslation);
                    mDraggedView.setTag(STATE_KEY, RIGHT);

                } else if (state == LEFT) {
                    animator = ObjectAnimator.ofFloat(mDraggedView, "translationX",
                            mDraggedView.getTranslationX(), 0.0f);
                    mDraggedView.setTag(STATE_KEY, IDLE);
                }
            }

            // Stays null when the swipe pushes toward the side already open.
            if (animator != null) {
                animator.setDuration(200);
                animator.start();
            }
            // Set even when nothing moved, so the rest of this gesture's scrolls are ignored.
            mAlreadyHandled = true;
            return true;
        }
    }
}
