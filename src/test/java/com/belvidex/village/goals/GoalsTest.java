/*
 * Drives the goals screens from the home grid against the test server. It covers the current list
 * by module tab, the insert form for creating and editing, cancelling and deleting, the history
 * with its swipe and filter, and the request for a goal. openGoals logs in and waits for the list
 * before any test taps. goal(id) reads a stored row back from the server's clientGoals table, so
 * each job is checked both on screen and in the data. tapItem picks an entry of one form row's
 * option list by adapter position.
 */
package com.belvidex.village.goals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.time.LocalDate;
import java.util.List;

/** The member's goals, from the home grid's "Metas". */
public class GoalsTest extends AppTestBase {

    // ---- driving the screens ----

    private View openGoals() {
        // Assigns the shared main field, which askTheManagerForGoals later uses for the back
        // button.
        main = logIn();
        tap(main.getWindow().getDecorView(), "Metas");
        View goals = screen(VirtualGymGoalsActivity.class);
        // The list only gets an adapter once the goals have arrived. Without this wait, texts read
        // straight after would miss the rows.
        waitFor("the goals", () -> ((ListView) goals.findViewById(R.id.listGoalsListView)).getAdapter() != null);
        frame();
        return goals;
    }

    /**
     * Scans the whole table for the idMetasClientes. It returns null when no row has that id,
     * which the delete tests rely on to prove the row is gone.
     */
    private JSONObject goal(int id) throws Exception {
        JSONArray goals = server.table("clientGoals");
        for (int i = 0; i < goals.length(); i++)
            if (goals.getJSONObject(i).getInt("idMetasClientes") == id)
                return goals.getJSONObject(i);
        return null;
    }

