/*
 * Shows three horizontally scrolling rows of labels for exposure time, aperture and ISO, built
 * from the key sets of PhotoParametersHelper, and keeps them moving in step. Each scroll view's
 * touch listener consumes its events and feeds a GestureDetector, whose scroll and fling callbacks
 * always move two views at once: time with aperture, or ISO with whichever of those two is
 * selected, in the same direction or, for ISO with time, in opposite ones. On finger release a
 * runnable samples the touched view's scroll position every 20 ms until it stops, then paginateAll
 * animates all three so the label under the centre point gets centred. A one-shot global layout
 * listener has to run first, since it fixes the row width and centre points that building,
 * snapping and the update methods read. updateTimeScrollView and updateApertureScrollView scroll
 * the selected row to a given index and stretch an indicator to show how far a value lies toward
 * the next listed one.
 */
package com.tellenix.lumu.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellenix.lumu.R;
import com.tellenix.lumu.util.PhotoParametersHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

public class ScrollersView extends LinearLayout {

    private static final String TAG = ScrollersView.class.getName();

    /**
     * Delay in milliseconds between two samples of the scroll position after release; the poll
     * ends once two samples taken this far apart are equal.
     */
    private static final int POLL_INTERVAL = 20;
    private PhotoParametersHelper mPhotoParametersHelper;
    /**
     * Snap animators started by the latest paginateAll. Every touch cancels them so a new drag is
     * not fought by a running snap, and paginateAll clears the list before adding new ones.
     */
    private ArrayList<ObjectAnimator> mAnimators;

    /**
     * Samples mLastScrollView: if its scroll X is unchanged since the previous sample, the drag or
     * fling has settled and all three views are snapped; otherwise it stores the new X and reposts
     * itself. removePolls cancels all three runnables, so whichever one is pending gets dropped.
     */
    private Runnable mTimeScrollViewPagerRunnable = new Runnable() {
        @Override
        public void run() {
            int newPosition = mLastScrollView.getScrollX();
            if (mPrevScrollX - newPosition == 0) {
                paginateAll();
            } else {
                mPrevScrollX = mLastScrollView.getScrollX();
                postDelayed(mTimeScrollViewPagerRunnable, POLL_INTERVAL);
            }
        }
    };

    /**
     * Same settle check as the time poll, posted after releasing the aperture row; it also reads
     * mLastScrollView and the shared mPrevScrollX.
     */
    private Runnable mApertureScrollViewPagerRunnable = new Runnable() {
        @Override
        public void run() {
            int newPosition = mLastScrollView.getScrollX();
            if (mPrevScrollX - newPosition == 0) {
                paginateAll();
            } else {
                mPrevScrollX = mLastScrollView.getScrollX();
                postDelayed(mApertureScrollViewPagerRunnable, POLL_INTERVAL);
            }
        }
    };

    /**
     * Same settle check again, posted after releasing the ISO row.
     */
    private Runnable mIsoScrollViewPagerRunnable = new Runnable() {
        @Override
        public void run() {
            int newPosition = mLastScrollView.getScrollX();
            if (mPrevScrollX - newPosition == 0) {
                paginateAll();
            } else {
                mPrevScrollX = mLastScrollView.getScrollX();
                postDelayed(mIsoScrollViewPagerRunnable, POLL_INTERVAL);
            }
        }
    };

    /**
     * Names the selected picker; this class only ever assigns TIME_SCROLLVIEW or
     * APERTURE_SCROLL_VIEW to mSelectedScrollView.
     */
    public enum ScrollView {
        TIME_SCROLLVIEW,
        APERTURE_SCROLL_VIEW,
        ISO_SCROLL_VIEW
    }

    private PagingHorizontalScrollView mTimeScrollView;
    private LinearLayout mTimeLinearLayout;
    private PagingHorizontalScrollView mApertureScrollView;
    private LinearLayout mApertureLinearLayout;
    private PagingHorizontalScrollView mIsoScrollView;
    private LinearLayout mIsoLinearLayout;
    /**
     * The scroll view touched most recently, whose position the release poll watches. Null until
     * the first touch.
     */
    private PagingHorizontalScrollView mLastScrollView;

    private ImageView mDelimiterOne;
    private ImageView mDelimiterTwo;
    private ImageView mDelimiterThree;
    private View mTimeIndicator;
    private View mApertureIndicator;

    private GestureDetector mIsoScrollViewGestureDetector;
    private GestureDetector mTimeScrollViewGestureDetector;
    private GestureDetector mApertureScrollViewGestureDetector;

    private boolean mIsLight;
    /**
     * When true, a tap keeps the indicators hidden. It starts true, so indicators stay hidden on
     * tap until toggle(false) is called.
     */
    private boolean mIsDisabled;

    /**
     * Decides which row is bold, which view scrollTo moves, and whether ISO drags move time in the
     * opposite direction or aperture in the same one.
     */
    private ScrollView mSelectedScrollView;

    /**
     * Index 0 of each centre point is half this view's width, the x used to find and centre the
     * middle label. These arrays are null until the first global layout, so paginateAll, the
     * update methods and the value getters must not run before it.
     */
    private int mApertureCenterPoint[];
    private int mTimeCenterPoint[];
    private int mIsoCenterPoint[];

