/*
 * Exercises the space-booking calendar: a member's bookable blocks, their occupancy and the
 * member's own reservations in a week view, checked against the server's roomReservations table.
 * openTomorrow logs in, opens the space's tab and moves to the next day, leaving the week view in
 * the week field for the tests to tap through WeekViewTaps. A block's reservation state picks its
 * kind: the tests treat 1 as free, 2 as almost full, 3 as full and 0 as the member's own
 * reservation. openFreeBlockAndChoose opens a free block and steps its duration, and reservationAt
 * reads what the server stored for a start time.
 */
package com.belvidex.village.onlinereservations;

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

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewTaps;
import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.navigationdrawer.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.function.Predicate;

/** The blocks of a space by day and club, the live occupancy, booking a block and cancelling it. */
@Config(qualifiers = "h800dp")
public class GymReservationsTest extends AppTestBase {

    /**
     * Set by openTomorrow; every test starts with it.
     */
    private CustomWeekViewGymReservations week;

    /** Home, the bottom bar's "Mapa de Aulas", the space's tab, then the next day. */
    private void openTomorrow() {
        main = (MainActivity) logIn();
        tab(main, MenuTitles.title_Mapa_de_Aulas).performClick();
        waitFor("the space's tab", () -> shown(text("Estúdio de Treino")) != null);
        ((View) shown(text("Estúdio de Treino")).getParent()).performClick();
        waitFor("the week view", () -> shown(v -> v instanceof CustomWeekViewGymReservations) != null);
        week = (CustomWeekViewGymReservations) shown(v -> v instanceof CustomWeekViewGymReservations);
        // Today's blocks must be in before moving on, so the next-day tap acts on a loaded view.
        waitFor("today's blocks", () -> !events(week).isEmpty());
        shown(R.id.nextButton).performClick();
        // Any block at 9:00 tomorrow means the next day has loaded; the replies still pending are
        // then awaited.
        waitFor("tomorrow's blocks", () -> tomorrowAt(week, 9, e -> true) != null);
        waitForReplies();
    }

    private static Predicate<WeekViewEvent> state(int state) {
        return e -> e.getReservation().state == state;
    }

