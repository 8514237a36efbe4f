/*
 * Exercises the food-plan flow from the home grid: browsing active and expired plans, opening one
 * by day type, starting it (step 1, today's meals and their options), choosing an option (step 2,
 * its foods), and registering, swapping, clearing and finishing. startPlan and openOption are
 * chained setup steps, each waiting for text that only appears once its step has loaded. Each test
 * checks both the visible texts and the rows the server keeps in foodPlans, foodPlanSessions,
 * foodOptionStates and mealRegists, mostly for member 1001.
 */
package com.belvidex.village.foodplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;

import com.belvidex.village.R;
import com.belvidex.village.library.Constants;

import org.json.JSONObject;

import org.junit.Test;

import java.util.List;

/** The food plans, following today's plan and finishing it. */
public class FoodPlanTest extends FoodTestBase {

    /** The active and expired plans, all of them, and one plan opened. */
    @Test
    public void browsesFoodPlansSeesAllAndOpensOne() throws Exception {
        Activity main = openFromHome("Plano Alimentar");
        waitForText(main, "Plano de emagrecimento");
        List<String> shown = screen(main);
        // The opening list shows both sections, and the expired plan appears there without See
        // all.
        assertTrue(shown.toString(), shown.contains("Active plans") && shown.contains("Expired plans") && shown.contains("Plano de inverno"));

        tap(main, "See all");
        waitForText(main, "Plano inicial");
        // See all adds plans the first list left out, together with their end dates.
        assertTrue(screen(main).containsAll(List.of("Plano de emagrecimento", "Plano de inverno", "2099-12-31")));
        // Back returns to the plan list before a plan is opened from it.
        main.onBackPressed();
        idle();

        tap(main, "Plano de emagrecimento");
        waitForText(main, "Pequeno-almoço");
        shown = screen(main);
        // The plan opens on the training-day tab; an option's foods are joined into one bullet
        // text, one per line.
        assertTrue(shown.toString(), shown.containsAll(List.of("Dia de treino", "Dia de descanso", "• Aveia com leite\n• Pão com queijo",
                "08h00 - 09h30", "Nutritionist: Marta Nutricionista", "Start meal plan")));
        // Switching to the rest-day tab changes the meals shown: dinner appears and lunch is gone.
        tap(main, "Dia de descanso");
        assertTrue(screen(main).contains("Jantar"));
        assertFalse(screen(main).contains("Almoço"));
        // Opening plan 1 sets its lido field to 1 on the server.
        assertEquals(1, rows("foodPlans", "idPlanoAlimentar", 1).get(0).getInt("lido"));
    }

    /** Opens the plan from the chooser, picks the type's tab and starts it: step 1 shows today's meals. */
    private Activity startPlan(String type) {
        Activity main = openFromHome("Plano Alimentar");
        waitForText(main, "Plano de emagrecimento");
        tap(main, "Plano de emagrecimento");
        waitForText(main, type);
        tap(main, type);
        tap(main, "Start meal plan");
        // Finish is only shown once step 1 has loaded, so waiting for it keeps callers from
        // tapping too early.
        waitForText(main, "Finish");
        return main;
    }

    /** Step 1, then an option of a meal chosen: step 2 shows its foods. */
    private Activity openOption(String option) {
        Activity main = startPlan("Dia de treino");
        tap(main, option);
        tap(main, "Choose this option");
        // The same for step 2, where Finish meal only appears once the option's foods have loaded.
        waitForText(main, "Finish meal");
        return main;
    }

    /** A member with no plan asks the nutritionist for one. */
    @Test
    public void asksTheNutritionistForAPlan() {
        // This member has no plan, so the food-plan entry leads to the empty state and a button
        // that opens a new message to the nutritionist.
        Activity main = logInAs("diana", "dieta123");
        tap(main, "Plano Alimentar");
        waitForText(main, "You have no meal plan yet.");
        tap(main, "Ask your nutritionist for a plan");
        waitForText(main, "Marta Nutricionista");
        assertTrue(screen(main).contains("New message"));
    }

