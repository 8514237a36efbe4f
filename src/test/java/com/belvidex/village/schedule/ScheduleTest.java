/*
 * Drives the member's agenda against the server. openAgenda opens it from the home grid and waits
 * for today's club entrance, and selectDay opens the calendar and swipes month by month to the
 * wanted day. openAppointment combines both with a tap on an entry, while row and count read the
 * server's tables and its call log. The tests check the day and list views, filters, reloading
 * after the list, a class booked from the timetable, deleting a space reservation, answering and
 * messaging about an appointment, token renewal, closed appointments and empty messages. Many of
 * them count how often a text appears to show that reloads add no duplicates.
 */
package com.belvidex.village.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.azurechen.fcalendar.widget.FlexibleCalendar;
import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.onlinereservations.VirtualGroupClassesDetailsFragment;
import com.belvidex.village.onlinereservations.VirtualGymOnlineReservActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** The agenda ("Agenda" on the home grid), an appointment, its answer and its messages. */
public class ScheduleTest extends AppTestBase {

    /**
     * The call-log entry for each agenda load; comparing count(LOAD) before and after an action
     * shows whether the agenda reloaded.
     */
    private static final String LOAD = "apiTasks.php?method=getAllAppointmentsByClientByPageOrDate";
    /**
     * Fixed when the test object is built; each test names days relative to it, such as the
     * evaluation two days on.
     */
    private final LocalDate today = LocalDate.now();

    private View openAgenda() {
        openFromHome("Agenda");
        View agenda = screen(VirtualGymScheduleFragment.class);
        waitFor("today's entries", () -> shows(agenda, "Entrada no clube"));
        return agenda;
    }

    /** Selects a day on the calendar, swiping across the screen's title to its month first. */
    private void selectDay(View agenda, LocalDate day) {
        FlexibleCalendar calendar = agenda.findViewById(R.id.calendar);
        agenda.findViewById(R.id.imageViewCalendar).performClick();
        // Both sides are months counted as year*12 plus a month index, and FlexibleCalendar's
        // getMonth counts from 0, hence the -1 on getMonthValue. For example, a calendar on month
        // index 10 of year Y gives Y*12+10, and a December target in Y gives Y*12+11, so forward
        // is true.
        while (calendar.getYear() * 12 + calendar.getMonth() != day.getYear() * 12 + day.getMonthValue() - 1) {
            boolean forward = calendar.getYear() * 12 + calendar.getMonth() < day.getYear() * 12 + day.getMonthValue() - 1;
            // A swipe from x 700 to 100 moves one month forward; the reverse moves one month back.
            swipe(agenda, forward ? 700 : 100, forward ? 100 : 700, 20);
            // Each new month starts a load, and the loop compares months again only after
            // isLoadingMoreItems is false, so no swipe lands mid-load.
            waitFor("the month's entries", () -> !shown(VirtualGymScheduleFragment.class).isLoadingMoreItems);
        }
        tap(calendar, day);
    }

    /**
     * Counts only exact matches, so calls to other methods of the same script are not counted.
     */
    private long count(String call) {
        return server.calls().stream().filter(call::equals).count();
    }

    private View openAppointment(LocalDate day, String label) {
        View agenda = openAgenda();
        selectDay(agenda, day);
        tap(agenda, label);
        View detail = screen(VirtualGymScheduleDetailFragment.class);
        waitFor("the appointment", () -> shows(detail, label));
        return detail;
    }

