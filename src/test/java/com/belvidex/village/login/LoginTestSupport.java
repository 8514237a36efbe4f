package com.belvidex.village.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.belvidex.village.AppTestBase;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** What the log-in and registration tests share: typing, waiting for the launcher, the server's rows, the app's strings, the stored preferences. */
abstract class LoginTestSupport extends AppTestBase {

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * waitFor with room for the launcher, which logs in automatically only once Firebase has
     * given up on its token.
     */
    static void await(String what, BooleanSupplier condition) {
        // Up to three rounds of waitFor, so a slow launcher gets three times its timeout. The
        // first two timeouts are swallowed and only the third is rethrown. The loop also ends as
        // soon as the condition holds.
        for (int i = 0; i < 3 && !condition.getAsBoolean(); i++) {
            try {
                waitFor(what, condition);
            } catch (AssertionError e) {
                if (i == 2)
                    throw e;
            }
        }
    }

    /** Waits until the activity starts another one, and starts that one as Android would. */
    Activity waitForNext(Activity from) {
        // This uses await, not waitFor, because a launcher may only start the next screen after
        // its automatic log-in.
        await("an Activity started by " + from.getClass().getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** The number of rows the server holds in a table. */
    int rows(String table) {
        try {
            // The JSONException is rethrown unchecked so rows can be called inside a
            // BooleanSupplier lambda, as await requires.
            return server.table(table).length();
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static String text(int resId, Object... args) {
        return RuntimeEnvironment.getApplication().getString(resId, args);
    }

    static SharedPreferences prefs() {
        // These must be the same preferences file the app writes, or the stored code and token
        // read here will not be found.
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
    }
}
