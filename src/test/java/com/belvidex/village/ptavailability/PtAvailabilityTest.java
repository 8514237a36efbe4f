/*
 * Drives the trainer availability calendar against the server. openTomorrow logs in, opens the
 * grid entry, waits for the member's trainer and moves the CustomWeekView to the next day, so
 * every test depends on it running first. Tests then find events with tomorrowAt by hour and a
 * predicate over the event's reservation: free matches state 0 with a given length, and ownPending
 * matches state -2. request reads a row of the server's ptSuggestions table, and tomorrow builds
 * the date-time text that table stores. The tests cover slots by trainer and task, asking for a
 * session, cancelling it, changing its length and a refusal for a taken time.
 */
package com.belvidex.village.ptavailability;

import static com.alamkanak.weekview.WeekViewTaps.events;
import static com.alamkanak.weekview.WeekViewTaps.tapDialogButton;
import static com.alamkanak.weekview.WeekViewTaps.text;
import static com.alamkanak.weekview.WeekViewTaps.tomorrowAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewTaps;
import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.Predicate;

/** A trainer's free slots by task, trainer and length; asking for a session; changing or cancelling the request. */
@Config(qualifiers = "h800dp")
public class PtAvailabilityTest extends AppTestBase {

    /**
     * Set by openTomorrow and read by every tomorrowAt lookup.
     */
    private CustomWeekView week;

    /**
     * shown returns null when no such view is shown, so this call then fails with a
     * NullPointerException rather than returning empty text.
     */
    private String shownText(int id) {
        return ((TextView) shown(id)).getText().toString();
    }

    /** Home, the grid's "Disponibilidade PT", then the next day. */
    private void openTomorrow() {
        // Kept as MainActivity so that tests can read string resources through main.
        main = (MainActivity) logIn();
        View entry = shown(text("Disponibilidade PT"));
        // The matched label has no click listener itself; climbing to the first ancestor that has
        // one reaches the grid cell that opens the screen.
        while (!entry.hasOnClickListeners())
            entry = (View) entry.getParent();
        entry.performClick();
        waitFor("the member's trainer", () -> shown(text("Rui Professor")) != null);
        week = (CustomWeekView) shown(R.id.weekView);
        // Lets today's replies finish before the day changes, so tomorrow's events are the ones
        // the waits below see.
        waitForReplies();
        shown(R.id.nextButton).performClick();
        // Any event at 9 o'clock means tomorrow's slots have arrived; the predicate accepts every
        // event.
        waitFor("tomorrow's slots", () -> tomorrowAt(week, 9, e -> true) != null);
        waitForReplies();
    }

    /**
     * Free slots of different lengths can share an hour (60 and 30 minutes at 9), so the length is
     * part of the match.
     */
    private static Predicate<WeekViewEvent> free(int minutes) {
        return e -> e.getReservation().state == 0 && e.getReservation().duration == minutes;
    }

    private static Predicate<WeekViewEvent> ownPending() {
        return e -> e.getReservation().state == -2;
    }

    /**
     * The date comes from Calendar.getInstance in the default time zone, in the "yyyy-MM-dd"
     * pattern, followed by the given time text.
     */
    private static String tomorrow(String hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + hour;
    }

