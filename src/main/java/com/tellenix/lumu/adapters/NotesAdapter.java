/*
 * Binds a list of photo notes to rows of a sticky-header list, with one header per calendar month
 * and year. Each row shows exposure settings, text, location, time and a thumbnail, which comes
 * from an in-memory LRU cache keyed by file URI or, on a miss, from the Universal Image Loader.
 * Touch state lives in fields shared by all rows, so only one row is tracked as dragged at a time.
 * On release, a short horizontal movement is reported to the listener as a tap. A swipe fed
 * through a GestureDetector slides the row left or back, and its state is kept in the view's tags.
 */
package com.tellenix.lumu.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.beans.Film;
import com.tellenix.lumu.beans.Note;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class NotesAdapter extends ArrayAdapter<Note> implements StickyListHeadersAdapter {
    private static final String TAG = NotesAdapter.class.getSimpleName();

    /**
     * Tag keys for View.setTag(int, Object), so a row container carries its current list position
     * and swipe state on the view itself even after it is recycled.
     */
    public static final int POSITION_KEY = R.id.position;
    public static final int STATE_KEY = R.id.stateId;

    /**
     * Swipe states stored under STATE_KEY: IDLE means the container sits at translation 0, RIGHT
     * means it has been slid left by mMaxTranslation.
     */
    public static final int IDLE = 0;
    public static final int RIGHT = 2;

    private Film mFilm;

    /**
     * X of the last ACTION_DOWN on any row, compared on ACTION_UP to tell a tap from a drag.
     */
    private float mStartX;
    private GestureDetector mDeleteGestureRecognizer;
    private float mMaxTranslation;
    private NoteAdapterListener mListener;
    /**
     * Set once a swipe has been acted on, so onScroll reacts at most once between one ACTION_DOWN
     * and the next.
     */
    private boolean mAlreadyHandled;
    /**
     * Container of the row touched most recently; the gesture listener animates this view rather
     * than reading the view from the event.
     */
    private View mDraggedView;
    public interface NoteAdapterListener {
        void removeItem(View view);
        void onItemClick(int position);
        void onDragStart();
        void onDragStop();
    }

    private Calendar mCalendar;
    /**
     * Maps each note id to the index the note had when the adapter was built; getItemId returns
     * that index.
     */
    private HashMap<String, Integer> mIdMap;
    private LruCache<String, Bitmap> mBitmapCache;

    public NotesAdapter(Context context, int textViewResourceId, ArrayList<Note> objects, Film film, NoteAdapterListener listener) {
        super(context, textViewResourceId, objects);
        mFilm = film;
        mCalendar = Calendar.getInstance();
        mDeleteGestureRecognizer = new GestureDetector(context, new DeleteGestureListener());
        mMaxTranslation = context.getResources().getDimension(R.dimen.max_translation);
        mListener = listener;
        // LruCache without a sizeOf override counts entries, so it holds at most one bitmap per
        // note passed in here.
        if (objects.size() > 0) {
            mBitmapCache = new LruCache<>(objects.size());
        }
        // Create the id map for getItemId
        mIdMap = new HashMap<>();
        for (int i = 0; i < objects.size(); i++) {
            mIdMap.put(objects.get(i).getNoteId(), i);
        }
    }

    private class ViewHolder {
        TextView titleView;
        TextView noteView;
        TextView locationView;
        TextView timeView;
        TextView dayView;
        TextView dayOfWeekView;
        ImageView thumbnailView;
        View container;
        View deleteButton;
        View selectorView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View rootView;
        final ViewHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.note_row, null);
            rootView = convertView;
            holder = new ViewHolder();
            holder.titleView = (TextView) convertView.findViewById(R.id.note_row_title);
            holder.noteView = (TextView) convertView.findViewById(R.id.note_row_note);
            holder.locationView = (TextView) convertView.findViewById(R.id.note_row_location);
            holder.timeView = (TextView) convertView.findViewById(R.id.note_row_time);
            holder.dayView = (TextView) convertView.findViewById(R.id.note_row_day);
            holder.dayOfWeekView = (TextView) convertView.findViewById(R.id.note_row_day_of_week);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.note_row_thumbnail);
            holder.container = convertView.findViewById(R.id.note_row_container);
            holder.deleteButton = convertView.findViewById(R.id.note_row_delete);
            holder.selectorView = convertView.findViewById(R.id.note_row_selector_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            rootView = convertView;
        }

        /* Initialize gesture recognizer for deletion */
        holder.container.setTag(STATE_KEY, IDLE);
        holder.container.setTranslationX(0);
        holder.container.setTag(POSITION_KEY, position);
        // Hands the whole row view, not just the container, to the listener.
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mListener.removeItem(rootView);
            }
        });

        holder.container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Integer viewPosition = (Integer) v.getTag(POSITION_KEY);
                // A new touch clears the once-per-gesture flag before the detector sees the same
                // event.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mAlreadyHandled = false;
                    if (mDraggedView != null) {
                        Integer p = (Integer) mDraggedView.getTag(POSITION_KEY);
                        // Touching a different row snaps the previously slid one back over 200 ms;
                        // touching the same row leaves it where it is so a swipe can close it.
                        if (!p.equals(viewPosition)) {
                            ObjectAnimator a = ObjectAnimator.ofFloat(mDraggedView, "translationX", mDraggedView.getTranslationX(), 0.0f);
                            a.setDuration(200);
                            a.start();
                            mDraggedView.setTag(STATE_KEY, IDLE);
                        }
                    }
                    mStartX = event.getX();
                    mDraggedView = v;
                    holder.selectorView.setSelected(true);
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // A horizontal distance in pixels. Vertical movement is not checked.
                    float diff = Math.abs(mStartX - event.getX());
                    ViewConfiguration vc = ViewConfiguration.get(getContext());

                    // Example: if the slop were 16 px, a release 10 px from the down point counts
                    // as a tap, while one 20 px away does not.
                    if (diff <= vc.getScaledTouchSlop()) {
                        mListener.onItemClick(viewPosition);
                    }
                }
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    holder.selectorView.setSelected(false);
                }
                // Every event goes to the detector so onScroll sees the full sequence; returning
                // true claims the stream so MOVE and UP events keep arriving here.
                mDeleteGestureRecognizer.onTouchEvent(event);
                return true;
            }
        });

        Note note = getItem(position);
        // Tags the thumbnail with the photo name of the note now bound to this row.
        holder.thumbnailView.setTag(note.getPhotoName());
        // Placeholder shown until a photo is set, which also clears any bitmap left by a recycled
        // row.
        holder.thumbnailView.setImageDrawable(getContext().getResources().getDrawable(R.color.photo_dark));
        String params = note.getParamT() + " sec at f/ " + note.getParamF() + ", ISO " + note.getParamIso();
        // Parsed as HTML, so markup in the exposure values is rendered and not shown as text.
        holder.titleView.setText(Html.fromHtml(params));
        holder.noteView.setText(note.getText());
        // A placemark name is preferred. Raw coordinates are shown, with a pin icon, only when
        // there is none, and the text is cleared otherwise so a recycled row keeps no old
        // location.
        if (note.getPlacemark() != null) {
            holder.locationView.setText(note.getPlacemark().getName());
            holder.locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else if (note.getLocation() != null) {
            holder.locationView.setText(note.getLocation()[0] + ", " + note.getLocation()[1]);
            holder.locationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_pin_white, 0, 0, 0);
        } else {
            holder.locationView.setText(null);
            holder.locationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // Hour and minute, day of month, and full weekday name, each formatted in the default
        // locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        String timeAsString = dateFormat.format(note.getTimeInterval());
        holder.timeView.setText(timeAsString);
        dateFormat = new SimpleDateFormat("d");
        String dayAsString = dateFormat.format(note.getTimeInterval());
        holder.dayView.setText(dayAsString);
        dateFormat = new SimpleDateFormat("EEEE");
        String dayOfWeekAsString = dateFormat.format(note.getTimeInterval());
        holder.dayOfWeekView.setText(dayOfWeekAsString);

        // Load photo
        if (note.getPhotoName() != null) {
            File cacheDir = StorageUtils.getCacheDirectory(getContext());
            // The key is a file URI under the image loader's cache directory, so the same string
            // serves as both the LruCache key and the loader's source.
            final String imageUri = "file://" + cacheDir.getAbsolutePath() + "/" + note.getPhotoName();
            Bitmap b = mBitmapCache.get(imageUri);
            if (b != null) {
                holder.thumbnailView.setImageBitmap(b);
            } else {

                ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
                // On a cache miss, the loader sets the image on the view, and the callback then
                // stores the bitmap under the URI the loader reports.
                imageLoader.displayImage(imageUri, holder.thumbnailView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        mBitmapCache.put(imageUri, loadedImage);
                    }
                });
            }
        }

        return convertView;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        if (convertView == null) {
            holder = new HeaderViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.header_row, parent, false);
            holder.titleView = (TextView) convertView;
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        Note note = getItem(position);
        // The shared mCalendar is overwritten on each call here and in getHeaderId, so its value
        // only holds within one call.
        mCalendar.setTime(note.getTimeInterval());
        // Header text is the localized long month name followed by the year.
        String headerText = mCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + mCalendar.get(Calendar.YEAR);
        holder.titleView.setText(headerText);

        return convertView;
    }
    @Override
    public long getHeaderId(int position) {
        // Calendar.MONTH is zero-based, so December of year Y gives Y*12+11 and January of Y+1
        // gives (Y+1)*12+0, one higher; each month gets its own id, rising with time.
        Note note = getItem(position);
        mCalendar.setTime(note.getTimeInterval());
        // One header per month of a year
        return mCalendar.get(Calendar.YEAR) * 12L + mCalendar.get(Calendar.MONTH);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the note's id through mIdMap, so it follows the note rather than its
        // current position.
        String item = getItem(position).getNoteId();
        return mIdMap.get(item);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private class HeaderViewHolder {
        TextView titleView;
    }

    /**
     * Turns the first horizontal scroll past the touch slop in a gesture into a slide of
     * mDraggedView, toggling its tagged state.
     */
    private class DeleteGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                                float distanceX, float distanceY) {
            // Just one event per motion
            if (!mAlreadyHandled) {
                float deltaX = Math.abs(e1.getX() - e2.getX());
                ViewConfiguration vc = ViewConfiguration.get(getContext());
                if (deltaX > vc.getScaledTouchSlop()) {
                    ObjectAnimator animator = null;
                    Integer state = (Integer) mDraggedView.getTag(STATE_KEY);
                    // A leftward swipe on an idle row slides it left by max_translation, and a
                    // rightward swipe on a slid row returns it to 0. Any other combination leaves
                    // animator null.
                    if (e2.getX() < e1.getX() && state == IDLE) {
                        animator = ObjectAnimator.ofFloat(mDraggedView, "translationX", mDraggedView.getTranslationX(), -mMaxTranslation);
                        mDraggedView.setTag(STATE_KEY, RIGHT);
                    } else if (e2.getX() > e1.getX() && state == RIGHT) {
                        animator = ObjectAnimator.ofFloat(mDraggedView, "translationX", mDraggedView.getTranslationX(), 0.0f);
                        mDraggedView.setTag(STATE_KEY, IDLE);
                    }
                    if (animator != null) {
                        animator.setDuration(200);
                        animator.start();
                    }
                    // Marked handled even when nothing moved, so a swipe in the wrong direction
                    // for the current state is ignored until the next ACTION_DOWN.
                    mAlreadyHandled = true;
                    return true;
                }

            }
            return false;
        }
    }

}
