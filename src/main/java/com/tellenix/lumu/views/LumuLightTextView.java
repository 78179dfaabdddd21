package com.tellenix.lumu.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView in the light Roboto face shipped in the assets.
 */
public class LumuLightTextView extends TextView {

    /**
     * Loaded once and shared, since the pickers create many of these views.
     */
    private static Typeface sTypeface;

    public LumuLightTextView(Context context) {
        super(context);
        setLightTypeface(context);
    }

    public LumuLightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLightTypeface(context);
    }

    private void setLightTypeface(Context context) {
        if (sTypeface == null) {
            sTypeface = Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
        }
        setTypeface(sTypeface);
    }
}
