/*
 * Tests the supplement area reached from Home. The store screen loads its page, and a
 * recommendations button added to the options bar opens a list; tapping an entry copies its name
 * to the clipboard. The store configuration and an expired token change which requests are made.
 * The tests reuse the log-in, server and screen helpers of the evaluation-area tests they extend.
 */
package com.belvidex.village.suplementation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.belvidex.village.R;
import com.belvidex.village.physicalevaluation.EvaluationAreaTest;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** The supplement store and the supplements recommended to the member. */
public class SupplementationTest extends EvaluationAreaTest {

    @Test
    public void theStoreOpensAtItsAddress() {
        openFromHome("Suplementação");
        View store = screen(VirtualGymSupplementationNewActivity.class);
        assertEquals("https://www.prozis.com/pt/pt", loaded(store.findViewById(R.id.webView)));
    }

    @Test
    public void copyARecommendedSupplement() {
        openFromHome("Suplementação");
        ViewGroup bar = main.findViewById(R.id.linearLayoutOtherOptions);
        // The recommendations button is added only after a server reply, so the bar is polled
        // until it holds exactly one child.
        waitFor("the recommendations button", () -> bar.getChildCount() == 1);
        bar.getChildAt(0).performClick();
        View list = screen(VirtualGymSupplementationRecommendationsActivity.class);
        assertTrue(texts(list).containsAll(List.of("Proteína whey isolada", "Creatina monohidratada", "Ómega 3")));

        tap(list, "Creatina monohidratada");
        // Tapping a recommendation copies its name. The dialog confirms the copy, and the
        // clipboard's first item must hold the same text.
        waitForDialog("The supplement was copied to the clipboard.");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Creatina monohidratada", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void expiredTokenIsRenewedAndTheRecommendationsAskedAgain() throws Exception {
        main = logIn();
        server.expireTokens();
        tap(main.getWindow().getDecorView(), "Suplementação");
        ViewGroup bar = main.findViewById(R.id.linearLayoutOtherOptions);
        waitFor("the recommendations button", () -> bar.getChildCount() == 1);
        // Two calls are expected: the first fails on the expired token and is repeated after the
        // renewal.
        assertEquals(2, server.calls().stream().filter(c -> c.endsWith("getRecomendedSupplementationsNewVersion")).count());
    }

    @Test
    public void leavingBeforeTheRecommendationsArriveLeavesTheNextScreensBarAlone() {
        main = logIn();
        frame();
        // The member goes back as soon as the store opens, before its recommendations arrive.
        tapAndLeaveAtOnce(main, main.getWindow().getDecorView(), "Suplementação");
        // The store screen is gone, and the options bar, which a late reply would fill, stays
        // empty.
        assertEquals(null, shown(VirtualGymSupplementationNewActivity.class));
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.linearLayoutOtherOptions)).getChildCount());
    }

    @Test
    public void withoutAStoreThereIsAWarningAndNoRecommendations() throws Exception {
        // An identifier of the text "null" with an empty search pattern leaves the store without a
        // page. A warning is shown, the web view is hidden, and no recommendations are asked for.
        server.setConfig("getSupplementationType", new JSONObject().put("identificadorProzisNovo", "null").put("searchPattern", ""));
        openFromHome("Suplementação");
        View store = screen(VirtualGymSupplementationNewActivity.class);
        waitForDialog("This page is not available at the moment.");
        assertEquals(View.GONE, store.findViewById(R.id.webView).getVisibility());
        assertFalse(server.calls().contains("apiNutritionMonthlyPlan.php?method=getRecomendedSupplementationsNewVersion"));
    }
}
