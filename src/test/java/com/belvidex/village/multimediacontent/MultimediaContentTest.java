/*
 * Checks the member's media-content screen against rows the fake server is seeded with. It covers
 * the list by category and sub-category, the "seen" and favourite filters, the favourite star with
 * its server rows, the details screen with its first-view log and full-screen player, and token
 * renewal. It extends EvaluationAreaTest, which supplies main, openFromHome, screen and table.
 * Most tests begin with openContent, which waits until a known title is listed. The list renders
 * titles with a trailing " - ", so the assertions match that exact text.
 */
package com.belvidex.village.multimediacontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import com.belvidex.village.MediaFullScreen;
import com.belvidex.village.R;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.physicalevaluation.EvaluationAreaTest;

import org.json.JSONArray;
import org.junit.Test;

import java.util.List;

/** The gym's content, from the home grid's "Conteúdos". */
public class MultimediaContentTest extends EvaluationAreaTest {

    /**
     * Waiting for a known title makes sure the server's list has arrived before any test reads the
     * rows.
     */
    private View openContent() {
        openFromHome("Conteúdos");
        View content = screen(VirtualGymMultimediaContent.class);
        waitFor("the content", () -> shows(content, "Alongamentos matinais - "));
        return content;
    }

    /** The list row (a card) showing this text. */
    private static View row(View content, String text) {
        // The loop climbs from the TextView until its parent is the RecyclerView, which yields the
        // card itself, so ids inside the card, such as the star, can be found. The text must
        // belong to a list row, or the loop walks off the view tree.
        View v = withText(content, text);
        while (!(v.getParent() instanceof RecyclerView))
            v = (View) v.getParent();
        return v;
    }

    private int star(View content, String name) {
        ImageButton button = row(content, name).findViewById(R.id.imageViewAddRemoveFavs);
        // The star is identified by the drawable resource it was created from, read through the
        // shadow, because the ImageButton only exposes a Drawable.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /**
     * Builds member 1001's favourite content ids in table order, joined by spaces. An empty result
     * is "".
     */
    private String favourites() {
        JSONArray rows = table("contentFavourites");
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < rows.length(); i++)
            if (rows.optJSONObject(i).optString("numSocio").equals("1001"))
                ids.append(rows.optJSONObject(i).optInt("fk_idConteudosMedia")).append(' ');
        return ids.toString().trim();
    }

    /**
     * Picks a filter option by its label and applies it. screen and frame then wait until the
     * content list is back and redrawn, so the caller can read its texts at once.
     */
    private void filterBy(View content, String option) {
        content.findViewById(R.id.imageViewFilter).performClick();
        View filters = screen(VirtualGymFiltersFragment.class);
        tap(filters, option);
        filters.findViewById(R.id.buttonApply).performClick();
        screen(VirtualGymMultimediaContent.class);
        frame();
    }

    @Test
    public void browseByCategoryAndSubCategory() {
        View content = openContent();
        List<String> all = texts(content);
        assertTrue(all.containsAll(List.of("All days", "Treino", "Nutrição", "Rui Professor", "Mobilidade", "02 November 2026", "10:00",
                "Plano de força para iniciantes - ", "Papas de aveia com fruta - ", "Marta Nutricionista", "Respiração guiada - ", "07:00")));
        // This title exists but is not published yet, so it must not be listed.
        assertFalse("not published yet", all.contains("Agachamento: a técnica - "));

        tap(content, "Treino");
        List<String> training = texts(content);
        assertTrue(training.containsAll(List.of("Mobilidade", "Força", "Alongamentos matinais - ", "Plano de força para iniciantes - ")));
        assertFalse(training.contains("Papas de aveia com fruta - "));

        // Choosing a sub-category narrows the list further and makes the sub-category label
        // visible.
        tap(content, "Força");
        assertTrue(texts(content).contains("Plano de força para iniciantes - "));
        assertFalse(texts(content).contains("Alongamentos matinais - "));
        assertEquals(View.VISIBLE, content.findViewById(R.id.textViewSubCategory).getVisibility());
    }

    @Test
    public void filterBySeenAndByFavourites() {
        View content = openContent();
        filterBy(content, "Vistos");
        // The filter's own name appears among the texts, and only content already opened remains.
        assertTrue(texts(content).containsAll(List.of("Vistos", "Plano de força para iniciantes - ")));
        assertFalse("only what was opened", texts(content).contains("Alongamentos matinais - "));

        // Filters are cleared first so that "Só favoritos" is not combined with "Vistos".
        content.findViewById(R.id.imageViewRemoveFilters).performClick();
        filterBy(content, "Só favoritos");
        assertTrue(texts(content).containsAll(List.of("Só favoritos", "Papas de aveia com fruta - ")));
        assertFalse(texts(content).contains("Plano de força para iniciantes - "));
    }

