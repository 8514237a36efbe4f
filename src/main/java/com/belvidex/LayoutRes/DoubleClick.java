package com.belvidex.LayoutRes;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * A click listener that tells a single tap from a double tap. A first tap is held for the
 * double-tap timeout; a second tap within it gives onDoubleClick and drops the pending single
 * tap, otherwise onSingleClick runs when the timeout ends.
 */
public class DoubleClick implements View.OnClickListener {

    private final DoubleClickListener doubleClickListener;
    /**
     * The main looper makes onSingleClick run on the UI thread, like onDoubleClick.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingSingleClick = null;

    public DoubleClick(DoubleClickListener doubleClickListener) {
        this.doubleClickListener = doubleClickListener;
    }

    @Override
    public void onClick(final View view) {
        // A single tap still pending means this is the second tap within the timeout.
        if (pendingSingleClick != null) {
            handler.removeCallbacks(pendingSingleClick);
            pendingSingleClick = null;
            doubleClickListener.onDoubleClick(view);
            return;
        }

        pendingSingleClick = new Runnable() {
            @Override
            public void run() {
                // Cleared first, so the next tap starts a new pair.
                pendingSingleClick = null;
                doubleClickListener.onSingleClick(view);
            }
        };
        handler.postDelayed(pendingSingleClick, ViewConfiguration.getDoubleTapTimeout());
    }
}
