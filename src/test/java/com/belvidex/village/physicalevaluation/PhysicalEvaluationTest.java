/*
 * Drives the member's physical evaluation screen against the server inherited from the base
 * classes. Each test opens the screen from the home grid through openEvaluation, acts on it with
 * swipes, taps, row sheets and dialogs, and then checks two things: the texts on screen, and the
 * rows of the server's "evaluationAnswers" table as read by answer. rowOption reaches a table
 * row's own "…" button by climbing from the parameter's label. page and pageFinished stand in for
 * what a WebView would fetch and report on a device. The tests cover the table and chart, the
 * record-type filter, adding, editing and deleting records, refusals, token renewal and the notes
 * dialogs.
 */
package com.belvidex.village.physicalevaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.R;
import com.belvidex.village.VirtualGymGraphsExpanded;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.filters.VirtualGymFiltersSeeAllFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/** The member's physical evaluation, from the home grid's "Avaliação Física". */
public class PhysicalEvaluationTest extends EvaluationAreaTest {

    /**
     * Waits for "Peso" because the table fills only after the screen's load, so a caller that read
     * the screen at once could see it still empty.
     */
    private View openEvaluation() {
        openFromHome("Avaliação Física");
        View evaluation = screen(VirtualGymPhysicalEvaluationFragment.class);
        waitFor("the evaluation", () -> shows(evaluation, "Peso"));
        return evaluation;
    }

    /** Opens the "…" sheet of the parameter's row in the table and taps one of its options. */
    private void rowOption(View evaluation, String parameter, String option) {
        // The label is nested inside its row, so the loop climbs parent by parent until the parent
        // is the RecyclerView. That view is the row item, and its imageViewMore is that row's
        // button rather than the screen's own.
        View v = withText(evaluation, parameter);
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        v.findViewById(R.id.imageViewMore).performClick();
        tapInDialog(option);
    }

    /**
     * A linear scan by idRespostasAvaliacaoFisicaClientes that returns null when no row has the
     * id; the tests use the null to show that a record was not created or was deleted.
     */
    private JSONObject answer(int id) throws Exception {
        JSONArray answers = server.table("evaluationAnswers");
        for (int i = 0; i < answers.length(); i++)
            if (answers.getJSONObject(i).getInt("idRespostasAvaliacaoFisicaClientes") == id)
                return answers.getJSONObject(i);
        return null;
    }