    /** Today's meals, their options and observations; an option chosen opens its foods. */
    @Test
    public void followsTodaysPlanAndChoosesAnOption() throws Exception {
        Activity main = startPlan("Dia de treino");
        List<String> shown = screen(main);
        assertTrue(shown.toString(), shown.containsAll(List.of("Pequeno-almoço", "08h00 - 09h30", "Aveia com leite", "Pão com queijo",
                "Almoço", "Frango com arroz", "Lanche", "Batido proteico")));
        // Starting the plan creates exactly one session row for the member.
        assertEquals(1, rows("foodPlanSessions", "numSocio", "1001").size());

        tap(main, "Meal plan notes");
        // The notes dialog must be dismissed, or the next taps would land on it instead of the
        // screen.
        waitForDialog("Refeição pós-treino até uma hora depois do treino.").dismiss();

        tap(main, "Aveia com leite");
        // Tapping an option in step 1 expands its foods with compact quantities, such as 40g and
        // 1un.
        assertTrue(screen(main).containsAll(List.of("Aveia", "40g", "Leite meio-gordo", "200ml", "Banana", "1un")));
        tap(main, "Choose this option");
        waitForText(main, "Finish meal");
        shown = screen(main);
        // In step 2 the same quantities are written as number, dash and unit, with energy shown,
        // and only the chosen option's foods appear.
        assertTrue(shown.toString(), shown.containsAll(List.of("Aveia com leite", "Aveia", "40 - g", "149 kcal", "Leite meio-gordo", "Banana", "1 - un")));
        assertFalse(shown.contains("Pão com queijo"));
    }

    /** A free-text option is completed and the meal shows it as the one eaten. */
    @Test
    public void completesAFreeTextOption() throws Exception {
        Activity main = startPlan("Dia de treino");
        tap(main, "Lanche livre");
        assertTrue(screen(main).contains("Um iogurte natural e uma peça de fruta."));
        tap(main, "Finish meal");
        // Finishing the free-text snack hides the meal's other option; waitForRequests then lets
        // the pending calls end before the screen and the table are checked.
        waitFor("the option to be finished", () -> !screen(main).contains("Batido proteico"));
        waitForRequests();
        assertTrue(screen(main).contains("Lanche livre"));
        // Option 104's state row holds finalizado 1 afterwards.
        assertEquals(1, rows("foodOptionStates", "fk_idOpcoesRefeicoes", 104).get(0).getInt("finalizado"));
    }

    /** Food eaten registered in another unit, then the register cleared. */
    @Test
    public void registersFoodEatenAndClearsIt() throws Exception {
        Activity main = openOption("Aveia com leite");
        tap(main, "Aveia");
        tap(main, "g");
        // Tapping the unit opens a dialog listing the units; choosing one switches the row from
        // grams before the quantity is typed.
        tap(waitForDialog("Units of measure").getWindow().getDecorView(), "colher de sopa");
        ((EditText) withId(main.getWindow().getDecorView(), R.id.editTextEvo).get(0)).setText("3");
        tap(main, "Save");
        waitFor("the register", () -> rows("mealRegists", "fk_idAlimentos", 1).size() == 1);
        JSONObject reg = rows("mealRegists", "fk_idAlimentos", 1).get(0);
        assertEquals("3", reg.getString("registo"));
        // The register keeps the typed text and the chosen unit's dosage id 3, not a conversion
        // back to grams.
        assertEquals(3, reg.getInt("fk_idDosagemAlimentos"));
        waitForRequests();
        tap(main, "Aveia");
        // Reopened, the row shows the registered amount and unit with its Registered marker.
        assertTrue(screen(main).toString(), screen(main).containsAll(List.of("3", "- colher de sopa", "Registered")));

        // The clear button removes the food's register on the server; the marker is gone once the
        // row is reopened.
        withId(main.getWindow().getDecorView(), R.id.removeAllRegists).get(0).performClick();
        waitFor("the register to be cleared", () -> rows("mealRegists", "fk_idAlimentos", 1).isEmpty());
        waitForRequests();
        tap(main, "Aveia");
        assertFalse(screen(main).contains("Registered"));
    }

