package com.tellenix.lumu.views;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tellenix.lumu.R;

/**
 * A bar at the bottom of a layout with a message and one action button, e.g. "Film removed" and
 * "Undo". It hides by itself a few seconds after it is shown.
 */
public class MessageBar {

    /**
     * Runs when the action button is tapped.
     */
    public interface OnMessageClickListener {
        /**
         * @param token Data given with the message; show gives none, so it is null.
         */
        void onMessageClick(Parcelable token);
    }

    /**
     * How long the bar stays on screen, in milliseconds.
     */
    private static final long HIDE_DELAY = 4000;

    private View mBarView;
    private TextView mMessageView;
    private Button mActionButton;
    private OnMessageClickListener mListener;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            clear();
        }
    };

    /**
     * Adds the hidden bar to parent, which must be a FrameLayout so the bar can sit at its bottom
     * over the other views.
     */
    public MessageBar(Activity activity, View parent) {
        ViewGroup container = (ViewGroup) parent;
        mBarView = activity.getLayoutInflater().inflate(R.layout.message_bar, container, false);
        container.addView(mBarView);
        mMessageView = (TextView) mBarView.findViewById(R.id.message_bar_text);
        mActionButton = (Button) mBarView.findViewById(R.id.message_bar_button);
        mActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
                mListener.onMessageClick(null);
            }
        });
    }

    public void setOnClickListener(OnMessageClickListener listener) {
        mListener = listener;
    }

    /**
     * Shows the message with the action text and its icon on the left. A bar already showing
     * gets the new texts and its full time again.
     */
    public void show(String message, String actionText, int iconRes) {
        mMessageView.setText(message);
        mActionButton.setText(actionText);
        mActionButton.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        mBarView.removeCallbacks(mHideRunnable);
        mBarView.setVisibility(View.VISIBLE);
        mBarView.postDelayed(mHideRunnable, HIDE_DELAY);
    }

    /**
     * Hides the bar at once.
     */
    public void clear() {
        mBarView.removeCallbacks(mHideRunnable);
        mBarView.setVisibility(View.GONE);
    }
}
