package com.belvidex.village.foodplan;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.belvidex.village.AppTestBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * What the food plan, shopping list and records tests share: the texts of the screen, the views
 * with an id, the server's rows and pages. The screen is tall so that whole lists are laid out
 * without scrolling.
 */
@Config(qualifiers = "w360dp-h1600dp")
public abstract class FoodTestBase extends AppTestBase {

    /** The texts of the activity's screen. */
    protected static List<String> screen(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** Taps the view with the id in the nth (0-based) place where it is shown under the root. */
    protected static void tapId(View root, int id, int nth) {
        List<View> views = new ArrayList<>();
        collectId(root, id, views);
        // An nth beyond the number of visible matches throws IndexOutOfBoundsException.
        views.get(nth).performClick();
        idle();
    }

    /** The visible views with the id under the root, in order. */
    protected static List<View> withId(View root, int id) {
        List<View> views = new ArrayList<>();
        collectId(root, id, views);
        return views;
    }

    private static void collectId(View view, int id, List<View> out) {
        // A view that isn't VISIBLE is skipped with its whole subtree, so indexes count shown
        // views only.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // The root itself may match. Order is depth-first, parent before children.
        if (view.getId() == id)
            out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectId(((ViewGroup) view).getChildAt(i), id, out);
    }

    /** The server's rows of a table whose field holds the value. */
    protected List<JSONObject> rows(String table, String field, Object value) {
        try {
            JSONArray all = server.table(table);
            List<JSONObject> found = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) {
                // Both sides are compared as text, so 1001 and "1001" match alike. Rows without
                // the field are skipped.
                if (all.getJSONObject(i).opt(field) != null && all.getJSONObject(i).get(field).toString().equals(String.valueOf(value)))
                    found.add(all.getJSONObject(i));
            }
            return found;
        } catch (JSONException e) {
            // Turned into an AssertionError, so callers need no checked exception and the test
            // fails.
            throw new AssertionError(e);
        }
    }

    /** What the server answers for an address the app loads in a WebView. */
    protected static String fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream(); Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name())) {
            // "\\A" makes the whole stream one token; an empty body gives "".
            return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
        }
    }
}