    /**
     * Compares by toString, so a number field matches a string value such as 1001 against "1001".
     * JSONObject.get throws when a row lacks the field, and the method returns null when no row
     * matches.
     */
    private JSONObject row(String table, String field, Object value) throws Exception {
        JSONArray rows = server.table(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).get(field).toString().equals(value.toString()))
                return rows.getJSONObject(i);
        return null;
    }

    /**
     * Formats the day in the default locale as a two-digit day and the full month name, matching
     * the list's day headers.
     */
    private static String header(LocalDate day) {
        return day.format(DateTimeFormatter.ofPattern("dd MMMM", Locale.getDefault()));
    }

    // ---- the jobs ----

    @Test
    public void agendaByDayByListAndAnEntryOpened() {
        View agenda = openAgenda();
        assertTrue(texts(agenda).containsAll(List.of("Entrada no clube", "Village Lisboa", "07:05",
                "Pilates", "Rui Professor", "Estúdio 1", "23:00", "60'")));
        // The physical evaluation is two days on, so today's view does not show it.
        assertFalse(texts(agenda).contains("Avaliação física"));

        selectDay(agenda, today.plusDays(2));
        assertTrue(texts(agenda).containsAll(List.of("Avaliação física", "Rui Professor", "Aguarda resposta", "10:00", "45'")));
        assertFalse(texts(agenda).contains("Pilates"));

        agenda.findViewById(R.id.imageViewList).performClick();
        waitFor("the list", () -> shows(agenda, "Consulta de nutrição"));
        List<String> list = texts(agenda);
        assertTrue(list.containsAll(List.of("Sessão de PT", "Estúdio de Treino", "Yoga", "Plan A", "50'", "Plan B",
                "Pedido de sessão de PT", "Pendente", "Revisão do plano de treino", header(today.minusDays(6)),
                header(today.plusDays(1)))));
        // The list runs by date: the nutrition visit six days back comes before the evaluation two
        // days on.
        assertTrue("entries by date", list.indexOf("Consulta de nutrição") < list.indexOf("Avaliação física"));

        tap(agenda, "Avaliação física");
        View detail = screen(VirtualGymScheduleDetailFragment.class);
        waitFor("the thread", () -> shows(detail, "Olá Ana, traga roupa confortável para a avaliação."));
        // The detail shows the ISO date and a time with seconds, and offers both answers while the
        // appointment is still open.
        assertTrue(texts(detail).containsAll(List.of("Avaliação física", "Rui Professor", today.plusDays(2).toString(),
                "10:00:00", "Confirm presence", "Can't attend")));
    }

    @Test
    public void filtersHideACategoryAndAnOptionAndEachEntryShowsOnce() throws Exception {
        View agenda = openAgenda();
        agenda.findViewById(R.id.imageViewFilter).performClick();
        View filters = screen(VirtualGymFiltersFragment.class);
        assertTrue(texts(filters).containsAll(List.of("Marcações", "Aguarda resposta", "Aulas de grupo", "Pilates", "Yoga",
                "Treinos", "Plan B", "Entradas no clube", "Entrada no clube")));
        tap(filters, "Entradas no clube");
        tap(filters, "Yoga");
        // Taken before Apply, so the wait below needs a load made after the filter changed.
        long loads = count(LOAD);
        filters.findViewById(R.id.buttonApply).performClick();

        waitFor("the agenda again", () -> count(LOAD) > loads && shows(agenda, "Pilates"));
        Thread.sleep(300); // a second load, if one was asked for, answers by now
        List<String> day = texts(agenda);
        assertFalse(day.contains("Entrada no clube"));
        // Pilates appearing once shows that the reload did not add today's entries a second time.
        assertEquals("each entry once", 1, Collections.frequency(day, "Pilates"));
        assertEquals(View.VISIBLE, agenda.findViewById(R.id.imageViewFilterAtive).getVisibility());

        selectDay(agenda, today.plusDays(2));
        List<String> later = texts(agenda);
        assertEquals("each entry once", 1, Collections.frequency(later, "Avaliação física"));
        // The hidden Yoga option also stays hidden on a later day, while the evaluation shows
        // once.
        assertFalse(later.contains("Yoga"));
    }

    /** Coming back to the list reloads it; the calendar's months keep their entries, each once. */
    @Test
    public void theListReloadedLeavesTheCalendarsMonths() throws Exception {
        // Adds an entrance next month (id 3) before the agenda opens, so the month swiped to has
        // an entry of its own to count later.
        LocalDate nextMonth = today.plusMonths(1);
        server.insert("scheduleEntrances", new JSONObject().put("id", 3).put("fk_numSocio", "1001")
                .put("fk_idGinasio", 2).put("data", nextMonth.toString()).put("hora", "08:00"));
        View agenda = openAgenda();
        selectDay(agenda, nextMonth);
        selectDay(agenda, today);
        agenda.findViewById(R.id.imageViewList).performClick();
        waitFor("the list", () -> shows(agenda, "Consulta de nutrição"));
        tap(agenda, "Avaliação física");
        screen(VirtualGymScheduleDetailFragment.class);
        // Coming back from the detail reloads the list; the wait requires the agenda in front and
        // done loading.
        goBack();
        waitFor("the list again", () -> shown(VirtualGymScheduleFragment.class) != null
                && !shown(VirtualGymScheduleFragment.class).isLoadingMoreItems);

        selectDay(agenda, today);
        assertEquals("today's class once", 1, Collections.frequency(texts(agenda), "Pilates"));
        // The entrance inserted above shows once, so the list's reload did not add the months
        // visited before it a second time.
        selectDay(agenda, nextMonth);
        assertEquals("next month's entrance once", 1, Collections.frequency(texts(agenda), "Entrada no clube"));
    }

    /** A class booked from the timetable is in the agenda, as the timetable has it, and opens there. */
    @Test
    public void aClassBookedFromTheTimetableShowsInTheAgendaAndOpens() {
        View agenda = openAgenda();
        // The bottom tab leads to the class timetable; the booking is made there, one day on.
        tab(main, "Mapa de Aulas").performClick();
        View classes = screen(VirtualGymOnlineReservActivity.class);
        waitFor("today's classes", () -> shows(classes, "Pilates"));
        classes.findViewById(R.id.nextButton).performClick();
        waitFor("tomorrow's classes", () -> shows(classes, "Yoga"));
        tap(classes, "Pre-book");
        // "Remove Pre-booking" replacing "Pre-book" shows that the server accepted the booking.
        waitFor("the booking", () -> shows(classes, "Remove Pre-booking"));

        tab(main, "Home").performClick();
        waitFor("the agenda again", () -> shown(VirtualGymScheduleFragment.class) != null
                && !shown(VirtualGymScheduleFragment.class).isLoadingMoreItems);
        waitForReplies();
        // The class appears on tomorrow's agenda with the instructor, studio, start time and
        // length that the timetable has.
        selectDay(agenda, today.plusDays(1));
        assertTrue(texts(agenda).containsAll(List.of("Yoga", "Tiago Instrutor", "Estúdio 2", "09:00", "60'")));

        tap(agenda, "Yoga");
        View details = screen(VirtualGroupClassesDetailsFragment.class);
        waitFor("the class", () -> shows(details, "Yoga"));
        assertTrue(texts(details).containsAll(List.of("09:00 - 10:00", "Estúdio 2", "Tiago Instrutor", "200 kcal",
                "Posturas e respiração para ganhar flexibilidade e calma.")));
        assertEquals("1", ((TextView) details.findViewById(R.id.textViewOnline1)).getText().toString());
    }

    /** A space reservation opened from the agenda is titled by its type, its Delete removes it, and the agenda loads once. */
    @Test
    public void aSpaceReservationOpenedFromTheAgendaIsDeleted() throws Exception {
        View agenda = openAgenda();
        selectDay(agenda, today.plusDays(2));
        tap(agenda, "Estúdio de Treino");
        // The reservation's screen is found by its Remove button in the activity rather than by a
        // fragment class.
        waitFor("the reservation", () -> main.findViewById(R.id.buttonRemove) != null);
        main.findViewById(R.id.buttonRemove).performClick();
        frame();
        // The confirm dialog's title is the reservation's type followed by "booking".
        assertTrue(dialogWith("Estúdio de Treino booking") != null);
        tapInDialog("Delete");
        waitFor("the cancellation", () -> dialogWith("A reserva foi cancelada.") != null);
        // Row 5 is removed from the server's roomReservations table rather than marked.
        assertEquals(null, row("roomReservations", "id", 5));
        waitFor("the agenda again", () -> shown(VirtualGymScheduleFragment.class) != null
                && !shown(VirtualGymScheduleFragment.class).isLoadingMoreItems);
        waitForReplies();
        List<String> day = texts(agenda);
        assertFalse(day.contains("Estúdio de Treino"));
        // After the reload, the day's other entries each show once.
        assertEquals("each entry once", 1, Collections.frequency(day, "Avaliação física"));
        assertEquals("each entry once", 1, Collections.frequency(day, "Yoga"));
    }

    @Test
    public void confirmAnAppointmentThenChangeTheAnswer() throws Exception {
        View detail = openAppointment(today.plusDays(2), "Avaliação física");
        tap(detail, "Confirm presence");
        tapInDialog("Send");
        waitFor("the answer", () -> shows(detail, "Presence confirmed"));
        // Confirming stores idStatusConfirmacao 1 on task 1, and "Can't attend" below stores 2.
        assertEquals(1, row("scheduleTasks", "idTarefas", 1).getInt("idStatusConfirmacao"));
        // The thread then gains an automatic message and a thank-you reply.
        waitFor("the automatic message", () -> shows(detail, "The client confirmed their presence."));
        assertTrue(texts(detail).contains("Thank you for your answer."));

        detail.findViewById(R.id.imageViewChange).performClick();
        tapInDialog("Can't attend");
        waitFor("the new answer", () -> shows(detail, "Not attending"));
        assertEquals(2, row("scheduleTasks", "idTarefas", 1).getInt("idStatusConfirmacao"));

        goBack();
        View agenda = screen(VirtualGymScheduleFragment.class);
        // The agenda shows the latest answer as the entry's status.
        waitFor("the agenda again", () -> shows(agenda, "Not attending"));
    }

    @Test
    public void sendAMessageAboutAnAppointment() throws Exception {
        View detail = openAppointment(today.plusDays(2), "Avaliação física");
        // Message 9001 of the thread has statusLeitura 1 once the detail is open.
        assertEquals(1, row("scheduleTaskMessages", "id_funcionarios_mensagens", 9001).getInt("statusLeitura"));
        EditText text = detail.findViewById(R.id.editTextMensagem);
        text.setText("Posso levar a minha garrafa?");
        detail.findViewById(R.id.imageViewSend).performClick();

        // The wait needs both the input field cleared and the message in the thread.
        waitFor("my message in the thread", () -> text.length() == 0 && shows(detail, "Posso levar a minha garrafa?"));
        JSONObject sent = row("scheduleTaskMessages", "mensagem", "Posso levar a minha garrafa?");
        assertEquals(11, sent.getInt("numFuncionarioDestino"));
        assertEquals("1001", sent.getString("numSocioRemetente"));
        // The sent row goes to employee 11, comes from member 1001 and belongs to subject 9001,
        // the thread that was opened.
        assertEquals(9001, sent.getInt("fk_idFuncionarioMensagensAssunto"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void expiredTokenIsRenewedAndTheAgendaLoadsAgain() throws Exception {
        main = logIn();
        // Tokens expire after login and before the agenda's first load.
        server.expireTokens();
        tap(main.getWindow().getDecorView(), "Agenda");
        View agenda = screen(VirtualGymScheduleFragment.class);
        waitFor("today's entries", () -> shows(agenda, "Pilates"));
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
        // The first load fails on the expired token, and after generateTokenByClient it is sent
        // once more, so LOAD is counted exactly twice.
        assertEquals(2, count(LOAD));
    }

    @Test
    public void cancelledAndPastAppointmentsCannotBeAnswered() {
        // The appointment three days on was cancelled by the gym, so its answer buttons are gone.
        View detail = openAppointment(today.plusDays(3), "Revisão do plano de treino");
        assertTrue(texts(detail).contains("This appointment was cancelled by the gym."));
        assertEquals(View.GONE, detail.findViewById(R.id.buttonYes).getVisibility());
        goBack();

        View agenda = screen(VirtualGymScheduleFragment.class);
        // The nutrition visit six days back is past, so it is closed and cannot be answered
        // either.
        selectDay(agenda, today.minusDays(6));
        tap(agenda, "Consulta de nutrição");
        View past = screen(VirtualGymScheduleDetailFragment.class);
        waitFor("the past appointment", () -> shows(past, "This appointment is closed."));
        assertEquals(View.GONE, past.findViewById(R.id.buttonNo).getVisibility());
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        View detail = openAppointment(today.plusDays(2), "Avaliação física");
        detail.findViewById(R.id.imageViewSend).performClick();
        assertEquals("Please write a message.", ShadowToast.getTextOfLatestToast());
        // The empty field stops the send before any call, so the server's log has no
        // sendNotificationToClientOrEmployee.
        assertFalse(server.calls().contains("apiUsers.php?method=sendNotificationToClientOrEmployee"));
    }
}
