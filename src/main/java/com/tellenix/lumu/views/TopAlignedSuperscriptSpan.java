package com.tellenix.lumu.views;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * Draws its text raised so the text's top (its ascent) meets the line's top, as for the small
 * "1" of "1/250". It draws in place of the text because the paint it gets then already carries
 * the smaller size of any other span on the same range, whatever order the spans were set in.
 */
public class TopAlignedSuperscriptSpan extends ReplacementSpan {

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end,
                       Paint.FontMetricsInt fm) {
        if (fm != null) {
            // The raised text stays inside the line, so it adds nothing to the line's height.
            paint.getFontMetricsInt(fm);
        }
        return Math.round(paint.measureText(text, start, end));
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top,
                     int y, int bottom, Paint paint) {
        canvas.drawText(text, start, end, x, top - paint.ascent(), paint);
    }
}
