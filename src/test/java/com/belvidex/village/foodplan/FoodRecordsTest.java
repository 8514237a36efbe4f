/*
 * Covers what builds up around a food once it is registered: its intake records as a table and as
 * a chart, edit and delete of a record, notes on the food, and the member's personal records
 * screen with search. Most tests first run registerOats, which starts the training-day plan and
 * registers 30 g of oats. They then reach each feature through the food's "…" menu in step 2 via
 * foodOption. Checks combine visible texts, the URLs loaded into WebViews and fetched, and the
 * server's mealRegists and nutritionNotes rows.
 */
package com.belvidex.village.foodplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belvidex.village.R;

import org.junit.Test;

import java.util.List;

/** The intake history, the notes on a food and the personal records. */
public class FoodRecordsTest extends FoodTestBase {

    /** Starts the training day, chooses the oatmeal breakfast and registers 30 g of oats eaten. */
    private Activity registerOats() {
        Activity main = openFromHome("Plano Alimentar");
        waitForText(main, "Plano de emagrecimento");
        tap(main, "Plano de emagrecimento");
        waitForText(main, "Start meal plan");
        tap(main, "Start meal plan");
        waitForText(main, "Aveia com leite");
        tap(main, "Aveia com leite");
        tap(main, "Choose this option");
        waitForText(main, "Finish meal");
        tap(main, "Aveia");
        ((EditText) withId(main.getWindow().getDecorView(), R.id.editTextEvo).get(0)).setText("30");
        tap(main, "Save");
        // Waiting for the row and then for pending requests leaves the screen settled, so callers
        // can tap at once.
        waitFor("the register", () -> rows("mealRegists", "fk_idAlimentos", 1).size() == 1);
        waitForRequests();
        return main;
    }

    /** Opens an entry of the "…" sheet of the nth food of step 2. */
    private void foodOption(Activity main, int nth, String entry) {
        // nth is a position among the food rows of step 2; 0 is the oats row.
        withId(main.getWindow().getDecorView(), R.id.imageViewMoreOptions).get(nth).performClick();
        idle();
        // The sheet is found by the entry's own text and then tapped on that same entry.
        tap(waitForDialog(entry).getWindow().getDecorView(), entry);
    }

    /** The records of a food in a table and a graph; one edited, then deleted. */
    @Test
    public void seesTheIntakeHistoryAndEditsAndDeletesARecord() throws Exception {
        Activity main = registerOats();
        foodOption(main, 0, "Records table");
        waitForText(main, "Plano de emagrecimento");
        List<String> shown = screen(main);
        // The table shows the 30 g register with its meal and plan.
        assertTrue(shown.toString(), shown.containsAll(List.of("Aveia", "30 g", "Pequeno-almoço", "30", "g")));

        tap(main, "Progress chart");
        WebView graph = main.findViewById(R.id.webViewGraph);
        String url = shadowOf(graph).getLastLoadedUrl();
        // The chart is a web page; its URL carries the member, the filter type and a limit of 5
        // entries.
        assertTrue(url, url.endsWith("chartsNew/index.php?typeOfGraph=2&numSocio=1001&typeFilter=1&limite=5"));
        // The page is fetched directly, because the WebView's content is not checked through the
        // view.
        String page = fetch(url);
        assertTrue(page, page.contains("<h3>Aveia</h3>") && page.contains("<td>30 g</td>"));
        main.findViewById(R.id.imageViewExpandView).performClick();
        idle();
        ViewGroup screens = main.findViewById(R.id.container);
        // Expanding pushes a new screen onto the container; the last child is the newest, and its
        // page asks for eight dates instead of the five-entry limit.
        url = shadowOf((WebView) screens.getChildAt(screens.getChildCount() - 1).findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("typeOfGraph=2&numSocio=1001&typeFilter=1&nDates=8"));
        assertTrue(fetch(url).contains("<td>30 g</td>"));
        // Back closes the expanded chart before the table tab is used again.
        main.onBackPressed();
        idle();

        tap(main, "Records table");
        withId(main.getWindow().getDecorView(), R.id.imageViewMoreOptions).get(0).performClick();
        idle();
        tap(dialogView("Edit records"), "Edit records");
        View edit = dialogView("Meal");
        // Only the first EditText of the meal dialog is filled; 45 replaces 30 in both the table
        // and the register row.
        first(edit, EditText.class).setText("45");
        tap(edit, "Save");
        waitForText(main, "45 g");
        assertEquals("45", rows("mealRegists", "fk_idAlimentos", 1).get(0).getString("registo"));

        withId(main.getWindow().getDecorView(), R.id.imageViewMoreOptions).get(0).performClick();
        idle();
        tap(dialogView("Delete records"), "Delete records");
        View delete = dialogView("Meal");
        // The record must be ticked in the dialog before Delete removes it.
        first(delete, CheckBox.class).setChecked(true);
        tap(delete, "Delete");
        waitFor("the record to be deleted", () -> rows("mealRegists", "fk_idAlimentos", 1).isEmpty());
        waitForRequests();
        // With no records left, the table no longer shows the plan's name.
        assertFalse(screen(main).contains("Plano de emagrecimento"));
    }

