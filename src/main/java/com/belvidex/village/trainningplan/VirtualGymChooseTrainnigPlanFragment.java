/*
 * Shows the member's training plans as horizontal card rows, grouped by plan type, inside one
 * container. onCreateView binds views and preferences through importarAssets, then
 * getAllTrainingPlanInfo requests the plan history. It rebuilds the Type list and the per-type
 * plan map, then calls setLayout, which builds either a single type-1 view split into active and
 * inactive plans or one row per type. createView makes each row and setRecyclerView fills it with
 * the plans plus placeholder tiles, which CustomHorizontalAdapter draws. A non-2xx status in the
 * response body starts a token refresh, and onTokenChange repeats the request once the new token
 * arrives.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.Updatable;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the observer registered during a token refresh and as an Updatable that the host can
 * ask to reload.
 */
public class VirtualGymChooseTrainnigPlanFragment extends Fragment implements TokenObserver, Updatable {

    MainActivity mainActivity;
    List<Type> listTypes;
    /**
     * Static, so the value is shared by all instances and survives reloads. It changes only when a
     * response carries a non-null fk_idPlanoTreino, and the adapter compares each plan id against
     * it to mark the current plan.
     */
    public static int currentPlanId;
    /**
     * Keyed by Type instances. Type does not override equals or hashCode, so lookups only work
     * with the same objects held in listTypes.
     */
    public HashMap<Type, List<TrainingPlanInfo>> trainingPlanInfos;
    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 just before a token refresh so onTokenChange knows to repeat the plan request. It
     * is cleared after every successful token change.
     */
    private Integer requestToReload = null;
    /**
     * Read by the adapter to decide whether the send-notification button shows. setLayout sets it
     * to true when the type with id 1 has no plans.
     */
    private boolean showNotify = false;
    /**
     * Server flag that also makes the send-notification button visible. It is copied from the
     * response only when the key is present.
     */
    private boolean showNotifyButtonOnNoPlans = false;