    /** The page that the server answers at the address a WebView was given. */
    private static String page(String url) throws Exception {
        // Opens a plain connection to the same address the WebView was given, so the test reads
        // the page the server builds there; try-with-resources closes the stream, and the bytes
        // are decoded as UTF-8.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The reply to a WebView's page is over: the screen shows it after its delay. */
    private void pageFinished(WebView webView) {
        // A Robolectric WebView fetches nothing, so the test calls the screen's
        // WebViewClient.onPageFinished itself with the last loaded address. It then moves the main
        // looper's clock on by 600 ms so that work posted with a delay runs.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, loaded(webView));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        frame();
    }

    @Test
    public void resultsByTypeInATableAndByParameterInACurveExpanded() throws Exception {
        // The seeded data has several weight values (68, 69, 70), a goal of 65, and "Massa gorda"
        // with 24 and 20 in the same "Composição corporal" group.
        View evaluation = openEvaluation();
        List<String> body = texts(evaluation);
        assertTrue(body.containsAll(List.of("Composição corporal", "Peso", "20 Nov 2026", "68", "69", "70", "65", "Massa gorda", "24", "20")));
        assertFalse("a group without parameters has no tab", body.contains("Testes de força"));

        // A left swipe moves to the next group's tab, "Perímetros"; "Peso" is gone, so only the
        // current group's rows are on screen.
        swipeLeft(evaluation);
        assertTrue(texts(evaluation).containsAll(List.of("Perímetros", "Perímetro da cintura", "82", "84", "Perímetro da coxa", "55")));
        assertFalse(texts(evaluation).contains("Peso"));

        // "Chart" switches to the curve of one parameter; it starts on Peso, with its last records
        // and its goal of 65.
        tap(evaluation, "Chart");
        assertTrue(texts(evaluation).containsAll(List.of("Peso", "Last record:", "68", "69", "kg", "Goal", "65")));
        WebView graph = evaluation.findViewById(R.id.webViewGraph);
        String url = loaded(graph);
        // typeFilter=1 matches Peso, whose parameter id is 1 as the add test shows, and limite=5
        // caps the points. After "Massa gorda" is picked below, the same address carries
        // typeFilter=2.
        assertEquals(server.baseUrl() + "chartsNew/index.php?typeOfGraph=3&numSocio=1001&typeFilter=1&limite=5", url);
        assertTrue(page(url).contains("<td>2026-10-20</td><td>69 kg</td><td>Pessoal</td>"));

        // Marks the page finished before tapping expand, the order the screen meets on a device
        // once the chart has loaded.
        pageFinished(graph);
        evaluation.findViewById(R.id.imageViewExpandView).performClick();
        View expanded = screen(VirtualGymGraphsExpanded.class);
        // The expanded view asks for the same chart with nDates=8 in place of limite=5.
        assertEquals(server.baseUrl() + "chartsNew/index.php?typeOfGraph=3&numSocio=1001&typeFilter=1&nDates=8",
                loaded(expanded.findViewById(R.id.webView)));

        expanded.findViewById(R.id.imageViewFilter).performClick();
        tap(screen(VirtualGymFiltersFragment.class), "See all");
        tap(screen(VirtualGymFiltersSeeAllFragment.class), "Massa gorda");
        // Lets work the pick posted with a delay run before Apply is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        screen(VirtualGymFiltersFragment.class).findViewById(R.id.buttonApply).performClick();
        screen(VirtualGymGraphsExpanded.class);
        assertEquals(server.baseUrl() + "chartsNew/index.php?typeOfGraph=3&numSocio=1001&typeFilter=2&nDates=8",
                loaded(expanded.findViewById(R.id.webView)));
    }

    @Test
    public void filterTheTableByTypeOfRecord() {
        View evaluation = openEvaluation();
        // The screen's own filter icon opens filters with a Type section (Professional, Personal)
        // and a Parameter section.
        evaluation.findViewById(R.id.imageViewFilter).performClick();
        View filters = screen(VirtualGymFiltersFragment.class);
        assertTrue(texts(filters).containsAll(List.of("Type", "Professional", "Personal", "Parameter", "Perímetro da coxa")));
        tap(filters, "Personal");
        filters.findViewById(R.id.buttonApply).performClick();

        // The wait needs the evaluation back in front and "68" gone, since 68 is a record the
        // Personal filter drops; that absence shows the filtered reload has arrived.
        waitFor("only the member's records", () -> shown(VirtualGymPhysicalEvaluationFragment.class) != null && !shows(evaluation, "68"));
        List<String> own = texts(evaluation);
        assertTrue(own.containsAll(List.of("Peso", "69", "Massa gorda", "20")));
        assertFalse(own.contains("72"));
        assertEquals(View.VISIBLE, evaluation.findViewById(R.id.imageViewFilterAtive).getVisibility());
    }

    @Test
    public void addEditAndDeleteOwnMeasurements() throws Exception {
        View evaluation = openEvaluation();
        // Each option goes through the Peso row's sheet, so new, changed and deleted records all
        // belong to parameter 1.
        rowOption(evaluation, "Peso", "New record");
        View add = dialogView("Register");
        ((EditText) first(add, EditText.class)).setText("67.5");
        tapInDialog("Register");
        waitFor("the new record", () -> shows(evaluation, "67.5"));
        // Id 12 is the id the server gives the first row added to this seeded table.
        JSONObject added = answer(12);
        assertEquals("1001", added.getString("fk_numSocio"));
        assertEquals(1, added.getInt("fk_idVariaveisAvaliacaoFisica"));
        // Type 2 marks a record entered by the member, the kind this screen lets the member
        // change.
        assertEquals(2, added.getInt("type"));

        rowOption(evaluation, "Peso", "Edit records");
        ((EditText) withText(dialogView("Save"), "69")).setText("68.5");
        tapInDialog("Save");
        waitFor("the changed record", () -> shows(evaluation, "68.5"));
        assertEquals("68.5", answer(3).getString("resposta"));

        rowOption(evaluation, "Peso", "Delete records");
        tick(dialogView("Delete"), "67.5");
        tapInDialog("Delete");
        waitFor("the record gone", () -> !shows(evaluation, "67.5"));
        // Only the ticked 67.5 row is removed; record 4 with 68 still holds its value.
        assertNull(answer(12));
        assertEquals("68", answer(4).getString("resposta"));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void onlyTheMembersOwnNumericRecordsChange() throws Exception {
        View evaluation = openEvaluation();
        rowOption(evaluation, "Peso", "New record");
        ((EditText) first(dialogView("Register"), EditText.class)).setText("muito");
        tapInDialog("Register");
        waitForDialog("Indique um valor numérico.");
        assertNull(answer(12));
        tapInDialog("Close");

        rowOption(evaluation, "Peso", "Edit records");
        ((EditText) withText(dialogView("Save"), "72")).setText("71");
        tapInDialog("Save");
        waitForDialog("Só pode alterar os seus próprios registos.");
        assertEquals("72", answer(1).getString("resposta"));
        tapInDialog("Close");

        rowOption(evaluation, "Peso", "Delete records");
        // Record 2 (70) is likewise not the member's own, so deleting it is refused and it stays.
        tick(dialogView("Delete"), "70");
        tapInDialog("Delete");
        waitForDialog("Só pode apagar os seus próprios registos.");
        assertEquals("70", answer(2).getString("resposta"));
    }

    @Test
    public void expiredTokenIsRenewedAndTheDeleteRepeated() throws Exception {
        View evaluation = openEvaluation();
        rowOption(evaluation, "Peso", "Delete records");
        tick(dialogView("Delete"), "69");
        // Tokens expire after the box is ticked but before Delete. The first delete call therefore
        // fails, a new token is fetched through generateTokenByClient, and the delete is sent
        // again, which is why the call appears exactly twice.
        server.expireTokens();
        tapInDialog("Delete");
        waitFor("the record gone", () -> !shows(evaluation, "69"));
        assertNull(answer(3));
        List<String> calls = server.calls();
        assertTrue(calls.contains("apiUsers.php?method=generateTokenByClient"));
        assertEquals(2, calls.stream().filter(c -> c.endsWith("deletePhysicalEvaluationRegistByClient")).count());
    }

    @Test
    public void theLatestNotesAndRecommendations() {
        View evaluation = openEvaluation();
        // The screen-level imageViewMore, not a row's, opens the menu that holds the latest notes
        // and recommendations.
        evaluation.findViewById(R.id.imageViewMore).performClick();
        tapInDialog("Latest notes");
        waitForDialog("Boa evolução do peso desde junho.");
        tapInDialog("Close");
        evaluation.findViewById(R.id.imageViewMore).performClick();
        tapInDialog("Latest recommendations");
        waitForDialog("Manter três treinos por semana e reforçar o trabalho de core.");
    }

    /** Ticks the box of the delete dialog's row showing this value. */
    private static void tick(View dialog, String value) {
        // Takes the label's direct parent as the row and ticks the first CheckBox inside it; this
        // relies on the value's label sitting directly in the row.
        View row = (View) withText(dialog, value).getParent();
        ((CheckBox) first(row, CheckBox.class)).setChecked(true);
    }
}
