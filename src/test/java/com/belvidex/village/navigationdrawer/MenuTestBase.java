package com.belvidex.village.navigationdrawer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belvidex.village.AppTestBase;
import com.belvidex.village.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the tests of the main menu, the profile and the settings share. */
public abstract class MenuTestBase extends AppTestBase {

    /** The screen MainActivity shows now. */
    protected static Fragment shown(Activity main) {
        // Returns the first non-hidden fragment whose tag contains "##", in the fragment manager's
        // order, or null when none qualifies. Fragments with other tags or no tag are skipped.
        for (Fragment f : ((FragmentActivity) main).getSupportFragmentManager().getFragments())
            if (f.getTag() != null && f.getTag().contains("##") && !f.isHidden())
                return f;
        return null;
    }

    protected static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.textViewTitle)).getText().toString();
    }

    /** Home -> the gear -> Settings. */
    protected static View openSettings(Activity main) {
        main.findViewById(R.id.imageViewSettings).performClick();
        idle();
        return shown(main).getView();
    }

    /** The rows of a server table whose field has this value. */
    protected JSONArray rows(String table, String field, Object value) {
        try {
            JSONArray all = server.table(table), found = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject row = all.getJSONObject(i);
                // Both sides go through String.valueOf, so 21 matches "21". A missing field and a
                // JSON null both read as "null" and match the value "null".
                if (String.valueOf(row.opt(field)).equals(String.valueOf(value)))
                    found.put(row);
            }
            return found;
        } catch (JSONException e) {
            // The exception is rethrown unchecked so rows can be used inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }
}
