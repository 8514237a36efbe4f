/*
 * Drives the shopping-list screen of a food plan from the home grid against the test server,
 * checking the server's shoppingStatus rows after each tap. bought() sums the comprado flags of
 * member 1001's rows, so each waitFor polls until the stored state matches the ticks made on
 * screen. checkBoxOf finds a food's box through the visible texts of the box's parent view. The
 * second test expires the tokens first and checks the renewal call and the empty-list offer.
 */
package com.belvidex.village.foodplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.belvidex.village.R;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The shopping list of a food plan. */
public class ShoppingListTest extends FoodTestBase {

    /**
     * Sums rather than counts, so a row with comprado 0 adds nothing: ticking two items and
     * unticking one gives 1 + 0 = 1.
     */
    private int bought() {
        int bought = 0;
        for (JSONObject row : rows("shoppingStatus", "numSocio", "1001"))
            bought += row.optInt("comprado");
        return bought;
    }

    /** The row of a food in the list. */
    private static CheckBox checkBoxOf(Activity main, String food) {
        // Each checkbox's parent is taken as its row, and the first row whose visible texts
        // include the food wins. A box whose parent lacks the text is skipped.
        for (View row : withId(main.getWindow().getDecorView(), R.id.checkBox)) {
            View parent = (View) row.getParent();
            if (visibleTexts(parent).contains(food))
                return (CheckBox) row;
        }
        throw new AssertionError("no row for " + food + " in " + screen(main));
    }

    /** A plan picked, items ticked and unticked, the list cleared; the chooser shows the progress. */
    @Test
    public void ticksAndClearsTheShoppingListOfAPlan() throws Exception {
        Activity main = openFromHome("Lista de Compras");
        waitForText(main, "Plano de emagrecimento");
        List<String> shown = screen(main);
        assertTrue(shown.toString(), shown.containsAll(List.of("Current list", "Nutritionist: Marta Nutricionista", "Expired plans", "Plano de inverno")));

        tap(main, "Plano de emagrecimento");
        waitForText(main, "Peito de frango");
        shown = screen(main);
        assertTrue(shown.toString(), shown.containsAll(List.of("Aveia", "40g", "Mercearia", "Leite meio-gordo", "450ml", "Talho", "Alface", "50g")));

        checkBoxOf(main, "Aveia").performClick();
        checkBoxOf(main, "Banana").performClick();
        // Waits on the server, not on the checkbox, because a tick only counts once its row is
        // stored.
        waitFor("two items bought", () -> bought() == 2);
        checkBoxOf(main, "Banana").performClick();
        waitFor("one item bought", () -> bought() == 1);
        assertTrue(checkBoxOf(main, "Aveia").isChecked());

        // The first visible clear button under the decor view clears every tick. The later check
        // on Aveia shows the screen was reset as well.
        tapId(main.getWindow().getDecorView(), R.id.imageViewClear, 0);
        waitFor("the list to be cleared", () -> bought() == 0);
        waitForRequests();
        assertTrue(!checkBoxOf(main, "Aveia").isChecked());

        checkBoxOf(main, "Arroz").performClick();
        waitFor("one item bought", () -> bought() == 1);
        // Going back to the plan chooser shows the plan's progress, which is expected to read 7%
        // after one item is bought.
        main.onBackPressed();
        waitForText(main, "7%");
        // The row with food id 9 is expected to be the Arroz row just ticked.
        assertEquals(1, rows("shoppingStatus", "fk_idAlimentos", 9).get(0).getInt("comprado"));
    }

    /** A member with no plan, after an expired token: a new token, then the offer to ask the nutritionist. */
    @Test
    public void noListsAfterANewTokenOffersToAskTheNutritionist() throws Exception {
        Activity main = logInAs("diana", "dieta123");
        server.expireTokens();
        tap(main, "Lista de Compras");
        waitForText(main, "You have no shopping lists.");
        assertTrue(server.calls().contains("apiUsers.php?method=generateTokenByClient"));
        tap(main, "Ask your nutritionist for a plan");
        waitForText(main, "Marta Nutricionista");
    }
}