    /** Once a register is cleared, the row shows the planned quantity again, and Save registers it. */
    @Test
    public void aClearedRegisterLeavesThePlannedQuantity() throws Exception {
        Activity main = openOption("Aveia com leite");
        tap(main, "Aveia");
        ((EditText) withId(main.getWindow().getDecorView(), R.id.editTextEvo).get(0)).setText("2");
        tap(main, "Save");
        waitFor("the register", () -> rows("mealRegists", "fk_idAlimentos", 1).size() == 1);
        waitForRequests();
        tap(main, "Aveia");
        withId(main.getWindow().getDecorView(), R.id.removeAllRegists).get(0).performClick();
        waitFor("the register to be cleared", () -> rows("mealRegists", "fk_idAlimentos", 1).isEmpty());
        waitForRequests();

        // Save is tapped with no new quantity; the stored register is 40, the planned amount shown
        // in step 1 as 40g, so clearing restored the planned value in the row.
        tap(main, "Aveia");
        tap(main, "Save");
        waitFor("the register", () -> rows("mealRegists", "fk_idAlimentos", 1).size() == 1);
        assertEquals("40", rows("mealRegists", "fk_idAlimentos", 1).get(0).getString("registo"));
    }

    /** A food swapped for an equivalent one, which is what gets registered. */
    @Test
    public void swapsAFoodForAnEquivalent() throws Exception {
        Activity main = openOption("Aveia com leite");
        // Index 2 is the third food of the option; its menu offers the swap.
        withId(main.getWindow().getDecorView(), R.id.imageViewMoreOptions).get(2).performClick();
        idle();
        tap(waitForDialog("Swap food").getWindow().getDecorView(), "Swap food");
        waitForText(main, "Pera");
        // The equivalents list shows several foods, the planned one among them.
        assertTrue(screen(main).containsAll(List.of("Banana", "Maçã")));
        tap(main, "Maçã");
        waitForText(main, "Maçã");
        // After the choice, step 2 lists the new food in place of the planned one.
        assertFalse(screen(main).contains("Banana"));

        tap(main, "Maçã");
        tap(main, "Save");
        waitFor("the register", () -> rows("mealRegists", "fk_idAlimentos", 3).size() == 1);
        // The register stays on the planned food's row and records the chosen food as its
        // substitute.
        assertEquals(4, rows("mealRegists", "fk_idAlimentos", 3).get(0).getInt("fk_idAlimentosSubstituto"));
        waitForText(main, "Maçã");
    }

    /** The nutrition facts of a food, per 100 g, per portion and for the planned quantity. */
    @Test
    public void seesNutritionInformationOfAFood() {
        Activity main = openOption("Aveia com leite");
        // The info icon sits in the first row of the food list, which is the oats row.
        withId(withId(main.getWindow().getDecorView(), R.id.listViewExercises).get(0), R.id.imageView).get(0).performClick();
        waitForText(main, "Energia (kcal)");
        List<String> shown = screen(main);
        // The planned amount follows from the per-100 value: 372 per 100 g times the planned 40 g
        // is 148.8.
        assertTrue(shown.toString(), shown.containsAll(List.of("Aveia", "Per 100", "372", "148.8", "dos quais açúcares (g)", "0.4")));
    }

