/*
 * Walks the trainer packages opened from the home grid: the periods list with its two
 * reservation-type tabs and its filters, one period's payments, and confirming a session on a
 * chosen day and time. openServices and openCurrentPeriod chain, the second opening the period
 * that starts 30 days before today. The filter helper drives the shared filters screen. After each
 * action, the tests check the visible texts and the server's ptSessions table through
 * sessionsOfPayment.
 */
package com.belvidex.village.extraservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.filters.VirtualGymFiltersFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/** The trainer packages ("Personal Training" on the home grid), their sessions, and confirming one. */
public class TrainerServicesTest extends AppTestBase {

    /**
     * The day-month-year form the lists show; every expected date string is built with it.
     */
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * Taken once per test instance, so every date expected within one test is an offset of the
     * same day.
     */
    private final LocalDate today = LocalDate.now();

    private View openServices() {
        openFromHome("Personal Training");
        View services = screen(VirtualGymPTInfoActivity.class);
        // Both the package name and a state label must be visible, which means the periods have
        // arrived and been drawn, not just the screen opened.
        waitFor("the periods", () -> shows(services, "Treino personalizado") && shows(services, "Active"));
        return services;
    }

    private View openCurrentPeriod() {
        View services = openServices();
        // The current period is found by its start date, 30 days ago; the test then waits on its
        // payments screen.
        tap(services, today.minusDays(30).format(SHOWN));
        View period = screen(VirtualGymPeriodDetailsActivity.class);
        waitFor("the payments", () -> shows(period, "Not booked"));
        return period;
    }

    private JSONArray sessionsOfPayment(int payment) throws Exception {
        JSONArray found = new JSONArray();
        // A linear scan over the whole table. optString compares ids as text, so numeric and
        // string ids both match, and a row lacking the key gives an empty string that matches no
        // payment.
        JSONArray sessions = server.table("ptSessions");
        for (int i = 0; i < sessions.length(); i++)
            if (sessions.getJSONObject(i).optString("fk_idPagamentoSessoes").equals(String.valueOf(payment)))
                found.put(sessions.getJSONObject(i));
        return found;
    }

    // ---- the jobs ----

    @Test
    public void periodsByReservationTypeAndState() {
        View services = openServices();
        List<String> first = texts(services);
        // The first tab lists single-session packages: an active period running from 30 days ago
        // to 60 days ahead and an inactive one starting 200 days ago; the Pilates package must not
        // appear here.
        assertTrue(first.containsAll(List.of("Single sessions", "1", today.minusDays(30).format(SHOWN),
                today.plusDays(60).format(SHOWN), "Active", "01", "03", today.minusDays(200).format(SHOWN), "Inactive")));
        assertFalse(first.contains("Pilates Reformer"));

        ((ViewGroup) services.findViewById(R.id.linearLayoutOptions)).getChildAt(1).performClick();
        List<String> second = texts(services);
        assertTrue(second.containsAll(List.of("Pilates Reformer", "Booked sessions", "1", "8", today.minusDays(10).format(SHOWN))));
        assertFalse(second.contains(today.minusDays(200).format(SHOWN)));

        ((ViewGroup) services.findViewById(R.id.linearLayoutOptions)).getChildAt(0).performClick();
        // Back on the first tab, a date filter keeps the active period and hides the inactive one.
        filter(services, "Last 7 days");
        assertTrue("the periods of this month", texts(services).contains("Active"));
        assertFalse(texts(services).contains("Inactive"));
        // The choices are tapped in the order given, so Clear resets the earlier date choice
        // before the state filter is picked; the filter-active marker then stays visible.
        filter(services, "Clear", "Inativos");
        assertTrue(texts(services).contains("Inactive"));
        assertFalse(texts(services).contains("Active"));
        assertEquals(View.VISIBLE, services.findViewById(R.id.imageViewFilterAtive).getVisibility());
    }