    @Override
    public void onTokenChange(Integer codeRes) {
        // Code 1 means the refresh succeeded. Any other code logs the user out through the
        // activity.
        if (codeRes == 1) {
            // Only the refresh started from getAllTrainingPlanInfo sets this to 1, so other token
            // changes do not reload the plans.
            if (requestToReload != null && requestToReload == 1) {
                getAllTrainingPlanInfo();
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    public static int lastOwnPlan;
    private LayoutUtilities.CustomProgressDialog customProgres;
    LinearLayout linearLayoutMainContent;
    SharedPreferences prefs;

    /**
     * Date-only pattern, so parsed dates fall at local midnight. setLayout and the adapter both
     * compare them against the current time.
     */
    SimpleDateFormat simpleDateFormatDataBase;

    /**
     * Static, so once the first instance has built its view, update() reloads on every later call,
     * including calls on new instances.
     */
    static boolean firstTime = true;

    /**
     * Must run before getAllTrainingPlanInfo, which uses the progress dialog, the preferences and
     * the container set here.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        prefs = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        linearLayoutMainContent = view.findViewById(R.id.linearLayoutMainContent);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.choose_trainning_plan, container, false);

        mainActivity = (MainActivity) getActivity();

        importarAssets(view);

        // Get trainning plan
        getAllTrainingPlanInfo();

        // Cleared after the first load so that update() does not send a second request for the
        // same first display.
        firstTime = false;

        return view;

    }

    /**
     * Index of the next bundled background drawable. The adapter cycles it from 1 to 23, and each
     * load resets it so numbering restarts.
     */
    int nextImg = 1;

    /**
     * Replaces the map and list before the request so a reload starts from empty state. The
     * request is asynchronous, and the view is rebuilt only in onSuccess.
     */
    public void getAllTrainingPlanInfo() {
        nextImg = 1;

        trainingPlanInfos = new HashMap<>();
        listTypes = new ArrayList<>();

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.trainning_history_1), true);

        RequestParams params = new RequestParams();
        // numSocio must be stored as a decimal string. When it is missing, the default "" makes
        // Integer.parseInt throw NumberFormatException before anything is sent.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("getChallenges", 1);
        params.put("limit", 5);

        // The token goes into the shared RestClient field before the call. A fixed literal is used
        // when no token is stored.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getHistoricalOfTrainingPlanByClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The progress dialog is hidden first so that every branch below, including the
                // early return for a token refresh, leaves it closed.
                customProgres.hideProgress();

                // Java guarantees UTF-8 support, so the catch below is not reached in practice. If
                // res stayed empty, both parses would throw and the generic error dialog would
                // show.
                String res = "";
                try {
                    res = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // This first pass only checks the optional status field. A JSON error here is
                // printed, and the second pass handles the body.
                try {
                    JSONObject serverResponse = new JSONObject(res);

                    if (serverResponse.has("status")) {
                        int status = serverResponse.getInt("status");

                        // Any status outside 200-299, for example 401, registers this fragment as
                        // an observer, marks a reload as pending and asks for a new token. The
                        // return skips rendering this body.
                        if (status < 200 || status > 299) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChooseTrainnigPlanFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject serverResponse = new JSONObject(res);

                    // Validate if receive correct response
                    if (Integer.valueOf(serverResponse.getInt("successGetHistoricalOfTrainingPlan")) == 1) {

                        if(serverResponse.has("showNotifyButtonOnNoPlans")){
                            showNotifyButtonOnNoPlans = (serverResponse.getInt("showNotifyButtonOnNoPlans") == 1);
                        }

                        // org.json returns the text "null" for a JSON null, so this check keeps
                        // the previous currentPlanId when the server sends null.
                        if(serverResponse.has("fk_idPlanoTreino") && !serverResponse.getString("fk_idPlanoTreino").equals("null")){
                            currentPlanId = serverResponse.getInt("fk_idPlanoTreino");
                        }

                        JSONArray getAllTypes = new JSONArray();
                        if (serverResponse.has("getAllTypes")) {
                            getAllTypes = serverResponse.getJSONArray("getAllTypes");
                        }

                        // Each type gets an empty list and is appended to listTypes in server
                        // order, which becomes the row order in the multi-type layout.
                        for (int j = 0; j < getAllTypes.length(); j++) {

                            JSONObject typeObj = getAllTypes.getJSONObject(j);


                            // unread defaults to 0. The object is rebuilt with the server value
                            // only when that key is present.
                            Type type = new Type(typeObj.getInt("idTipoPlanoTreino"), typeObj.getString("descricao"), typeObj.getString("icon"), typeObj.getInt("seeAll"), 0);
                            if (typeObj.has("unread")) {
                                type = new Type(typeObj.getInt("idTipoPlanoTreino"), typeObj.getString("descricao"), typeObj.getString("icon"), typeObj.getInt("seeAll"), typeObj.getInt("unread"));
                            }
                            trainingPlanInfos.put(type, new ArrayList<>());
                            listTypes.add(type);

                        }

                        // Updates the bottom menu's count only when the static menu instance
                        // exists; otherwise the value is not applied.
                        if(serverResponse.has("totalUnread") && MainBottomMenuFragment.mainBottomMenuFragment != null){
                            MainBottomMenuFragment.mainBottomMenuFragment.numUnreadedPlans = serverResponse.getString("totalUnread");
                            MainBottomMenuFragment.mainBottomMenuFragment.updateNumberPlan();
                        }

                        JSONArray progressPlan = new JSONArray();
                        if (serverResponse.has("getHistoricalOfTrainingPlan")) {
                            progressPlan = serverResponse.getJSONArray("getHistoricalOfTrainingPlan");
                        }

                        for (int i = 0; i < progressPlan.length(); i++) {

                            JSONObject planJSON = progressPlan.getJSONObject(i);

                            // A plan with no professor is labelled "Meu".
                            String prof = planJSON.getString("Professor");
                            if (prof.equals("null")) {
                                prof = "Meu";
                            }


                            final TrainingPlanInfo mTrainingPlanInfo;
                            mTrainingPlanInfo = new TrainingPlanInfo(
                                    planJSON.getInt("id_planoTreino"),
                                    planJSON.getInt("fk_idTipoPlanoTreino"),
                                    prof,
                                    planJSON.getInt("numEsquema"),
                                    planJSON.getString("objectivo"),
                                    planJSON.getInt("idObjetivo"),
                                    planJSON.getString("inicio"),
                                    planJSON.getString("fim"),
                                    planJSON.getInt("frequencia"),
                                    planJSON.getInt("peso"),
                                    planJSON.getInt("altura"),
                                    planJSON.getString("metodoTreino"),
                                    planJSON.getString("modoAplicacao"),
                                    planJSON.getString("tipoTrabalhoMuscular"),
                                    planJSON.getString("intensidade"),
                                    planJSON.getString("observacoes"),
                                    (planJSON.getInt("lido") == 1)
                            );

                            // These optional fields keep whatever the constructor set when their
                            // keys are absent.
                            if(planJSON.has("editado")){
                                mTrainingPlanInfo.editado = (planJSON.getInt("editado") == 1);
                            }

                            if(planJSON.has("expirado")){
                                mTrainingPlanInfo.expirado = (planJSON.getInt("expirado") == 1);
                            }

                            if(planJSON.has("descricaoTipoPlano")){
                                mTrainingPlanInfo.descricaoTipoPlano = planJSON.getString("descricaoTipoPlano");
                            }

                            if (lastOwnPlan < planJSON.getInt("numEsquema") + 1 && planJSON.getInt("fk_idTipoPlanoTreino") == 2) {
                                lastOwnPlan = planJSON.getInt("numEsquema") + 1;
                            } else {
                                lastOwnPlan = 1;
                            }

                            if(planJSON.has("linkImg")){
                                mTrainingPlanInfo.linkImg = planJSON.getString("linkImg");
                            }

                            // openTrainingPlan sets lastOpenPlan, so when none was open only the
                            // first plan in the array is opened. Later iterations see it as
                            // non-null.
                            if (LoginUtilities.lastOpenPlan == null) {
                                openTrainingPlan(mTrainingPlanInfo);
                            }


                            // Each plan goes into the list of the first type with a matching id. A
                            // plan whose type id is absent from getAllTypes is not shown.
                            for (Type t : trainingPlanInfos.keySet()) {
                                if (t.idTipoPlanoTreino == mTrainingPlanInfo.idTipoPlanoTreino) {
                                    trainingPlanInfos.get(t).add(mTrainingPlanInfo);
                                    break;
                                }
                            }

                        }

                        // Runs only after every plan has been sorted into its type.
                        setLayout();

                    } else {
                        // A title and message sent by the server take precedence over the local
                        // generic error text.
                        if (serverResponse.has("title") && serverResponse.has("message")) {
                            // Generate alert dialog warning user
                            new LayoutUtilities.CustomDialog(mainActivity, serverResponse.getString("title"), serverResponse.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            // Generate alert dialog warning user
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();

                    // Generate alert dialog warning user
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }


            }

            // Network or HTTP failures show the no-communication dialog and nothing is retried.
            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] errorResponse, Throwable e) {

                // hide loading animation
                customProgres.hideProgress();

                // Show error message
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                        null).showDialog();
            }

        });

    }