    /** A meal finished: step 1 shows the option eaten and no longer the others. */
    @Test
    public void finishesAMeal() throws Exception {
        Activity main = openOption("Aveia com leite");
        // The first finalize icon in step 2 finishes this meal and goes back to step 1.
        withId(main.getWindow().getDecorView(), R.id.imageViewFinalize).get(0).performClick();
        idle();
        waitForText(main, "Finish");
        assertTrue(screen(main).contains("Aveia com leite"));
        // Step 1 then keeps only the option eaten; the meal's other option is gone.
        assertFalse(screen(main).contains("Pão com queijo"));
        // Option 101's state row holds finalizado 1.
        assertEquals(1, rows("foodOptionStates", "fk_idOpcoesRefeicoes", 101).get(0).getInt("finalizado"));
    }

    /** The day finished with the main options of the open meals registered, and its summary. */
    @Test
    public void finishesTheDayAndSeesTheSummary() throws Exception {
        Activity main = startPlan("Dia de descanso");
        // On the rest day, the first finalize icon finishes the whole day, and the dialog lists
        // the main option of each meal still open.
        withId(main.getWindow().getDecorView(), R.id.imageViewFinalize).get(0).performClick();
        idle();
        Dialog dialog = waitForDialog("Finish meal plan");
        assertTrue(visibleTexts(dialog.getWindow().getDecorView()).containsAll(List.of("Pão com queijo", "Pescada com batata")));
        tap(dialog.getWindow().getDecorView(), "Finish and register");
        waitForText(main, "Pescada");
        List<String> shown = screen(main);
        // The summary shows each meal with the foods registered and their amounts, including foods
        // added through the dialog.
        assertTrue(shown.toString(), shown.containsAll(List.of("Plano de emagrecimento", "Pequeno-almoço", "Pão com queijo", "Pão integral", "60 g",
                "Jantar", "180 g", "Azeite", "1 col. sop.")));
        // Finishing sets dataFinalizacao on the member's session row, and five meal registers are
        // written in total.
        assertFalse(rows("foodPlanSessions", "numSocio", "1001").get(0).isNull("dataFinalizacao"));
        assertEquals(5, rows("mealRegists", "numSocio", "1001").size());
    }

    /** Tokens that expire before step 1 and step 2 load: each gets a new token and loads again. */
    @Test
    public void renewsAnExpiredTokenOnBothSteps() throws Exception {
        Activity main = openFromHome("Plano Alimentar");
        waitForText(main, "Plano de emagrecimento");
        tap(main, "Plano de emagrecimento");
        waitForText(main, "Start meal plan");
        // Tokens are expired just before the step 1 load; the training-day meals appearing shows
        // that load succeeded after a renewal.
        server.expireTokens();
        tap(main, "Start meal plan");
        waitForText(main, "Frango com arroz");

        // Expired again before step 2, so exactly two renewals are expected, one per step.
        server.expireTokens();
        tap(main, "Aveia com leite");
        tap(main, "Choose this option");
        waitForText(main, "Leite meio-gordo");
        assertEquals(2, server.calls().stream().filter(c -> c.endsWith("generateTokenByClient")).count());
    }

    /** A quantity the server refuses, and a server that can't be reached: nothing is registered. */
    @Test
    public void refusedOrFailedRegisterStoresNothing() throws Exception {
        Activity main = openOption("Aveia com leite");
        tap(main, "Aveia");
        ((EditText) withId(main.getWindow().getDecorView(), R.id.editTextEvo).get(0)).setText("0");
        tap(main, "Save");
        // A quantity of 0 is refused with a validation dialog, which is dismissed so Save can be
        // tapped again.
        waitForDialog("Indique uma quantidade válida.").dismiss();

        // BASE_URL is a static field, so every later request goes to this local port and fails
        // with the no-connection dialog.
        Constants.BASE_URL = "http://127.0.0.1:9/";
        tap(main, "Save");
        waitForDialog("No connection");
        // Neither the refused nor the failed attempt left a register for the member.
        assertTrue(rows("mealRegists", "numSocio", "1001").isEmpty());
    }
}