    private void filter(View list, String... choices) {
        list.findViewById(R.id.imageViewFilter).performClick();
        View filters = screen(VirtualGymFiltersFragment.class);
        for (String choice : choices)
            tap(filters, choice);
        filters.findViewById(R.id.buttonApply).performClick();
        // The filters screen is considered closed only once it is no longer shown, so later reads
        // see the refreshed list.
        waitFor("the list again", () -> shown(VirtualGymFiltersFragment.class) == null);
    }

    @Test
    public void aPeriodsSessionPayments() {
        View period = openCurrentPeriod();
        List<String> payments = texts(period);
        // One period's payments show its dates, a booked session with time, trainer, staff booking
        // and durations, plus an unbooked one offering confirmation and an inactive one.
        assertTrue(payments.containsAll(List.of(today.minusDays(30).format(SHOWN), today.plusDays(60).format(SHOWN),
                "Booked", today.minusDays(3).format(SHOWN) + " 10:00", "Trainer:", "Rui Professor", "Booked by staff",
                "60'", "30'", "Not booked", "Confirm session", "Inactive", today.minusDays(2).format(SHOWN) + " 00:00")));
    }

    @Test
    public void confirmASessionAttended() throws Exception {
        View period = openCurrentPeriod();
        tap(period, "Confirm session");
        View confirm = screen(VirtualGymConfirmSession.class);
        tap(confirm.findViewById(R.id.calendar), today);
        ((EditText) confirm.findViewById(R.id.textViewHora)).setText("9");
        ((EditText) confirm.findViewById(R.id.textViewMinute)).setText("30");
        confirm.findViewById(R.id.buttonApply).performClick();

        String at = today.format(SHOWN) + " 09:30";
        waitFor("the server's answer", () -> dialogWith("A sessão de " + at + " ficou registada.") != null);
        // The new session belongs to payment 2, the payment whose row offered Confirm session, and
        // it is stored with today's ISO date, the padded time, a 60-minute duration and staff
        // number 10.
        JSONObject session = sessionsOfPayment(2).getJSONObject(0);
        assertEquals(today.toString(), session.getString("data"));
        assertEquals("09:30", session.getString("hora"));
        assertEquals(60, session.getInt("duracao"));
        assertEquals(10, session.getInt("fk_numFuncionario"));
        waitFor("the payments again", () -> shows(period, at));
        // After the refresh, the payments list shows the confirmed session with its new time and
        // the person who registered it.
        assertTrue(texts(period).contains("Carla Gestora"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void expiredTokenIsRenewedAndTheServicesLoadAgain() throws Exception {
        main = logIn();
        server.expireTokens();
        tap(main.getWindow().getDecorView(), "Personal Training");
        View services = screen(VirtualGymPTInfoActivity.class);
        waitFor("the periods", () -> shows(services, "Active"));
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
        // Two payment-data calls: the first is refused with the expired token, and the second is
        // sent after generateTokenByClient.
        assertEquals(2, server.calls().stream().filter(c -> c.endsWith("getClientPaymentsDataMobile")).count());
    }

    @Test
    public void paymentsFilterByStateKeepsTheBookedOnes() {
        View period = openCurrentPeriod();
        // The state filter leaves only booked payments; unbooked and inactive rows are removed.
        filter(period, "Reservadas");
        List<String> booked = texts(period);
        assertTrue(booked.contains("Booked"));
        assertFalse(booked.contains("Not booked"));
        assertFalse(booked.contains("Inactive"));
    }

    @Test
    public void anInactivatedSessionCannotBeConfirmed() throws Exception {
        View period = openCurrentPeriod();
        View inactive = period.findViewById(R.id.listViewPayments);
        // Row 3 is the fourth payment, the inactive one; its confirmation is opened without
        // choosing a date.
        tap(((ViewGroup) inactive).getChildAt(3), "Confirm session");
        View confirm = screen(VirtualGymConfirmSession.class);
        confirm.findViewById(R.id.buttonApply).performClick();
        waitFor("the refusal", () -> dialogWith("Esta sessão já foi usada ou foi inativada.") != null);
        // The refusal stores nothing for payment 4, and the confirm screen stays open instead of
        // closing.
        assertEquals(0, sessionsOfPayment(4).length());
        assertTrue(shown(VirtualGymConfirmSession.class) != null);
    }
}
