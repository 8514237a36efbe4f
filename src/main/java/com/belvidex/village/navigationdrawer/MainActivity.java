/*
 * Hosts the app's signed-in shell: a single activity that swaps fragments into one container,
 * shown below either a member header or a title bar, with a bottom menu fragment beside it.
 * Navigation runs through the changeFragment overloads. They map menu titles to fragments, tag
 * each fragment as class##title##step, and keep one back stack per step in fragmentsStack; the
 * step parsed from the current fragment's tag decides which stack back navigation pops. After each
 * commit the header, orientation, bottom menu and title click are refreshed. A debounced task
 * reports the visible area to the server at most once per area per day, and notification extras
 * are routed to fragments on create and on each new intent.
 */
package com.belvidex.village.navigationdrawer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.belvidex.village.R;
import com.belvidex.village.VirtualGymEditClientData;
import com.belvidex.village.VirtualGymGenericWebViewFragment;
import com.belvidex.village.VirtualGymGraphsExpanded;
import com.belvidex.village.VirtualGymRegists;
import com.belvidex.village.VirtualGymShareApp;
import com.belvidex.village.extraservices.VirtualGymConfirmSession;
import com.belvidex.village.extraservices.VirtualGymPTInfoActivity;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.filters.VirtualGymFiltersSeeAllFragment;
import com.belvidex.village.foodplan.VirtualGymChooseFoodPlanFragment;
import com.belvidex.village.foodplan.VirtualGymChooseShoppingList;
import com.belvidex.village.foodplan.VirtualGymFoodPlanResumeFragment;
import com.belvidex.village.foodplan.VirtualGymInitFoodPlanStep1;
import com.belvidex.village.foodplan.VirtualGymInitFoodPlanStep2;
import com.belvidex.village.foodplan.VirtualGymSeeFoodPlanFragment;
import com.belvidex.village.goals.VirtualGymGoalsActivity;
import com.belvidex.village.inquiries.VirtualGymInquiryHistory;
import com.belvidex.village.library.CircleTransform;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.ovgSurveysUtilities.OVGSurvey;
import com.belvidex.village.library.ovgSurveysUtilities.OVGSurveyDialog;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.multimediacontent.VirtualGymMultimediaContent;
import com.belvidex.village.notifications.VirtualGymListNotificationsFragment;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;
import com.belvidex.village.onlinereservations.VirtualGymGymReservationsFragment;
import com.belvidex.village.onlinereservations.VirtualGymListClassesActivity;
import com.belvidex.village.onlinereservations.VirtualGymOnlineReservActivity;
import com.belvidex.village.physicalevaluation.VirtualGymPhysicalEvaluationFragment;
import com.belvidex.village.ptavailability.VirtualGymCheckPtAvailability;
import com.belvidex.village.schedule.VirtualGymScheduleDetailFragment;
import com.belvidex.village.schedule.VirtualGymScheduleFragment;
import com.belvidex.village.settings.NotificationMenuSettingsActivity;
import com.belvidex.village.settings.SettingsFragment;
import com.belvidex.village.suplementation.VirtualGymSupplementationNewActivity;
import com.belvidex.village.trainningplan.VirtualGymAddExerciseFragment;
import com.belvidex.village.trainningplan.VirtualGymChooseTrainnigPlanFragment;
import com.belvidex.village.trainningplan.VirtualGymCreateTrainningPlanFragment;
import com.belvidex.village.trainningplan.VirtualGymExerciseEvolutionHistory;
import com.belvidex.village.trainningplan.VirtualGymInitTrainningPlanFragment;
import com.belvidex.village.trainningplan.VirtualGymTrainningPlanResumeFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onCreate binds views and opens the home menu, onResume checks the
 * session and arms the usage report, and onPause sets a flag so a pending report does nothing.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Static handle to the latest instance, assigned in importAssets during onCreate; nothing in
     * this class resets it, so it still points at a destroyed activity until a new one is created.
     */
    public static MainActivity instance;

    private FragmentManager fragmentManager;
    /**
     * Fragment shown last in the container. It is set synchronously right after each commit in
     * changeFragment and is null only until the first navigation in onCreate; most helpers read
     * its tag or cast it to decide which screen is showing.
     */
    private Fragment currentFragment = null;
    FrameLayout container;
    /**
     * One back stack per navigation step, keyed by the step number stored in each fragment's tag.
     * Stack.get(0) is the first fragment pushed in that step and peek is the one on screen; step 0
     * has the home menu at its bottom because initMain opens it before any step exists.
     */
    public HashMap<Integer ,java.util.Stack<Fragment>> fragmentsStack;

    private TextView textViewTitle;
    /**
     * linearLayoutOtherOptions holds the extra title-bar buttons added through setCustomBarButton;
     * restoreActionBar empties it after each commit, so screens must add their buttons again after
     * every navigation.
     */
    public LinearLayout linearLayoutOtherOptions, linearLayoutSeparator;
    private ImageView imageViewGoBack, imageViewUser, imageViewSettings, imageViewQrCode;

    private FrameLayout fragmentTabHost;

    /**
     * Shared progress dialog, shown in onCreate and hidden in onResume, so it covers only the time
     * until the first screen is resumed.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Shared training-plan list; both logout paths call removeSingletonInstance on it before
     * returning to the login screen.
     */
    public ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();

    /**
     * Values copied from a notification payload in checkNotification and left on the activity
     * before the matching fragment is opened; nothing in this class clears them, so they keep the
     * last notification's values.
     */
    public String fk_idFuncionariosAtividadesGrupo, data_atividade, Message, Title, idConteudosMedia, messageToRead,
        fk_idQuestionarios, messageToReadAppointments;

    /**
     * Preferences file "com.virtualgym", read for the member number, name, status, NPS survey
     * flags and the per-day usage log keys.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editorPrefs;


    private RelativeLayout relativeLayoutUserInfo, relativeLayoutActionBar;
    private View viewNotifications;

    private TextView textViewNumSocioLabel, textViewNumSocio, textViewName;

    private View boxShadow;

    /**
     * Member number read once in onCreate; sendUsageDateToServer and restoreActionBar read it from
     * prefs again instead of using this field.
     */
    private String numSocio;

    /**
     * Creates the empty step-to-stack map; it must exist before initMain, whose first
     * changeFragment call pushes the home menu onto it.
     */
    private void initDataSets() {
        fragmentsStack = new HashMap<>();
    }

    /**
     * Binds every view the shell uses and caches the fragment manager and preferences. It needs
     * the layout already inflated by setContentView, and it must run before anything that reads
     * prefs or fragmentManager.
     */
    public void importAssets() {
        container = findViewById(R.id.container);
        textViewTitle = findViewById(R.id.textViewTitle);
        linearLayoutOtherOptions = findViewById(R.id.linearLayoutOtherOptions);
        imageViewGoBack = findViewById(R.id.imageViewGoBack);
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        linearLayoutSeparator = findViewById(R.id.linearLayoutSeparator);
        boxShadow = findViewById(R.id.boxShadow);
        relativeLayoutUserInfo = findViewById(R.id.relativeLayoutUserInfo);
        relativeLayoutActionBar = findViewById(R.id.relativeLayoutActionBar);
        imageViewUser = findViewById(R.id.imageViewUser);
        imageViewSettings = findViewById(R.id.imageViewSettings);
        imageViewQrCode = findViewById(R.id.imageViewQrCode);
        textViewName = findViewById(R.id.textViewName);
        textViewNumSocioLabel = findViewById(R.id.textViewNumSocioLabel);
        textViewNumSocio = findViewById(R.id.textViewNumSocio);

        fragmentTabHost = findViewById(R.id.fragmentTabHost);

        viewNotifications = findViewById(R.id.viewNotifications);

        // Exposes this activity through the static field as soon as the views are bound.
        instance = this;

        this.fragmentManager = getSupportFragmentManager();
        // The editor is taken once here; other methods call prefs.edit() each time they write
        // instead of using it.
        this.prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        this.editorPrefs = prefs.edit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Views and prefs first, then the stack map, then navigation: initMain needs all three in
        // place.
        importAssets();

        initDataSets();

        // Discards any existing survey dialog singleton before the usage report, whose callback
        // asks for one bound to this activity, can queue surveys.
        OVGSurveyDialog.removeSingletonInstance();

        // Stays on screen until onResume hides it, after the home menu has been committed.
        this.customProgres.showProgress(this, getString(R.string.wait_progress_dialog_message), true);

        numSocio = prefs.getString("numSocio", "");

        initMain();

        // Reports the login access at once, skipping the 3-second debounce; the per-day check
        // still drops it if this member already sent that id today.
        sendUsageDateToServer(ConstantsNew.LOGIN_ACCESS);
    }

    @Override
    public void onResume() {
        super.onResume();

        //Verificar se esta logged in
        if (MenuTitles.menuToShow == null) {
            // A null or empty menu list is taken as no active session, so the user is sent back to
            // login with the saved password kept.
            logoutWithoutRemovingPassword();
        }
        if (MenuTitles.menuToShow != null && MenuTitles.menuToShow.size() == 0) {
            logoutWithoutRemovingPassword();
        }

        // Correct Lang
        correctLang();

        // Relies on currentFragment having been set by the first changeFragment during onCreate.
        checkIfHasBottomMenu();

        this.customProgres.hideProgress();

        // On API 21 and later the status bar is drawn by the window with a white background
        // instead of being translucent.
        if(Build.VERSION.SDK_INT >= 21){
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.parseColor("#ffffff"));
        }
        try{
            // Refreshes the reservation screen when its last inner change is more than five
            // minutes old: the calendar is moved back five minutes, so after() is true only for
            // older timestamps. Example: a change at 10:00 and a resume at 10:06 give 10:01, which
            // is after 10:00, so changeFragment runs. When the current fragment is another type
            // the cast throws and the exception is ignored.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.MINUTE, -5);
            if (VirtualGymOnlineReservActivity.lastFragmentChange != null &&
                    calendar.after(VirtualGymOnlineReservActivity.lastFragmentChange))
                ((VirtualGymOnlineReservActivity) currentFragment).changeFragment();
        }catch (Exception exc){}


        // Unpausing before scheduling lets the delayed usage report run; if onPause comes first,
        // the pending run finds paused true and does nothing.
        paused = false;
        sendUsageDateToServer();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }


    @Override
    protected void onDestroy() {
        // Hides the shared progress dialog if it is still up, so it does not outlive the activity;
        // any failure is ignored so super.onDestroy always runs.
        try{
            LayoutUtilities.CustomProgressDialog customProgressDialog = LayoutUtilities.CustomProgressDialog.getInstance();
            if (customProgressDialog.isShowing())
                customProgressDialog.hideProgress();
        } catch (Exception e){}
        super.onDestroy();
    }



    /**
     * Starts true so the usage runnable does nothing until the first onResume.
     */
    boolean paused = true;

    /**
     * Created on the thread that builds the activity, so the runnable runs on the UI thread and
     * can read fragment state.
     */
    final Handler handler = new Handler();
    /**
     * Debounced usage report: finds which screen of the current step is showing, maps its class
     * name to an access id and sends it; any failure is printed and dropped.
     */
    final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (!paused) {
                try {
                    String currentTag = null;
                    Fragment currentFragment = null;
                    // In step 0 the bottom entry is the home menu, so with two or more entries
                    // index 1, the first screen opened from home, names the area; with only the
                    // menu, index 0 is used. Other steps use their bottom entry. Example: step 0
                    // holding [menu, plan, exercise] reports the plan's area; an empty stack in
                    // another step sends nothing.
                    int currentStep = getCurrentFragIndex();
                    java.util.Stack<Fragment> stack = MainActivity.this.fragmentsStack.get(currentStep);
                    if (stack.size() > 1 && currentStep == 0) {
                        currentFragment = stack.get(1);
                        // Class.toString yields "class " plus the full name, so the contains
                        // checks below still match on the simple class name.
                        currentTag = currentFragment.getClass().toString();
                    } else if (stack.size() == 1 && currentStep == 0){
                        currentFragment = stack.get(0);
                        currentTag = currentFragment.getClass().toString();
                    } else if (stack.size() > 0) {
                        currentFragment = stack.get(0);
                        currentTag = currentFragment.getClass().toString();
                    }
                    if (currentTag != null) {
                        Integer accessId = null;
                        if (currentTag.contains("VirtualGymInitTrainningPlanFragment"))
                            accessId = ConstantsNew.TRAINING_PLAN_ACCESS;
                        else if (currentTag.contains("VirtualGymInitFoodPlanStep1") || currentTag.contains("VirtualGymInitFoodPlanStep2"))
                            accessId = ConstantsNew.FOOD_PLAN_ACCESS;
                        else if (currentTag.contains("VirtualGymOnlineReservActivity")) {
                            // For the reservation container, the inner newFragment decides the
                            // area; any other inner type leaves accessId null, which
                            // sendUsageDateToServer(Integer) ignores.
                            if (currentFragment instanceof VirtualGymOnlineReservActivity) {
                                VirtualGymOnlineReservActivity onlineReservActivity = (VirtualGymOnlineReservActivity) currentFragment;
                                if (onlineReservActivity.newFragment instanceof VirtualGymListClassesActivity)
                                    accessId = ConstantsNew.GROUP_CLASSES_ACCESS;
                                else if (onlineReservActivity.newFragment instanceof VirtualGymGymReservationsFragment)
                                    accessId = ConstantsNew.OTHER_RESERVES_ACCESS;

                            }
                        }
                        else if (currentTag.contains("VirtualGymPhysicalEvaluationFragment"))
                            accessId = ConstantsNew.PHYS_EVAL_ACCESS;
                        else if (currentTag.contains("VirtualGymScheduleFragment"))
                            accessId = ConstantsNew.SCHEDULE_ACCESS;
                        else if (currentTag.contains("VirtualGymListNotificationsFragment"))
                            accessId = ConstantsNew.NOTIFICATION_ACCESS;
                        else
                            accessId = ConstantsNew.GERAL_ACCESS;
                        sendUsageDateToServer(accessId);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }
    };

    /**
     * Dropping any pending run before posting a new one means a burst of calls sends one report,
     * 3000 ms after the last call.
     */
    public void sendUsageDateToServer() {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Sends one access id per member per day. The ids already sent today are kept in a preference
     * as a ";"-joined list; the server call is made only for ids not yet in it, and the id is
     * added only after the server reports success.
     */
    public void sendUsageDateToServer(Integer accessId) {
        // A null id means no area could be chosen, so nothing is sent or recorded.
        if (accessId == null)
            return;
        // Prefs are read again here instead of using the numSocio field, so the member number is
        // the one currently stored.
        this.prefs = getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        String numSocio = prefs.getString("numSocio", "");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Today's key is logAreas_<member>_<yyyy-MM-dd>, so the log starts empty again each day.
        String lastVerbose = "logAreas_" + numSocio + "_" + simpleDateFormat.format(new Date());
        Map<String, ?> allEntries = prefs.getAll();
        // Removes this member's log keys for other days, so at most today's key is kept after the
        // loop.
        for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
            String key = entry.getKey();
            if (key.contains("logAreas_" + numSocio) && !key.equals(lastVerbose))
                prefs.edit().remove(key).apply();
        }
        String verboseStr = prefs.getString(lastVerbose, "");

        // Example: a stored "3;7" splits to ["3","7"], so id 7 returns here and id 5 goes on; an
        // empty stored value splits to [""], which matches no id.
        List<String> verboseArr = new ArrayList<>(Arrays.asList(verboseStr.split(";")));
        if (verboseArr.contains(String.valueOf(accessId)))
            return;

        // A JSON failure drops the report without recording the id.
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("numSocio", numSocio);
            jsonParams.put("typeOS", 6);
            jsonParams.put("fk_idOperacoesUtilizador", accessId);
            jsonParams.put("versionOS", Build.VERSION.SDK_INT);
        } catch (Exception e){
            e.printStackTrace();
            return;
        }
        String myData = jsonParams.toString();
        StringEntity entity = new StringEntity(myData, "UTF-8");
        RestClient.currentToken = "";
        RestClient.postJson(this,
                Constants.BASE_URL,
                "apiUsers.php?method=addUserOperation",
                entity, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // If decoding fails the string stays empty, the JSON parse below throws,
                        // and the catch at the end swallows it, so the id is not recorded.
                        String responseJSON = "";
                        try {
                            responseJSON = new String(responseBody, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject resp = new JSONObject(responseJSON);
                            // Only a success flag of 1 queues surveys and records the id; any
                            // other value leaves today's log unchanged, so the next trigger sends
                            // it again.
                            if (Integer.valueOf(resp.getInt("successAddUserOperation")) == 1) {
                                OVGSurveyDialog ovgSurveyDialog = OVGSurveyDialog.getSingletonInstance(MainActivity.this);
                                if (resp.has("userInquiries")) {
                                    JSONArray userInquiries = resp.getJSONArray("userInquiries");
                                    // Each entry becomes a survey built from its two ids and is
                                    // added to the shared survey dialog.
                                    for (int pos = 0; pos < userInquiries.length(); pos++) {
                                        JSONObject obj = userInquiries.getJSONObject(pos);
                                        OVGSurvey ovgSurvey = new OVGSurvey(obj.getInt("idQuestionariosOVG"), obj.getInt("fk_idAberturaQuestionarioOVG"));
                                        ovgSurveyDialog.addSurvey(ovgSurvey);
                                    }
                                }
                                // Runs after all surveys are queued, even when the response has no
                                // userInquiries.
                                ovgSurveyDialog.checkForSurveys(1);
                                // Appends to today's list. Example: "3" with id 7 becomes "3;7";
                                // with no key yet, "7" is stored alone.
                                if (prefs.contains(lastVerbose)) {
                                    String currVerbose = prefs.getString(lastVerbose, "");
                                    currVerbose = currVerbose + ";" + String.valueOf(accessId);
                                    prefs.edit().putString(lastVerbose, currVerbose).apply();
                                } else
                                    prefs.edit().putString(lastVerbose, String.valueOf(accessId)).apply();
                            }
                        } catch (Exception e) {

                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    }
                });
    }

    /**
     * Hides the bottom menu only for the supplementation and expanded-graphs screens, compared by
     * full class name; it needs currentFragment to be non-null, or the call throws.
     */
    private void checkIfHasBottomMenu() {
        if (this.currentFragment.getClass().getName().equals("com.belvidex.village.suplementation.VirtualGymSupplementationNewActivity") ||
                this.currentFragment.getClass().getName().equals("com.belvidex.village.VirtualGymGraphsExpanded"))
            this.fragmentTabHost.setVisibility(View.GONE);
        else
            this.fragmentTabHost.setVisibility(View.VISIBLE);
    }

    /**
     * Takes effect only until the next commit or resume, when checkIfHasBottomMenu sets visibility
     * again.
     */
    public void hideBottomMenu() {
        fragmentTabHost.setVisibility(View.GONE);
    }

    public void showBottomMenu() {
        fragmentTabHost.setVisibility(View.VISIBLE);
    }

    public void correctLang() {
        // On API 26 and later, when a WebView provider is installed, a WebView is created and
        // destroyed at once before the locale is applied below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WebView webView = null;
            if (WebView.getCurrentWebViewPackage() != null)
                webView = new WebView(this);
            if (webView != null) {
                webView.destroy();
            }
        }

        // Forces the login screen's chosen locale onto this activity's resources.
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        conf.locale = VirtualGymMainLoginActivity.myLocale;
        res.updateConfiguration(conf, dm);
        // Called by hand because updateConfiguration does not invoke it, so the home menu grid is
        // re-laid-out for the new configuration.
        this.onConfigurationChanged(conf);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try{
            // In portrait the home menu rebuilds its grid; if another fragment is current the cast
            // throws and the exception is ignored.
            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                MainMenuFragment mainMenuFragment = (MainMenuFragment) this.currentFragment;
                mainMenuFragment.configGridLayout();
            }
        } catch(Exception exc) {}

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Goes back through the back button's own listener, so a screen with custom back handling
        // is used too; at the root the task moves to the background instead of finishing.
        if (checkIfCanGoBack())
            imageViewGoBack.performClick();
        else
            moveTaskToBack(true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent calls see the notification that brought
        // the app forward.
        setIntent(intent);
        checkNotification(intent.getExtras());
    }

    /**
     * Routes a push payload by its Type value. Each branch stores its ids on public fields and
     * opens the target screen in the current step without clearing its stack. Types with no branch
     * show the message as a dialog when a title or message exists. A null bundle or bad JSON
     * throws and is only printed.
     */
    private void checkNotification(Bundle bundle) {
        try {
            if (bundle.containsKey("notificationObject")) {
                String message = "";
                int type = -1;
                String title = "";
                String professor = "";
                JSONObject json = new JSONObject(bundle.getString("notificationObject"));
                if (json.has("Message"))
                    message = json.getString("Message");
                if (json.has("Type"))
                    type = json.getInt("Type");
                if (json.has("Title"))
                    title = json.getString("Title");
                if (json.has("Professor"))
                    professor = json.getString("Professor");

                int currentStep = getCurrentFragIndex();
                // Type 6 with a task date opens the schedule and stores the date under
                // messageToReadAppointments_<idTarefa>.
                if (type == 6 && json.has("data_tarefa")) { //Redirect to schedule
                    this.messageToReadAppointments = json.getString("idTarefa");

                    this.prefs.edit().putString("messageToReadAppointments_" + this.messageToReadAppointments
                            , json.getString("data_tarefa")).apply();

                    changeFragment(new VirtualGymScheduleFragment(),
                            null,
                            MenuTitles.title_marcacoes,
                            false,
                            currentStep,
                            false);
                } else if ((type == 6 && !json.has("data_tarefa")) || type == 4) { //Redirect to message
                    this.messageToRead = json.getString("IdFuncionariosMensagens");
                    changeFragment(new VirtualGymListNotificationsFragment(),
                            null,
                            MenuTitles.title_Notifications,
                            false,
                            currentStep,
                            false);
                } else if (type == 9) { //Redirect to multimedia content
                    this.idConteudosMedia = json.getString("idConteudosMedia");
                    changeFragment(new VirtualGymMultimediaContent(),
                            null,
                            MenuTitles.title_Content,
                            false,
                            currentStep,
                            false);
                } else if (type == 1 && json.has("fk_idQuestionarios")) {
                    this.fk_idQuestionarios = json.getString("fk_idQuestionarios");
                    changeFragment(new VirtualGymInquiryHistory(),
                            null,
                            MenuTitles.title_inquiries,
                            false,
                            currentStep,
                            false);
                } else if (type == 1){
                    String Url = json.getString("Url");
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(Url));
                    startActivity(i);
                } else if (type == 10) {
                    this.fk_idFuncionariosAtividadesGrupo = json.getString("fk_idFuncionariosAtividadesGrupo");
                    this.data_atividade = json.getString("data_atividade");
                    this.Message = json.getString("Message");
                    changeFragment(new VirtualGymOnlineReservActivity(),
                            null,
                            MenuTitles.title_Mapa_de_Aulas,
                            false,
                            currentStep,
                            false);
                } else if (type == 7) {
                    this.Title = json.getString("Title");
                    this.Message = json.getString("Message");
                    changeFragment(new VirtualGymCheckPtAvailability(),
                            null,
                            MenuTitles.title_disp_pt,
                            false,
                            currentStep,
                            false);
                } else if (!message.equals("") || !title.equals("")) {
                    showAlertDialogMessage(title, message);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When currentFragment is the expanded graphs screen, landscape is forced whatever the flag
     * says. Any other type makes the cast throw, and the catch uses the flag: true gives
     * landscape, false gives portrait. With no current fragment the flag is used directly.
     */
    private void changeOrientation(Boolean landscape) {
        try{
            if (currentFragment == null) {
                setRequestedOrientation((!landscape)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else {
                VirtualGymGraphsExpanded g = ((VirtualGymGraphsExpanded)currentFragment);

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } catch (Exception e) {
            setRequestedOrientation((!landscape)?ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    // Start MainMenu
    public void initMain() {
        // The bottom menu is added with replace and no tag; changeFragment hides only tagged
        // fragments, so this one stays visible across navigation.
        FragmentManager fm = this.getSupportFragmentManager();
        MainBottomMenuFragment bottomMenu = new MainBottomMenuFragment();
        fm.beginTransaction()
                .replace(R.id.fragmentTabHost, bottomMenu).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        // currentFragment is still null, so getCurrentFragIndex falls back to 0 and the home menu
        // becomes the bottom of step 0.
        changeFragment(getString(R.string.title_Home),
                false,
                new MainMenuFragment());

        // Handles a notification that launched the activity; later ones arrive through
        // onNewIntent.
        if (getIntent().getExtras() != null)
            checkNotification(getIntent().getExtras());
    }

    /**
     * Title-driven entry point that keeps the current step and portrait-or-sensor default of false
     * for landscape.
     */
    public void changeFragment(String title, Boolean cleanLastTitle, Fragment f) {
        changeFragment(title, cleanLastTitle, f, null, false);
    }

    /**
     * Resolves a menu title to a fragment and shows it. The exit title opens the logout dialog
     * instead, and an unknown title does nothing. Any exception, such as a null title or a null
     * cleanLastTitle while f is null, is swallowed.
     */
    public void changeFragment(String s, Boolean cleanLastTitle, Fragment f, Integer newStep, Boolean landscape) {
        try {


            if (s.equals(MenuTitles.title_Sair)) {
                showExitDialog();
                return;
            } else {

                // While the login-time NPS flag is 1 and both ids are stored, every call through
                // this overload shows the NPS inquiry again; nothing here clears the flag.
                if (this.prefs.getInt("openNPSOnLogin", 0) == 1) {
                    if (this.prefs.contains("idQuestionariosNPS") && this.prefs.contains("idTipoQuestionarioNPS")) {
                        LayoutUtilities.showNPSInquiry(
                                this,
                                this.prefs.getInt("idQuestionariosNPS", -1),
                                this.prefs.getInt("idTipoQuestionarioNPS", -1)
                        );
                    }
                }

                if (f == null) {// It means that the menu was clicked and there is no current fragment to work, so create the new one
                    if (this.fragmentsStack.containsKey(newStep) && !cleanLastTitle) { // Check if there is a stack and if we want to clear it
                        f = this.fragmentsStack.get(newStep).peek(); // Look at the stack and getting the last fragment
                    } else
                        f = getFragmentFromTitle(s); // We don't have the last fragment, so create a new one
                    // openTrainPlanBasic can set a display title different from the menu title; it
                    // is taken once and reset so it cannot leak into a later navigation.
                    if (this.convertedTitle != null)
                        s = this.convertedTitle;
                    this.convertedTitle = null;
                }

                // A null result, for example while the plan-start dialog is showing, leaves the
                // screen unchanged.
                if (f != null) {
                    changeFragment(f, null, s, cleanLastTitle, newStep,landscape);
                }
            }

        }catch (Exception ex) {}
    }

    /**
     * Core navigation: shows f in the container, hides other tagged fragments, removes
     * fragmentsToDelete, records f on the step's stack and sets up the back button. The
     * transaction commits asynchronously, but currentFragment is set right away, so the
     * runOnCommit block and any code after this call see the new fragment. deleteLast is not read.
     */
    public void changeFragment(final Fragment f, ArrayList<Fragment> fragmentsToDelete, final String s, Boolean deleteLast, Integer newStep, Boolean landscape) {
        // Returns before any UI change, so a null fragment leaves the header, stacks and pending
        // deletions as they were.
        if (f == null) {
            return;
        }
        correctLang();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
            // Resets the bottom menu background; checkIfNeedsShadow then turns it off again for
            // the screens that need that.
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
        }

        try {
            // With no explicit step the fragment joins the current one; if reading the current tag
            // fails, step 0 is used.
            if (newStep == null)
                newStep = getCurrentFragIndex();
        } catch (Exception exc){
            newStep = 0;
        }


        final String tag;


        // Example: class a.B opened with title T in step 2 gets tag a.B##T##2; getCurrentFragIndex
        // and getCurrentFragTitle parse these parts back. The tag is applied only when the
        // fragment is added for the first time.
        tag = f.getClass().getName() + "##" + s + "##" + newStep;


        FragmentTransaction trans = this.getSupportFragmentManager().beginTransaction();

        final Boolean finalLandscape = landscape;
        // Runs once the commit is applied, when the new fragment's tag is in place, so the header,
        // orientation, bottom menu and title click all follow the screen actually shown.
        trans.runOnCommit(new Runnable() {
            @Override
            public void run() {
                restoreActionBar(getCurrentFragTitle());
                changeOrientation(finalLandscape);
                checkIfHasBottomMenu();

                try{
                    VirtualGymFiltersFragment objectFragment = (VirtualGymFiltersFragment) currentFragment;
                    objectFragment.checkIfHideBottomBar();
                } catch (Exception exc){}

                try{
                    // A fragment implementing TitleAction makes the title clickable; any other
                    // type gets its listener cleared so a previous screen's action cannot fire.
                    final TitleAction titleAction = (TitleAction) currentFragment;
                    textViewTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            titleAction.performTitleAction();
                        }
                    });
                } catch (Exception ex) {
                    textViewTitle.setOnClickListener(null);
                }
                sendUsageDateToServer();
            }
        });


        // Hides every tagged fragment, including those kept on other steps' stacks, so switching
        // steps keeps their state without showing them.
        List<Fragment> fragments = this.fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment.getTag() != null)
                trans.hide(fragment);
        }
        // The caller's list is emptied after use, so the same list cannot remove fragments twice.
        if (fragmentsToDelete != null) {
            for (Fragment fragment : fragmentsToDelete) {
                trans.remove(fragment);
            }
            fragmentsToDelete.clear();
        }
        // A fragment without a tag has never been added, so it is added under the new tag; one
        // already added is only shown again.
        if (f.getTag() == null)
            trans.add(R.id.container, f, tag);
        else trans.show(f);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // Skips the commit and all bookkeeping once the manager is destroyed, leaving
        // currentFragment unchanged.
        if (getSupportFragmentManager() != null && !getSupportFragmentManager().isDestroyed()) {
            trans.commit();

            currentFragment = f;

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            checkIfNeedsShadow();

            // Keep track of fragments when going back
            if (!this.fragmentsStack.containsKey(newStep)) {
                // The first fragment opened in a step creates that step's stack.
                this.fragmentsStack.put(newStep, new Stack<Fragment>());
            }
            // A fragment already in the stack, such as one taken from peek, is not pushed twice.
            if (!this.fragmentsStack.get(newStep).contains(currentFragment)) {
                this.fragmentsStack.get(newStep).push(currentFragment);
            }

            if (checkIfCanGoBack()) {
                setGoBackButton(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Screens implementing CustomGoBackClass handle back themselves; for
                            // the rest the failed cast falls to closeCurrentFragment.
                            CustomGoBackClass customGoBackClass = (CustomGoBackClass) currentFragment;
                            customGoBackClass.goBackOperation();
                        } catch (Exception exc) {
                            closeCurrentFragment(null, null);
                        }
                    }
                });
            } else {
                imageViewGoBack.setVisibility(View.GONE);
            }

            try {
                // The schedule reloads each time it becomes current; for other types the cast
                // fails and is ignored.
                VirtualGymScheduleFragment virtualGymScheduleFragment = (VirtualGymScheduleFragment) currentFragment;
                virtualGymScheduleFragment.update();
            } catch (Exception e) {

            }
        }

    }

    /**
     * Turns the bottom menu background off for a fixed set of screen types. Each block casts
     * currentFragment; a wrong type throws and skips that block, and a null bottom menu reference
     * throws and is ignored too, so at most the matching block takes effect.
     */
    private void checkIfNeedsShadow(){
        try{
            NotificationMenuSettingsActivity notificationMenuSettingsActivity = (NotificationMenuSettingsActivity)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymFiltersSeeAllFragment virtualGymFiltersSeeAllFragment = (VirtualGymFiltersSeeAllFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymInitFoodPlanStep1 virtualGymInitFoodPlanStep1 = (VirtualGymInitFoodPlanStep1)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymSeeFoodPlanFragment virtualGymSeeFoodPlanFragment = (VirtualGymSeeFoodPlanFragment)currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymTrainningPlanResumeFragment virtualGymTrainningPlanResumeFragment = (VirtualGymTrainningPlanResumeFragment) currentFragment;
            // For the training plan summary the background follows that screen's hideFeito flag
            // instead of being forced off.
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(virtualGymTrainningPlanResumeFragment.hideFeito);
        } catch(Exception exc) {}

        try{
            VirtualGymSendNewNotificationFragment virtualGymSendNewNotificationFragment = (VirtualGymSendNewNotificationFragment) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymFiltersFragment virtualGymFiltersFragment = (VirtualGymFiltersFragment) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymEditClientData virtualGymEditClientData = (VirtualGymEditClientData) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymGraphsExpanded virtualGymGraphsExpanded = (VirtualGymGraphsExpanded) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymExerciseEvolutionHistory virtualGymExerciseEvolutionHistory = (VirtualGymExerciseEvolutionHistory) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            NotificationMenuSettingsActivity notificationMenuSettingsActivity = (NotificationMenuSettingsActivity) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymInitFoodPlanStep1 virtualGymInitFoodPlanStep1 = (VirtualGymInitFoodPlanStep1) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymCheckPtAvailability virtualGymCheckPtAvailability = (VirtualGymCheckPtAvailability) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymInitFoodPlanStep2 virtualGymInitFoodPlanStep2 = (VirtualGymInitFoodPlanStep2) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymInitTrainningPlanFragment virtualGymInitTrainningPlanFragment = (VirtualGymInitTrainningPlanFragment) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymConfirmSession virtualGymConfirmSession = (VirtualGymConfirmSession) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymPhysicalEvaluationFragment virtualGymPhysicalEvaluationFragment = (VirtualGymPhysicalEvaluationFragment) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymFiltersFragment virtualGymFiltersFragment = (VirtualGymFiltersFragment) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try{
            VirtualGymScheduleDetailFragment virtualGymScheduleDetailFragment = (VirtualGymScheduleDetailFragment) currentFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch(Exception exc) {}

        try {
            // Applies only when the reservation container currently holds the gym reservations
            // fragment.
            VirtualGymOnlineReservActivity onlineReservActivity = (VirtualGymOnlineReservActivity) currentFragment;
            VirtualGymGymReservationsFragment gymReservationsFragment = (VirtualGymGymReservationsFragment) onlineReservActivity.newFragment;
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } catch (Exception exc){}
    }

    /**
     * Pops the top of the current step's stack and shows the fragment below it, removing the
     * popped one. Nothing happens when only one fragment is left in the step. A non-null s other
     * than "update" is passed to whichever known fragment type is now current via sendData;
     * "update" calls update on Updatable fragments other than the agenda, which changeFragment
     * has already reloaded; non-null filters trigger filter on Filtrable fragments.
     */
    public void closeCurrentFragment(String s, FilterArrayList filters) {
        try{
            // Read before navigating, while currentFragment is still the screen being closed; it
            // is only used as the title if the revealed fragment had never been added.
            String lastTitle = getCurrentFragTitle();
            int currentStep = getCurrentFragIndex();
            // The last fragment of a step is never popped, so each step keeps its root screen.
            if (this.fragmentsStack.get(currentStep).size() == 1)
                return;
            Fragment deletedFrag = this.fragmentsStack.get(currentStep).pop();
            Fragment newFrag = this.fragmentsStack.get(currentStep).peek();
            ArrayList<Fragment> arrayList = new ArrayList<>();
            arrayList.add(deletedFrag);
            // The popped fragment is passed for removal, so it is destroyed instead of only
            // hidden.
            changeFragment(newFrag, arrayList, lastTitle, false, currentStep, false);
            // By this point currentFragment is the revealed fragment, so the casts below target
            // it; each type that fails to cast is skipped.
            if (s != null && !s.equals("update")) {
                try {
                    VirtualGymCreateTrainningPlanFragment fragment = (VirtualGymCreateTrainningPlanFragment) currentFragment;
                    fragment.sendData(s);
                } catch (Exception e) {}
                try {
                    VirtualGymAddExerciseFragment fragment = (VirtualGymAddExerciseFragment) currentFragment;
                    fragment.sendData(s);
                } catch (Exception e) {}
                try {
                    VirtualGymFiltersFragment fragment = (VirtualGymFiltersFragment) currentFragment;
                    fragment.sendData(s);
                } catch (Exception e) {}
                try {
                    VirtualGymInitFoodPlanStep2 fragment = (VirtualGymInitFoodPlanStep2) currentFragment;
                    fragment.sendData(s);
                } catch (Exception e) {}
                try {
                    VirtualGymCheckPtAvailability fragment = (VirtualGymCheckPtAvailability) currentFragment;
                    fragment.sendData(s);
                } catch (Exception e) {}
                try {
                    VirtualGymGoalsActivity fragment = (VirtualGymGoalsActivity) currentFragment;
                    fragment.sendData(s);
                } catch (Exception e) {}
            } else if (s != null && !(currentFragment instanceof VirtualGymScheduleFragment)) {
                try {
                    Updatable updatable = (Updatable) currentFragment;
                    updatable.update();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A Filtrable screen applies its filter; the list itself is not passed on.
            if (filters != null) {
                try {
                    Filtrable filtrable = (Filtrable) currentFragment;
                    filtrable.filter();
                } catch (Exception e) {

                }
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the current step and opens the screen for title s in it, using lastTitle as its
     * display title. On step 0 the bottom entry, the home menu, is kept. Example: step 0 with
     * three entries pops two; step 2 with three entries pops all three. If s maps to no fragment,
     * changeFragment returns at once, so the popped fragments are not removed.
     */
    public void closeAllFragmentsAndReload(String s, String lastTitle) {
        int currentStep = getCurrentFragIndex();
        ArrayList<Fragment> arrayList = new ArrayList<>();

        int size = this.fragmentsStack.get(currentStep).size();

        if (currentStep == 0)
            size--;

        for (int i = 0; i < size; i++) {
            // currentFragment does not change inside the loop, so getCurrentFragIndex keeps
            // returning currentStep.
            Fragment deletedFrag = this.fragmentsStack.get(getCurrentFragIndex()).pop();
            arrayList.add(deletedFrag);
        }

        Fragment newFrag = getFragmentFromTitle(s);
        changeFragment(newFrag, arrayList, lastTitle, false, currentStep, false);
    }

    /**
     * Display title that overrides the menu title for the next navigation; set by
     * openTrainPlanBasic and cleared by changeFragment after use.
     */
    String convertedTitle = null;
    /**
     * Opens the last opened training plan with its ids, notes and full plan object as arguments,
     * titled with the plan's description; with no such plan it opens the plan chooser under the
     * history title.
     */
    private Fragment openTrainPlanBasic() {
        Fragment fragment = null;
        if (LoginUtilities.lastOpenPlan != null) {
            fragment = new VirtualGymInitTrainningPlanFragment();
            Bundle args = new Bundle();
            args.putInt("fk_idTipoPlanoTreino", LoginUtilities.lastOpenPlan.idTipoPlanoTreino);
            args.putInt("id_planoTreino", LoginUtilities.lastOpenPlan.id_planoTreino);
            args.putString("observacoes", LoginUtilities.lastOpenPlan.observacoes);
            args.putSerializable("trainingPlanInfo",
                    LoginUtilities.lastOpenPlan);
            args.putString("observacoes", LoginUtilities.lastOpenPlan.observacoes);
            fragment.setArguments(args);
            this.convertedTitle = LoginUtilities.lastOpenPlan.descricaoTipoPlano;
        } else {
            fragment = new VirtualGymChooseTrainnigPlanFragment();
            this.convertedTitle = getString(R.string.title_Historico);
        }
        return fragment;
    }

    /**
     * Kept on the activity so the plan-start dialog's buttons can hide it after navigating.
     */
    LayoutUtilities.CustomDialog dialog;

    /**
     * Maps a menu title to a new fragment, or to a web view for titles listed in extraTitleLinks.
     * Returns null for unknown titles and while the plan-start dialog is shown. Earlier branches
     * win when titles collide, since the checks run in order.
     */
    private Fragment getFragmentFromTitle(String s) {
        if (s.equals(MenuTitles.title_Plano_Treino)) {
            // With a plan waiting to be announced, a non-dismissable dialog is shown and nothing
            // is returned; both buttons clear planToNotify, so navigating again takes the
            // openTrainPlanBasic path.
            if (LoginUtilities.planToNotify == null) {
                return openTrainPlanBasic();
            } else {
                //Start plan
                ArrayList<String> labels = new ArrayList<>();
                labels.add(getSafeString(R.string.start));
                labels.add(getSafeString(R.string.cancel));
                ArrayList<Integer> btnsBackgrounds = new ArrayList<>();
                btnsBackgrounds.add(R.drawable.solid_button_background_red);
                btnsBackgrounds.add(R.drawable.solid_button_background_black);
                ArrayList<View.OnClickListener> btnsClicks = new ArrayList<>();
                btnsClicks.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Start makes the announced plan the last opened one before reopening the
                        // training plan with a cleared step-0 stack.
                        LoginUtilities.lastOpenPlan = LoginUtilities.planToNotify;
                        LoginUtilities.planToNotify = null;
                        changeFragment(MenuTitles.title_Plano_Treino, true, null, 0, false);
                        if (dialog != null){
                            dialog.hideDialog();
                        }
                    }
                });
                btnsClicks.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LoginUtilities.planToNotify = null;
                        changeFragment(MenuTitles.title_Plano_Treino, true, null, 0, false);
                        if (dialog != null){
                            dialog.hideDialog();
                        }
                    }
                });
                this.dialog = new LayoutUtilities.CustomDialog(this, "", LoginUtilities.planToNotify.message, labels, btnsBackgrounds, btnsClicks);
                dialog.setNotDismissable();
                dialog.showDialog();
            }
        } else if (s.equals(MenuTitles.title_marcacoes)) {
            return new VirtualGymScheduleFragment();
        } else if (s.equals(MenuTitles.title_inquiries)) {
            return new VirtualGymInquiryHistory();
        } else if (s.equals(MenuTitles.title_Notifications)) {
            return new VirtualGymListNotificationsFragment();
        } else if (s.equals(MenuTitles.title_Mapa_de_Aulas)) {
            return new VirtualGymOnlineReservActivity();
        } else if (s.equals(MenuTitles.title_Avaliacao_Fisica)) {
            return new VirtualGymPhysicalEvaluationFragment();
        } else if (s.equals(MenuTitles.title_info_pt)) {
            return new VirtualGymPTInfoActivity();
        } else if (s.equals(MenuTitles.title_disp_pt)) {
            return new VirtualGymCheckPtAvailability();
        } else if (s.equals(MenuTitles.title_Lista_Suplementacao)) {
            return new VirtualGymSupplementationNewActivity();
        } else if (s.equals(MenuTitles.title_Plano_Alimentar)) {
            // Food plan screen choice: a history id, a plan type and a meal option all set open
            // step 2; a plan type alone opens step 1; otherwise the chooser. The values come from
            // setFoodPlan.
            if ((LoginUtilities.idHistoricoPlanoAlimentar != 0 && LoginUtilities.idTiposPlanoAlimentar != null)
                    && LoginUtilities.fk_idOpcoesRefeicoes != 0) {
                Fragment fragment = new VirtualGymInitFoodPlanStep2();
                Bundle args = new Bundle();
                args.putInt("idPlanoAlimentar", LoginUtilities.fk_idPlanoAlimentar);
                args.putInt("idTiposPlanoAlimentar", LoginUtilities.idTiposPlanoAlimentar);
                args.putInt("idHistoricoPlanoAlimentar", LoginUtilities.idHistoricoPlanoAlimentar);
                args.putInt("idOpcoesRefeicoes", LoginUtilities.fk_idOpcoesRefeicoes);
                fragment.setArguments(args);
                return fragment;
            } else if (LoginUtilities.idTiposPlanoAlimentar != null) {
                Fragment fragment = new VirtualGymInitFoodPlanStep1();
                Bundle args = new Bundle();
                args.putInt("idPlanoAlimentar", LoginUtilities.fk_idPlanoAlimentar);
                args.putInt("idTiposPlanoAlimentar", LoginUtilities.idTiposPlanoAlimentar);
                fragment.setArguments(args);
                return fragment;
            } else {
                return new VirtualGymChooseFoodPlanFragment();
            }
        } else if (s.equals(MenuTitles.title_Lista_Compras)) {
            return new VirtualGymChooseShoppingList();
        } else if (s.equals(MenuTitles.title_Metas)) {
            return new VirtualGymGoalsActivity();
        } else if (s.equals(MenuTitles.title_Definições)) {
            return new SettingsFragment();
        } else if (s.equals(MenuTitles.title_ShareApp)) {
            return new VirtualGymShareApp();
        } else if (s.equals(MenuTitles.title_regists)) {
            return new VirtualGymRegists();
        } else if (s.equals(MenuTitles.title_Content)) {
            return new VirtualGymMultimediaContent();
        } else if (s.equals(getString(R.string.title_Home))) {
            return new MainMenuFragment();
        } else if (MenuTitles.extraTitleLinks.containsKey(s)) {
            Bundle args = new Bundle();
            args.putString("url", MenuTitles.extraTitleLinks.get(s));
            Fragment fragment = new VirtualGymGenericWebViewFragment();
            fragment.setArguments(args);
            return fragment;
        }
        return null;
    }

    /**
     * Decides whether back navigation is possible and shows or hides the back arrow to match. The
     * food plan summary never allows it, and the training plan summary blocks it only while
     * fromFinalize is true. Other screens need more than one entry on their step's stack. Any
     * error, such as a null currentFragment or a missing stack, counts as no.
     */
    private boolean checkIfCanGoBack() {
        boolean canGoBack = true;
        List<Class> removeStep = Arrays.asList(new Class[]{VirtualGymTrainningPlanResumeFragment.class, VirtualGymFoodPlanResumeFragment.class});
        try {
            int currentStep = getCurrentFragIndex();
            // Worked cases: a plain screen gives true here and the stack size decides; the food
            // summary makes the inner test true, so the negation is false and back is blocked; the
            // training summary with fromFinalize false makes the negation true, so the stack size
            // decides.
            if (!removeStep.contains(currentFragment.getClass())
                    || !(currentFragment.getClass().getName().equals("com.belvidex.village.trainningplan.VirtualGymTrainningPlanResumeFragment") &&
                    VirtualGymTrainningPlanResumeFragment.fromFinalize || currentFragment.getClass().getName().equals("com.belvidex.village.foodplan.VirtualGymFoodPlanResumeFragment"))) { //Cannot go back from resumes
                if (!(this.fragmentsStack.get(currentStep).size() > 1))
                    canGoBack = false;
            } else
                canGoBack = false;
        } catch (Exception e) {
            canGoBack = false;
        }
        imageViewGoBack.setVisibility((canGoBack)?View.VISIBLE:View.GONE);
        return canGoBack;
    }

    /**
     * Third ## part of the current tag as the step number; 0 when there is no current fragment, no
     * tag or no parseable number.
     */
    private Integer getCurrentFragIndex() {
        int step = 0;
        try {
            step = Integer.parseInt(currentFragment.getTag().split("##")[2]);
        } catch (Exception e) {
            return step;
        }
        return step;
    }

    /**
     * Second ## part of the current tag; "Home" when it cannot be read.
     */
    private String getCurrentFragTitle() {
        String title = "Home";
        try {
            title = currentFragment.getTag().split("##")[1];
        } catch (Exception e) {
            return title;
        }
        return title;
    }

    /**
     * Also makes the arrow visible, whatever checkIfCanGoBack last decided.
     */
    public void setGoBackButton(View.OnClickListener onClickListener) {
        this.imageViewGoBack.setOnClickListener(onClickListener);
        this.imageViewGoBack.setVisibility(View.VISIBLE);
    }

    /**
     * Buttons stay only until the next restoreActionBar, which removes all of them.
     */
    public void setCustomBarButton(ImageView imageButton, View.OnClickListener onClickListener) {
        linearLayoutOtherOptions.addView(imageButton);
        imageButton.setOnClickListener(onClickListener);
    }

    /**
     * Rebuilds the top area for the current screen. The home menu gets the member header with
     * name, number, photo, settings and an optional QR button, and the container is moved below
     * it. Other screens get the title bar, whose text the fragment sets itself when it implements
     * TitleAction, or else the given title, or the tag's title when that is null.
     */
    public void restoreActionBar(String title) {
        linearLayoutOtherOptions.removeAllViews();
        try {
            // Runs after the button row is cleared, so the supplementation screen's own bar
            // buttons are added again on each restore.
            VirtualGymSupplementationNewActivity fragment = (VirtualGymSupplementationNewActivity) currentFragment;
            fragment.setCustomBar();
        } catch (Exception e) {

        }
        // The framework action bar stays hidden; this layout draws its own header and title bar.
        getSupportActionBar().hide();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        Boolean isMainMenu = false;
        try {
            MainMenuFragment mainMenu = (MainMenuFragment) currentFragment;
            isMainMenu = true;
        } catch (Exception e) {
            isMainMenu = false;
        }
        if (isMainMenu) {
            if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
            }
            boxShadow.setVisibility(View.GONE);
            relativeLayoutUserInfo.setVisibility(View.VISIBLE);
            relativeLayoutActionBar.setVisibility(View.GONE);
            // The container is re-anchored below whichever header is visible, dropping the old
            // BELOW rule first.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.relativeLayoutUserInfo);
            container.setLayoutParams(layoutParams);


            String numSocio = this.prefs.getString("numSocio", "");
            String name = this.prefs.getString("nome", " - ");
            // Shortens the stored name to first and last word. Example: "Ana Maria Silva" becomes
            // "Ana Silva"; a single word is kept as it is.
            String[] partNames = name.split(" ");
            if (partNames.length > 1) {
                name = partNames[0] + " " + partNames[partNames.length - 1];
            } else {
                name = partNames[0];
            }
            this.textViewName.setText(name);


            // A client status of "6" selects the second number label; any other value, or none
            // stored, uses the first.
            if (this.prefs.getString("fk_idStatusClientes", "1").equals("6"))
                this.textViewNumSocioLabel.setText(String.format(getString(R.string.client_number_label_2), ""));
            else
                this.textViewNumSocioLabel.setText(String.format(getString(R.string.client_number_label), ""));
            this.textViewNumSocio.setText(String.valueOf(numSocio));


            // Tapping the photo, name or member number opens the client data editor on a cleared
            // stack of the current step.
            View.OnClickListener openEditDateClient = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment frag = new VirtualGymEditClientData();
                    changeFragment(getString(R.string.title_activity_virtual_gym_edit), true, frag);
                }
            };
            imageViewUser.setOnClickListener(openEditDateClient);
            this.textViewName.setOnClickListener(openEditDateClient);
            this.textViewNumSocioLabel.setOnClickListener(openEditDateClient);
            this.textViewNumSocio.setOnClickListener(openEditDateClient);

            // The photo is fetched by member number, resized to 40 dp square and cropped to a
            // circle, with the default user image as placeholder and on error; NO_CACHE and
            // NO_STORE are requested for memory so a changed photo is fetched again.
            String url = "https://cdn.example/images/gym/users/" +
                    this.prefs.getString("numSocio", "0") + ".jpg";
            Picasso.get()
                    .load(url)
                    .resize(
                            LayoutUtilities.dp2px(this, 40),
                            LayoutUtilities.dp2px(this, 40)
                    )
                    .placeholder(R.drawable.userhome)
                    .error(R.drawable.userhome)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .transform(new CircleTransform())
                    .into(imageViewUser);

            imageViewSettings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Settings opens on a cleared stack in step 0.
                    changeFragment(MenuTitles.title_Definições, true, null, 0, false);
                }
            });


            // The QR button and its separator appear only when the menu data enables a QR code;
            // the tap builds a QR dialog for the stored link.
            if (MenuTitles.hasQrCode) {
                linearLayoutSeparator.setVisibility(View.VISIBLE);
                imageViewQrCode.setVisibility(View.VISIBLE);
                imageViewQrCode.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutUtilities.CustomQRCodeDialog customQRCodeDialog = new LayoutUtilities.CustomQRCodeDialog(MainActivity.this,
                                MenuTitles.qrCodeLink);
                    }
                });
            } else {
                linearLayoutSeparator.setVisibility(View.GONE);
                imageViewQrCode.setVisibility(View.GONE);
            }
        } else {
            boxShadow.setVisibility(View.VISIBLE);
            relativeLayoutUserInfo.setVisibility(View.GONE);
            relativeLayoutActionBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) container.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW, R.id.relativeLayoutActionBar);
            container.setLayoutParams(layoutParams);

            try {
                // Fragments implementing TitleAction set the title and notification indicator
                // themselves; for others the cast fails and the plain title path runs.
                TitleAction f = (TitleAction) currentFragment;
                f.performTitleUpdate(this.textViewTitle, this.viewNotifications);
            } catch (Exception e) {
                if (title == null) {
                    title = getCurrentFragTitle();
                }
                this.textViewTitle.setText(title);
                this.textViewTitle.setCompoundDrawables(null, null, null, null);
                this.viewNotifications.setVisibility(View.GONE);
            }
        }
    }

    public void changeTitle(String title) {
        this.textViewTitle.setText(title);
    }

    public String getTitleAux() {
        return this.textViewTitle.getText().toString();
    }


    /**
     * TRAINNING PLAN LOGIC
     **/

    public void setTrainningPlan(Integer fk_idTipoPlanoTreinoToOpen, Integer fk_idPlanoTreinoToOpen, String planoOpen, String observacoesToOpen,
                                 String planoTreinodata_registoToOpen, String idClientesHistoricoTreinosAtividadesGrupoToOpen) {
        // Stores the training plan to open in LoginUtilities static fields, where other screens
        // can read it.
        LoginUtilities.fk_idTipoPlanoTreinoToOpen = fk_idTipoPlanoTreinoToOpen;
        LoginUtilities.fk_idPlanoTreinoToOpen = fk_idPlanoTreinoToOpen;
        LoginUtilities.planoOpen = planoOpen;
        LoginUtilities.observacoesToOpen = observacoesToOpen;
        LoginUtilities.planoTreinodata_registoToOpen = planoTreinodata_registoToOpen;
        LoginUtilities.idClientesHistoricoTreinosAtividadesGrupoToOpen = idClientesHistoricoTreinosAtividadesGrupoToOpen;
    }

    /**
     * Stores the current food plan state in LoginUtilities; getFragmentFromTitle reads these
     * values to choose which food plan screen to open.
     */
    public void setFoodPlan(int idHistoricoPlanoAlimentar, Integer idTiposPlanoAlimentar, int fk_idOpcoesRefeicoes,
                            int fk_idPlanoAlimentar, String descricaoOpcao, String planoAlimentarDataRegisto) {
        LoginUtilities.idHistoricoPlanoAlimentar = idHistoricoPlanoAlimentar;
        LoginUtilities.idTiposPlanoAlimentar = idTiposPlanoAlimentar;
        LoginUtilities.fk_idOpcoesRefeicoes = fk_idOpcoesRefeicoes;
        LoginUtilities.fk_idPlanoAlimentar = fk_idPlanoAlimentar;
        LoginUtilities.descricaoOpcao = descricaoOpcao;
        LoginUtilities.planoAlimentarDataRegisto = planoAlimentarDataRegisto;
    }

    /**
     * Shows a dialog with a single closing button and no click action.
     */
    public void showAlertDialogMessage(String title, String message) {
        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(this, title, message);
        dialog.setNegativeLabel(getString(R.string.settings_fragment_4), null)
                .showDialog();
    }

    /**
     * Asks for confirmation before logging out; only Yes calls logout.
     */
    private void showExitDialog() {
        new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(getString(R.string.logout_dialog_title))
                .setMessage(getString(R.string.logout_dialog_message))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }

                })
                .setNegativeButton(getString(R.string.no), null)
                .show();
    }

    /**
     * Full logout: clears the plan singleton and the saved password, then returns to the login
     * activity with CLEAR_TOP so screens above it are dropped.
     */
    public void logout() {
        this.planoTreino.removeSingletonInstance();
        // commit, not apply, so the password is gone from storage before the activity finishes.
        this.prefs.edit().remove("password").commit();

        Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Same as logout but keeps the saved password; onResume uses it when the session menu is
     * missing.
     */
    public void logoutWithoutRemovingPassword() {
        this.planoTreino.removeSingletonInstance();

        Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        finish();
        startActivity(intent);
    }

    /**
     * Returns "" instead of throwing when the string resource cannot be read.
     */
    public String getSafeString(int id) {
        try{
            return getString(id);
        } catch (Exception ex){
            return "";
        }
    }


}
