package com.belvidex.village.notifications;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * What the messages tests share: the member logged in and on the inbox, the rows and texts of a
 * screen, swipes on rows. A tall screen, so that every row of a list is laid out.
 */
@Config(qualifiers = "w411dp-h1400dp")
public abstract class MessagesTestBase extends AppTestBase {

    /** Lets the screen lay itself out (frames run as the clock moves). */
    static void settle() {
        // Five steps of 50 ms, 250 ms of clock in all.
        for (int i = 0; i < 5; i++)
            idleFor(50);
    }

    /** The tall screen holds every row: laying it out is letting its frames run, once the replies are in. */
    @Override
    protected void frame() {
        // Replies first, so the rows they bring are there to be laid out.
        waitForRequests();
        settle();
    }

    /** The screen on show: the one tagged fragment that is not hidden. */
    <T extends Fragment> T current(Class<T> type) {
        // Hidden fragments stay in the manager's list, so only a tagged, shown one of the type
        // counts, and the first such wins.
        for (Fragment f : ((MainActivity) main).getSupportFragmentManager().getFragments())
            if (f.getTag() != null && !f.isHidden() && type.isInstance(f))
                return type.cast(f);
        // Fails the test instead of returning null.
        throw new AssertionError("not on screen: " + type.getSimpleName());
    }

    void tapTab(String title) {
        tab(main, title).performClick();
        settle();
    }

    /** The unread count on the Messages tab ("" when hidden). */
    String badge() {
        View tab = tab(main, MenuTitles.title_Notifications);
        TextView count = tab.findViewById(R.id.labelNumberOfNotifications);
        return count.isShown() ? count.getText().toString() : "";
    }

    /** Logs in, taps Messages in the bottom bar and waits for the inbox. */
    VirtualGymListNotificationsFragment openInbox() {
        main = (MainActivity) logIn();
        // The starting data must hold two unread messages for the member.
        assertEquals("2", badge());
        tapTab(MenuTitles.title_Notifications);
        VirtualGymListNotificationsFragment inbox = current(VirtualGymListNotificationsFragment.class);
        // Until the adapter is set the list has no rows to read.
        waitFor("the inbox", () -> list(inbox).getAdapter() != null);
        settle();
        return inbox;
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.listNotifications);
    }

    /** The visible texts of each row of a list. */
    static List<List<String>> rows(Fragment f) {
        RecyclerView list = list(f);
        List<List<String>> rows = new ArrayList<>();
        // Only children that are laid out are read, so rows below the bottom of the screen would
        // be missed; hence the tall screen.
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(visibleTexts(list.getChildAt(i)));
        return rows;
    }

    /** The second text of each row: the subject in the inbox. */
    static List<String> subjects(Fragment inbox) {
        List<String> out = new ArrayList<>();
        for (List<String> row : rows(inbox))
            out.add(row.get(2));
        return out;
    }

    /** Waits until the inbox lists these subjects, in this order. */
    static void waitForSubjects(Fragment inbox, String... expected) {
        // Settles inside the check, so each try reads a fresh layout.
        waitFor("the inbox to list " + Arrays.asList(expected), () -> {
            settle();
            return subjects(inbox).equals(Arrays.asList(expected));
        });
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void type(Fragment f, int id, String text) {
        ((EditText) f.getView().findViewById(id)).setText(text);
    }

    /** The newest message the server holds. */
    JSONObject lastMessage() throws JSONException {
        JSONArray all = server.table("messages");
        // Throws JSONException when the table is empty.
        return all.getJSONObject(all.length() - 1);
    }

    /** Swipes a row to the left as a finger would, so its buttons show (drawn as the screen draws). */
    static void swipeLeft(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float y = row.getTop() + row.getHeight() / 2f;
        // Touches at mid-height, from 5 px inside the row's right edge to x = 5 in the list.
        float from = row.getRight() - 5, to = 5;
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, from, y);
        // Ten moves 20 ms apart, each a tenth of the way: on a 1080 px row that is 107 px a step.
        // The up comes 20 ms after the last move.
        for (int i = 1; i <= 10; i++)
            touch(list, t + 20 * i, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y);
        // The row's buttons show as the list draws, so the list is drawn once before the finger
        // lifts.
        draw(list);
        touch(list, t + 220, MotionEvent.ACTION_UP, to, y);
        // Two settles: 500 ms of clock after the finger lifts.
        settle();
        settle();
    }

    /** Taps the n-th button uncovered by a swipe, counted from the right. */
    static void tapSwipeButton(RecyclerView list, int position, int n) {
        View row = list.getChildAt(position);
        // Buttons taken as 80 dp wide from the right edge: n = 0 taps 40 dp in, n = 1 taps 120 dp
        // in.
        float x = row.getRight() - LayoutUtilities.dp2px(list.getContext(), 40 + 80 * n);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(list, t, MotionEvent.ACTION_DOWN, x, y);
        touch(list, t + 50, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    static void touch(View v, long time, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(time, time, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Recycled once dispatched, so v must not keep the event.
        e.recycle();
    }

    static void draw(View v) {
        // createBitmap throws when the view has a zero width or height.
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    boolean unreadDot(Fragment inbox, int row) {
        // The row is a child index of the list, not an adapter position.
        return list(inbox).getChildAt(row).findViewById(R.id.textViewNumberOfMessages).isShown();
    }

    /** The message as the server now holds it. */
    JSONObject message(int id) {
        try {
            JSONArray all = server.table("messages");
            for (int i = 0; i < all.length(); i++)
                if (all.getJSONObject(i).getInt("id_funcionarios_mensagens") == id)
                    return all.getJSONObject(i);
        } catch (JSONException e) {
            // Turns the checked exception into a failure, so the lambdas passed to waitFor can
            // call this.
            throw new AssertionError(e);
        }
        throw new AssertionError("no message " + id);
    }
}
