package com.alamkanak.weekview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.TextView;

import com.belvidex.village.AppTestBase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/**
 * A finger on the screens of the reservations and the trainers' availability: the events a week
 * view shows and the rectangles it draws them in, a drag that brings an event into sight and a tap
 * on it (its middle, or its icon corner); dialog buttons found by their text; a wait until every
 * request of the app has had its reply handled.
 */
public final class WeekViewTaps {

    private WeekViewTaps() {
    }

    /** The events of the shown days, as the view lays them out. */
    public static List<WeekViewEvent> events(CustomWeekView view) {
        List<WeekViewEvent> events = new ArrayList<>();
        for (CustomWeekView.EventRect rect : view.getEventRects()) {
            events.add(rect.event);
        }
        return events;
    }

    /** The first shown event that starts at the hour of the day after today and matches. */
    public static WeekViewEvent tomorrowAt(CustomWeekView view, int hour, Predicate<WeekViewEvent> which) {
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        for (WeekViewEvent event : events(view)) {
            Calendar start = event.getStartTime();
            // Only the day of the year, the hour and a zero minute are compared, so an event at
            // 9:30 does not count as one at 9.
            if (start.get(Calendar.DAY_OF_YEAR) == tomorrow.get(Calendar.DAY_OF_YEAR) && start.get(Calendar.HOUR_OF_DAY) == hour
                    && start.get(Calendar.MINUTE) == 0 && which.test(event)) {
                return event;
            }
        }
        // Null when no shown event matches.
        return null;
    }

    /** Drags the hours until the event is in sight, then taps it. */
    public static void tap(CustomWeekView view, WeekViewEvent event, boolean onIcon) {
        RectF rect = rectOf(view, event);
        float x = view.getWidth() / 2f;
        float middle = view.getHeaderHeight() + (view.getHeight() - view.getHeaderHeight()) / 2f;
        // A drag shorter than the touch slop would be a tap in the middle of the view.
        if (Math.abs(rect.centerY() - middle) > ViewConfiguration.get(view.getContext()).getScaledTouchSlop()) {
            touch(view, MotionEvent.ACTION_DOWN, x, middle);
            // The finger moves against the gap, so the event's centre ends near the middle of the
            // hours. For example, with height 1000 and header 100 the middle is 550, and an event
            // centred at 900 is dragged from 550 up to 200.
            touch(view, MotionEvent.ACTION_MOVE, x, middle - (rect.centerY() - middle));
            touch(view, MotionEvent.ACTION_UP, x, middle - (rect.centerY() - middle));
        }
        // The drag has scrolled the view, so the rectangle is read again; the one read before
        // shows where the event was.
        rect = rectOf(view, event);
        // On the icon, the touch lands two pixels in from the top-right corner so it stays inside
        // the rectangle.
        x = onIcon ? rect.right - 2 : rect.centerX();
        float y = onIcon ? rect.top + 2 : rect.centerY();
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // Runs what the tap posted before the caller looks at the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static RectF rectOf(CustomWeekView view, WeekViewEvent event) {
        for (CustomWeekView.EventRect rect : view.getEventRects()) {
            // Events are compared by identity, so the event must be the very object the view
            // holds, such as one from events or tomorrowAt.
            if (rect.event == event) {
                return rect.rect;
            }
        }
        throw new AssertionError("the event is not shown");
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, so the view must not keep it.
        event.recycle();
    }

    public static Predicate<View> text(String text) {
        return v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text);
    }

    /** Taps the button with the label in the newest showing dialog that has one, and lets the main looper run on. */
    public static void tapDialogButton(String label) {
        Dialog dialog = AppTestBase.dialogWith(label);
        if (dialog == null) {
            throw new AssertionError("no dialog shows " + label);
        }
        // Only a Button with exactly this label is clicked; a TextView showing the same text, such
        // as the dialog's message, is passed over.
        AppTestBase.find(dialog.getWindow().getDecorView(), v -> v instanceof Button && text(label).test(v)).performClick();
        // Runs what the click posted, including messages delayed up to 300 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
