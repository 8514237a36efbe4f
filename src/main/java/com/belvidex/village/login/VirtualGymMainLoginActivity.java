/*
 * Login entry screen: it picks a language, loads the static menu and week-day tables in that
 * language, shows two animated waves, then fetches the messaging token and tries an automatic
 * login. The language comes from the system locale, mapped to pt_PT, en_GB or es_ES. A stored
 * "choosenLang", or a "lang" extra that gets stored, overrides it. automaticLogin either polls for
 * a network every 500 ms or, with stored credentials, calls LoginUtilities.loginUser, whose
 * LoginResultInstance callbacks open MainActivity or restore the buttons. State is shared through
 * the "com.virtualgym" preferences and the static myLocale, which onCreate must set before
 * getMenuTitles runs.
 */
package com.belvidex.village.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.belvidex.LayoutRes.WaveView;
import com.belvidex.village.ExceptionHandler.CustomExceptionHandler;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.PreferencesHelper;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public class VirtualGymMainLoginActivity extends AppCompatActivity {
    private Button buttonLogin, buttonRegist;
    private WaveView waveView;
    private ImageView imageViewNoInternetIcon;
    private TextView textViewNoInternet;
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    /**
     * Extras of the launching intent, null when it had none; startApp reads this again later to
     * forward "notificationObject".
     */
    Bundle b;
    /**
     * Static, so it outlives this activity; onCreate sets it and the static getMenuTitles applies
     * it to whatever Context it is given.
     */
    public static Locale myLocale;
    /**
     * Holds only the latest pending network retry posted by automaticLogin, so onDestroy can
     * cancel it.
     */
    Handler handler;
    Runnable myRunnable;

    /**
     * Import the main activity assets
     */
    private void importAssets () {
        // Must run after setContentView, since findViewById looks up views in the inflated layout.
        buttonLogin = findViewById (R.id.buttonLogin);
        buttonRegist = findViewById (R.id.buttonRegist);
        waveView = findViewById(R.id.wave_view);
        imageViewNoInternetIcon = findViewById(R.id.imageViewNoInternetIcon);
        textViewNoInternet = findViewById(R.id.textViewNoInternet);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = getSharedPreferences ("com.virtualgym", Context.MODE_PRIVATE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The crash reporter, installed once per process: this screen starts again after each log-out
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CustomExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(getApplication()));
        }
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Needed here, before importAssets, because the language choice is read from these
        // preferences before the layout exists.
        prefs = getSharedPreferences ("com.virtualgym", Context.MODE_PRIVATE);
        // Throws NullPointerException if the theme gives this activity no action bar.
        Objects.requireNonNull(getSupportActionBar()).hide();
        b = getIntent().getExtras();
        if (b != null) {
            if (b.containsKey("logoutMessage")) {
                // Shown with an empty title; the text comes from whoever started this screen after
                // a log-out.
                showAlertDialogMessage ("", b.getString("logoutMessage"));
            }
        }
        if (b != null && b.containsKey("lang")) {
            // Saved for good, so this language also wins on later launches that carry no "lang"
            // extra.
            prefs.edit().putString("choosenLang", b.getString("lang")).apply();
        }

        /* Set the language */
        String language;
        Locale locale = Locale.getDefault();
        String localeString = locale.toString();
        // Matching uses contains on the full locale string, tested in this order: "en_US" becomes
        // en_GB, "es_MX" becomes es_ES, and an unmatched string such as "fr_FR" falls back to
        // pt_PT.
        if (localeString.contains("pt")) {
            language = "pt_PT";
        }
        else if (localeString.contains("en")) {
            language = "en_GB";
        }
        else if (localeString.contains("es")) {
            language = "es_ES";
        }
        else {
            language = "pt_PT";
        }
        // A stored choice replaces the detected language; the detected one is only the default.
        language = prefs.getString("choosenLang",language);
        // The REST layer gets the full code, e.g. "en_GB", not the Locale object.
        RestClient.lang = language;
        // "en_GB" splits into ["en","GB"] and gives Locale("en","GB"); a stored code with no
        // underscore, such as "es", gives a language-only Locale.
        String langsplit[] = language.split("_");
        if (langsplit.length == 2) {
            myLocale = new Locale(langsplit[0], langsplit[1]);
        }
        else {
            myLocale = new Locale(langsplit[0]);
        }

        if (myLocale == null) {
            myLocale = new Locale ("pt", "PT");
        }

        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        // Applies the locale to this activity's resources; getMenuTitles repeats the same update
        // on the application context's resources.
        res.updateConfiguration(conf, dm);
        // The layout's texts are read in the language just set
        setContentView (R.layout.main_login);
        importAssets ();
        // Runs after myLocale is set, so the week-day and menu tables are read in the chosen
        // language.
        getMenuTitles (getApplicationContext ());

        /* Adjust the font scale */
        adjustFontScale (getResources().getConfiguration());

        TextView textViewOla = findViewById(R.id.textViewOla);
        textViewOla.setText (R.string.ol_seja_bem_vindo);
        // Reads the "don't keep activities" developer option; when it is on (value 1), a warning
        // dialog is shown.
        if (Settings.System.getInt(getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) == 1) {
            showAlertDialogMessage(getString(R.string.warning), String.format(getString(R.string.login_labels_15)));
        }
        // Setup the wave view
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        float widthPixels = metrics.heightPixels;
        float heightPixels = metrics.widthPixels*1.11f;

        // The first one
        WaveView.WaveData waveData = new WaveView.WaveData (heightPixels, widthPixels * 0.04f, widthPixels * 0.342f, 0,
                getResources().getColor(R.color.gymColorWaveColor1), getResources().getColor(R.color.gymColorWaveColor1), 1.0f, 5000, false);
        waveData.setGradientOrientation(1);
        // The second one
        WaveView.WaveData waveData2 = new WaveView.WaveData (heightPixels, widthPixels * 0.055f, widthPixels * 0.334f, 0,
                getResources().getColor(R.color.gymColorWaveColor2), getResources().getColor(R.color.gymColorWaveColor3), 1.0f, 5000, true);
        waveData2.setGradientOrientation(1);

        // Both waves are added in order; the animation started here is resumed in onResume and
        // paused in onDestroy.
        this.waveView.addWaveData(waveData);
        this.waveView.addWaveData(waveData2);
        this.waveView.startAnimation();
        setLayout ();

        /* Update the firebase token */
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // On a failed task an empty token is stored, so "notificationToken" is written
                // either way before automaticLogin runs.
                String firebaseToken = "";
                if (task.isSuccessful()) {
                    firebaseToken = task.getResult();
                }
                prefs.edit().putString("notificationToken", firebaseToken).apply();

                // The login attempt waits for the token request to finish, so any login that uses
                // the stored token finds it already saved.
                automaticLogin ();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        waveView.resumeAnimation();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Status bar colour is only set on Lollipop and later, where Window.setStatusBarColor
            // exists.
            window.setStatusBarColor(Color.parseColor ("#F5F5F5"));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pausing the waves and dropping the pending retry keeps neither running after the
        // activity is gone.
        waveView.pauseAnimation();
        if (handler != null) {
            handler.removeCallbacks(myRunnable);
        }
    }

    public void adjustFontScale(Configuration configuration) {
        // Only scales above 1.0 change: e.g. 1.3 becomes 1.0, and scaledDensity becomes 1.0 ×
        // density, so sp text sizes render like dp. Scales at or below 1.0 are left as they are.
        if (configuration.fontScale > 1.0f) {
            configuration.fontScale = 1.0f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getBaseContext().getResources().updateConfiguration(configuration, metrics);
        }
    }

    private void setLayout () {
        buttonLogin.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The login and register screens are started on top of this one without finishing
                // it, so Back returns here.
                Intent intent = new Intent(getApplicationContext(), VirtualGymLoginActivity.class);
                startActivity(intent);
            };
        });

        /* Set the register button switch */
        buttonRegist.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), VirtualGymRegistActivity.class);
                startActivity(intent);
            };
        });
    }

    /**
     * Do the automatic login if a password is stored
     */
    public void automaticLogin () {
        // For one specific package name, the club code and both gym names saved in preferences are
        // passed to Constants.updateGymName, but only when all three keys exist.
        if (getPackageName().equals("com.belvidex.Demos")) {
            if (prefs.contains("clubCode") && prefs.contains("GYM_NAME") && prefs.contains("GYM_NAME_LONG")) {
                Constants.updateGymName(this, prefs.getString("clubCode",""), prefs.getString("GYM_NAME",""), prefs.getString("GYM_NAME_LONG",""));
            }
        }
        // With no connection, the buttons are hidden and this method retries every 500 ms until a
        // network shows up. Each retry replaces handler and myRunnable, and onDestroy cancels
        // the pending callback.
        if (!isNetworkAvailable ()) {
            disableLogin();
            imageViewNoInternetIcon.setVisibility(View.VISIBLE);
            textViewNoInternet.setVisibility(View.VISIBLE);
            handler = new Handler ();
            myRunnable = new Runnable() {
                @Override
                public void run() {
                    automaticLogin ();
                }
            };
            handler.postDelayed(myRunnable, 500);
        }
        else {
            // The buttons are shown first; if an automatic login then starts, disableLogin hides
            // them again until a LoginResult callback arrives.
            enableLogin();
            imageViewNoInternetIcon.setVisibility(View.GONE);
            textViewNoInternet.setVisibility(View.GONE);
            PreferencesHelper preferencesHelper = new PreferencesHelper(this);
            String username, password;
            // Automatic login needs a non-empty "nome", the automatic-login flag from
            // PreferencesHelper, and a non-empty stored password; otherwise the user just sees the
            // buttons.
            if (prefs.getString ("nome", "").length() != 0 && preferencesHelper.getBoolAutomaticLogin ()) {
                password = prefs.getString ("password", "");
                if (password.length() > 0) {
                    disableLogin();
                    // Falls back to an empty username when none is stored; the login call is made
                    // anyway.
                    username = prefs.getString ("username", "");

                    /* Log the user */
                    LoginUtilities.loginUser(this, prefs, username, password, new LoginResultInstance());
                }
            }
        }
    }

    /**
     * Receives the outcome of LoginUtilities.loginUser; each path either leaves this screen or
     * makes the buttons visible again.
     */
    private class LoginResultInstance implements LoginUtilities.LoginResult {

        @Override
        public void success(String name, String extraMessage) {
            // The name and extra message are not used here; success goes straight to the main
            // screen.
            startApp ();
        }

        @Override
        public void error(String errorTitle, String errorMessage) {
            enableLogin();
            showAlertDialogMessage(errorTitle, errorMessage);
            // Dropping the stored password means the next launch fails the password check in
            // automaticLogin and does not retry the same credentials.
            prefs.edit().remove("password").apply();
        }

        @Override
        public void updateApp () {
            enableLogin();
            // Unlike error, the stored password is kept, so automatic login is tried again on the
            // next launch.
            LoginUtilities.showUpdateMessage(VirtualGymMainLoginActivity.this);
        }
    }

    /**
     * Enable the login and register button
     */
    private void enableLogin () {
        buttonRegist.setVisibility(View.VISIBLE);
        buttonLogin.setVisibility(View.VISIBLE);
    }

    /**
     * Disable the login and register button
     */
    private void disableLogin () {
        // INVISIBLE keeps the buttons' space in the layout, so the screen does not shift while a
        // login is running.
        buttonRegist.setVisibility(View.INVISIBLE);
        buttonLogin.setVisibility(View.INVISIBLE);
    }

    /**
     * Start the App
     * Launch the main activity
     */
    private void startApp () {
        try {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            // Forwards the notification payload this screen was started with, so MainActivity can
            // act on it after the login.
            if (b != null && b.containsKey("notificationObject")) {
                intent.putExtra("notificationObject", b.getString("notificationObject"));
            }
            // Combined with finish() below, this removes the login screen, so Back from
            // MainActivity does not return to it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
        catch (Exception e) {
            // So we cannot proceed
        }
    }

    /**
     * Check if we have a network connection
     *
     * @return if we have a network connection
     */
    private boolean isNetworkAvailable () {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (cm != null) {
            // getActiveNetworkInfo returns null when no network is active; both null cases count
            // as no connection.
            activeNetwork = cm.getActiveNetworkInfo();
        }
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Show a dialog with the given message
     *
     * @param title String title to show
     * @param message String message to show
     */
    private void showAlertDialogMessage (String title, String message) {
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(this, title, message);
        // The dialog gets a single button, labelled by settings_fragment_4, with no listener
        // attached.
        customDialog.setNegativeLabel(getString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * Static so it can be called with any Context; it uses the static myLocale, so it belongs
     * after onCreate has set that field.
     */
    public static void getMenuTitles (Context applicationContext) {
        Resources res = applicationContext.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = myLocale;
        res.updateConfiguration(conf, dm);
        String[] diasSemana = applicationContext.getResources().getStringArray(R.array.days_list);
        // Both tables are replaced rather than appended to, so a repeated call does not duplicate
        // the days.
        ConstantsNew.WEEK_DAYS = new ArrayList<>();
        ConstantsNew.WEEK_DAYS_ID = new HashMap<>();
        // Ids start at -1 for the first entry
        int x = -1;
        for (String item : diasSemana) {
            ConstantsNew.WEEK_DAYS.add (item);
            // The post-increment hands out -1, 0, 1 and so on in array order: with seven entries
            // the ids run from -1 to 5, and a repeated day name keeps the last id.
            ConstantsNew.WEEK_DAYS_ID.put(item, x++);
        }
        // These titles come from resources after the locale update, so they follow the chosen
        // language; the last four below are fixed strings in every language.
        MenuTitles.title_gamification = applicationContext.getString(R.string.title_gamification);
        MenuTitles.title_Plano_Treino = applicationContext.getString(R.string.title_Plano_Treino);
        MenuTitles.title_marcacoes = applicationContext.getString(R.string.title_marcacoes);
        MenuTitles.title_Metas = applicationContext.getString(R.string.title_Metas);
        MenuTitles.title_Notifications = applicationContext.getString(R.string.title_Notifications);
        MenuTitles.title_Avaliacao_Fisica = applicationContext.getString(R.string.title_Avaliacao_Fisica);
        MenuTitles.title_Mapa_de_Aulas = applicationContext.getString(R.string.title_Mapa_de_Aulas);
        MenuTitles.title_Mapa_de_Aulas_fav = applicationContext.getString(R.string.title_Mapa_de_Aulas_fav);
        MenuTitles.title_Lista_Suplementacao = applicationContext.getString(R.string.title_Lista_Suplementacao);
        MenuTitles.title_Plano_Alimentar = applicationContext.getString(R.string.title_Plano_Alimentar);
        MenuTitles.title_Lista_Compras = applicationContext.getString(R.string.title_Lista_Compras);
        MenuTitles.title_info_pt = applicationContext.getString(R.string.title_info_pt);
        MenuTitles.title_disp_pt = applicationContext.getString(R.string.title_disp_pt);
        MenuTitles.title_inquiries = applicationContext.getString(R.string.title_inquiries);
        MenuTitles.title_Definições = applicationContext.getString(R.string.title_Definições);
        MenuTitles.title_Sair = applicationContext.getString(R.string.title_Sair);
        MenuTitles.title_Content = "Conteúdos";
        MenuTitles.title_Content_Fav = "Conteúdos Favoritos";
        MenuTitles.title_ShareApp = "Partilhar Aplicação";
        MenuTitles.title_regists = "Registos";
    }

}