    /**
     * Scroll X from the previous poll sample, shared by the three poll runnables.
     */
    private int mPrevScrollX;
    /**
     * Width of every label, equal to this view's width at first layout, so label i begins at
     * scroll X i * mRowWidth. Zero before that layout.
     */
    private int mRowWidth;

    /**
     * Each constructor only fetches the helper; the child views are looked up later in
     * onFinishInflate.
     */
    public ScrollersView(Context context) {
        super(context);
        mPhotoParametersHelper = PhotoParametersHelper.getInstance(context);
    }

    public ScrollersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPhotoParametersHelper = PhotoParametersHelper.getInstance(context);
    }

    public ScrollersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPhotoParametersHelper = PhotoParametersHelper.getInstance(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The listener removes itself after the first layout, so row width and centre points are
        // fixed once and the rows are built only after a real width is known.
        getViewTreeObserver().addOnGlobalLayoutListener(mOnGlobalLayout);

        mIsLight = true;
        mIsDisabled = true;

        mTimeScrollView = (PagingHorizontalScrollView) findViewById(R.id.sliders_layout_time_scroll_view);
        // The touch listeners return true for every event, so these scroll views do not run their
        // own touch handling and move only through the scroll and fling helpers below.
        mTimeScrollView.setOnTouchListener(mTimeScrollViewTouchListener);
        mTimeLinearLayout = (LinearLayout) findViewById(R.id.sliders_layout_time_linear_layout);

        mApertureScrollView = (PagingHorizontalScrollView) findViewById(R.id.sliders_layout_aperture_scroll_view);
        mApertureScrollView.setOnTouchListener(mApertureScrollViewTouchListener);
        mApertureLinearLayout = (LinearLayout) findViewById(R.id.sliders_layout_aperture_linear_layout);

        mIsoScrollView = (PagingHorizontalScrollView) findViewById(R.id.sliders_layout_iso_scroll_view);
        mIsoScrollView.setOnTouchListener(mIsoScrollViewTouchListener);
        mIsoLinearLayout = (LinearLayout) findViewById(R.id.sliders_layout_iso_linear_layout);

        mDelimiterOne = (ImageView) findViewById(R.id.sliders_layout_delimiter_one);
        mDelimiterTwo = (ImageView) findViewById(R.id.sliders_layout_delimiter_two);
        mDelimiterThree = (ImageView) findViewById(R.id.sliders_layout_delimiter_three);
        mTimeIndicator = findViewById(R.id.sliders_layout_time_indicator);
        mApertureIndicator = findViewById(R.id.sliders_layout_aperture_indicator);

        mTimeScrollViewGestureDetector = new GestureDetector(getContext(),
                new TimeScrollViewGestureListener());
        mApertureScrollViewGestureDetector = new GestureDetector(getContext(),
                new ApertureScrollViewGestureListener());
        mIsoScrollViewGestureDetector = new GestureDetector(getContext(),
                new IsoScrollViewGestureListener());

        // Time starts as the selected, bold picker.
        mSelectedScrollView = ScrollView.TIME_SCROLLVIEW;
        mPrevScrollX = 0;

        mAnimators = new ArrayList<>(3);
    }

    public void setupViews() {
        // Only the keys are used here. Label i shows the i-th key while the update methods index
        // the values() list of the same maps, so the two depend on keys and values arriving in
        // matching order.
        Set<String> timeStrings = mPhotoParametersHelper.getTimeParameters().keySet();
        Set<String> apertureStrings = mPhotoParametersHelper.getApertureParameters().keySet();
        Set<String> isoStrings = mPhotoParametersHelper.getIsoParameters().keySet();

        String timeList[] = new String[timeStrings.size()];
        timeStrings.toArray(timeList);
        String apertureList[] = new String[apertureStrings.size()];
        apertureStrings.toArray(apertureList);
        String isoList[] = new String[isoStrings.size()];
        isoStrings.toArray(isoList);

        // Clearing first lets setupViews run again to rebuild the rows without duplicating labels.
        mTimeLinearLayout.removeAllViews();
        mApertureLinearLayout.removeAllViews();
        mIsoLinearLayout.removeAllViews();

        // Only the selected one of time and aperture is bold; ISO labels are never bold.
        if (mSelectedScrollView == ScrollView.TIME_SCROLLVIEW) {
            addViews(mTimeLinearLayout, timeList, true);
            addViews(mApertureLinearLayout, apertureList, false);
        } else {
            addViews(mTimeLinearLayout, timeList, false);
            addViews(mApertureLinearLayout, apertureList, true);
        }

        addViews(mIsoLinearLayout, isoList, false);
    }

    /**
     * Appends one centred, 68sp, white, shadowed label per string, each mRowWidth wide and as tall
     * as the row, so one label fills the visible width. The bold flag only picks the typeface
     * style.
     */
    private void addViews(LinearLayout linearLayout, String strings[], boolean bold) {
        for (String string : strings) {
            LumuLightTextView textView = new LumuLightTextView(getContext());

            // For a label with a slash, the part before the first slash gets
            // TopAlignedSuperscriptSpan and the small text size. For example in "1/250" only "1"
            // is styled; a string that starts with a slash gets empty spans.
            if (string.contains("/")) {
                int index = string.indexOf("/");
                SpannableString styledString = new SpannableString(string);
                styledString.setSpan(new TopAlignedSuperscriptSpan(), 0, index,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                int textSize = getResources().getDimensionPixelSize(R.dimen.small_text_size);
                styledString.setSpan(new TextAppearanceSpan(null, 0, textSize, null, null), 0,
                        index, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(styledString);
            } else {
                textView.setText(string);
            }
            textView.setShadowLayer(2.0f, 0.0f, 0.0f, getResources().getColor(R.color.bg_drawer));
            textView.setGravity(Gravity.CENTER);
            if (bold) {
                textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            } else {
                textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
            }

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 68);
            textView.setTextColor(getResources().getColor(android.R.color.white));

            // All labels share mRowWidth; scrollTo and paginate rely on labels of equal width laid
            // end to end.
            LayoutParams rowLayoutParams = new LayoutParams(mRowWidth,
                    LayoutParams.MATCH_PARENT);
            textView.setLayoutParams(rowLayoutParams);
            linearLayout.addView(textView);
        }
    }

    /**
     * Restyles existing labels in place, replacing each typeface with Roboto-Light.ttf from the
     * assets in bold or normal style; the font file is loaded once per label on each call.
     */
    private void setScrollerBold(LinearLayout linearLayout, boolean bold) {
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            TextView textView = (TextView) linearLayout.getChildAt(i);
            if (bold) {
                textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "Roboto-Light.ttf"), Typeface.BOLD);
            } else {
                textView.setTypeface(Typeface.createFromAsset(getContext().getAssets(),
                        "Roboto-Light.ttf"), Typeface.NORMAL);
            }
        }
    }

    /**
     * Stops the view at the range.
     */
    private void paginate(PagingHorizontalScrollView scrollView, int centerPoint) {
        // The scroll view's first child is cast to the row LinearLayout. Every label whose screen
        // bounds contain centerPoint gets an animator that shifts scroll X by the gap between the
        // label's centre and centerPoint. For example a 1080 wide label starting at screen x -300
        // has its centre at 240; with centerPoint 540, difX is -300 and the animation runs from
        // scrollX to scrollX - 300.
        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (isEventOnViewXAxis(child, centerPoint)) {
                int childLocation[] = new int[2];
                child.getLocationOnScreen(childLocation);
                int difX = child.getWidth() / 2 + childLocation[0] - centerPoint;
                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollView,
                        "scrollByX", scrollView.getScrollX(), scrollView.getScrollX() + difX);
                // Longer moves take longer: 100 ms plus one per pixel, at least 200 ms. A 50 px
                // gap gives 200 ms, a 300 px gap gives 400 ms.
                int duration = Math.max(200, Math.abs(difX) + 100);
                objectAnimator.setDuration(duration);
                objectAnimator.setInterpolator(new DecelerateInterpolator());
                objectAnimator.start();
                // Kept so the next touch on any row can cancel it.
                mAnimators.add(objectAnimator);
            }
        }
    }

    /**
     * Checks if the x value of the event is on the view.
     */
    private boolean isEventOnViewXAxis(View view, int xValue) {
        // Compares against screen coordinates with both ends inclusive, so at the exact boundary
        // between two adjacent labels both match; the getters below then take the first one.
        int locationOfView[] = new int[2];
        view.getLocationOnScreen(locationOfView);
        int viewStartPoint = locationOfView[0];
        int viewEndPoint = viewStartPoint + view.getWidth();
        if ((xValue >= viewStartPoint) && (xValue <= viewEndPoint)) {
            return true;
        }
        return false;
    }

    /**
     * This will paginate all the scrollviews.
     */
    private void paginateAll() {
        // Drops the animators of the previous snap before the three paginate calls add new ones.
        // Each call reads index 0 of its centre point, so the first layout must already have run.
        mAnimators.clear();
        paginate(mTimeScrollView, mTimeCenterPoint[0]);
        paginate(mApertureScrollView, mApertureCenterPoint[0]);
        paginate(mIsoScrollView, mIsoCenterPoint[0]);
    }

    /**
     * Base scroll of two scrollviews, moved either in the same or in opposite directions.
     */
    private void scroll(PagingHorizontalScrollView newMoverScrollView,
                        PagingHorizontalScrollView oldMoverScrollView,
                        float firstEventX, float secondEventX, float distanceX, boolean oppositeScroll) {
        // The branch depends on where the finger is now relative to where the gesture started, e2
        // against e1, not on the sign of this step's distanceX; distanceX, the step
        // GestureDetector reports since its last callback, is passed on unchanged.
        if (secondEventX > firstEventX) {
            // Going left.
            if (oppositeScroll) {
                oppositeScrollLeft(newMoverScrollView, oldMoverScrollView, distanceX);
            } else {
                scrollLeft(newMoverScrollView, oldMoverScrollView, distanceX);
            }
        } else {
            // Going right.
            if (oppositeScroll) {
                oppositeScrollRight(newMoverScrollView, oldMoverScrollView, distanceX);
            } else {
                scrollRight(newMoverScrollView, oldMoverScrollView, distanceX);
            }
        }
    }

    /**
     * Helper function of scroll. This is for scrolling left.
     */
    private void scrollLeft(PagingHorizontalScrollView newMoverScrollView,
                            PagingHorizontalScrollView oldMoverScrollView, float distanceX) {
        // Both views move by the same distance, which keeps their offset. The view nearer to
        // scroll X 0 sets the limit: for scroll X 30 and 100 and distanceX -40, 30 - 40 is below
        // 0, the result is 0, the step becomes 0 and neither view moves; a step landing exactly on
        // 0 is dropped the same way, while -20 moves both by -20.
        int newScrollX = (int) Math.max(0, Math.min(newMoverScrollView.getScrollX(),
                oldMoverScrollView.getScrollX()) + distanceX);
        if (newScrollX == 0) {
            distanceX = 0;
        }
        // The int casts truncate, so a step under one pixel moves nothing.
        newMoverScrollView.scrollBy((int) distanceX, 0);
        oldMoverScrollView.scrollBy((int) distanceX, 0);
    }

    /**
     * Helper function of scroll. This is for scrolling left to the opposite scroll view.
     */
    private void oppositeScrollLeft(PagingHorizontalScrollView newMoverScrollView,
                                    PagingHorizontalScrollView oldMoverScrollView, float distanceX) {
        // The new view moves by distanceX and the old one by its negative, so as the new view
        // heads toward 0 the old one heads toward its range end. Each view's room in its own
        // direction is compared and the smaller one sets the limit.
        int newMoverRoom = newMoverScrollView.getScrollX();
        int oldMoverRoom = oldMoverScrollView.getScrollRange() - oldMoverScrollView.getScrollX();
        int minDx = Math.min(newMoverRoom, oldMoverRoom);
        // When the new view has less room, the whole step is dropped if its scroll X would reach
        // or pass 0; otherwise it is dropped if the old view's scroll X would reach or pass its
        // range. Example: new at 40, old at 450 of 500 give rooms 40 and 50, and distanceX -40
        // lands the new view on 0, so nothing moves.
        if (newMoverRoom < oldMoverRoom) {
            int newScrollX = Math.max(0, (int) (minDx + distanceX));
            if (newScrollX == 0) {
                distanceX = 0;
            }
        } else {
            int newScrollX = Math.min(oldMoverScrollView.getScrollRange(),
                    (int) (oldMoverScrollView.getScrollX() - distanceX));
            if (newScrollX >= oldMoverScrollView.getScrollRange()) {
                distanceX = 0;
            }
        }
        newMoverScrollView.scrollBy((int) distanceX, 0);
        oldMoverScrollView.scrollBy(-(int) distanceX, 0);
    }

    /**
     * Helper function of scroll. This is for scrolling right to the opposite scroll view.
     */
    private void oppositeScrollRight(PagingHorizontalScrollView newMoverScrollView,
                                     PagingHorizontalScrollView oldMoverScrollView, float distanceX) {
        // Mirror of oppositeScrollLeft: the new view moves toward its range end and the old toward
        // 0, and the view with less room sets the limit.
        int newMoverRoom = newMoverScrollView.getScrollRange() - newMoverScrollView.getScrollX();
        int oldMoverRoom = oldMoverScrollView.getScrollX();
        // When the new view has less room, the step is dropped if it would reach its range.
        // Otherwise it is dropped only if the old view's scroll X would go below 0, since
        // Math.min(0, v) is negative exactly when v is; landing on 0 is allowed here.
        if (newMoverRoom < oldMoverRoom) {
            int newScrollX = (int) Math.min(newMoverScrollView.getScrollRange(),
                    newMoverScrollView.getScrollX() + distanceX);
            if (newScrollX >= newMoverScrollView.getScrollRange()) {
                distanceX = 0;
            }
        } else {
            int newScrollX = (int) Math.min(0,
                    oldMoverScrollView.getScrollX() - distanceX);
            if (newScrollX < 0) {
                distanceX = 0;
            }
        }
        newMoverScrollView.scrollBy((int) distanceX, 0);
        oldMoverScrollView.scrollBy(-(int) distanceX, 0);
    }

    /**
     * Helper function of scroll. This is for scrolling right.
     */
    private void scrollRight(PagingHorizontalScrollView newMoverScrollView,
                             PagingHorizontalScrollView oldMoverScrollView, float distanceX) {
        // The view with less room before its range end sets the limit for both. For range 500,
        // scroll X 480 and distanceX 30, 510 is capped to 500, the check matches and the whole
        // step is dropped, so neither view moves even though 20 px were left.
        int newMoverRoom = newMoverScrollView.getScrollRange() - newMoverScrollView.getScrollX();
        int oldMoverRoom = oldMoverScrollView.getScrollRange() - oldMoverScrollView.getScrollX();
        int maxPos;
        int currPos;

        if (newMoverRoom < oldMoverRoom) {
            maxPos = newMoverScrollView.getScrollRange();
            currPos = newMoverScrollView.getScrollX();
        } else {
            maxPos = oldMoverScrollView.getScrollRange();
            currPos = oldMoverScrollView.getScrollX();
        }
        int newScrollX = (int) Math.min(maxPos, currPos + distanceX);
        if (newScrollX >= maxPos) {
            distanceX = 0;
        }
        newMoverScrollView.scrollBy((int) distanceX, 0);
        oldMoverScrollView.scrollBy((int) distanceX, 0);
    }

    /**
     * This is the base fling function.
     */
    private boolean fling(PagingHorizontalScrollView newMoverScrollView,
                          PagingHorizontalScrollView oldMoverScrollView, float velocityX) {
        // A new fling starts only when each of the three views reports isFinished(); otherwise the
        // gesture is ignored but still reported as handled.
        if ((mTimeScrollView.isFinished()) && (mApertureScrollView.isFinished()) && (mIsoScrollView.isFinished())) {
            int newMoverRoom = newMoverScrollView.getScrollRange() - newMoverScrollView.getScrollX();
            int oldMoverRoom = oldMoverScrollView.getScrollRange() - oldMoverScrollView.getScrollX();
            int maxRangeDx = Math.min(newMoverRoom, oldMoverRoom);
            int maxNewScrollRange;
            int maxOldScrollRange;

            // Bounds let both views travel the same distance either way. Toward the range end, the
            // view with less room may reach its range and the other is capped at its scroll X plus
            // that room; toward 0, the view with the smaller scroll X may reach 0 and the other is
            // held at its scroll X minus that amount.
            if (newMoverRoom < oldMoverRoom) {
                maxNewScrollRange = newMoverScrollView.getScrollRange();
                maxOldScrollRange = oldMoverScrollView.getScrollX() + maxRangeDx;
            } else {
                maxNewScrollRange = newMoverScrollView.getScrollX() + maxRangeDx;
                maxOldScrollRange = oldMoverScrollView.getScrollRange();
            }
            newMoverRoom = newMoverScrollView.getScrollX();
            oldMoverRoom = oldMoverScrollView.getScrollX();
            int minRangeDx = Math.min(newMoverRoom, oldMoverRoom);
            int minNewScrollRange;
            int minOldScrollRange;
            // Example: new at 100 of range 500, old at 300 of 400. Rooms to the end are 400 and
            // 100, so new gets max 200 and old 400; rooms toward 0 are 100 and 300, so new gets
            // min 0 and old 200, leaving both 100 px each way.
            if (newMoverRoom < oldMoverRoom) {
                minNewScrollRange = 0;
                minOldScrollRange = oldMoverRoom - minRangeDx;
            } else {
                minNewScrollRange = newMoverRoom - minRangeDx;
                minOldScrollRange = 0;
            }
            // Both views receive the same negated velocity with the bounds above, so they are
            // flung the same way.
            newMoverScrollView.fling(-(int) velocityX, minNewScrollRange,
                    maxNewScrollRange);
            oldMoverScrollView.fling(-(int) velocityX, minOldScrollRange,
                    maxOldScrollRange);

        }
        return true;
    }

    /**
     * This is the base fling function for the opposite scroll view.
     */
    private boolean oppositeFling(PagingHorizontalScrollView newMoverScrollView,
                                  PagingHorizontalScrollView oldMoverScrollView, float velocityX) {
        if ((mTimeScrollView.isFinished()) && (mApertureScrollView.isFinished()) && (mIsoScrollView.isFinished())) {
            // First pair of bounds covers the new view moving toward 0 while the old moves toward
            // its range end: the view with less room there may go all the way and the other is
            // limited to the same distance.
            int newMoverRoom = newMoverScrollView.getScrollX();
            int oldMoverRoom = oldMoverScrollView.getScrollRange() - oldMoverScrollView.getScrollX();
            int minRangeDx = Math.min(newMoverRoom, oldMoverRoom);
            int newMinScrollRange;
            int oldMaxScrollRange;
            if (newMoverRoom < oldMoverRoom) {
                newMinScrollRange = 0;
                oldMaxScrollRange = oldMoverScrollView.getScrollX() + minRangeDx;
            } else {
                newMinScrollRange = newMoverRoom - minRangeDx;
                oldMaxScrollRange = oldMoverScrollView.getScrollRange();
            }

            // Second pair covers the reverse direction with the same rule, here comparing the old
            // view's room toward 0 first. Example: new at 100 of 500, old at 50 of 400: the first
            // pair gives newMin 0 and oldMax 150, the second gives newMax 150 and oldMin 0.
            newMoverRoom = newMoverScrollView.getScrollRange() - newMoverScrollView.getScrollX();
            oldMoverRoom = oldMoverScrollView.getScrollX();
            minRangeDx = Math.min(newMoverRoom, oldMoverRoom);
            int newMaxScrollRange;
            int oldMinScrollRange;
            if (oldMoverRoom < newMoverRoom) {
                newMaxScrollRange = newMoverScrollView.getScrollX() + minRangeDx;
                oldMinScrollRange = 0;
            } else {
                newMaxScrollRange = newMoverScrollView.getScrollRange();
                oldMinScrollRange = oldMoverRoom - minRangeDx;
            }

            newMoverScrollView.fling(-(int) velocityX, newMinScrollRange,
                    newMaxScrollRange);
            // The old view gets the velocity with the sign opposite to the new one, matching how
            // the opposite scroll helpers move the pair.
            oldMoverScrollView.fling((int) velocityX, oldMinScrollRange,
                    oldMaxScrollRange);

        }
        return true;
    }

    /**
     * Every event records this view as the one to watch and cancels any running snap and pending
     * poll, so putting a finger down stops a snap at once.
     */
    public View.OnTouchListener mTimeScrollViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mLastScrollView = mTimeScrollView;
            for (ObjectAnimator animator : mAnimators) {
                animator.cancel();
            }
            removePolls();
            mTimeScrollViewGestureDetector.onTouchEvent(motionEvent);
            // On release the current position becomes the first sample, so the poll needs two
            // equal samples one interval apart before snapping.
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mPrevScrollX = mLastScrollView.getScrollX();
                postDelayed(mTimeScrollViewPagerRunnable, POLL_INTERVAL);
            }
            return true;
        }
    };

    /**
     * Stops the position polls still pending from an earlier release, so only one runs at a time
     * and none snaps while a finger is down.
     */
    private void removePolls() {
        removeCallbacks(mTimeScrollViewPagerRunnable);
        removeCallbacks(mApertureScrollViewPagerRunnable);
        removeCallbacks(mIsoScrollViewPagerRunnable);
    }

    /**
     * A tap makes time the selected picker. It shows the time indicator (unless toggle disabled
     * the indicators), and it resets the aperture indicator's scale to 0 and hides it.
     */
    private class TimeScrollViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mSelectedScrollView = ScrollView.TIME_SCROLLVIEW;
            mTimeIndicator.setVisibility(mIsDisabled ? View.INVISIBLE : View.VISIBLE);
            mApertureIndicator.setScaleX(0.0f);
            mApertureIndicator.setVisibility(View.INVISIBLE);
            setScrollerBold(mTimeLinearLayout, true);
            setScrollerBold(mApertureLinearLayout, false);
            return true;
        }

        /**
         * Time drags move aperture by the same amount in the same direction.
         */
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A missing start or current event is treated as handled without moving anything.
            if ((e1 == null) || (e2 == null)) {
                return true;
            }
            scroll(mTimeScrollView, mApertureScrollView, e1.getX(), e2.getX(), distanceX, false);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
            if ((event1 == null) || (event2 == null)) {
                return true;
            }
            // A fling on time flings aperture with it, bounded so both cover the same distance.
            fling(mTimeScrollView, mApertureScrollView, velocityX);
            return true;
        }
    }

    /**
     * Same handling as the time listener, but it watches the aperture view and posts the aperture
     * poll.
     */
    public View.OnTouchListener mApertureScrollViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mLastScrollView = mApertureScrollView;
            for (ObjectAnimator animator : mAnimators) {
                animator.cancel();
            }
            removePolls();
            mApertureScrollViewGestureDetector.onTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mPrevScrollX = mLastScrollView.getScrollX();
                postDelayed(mApertureScrollViewPagerRunnable, POLL_INTERVAL);
            }
            return true;
        }
    };

    /**
     * Mirror of the time listener with the two views' roles swapped: a tap selects aperture, shows
     * its indicator subject to mIsDisabled, zeroes and hides the time indicator and moves the bold
     * style to the aperture row.
     */
    private class ApertureScrollViewGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            mSelectedScrollView = ScrollView.APERTURE_SCROLL_VIEW;
            mApertureIndicator.setVisibility(mIsDisabled ? View.INVISIBLE : View.VISIBLE);
            mTimeIndicator.setScaleX(0.0f);
            mTimeIndicator.setVisibility(View.INVISIBLE);
            setScrollerBold(mTimeLinearLayout, false);
            setScrollerBold(mApertureLinearLayout, true);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if ((e1 == null) || (e2 == null)) {
                return true;
            }
            scroll(mApertureScrollView, mTimeScrollView, e1.getX(), e2.getX(), distanceX, false);
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocitY) {
            if ((event1 == null) || (event2 == null)) {
                return true;
            }
            fling(mApertureScrollView, mTimeScrollView, velocityX);
            return true;
        }
    }

    /**
     * Same handling again for the ISO view and its poll.
     */
    public View.OnTouchListener mIsoScrollViewTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mLastScrollView = mIsoScrollView;
            for (ObjectAnimator animator : mAnimators) {
                animator.cancel();
            }
            removePolls();
            mIsoScrollViewGestureDetector.onTouchEvent(motionEvent);
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                mPrevScrollX = mLastScrollView.getScrollX();
                postDelayed(mIsoScrollViewPagerRunnable, POLL_INTERVAL);
            }
            return true;
        }
    };

    /**
     * Has no tap handler, so tapping ISO never changes the selection; drags and flings pair ISO
     * with the selected picker.
     */
    private class IsoScrollViewGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if ((e1 == null) || (e2 == null)) {
                return true;
            }
            // With time selected the two move in opposite directions; with aperture selected they
            // move together.
            if (mSelectedScrollView == ScrollView.TIME_SCROLLVIEW) {
                scroll(mIsoScrollView, mTimeScrollView, e1.getX(), e2.getX(), distanceX, true);
            } else {
                scroll(mIsoScrollView, mApertureScrollView, e1.getX(), e2.getX(), distanceX, false);
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX,
                               float velocityY) {
            if ((event1 == null) || (event2 == null)) {
                return true;
            }
            // Flings follow the same pairing: opposite with time, together with aperture.
            if (mSelectedScrollView == ScrollView.TIME_SCROLLVIEW) {
                oppositeFling(mIsoScrollView, mTimeScrollView, velocityX);
            } else {
                fling(mIsoScrollView, mApertureScrollView, velocityX);

            }
            return true;
        }
    }

    /**
     * Runs once: it unregisters itself, fixes row width and centre points from this view's size,
     * then builds the rows, which need mRowWidth. For a width of 1080, each label is 1080 wide and
     * the centre x is 540.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mOnGlobalLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
            mRowWidth = getWidth();
            mTimeCenterPoint = new int[2];
            mTimeCenterPoint[0] = getWidth() / 2;
            mTimeCenterPoint[1] = mTimeScrollView.getBottom();
            mIsoCenterPoint = new int[2];
            mIsoCenterPoint[0] = getWidth() / 2;
            mIsoCenterPoint[1] = mIsoScrollView.getBottom();
            mApertureCenterPoint = new int[2];
            mApertureCenterPoint[0] = getWidth() / 2;
            mApertureCenterPoint[1] = mApertureScrollView.getBottom();
            setupViews();
        }
    };

    /**
     * This returns the current ScrollView that is bold.
     */
    public ScrollView getSelectedScrollView() {
        return mSelectedScrollView;
    }

    /**
     * This scrolls the view at the given index.
     */
    private void scrollTo(int index) {
        // Label i begins at i * mRowWidth, so index 3 with width 1080 scrolls to 3240. Only the
        // selected one of time and aperture is moved, whichever update method calls this.
        if (mSelectedScrollView == ScrollView.TIME_SCROLLVIEW) {
            mTimeScrollView.smoothScrollTo(mRowWidth * index, mTimeScrollView.getScrollY());
        } else {
            mApertureScrollView.smoothScrollTo(mRowWidth * index, mApertureScrollView.getScrollY());
        }
    }

    /**
     * This is an active time scrollview. It will update the indicator.
     */
    public void updateTimeScrollView(double time, int nearestIndex) {

        // Values come from the same map whose keys label the rows, so a list position matches a
        // label index.
        ArrayList<Double> shutterSpeed = new ArrayList<>(mPhotoParametersHelper.getTimeParameters().values());

        // Read before any scroll, so it reflects the label at the centre right now.
        int centerIndex = getSelectedChildIndex(mTimeScrollView, mTimeCenterPoint[0]);

        // A negative index is raised to 0. The neighbours are the value at nearestIndex and the
        // next one, or the last value twice when nearestIndex is the last index.
        nearestIndex = Math.max(0, nearestIndex);
        double minimumValue = shutterSpeed.get(nearestIndex);
        double maximumValue;


        if (nearestIndex > (shutterSpeed.size() - 2)) {
            maximumValue = shutterSpeed.get(shutterSpeed.size() - 1);
        } else {
            maximumValue = shutterSpeed.get(nearestIndex + 1);
        }

        boolean needsScroll = false;
        // Equivalent to nearestIndex lying within the list and differing from the row at the
        // centre. centerIndex is -1 when no row covers the centre, which also triggers the scroll.
        for (int i = 0; i < shutterSpeed.size(); i++) {
            if (nearestIndex == i) {
                if (nearestIndex != centerIndex) {
                    needsScroll = true;
                }
                break;
            }
        }

        if (needsScroll) {
            scrollTo(nearestIndex);
        }

        // Fraction of the way from the value at nearestIndex to the next value. For example, with
        // 0.004 and 0.008 and a time of 0.006, the fraction is 0.5. It is rounded to one decimal
        // and kept within 0.1 to 0.9, so the indicator is never empty or full.
        // On a listed value the fraction is 0, also on the last one, where there is no next value.
        double timeValue = time == minimumValue ? 0 : (time - minimumValue) / (maximumValue - minimumValue);

        // Locale.ENGLISH keeps a dot as the decimal mark, so Double.parseDouble can read the text
        // back. A fraction of 0.46 becomes "0.5"; a fraction of 0 becomes 0.1 after the clamp.
        String roundedValue = String.format(Locale.ENGLISH, "%.1f", timeValue);

        double value = Double.parseDouble(roundedValue);
        value = Math.min(value, 0.9);
        value = Math.max(0.1, value);

        // The indicator's width follows the clamped fraction.
        scale(value, mTimeIndicator);
    }

    /**
     * This is an active aperature scrollview. It will update the indicator.
     *
     * @param aperture     aperture value.
     * @param nearestIndex the nearest available aperture value index.
     */
    public void updateApertureScrollView(double aperture, int nearestIndex) {

        // Same steps as updateTimeScrollView, applied to the aperture values and indicator.
        ArrayList<Double> apertureList = new ArrayList<>(mPhotoParametersHelper.getApertureParameters().values());

        // centerIndex is -1 when no row covers the centre point.
        int centerIndex = getSelectedChildIndex(mApertureScrollView, mApertureCenterPoint[0]);

        nearestIndex = Math.max(0, nearestIndex);
        double minimumValue = apertureList.get(nearestIndex);
        double maximumValue;

        if (nearestIndex > (apertureList.size() - 2)) {
            maximumValue = apertureList.get(apertureList.size() - 1);
        } else {
            maximumValue = apertureList.get(nearestIndex + 1);
        }

        boolean needsScroll = false;
        for (int i = 0; i < apertureList.size(); i++) {
            if (nearestIndex == i) {
                if (nearestIndex != centerIndex) {
                    needsScroll = true;
                }
                break;
            }
        }

        if (needsScroll) {
            scrollTo(nearestIndex);
        }

        // For example, between 2.8 and 4.0 an aperture of 3.4 gives 0.5; an aperture equal to the
        // listed value gives 0, which the clamp raises to 0.1.
        double apertureValue = aperture == minimumValue ? 0 : (aperture - minimumValue) / (maximumValue - minimumValue);

        String roundedValue = String.format(Locale.ENGLISH, "%.1f", apertureValue);

        double value = Double.parseDouble(roundedValue);
        value = Math.min(value, 0.9);
        value = Math.max(0.1, value);

        scale(value, mApertureIndicator);
    }

    /**
     * This will scale the indicator based on the value.
     */
    private void scale(double value, View scaleIndicator) {
        // The target scaleX is mRowWidth times the fraction, for example 1080 * 0.5 = 540,
        // animated from the current scaleX over 200 ms.
        float scaleDistance = (float) (mRowWidth * value);
        ObjectAnimator anim = ObjectAnimator.ofFloat(scaleIndicator, "scaleX",
                scaleIndicator.getScaleX(), scaleDistance);
        anim.setDuration(200);
        anim.start();
    }

    /**
     * This will show or hide the indicators.
     */
    public void toggle(boolean isDisabled) {
        // Stored for the tap handlers, which show the tapped picker's indicator only while this is
        // false. Both indicators restart at scale 0, so the next update grows them from nothing.
        mIsDisabled = isDisabled;

        mTimeIndicator.setScaleX(0.0f);
        mApertureIndicator.setScaleX(0.0f);

        if (isDisabled) {
            mTimeIndicator.setVisibility(View.INVISIBLE);
            mApertureIndicator.setVisibility(View.INVISIBLE);
        } else {
            mTimeIndicator.setVisibility(View.VISIBLE);
            mApertureIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This returns the time scrollview's selected value.
     */
    public String getTimeScrollViewSelectedValue() {
        // Label text at the centre of the time row, or null when no label covers it.
        return getSelectedChildValue(mTimeScrollView, mTimeCenterPoint[0]);
    }

    /**
     * This returns the aperature scrollview's selected value.
     */
    public String getApertureScrollViewSelectedValue() {
        return getSelectedChildValue(mApertureScrollView, mApertureCenterPoint[0]);
    }

    /**
     * This returns the iso scrollview's selected value.
     */
    public String getIsoScrollViewSelectedValue() {
        return getSelectedChildValue(mIsoScrollView, mIsoCenterPoint[0]);
    }

    /**
     * This returns the currently selected child value by the scrollview.
     */
    private String getSelectedChildValue(PagingHorizontalScrollView scrollView, int centerPoint) {
        // Returns the first label whose screen bounds contain centerPoint, or null when none does,
        // as when no rows have been built.
        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            TextView textView = (TextView) linearLayout.getChildAt(i);
            if (isEventOnViewXAxis(textView, centerPoint)) {
                CharSequence textString = textView.getText();
                String value;
                // TextView hands spanned text back as SpannedString, turned here into plain text
                // with the slash kept; labels set from a plain string come back as String.
                if (textString instanceof SpannedString) {
                    value = textString.toString();
                } else {
                    value = (String) textString;
                }

                return value;
            }
        }
        return null;
    }

    /**
     * This returns the currently selected position index.
     */
    private int getSelectedChildIndex(PagingHorizontalScrollView scrollView, int centerPoint) {
        // Index of the first label containing centerPoint, or -1 when none does; the update
        // methods compare it with nearestIndex.
        LinearLayout linearLayout = (LinearLayout) scrollView.getChildAt(0);
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (isEventOnViewXAxis(child, centerPoint)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * These return the scroll views themselves, the same objects the touch listeners and helpers
     * move.
     */
    public PagingHorizontalScrollView getApertureScrollView() {
        return mApertureScrollView;
    }

    public PagingHorizontalScrollView getTimeScrollView() {
        return mTimeScrollView;
    }

    public PagingHorizontalScrollView getIsoScrollView() {
        return mIsoScrollView;
    }
}