    /**
     * Read by createView when each row is built. When true, row titles are set INVISIBLE, so they
     * still take up space.
     */
    private boolean hideLabel = false;

    /**
     * Rebuilds the container from listTypes and trainingPlanInfos. Any exception, such as a
     * ParseException on a bad date, is swallowed and leaves in place whatever rows were already
     * added.
     */
    private void setLayout() {

        linearLayoutMainContent.removeAllViews();

        try {
            int numberTypes = 0;
            Type typeToShow = null;

            // Counts the rows the multi-type view would show: types 1 and 2 always count, other
            // types only when they have plans. typeToShow keeps the last type with id 1.
            for (int i = 0; i < listTypes.size(); i++) {
                Type type = listTypes.get(i);

                if (type.idTipoPlanoTreino == 1) {
                    numberTypes++;
                    typeToShow = type;
                } else if (trainingPlanInfos.get(type).size() > 0 || type.idTipoPlanoTreino == 2) {
                    numberTypes++;
                }
            }

            // Single-type mode applies only when type 1 is the sole counted row. Example: types 1,
            // 2 and 3 with type 3 empty count 2, so the multi-type layout is used. With only types
            // 1 and 3 and type 3 empty the count is 1, so single-type mode is used.
            if (numberTypes <= 1 && typeToShow != null) {

                List<TrainingPlanInfo> tpIn1 = new ArrayList<>();
                List<TrainingPlanInfo> tpIn2 = new ArrayList<>();

                for (TrainingPlanInfo ti : trainingPlanInfos.get(typeToShow)) {
                    Date dateFrom = simpleDateFormatDataBase.parse(ti.inicio);
                    Date dateTo = simpleDateFormatDataBase.parse(ti.fim);
                    Date dataNow = new Date();

                    // Uses strict after/before against midnight dates. A plan whose fim is today
                    // has already ended by this test and goes to tpIn2. A plan starting today
                    // counts as active from just after midnight.
                    if (dataNow.after(dateFrom) && dataNow.before(dateTo)) {
                        tpIn1.add(ti);
                    } else {
                        tpIn2.add(ti);
                    }

                }

                // When inactive plans exist, two rows are built from the same type: active plans
                // at index 0 and inactive plans at index 1, both allowing see-all.
                if (tpIn2.size() > 0) {
                    createView(typeToShow, mainActivity.getSafeString(R.string.active_plans), tpIn1, 0, true);
                    createView(typeToShow, mainActivity.getSafeString(R.string.de_active_plans), tpIn2, 1, true);
                } else {
                    // With no inactive plans there is one row. If there are also no active plans,
                    // the title is hidden and holds the type's description; otherwise it holds the
                    // active-plans label.
                    hideLabel = tpIn1.size() == 0 || false;
                    showNotify = true;
                    createView(typeToShow, tpIn1.size() == 0 ? typeToShow.descricao : mainActivity.getSafeString(R.string.active_plans), tpIn1, 0, true);
                }

            } else {
                // x counts the rows added and serves as each row's insert index, so rows keep
                // listTypes order.
                int x = 0;
                for (int i = 0; i < listTypes.size(); i++) {
                    Type type = listTypes.get(i);
                    if (type.idTipoPlanoTreino == 1 && trainingPlanInfos.get(type).size() == 0) {
                        showNotify = true;
                    }
                    // Same rule as the counting loop above. Types 1 and 2 get a row even when
                    // empty, so setRecyclerView can add their placeholder tiles.
                    if (trainingPlanInfos.get(type).size() > 0 || type.idTipoPlanoTreino == 2 || type.idTipoPlanoTreino == 1) {
                        createView(type, trainingPlanInfos.get(type), x++);
                    }
                }
                // createView reads hideLabel as each row is made, so this assignment affects rows
                // built by later calls of setLayout.
                if (x <= 1) {
                    hideLabel = true;
                }
            }
        }catch (Exception ignored){}


    }

