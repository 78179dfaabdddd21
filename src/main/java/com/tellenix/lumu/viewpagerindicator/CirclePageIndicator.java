/*
 * Keeps the pager's position and scroll offset and draws the dots from them, with no adapter state
 * of its own. setViewPager registers this view as the pager's page change listener and reads the
 * current item; the scroll and select callbacks then update the position and call invalidate, and
 * onDraw reads the page count from the adapter on each draw. Until setViewPager is called, or
 * while the pager has no adapter, nothing is drawn.
 */
package com.tellenix.lumu.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one circle a page of a ViewPager, centred in a row. The current page's circle is filled,
 * the others are outlined, and the filled one follows the pager as it moves.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private ViewPager mViewPager;
    private int mCurrentPage;
    private float mPageOffset;
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFillPaint.setColor(Color.WHITE);
        mStrokePaint.setColor(Color.WHITE);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        // Two density-independent pixels, so the outline looks the same on every screen density.
        mStrokePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // This replaces any page change listener already set on the pager.
        mViewPager.setOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        int count = mViewPager.getAdapter().getCount();
        float radius = 4 * getResources().getDisplayMetrics().density;
        float gap = 4 * radius;
        // Centres the row: at density 2 the radius is 8 and the gap 32, so three pages on a 200 px
        // view start at 68 and put the middle dot at 100.
        float left = (getWidth() - (count - 1) * gap) / 2;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * gap, y, radius, mStrokePaint);
        }
        // The filled circle slides between two pages with the pager's offset.
        canvas.drawCircle(left + (mCurrentPage + mPageOffset) * gap, y, radius, mFillPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, position is the left page and the offset runs from 0 to 1, so halfway to
        // page 2 draws the dot at 1.5 gaps.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        // Resetting the offset makes the dot snap onto the selected page.
        mPageOffset = 0;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
