package com.belvidex.LayoutRes;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Turns flings on a view into onSwipeLeft/Right/Top/Bottom and a single tap into onClick. The
 * callbacks do nothing here; the screens override the ones they need.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * A fling counts as a swipe when it travels at least this many pixels along its main axis, at
     * least this many pixels per second.
     */
    private static final int SWIPE_THRESHOLD = 100;
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * The view still handles every event itself, so lists keep scrolling and clicking. Returning
     * true keeps the rest of the gesture coming to views that take no touches of their own.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        v.onTouchEvent(event);
        return true;
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onClick() {
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Fires on every tap, without waiting to rule out a double tap.
            onClick();
            return true;
        }

        /**
         * The axis with the longer travel decides between a horizontal and a vertical swipe.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // e1 can be null when the detector did not see the down event; such a fling is
            // ignored.
            if (e1 == null || e2 == null)
                return false;
            try {
                float diffX = e2.getX() - e1.getX();
                float diffY = e2.getY() - e1.getY();
                // Equal travel on both axes goes to the vertical check.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Screen x grows to the right, so a positive diffX is a swipe right.
                        if (diffX > 0)
                            onSwipeRight();
                        else
                            onSwipeLeft();
                        return true;
                    }
                } else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    // Screen y grows downward, so a positive diffY is a swipe down.
                    if (diffY > 0)
                        onSwipeBottom();
                    else
                        onSwipeTop();
                    return true;
                }
            } catch (Exception e) {
                // An exception from a swipe callback is logged and the fling reported as not
                // handled.
                e.printStackTrace();
            }
            return false;
        }
    }
}
