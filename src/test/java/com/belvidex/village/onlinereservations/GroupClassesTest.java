/*
 * Drives the group classes timetable through its screen and checks each outcome twice: in the rows
 * the list shows and in the tables of the test server. Each test logs in through openClasses,
 * moves through days with nextDay, and acts through the tap helpers, each of which ends in settle
 * so the reply is in and the list rebuilt before the next step. The server helpers (rows, booking,
 * loads) read bookings, waiting lists, favourites and call counts by slot id and member number.
 * The second group of tests covers the rules behind the first: the capacity limit and renewing an
 * expired token.
 */
package com.belvidex.village.onlinereservations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The group classes timetable ("Mapa de Aulas"), its bookings, waiting lists, favourites and details. */
@Config(qualifiers = "w400dp-h1600dp")
public class GroupClassesTest extends AppTestBase {

    /**
     * Member number of the member that logIn signs in; the tests look up that member's bookings,
     * waiting-list rows and favourites by it.
     */
    private static final String ANA = "1001";
    /**
     * Server call that loads the timetable; loads() counts exact matches of it to tell whether a
     * refresh reached the server.
     */
    private static final String MAP = "apiGroupClasses.php?method=getAllGroupClassesMap";

    // ---- the user's steps ----

    /** Logs in and opens "Mapa de Aulas" from the bottom bar: today's timetable of the default club. */
    private void openClasses() {
        main = logIn();
        tab(main, "Mapa de Aulas").performClick();
        settle();
    }

    /** Waits until the screen's request has been answered and the list rebuilt. */
    private void settle() {
        // Runs the work already queued on the main thread first, so the request a tap starts is
        // under way before the wait for replies; the 600 ms of clock then let the list rebuild
        // from the reply.
        idle();
        waitForRequests();
        idleFor(600);
    }

    /** The screen is tall enough for its lists: laying it out is waiting for its reply. */
    @Override
    protected void frame() {
        // Uses the same wait as every step, so a frame here also includes the timetable's reply.
        settle();
    }

    private void tap(int id) {
        // Fails through view() if no visible view has this id, rather than clicking a hidden one.
        tap(view(id));
    }

    private void tap(String name, int id) {
        // Looks up the id inside the named class's row, because every row holds the same button
        // ids.
        tap(row(name).findViewById(id));
    }

    private void nextDay() {
        tap(R.id.nextButton);
    }

    // ---- what the screen shows ----

    /** The visible view with this id on the screen shown. */
    private View view(int id) {
        View view = shown(id);
        // shown returns null when nothing with the id is visible; the message names the resource
        // entry so a failing step reads as the id it missed.
        assertNotNull("no visible view " + main.getResources().getResourceEntryName(id), view);
        return view;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View withText(String text) {
        // Searches from the activity's decor view, so text in panels laid over the timetable is
        // found as well as in the list.
        View view = withText(main.getWindow().getDecorView(), text);
        assertNotNull("no visible \"" + text + "\"", view);
        return view;
    }

    /** The class names listed, in order. */
    private List<String> classes() {
        List<String> names = new ArrayList<>();
        // Children are read in layout order, so comparing the result with a list also checks how
        // the classes are sorted.
        ViewGroup list = (ViewGroup) view(R.id.listHistory);
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString());
        return names;
    }