    /**
     * Precondition: the position must already be laid out, since findViewHolderForAdapterPosition
     * returns null for an item that is not.
     */
    private static void tapItem(View row, int position) {
        RecyclerView list = row.findViewById(R.id.listViewFilterCategories);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    // ---- the jobs ----

    @Test
    public void currentGoalsByModuleTab() {
        View goals = openGoals();
        List<String> body = texts(goals);
        assertTrue(body.containsAll(List.of("Body", "Training", "Attendance", "Nutrition", "Current goals",
                "Peso", "65", "kg", "68", "Em curso", "15-09-2026", "31-12-2035")));
        // The value 70 belongs to an achieved goal that the history test shows. Its absence here
        // shows that achieved goals are left out of the current list.
        assertFalse("an achieved goal is not current", body.contains("70"));

        tap(goals, "Training");
        assertTrue(texts(goals).containsAll(List.of("Treinos por semana", "3", "2")));
        assertFalse(texts(goals).contains("Peso"));

        tap(goals, "Body");
        // radioButtonMeu narrows the Body tab to the member's own goals, so the weight goal drops
        // out and the fat-mass one stays.
        goals.findViewById(R.id.radioButtonMeu).performClick();
        List<String> mine = texts(goals);
        assertTrue(mine.containsAll(List.of("Massa gorda", "20", "24", "%")));
        assertFalse(mine.contains("Peso"));
    }

    @Test
    public void createAGoal() throws Exception {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        goals.findViewById(R.id.imageViewAdd).performClick();
        View form = screen(VirtualGymInsertGoalActivity.class);
        waitFor("the goal catalogue", () -> shows(form, "Perímetro da cintura"));
        // The form is opened from the Body tab, so its catalogue lists only that module's goals
        // and not the Training one.
        assertFalse("only the tab's module", texts(form).contains("Treinos por semana"));

        // The form's rows are reached by child index of linearLayoutMainContent, so adding or
        // reordering a row shifts every index used below.
        ViewGroup rows = form.findViewById(R.id.linearLayoutMainContent);
        tapItem(rows.getChildAt(0), 2);
        tapItem(rows.getChildAt(1), 0);
        ((EditText) rows.getChildAt(2).findViewById(R.id.editTextValor)).setText("80");
        tapItem(rows.getChildAt(3), 1);
        rows.getChildAt(5).findViewById(R.id.textViewDateIni).performClick();
        // Accepting the date picker unchanged keeps today as the start, which the stored
        // dataInicio is later compared with.
        tapInDialog("OK");
        // One tap moves the period to a kind that counts the typed value in days: typing 30 gives
        // an end date 30 days after today.
        rows.getChildAt(5).findViewById(R.id.imageViewChangePeriod).performClick();
        ((EditText) rows.getChildAt(5).findViewById(R.id.editTextPeriod)).setText("30");
        // The form shows the end date as dd-mm-yyyy through the %1$t pattern. The server stores it
        // as LocalDate.toString's yyyy-MM-dd, so both forms are built from the same date.
        LocalDate today = LocalDate.now();
        assertTrue(texts(form).contains(String.format("%1$td-%1$tm-%1$tY", today.plusDays(30))));
        form.findViewById(R.id.buttonApply).performClick();

        waitForDialog("A meta foi criada.");
        // The new goal is expected under id 5. If the server's starting rows change, this id moves
        // with them.
        JSONObject created = goal(5);
        assertEquals("1001", created.getString("fk_numSocio"));
        assertEquals(3, created.getInt("fk_idMetas"));
        assertEquals(80, created.getInt("valorMeta"));
        assertEquals(2, created.getInt("fk_idCriterioComparacao"));
        assertEquals(today.toString(), created.getString("dataInicio"));
        assertEquals(today.plusDays(30).toString(), created.getString("dataLimite"));
        assertEquals(3, created.getInt("fk_idUnidadeMetas"));
        // Waits on the goals view opened first, since applying the form returns to it and reloads
        // the list.
        waitFor("the list again", () -> shows(goals, "Perímetro da cintura"));
        assertTrue(texts(goals).containsAll(List.of("80", "cm", "Massa gorda")));
    }

    @Test
    public void editAGoal() throws Exception {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        tap(goals, "Massa gorda");
        tap(goals, "Edit goal");
        View form = screen(VirtualGymInsertGoalActivity.class);
        ViewGroup content = form.findViewById(R.id.linearLayoutMainContent);
        // The form fills its rows after the goal loads, so the wait needs both the save label and
        // more than two rows before child 2 is read.
        waitFor("the form", () -> shows(form, "Save changes") && content.getChildCount() > 2);
        frame();
        EditText value = content.getChildAt(2).findViewById(R.id.editTextValor);
        assertEquals("20", value.getText().toString());
        value.setText("18");
        form.findViewById(R.id.buttonApply).performClick();

        waitForDialog("A meta foi alterada.");
        JSONObject edited = goal(3);
        assertEquals(18, edited.getInt("valorMeta"));
        assertEquals(2, edited.getInt("fk_idMetas"));
        // The dates and period are not touched in the form, so the save must send back the stored
        // values unchanged.
        assertEquals("2026-10-01", edited.getString("dataInicio"));
        assertEquals("2035-06-30", edited.getString("dataLimite"));
        assertEquals("the stored period (months) is kept", 3, edited.getInt("fk_idPeriodicidade"));
        waitFor("the list again", () -> shows(goals, "18"));
    }

    @Test
    public void cancelAGoal() throws Exception {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        tap(goals, "Massa gorda");
        tap(goals, "Cancel goal");
        tapInDialog("Delete");

        waitForDialog("A meta foi cancelada.");
        // Cancelling keeps the row and sets its status to 5, while deleting removes it. The list
        // then shows the goal among previous goals.
        assertEquals(5, goal(3).getInt("fk_idStatusMetas"));
        waitFor("the cancelled goal", () -> shows(goals, "Cancelada"));
        assertTrue(texts(goals).contains("Previous goals"));
    }

    @Test
    public void deleteAGoal() throws Exception {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        tap(goals, "Massa gorda");
        tap(goals, "Delete goal");
        tapInDialog("Delete");

        waitForDialog("A meta foi apagada.");
        assertEquals(null, goal(3));
        waitFor("no goals of mine", () -> shows(goals, "You have no goals yet."));
        // With none of the member's goals left, the button for sending a notification is hidden.
        assertEquals(View.GONE, goals.findViewById(R.id.buttonSendNotification).getVisibility());
    }

    @Test
    public void historySwipeAndDelete() throws Exception {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        goals.findViewById(R.id.imageViewHistory).performClick();
        View history = screen(VirtualGymGoalsHistoryActivity.class);
        waitFor("the history", () -> shows(history, "Peso"));
        assertTrue(texts(history).containsAll(List.of("68", "kg")));
        // After the Meu choice the history holds only the member's goals, so the trainer's 65 is
        // absent while 68 shows.
        assertFalse("trainer's goals are filtered out", texts(history).contains("65"));

        // The swipe moves the history to the next parameter, where the fat-mass goal and its dates
        // show.
        swipeLeft(history.findViewById(R.id.listViewHistoricByParameter));
        assertTrue(texts(history).containsAll(List.of("Massa gorda", "24", "20", "%", "2026-10-01", "2035-06-30")));
        tap(history, "20");
        tap(history, "Delete goal");

        waitForDialog("A meta foi apagada.");
        assertEquals(null, goal(3));
        // Waits on the value 20, not on the parameter name, because Massa gorda stays on screen
        // after the goal is gone.
        waitFor("the goal gone", () -> !shows(history, "20"));
        assertTrue(texts(history).contains("Massa gorda"));
    }

    @Test
    public void historyFilter() {
        View goals = openGoals();
        goals.findViewById(R.id.imageViewHistory).performClick();
        View history = screen(VirtualGymGoalsHistoryActivity.class);
        waitFor("the history", () -> shows(history, "65"));
        // Without the Meu choice the history also holds the trainer's goals, with 70 marked as
        // achieved.
        assertTrue(texts(history).containsAll(List.of("70", "Atingida", "2026-06-30")));

        history.findViewById(R.id.imageViewFilter).performClick();
        View filters = screen(VirtualGymFiltersFragment.class);
        assertTrue(texts(filters).containsAll(List.of("Tipo", "Do professor", "Minhas", "Estado", "Atingida")));
        tap(filters, "Atingida");
        filters.findViewById(R.id.buttonApply).performClick();

        // Applying the filter closes the filter fragment, so the wait is for the history activity
        // to be shown again.
        waitFor("the history again", () -> shown(VirtualGymGoalsHistoryActivity.class) != null);
        List<String> achieved = texts(history);
        assertTrue(achieved.contains("70"));
        assertFalse(achieved.contains("65"));
        // imageViewFilterAtive becomes visible to show that a filter is in force.
        assertEquals(View.VISIBLE, history.findViewById(R.id.imageViewFilterAtive).getVisibility());
    }

    @Test
    public void askTheManagerForGoals() {
        View goals = openGoals();
        tap(goals, "Nutrition");
        assertTrue(texts(goals).contains("You have no goals yet."));
        tap(goals, "Ask for a goal");
        assertTrue(texts(screen(VirtualGymSendNewNotificationFragment.class)).contains("Marta Nutricionista"));

        // Back returns from the message fragment to the goals screen, so a second tab can be
        // tried.
        main.findViewById(R.id.imageViewGoBack).performClick();
        tap(goals, "Attendance");
        // From the Attendance tab the request is addressed to the trainer, while from Nutrition it
        // went to the nutritionist.
        tap(goals, "Ask for a goal");
        View message = screen(VirtualGymSendNewNotificationFragment.class);
        assertTrue(texts(message).contains("Rui Professor"));
        ((EditText) message.findViewById(R.id.editTextAssunto)).setText("Metas de assiduidade");
        ((EditText) message.findViewById(R.id.editTextMensagem)).setText("Pode definir-me uma meta?");
        message.findViewById(R.id.imageViewSend).performClick();
        // The send is checked only through the server's call list; no stored row is inspected.
        waitFor("the message sent", () -> server.calls().contains("apiUsers.php?method=sendNotificationToClientOrEmployee"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void expiredTokenIsRenewedAndTheGoalsLoadAgain() throws Exception {
        main = logIn();
        server.expireTokens();
        tap(main.getWindow().getDecorView(), "Metas");
        View goals = screen(VirtualGymGoalsActivity.class);
        waitFor("the goals", () -> shows(goals, "Peso"));
        List<String> calls = server.calls();
        assertTrue(calls.contains("apiUsers.php?method=generateTokenByClient"));
        // The goals request is made twice: once refused because of the expired token, and once
        // more after the renewal.
        assertEquals(2, calls.stream().filter(c -> c.endsWith("getClientGoalsOfClientAndProfMobile")).count());
    }

    @Test
    public void anIncompleteFormIsNotSent() {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        goals.findViewById(R.id.imageViewAdd).performClick();
        View form = screen(VirtualGymInsertGoalActivity.class);
        waitFor("the catalogue", () -> shows(form, "Peso"));
        ViewGroup rows = form.findViewById(R.id.linearLayoutMainContent);
        ((EditText) rows.getChildAt(2).findViewById(R.id.editTextValor)).setText("60");
        form.findViewById(R.id.buttonApply).performClick();

        waitForDialog("Please fill in all the fields.");
        // The form checks its fields before any request is made. With only the value typed, a
        // dialog asks for all fields and no create call reaches the server.
        assertFalse(server.calls().contains("apiGoals.php?method=createClientGoalByClient"));
    }

    @Test
    public void aPercentageOfTheLastRecordWithNoEndDate() throws Exception {
        View goals = openGoals();
        goals.findViewById(R.id.radioButtonMeu).performClick();
        goals.findViewById(R.id.imageViewAdd).performClick();
        View form = screen(VirtualGymInsertGoalActivity.class);
        waitFor("the catalogue", () -> shows(form, "Peso"));
        ViewGroup rows = form.findViewById(R.id.linearLayoutMainContent);
        tapItem(rows.getChildAt(0), 0);
        // Picking the first goal shows the member's last record for it, which a percentage target
        // is worked out from.
        assertTrue(texts(form).containsAll(List.of("Last record:", "68")));
        tapItem(rows.getChildAt(1), 1);
        ((EditText) rows.getChildAt(2).findViewById(R.id.editTextValor)).setText("90");
        tapItem(rows.getChildAt(3), 1);
        rows.getChildAt(5).findViewById(R.id.textViewDateIni).performClick();
        tapInDialog("OK");
        // Four taps cycle the period on to the no-end-date kind. It is stored as
        // fk_idPeriodicidade 5 with a null dataLimite.
        for (int i = 0; i < 4; i++)
            rows.getChildAt(5).findViewById(R.id.imageViewChangePeriod).performClick();
        assertTrue(texts(form).contains("Sem data limite"));
        form.findViewById(R.id.buttonApply).performClick();

        waitForDialog("A meta foi criada.");
        JSONObject created = goal(5);
        // 90 percent of the last record, 68, is 61.2, which is stored as 61.
        assertEquals(61, created.getInt("valorMeta"));
        assertEquals(5, created.getInt("fk_idPeriodicidade"));
        assertTrue(created.isNull("dataLimite"));
    }
}