    private static String tomorrow(String hour) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 1);
        // yyyy-MM-dd, a space, then the hour: with "15:00:00" this gives tomorrow's date followed
        // by " 15:00:00", the form of data_reserva and dataFimReserva.
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " " + hour;
    }

    /** The member's reservation that starts then, as the server holds it, or null. */
    private JSONObject reservationAt(String start) throws Exception {
        JSONArray rows = server.table("roomReservations");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // optString lets rows without data_reserva be skipped rather than throw.
            if (row.getString("fk_numSocio").equals("1001") && row.optString("data_reserva").equals(start))
                return row;
        }
        return null;
    }

    /** The reservation screen of a free block: the period control cycles through the space's durations. */
    private void openFreeBlockAndChoose(int hour, int periodTaps) {
        WeekViewTaps.tap(week, tomorrowAt(week, hour, state(1)), false);
        waitFor("the reservation screen", () -> shown(R.id.buttonApply) != null);
        // Each tap moves to the next duration: from 15:00, one tap ends at 16:00 and two taps end
        // at 16:30 (90').
        for (int i = 0; i < periodTaps; i++)
            shown(R.id.imageViewChangePeriod).performClick();
    }

    @Test
    public void blocksOfADayByClubShowTheirOccupancyAndTheLiveOccupancy() {
        openTomorrow();
        // The 18:00 block is full with two reservations and the 10:00 block almost full with one.
        Reservation full = tomorrowAt(week, 18, e -> true).getReservation();
        assertEquals(3, full.state);
        assertEquals(2, full.nReservations);
        Reservation half = tomorrowAt(week, 10, e -> true).getReservation();
        assertEquals(2, half.state);
        assertEquals(1, half.nReservations);
        assertEquals(1, tomorrowAt(week, 9, e -> true).getReservation().state);
        assertEquals("60'", tomorrowAt(week, 12, state(0)).getName());
        // At 12:00 the member's own reservation stands in place of the free block.
        assertNull("the own reservation takes its block's place", tomorrowAt(week, 12, state(1)));
        List<String> texts = visibleTexts(main.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.containsAll(List.of("As minhas reservas", "Livre", "Quase cheio", "Cheio")));

        shown(R.id.imageViewCheckLiveLotation).performClick();
        waitFor("the live occupancy", () -> dialogWith("37 / 120") != null);
        // The occupancy dialog is closed by its button with the settings_fragment_4 text.
        tapDialogButton(main.getString(R.string.settings_fragment_4));

        shown(R.id.imageViewFilter).performClick();
        // Each filter step idles so the next panel is laid out before its view is looked up.
        idle();
        shown(R.id.textViewFilterSeeAll2).performClick();
        idle();
        shown(text("Village Porto")).performClick();
        idleFor(300);
        shown(R.id.buttonApply).performClick();
        waitFor("the other club's blocks", () -> tomorrowAt(week, 18, state(1)) != null);
        // In Porto the 18:00 block is free, with no reservations.
        assertEquals(0, tomorrowAt(week, 18, e -> true).getReservation().nReservations);
        assertNull("the member has no reservation there", tomorrowAt(week, 12, state(0)));
    }

    @Test
    public void bookingAFreeBlockForTheChosenLength() throws Exception {
        openTomorrow();
        openFreeBlockAndChoose(15, 2);
        assertEquals("90'", ((TextView) shown(R.id.editTextPeriod2)).getText().toString());
        assertEquals("16:30", ((TextView) shown(R.id.textViewDateFim)).getText().toString());
        shown(R.id.buttonApply).performClick();
        waitFor("the booking", () -> dialogWith("Estúdio de Treino") != null);

        // The stored end is 90 minutes after the 15:00 start, as the screen showed.
        JSONObject booked = reservationAt(tomorrow("15:00:00"));
        assertEquals(tomorrow("16:30:00"), booked.getString("dataFimReserva"));
        assertEquals(1, booked.getInt("modoReserva"));
        waitFor("the own reservation on the calendar", () -> tomorrowAt(week, 15, state(0)) != null);
        assertEquals("90'", tomorrowAt(week, 15, state(0)).getName());

        WeekViewTaps.tap(week, tomorrowAt(week, 15, state(0)), false);
        waitFor("the reservation's screen", () -> shown(R.id.buttonRemove) != null);
        assertEquals("90'", ((TextView) shown(R.id.editTextPeriod2)).getText().toString());
        assertEquals("16:30", ((TextView) shown(R.id.textViewDateFim)).getText().toString());
    }

    @Test
    public void cancellingAReservationFromItsIcon() throws Exception {
        openTomorrow();
        // The true flag is the variant used for cancelling from the block's icon.
        WeekViewTaps.tap(week, tomorrowAt(week, 12, state(0)), true);
        tapDialogButton(main.getString(R.string.remove_label));
        // reservationAt throws a checked exception, which the condition lambda must wrap.
        waitFor("the cancellation", () -> {
            try {
                return reservationAt(tomorrow("12:00:00")) == null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        waitFor("the block free again", () -> tomorrowAt(week, 12, state(1)) != null);
    }

    @Test
    public void aFullBlockCantBeTappedNorBookedThroughAnother() throws Exception {
        openTomorrow();
        WeekViewTaps.tap(week, tomorrowAt(week, 18, e -> true), false);
        // Tapping a full block opens no reservation screen.
        assertNull(shown(R.id.buttonApply));

        // 90 minutes from 17:00 runs into the full 18:00 block, so the server refuses it and the
        // screen stays open.
        openFreeBlockAndChoose(17, 2);
        shown(R.id.buttonApply).performClick();
        waitFor("the refusal", () -> dialogWith("O espaço está cheio das 18:00 às 19:00.") != null);
        assertNull(reservationAt(tomorrow("17:00:00")));
        assertNotNull("the screen stays open", shown(R.id.buttonApply));
    }

    @Test
    public void anExpiredTokenIsRenewedAndTheBookingSentAgain() throws Exception {
        openTomorrow();
        openFreeBlockAndChoose(15, 1);
        server.expireTokens();
        shown(R.id.buttonApply).performClick();
        waitFor("the booking", () -> dialogWith("Estúdio de Treino") != null);
        // One tap of the period control gives 60 minutes, so the retried booking ends at 16:00.
        assertEquals(tomorrow("16:00:00"), reservationAt(tomorrow("15:00:00")).getString("dataFimReserva"));
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
    }

    @Test
    public void aDefinitiveReservationIsRemovedFromItsScreen() throws Exception {
        openTomorrow();
        // A second next-day tap moves two days ahead, where the member's definitive reservation is
        // at 09:00.
        shown(R.id.nextButton).performClick();
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, 2);
        String start = new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()) + " 09:00:00";
        waitFor("the definitive reservation", () -> events(week).stream().anyMatch(e -> e.getReservation().definitive));
        WeekViewTaps.tap(week, events(week).stream().filter(e -> e.getReservation().definitive).findFirst().get(), false);
        waitFor("the reservation screen", () -> shown(R.id.buttonRemove) != null);
        // A definitive reservation's screen offers removal only.
        assertNull(shown(R.id.buttonApply));
        shown(R.id.buttonRemove).performClick();
        tapDialogButton(main.getString(R.string.reservation_fragment_7));
        waitFor("the cancellation", () -> dialogWith("A reserva foi cancelada.") != null);
        assertNull(reservationAt(start));
    }
}
