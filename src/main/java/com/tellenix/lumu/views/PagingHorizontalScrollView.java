package com.tellenix.lumu.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.OverScroller;

/**
 * A HorizontalScrollView that ScrollersView moves itself: its flings stay within given scrollX
 * bounds, and "scrollByX" is an animatable scroll position.
 */
public class PagingHorizontalScrollView extends HorizontalScrollView {

    private OverScroller mScroller;

    public PagingHorizontalScrollView(Context context) {
        super(context);
        mScroller = new OverScroller(context);
    }

    public PagingHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new OverScroller(context);
    }

    /**
     * The largest scrollX: the child's width less this view's, never below 0.
     */
    public int getScrollRange() {
        return Math.max(0, getChildAt(0).getWidth() - getWidth());
    }

    /**
     * True once the last fling started by {@link #fling(int, int, int)} has ended.
     */
    public boolean isFinished() {
        return mScroller.isFinished();
    }

    /**
     * Flings from the current position and stops within minX to maxX.
     */
    public void fling(int velocityX, int minX, int maxX) {
        mScroller.fling(getScrollX(), getScrollY(), velocityX, 0, minX, maxX, 0, 0);
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(mScroller.getCurrX(), getScrollY());
            postInvalidateOnAnimation();
        } else {
            // Lets smoothScrollTo run once no fling of ours is moving the view.
            super.computeScroll();
        }
    }

    /**
     * Setter of the "scrollByX" property that ScrollersView animates: scrolls to x.
     */
    public void setScrollByX(int x) {
        scrollTo(x, getScrollY());
    }
}