    /**
     * Inflates one titled row, fills its horizontal list and inserts it at index x. addView throws
     * if x is greater than the current child count; the callers here always add rows in order, so
     * it never is.
     */
    private void createView(Type type, String label, List<TrainingPlanInfo> trainingPlanInfo, int x, boolean showAll) {

        View view = LayoutInflater.from(mainActivity).inflate(R.layout.choose_trainning_plan_row, null);

        TextView textViewTypeName = (TextView) view.findViewById(R.id.textViewTypeName);

        TextView textViewSeeAll = (TextView) view.findViewById(R.id.textViewSeeAll);
        RecyclerView recyclerViewTpPlans = (RecyclerView) view.findViewById(R.id.listViewFilterCategories);

        LinearLayout linearLayoutNotifications = view.findViewById(R.id.linearLayoutNotifications);
        TextView labelNumberOfNotifications = view.findViewById(R.id.labelNumberOfNotifications);

        // INVISIBLE rather than GONE keeps the title's space, so row heights stay the same.
        textViewTypeName.setVisibility(!hideLabel ? View.VISIBLE : View.INVISIBLE);
        textViewTypeName.setText(label);

        setRecyclerView(type, label, recyclerViewTpPlans, trainingPlanInfo);

        // The see-all link shows only when the caller allows it and the row has at least one real
        // plan.
        if (!showAll || trainingPlanInfo.size() <= 0) {
            textViewSeeAll.setVisibility(View.GONE);
        } else {
            textViewSeeAll.setVisibility(View.VISIBLE);
        }
        textViewSeeAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                seeAll(label, trainingPlanInfo);

            }
        });

        // The badge shows the type's non-zero unread count. In single-type mode both rows carry
        // the same count because they share one Type.
        linearLayoutNotifications.setVisibility(type.unread != 0 ? View.VISIBLE : View.INVISIBLE);
        labelNumberOfNotifications.setText(String.valueOf(type.unread));


        linearLayoutMainContent.addView(view, x);
    }

    /**
     * Takes the type id from the first plan with a non-null id and passes 0 when there is none. It
     * then opens the see-all screen titled with the row label.
     */
    private void seeAll(String title, List<TrainingPlanInfo> trainingPlanInfo) {

        int idType = 0;
        for (TrainingPlanInfo ti : trainingPlanInfo) {
            if (ti.id_planoTreino != null) {
                idType = ti.idTipoPlanoTreino;
                break;
            }
        }

        int finalIdType = idType;

        Fragment f = new VirtualGymSeeAllTrainningPlanFragment();
        Bundle b = new Bundle();
        b.putInt("idTipoPlanoTreino", finalIdType);
        f.setArguments(b);

        mainActivity.changeFragment(title, false, f);
    }

    /**
     * A type with id 4 never gets the see-all link; every other type does.
     */
    private void createView(Type type, List<TrainingPlanInfo> trainingPlanInfo, int x) {

        createView(type, type.descricao, trainingPlanInfo, x, type.idTipoPlanoTreino != 4);

    }

    /**
     * Stores the plan in LoginUtilities before asking the activity to close fragments and reload.
     * The stored plan also stops getAllTrainingPlanInfo from opening a plan automatically again.
     */
    private void openTrainingPlan(final TrainingPlanInfo trainingPlanInfo) {
        LoginUtilities.lastOpenPlan = trainingPlanInfo;

        // The MenuTitles value wins; the local string resource is the fallback when it is null.
        String title = MenuTitles.title_Plano_Treino;
        if (title == null) {
            title = mainActivity.getSafeString(R.string.title_Plano_Treino);
        }


        mainActivity.closeAllFragmentsAndReload(title, title);
    }

    /**
     * Builds the displayed list as a copy of the plans followed by placeholder tiles. The original
     * list is kept for the see-all action of the tile whose id is null.
     */
    private void setRecyclerView(final Type type, String label, RecyclerView recyclerViewFilters, final List<TrainingPlanInfo> trainingPlanInfo) {

        List<TrainingPlanInfo> listLess = new ArrayList<>();

        for (TrainingPlanInfo ti : trainingPlanInfo) {
            listLess.add(ti);
        }

        // A local flag, separate from the field of the same name. It reaches the adapter as
        // showPlaceholder and selects the alternative block layout.
        boolean showNotify = false;
        // Adds a label-only tile. The adapter routes tiles by id: null means the see-all tile.
        if (type.seeAll == 1) {
            listLess.add(new TrainingPlanInfo(mainActivity.getSafeString(R.string.choose_trainning_plan_1)));
        }
        // id -1 marks the create-own-plan tile, added only when type 2 has no plans.
        if (type.idTipoPlanoTreino == 2 && trainingPlanInfo.size() == 0) {
            TrainingPlanInfo nn = new TrainingPlanInfo(mainActivity.getSafeString(R.string.choose_trainning_plan_1));
            nn.id_planoTreino = -1;
            listLess.add(nn);
        }
        // id -2 marks the send-notification tile, added only when type 1 has no plans. If that
        // type also has seeAll == 1, the row holds two placeholder tiles.
        if (type.idTipoPlanoTreino == 1 && trainingPlanInfo.size() == 0) {
            TrainingPlanInfo nn = new TrainingPlanInfo(mainActivity.getSafeString(R.string.choose_trainning_plan_1));
            nn.id_planoTreino = -2;
            listLess.add(nn);
            showNotify = true;
        }


        // Horizontal and not reversed, so tiles read from left to right in list order.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);

        CustomHorizontalAdapter rcAdapter = new CustomHorizontalAdapter(linearLayoutManager, listLess, label, trainingPlanInfo, showNotify);
        recyclerViewFilters.setAdapter(rcAdapter);

        recyclerViewFilters.setLayoutManager(linearLayoutManager);

    }

    /**
     * Called by the host. It does nothing until the first onCreateView has run, because that call
     * already loaded the plans.
     */
    @Override
    public void update() {
        if (!firstTime) {
            getAllTrainingPlanInfo();
        }
    }

    /**
     * Draws one row's tiles. items includes the placeholders; itemsNotFiltered holds only the
     * row's real plans for the see-all action.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        List<TrainingPlanInfo> items;
        List<TrainingPlanInfo> itemsNotFiltered;
        String title;
        Boolean showPlaceholder;

        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager,
                                       List<TrainingPlanInfo> items, String title, List<TrainingPlanInfo> itemsNotFiltered, Boolean showPlaceholder) {

            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.itemsNotFiltered = itemsNotFiltered;
            this.title = title;
            this.showPlaceholder = showPlaceholder;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(mainActivity).inflate(R.layout.choose_trainning_plan_block, parent, false);
            // showPlaceholder is true only for an empty type 1 row. In that case the alternative
            // block layout replaces the default inflation.
            if(showPlaceholder) {
                itemView = LayoutInflater.from(mainActivity).inflate(R.layout.choose_trainning_plan_block_2, parent, false);
            }

            // Return a new holder instance
            return new ViewHolderFilters(itemView);

        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {

            final TrainingPlanInfo item = items.get(position);

            View view;
            // Picks the view whose margins are set below. A non-null id other than -1, including
            // -2, takes cardViewMain; -1 takes the third container; null takes the second
            // container.
            if (item.id_planoTreino != null && item.id_planoTreino != -1)
                view = holder.cardViewMain;
            else if (item.id_planoTreino != null && item.id_planoTreino == -1)
                view = holder.relativeLayoutThirdContent;
            else if (item.id_planoTreino != null && item.id_planoTreino == -2)
                view = holder.relativeLayoutFourthContent;
            else
                view = holder.relativeLayoutSecondContent;

            // Visible when either the fragment's showNotify field or the server flag is set.
            int visibleIf = showNotify || showNotifyButtonOnNoPlans ? View.VISIBLE : View.GONE;
            holder.buttonSendNotification.setVisibility(visibleIf);
            if(!showNotify){
                // When showNotify is false, the no-goals text shows the all-expired message.
                holder.textViewNoGoals.setText(R.string.all_expired);
            }

            // Margins: the first tile gets 20dp left and 5dp right, the last gets 5dp and 10dp,
            // and others get 5dp on both sides. A single-tile row matches position 0 first, so it
            // gets 20dp and 5dp.
            if (position == 0) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.setMargins(LayoutUtilities.dp2px(mainActivity, 20), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                view.setLayoutParams(lp);
            } else {
                if ((position + 1) == getItemCount()) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                    view.setLayoutParams(lp);
                } else {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                    lp.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                    view.setLayoutParams(lp);
                }
            }

            // Holders are recycled, so all four containers are hidden first and exactly one is
            // shown again below.
            holder.relativeLayoutMainContent.setVisibility(View.GONE);
            holder.relativeLayoutSecondContent.setVisibility(View.GONE);
            holder.relativeLayoutThirdContent.setVisibility(View.GONE);
            holder.relativeLayoutFourthContent.setVisibility(View.GONE);

            // Placeholder ids: null means the see-all tile, -1 the create tile and -2 the
            // notification tile; any other id is a real plan.
            if (item.id_planoTreino == null || item.id_planoTreino == -1 || item.id_planoTreino == -2) {

                if (item.id_planoTreino == null || item.id_planoTreino != -1) {
                    if (item.id_planoTreino != null && item.id_planoTreino == -2) {

                        holder.relativeLayoutFourthContent.setVisibility(View.VISIBLE);

                        holder.buttonSendNotification.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                String clientManager = "";
                                String clientManagerNum = "";


                                // The message goes to the manager under key 3, otherwise key 0. If
                                // neither exists, both values stay empty strings.
                                if (LoginUtilities.allManagers.containsKey(3)) {
                                    LoginUtilities.Manager m = LoginUtilities.allManagers.get(3);
                                    clientManager = m.nickname;
                                    clientManagerNum = String.valueOf(m.fk_numFuncionario);
                                } else if (LoginUtilities.allManagers.containsKey(0)) {
                                    LoginUtilities.Manager m = LoginUtilities.allManagers.get(0);
                                    clientManager = m.nickname;
                                    clientManagerNum = String.valueOf(m.fk_numFuncionario);
                                }


                                Fragment f = new VirtualGymSendNewNotificationFragment();
                                Bundle b = new Bundle();
                                b.putString("clientManager", clientManager);
                                b.putString("clientManagerNum", clientManagerNum);
                                // Fixes the recipient, so the message screen gets only the manager
                                // chosen above.
                                b.putBoolean("changeDest", false);
                                f.setArguments(b);

                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, f);
                            }
                        });
                    } else {
                        holder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);

                        // Tapping anywhere on the tile opens see-all for this row's real plans.
                        holder.vi.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                seeAll(title, itemsNotFiltered);
                            }
                        });
                    }
                } else {
                    holder.relativeLayoutThirdContent.setVisibility(View.VISIBLE);

                    holder.vi.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Fragment f = new VirtualGymCreateTrainningPlanFragment();
                            Bundle b = new Bundle();
                            // The create screen always starts with numEsquema 1.
                            b.putInt("numEsquema", 1);
                            f.setArguments(b);

                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, f);
                        }

                    });
                }

            } else {

                holder.relativeLayoutMainContent.setVisibility(View.VISIBLE);

                // The card title is the formatted plan number (numEsquema), not the objective
                // text.
                holder.textViewObjective.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), item.numEsquema));
                holder.textViewDatesIni.setText(item.inicio);
                holder.textViewDatesFin.setText(item.fim);
                holder.textViewProf.setText(item.professor);

                try {
                    Date dataIni = simpleDateFormatDataBase.parse(item.inicio);
                    Date dateFin = simpleDateFormatDataBase.parse(item.fim);
                    Date dataNow = new Date();

                    // Badge precedence: the current plan comes first. Then an unread active plan
                    // that is not edited shows as new, and an unread active edited plan shows as
                    // edited. Otherwise the badge and state label are hidden. Every branch resets
                    // padding and radius because holders are recycled.
                    if(item.id_planoTreino == currentPlanId){
                        holder.relativeLayoutMainContent.setPadding(LayoutUtilities.dp2px(mainActivity, 3), LayoutUtilities.dp2px(mainActivity, 3), LayoutUtilities.dp2px(mainActivity, 3), LayoutUtilities.dp2px(mainActivity, 3));
                        holder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 2));
                        holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);

                        // Children are cast to ImageView. The one with the imageViewNewPlanImg id
                        // gets the icon and the others get the badge colour. A child of another
                        // class throws ClassCastException, which is swallowed.
                        for (int i = 0; i < holder.relativeLayoutNewPlan.getChildCount(); i++) {
                            try {
                                ImageView img = (ImageView) holder.relativeLayoutNewPlan.getChildAt(i);
                                if (img.getId() == R.id.imageViewNewPlanImg) {
                                    img.setImageResource(R.drawable.icon_play_white);
                                } else {
                                    img.setBackgroundColor(Color.parseColor("#00C873"));
                                }
                            }catch (Exception ignored){}

                        }
                        holder.textViewState.setVisibility(View.VISIBLE);
                        holder.textViewState.setText(mainActivity.getSafeString(R.string.current_plan_label).toUpperCase());
                    }else if ((dataNow.after(dataIni) && dataNow.before(dateFin)) && !item.lido && !item.editado) {

                        holder.relativeLayoutMainContent.setPadding(0,0, 0, 0);
                        holder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 5));
                        holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);

                        for (int i = 0; i < holder.relativeLayoutNewPlan.getChildCount(); i++) {
                            try {
                                ImageView img = (ImageView) holder.relativeLayoutNewPlan.getChildAt(i);
                                if (img.getId() == R.id.imageViewNewPlanImg) {
                                    img.setImageResource(R.drawable.icon_new_tp);
                                } else {
                                    img.setBackgroundColor(Color.parseColor("#D42042"));
                                }
                            }catch (Exception ignored){}

                        }
                        holder.textViewState.setVisibility(View.VISIBLE);
                        holder.textViewState.setText(mainActivity.getSafeString(R.string.new_plan_label).toUpperCase());
                    } else if ((dataNow.after(dataIni) && dataNow.before(dateFin)) && (!item.lido && item.editado)) {

                        holder.relativeLayoutMainContent.setPadding(0, 0, 0, 0);
                        holder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 5));
                        holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);

                        for (int i = 0; i < holder.relativeLayoutNewPlan.getChildCount(); i++) {
                            try {
                                ImageView img = (ImageView) holder.relativeLayoutNewPlan.getChildAt(i);
                                if (img.getId() == R.id.imageViewNewPlanImg) {
                                    img.setImageResource(R.drawable.icon_edited_tp);
                                } else {
                                    img.setBackgroundColor(Color.parseColor("#F8BC09"));
                                }
                            }catch (Exception ignored){}

                        }
                        holder.textViewState.setVisibility(View.VISIBLE);
                        holder.textViewState.setText(mainActivity.getSafeString(R.string.edited_plan_label).toUpperCase());

                    } else {
                        holder.relativeLayoutMainContent.setPadding(0, 0, 0, 0);
                        holder.cardViewMain2.setRadius(LayoutUtilities.dp2px(mainActivity, 5));
                        holder.relativeLayoutNewPlan.setVisibility(View.GONE);
                        holder.textViewState.setVisibility(View.GONE);
                    }



                    // getIdentifier returns 0 when no drawable has this name.
                    int id = mainActivity.getResources().getIdentifier("tp" + nextImg, "drawable", mainActivity.getPackageName());
                    // A remote image wins and is loaded without reading from or writing to
                    // Picasso's memory cache.
                    if(item.linkImg != null){
                        Picasso.get().load(item.linkImg)
                                .memoryPolicy(MemoryPolicy.NO_CACHE)
                                .memoryPolicy(MemoryPolicy.NO_STORE)
                                .into(holder.imageViewBackground);
                    } else if (item.imgResource == null) {
                        // On first bind the plan gets the next bundled drawable, stored on the
                        // item so rebinding after a scroll reuses the same image. The counter
                        // wraps after 23, so the plan bound after tp23 gets tp1.
                        holder.imageViewBackground.setImageResource(id);
                        item.imgResource = id;
                        nextImg ++;
                        if(nextImg > 23){
                            nextImg = 1;
                        }
                    } else {
                        holder.imageViewBackground.setImageResource(item.imgResource);
                    }

                    // Expired plans show the expired layer and the darker overlay. Others hide
                    // that layer and use the standard overlay.
                    if(!item.expirado){
                        holder.imageViewBackgroundExpired.setVisibility(View.GONE);
                        holder.imageViewBackground.setVisibility(View.VISIBLE);
                        holder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_2);
                    }else{
                        holder.imageViewBackgroundExpired.setVisibility(View.VISIBLE);
                        holder.imageViewBackground.setVisibility(View.VISIBLE);
                        holder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_4);
                    }

                } catch (ParseException e) {
                    // A date parse error skips the badge, image and overlay steps above, but the
                    // click listener below is still set.
                    e.printStackTrace();
                }


                // Tapping a real plan tile opens that plan through openTrainingPlan.
                holder.vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openTrainingPlan(item);

                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Caches the tile's subviews once per holder. Both block layouts are looked up through the
     * same ids.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;

        CardView cardViewMain;
        CardView cardViewMain2;
        RelativeLayout relativeLayoutMainContent;
        RelativeLayout relativeLayoutFourthContent;
        RelativeLayout relativeLayoutSecondContent;
        RelativeLayout relativeLayoutThirdContent;
        RelativeLayout relativeLayoutNewPlan;

        Button buttonSendNotification;
        TextView textViewNoGoals;
        ImageView imageViewBackground;
        ImageView imageViewBackgroundExpired;
        ImageView imageViewBackgroundBlack;
        TextView textViewObjective;
        TextView textViewDatesIni;
        TextView textViewDatesFin;
        TextView textViewProf;
        TextView textViewState;


        public ViewHolderFilters(View v) {
            super(v);

            vi = v;

            this.cardViewMain = vi.findViewById(R.id.cardViewMain);
            this.cardViewMain2 = vi.findViewById(R.id.cardViewMain2);
            this.relativeLayoutMainContent = vi.findViewById(R.id.relativeLayoutMainContent);
            this.relativeLayoutSecondContent = vi.findViewById(R.id.relativeLayoutSecondContent);
            this.relativeLayoutThirdContent = vi.findViewById(R.id.relativeLayoutThirdContent);
            this.relativeLayoutFourthContent = vi.findViewById(R.id.relativeLayoutFourthContent);
            this.relativeLayoutNewPlan = vi.findViewById(R.id.relativeLayoutNewPlan);

            this.buttonSendNotification = vi.findViewById(R.id.buttonSendNotification);
            this.textViewNoGoals = vi.findViewById(R.id.textViewNoGoals);
            this.imageViewBackground = vi.findViewById(R.id.imageViewBackground);
            this.imageViewBackgroundExpired = vi.findViewById(R.id.imageViewBackgroundExpired);
            this.imageViewBackgroundBlack = vi.findViewById(R.id.imageViewBackgroundBlack);
            this.textViewObjective = vi.findViewById(R.id.textViewObjective);
            this.textViewDatesIni = vi.findViewById(R.id.textViewDatesIni);
            this.textViewDatesFin = vi.findViewById(R.id.textViewDatesFin);
            this.textViewProf = vi.findViewById(R.id.textViewProf);
            this.textViewState = vi.findViewById(R.id.textViewState);
        }
    }

    /**
     * Plain holder for one entry of getAllTypes. It uses identity equality, which is what the
     * trainingPlanInfos map relies on.
     */
    private class Type {
        Integer idTipoPlanoTreino;
        String descricao;
        String icon;
        Integer seeAll;
        Integer unread;


        public Type(Integer idTipoPlanoTreino, String descricao, String icon, Integer seeAll, Integer unread) {
            this.idTipoPlanoTreino = idTipoPlanoTreino;
            this.descricao = descricao;
            this.icon = icon;
            this.seeAll = seeAll;
            this.unread = unread;
        }

    }

}