    @Test
    public void favouriteAndUnfavourite() throws Exception {
        View content = openContent();
        // At the start only the porridge content (id 3) is a favourite. Tracing the server rows:
        // favourites() reads "3"; starring the stretching (id 1) appends it, giving "3 1";
        // removing the porridge leaves "1".
        assertEquals(R.drawable.fav_black, star(content, "Papas de aveia com fruta - "));
        assertEquals(R.drawable.fav_grey, star(content, "Alongamentos matinais - "));

        row(content, "Alongamentos matinais - ").findViewById(R.id.imageViewAddRemoveFavs).performClick();
        // The wait also requires the title to be listed, because row() needs the card to be
        // present.
        waitFor("the star", () -> shows(content, "Alongamentos matinais - ") && star(content, "Alongamentos matinais - ") == R.drawable.fav_black);
        assertEquals("3 1", favourites());

        row(content, "Papas de aveia com fruta - ").findViewById(R.id.imageViewAddRemoveFavs).performClick();
        // The test waits on the server first, then calls frame so the star is redrawn before it is
        // checked.
        waitFor("the favourite removed", () -> favourites().equals("1"));
        frame();
        assertEquals(R.drawable.fav_grey, star(content, "Papas de aveia com fruta - "));
    }

    @Test
    public void detailsAndFullScreenTheFirstViewLogged() throws Exception {
        View content = openContent();
        tap(content, "Alongamentos matinais - ");
        View details = screen(VirtualGymMultimediaContentDetails.class);
        List<String> shown = texts(details);
        assertTrue(shown.containsAll(List.of("Alongamentos matinais - ", "Treino > Mobilidade", "02 November 2026")));
        assertTrue(shown.toString().contains("Dez minutos de mobilidade para começar o dia."));
        // Opening the details for the first time logs an access. The last contentAccesses row must
        // name content 1, the stretching.
        waitFor("the first view logged", () -> server.calls().contains("apiMediaContent.php?method=addClientAcessToContent"));
        JSONArray seen = server.table("contentAccesses");
        assertEquals(1, seen.getJSONObject(seen.length() - 1).getInt("idConteudosMedia"));

        details.findViewById(R.id.imageViewOpenView).performClick();
        // The expected link is rebuilt from the stored access token, so it matches whatever token
        // the log-in produced.
        Intent play = shadowOf(main).peekNextStartedActivity();
        String token = main.getSharedPreferences("com.virtualgym", 0).getString("accessToken", "");
        String link = "https://media.village.example/video/1?socio=1001&os=6&token=" + token;
        assertEquals(link, play.getStringExtra("webViewDirectLink"));
        // follow starts the player from main, and the player must load the same link in its
        // WebView.
        Activity player = follow(main);
        assertTrue(player instanceof MediaFullScreen);
        assertEquals(link, shadowOf((android.webkit.WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());

        player.findViewById(R.id.buttonClose).performClick();
        // Close finishes the player activity.
        assertTrue(player.isFinishing());
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void expiredTokenIsRenewedAndTheContentLoadsAgain() throws Exception {
        // Tokens are expired right after log-in, so the first content request fails. The app must
        // request a new token and retry, which is why the content call is counted exactly twice.
        main = logIn();
        server.expireTokens();
        tap(main.getWindow().getDecorView(), "Conteúdos");
        View content = screen(VirtualGymMultimediaContent.class);
        waitFor("the content", () -> shows(content, "Alongamentos matinais - "));
        List<String> calls = server.calls();
        assertTrue(calls.contains("apiUsers.php?method=generateTokenByClient"));
        assertEquals(2, calls.stream().filter(c -> c.endsWith("getMediaContentAvailableByNumSocio")).count());
    }

    @Test
    public void aContentAlreadySeenIsNotLoggedAgain() {
        View content = openContent();
        // This title is already seen (it passes the "Vistos" filter), so opening it must not log
        // an access. idle lets any such call run before the check.
        tap(content, "Plano de força para iniciantes - ");
        screen(VirtualGymMultimediaContentDetails.class);
        idle();
        assertFalse(server.calls().contains("apiMediaContent.php?method=addClientAcessToContent"));
    }
}