    /**
     * Returns null when no row has the id; the refusal test relies on this to show that no request
     * 4 was stored.
     */
    private JSONObject request(int id) throws Exception {
        JSONArray rows = server.table("ptSuggestions");
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).getInt("id") == id)
                return rows.getJSONObject(i);
        return null;
    }

    @Test
    public void freeSlotsByTaskTrainerAndLength() {
        openTomorrow();
        assertEquals("60'", tomorrowAt(week, 9, free(60)).getName());
        assertNotNull(tomorrowAt(week, 9, free(30)));
        assertNull("an accepted session takes its time", tomorrowAt(week, 10, e -> e.getReservation().state == 0));
        // At 11 o'clock the slot's name is "1" rather than "60'", which is the count of the other
        // member's waiting request.
        assertEquals("another member's request is counted", "1", tomorrowAt(week, 11, free(60)).getName());
        assertNotNull(tomorrowAt(week, 16, ownPending()));

        shown(R.id.textViewProfChoosen).performClick();
        waitFor("the trainers", () -> shown(text("Sofia Treinadora")) != null);
        shown(text("Sofia Treinadora")).performClick();
        idleFor(300);
        waitFor("the other trainer's slots", () -> tomorrowAt(week, 7, free(60)) != null);
        assertEquals("Sofia Treinadora", shownText(R.id.textViewProfChoosen));
        // The other trainer has no free hour at 15, which the member's trainer does have.
        assertNull(tomorrowAt(week, 15, free(60)));
        waitForReplies();

        ((View) shown(text("Avaliação Física")).getParent()).performClick();
        waitFor("the evaluation's slots", () -> tomorrowAt(week, 14, free(45)) != null);
        assertEquals("Rui Professor", shownText(R.id.textViewProfChoosen));
        assertTrue(events(week).stream().noneMatch(free(60)));
    }

    @Test
    public void askingForASessionInAFreeSlot() throws Exception {
        openTomorrow();
        WeekViewTaps.tap(week, tomorrowAt(week, 11, free(60)), false);
        waitFor("the request screen", () -> shown(R.id.buttonReserve) != null);
        assertEquals("11:00", shownText(R.id.textViewTime));
        assertEquals("12:00", shownText(R.id.textViewTime2));
        // The waiting-clients line is the pt_pre_reserves_4 text with 1 filled in, the other
        // member's request at 11 o'clock.
        assertEquals(String.format(main.getString(R.string.pt_pre_reserves_4), 1), shownText(R.id.textViewClientesEmEspera));
        shown(R.id.buttonReserve).performClick();
        waitFor("the reply", () -> dialogWith("Pedido de sessão") != null);
        tapDialogButton(main.getString(R.string.settings_fragment_4));

        JSONObject asked = request(4);
        assertEquals(tomorrow("11:00:00"), asked.getString("dataInicio"));
        assertEquals(60, asked.getInt("duracao"));
        // Stored as state 2, the new request then shows on the calendar as -2 through ownPending.
        assertEquals(2, asked.getInt("state"));
        assertEquals(11, asked.getInt("fk_numFuncionario"));
        waitFor("the request on the calendar", () -> tomorrowAt(week, 11, ownPending()) != null);
    }

    @Test
    public void cancellingAPendingRequest() throws Exception {
        openTomorrow();
        WeekViewTaps.tap(week, tomorrowAt(week, 16, ownPending()), false);
        waitFor("the request screen", () -> shown(R.id.buttonCancelReserve) != null);
        shown(R.id.buttonCancelReserve).performClick();
        tapDialogButton(main.getString(R.string.delete_sugestion_label));
        waitFor("the reply", () -> dialogWith("O pedido foi cancelado.") != null);
        // Cancelling sets row 3 to state 4 rather than removing it; the hour then shows a
        // 30-minute free slot again.
        assertEquals(4, request(3).getInt("state"));
        tapDialogButton(main.getString(R.string.settings_fragment_4));
        waitFor("the calendar without it", () -> tomorrowAt(week, 16, free(30)) != null);
        assertNull(tomorrowAt(week, 16, ownPending()));
    }

    @Test
    public void changingTheLengthOfAPendingRequest() throws Exception {
        openTomorrow();
        WeekViewTaps.tap(week, tomorrowAt(week, 16, ownPending()), false);
        waitFor("the request screen", () -> shown(R.id.buttonCancelReserve) != null);
        // The change-period control hides the cancel button and brings up the edit button.
        shown(R.id.imageViewChangePeriod).performClick();
        assertNull(shown(R.id.buttonCancelReserve));
        shown(R.id.buttonEditReserve).performClick();
        waitFor("the reply", () -> dialogWith("O pedido foi alterado.") != null);
        // The pending request grows from 30 to 60 minutes and keeps state 2.
        assertEquals(60, request(3).getInt("duracao"));
        assertEquals(2, request(3).getInt("state"));
    }

    @Test
    public void aTimeTakenByAnAcceptedSessionIsRefused() throws Exception {
        openTomorrow();
        WeekViewTaps.tap(week, tomorrowAt(week, 9, free(60)), false);
        waitFor("the request screen", () -> shown(R.id.buttonReserve) != null);
        shown(R.id.relativeLayoutTime).performClick();
        View picker = dialogView(main.getString(R.string.time_picker_set));
        ((android.widget.TimePicker) find(picker, v -> v instanceof android.widget.TimePicker)).setHour(10);
        tapDialogButton(main.getString(R.string.time_picker_set));
        assertEquals("10:00", shownText(R.id.textViewTime));
        shown(R.id.buttonReserve).performClick();
        waitFor("the refusal", () -> dialogWith("Esse horário já está ocupado.") != null);
        assertNull(request(4));
    }
}
