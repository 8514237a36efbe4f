/*
 * Tests the training-plan screens against the test server from the app test base. The tests reach
 * the plan history from Home or the bottom bar, open plans, delete, create, edit and clone own
 * plans, and ask the trainer for a plan. Afterwards they check the server's tables and calls. The
 * helpers at the top walk the screens, and each one waits through screen() for the fragment it
 * expects before the next tap. rows() reads stored records by field. Several tests expire tokens
 * between steps so that each screen's renewal and retry runs. The assertions rest on the seed, in
 * which member 1001 has five plans.
 */
package com.belvidex.village.trainningplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.filters.VirtualGymFiltersSeeAllFragment;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The training plan history, all plans of a type, asking for a plan, creating, editing and cloning one. */
@Config(qualifiers = "w411dp-h1800dp")
public class TrainingPlansTest extends AppTestBase {

    // ---- driving the screens ----

    /** Opens "Plano de Treino" from the home grid, or from the bottom bar where the member keeps it. */
    private void openPlansMenu() {
        frame();
        // The title is looked up in the home grid first. When it is not there, the item is taken
        // from the bottom bar instead.
        if (withText(main.getWindow().getDecorView(), MenuTitles.title_Plano_Treino) != null)
            tap(main.getWindow().getDecorView(), MenuTitles.title_Plano_Treino);
        else
            tap(tab(main, MenuTitles.title_Plano_Treino));
    }

    /** Logs in as the seed's member and opens the history. */
    private View openHistory() {
        main = logIn();
        return history();
    }

    /** Opens the history from the plan that the menu opens. */
    private View history() {
        openPlansMenu();
        // The menu opens a plan first, and the title of that plan leads on to the history.
        screen(VirtualGymInitTrainningPlanFragment.class);
        tap(main.findViewById(R.id.textViewTitle));
        return screen(VirtualGymChooseTrainnigPlanFragment.class);
    }

    /** Opens "see all" of the history row with this plan type. */
    private View seeAll(View history, String type) {
        // The history row's header is taken to be the parent of the type's label, so the "see all"
        // link is searched for beside that label.
        View header = (View) withText(history, type).getParent();
        tap(header.findViewById(R.id.textViewSeeAll));
        return screen(VirtualGymSeeAllTrainningPlanFragment.class);
    }

    private int openedPlan() {
        // The opened plan's id is read from the arguments of the plan fragment, after waiting for
        // that fragment to show.
        return screenArgs(VirtualGymInitTrainningPlanFragment.class).getInt("id_planoTreino");
    }