    /** A note on a food written, edited, pinned and deleted. */
    @Test
    public void keepsNotesOnAFood() throws Exception {
        Activity main = registerOats();
        foodOption(main, 0, "Food notes");
        waitForRequests();
        // The add icon opens a blank note; its first editText takes the note text.
        tapId(main.getWindow().getDecorView(), R.id.imageViewAdd, 0);
        ((EditText) withId(main.getWindow().getDecorView(), R.id.editText).get(0)).setText("Prefiro aveia fina");
        tap(main, "Save");
        waitForText(main, "Prefiro aveia fina");
        assertEquals(1, rows("nutritionNotes", "fk_idAlimentos", 1).size());

        tap(main, "Prefiro aveia fina");
        tap(main, "Edit");
        ((EditText) withId(main.getWindow().getDecorView(), R.id.editText).get(0)).setText("Aveia fina ao pequeno-almoço");
        tap(main, "Save");
        waitForText(main, "Aveia fina ao pequeno-almoço");

        // The first row's icon in the notes list toggles the pin; the server row's pinned field
        // becomes 1 and the text keeps its edited value.
        tapId(withId(main.getWindow().getDecorView(), R.id.listViewNotes).get(0), R.id.imageView, 0);
        waitFor("the pin", () -> rows("nutritionNotes", "fk_idAlimentos", 1).get(0).optInt("pinned") == 1);
        assertTrue(screen(main).contains("Pinned"));
        assertEquals("Aveia fina ao pequeno-almoço", rows("nutritionNotes", "fk_idAlimentos", 1).get(0).getString("nota"));

        tap(main, "Aveia fina ao pequeno-almoço");
        tap(main, "Delete");
        // Deleting asks for confirmation, and only after it is the member's last note row removed.
        tap(dialogView("Do you want to delete this note?"), "Delete");
        waitFor("the note to be deleted", () -> rows("nutritionNotes", "numSocio", "1001").isEmpty());
        waitForRequests();
        assertFalse(screen(main).contains("Aveia fina ao pequeno-almoço"));
    }

    /** The records of training and food, searched, and a food's history opened. */
    @Test
    public void browsesThePersonalRecords() {
        Activity main = registerOats();
        // Up to five back presses return toward the screen offering Registos; the bound stops the
        // loop if it never shows.
        for (int i = 0; i < 5 && !screen(main).contains("Registos"); i++) {
            main.onBackPressed();
            idle();
        }
        tap(main, "Registos");
        // The records screen opens with no training records, then the Food tab lists the oats with
        // a count of 1.
        waitForText(main, "There are no records yet.");

        tap(main, "Food");
        waitForText(main, "Aveia");
        assertTrue(screen(main).containsAll(List.of("Your food records", "1")));
        EditText search = (EditText) withId(main.getWindow().getDecorView(), R.id.editTextSearch).get(0);
        search.setText("leite");
        // The search runs on an Enter key-down event; a query matching another food hides the
        // oats.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertFalse(screen(main).contains("Aveia"));
        // An upper-case query is entered next, and the oats entry is then opened from the results.
        search.setText("AVE");
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();

        tap(main, "Aveia");
        // The food's history shows the 30 g register.
        waitForText(main, "30 g");
        assertTrue(screen(main).contains("Records history"));
    }

    /** An exercise with records opens its history from the records, on the parameter recorded. */
    @Test
    public void opensAnExerciseHistoryFromTheRecords() {
        // This member already has exercise records, so the records screen lists an exercise at
        // once.
        Activity main = logInAs("bia", "treino789");
        tap(main, "Registos");
        waitForText(main, "Hip thrust");
        tap(main, "Hip thrust");
        waitForText(main, "37.5");
        // Its history opens on the recorded parameter, Carga, with the values recorded.
        assertTrue(screen(main).toString(), screen(main).containsAll(List.of("Carga", "35", "Records history")));
    }
}
