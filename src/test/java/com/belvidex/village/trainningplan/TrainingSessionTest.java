/*
 * Robolectric tests that drive the training plan screens as the seeded member, through the tap,
 * screen, waitFor and dialog helpers of AppTestBase, and then check both what is shown and the
 * rows the test server holds. Each test logs in through openPlan, or startSession, which calls
 * openPlan and then taps Start. The rows helper reads a server table back so that each screen
 * action can be checked against the stored data. The plan singleton is reset before each test, and
 * the inherited main field is set on each login. sessionId, more and the row helpers only make
 * sense after a session has been started.
 */
package com.belvidex.village.trainningplan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;
import com.belvidex.village.library.CountdownTimerService;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.RestClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The training session, from the home grid's "Training plan", as the seed's member Beatriz. */
public class TrainingSessionTest extends AppTestBase {

    /** A new start of the app: the plan the previous test loaded is not kept. */
    @Before
    public void freshPlan() {
        // The loaded plan lives in the ListaPlanoTreino singleton, which outlives a single test,
        // so it is dropped here to make each test load its plan again from the server.
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
    }

    // ---- driving the screens ----

    private List<JSONObject> rows(String table, String field, Object value) throws Exception {
        // Returns, in table order, every row of the server table whose field has the same string
        // form as value, so the int 100 matches a stored "100" and the string "1007" matches a
        // stored 1007; rows without the field are skipped, and an empty list comes back when
        // nothing matches, which makes a caller's get(0) throw.
        List<JSONObject> found = new ArrayList<>();
        JSONArray all = server.table(table);
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).opt(field) != null && all.getJSONObject(i).get(field).toString().equals(value.toString()))
                found.add(all.getJSONObject(i));
        return found;
    }

    /** The row of the exercise list that shows this exercise. */
    private View row(View plan, String exercise) {
        // Only the child views the RecyclerView has laid out are searched, not every adapter
        // position, so an exercise must be on screen to be found.
        RecyclerView list = plan.findViewById(R.id.listViewExercises);
        // The screen is redrawn first, so the scan sees the list as it is after any change a tap
        // has caused.
        frame();
        for (int i = 0; i < list.getChildCount(); i++)
            if (withText(list.getChildAt(i), exercise) != null)
                return list.getChildAt(i);
        // Fails the test with the exercise's name rather than returning null to the caller.
        throw new AssertionError("no row shows " + exercise);
    }

    /** Logs in as Beatriz and opens the training plan menu: her last plan opens. */
    private View openPlan() {
        // Sets the inherited main activity, which later steps use for main.findViewById and
        // shadowOf(main).
        main = logInAs("bia", "treino789");
        tap(main.getWindow().getDecorView(), "Plano de Treino");
        View plan = screen(VirtualGymInitTrainningPlanFragment.class);
        // The exercise list having an adapter is taken as the sign that the plan is in place,
        // because the rows cannot be searched before it.
        waitFor("the plan's exercises", () -> ((RecyclerView) plan.findViewById(R.id.listViewExercises)).getAdapter() != null);
        frame();
        return plan;
    }

    /** The current plan opens on its first letter; the letter picker shows the others; the plan's notes. */
    @Test
    public void viewTheCurrentPlan() throws Exception {
        View plan = openPlan();
        List<String> texts = visibleTexts(plan);
        // The labels are checked together, and the list is printed on failure to show what the
        // screen actually held.
        assertTrue(texts.toString(), texts.containsAll(List.of("Plan A", "Hip thrust", "Remo ergómetro", "Start")));
        // "Prancha lateral" belongs to Plan B, so its absence shows that only letter A's exercises
        // are listed at first.
        assertFalse(texts.contains("Prancha lateral"));
        // Opening plan 100 sets its lido field to 1 on the server.
        assertEquals(1, rows("trainingPlans", "id_planoTreino", 100).get(0).getInt("lido"));

        // The plan type label opens the letter picker, and choosing Plan B refills the same list
        // in place.
        tap(plan.findViewById(R.id.textViewPlanType));
        tapInDialog("Plan B");
        texts = visibleTexts(plan);
        assertTrue(texts.toString(), texts.containsAll(List.of("Plan B", "Prancha lateral", "Alongamento de glúteos")));
    }

    /** Another request of the app's shared client ends while the plan's is being sent: the plan still opens. */
    @Test
    public void thePlanOpensThoughARequestBesideItEndsFirst() {
        // Adds an interceptor at position 0 of the shared client. When the plan request goes out,
        // it first sends a second request on the same client and context and reads that reply to
        // the end, so a reply from a request alongside the plan's one ends before the plan's own.
        DefaultHttpClient http = (DefaultHttpClient) RestClient.client.getHttpClient();
        HttpRequestInterceptor beside = (request, context) -> {
            // Matched by a substring of the URI, so only the plan request sets off the extra call.
            if (request.getRequestLine().getUri().contains("getTrainingPlanInformationById"))
                EntityUtils.consume(http.execute(new HttpGet(server.baseUrl() + "api.php?method=getSendEmailToClients"),
                        RestClient.client.getHttpContext()).getEntity());
        };
        http.addRequestInterceptor(beside, 0);
        try {
            openPlan();
        } finally {
            // Removed in finally so the interceptor does not stay on the shared client and fire in
            // later tests, even when openPlan fails.
            http.removeRequestInterceptorByClass(beside.getClass());
        }
    }

    /** A new plan from the trainer, with a message: the training menu offers it first; Start opens it, now read. */
    @Test
    public void newPlanPromptOpensTheNewPlan() throws Exception {
        // Copies plan 100 through its string form, so the seeded row is left as it is, and gives
        // the copy id 101, scheme 4, a later start date and a message for the prompt.
        server.insert("trainingPlans", new JSONObject(rows("trainingPlans", "id_planoTreino", 100).get(0).toString())
                .put("id_planoTreino", 101).put("numEsquema", 4).put("inicio", "2026-12-01").put("mensagem", "O teu novo plano está pronto!"));
        // Copies exercise 100 into plan 101, so the new plan has an exercise to show.
        server.insert("planExercises", new JSONObject(rows("planExercises", "id_planoExercicio", 100).get(0).toString())
                .put("id_planoExercicio", 104).put("fk_idPlanoTreino", 101));
        main = logInAs("bia", "treino789");
        tap(main.getWindow().getDecorView(), "Plano de Treino");
        assertNotNull(dialogWith("O teu novo plano está pronto!"));
        tapInDialog("Start");
        screen(VirtualGymInitTrainningPlanFragment.class);
        // The plan fragment's arguments carry 101, showing that Start opened the new plan and not
        // the seeded one.
        assertEquals(101, shown(VirtualGymInitTrainningPlanFragment.class).getArguments().getInt("id_planoTreino"));
        // rows throws checked exceptions, so inside the condition they are turned into an
        // AssertionError, which fails the test instead of being swallowed.
        waitFor("the new plan read", () -> {
            try {
                return rows("trainingPlans", "id_planoTreino", 101).get(0).getInt("lido") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Starts letter A: the screen turns to the running session. */
    private View startSession() {
        View plan = openPlan();
        tap(plan, "Start");
        // The session counts as started once the Finish area becomes visible.
        waitFor("the session to start", () -> plan.findViewById(R.id.linearLayoutFinalize).getVisibility() == View.VISIBLE);
        frame();
        return plan;
    }

    /** Starting a session opens letter A on the server and shows its duration, Finish and the plan's notes. */
    @Test
    public void startASession() throws Exception {
        View plan = startSession();
        // Start is hidden once a session is running.
        assertEquals(View.GONE, plan.findViewById(R.id.buttonInitPlan).getVisibility());
        List<JSONObject> sessions = rows("trainingSessions", "numSocio", "1007");
        // The member has one earlier session in the seed, so the new one is the second row, and it
        // is last in table order.
        assertEquals(2, sessions.size());
        assertEquals("A", sessions.get(1).getString("plano"));
        // A null end date marks the session as still open.
        assertTrue(sessions.get(1).isNull("data_finalizacao"));

        tap(plan.findViewById(R.id.linearLayoutObs));
        assertNotNull(dialogWith("Beber água entre as séries."));
    }

    /** The start with an expired token: a new token, and the start is sent again. */
    @Test
    public void startRenewsAnExpiredToken() throws Exception {
        // The token is expired only after the plan has loaded, so the start request is the first
        // one to meet it.
        View plan = openPlan();
        server.expireTokens();
        tap(plan, "Start");
        waitFor("the session to start", () -> plan.findViewById(R.id.linearLayoutFinalize).getVisibility() == View.VISIBLE);
        // Two rows, as in startASession, show that the resent start added a single session and not
        // two.
        assertEquals(2, rows("trainingSessions", "numSocio", "1007").size());
        assertTrue(server.calls().toString().contains("generateTokenByClient"));
    }

    /**
     * Takes the last session row of member 1007 as the one just started; it is meant to be called
     * after startSession, and with no rows at all, get(-1) throws.
     */
    private int sessionId() throws Exception {
        List<JSONObject> sessions = rows("trainingSessions", "numSocio", "1007");
        return sessions.get(sessions.size() - 1).getInt("idClientesHistoricoTreinosAtividadesGrupo");
    }

    /**
     * The field index is the child position in the row's grid: 0 is the load and 1 is the
     * repetitions, the order of the labels recordSeries checks. Text is only set, nothing is
     * saved.
     */
    private void type(View row, int field, String value) {
        ViewGroup grid = row.findViewById(R.id.gridLayout);
        ((android.widget.EditText) grid.getChildAt(field).findViewById(R.id.editTextEvo)).setText(value);
    }

    /**
     * Counts the series views in Hip thrust's row, after searching for the row again.
     */
    private int seriesShown(View plan) {
        return ((ViewGroup) row(plan, "Hip thrust").findViewById(R.id.linearLayoutSeries)).getChildCount();
    }

    /** A series' load and repetitions are saved; a series is added and removed; the series' records are cleared. */
    @Test
    public void recordSeries() throws Exception {
        View plan = startSession();
        // The tap expands the row. The row is then looked up again, since the list may have
        // redrawn it.
        tap(row(plan, "Hip thrust"));
        View row = row(plan, "Hip thrust");
        assertTrue(visibleTexts(row).containsAll(List.of("Carga", "(kg)", "Repetições", "(rep)")));
        type(row, 0, "40");
        type(row, 1, "12");
        tap(row.findViewById(R.id.buttonSaveSeries));
        int session = sessionId();
        // The wait ends when the call log holds the save request, before the records are read.
        waitFor("the series' records", () -> server.calls().contains("api.php?method=addEvolutionBySeries"));
        List<JSONObject> records = rows("evolutionRecords", "fk_idClientesHistoricoTreinosAtividadesGrupo", session);
        // Two records for series 1, one for the load and one for the repetitions.
        assertEquals(2, records.size());
        assertEquals("40", records.get(0).getString("registo"));
        assertEquals(1, records.get(0).getInt("serie"));

        // Hip thrust starts with three series, so adding one gives 4 and a confirmed removal gives
        // back 3.
        assertEquals(3, seriesShown(plan));
        tap(row(plan, "Hip thrust").findViewById(R.id.imageViewAddSerie));
        assertEquals(4, seriesShown(plan));
        tap(row(plan, "Hip thrust").findViewById(R.id.imageViewRemoveSeries));
        tapInDialog("Delete");
        assertEquals(3, seriesShown(plan));

        // Series 1 is selected before clearing, and clearing needs the Delete confirmation.
        tap(((ViewGroup) row(plan, "Hip thrust").findViewById(R.id.linearLayoutSeries)).getChildAt(0));
        tap(row(plan, "Hip thrust").findViewById(R.id.removeAllRegists));
        tapInDialog("Delete");
        // The wait ends only when the session has no records left.
        waitFor("the records to be cleared", () -> {
            try {
                return rows("evolutionRecords", "fk_idClientesHistoricoTreinosAtividadesGrupo", session).isEmpty();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** A cardio parameter whose description, "FC", is shorter than the three letters of its default abbreviation. */
    private void addHeartRate() throws Exception {
        // Adds a parameter with id 104 to group 2, "Cardio", whose two-letter description "FC" is
        // shorter than a three-letter cut, and whose unit is "bpm".
        server.insert("evolutionTypes", new JSONObject().put("idRelacaoEvolucaoGruposTreino", 105).put("idGruposPlanoTreino", 2)
                .put("descricaoGrupoTreino", "Cardio").put("chartIndex", "2").put("idEvolucoesTreino", 104).put("descricao", "FC")
                .put("iconName", "icon_freq_card").put("abreviaturaDescricao", "bpm").put("tipoResposta", "1").put("regex", "^[0-9]{2,3}$"));
    }

    /** An exercise's row shows a parameter with a short description. */
    @Test
    public void rowShowsAParameterWithAShortName() throws Exception {
        addHeartRate();
        View plan = startSession();
        tap(row(plan, "Remo ergómetro"));
        List<String> texts = visibleTexts(row(plan, "Remo ergómetro"));
        // The expanded row shows each parameter's full description, with its unit in brackets, for
        // the new "FC" as well as for "Distância".
        assertTrue(texts.toString(), texts.containsAll(List.of("Distância", "(km)", "FC", "(bpm)")));
    }

    /** Values typed and not saved are saved on leaving the session, each exercise once, with no false warning. */
    @Test
    public void leavingTheSessionSavesTheValuesTyped() throws Exception {
        View plan = startSession();
        int session = sessionId();
        tap(row(plan, "Hip thrust"));
        type(row(plan, "Hip thrust"), 0, "40");
        type(row(plan, "Hip thrust"), 1, "12");
        // Tapping the activity title asks whether to leave the running session, and "Yes"
        // confirms.
        tap(main.findViewById(R.id.textViewTitle));
        tapInDialog("Yes");
        // Exactly two records, for load and repetitions, show that each value was saved once and
        // not once per save path.
        waitForRows("the values saved", "evolutionRecords", "fk_idClientesHistoricoTreinosAtividadesGrupo", session, 2);
        // Every dialog shown so far is checked, and none still showing may hold the empty-values
        // warning.
        for (Dialog d : ShadowDialog.getShownDialogs())
            assertFalse(d.isShowing() && visibleTexts(d.getWindow().getDecorView()).toString().contains("No values were entered"));
    }

    /**
     * Waits for an exact count, so 0 can be used to wait for a deletion and 1 for a single insert.
     */
    private void waitForRows(String what, String table, String field, Object value, int count) {
        waitFor(what, () -> {
            try {
                return rows(table, field, value).size() == count;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    /** An exercise is marked done, then undone. */
    @Test
    public void markAnExerciseDone() throws Exception {
        View plan = startSession();
        int session = sessionId();
        tap(row(plan, "Hip thrust"));
        tap(row(plan, "Hip thrust").findViewById(R.id.buttonFinExercise));
        // One finished-exercise row is stored for this session.
        waitForRows("the exercise done", "finishedExercises", "fk_idClientesHistoricoTreinosAtividadesGrupo", session, 1);
        // Redrawn so the row shows its finished icon before that icon is checked.
        frame();
        assertEquals(View.VISIBLE, row(plan, "Hip thrust").findViewById(R.id.imageViewExerciseFinalized).getVisibility());

        tap(row(plan, "Hip thrust"));
        // Tapping "Finished" in the expanded row undoes the mark and deletes the server row.
        tap(row(plan, "Hip thrust"), "Finished");
        waitForRows("the exercise undone", "finishedExercises", "fk_idClientesHistoricoTreinosAtividadesGrupo", session, 0);
        assertEquals(View.GONE, row(plan, "Hip thrust").findViewById(R.id.imageViewExerciseFinalized).getVisibility());
    }

    /** The rest timer runs from the plan screen and its notification's Stop ends it. */
    @Test
    public void restTimer() throws Exception {
        View plan = startSession();
        tap(row(plan, "Hip thrust"));
        TextView time = row(plan, "Hip thrust").findViewById(R.id.textViewTime);
        // The rest time starts at one minute.
        assertEquals("01:00", time.getText().toString());
        tap(row(plan, "Hip thrust").findViewById(R.id.imageViewPlay));

        // Robolectric records the started service's intent without running the service, so the
        // test builds the service itself from that intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(CountdownTimerService.class.getName(), started.getComponent().getClassName());
        // Replies still on their way are handled first: a redraw moves Robolectric's clock by a frame.
        waitForReplies();
        // Delivers the start with start id 1, so the stop intent later comes in as start id 2.
        ServiceController<CountdownTimerService> timer = Robolectric.buildService(CountdownTimerService.class, started).create().startCommand(0, 1);
        // Moving the clock 3 seconds takes 01:00 to 00:57, which shows that the service's ticks
        // reach the row's text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("00:57", time.getText().toString());

        // The foreground notification is titled with the exercise name, and its first action is
        // Stop.
        Notification notification = shadowOf(timer.get()).getLastForegroundNotification();
        assertEquals("Hip thrust", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Stop", notification.actions[0].title.toString());
        // The Stop action's PendingIntent is opened up to the intent it wraps and then handed to
        // the running service.
        Intent stop = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        timer.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(timer.get()).isStoppedBySelf());
        // The service is destroyed by hand, since Robolectric does not tear it down when it stops
        // itself.
        timer.destroy();
        idle();
        // After the stop, the text is back at 01:00, and another 3 seconds leave it there, so no
        // countdown is still running.
        assertEquals("01:00", time.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("01:00", time.getText().toString());
    }

    /**
     * Finishing with an exercise left undone: the dialog offers to complete it with its
     * values; the session closes and the summary shows the series recorded.
     */
    @Test
    public void finishTheSession() throws Exception {
        View plan = startSession();
        int session = sessionId();
        tap(row(plan, "Hip thrust"));
        // Only series 1's load is typed, which leaves series 2 for the finish dialog to complete.
        type(row(plan, "Hip thrust"), 0, "42.5");
        tap(plan.findViewById(R.id.linearLayoutFinalize));
        Dialog finish = dialogWith("Finish and register");
        assertNotNull(finish);
        ((android.widget.CheckBox) withText(finish.getWindow().getDecorView(), "Remo ergómetro")).setChecked(false);
        tapInDialog("Finish and register");

        View summary = screen(VirtualGymTrainningPlanResumeFragment.class);
        waitFor("the summary", () -> withText(summary, "Hip thrust") != null);
        frame();
        List<String> texts = visibleTexts(summary);
        // series 2 is completed with its last value
        assertTrue(texts.toString(), texts.containsAll(List.of("Hip thrust", "42.5", "37.5", "OK")));
        assertFalse(texts.contains("Remo ergómetro"));
        JSONObject closed = rows("trainingSessions", "idClientesHistoricoTreinosAtividadesGrupo", session).get(0);
        // An end date is now set on the session row.
        assertFalse(closed.isNull("data_finalizacao"));
        List<JSONObject> done = rows("finishedExercises", "fk_idClientesHistoricoTreinosAtividadesGrupo", session);
        assertEquals(1, done.size());
        // The single finished exercise is 900, Hip thrust, the id that the video link in
        // exerciseDetails also carries.
        assertEquals("900", done.get(0).getString("id_maqExercicio"));
        // Two records are stored, matching the two Hip thrust values shown on the summary.
        assertEquals(2, rows("evolutionRecords", "fk_idClientesHistoricoTreinosAtividadesGrupo", session).size());

        // OK leaves the summary and goes back to the plan, where Start is offered again.
        tap(summary, "OK");
        View again = screen(VirtualGymInitTrainningPlanFragment.class);
        waitFor("the plan again", () -> withText(again, "Start") != null);
    }

    /** The summary's column for a parameter with a short description. */
    @Test
    public void summaryShowsAParameterWithAShortName() throws Exception {
        // The new "FC" parameter gives the summary a short column name to build.
        addHeartRate();
        // a distance rowed in the last session, so that the rowing has a record to complete it with
        server.insert("evolutionRecords", new JSONObject(rows("evolutionRecords", "id", 100).get(0).toString())
                .put("id", 102).put("type", 2).put("idExercicio", "901").put("fk_idRelacaoEvolucaoGruposTreino", 102).put("serie", 1).put("registo", "2"));
        // The session is finished with nothing typed, so the values shown come from the earlier
        // records.
        View plan = startSession();
        tap(plan.findViewById(R.id.linearLayoutFinalize));
        tapInDialog("Finish and register");
        View summary = screen(VirtualGymTrainningPlanResumeFragment.class);
        waitFor("the summary", () -> withText(summary, "Remo ergómetro") != null);
        frame();
        List<String> texts = visibleTexts(summary);
        // Column headers show the first three letters of the description plus the unit:
        // "Distância" and "km" give "Dis(km)", while "FC" has only two letters, so it stays whole
        // in "FC(bpm)".
        assertTrue(texts.toString(), texts.containsAll(List.of("Remo ergómetro", "Dis(km)", "FC(bpm)")));
    }

    /**
     * Throws ClassCastException if the view is not a TextView, and NullPointerException if the id
     * is not on the screen.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** An exercise's image, video in full screen, description and muscles; the next and previous exercises. */
    @Test
    public void exerciseDetails() throws Exception {
        View plan = startSession();
        // Tapping the exercise's image, not the row, opens its details.
        tap(row(plan, "Hip thrust").findViewById(R.id.imageViewExercise));
        View details = screen(VirtualGymExerciseDetailsFragment.class);
        assertEquals("Hip thrust", text(details, R.id.textViewName));
        assertEquals("Image", text(details, R.id.textViewTabTitle));
        // The expand button shows the image in a dialog, which is dismissed so that it does not
        // catch later dialog taps.
        tap(details.findViewById(R.id.imageViewExpandView));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        tap(details.findViewById(R.id.imageViewText));
        assertEquals("Barra", text(details, R.id.textViewSpecs));
        tap(details.findViewById(R.id.imageViewGM));
        assertEquals("Glúteos", text(details, R.id.textViewGP1));
        assertEquals("Core", text(details, R.id.textViewGP2));
        tap(details.findViewById(R.id.imageViewVideo));
        // On the video tab, tapping the picture starts the full-screen activity. The link it
        // receives carries exercise 900 and member 1007.
        tap(details.findViewById(R.id.imageView));
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals("com.belvidex.village.MediaFullScreen", video.getComponent().getClassName());
        assertTrue(video.getStringExtra("webViewDirectLink"), video.getStringExtra("webViewDirectLink").contains("tag=musc&id=900&numSocio=1007"));

        tap(details.findViewById(R.id.nextButton));
        assertEquals("Remo ergómetro", text(details, R.id.textViewName));
        // Remo ergómetro hides the muscles tab.
        assertEquals(View.GONE, details.findViewById(R.id.imageViewGM).getVisibility());
        // With two exercises, going next from the last one wraps round to the first, and previous
        // goes back to the last.
        tap(details.findViewById(R.id.nextButton));
        assertEquals("Hip thrust", text(details, R.id.textViewName));
        tap(details.findViewById(R.id.previousButton));
        assertEquals("Remo ergómetro", text(details, R.id.textViewName));
    }

    /** Opens an entry of Hip thrust's "more" sheet during a session. */
    private View more(String entry, Class<? extends Fragment> screen) {
        // Each call starts a new session, so every test that uses it runs inside a session.
        View plan = startSession();
        tap(row(plan, "Hip thrust"));
        tap(row(plan, "Hip thrust").findViewById(R.id.imageViewMore));
        tapInDialog(entry);
        return screen(screen);
    }

    /**
     * The records of Hip thrust's load per session, a value edited and a record deleted;
     * the chart with the last record, its page showing the records left, expanded.
     */
    @Test
    public void exerciseEvolution() throws Exception {
        View history = more("Records table", VirtualGymExerciseEvolutionHistory.class);
        // The seed holds Hip thrust loads of 35 for S1 and 37.5 for S2 in Plan A.
        waitFor("the records", () -> withText(history, "37.5") != null);
        assertEquals("Carga", text(history, R.id.textViewTabTitle));
        assertTrue(visibleTexts(history).containsAll(List.of("Plan A", "S1", "35", "S2", "37.5")));

        tap(history.findViewById(R.id.imageViewMoreOptions));
        tapInDialog("Edit records");
        Dialog edit = dialogWith("Edit records");
        ((TextView) withText(edit.getWindow().getDecorView(), "35")).setText("36");
        tapInDialog("Save");
        waitFor("the new value", () -> withText(history, "36") != null);
        assertEquals("36", rows("evolutionRecords", "id", 100).get(0).getString("registo"));

        tap(history.findViewById(R.id.imageViewMoreOptions));
        tapInDialog("Delete records");
        Dialog delete = dialogWith("Delete records");
        ((android.widget.CheckBox) ((ViewGroup) withText(delete.getWindow().getDecorView(), "37.5").getParent()).getChildAt(0)).setChecked(true);
        tapInDialog("Delete");
        waitFor("the record deleted", () -> withText(history, "37.5") == null);
        assertTrue(rows("evolutionRecords", "id", 101).isEmpty());

        tap(history, "Progress chart");
        // After the deletion, 36 is the last record shown on the chart tab.
        waitFor("the last record", () -> "36".equals(text(history, R.id.textViewLastRegist)));
        android.webkit.WebView chart = history.findViewById(R.id.chartview);
        String url = shadowOf(chart).getLastLoadedUrl();
        // The chart URL carries the member, type 3, machine 900, filter 100 and a limit of 5.
        assertTrue(url, url.endsWith("chartsNew/index.php?typeOfGraph=1&numSocio=1007&type=3&fk_idMaq=900&typeFilter=100&limite=5"));
        // The page is fetched straight from the test server, since Robolectric's WebView does not
        // render it. It must show the load heading and 36 kg, and not the deleted 37.5.
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            String page = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            assertTrue(page, page.contains("<h3>Carga</h3>") && page.contains("<td>36 kg</td>") && !page.contains("37.5"));
        }
        // The page-finished callback is called by hand, because Robolectric's WebView does not
        // fire it.
        shadowOf(chart).getWebViewClient().onPageFinished(chart, url);
        tap(history.findViewById(R.id.imageViewExpandView));
        View expanded = screen(com.belvidex.village.VirtualGymGraphsExpanded.class);
        idle();
        String big = shadowOf((android.webkit.WebView) expanded.findViewById(R.id.webView)).getLastLoadedUrl();
        // The expanded chart asks for eight dates instead of the tab's limit of 5.
        assertTrue(big, big.contains("fk_idMaq=900&typeFilter=100&nDates=8"));
    }

    /**
     * Looks up the notes screen again and waits for a given text on it; callers take the returned
     * view after each change.
     */
    private View noteScreen(String shows) {
        View notes = screen(com.belvidex.village.VirtualGymNotesFragment.class);
        waitFor("the notes showing " + shows, () -> withText(notes, shows) != null);
        frame();
        return notes;
    }

    /**
     * Fills the add-note screen's text and applies it; the same screen is used for both adding and
     * editing.
     */
    private void writeNote(String text) {
        View add = screen(com.belvidex.village.VirtualGymAddNoteFragment.class);
        ((TextView) add.findViewById(R.id.editText)).setText(text);
        tap(add.findViewById(R.id.textViewApply));
    }

    /** Notes on an exercise: pinned, added, edited, then all deleted at once. */
    @Test
    public void exerciseNotes() throws Exception {
        more("My notes", com.belvidex.village.VirtualGymNotesFragment.class);
        View notes = noteScreen("Banco na posição 4.");
        // The pin icon is found in the note's line, two parents up from its text.
        tap(((View) withText(notes, "Banco na posição 4.").getParent().getParent()).findViewById(R.id.imageView));
        waitFor("the note pinned", () -> server.calls().contains("api.php?method=executeNoteOperationToExerciseByClient"));
        // Pinning sets pinned to 1 on note 100.
        assertEquals(1, rows("exerciseNotes", "idRelacaoMaquinaClienteNotas", 100).get(0).getInt("pinned"));

        tap(notes.findViewById(R.id.imageViewAdd));
        writeNote("Pés afastados.");
        notes = noteScreen("Pés afastados.");
        // The member now has two notes, which are shown under the pinned and other headings.
        assertEquals(2, rows("exerciseNotes", "numSocio", "1007").size());
        assertTrue(visibleTexts(notes).containsAll(List.of("Pinned", "Other notes")));

        tap(notes, "Pés afastados.");
        tap(notes, "Edit");
        writeNote("Pés à largura dos ombros.");
        notes = noteScreen("Pés à largura dos ombros.");
        // Only one row holds the edited text, so the edit changed the note in place.
        assertEquals(1, rows("exerciseNotes", "nota", "Pés à largura dos ombros.").size());

        tap(notes.findViewById(R.id.imageViewDelete));
        tap(notes, "Select all");
        // The apply button is enabled once every note is selected, and the deletion then needs
        // confirming.
        assertTrue("apply is enabled once all are selected", notes.findViewById(R.id.buttonApply).isEnabled());
        tap(notes.findViewById(R.id.buttonApply));
        tapInDialog("Delete");
        waitForRows("the notes deleted", "exerciseNotes", "numSocio", "1007", 0);
    }

    /** The exercise count per type of the letter shown; the training days, changed and saved. */
    @Test
    public void trainingDataAndExerciseCount() throws Exception {
        View plan = openPlan();
        tap(plan.findViewById(R.id.imageViewSeeOptions));
        tapInDialog("Number of exercises");
        View count = screen(VirtualGymPlanosListViewActivity.class);
        List<String> texts = visibleTexts(count);
        // The labels come as type and count pairs, in the shown order: letter A has one cardio
        // exercise and one strength exercise.
        assertEquals(List.of("Functional training", "0", "Cardio", "1", "Strength training", "1", "Stretching", "0"), texts);

        // Going back brings the plan screen back, so it is looked up again before its options are
        // used.
        main.onBackPressed();
        plan = screen(VirtualGymInitTrainningPlanFragment.class);
        tap(plan.findViewById(R.id.imageViewSeeOptions));
        tapInDialog("Scheme 3 data");
        View data = screen(VirtualGymTrainingDataActivity.class);
        // The seed has Wednesday and Saturday checked and Monday not.
        waitFor("the training days", () -> ((android.widget.CheckBox) withText(data, "Wednesday")).isChecked());
        assertTrue(((android.widget.CheckBox) withText(data, "Saturday")).isChecked());
        assertFalse(((android.widget.CheckBox) withText(data, "Monday")).isChecked());
        ((android.widget.CheckBox) withText(data, "Monday")).setChecked(true);
        tap(data, "Save");
        // Checking Monday gives three stored days for the member.
        waitForRows("the days saved", "trainingDays", "numSocio", "1007", 3);
        // The three stored values are compared in table order.
        assertEquals(List.of(-1, 1, 4), List.of(rows("trainingDays", "numSocio", "1007").get(0).getInt("diaSemana"),
                rows("trainingDays", "numSocio", "1007").get(1).getInt("diaSemana"), rows("trainingDays", "numSocio", "1007").get(2).getInt("diaSemana")));
    }

    /**
     * An exercise marked done with an expired token: a new token, and it is sent again; with the
     * server out of reach, it is shown undone again with a message.
     */
    @Test
    public void markDoneRenewsTheTokenOrFails() throws Exception {
        View plan = startSession();
        int session = sessionId();
        // Tokens are expired after the session starts, so the finish request is the one that must
        // renew the token.
        server.expireTokens();
        tap(row(plan, "Hip thrust"));
        tap(row(plan, "Hip thrust").findViewById(R.id.buttonFinExercise));
        waitForRows("the exercise done", "finishedExercises", "fk_idClientesHistoricoTreinosAtividadesGrupo", session, 1);
        assertTrue(server.calls().toString().contains("generateTokenByClient"));

        // With the server stopped, the next mark cannot reach it.
        server.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the list's change animations
        tap(row(plan, "Remo ergómetro"));
        tap(row(plan, "Remo ergómetro").findViewById(R.id.buttonFinExercise));
        // The failure is reported in a dialog.
        waitFor("the failure", () -> dialogWith("Falha ao registar") != null);
        frame();
        // The rowing row's finished icon stays hidden after the failure.
        assertEquals(View.GONE, row(plan, "Remo ergómetro").findViewById(R.id.imageViewExerciseFinalized).getVisibility());
    }
}