    private View row(String name) {
        ViewGroup list = (ViewGroup) view(R.id.listHistory);
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i).findViewById(R.id.textViewName)).getText().toString().equals(name))
                return list.getChildAt(i);
        // Lists the names shown, so a failure shows what the timetable held instead.
        throw new AssertionError("no class " + name + " in " + classes());
    }

    private List<String> rowTexts(String name) {
        return visibleTexts(row(name));
    }

    private static String dialogMessage() {
        return ((TextView) dialogView().findViewById(R.id.textViewDialogMessage)).getText().toString();
    }

    private static int drawable(View image) {
        // The Robolectric shadow gives the resource id the drawable was loaded from, so the star
        // can be compared with R.drawable constants.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static String day(int offset) {
        // LocalDate.toString gives yyyy-MM-dd, the form the server stores in data_atividade;
        // offset 2 is the day after tomorrow, the day two nextDay taps reach.
        return LocalDate.now().plusDays(offset).toString();
    }

    // ---- what the server holds ----

    private List<JSONObject> rows(String table, String slot) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray rows = server.table(table);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            // Some tables name the slot column idFuncionariosAtividadesGrupo and others
            // fk_idFuncionariosAtividadesGrupo; optString falls back to the second when the first
            // is absent, so one filter serves bookings, waiting lists and favourites.
            if (row.optString("idFuncionariosAtividadesGrupo", row.optString("fk_idFuncionariosAtividadesGrupo")).equals(slot))
                found.add(row);
        }
        return found;
    }

    private long loads() {
        // Counts calls that equal MAP exactly, so calls with other methods on the same script are
        // not counted.
        return server.calls().stream().filter(MAP::equals).count();
    }

    private JSONObject booking(String numSocio, String slot, int modoReserva) throws Exception {
        // Mode 1 is what a pre-booking stores and mode 2 what a live booking stores (see the live
        // test), so the same member and slot can hold one of each.
        for (JSONObject row : rows("groupClassBookings", slot))
            if (row.getString("numSocio").equals(numSocio) && row.getInt("modoReserva") == modoReserva)
                return row;
        // A null result is how the tests check that a booking was removed.
        return null;
    }

    // ---- the jobs ----

    /** 48: the timetable day by day, refreshed, sorted by hour descending and filtered to one activity. */
    @Test
    public void browsesTheTimetable() {
        openClasses();
        assertEquals("Village Lisboa", text(R.id.textViewGymAtual));
        // Only the ending is checked, because the label may put more before today's dd/MM.
        assertTrue(text(R.id.textViewDate).endsWith(new SimpleDateFormat("dd/MM").format(new Date())));
        assertEquals(List.of("Pilates"), classes());

        nextDay();
        assertEquals(List.of("Yoga", "Body Pump", "Cycling"), classes());
        assertTrue(rowTexts("Yoga").containsAll(List.of("09:00 - 10:00 | 60'", "Estúdio 2", "Tiago Instrutor", "Pre-book")));
        // The count before the refresh tap; exactly one more load must follow it.
        long loads = loads();
        tap(R.id.imageViewUpdate);
        assertEquals(loads + 1, loads());

        // Opens the sort options; the second filter icon in that list sorts by hour descending,
        // which reverses the day's three classes.
        tap(R.id.imageViewOrder);
        tap(find(view(R.id.recyclerView), v -> v.getId() == R.id.imageViewFilter2));
        assertEquals(List.of("Cycling", "Body Pump", "Yoga"), classes());

        // The activity filter picks Yoga; the last two assertions show the filter icon stays
        // marked and the filter still applies after moving to the next day.
        tap(R.id.imageViewFilter);
        tap(withText("Yoga"));
        tap(R.id.buttonApply);
        assertEquals(List.of("Yoga"), classes());
        assertEquals(View.VISIBLE, view(R.id.imageViewFilterAtive).getVisibility());
        nextDay();
        assertEquals(List.of("Yoga"), classes());
    }

    /** 49: the star beside a club in the club filter makes it the default club, and its timetable is shown. */
    @Test
    public void setsTheDefaultClub() {
        openClasses();
        tap(R.id.imageViewFilter);
        tap(R.id.textViewFilterSeeAll2);
        View porto = withText("Village Porto");
        tap(((View) porto.getParent()).findViewById(R.id.imageViewPredefined));
        assertEquals("Do you want to make Village Porto your default club?", dialogMessage());
        // The dialog's first child is the button that confirms; the stored preference and the
        // Porto timetable below follow only from confirming.
        tap(((ViewGroup) dialogView().findViewById(R.id.linearLayoutDialogContent)).getChildAt(0));
        tap(R.id.buttonApply);

        // The preference holds the chosen club's id; 0 is what getInt returns when nothing was
        // stored.
        assertEquals(3, main.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getInt("preDefinedGymForReserves", 0));
        assertEquals("Village Porto", text(R.id.textViewGymAtual));
        // Porto has no classes today, so the empty-list text shows until the next day's two
        // classes.
        assertEquals("There are no classes to show.", text(R.id.textViewNoGoals));
        nextDay();
        assertEquals(List.of("Pilates", "Body Pump"), classes());
        assertEquals("Sofia Instrutora", ((TextView) row("Pilates").findViewById(R.id.textViewProf)).getText().toString());
    }

    /** With the classes tab hidden and no space to book in the member's club, the screen says it has nothing to show. */
    @Test
    public void showsItsEmptyPanelWithNoTabToOpen() throws Exception {
        // Hides the classes tab in the server config, and inserts a client of another club before
        // login so logInAs can find it.
        server.setConfig("showClassesMobileLabel", "0");
        server.insert("clients", new JSONObject().put("numSocio", "1009").put("nome", "Rui Costa").put("fk_idGinasio", 4)
                .put("fk_idStatusClientes", "1").put("username", "rui").put("password", "treino321"));
        main = logInAs("rui", "treino321");
        tap(main, "Mapa de Aulas");
        assertEquals("There is no content to show.", text(R.id.textViewDescricao));
    }

    /** 50: booking a class from the timetable. */
    @Test
    public void booksAClass() throws Exception {
        openClasses();
        nextDay();
        tap("Yoga", R.id.relativeLayoutButtonReserve);

        assertEquals("Your pre-booking was made.", ShadowToast.getTextOfLatestToast());
        // Slot 2 is tomorrow's Yoga; the booking is stored with tomorrow's date, not today's.
        assertEquals(day(1), booking(ANA, "2", 1).getString("data_atividade"));
        assertEquals(List.of("Yoga", "Body Pump", "Cycling"), classes());
        // The row now shows the member's own booking count and the remove button in place of
        // Pre-book.
        assertTrue(rowTexts("Yoga").containsAll(List.of("Your bookings", "1", "Remove Pre-booking")));
    }

    /** 51: cancelling a booking; the place freed in the full class goes to the first client waiting. */
    @Test
    public void cancelsABookingAndTheFirstWaitingGetsThePlace() throws Exception {
        openClasses();
        nextDay();
        nextDay();
        assertEquals(List.of("Yoga", "Cycling", "Zumba"), classes());
        // Clicked directly; the confirmation dialog's first child then confirms the cancellation.
        row("Yoga").findViewById(R.id.relativeLayoutRemoveReserve).performClick();
        assertEquals("Do you want to cancel your pre-booking for Yoga at 10:00?", dialogMessage());
        tap(((ViewGroup) dialogView().findViewById(R.id.linearLayoutDialogContent)).getChildAt(0));

        // The cancelled place goes to member 1003, who was waiting, so the waiting list of slot 6
        // empties and Yoga stays full with a place to wait for.
        assertNull(booking(ANA, "6", 1));
        assertEquals(day(2), booking("1003", "6", 1).getString("data_atividade"));
        assertTrue(rows("groupClassWaitingList", "6").isEmpty());
        // The rebuilt list puts Cycling before Yoga.
        assertEquals(List.of("Cycling", "Yoga", "Zumba"), classes());
        assertTrue(rowTexts("Yoga").contains("Join waiting list"));
    }

    /** 52: joining and leaving the waiting list of a full class. */
    @Test
    public void joinsAndLeavesAWaitingList() throws Exception {
        openClasses();
        nextDay();
        // The row shows its 1 / 1 count: the class is full, so the waiting-list button replaces
        // booking.
        assertTrue(rowTexts("Cycling").containsAll(List.of("1", "/", "1", "Join waiting list")));
        tap("Cycling", R.id.relativeLayoutWaitingList);
        assertEquals(ANA, rows("groupClassWaitingList", "3").get(0).getString("numSocio"));
        assertTrue(rowTexts("Cycling").contains("Leave waiting list"));

        // The same button toggles: a second tap leaves the list and deletes the member's row.
        tap("Cycling", R.id.relativeLayoutWaitingList);
        assertTrue(rows("groupClassWaitingList", "3").isEmpty());
        assertTrue(rowTexts("Cycling").contains("Join waiting list"));
    }

    /** 53: booking the live stream of a class opens its link. */
    @Test
    public void booksALiveClassAndOpensItsStream() throws Exception {
        openClasses();
        nextDay();
        assertTrue(rowTexts("Body Pump").containsAll(List.of("Live", "0", "30", "Watch live")));
        tap("Body Pump", R.id.relativeLayoutLiveReserves);

        // Mode 2 marks the live booking of slot 4.
        assertNotNull(booking(ANA, "4", 2));
        // The booking starts a view intent for the stream link, which Robolectric records instead
        // of opening.
        Intent stream = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, stream.getAction());
        assertEquals("https://zoom.example/j/4004", stream.getDataString());
    }

    /** 54: joining a class group books its next class; leaving it frees the place. */
    @Test
    public void subscribesToARecurringClassAndUnsubscribes() throws Exception {
        openClasses();
        nextDay();
        nextDay();
        tap("Zumba", R.id.relativeLayoutAutoReserve);

        // Joining the class group books its next class at once, as the booking dated two days
        // ahead shows.
        assertEquals("Entrou na turma: tem lugar marcado nas próximas aulas.", dialogMessage());
        assertEquals(ANA, server.table("groupClassSubscriptions").getJSONObject(0).getString("numSocio"));
        assertEquals(day(2), booking(ANA, "5", 1).getString("data_atividade"));
        assertTrue(rowTexts("Zumba").containsAll(List.of("Remove Pre-booking", "Sair da turma")));

        // A second tap on the same button leaves the group and removes the booking it made.
        tap("Zumba", R.id.relativeLayoutAutoReserve);
        assertEquals(0, server.table("groupClassSubscriptions").length());
        assertNull(booking(ANA, "5", 1));
        assertTrue(rowTexts("Zumba").containsAll(List.of("Pre-book", "Entrar na turma")));
    }

    /** 55: the star marks a class as favourite, and the favourites filter then lists it alone. */
    @Test
    public void marksAClassAsFavourite() throws Exception {
        openClasses();
        nextDay();
        View star = row("Yoga").findViewById(R.id.imageViewFavs);
        assertEquals(R.drawable.fav_grey, drawable(star));
        star.performClick();
        // The click returns before the server has the favourite, so the test waits for that call
        // first.
        waitFor("the favourite", () -> server.calls().contains("apiGroupClasses.php?method=addGroupClassToFavorites"));
        assertEquals(ANA, rows("groupClassFavourites", "2").get(0).getString("numSocio"));

        // The star's icon is checked only after a reload, once the timetable reply marks the class
        // as a favourite.
        tap(R.id.imageViewUpdate);
        assertEquals(R.drawable.favorito_branco, drawable(row("Yoga").findViewById(R.id.imageViewFavs)));
        tap(R.id.imageViewFilter);
        tap(withText("Só favoritas"));
        tap(R.id.buttonApply);
        assertEquals(List.of("Yoga"), classes());
    }

    /** 56: a class's details; booking there shows the booking and its message. */
    @Test
    public void showsAClassDetails() throws Exception {
        openClasses();
        nextDay();
        tap(row("Yoga"));

        assertEquals("Yoga", text(R.id.textViewName));
        assertEquals("09:00 - 10:00", text(R.id.textViewHour));
        assertEquals("Estúdio 2", text(R.id.textViewLocal));
        assertEquals("Tiago Instrutor", text(R.id.textViewProfName));
        // Online count 0 of 10 before booking; booking from the details raises it to 1.
        assertEquals("0", text(R.id.textViewOnline1));
        assertEquals("10", text(R.id.textViewOnline2));
        assertEquals("200 kcal", text(R.id.textViewCals));
        assertEquals("Posturas e respiração para ganhar flexibilidade e calma.", text(R.id.textViewDesc));

        tap(R.id.relativeLayoutButtonReserve);
        assertNotNull(booking(ANA, "2", 1));
        assertEquals("Remove Pre-booking", text(R.id.textViewRemoveReserve));
        assertEquals("1", text(R.id.textViewOnline1));
        tap(R.id.imageViewReserveMessage);
        // The whole message is the assertion's label, so a failure shows the text the dialog held.
        assertTrue(dialogMessage(), dialogMessage().contains("Your place is confirmed between 24 and 1 hours before the class."));
    }

    // ---- the rules they rest on ----

    /** A booking past the capacity is refused, and the class then offers its waiting list. */
    @Test
    public void refusesABookingPastTheCapacity() throws Exception {
        openClasses();
        nextDay();
        nextDay();
        assertTrue(rowTexts("Cycling").contains("Pre-book"));
        // Another member takes the last place after the row showed Pre-book, so the screen's state
        // is stale when the member taps it.
        server.insert("groupClassBookings", new JSONObject().put("numSocio", "1002").put("idFuncionariosAtividadesGrupo", "7")
                .put("data_atividade", day(2)).put("dataRegisto", day(0) + " 08:00:00").put("modoReserva", 1));
        tap("Cycling", R.id.relativeLayoutButtonReserve);

        assertEquals("A aula está cheia. Pode entrar na lista de espera.", dialogMessage());
        assertNull(booking(ANA, "7", 1));
        // Only the inserted booking remains for slot 7: the refused request stored nothing.
        assertEquals(1, rows("groupClassBookings", "7").size());
        assertTrue(rowTexts("Cycling").contains("Join waiting list"));
    }

    /** An expired token: the screen gets a new one and books again. */
    @Test
    public void renewsAnExpiredTokenAndBooks() throws Exception {
        openClasses();
        nextDay();
        server.expireTokens();
        row("Body Pump").findViewById(R.id.relativeLayoutButtonReserve).performClick();
        String book = "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses";
        // Done once the booking call appears at least twice (first index before last) and a
        // timetable load follows the last one, so the retry went through and the list was reloaded
        // after it.
        waitFor("the booking again", () -> server.calls().lastIndexOf(MAP) > server.calls().lastIndexOf(book)
                && server.calls().indexOf(book) < server.calls().lastIndexOf(book));
        settle();

        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
        assertNotNull(booking(ANA, "4", 1));
        assertTrue(rowTexts("Body Pump").contains("Remove Pre-booking"));
    }

    /** An expired token while joining a class group: the screen gets a new one and joins it, booking nothing else. */
    @Test
    public void renewsAnExpiredTokenAndSubscribes() throws Exception {
        openClasses();
        nextDay();
        nextDay();
        server.expireTokens();
        row("Zumba").findViewById(R.id.relativeLayoutAutoReserve).performClick();
        String subscribe = "apiGroupClasses.php?method=subscribeOrUnsubscribeGroupClass";
        // Waits for a second subscribe call, which is the retry after the token is renewed.
        waitFor("the request again", () -> server.calls().indexOf(subscribe) < server.calls().lastIndexOf(subscribe));
        waitForDialog("Entrou na turma: tem lugar marcado nas próximas aulas.");

        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
        assertEquals(1, server.table("groupClassSubscriptions").length());
        // Retrying the subscription makes no live booking.
        assertFalse(server.calls().contains("apiGroupClasses.php?method=addReservationOfClientToActivityGroupClassesOnLive"));
    }
}
