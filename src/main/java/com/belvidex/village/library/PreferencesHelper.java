package com.belvidex.village.library;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's app preferences, kept in the "com.virtualgym" shared preferences. Values are read
 * when the helper is made; setters change only the helper until savePreferences stores them.
 */
public class PreferencesHelper {

    private static final String KEY_AUTOMATIC_LOGIN = "automaticLogin";

    private SharedPreferences prefs;
    private boolean boolAutomaticLogin;

    /**
     * Automatic login is on until the user turns it off in the settings.
     */
    public PreferencesHelper(Context context) {
        // Only the automatic login value is read; the helper holds no other key of this file.
        prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
        boolAutomaticLogin = prefs.getBoolean(KEY_AUTOMATIC_LOGIN, true);
    }

    public boolean getBoolAutomaticLogin() {
        return boolAutomaticLogin;
    }

    /**
     * Not stored until savePreferences; a helper made before then still reads the old value.
     */
    public void setBoolAutomaticLogin(boolean boolAutomaticLogin) {
        this.boolAutomaticLogin = boolAutomaticLogin;
    }

    public void savePreferences() {
        // apply() writes in the background and reports no failure; other readers of the file see
        // the new value at once.
        prefs.edit().putBoolean(KEY_AUTOMATIC_LOGIN, boolAutomaticLogin).apply();
    }
}