    private Bundle screenArgs(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> shown(type) != null);
        return shown(type).getArguments();
    }

    /**
     * Compares values as text, so an int 4 matches a stored "4" and the other way round. Returns
     * an empty list when nothing matches. JSONObject.get throws if a row lacks the field.
     */
    private List<JSONObject> rows(String table, String field, Object value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        JSONArray rows = server.table(table);
        for (int i = 0; i < rows.length(); i++)
            if (rows.getJSONObject(i).get(field).toString().equals(value.toString()))
                found.add(rows.getJSONObject(i));
        return found;
    }

    // ---- the jobs ----

    /** The history shows the plans by type; a plan opens. The token has run out: the history gets a new one. */
    @Test
    public void historyByPlanTypeOpensAPlan() throws Exception {
        main = logIn();
        server.expireTokens();
        View history = history();
        // The token expired before the history opened, so a renewal call must have been made.
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
        List<String> shown = texts(history);
        assertTrue(shown.toString(), shown.containsAll(List.of("Planos do professor", "Os meus planos", "Desafios")));
        assertTrue(shown.toString(), shown.containsAll(List.of("2026-09-07", "2024-01-08", "2026-05-04", "2024-06-03", "2026-11-02", "Rui Professor")));

        tap(history, "2024-01-08");
        // Opening a plan also records it as the last plan opened.
        assertEquals(1, openedPlan());
        assertEquals(1, (int) LoginUtilities.lastOpenPlan.id_planoTreino);
    }

    /** All own plans, active and expired; one opens. */
    @Test
    public void allPlansOfATypeOpenOne() throws Exception {
        View all = seeAll(openHistory(), "Os meus planos");
        assertTrue(texts(all).containsAll(List.of("Active plans", "Manutenção", "Expired plans", "Resistência")));

        tap(all, "Resistência");
        // Tapping a row shows its actions; Open must show plan 3.
        tap(all, "Open");
        assertEquals(3, openedPlan());
    }

    /** An own plan is deleted from its row, then the rest by selecting them. */
    @Test
    public void deleteOneOwnPlanThenSeveral() throws Exception {
        View all = seeAll(openHistory(), "Os meus planos");
        tap(all, "Manutenção");
        tap(all, "Delete");
        // Deleting removes the plan and all its exercise rows.
        dismiss("The training plan was deleted.", "Close");
        assertTrue(rows("trainingPlans", "id_planoTreino", 4).isEmpty());
        assertTrue(rows("planExercises", "fk_idPlanoTreino", 4).isEmpty());
        assertFalse(texts(all).contains("Manutenção"));

        // The trash icon starts selection. Select all and Apply then delete the remaining own
        // plan, and the three rows left belong to the other history rows.
        tap(all.findViewById(R.id.imageViewDelete));
        tap(all, "Select all");
        tap(all.findViewById(R.id.buttonApply));
        dismiss("The training plan was deleted.", "Close");
        assertTrue(rows("trainingPlans", "id_planoTreino", 3).isEmpty());
        assertFalse(texts(all).contains("Resistência"));
        assertEquals(3, rows("trainingPlans", "numSocio", "1001").size());
    }

    /** Select all and Apply reach the plans of every page loaded, not only the last page's. */
    @Test
    public void selectAllDeletesThePlansOfEveryPageLoaded() throws Exception {
        // Adds 25 expired own plans, ids 201 to 225. With the two seeded own plans that makes 27
        // rows, more than one page.
        for (int i = 1; i <= 25; i++)
            server.insert("trainingPlans", new JSONObject().put("id_planoTreino", 200 + i).put("numSocio", "1001").put("fk_idTipoPlanoTreino", 2)
                    .put("numEsquema", 2 + i).put("fk_idObjectivo", 1).put("inicio", String.format("2023-01-%02d", i)).put("fim", "2023-06-30"));
        View all = seeAll(openHistory(), "Os meus planos");
        RecyclerView list = all.findViewById(R.id.recyclerView);
        // Scrolling to row 24 makes the list ask for more. An item count of 27 means every own
        // plan has loaded.
        list.scrollToPosition(24);
        waitFor("the second page", () -> {
            frame();
            return list.getAdapter().getItemCount() == 27;
        });

        tap(all.findViewById(R.id.imageViewDelete));
        tap(all, "Select all");
        tap(all.findViewById(R.id.buttonApply));
        dismiss("The training plan was deleted.", "Close");
        // Three rows are left, so every own plan on both pages was deleted.
        assertEquals(3, rows("trainingPlans", "numSocio", "1001").size());
    }

    /** A member with no plan from the gym asks the trainer for one. */
    @Test
    public void askTheTrainerForAPlan() {
        // This member has no plan from the gym, so the menu goes straight to the history and its
        // empty message.
        main = logInAs("duarte", "treino456");
        openPlansMenu();
        View history = screen(VirtualGymChooseTrainnigPlanFragment.class);
        assertTrue(texts(history).containsAll(List.of("You have no training plan yet.", "Create your own plan")));

        tap(history, "Ask for a plan");
        // "Ask for a plan" opens a message screen addressed to the member's trainer, whose name
        // and number arrive as arguments.
        Bundle message = screenArgs(VirtualGymSendNewNotificationFragment.class);
        assertEquals("Rui Professor", message.getString("clientManager"));
        assertEquals("11", message.getString("clientManagerNum"));
    }

    /** Opens "add exercise" from the plan editor; returns the catalogue screen. */
    private View catalogue(View editor) {
        tap(editor, "Add exercise");
        // Waits for one catalogue item, so the list has loaded before the caller taps in it.
        return waitForText(screen(VirtualGymAddExerciseFragment.class), "Leg press");
    }

    /** Sets a date picker's date and confirms it. */
    private void pickDate(View field, int year, int month, int day) {
        tap(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument here is 1-based, but the picker's months start at 0. For example,
        // (2027, 3, 31) sets month index 2, which is 31 March.
        picker.updateDate(year, month - 1, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frame();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * Opens the general information screen, picks the objective, sets the dates 2027-01-04 and
     * 2027-03-31, types the notes and applies. The tests then look for those exact dates.
     */
    private void setGeneralInformation(View editor, String objective, String notes) {
        tap(editor.findViewById(R.id.relativeLayoutMain));
        View info = waitForText(screen(VirtualGymEditGeneralInformationFragment.class), objective);
        tap(info, objective);
        pickDate(info.findViewById(R.id.relativeLayoutDateStart), 2027, 1, 4);
        pickDate(info.findViewById(R.id.relativeLayoutDateEnd), 2027, 3, 31);
        type(info, R.id.editTextObs, notes);
        tap(info.findViewById(R.id.buttonApply));
    }

    /** Saves the plan and closes the dialog with the answer. */
    private void save(View editor, String answer) {
        tap(editor.findViewById(R.id.buttonApply));
        dismiss(answer, "Close");
    }

    private View newOwnPlan() {
        // The add icon on the own plans' "see all" screen opens an empty editor.
        tap(seeAll(openHistory(), "Os meus planos").findViewById(R.id.imageViewAdd));
        return screen(VirtualGymCreateTrainningPlanFragment.class);
    }

    /**
     * An own plan with general information and exercises chosen from the filtered
     * catalogue, a favourite, their settings and notes. The access token runs out on the way:
     * each screen gets a new one and repeats its request.
     */
    @Test
    public void createOwnPlan() throws Exception {
        View editor = newOwnPlan();
        // Tokens expire before three steps: the general information, the catalogue and the save.
        // That is why three renewal calls are expected at the end.
        server.expireTokens();
        setGeneralInformation(editor, "Resistência", "Plano de verão");
        assertTrue(texts(editor).containsAll(List.of("Resistência", "2027-01-04", "2027-03-31", "Plano de verão")));

        server.expireTokens();
        View exercises = catalogue(editor);
        // The star beside the label marks exercise 103 as a favourite for member 1001.
        tap(((View) withText(exercises, "Leg press").getParent()).findViewById(R.id.imageViewFav));
        waitFor("the favourite", () -> server.calls().contains("api.php?method=updateExerciseFavByClient"));
        assertTrue(rows("exerciseFavourites", "idMaq", 103).stream().anyMatch(fav -> fav.optString("numSocio").equals("1001")));

        // The group filter keeps Leg press and hides the other two exercises.
        tap(exercises.findViewById(R.id.imageViewFilter));
        View filters = screen(VirtualGymFiltersFragment.class);
        tap(filters, "Musculação");
        tap(filters, "Apply");
        List<String> shown = texts(exercises);
        assertTrue(shown.toString(), shown.contains("Leg press") && !shown.contains("Passadeira") && !shown.contains("Prancha"));

        tap(exercises, "Supino plano");
        tap(exercises, "Leg press");
        // With both exercises selected, one settings screen gives both of them the same series,
        // repetitions, load and rest.
        tap(exercises.findViewById(R.id.imageViewEditParams));
        View settings = screen(VirtualGymEditExercisesParams.class);
        tap(settings.findViewById(R.id.imageViewMusc));
        type(settings, R.id.editTextmuscSeries, "3");
        type(settings, R.id.editTextmuscReps, "3");
        type(settings, R.id.editTextmuscCarga, "60");
        type(settings, R.id.editTextmuscIntervalo, "90");
        tap(settings.findViewById(R.id.buttonApply));
        tap(exercises.findViewById(R.id.buttonApply));
        assertTrue(texts(editor).containsAll(List.of("Plan A", "Supino plano", "Leg press", "60")));

        tap(editor, "Leg press");
        tap(editor, "Notes");
        View notes = screen(VirtualGymEditExercisesObsFragment.class);
        type(notes, R.id.editText, "Pés à largura dos ombros");
        tap(notes.findViewById(R.id.textViewApply));

        server.expireTokens();
        save(editor, "The training plan was created.");
        assertEquals(server.calls().toString(), 3, server.calls().stream().filter(c -> c.endsWith("generateTokenByClient")).count());
        // Index 5 is the sixth of the member's plans, after the five seeded ones. This relies on
        // the server keeping insert order.
        JSONObject plan = rows("trainingPlans", "numSocio", "1001").get(5);
        assertEquals(2, plan.getInt("fk_idTipoPlanoTreino"));
        assertEquals(3, plan.getInt("fk_idObjectivo"));
        assertEquals("2027-01-04", plan.getString("inicio"));
        assertEquals("2027-03-31", plan.getString("fim"));
        assertEquals("Plano de verão", plan.getString("observacoes"));
        List<JSONObject> added = rows("planExercises", "fk_idPlanoTreino", plan.get("id_planoTreino"));
        assertEquals(2, added.size());
        for (JSONObject exercise : added) {
            assertEquals("A", exercise.getString("plano"));
            assertEquals(List.of("3", "3", "60", "90"), List.of(exercise.getString("series"), exercise.getString("repeticoes"),
                    exercise.getString("carga"), exercise.getString("intervalo")));
            // Only exercise 103 got notes; the other exercise must have empty notes.
            assertEquals(exercise.getInt("id") == 103 ? "Pés à largura dos ombros" : "", exercise.getString("observacoes"));
        }
        // After saving, the editor opens the new plan.
        assertEquals(plan.getInt("id_planoTreino"), openedPlan());
    }

    /**
     * Opens the member's own plans, taps the plan with this objective and then the action, and
     * returns the editor that opens.
     */
    private View ownPlan(String objective, String action) {
        View all = seeAll(openHistory(), "Os meus planos");
        tap(all, objective);
        tap(all, action);
        return screen(VirtualGymCreateTrainningPlanFragment.class);
    }

    /** An own plan loses an exercise and another gets new settings; the plan is updated in place. */
    @Test
    public void editOwnPlan() throws Exception {
        View editor = ownPlan("Manutenção", "Edit");
        assertTrue(texts(editor).containsAll(List.of("Scheme 2", "Leg press", "Agachamento com salto")));

        tap(editor, "Agachamento com salto");
        tap(editor, "Delete");
        tap(editor, "Leg press");
        tap(editor, "Exercise settings");
        View settings = screen(VirtualGymEditExercisesParams.class);
        type(settings, R.id.editTextmuscCarga, "95");
        tap(settings.findViewById(R.id.buttonApply));
        save(editor, "The training plan was updated.");

        // There are still five plans, so the edit changed plan 4 in place and did not add a copy.
        assertEquals(5, rows("trainingPlans", "numSocio", "1001").size());
        List<JSONObject> exercises = rows("planExercises", "fk_idPlanoTreino", 4);
        assertEquals(3, exercises.size());
        JSONObject legPress = exercises.stream().filter(e -> e.optInt("id") == 103).findFirst().get();
        assertEquals("95", legPress.getString("carga"));
        // Only the load changed; the repetitions keep their old value.
        assertEquals("12", legPress.getString("repeticoes"));
    }

    /** An expired own plan is cloned with new dates into a new plan with the next scheme number. */
    @Test
    public void cloneOwnPlan() throws Exception {
        View editor = ownPlan("Resistência", "Clone");
        assertTrue(texts(editor).containsAll(List.of("Scheme 3", "Passadeira", "Prancha")));

        setGeneralInformation(editor, "Resistência", "");
        save(editor, "The training plan was created.");
        JSONObject clone = rows("trainingPlans", "numSocio", "1001").get(5);
        // The clone gets scheme 3 and the new start date, and holds the same two exercises, while
        // the source plan keeps its own two.
        assertEquals(3, clone.getInt("numEsquema"));
        assertEquals("2027-01-04", clone.getString("inicio"));
        List<JSONObject> exercises = rows("planExercises", "fk_idPlanoTreino", clone.get("id_planoTreino"));
        assertEquals(Set.of(301, 202), Set.of(exercises.get(0).getInt("id"), exercises.get(1).getInt("id")));
        assertEquals(2, rows("planExercises", "fk_idPlanoTreino", 3).size());
    }

    /** Swipes left over the list, below its rows. */
    @Override
    protected void swipeLeft(View view) {
        frame();
        // The swipe runs 40 px above the list's bottom, so it starts below the rows rather than on
        // one of them.
        swipe(view, 900, 300, view.getHeight() - 40);
    }

    private void addExercise(View editor, String name) {
        View exercises = catalogue(editor);
        tap(exercises, name);
        tap(exercises.findViewById(R.id.buttonApply));
    }

    /**
     * Saving checks the letters: plan A must have exercises and no letter may follow an empty
     * one; nothing is sent until they hold. The server then refuses a plan with no objective or
     * dates, and the screen shows why.
     */
    @Test
    public void saveChecksLettersAndTheServerChecksTheInformation() throws Exception {
        // A member with no plans starts an empty plan and applies empty general information.
        main = logInAs("duarte", "treino456");
        openPlansMenu();
        tap(screen(VirtualGymChooseTrainnigPlanFragment.class), "Create your own plan");
        View editor = screen(VirtualGymCreateTrainningPlanFragment.class);
        tap(editor.findViewById(R.id.relativeLayoutMain));
        tap(screen(VirtualGymEditGeneralInformationFragment.class).findViewById(R.id.buttonApply));
        tap(editor.findViewById(R.id.buttonApply));
        dismiss("Plan A needs at least one exercise.", "Close");

        addExercise(editor, "Passadeira");
        // Two left swipes move the editor on to plan C and leave plan B empty.
        swipeLeft(editor.findViewById(R.id.recyclerView));
        swipeLeft(editor.findViewById(R.id.recyclerView));
        assertTrue(texts(editor).contains("Plan C"));
        addExercise(editor, "Bicicleta");
        tap(editor.findViewById(R.id.buttonApply));
        // Plan C cannot be saved while plan B is empty, and the server has received no create
        // call.
        dismiss("Before plan C, fill in plans A, B.", "Close");
        assertFalse(server.calls().toString(), server.calls().contains("api.php?method=createTrainingPlanByClient"));

        tap(editor, "Bicicleta");
        tap(editor, "Delete");
        // With plan C emptied the letters are valid and the plan is sent. The server rejects the
        // missing objective and dates, its message is shown, and nothing is stored for member
        // 1005.
        save(editor, "Indique o objetivo e as datas de início e de fim do plano.");
        assertTrue(rows("trainingPlans", "numSocio", "1005").isEmpty());
    }

    /** The catalogue narrows by words of the name in any order, by favourites and by muscle group. */
    @Test
    public void catalogueFilters() throws Exception {
        View exercises = catalogue(newOwnPlan());
        // The words are typed in the reverse order of the name and still match it.
        type(exercises, R.id.editTextSearch, "press leg");
        assertEquals(List.of("Leg press"), names(exercises));
        tap(exercises.findViewById(R.id.imageViewClearText));

        tap(exercises.findViewById(R.id.imageViewFilter));
        View filters = screen(VirtualGymFiltersFragment.class);
        tap(filters, "Só favoritos");
        tap(filters, "Apply");
        // The seed has one favourite exercise for this member.
        assertEquals(List.of("Supino plano"), names(exercises));

        // A choice closed without Apply is undone when the panel opens again, after an applied one too.
        tap(exercises.findViewById(R.id.imageViewFilter));
        filters = screen(VirtualGymFiltersFragment.class);
        tap(filters, "Cardio");
        tap(filters.findViewById(R.id.imageViewClose));
        tap(exercises.findViewById(R.id.imageViewFilter));
        filters = screen(VirtualGymFiltersFragment.class);
        assertEquals(R.drawable.border_background_3, shadowOf(withText(filters, "Cardio").getBackground()).getCreatedFromResId());
        // The second tap turns the applied favourites choice off again, so the muscle group alone
        // decides the list below.
        tap(filters, "Só favoritos");
        View header = (View) withText(filters, "Grupo muscular").getParent();
        tap(header.findViewById(R.id.textViewFilterSeeAll));
        View muscles = screen(VirtualGymFiltersSeeAllFragment.class);
        tap(muscles, "Pernas");
        tap(muscles, "Apply");
        tap(filters, "Apply");
        assertEquals(List.of("Agachamento com salto", "Bicicleta", "Elíptica", "Passadeira", "Remo ergómetro", "Leg press", "Alongamento de quadríceps"),
                names(exercises));
    }

    /**
     * Reads only the rows the RecyclerView has laid out. The tall screen in the class's
     * configuration keeps every row on screen, so none are missed.
     */
    private List<String> names(View exercises) {
        List<String> names = new ArrayList<>();
        RecyclerView list = exercises.findViewById(R.id.recyclerView);
        frame();
        for (int i = 0; i < list.getChildCount(); i++)
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.textViewExercise)).getText().toString());
        return names;
    }
}
