package com.belvidex.village.schedule;

import static org.junit.Assert.assertNotNull;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.azurechen.fcalendar.data.Day;
import com.belvidex.village.AppTestBase;

import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Drives the agenda and the trainer-service screens as a user would: taps on texts, days and dialogs. */
public abstract class ScreenDriver extends AppTestBase {

    /** Opens a home-grid entry of the menu. */
    protected void openMenu(String title) {
        main = logIn();
        tap(main.getWindow().getDecorView(), title);
    }

    private static View find(View root, Object wanted) {
        if (root.getVisibility() != View.VISIBLE)
            return null;
        if (wanted instanceof String ? root instanceof TextView && wanted.equals(((TextView) root).getText().toString())
                : root.getTag() instanceof Day && dayOf((Day) root.getTag()).equals(wanted))
            return root;
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), wanted);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static LocalDate dayOf(Day day) {
        return LocalDate.of(day.getYear(), day.getMonth() + 1, day.getDay());
    }

    /** Taps the view showing this text or day (or the row around it that takes the tap). */
    protected void tap(View root, Object what) {
        frame();
        View v = find(root, what);
        assertNotNull("nothing shows " + what, v);
        while (!v.hasOnClickListeners()) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                frame();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        frame();
    }

    protected void swipe(View view, int fromX, int toX, int y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, y, 0));
        frame();
    }

    protected Dialog dialogWith(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null)
                return d;
        return null;
    }

    protected void tapInDialog(String text) {
        waitFor("a dialog with " + text, () -> dialogWith(text) != null);
        find(dialogWith(text).getWindow().getDecorView(), text).performClick();
        frame();
    }

    protected void goBack() {
        main.findViewById(com.belvidex.village.R.id.imageViewGoBack).performClick();
        frame();
    }
}
