/*
 * Shows the meals of one food plan type as a list the user can expand, choose options from and
 * finish. onCreateView binds the views, reads the plan ids from the arguments and calls
 * getMonthlyPlanMobile. That method fetches the plan, builds Meal, MealOption and MealOptionItem
 * objects into mealArrayList, and calls setLayout, which starts the elapsed-time clock and
 * attaches a new CustomAdapter. A rejected request registers this fragment as a token observer,
 * and once a fresh token arrives reload repeats the fetch. Finishing an option or the whole plan
 * goes through NutritionRequests, whose success callbacks either reload this screen or leave it.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so that the token refresh started after a rejected fetch can report
 * back through onTokenChange.
 */
public class VirtualGymInitFoodPlanStep1 extends Fragment implements TokenObserver {
    MainActivity mainActivity;
    RecyclerView listViewExercises;
    /**
     * Meals of the selected plan type. It is null until the first matching plan entry is parsed,
     * and reload sets it back to null so a refetch builds a fresh list instead of appending to the
     * old meals.
     */
    ArrayList<Meal> mealArrayList;
    ImageView imageViewObs;
    TextView textViewObs;
    ImageView imageViewFinalize;
    TextView textViewFinalize;
    TextView textViewDuration;

    SharedPreferences prefs;
    /**
     * Parses the server's full date-time strings (year-month-day hour:minute:second) into
     * dataRegisto and currDateTime.
     */
    SimpleDateFormat simpleDateFormatDataBase;

    /**
     * Shared progress dialog. The fetch shows it, and each outcome either hides it or passes it on
     * to the token refresh.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Request to repeat once a fresh token arrives. 1 means the plan fetch; null means nothing is
     * pending.
     */
    private Integer requestToReload = null;

    private Subject mAccessTokenUtilities;
    /**
     * Both ids are read from the arguments in onCreateView, defaulting to 0 when a key is absent,
     * and are sent with the fetch and to the step 2 screen.
     */
    Integer idPlanoAlimentar;
    Integer idTiposPlanoAlimentar;
    /**
     * Plan-level notes from the matching plan entry. A blank value hides the notes icon and text
     * in setLayout.
     */
    String observacoes = "";
    /**
     * History id of this run of the plan, taken from each successful fetch. It is sent with every
     * finish request and passed to the resume and step 2 screens.
     */
    Integer idHistoricoPlanoAlimentar;

    /**
     * Registration time and the server's current time. Their difference seeds the elapsed-time
     * clock, so the clock does not depend on the device's clock.
     */
    Date dataRegisto;
    Date currDateTime;
    /**
     * The first format parses meal times and the second displays them, so 07:30:00 is shown as
     * 07h30.
     */
    SimpleDateFormat simpleDateFormatHourDataBase;
    SimpleDateFormat simpleDateFormatHourDisplay;


    /**
     * Created by the first setDuration call. While it exists, setLayout does not start a second
     * ticking chain on reload.
     */
    Timer timer;
    /**
     * Elapsed milliseconds since registration. Each timer tick adds 1000.
     */
    long diffOriginal;
    /**
     * Set in onDestroy so that a tick already running does not schedule another one.
     */
    Boolean finishTimer = false;

    /**
     * Binds the views and formatters and wires the finish button. mainActivity must already be
     * set, because the preferences lookup and the click logic use it.
     */
    public void importarAssets(View view){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        prefs = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        listViewExercises  = (RecyclerView) view.findViewById(R.id.listViewExercises);
        textViewDuration = view.findViewById(R.id.textViewDuration);
        imageViewFinalize = view.findViewById(R.id.imageViewFinalize);
        textViewFinalize = view.findViewById(R.id.textViewFinalize);
        imageViewObs = view.findViewById(R.id.imageViewObs);
        textViewObs = view.findViewById(R.id.textViewObs);

        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm");

        imageViewFinalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing can be finished before the plan has loaded.
                if(mealArrayList==null)return;
                // A meal counts as done when at least one of its options has finalizado 1; the
                // break stops a meal from being counted twice. Example: meals A (one finished
                // option), B (two finished options) and C (none) give mealsDone 2 against
                // totalMeals 3, so the dialog is shown.
                int totalMeals = mealArrayList.size();
                int mealsDone = 0;
                for(Meal meal:mealArrayList){
                    if(meal.mealOptions!=null){
                        for(int i=0;i<meal.mealOptions.size();i++){
                            if(meal.mealOptions.get(i).finalizado==1){
                                mealsDone++;break;
                            }
                        }
                    }
                }

                // Every meal is done, so the plan is finalized at once without asking, passing
                // false and the meal list to finalizeFoodPlan.
                if(totalMeals==mealsDone){
                    NutritionRequests.finalizeFoodPlan(mainActivity, idHistoricoPlanoAlimentar, new NutritionRequests.NutritionRequestsActions() {
                        @Override
                        public void successAction() {
                            // Resets the activity's food plan to zero, null and empty values
                            // before leaving this screen.
                            mainActivity.setFoodPlan(0,null,0,0,"","");
                            // isTextPlan is set in createOptionView when any drawn option has free
                            // text. Such a plan reloads the food plan menu instead of showing the
                            // resume screen.
                            if(isTextPlan){
                                mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar,MenuTitles.title_Plano_Alimentar);
                            }else{
                                Fragment fragment = new VirtualGymFoodPlanResumeFragment();
                                Bundle bundle = new Bundle();
                                // The resume screen is given the history id of the plan that was
                                // just finalized.
                                bundle.putInt("idHistoricoPlanoAlimentar",idHistoricoPlanoAlimentar);
                                fragment.setArguments(bundle);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.resume),false,fragment);
                            }

                            // The dialog field is set only once the unfinished-meals dialog has
                            // been shown, so it can still be null on this path.
                            if(dialog!=null){
                                dialog.hideDialog();
                            }
                        }
                    },false,mealArrayList);
                }else{
                    // Some meals have no finished option, so a dialog listing the meals asks the
                    // user before finalizing.
                    LayoutInflater layoutInflater = LayoutInflater.from(mainActivity);
                    dialog = new LayoutUtilities.CustomFinishFoodPlanDialog(mainActivity,layoutInflater,mealArrayList,mainActivity.getSafeString(R.string.finish_food_plan_title),mainActivity.getSafeString(R.string.finish_food_plan_message));
                    // The negative button also finalizes, passing false just as the all-done path
                    // does.
                    dialog.setButtonNegative(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            NutritionRequests.finalizeFoodPlan(mainActivity, idHistoricoPlanoAlimentar, new NutritionRequests.NutritionRequestsActions() {
                                @Override
                                public void successAction() {
                                    mainActivity.setFoodPlan(0,null,0,0,"","");

                                    if(isTextPlan){
                                        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar,MenuTitles.title_Plano_Alimentar);
                                    }else{
                                        Fragment fragment = new VirtualGymFoodPlanResumeFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("idHistoricoPlanoAlimentar",idHistoricoPlanoAlimentar);
                                        fragment.setArguments(bundle);
                                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.resume),false,fragment);
                                    }

                                    if(dialog!=null){
                                        dialog.hideDialog();
                                    }
                                }
                            },false,mealArrayList);
                        }
                    });
                    // The positive button finalizes with true as the flag argument, which is the
                    // only difference from the negative button.
                    dialog.setButtonPositive(new View.OnClickListener(){
                        @Override
                        public void onClick(View view) {
                            NutritionRequests.finalizeFoodPlan(mainActivity, idHistoricoPlanoAlimentar, new NutritionRequests.NutritionRequestsActions() {
                                @Override
                                public void successAction() {
                                    mainActivity.setFoodPlan(0,null,0,0,"","");
                                    if(isTextPlan){
                                        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar,MenuTitles.title_Plano_Alimentar);
                                    }else{
                                        Fragment fragment = new VirtualGymFoodPlanResumeFragment();
                                        Bundle bundle = new Bundle();
                                        bundle.putInt("idHistoricoPlanoAlimentar",idHistoricoPlanoAlimentar);
                                        fragment.setArguments(bundle);
                                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.resume),false,fragment);
                                    }

                                    if(dialog!=null){
                                        dialog.hideDialog();
                                    }
                                }
                            },true,mealArrayList);
                        }
                    });
                    dialog.showDialog();
                }
            }
        });

    }

    /**
     * Kept as a field so that the finalize success callbacks can hide it.
     */
    LayoutUtilities.CustomFinishFoodPlanDialog dialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.init_food_plan, container, false);
        // mainActivity must be set before importarAssets, which uses it for preferences and
        // listeners.
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);

        // Without arguments, both ids stay null.
        if(getArguments()!=null){
            idPlanoAlimentar=  getArguments().getInt("idPlanoAlimentar",0);
            idTiposPlanoAlimentar=  getArguments().getInt("idTiposPlanoAlimentar",0);
        }
        // The fetch starts immediately. The plan-level notes stay hidden until setLayout knows
        // whether observacoes is blank.
        getMonthlyPlanMobile();
        imageViewObs.setVisibility(View.GONE);
        textViewObs.setVisibility(View.GONE);
        return view;
    }
    /**
     * Drops the loaded meals and fetches again. It runs after a token refresh, after a free-text
     * option is finished, and from FinishMealOptionSuccessAction through the adapter.
     */
    final void reload(){
        mealArrayList=null;
        getMonthlyPlanMobile();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Also stops a tick that is already running from scheduling another one. cancel drops any
        // task still queued.
        finishTimer = true;
        if(timer!=null)
            timer.cancel();
    }

    /**
     * Becomes true once createOptionView draws an option with free text. It decides where the
     * finalize callbacks navigate.
     */
    boolean isTextPlan = false;
    /**
     * Fetches the plan for idPlanoAlimentar and idTiposPlanoAlimentar, fills mealArrayList and
     * calls setLayout. A rejected status starts a token refresh, and parse or network errors show
     * a no-communication dialog.
     */
    private void getMonthlyPlanMobile(){
        // Every outcome below hides this progress dialog, except the token branch, which hands it
        // to generateAccessToken instead.
        customProgres.showProgress(mainActivity,mainActivity.getSafeString(R.string.wait_progress_dialog_message),true);
        RequestParams params = new RequestParams();
        params.put("idPlanoAlimentar", idPlanoAlimentar);
        params.put("idTiposPlanoAlimentar", idTiposPlanoAlimentar);

        // Loads the stored access token into RestClient just before the request, so a token
        // refreshed since the last call is used.
        RestClient.currentToken = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobileNewVersion", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // If decoding fails, response stays empty, so both JSON parses below fail and the
                // error dialog is shown.
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsnObject = new JSONObject(response);

                    // A response without status skips this check. With status, 401 takes the
                    // refresh branch, while 200 and 299 fall through to parsing.
                    if (jsnObject.has("status")) {
                        if (jsnObject.getInt("status") < 200 || jsnObject.getInt("status") > 299) {
                            // request rejected: ask for a new access token
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInitFoodPlanStep1.this);
                            // 1 tells onTokenChange to repeat this fetch once the new token
                            // arrives.
                            requestToReload = 1;
                            ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);

                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not a JSON object is only logged here; the second parse below
                    // fails again and reports it.
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    // Any value other than 1 goes to the error dialog. A missing key throws into
                    // the catch, which shows the same generic dialog.
                    if (Integer.valueOf(object.getInt("successGetMonthlyPlanMobile")) == 1) {
                        idHistoricoPlanoAlimentar = object.getInt("idHistoricoPlanoAlimentar");

                        try {
                            // A parse failure is only logged, and dataRegisto and currDateTime
                            // keep whatever values they had before.
                            dataRegisto = simpleDateFormatDataBase.parse(object.getString("dataRegisto"));
                            // The raw registration string is also stored in a static field of
                            // LoginUtilities.
                            LoginUtilities.planoAlimentarDataRegisto = object.getString("dataRegisto");
                            currDateTime = simpleDateFormatDataBase.parse(object.getString("currDateTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        JSONArray plan;
                        // Every missing array in this parse is treated as empty, so a plan with no
                        // meals or no options still reaches setLayout.
                        if (object.has("getPlanMeal"))
                            plan = object.getJSONArray("getPlanMeal");
                        else
                            plan = new JSONArray();

                        // The response may hold several plan types. Only the entry whose
                        // idTiposPlanoAlimentar matches the requested one fills mealArrayList and
                        // observacoes.
                        for (int i = 0; i < plan.length(); i++) {
                            JSONObject planObject = plan.getJSONObject(i);

                            String descricao = planObject.getString("descricao");
                            Integer idTiposPlanoAlimentarAux = planObject.getInt("idTiposPlanoAlimentar");

                            // Integer.equals compares by value, so ids outside the small
                            // boxed-integer cache still match here.
                            if (idTiposPlanoAlimentar.equals(idTiposPlanoAlimentarAux)) {
                                observacoes = planObject.getString("observacoes");
                                JSONArray jsonArrMeal;

                                // Created only for a matching entry. With no match, mealArrayList
                                // stays null and the adapter shows zero rows.
                                if (mealArrayList == null)
                                    mealArrayList = new ArrayList<>();

                                if (planObject.has("refeicao"))
                                    jsonArrMeal = planObject.getJSONArray("refeicao");
                                else
                                    jsonArrMeal = new JSONArray();

                                for (int j = 0; j < jsonArrMeal.length(); j++) {
                                    JSONObject jsonObjMeal = jsonArrMeal.getJSONObject(j);

                                    // Meal holds the id, the meal name and the start and end times
                                    // as strings, which are parsed later when the row is bound.
                                    Meal meal = new Meal(jsonObjMeal.getInt("fk_idRefeicoesPlanoAlimentarMensal"), jsonObjMeal.getString("nomeRefeicao"), jsonObjMeal.getString("horaInicio"), jsonObjMeal.getString("horaFim"));

                                    JSONArray jsonArrMealOptions;

                                    if (jsonObjMeal.has("opcoes"))
                                        jsonArrMealOptions = jsonObjMeal.getJSONArray("opcoes");
                                    else
                                        jsonArrMealOptions = new JSONArray();

                                    for (int k = 0; k < jsonArrMealOptions.length(); k++) {
                                        JSONObject jsonObjMealOptions = jsonArrMealOptions.getJSONObject(k);

                                        // finalizado 1 marks the option the user has already
                                        // finished. opcaoPrincipal 1 marks the main option, and a
                                        // non-empty textoLivre makes it a free-text option.
                                        MealOption mealOption = new MealOption(jsonObjMealOptions.getInt("idOpcoesRefeicoes"), jsonObjMealOptions.getString("nomeOpcao"), jsonObjMealOptions.getInt("opcaoPrincipal"), jsonObjMealOptions.getString("observacoes"), jsonObjMealOptions.getString("textoLivre"), jsonObjMealOptions.getInt("finalizado"));

                                        JSONArray jsonArrMealOptionsItem;

                                        if (jsonObjMealOptions.has("alimentos"))
                                            jsonArrMealOptionsItem = jsonObjMealOptions.getJSONArray("alimentos");
                                        else
                                            jsonArrMealOptionsItem = new JSONArray();

                                        // Items are appended in a fixed order: plain foods, then
                                        // foods with alternatives, then recipes. The adapter shows
                                        // them in that order.
                                        for (int l = 0; l < jsonArrMealOptionsItem.length(); l++) {
                                            JSONObject jsonObjMealOptionsItem = jsonArrMealOptionsItem.getJSONObject(l);

                                            // fk_idTiposAlimento 2 maps to type 3 and every other
                                            // value maps to 1. Across the adapter, types 1 and 4
                                            // count as foods, 2 as recipes and 3 as supplements.
                                            int type;
                                            if(jsonObjMealOptionsItem.getInt("fk_idTiposAlimento")==2)
                                                type = 3;
                                            else
                                                type = 1;

                                            // idDosagemAlimentos can arrive as the text null. It
                                            // then becomes 0, which createOptionDetailsView treats
                                            // as no dosage and joins quantity and unit without a
                                            // separator.
                                            MealOptionItem mealOptionItem = new MealOptionItem(jsonObjMealOptionsItem.getInt("fk_idAlimentos"), jsonObjMealOptionsItem.getString("nome"), type, jsonObjMealOptionsItem.getString("quantidade"), jsonObjMealOptionsItem.getString("unidadesAbreviatura"), jsonObjMealOptionsItem.getString("calorias"),jsonObjMealOptionsItem.getInt("idUnidades"),jsonObjMealOptionsItem.getString("idDosagemAlimentos").equals("null")?0:jsonObjMealOptionsItem.getInt("idDosagemAlimentos"));

                                            mealOption.mealOptionItems.add(mealOptionItem);
                                        }

                                        JSONArray jsonArrMealOptionsItem2;

                                        if (jsonObjMealOptions.has("alimentosComAlteranativa"))
                                            jsonArrMealOptionsItem2 = jsonObjMealOptions.getJSONArray("alimentosComAlteranativa");
                                        else
                                            jsonArrMealOptionsItem2 = new JSONArray();

                                        for (int l = 0; l < jsonArrMealOptionsItem2.length(); l++) {
                                            JSONObject jsonObjMealOptionsItem = jsonArrMealOptionsItem2.getJSONObject(l);

                                            // Foods with alternatives get type 4 and their id from
                                            // fk_idReceitasPlanos, while the food's own id is kept
                                            // in idExtra.
                                            MealOptionItem mealOptionItem = new MealOptionItem(jsonObjMealOptionsItem.getInt("fk_idReceitasPlanos"), jsonObjMealOptionsItem.getString("nome"), 4, jsonObjMealOptionsItem.getString("quantidade"), jsonObjMealOptionsItem.getString("unidadesAbreviatura"), jsonObjMealOptionsItem.getString("calorias"),jsonObjMealOptionsItem.getInt("idUnidades"),jsonObjMealOptionsItem.getString("idDosagemAlimentos").equals("null")?0:jsonObjMealOptionsItem.getInt("idDosagemAlimentos"));
                                            mealOptionItem.idExtra = jsonObjMealOptionsItem.getInt("fk_idAlimentos");
                                            JSONArray jsonArrMealOptionsItemJSONObject;

                                            if (jsonObjMealOptionsItem.has("listaDeAlternativas"))
                                                jsonArrMealOptionsItemJSONObject = jsonObjMealOptionsItem.getJSONArray("listaDeAlternativas");
                                            else
                                                jsonArrMealOptionsItemJSONObject = new JSONArray();

                                            for (int m = 0; m < jsonArrMealOptionsItemJSONObject.length(); m++) {
                                                JSONObject jsonObjMealOptionsItemJSONObject = jsonArrMealOptionsItemJSONObject.getJSONObject(m);

                                                // Each alternative is a plain type 1 item with no
                                                // unit id or dosage. Only their number is shown in
                                                // the alternatives label.
                                                mealOptionItem.alternativas.add(new MealOptionItem(jsonObjMealOptionsItemJSONObject.getInt("idRelacaoReceitasPlanosAlimentos"), jsonObjMealOptionsItemJSONObject.getString("nome"), 1, jsonObjMealOptionsItemJSONObject.getString("quantidade"), jsonObjMealOptionsItemJSONObject.getString("unidadesAbreviatura"), jsonObjMealOptionsItemJSONObject.getString("calorias")));



                                            }


                                            mealOption.mealOptionItems.add(mealOptionItem);
                                        }

                                        JSONArray jsonArrMealOptionsItem3;

                                        if (jsonObjMealOptions.has("receitas"))
                                            jsonArrMealOptionsItem3 = jsonObjMealOptions.getJSONArray("receitas");
                                        else
                                            jsonArrMealOptionsItem3 = new JSONArray();

                                        for (int l = 0; l < jsonArrMealOptionsItem3.length(); l++) {
                                            JSONObject jsonObjMealOptionsItem = jsonArrMealOptionsItem3.getJSONObject(l);

                                            // Recipes are type 2 with quantity 0 and unit g, so
                                            // createOptionDetailsView hides their measure. Their
                                            // calories come from sumCalorias.
                                            MealOptionItem mealOptionItem = new MealOptionItem(jsonObjMealOptionsItem.getInt("fk_idReceitas"), jsonObjMealOptionsItem.getString("nome"), 2, "0", "g", jsonObjMealOptionsItem.getString("sumCalorias"));

                                            mealOption.mealOptionItems.add(mealOptionItem);
                                        }

                                        meal.mealOptions.add(mealOption);
                                    }

                                    mealArrayList.add(meal);
                                }
                            }
                        }

                        // The screen is drawn before the progress dialog is hidden, so the list
                        // appears as the dialog closes.
                        setLayout();
                        customProgres.hideProgress();
                    }
                    else {
                        // The server's own title and message are used only when both are present;
                        // otherwise the generic no-communication text is shown.
                        if(object.has("title") && object.has("message")){
                            new LayoutUtilities.CustomDialog(mainActivity, object.getString("title"), object.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null)
                                    .showDialog();
                        }else{
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null)
                                    .showDialog();
                        }

                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type anywhere in the parse ends here. setLayout is
                    // skipped, so the list is not redrawn with the partly built meals.
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null)
                            .showDialog();

                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP failure shows the same generic dialog and does not retry.
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null)
                        .showDialog();

                customProgres.hideProgress();
            }
        });
    }

    /**
     * Shows the time elapsed since the plan was registered, as hours:minutes:seconds, and
     * schedules itself again one second later. The first call seeds diffOriginal from the server's
     * current time minus dataRegisto; later calls only read the advancing counter.
     */
    private void setDuration(){
        if(timer==null){
            timer = new Timer();
            diffOriginal = currDateTime.getTime() - dataRegisto.getTime();
        }

        // Example: diffOriginal 3,725,000 gives hours 1, then minutes (3,725,000 - 3,600,000) /
        // 60,000 = 2, then seconds (125,000 - 120,000) / 1000 = 5, displayed as 01:02:05.
        int hours = (int) (diffOriginal / (1000*60*60));
        int minutes = (int) (diffOriginal - (hours*60*60*1000)) / (60*1000);
        int seconds = (int) ((diffOriginal - (hours*60*60*1000) - (minutes*60*1000)) / 1000);

        StringBuilder duration = new StringBuilder();

        // Each part below 10 is padded with a zero. Hours of 100 or more print with all their
        // digits.
        if(hours<10)
            duration.append("0").append(hours);
        else
            duration.append(hours);
        duration.append(":");
        if(minutes<10)
            duration.append("0").append(minutes);
        else
            duration.append(minutes);
        duration.append(":");
        if(seconds<10)
            duration.append("0").append(seconds);
        else
            duration.append(seconds);

        // Timer ticks run off the main thread, so the text is set through runOnUiThread.
        // Scheduling on a cancelled timer throws, and that exception is swallowed, ending the
        // chain.
        try {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewDuration.setText(duration.toString());
                }
            });

            // Each tick adds one second and calls setDuration again. This builds a chain of
            // one-shot tasks rather than a fixed-rate schedule, so time spent in a tick delays the
            // next one.
            timer.schedule(new TimerTask() {
                @Override
                public void run()  {
                    diffOriginal+=1000;

                    if(!finishTimer)
                        setDuration();
                }
            }, 1000);
        }catch (Exception ex){

        }
    }

    /**
     * Applies the fetched data to the screen and builds a new adapter over mealArrayList. It runs
     * after every successful fetch.
     */
    private void setLayout(){
        // Both the notes text and the icon are shown only when observacoes is not blank.
        textViewObs.setVisibility(observacoes.trim().equals("") ? View.GONE : View.VISIBLE);
        imageViewObs.setVisibility(!observacoes.trim().equals("") ? View.VISIBLE : View.GONE);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The notes dialog has an empty title and shows the plan-level notes from the
                // latest fetch.
                new LayoutUtilities.CustomDialog(mainActivity, "", observacoes, R.layout.custom_dialog_4)
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null)
                        .showDialog();
            }
        };

        textViewObs.setOnClickListener(listener);
        imageViewObs.setOnClickListener(listener);

        // Casting to RelativeLayout.LayoutParams requires the list to sit inside a RelativeLayout
        // in init_food_plan. The list gets a 20dp top margin.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listViewExercises.getLayoutParams();
        layoutParams.setMargins(0, (int) LayoutUtilities.dp2px(mainActivity, 20), 0, 0);
        listViewExercises.setLayoutParams(layoutParams);

        // Only the first setLayout starts the clock; reloads keep the chain that is already
        // running.
        if(timer==null)
            setDuration();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        // A fresh adapter on each fetch, so the expanded-row state and preview list of the
        // previous adapter are discarded.
        CustomAdapter adapter = new CustomAdapter(linearLayoutManager, mealArrayList);
        listViewExercises.setAdapter(adapter);
        listViewExercises.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onTokenChange(Integer status) {
        // Status 1 means the token refresh succeeded and the refused plan request is repeated. Any
        // other status logs the user out.
        if(status == 1) {
            // The plan fetch (1) is the only request handled. requestToReload is cleared
            // afterwards, so a later token change does not fetch again.
            if(requestToReload != null) {
                switch (requestToReload) {
                    case 1:
                        reload();
                        break;
                }
            }

            requestToReload = null;
        }else
            mainActivity.logout();
    }

    /**
     * One row per Meal. opened and openedButton track the single expanded section and action
     * button across all rows, so expanding one option collapses whichever was open before.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        List<Meal> items;
        View opened = null;
        TextView openedButton = null;
        /**
         * Short previews of every free-text option drawn so far. Opening any free-text option
         * makes them all visible again before hiding its own.
         */
        List<View> alltextview = new ArrayList<>();

        LayoutInflater inflater = LayoutInflater.from(mainActivity);

        public CustomAdapter(LinearLayoutManager linearLayoutManager,List<Meal> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        /**
         * Lets FinishMealOptionSuccessAction reach the owning fragment to call reload.
         */
        VirtualGymInitFoodPlanStep1 getFragment(){
            return VirtualGymInitFoodPlanStep1.this;
        }

        @Override
        public int getItemCount() {
            // A null meal list, when no plan entry matched, gives an empty list.
            return items == null ? 0 : items.size();
        }

        @Override
        public VirtualGymInitFoodPlanStep1.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.food_plan_item, viewGroup, false);
            return new VirtualGymInitFoodPlanStep1.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(VirtualGymInitFoodPlanStep1.ViewHolder viewHolder, int j) {
            // Rows are recycled, so every view state below is set on each bind rather than only
            // when it changes.
            Meal item = items.get(j);
            viewHolder.textViewMealDesc.setText(item.descricao);

            // Times that fail to parse are left out. Example: 07:00:00 and 08:00:00 give 07h00 -
            // 08h00, one valid time shows alone, and neither makes the label empty and invisible.
            Date dateFrom = null;
            Date dateTo = null;

            try {
                dateFrom = simpleDateFormatHourDataBase.parse(item.horaInicio);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            try {
                dateTo = simpleDateFormatHourDataBase.parse(item.horaFim);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            StringBuilder str = new StringBuilder();
            str.append(dateFrom!=null?simpleDateFormatHourDisplay.format(dateFrom):"").append(dateFrom!=null && dateTo!=null?" - ":"").append(dateTo!=null?simpleDateFormatHourDisplay.format(dateTo):"");
            viewHolder.textViewHours.setText(str.toString());
            if(!str.toString().equals("")){
                LayoutUtilities.setLeftDrawable(mainActivity,viewHolder.textViewHours,R.drawable.tempo_180,(int) LayoutUtilities.dp2px(mainActivity,10));
                viewHolder.textViewHours.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.textViewHours.setVisibility(View.INVISIBLE);
            LayoutUtilities.setLeftDrawable(mainActivity,viewHolder.textViewHours,R.drawable.tempo_180,(int) LayoutUtilities.dp2px(mainActivity,10));
            // Green by default; it turns grey below once a finished option is drawn.
            viewHolder.viewDecorator.setBackgroundResource(R.drawable.green_right_rounded);
            // Clears the option views left from the meal this holder showed before.
            viewHolder.linearLayout.removeAllViews();
            // Options are drawn in order up to and including the first finished one. Example:
            // options A, B (finished) and C show A and B with a grey marker, and C is not drawn.
            FUI: for(int i=0;i<item.mealOptions.size();i++){
                MealOption mealOption = item.mealOptions.get(i);
                viewHolder.linearLayout.addView(createOptionView(i,item,mealOption));
                if(mealOption.finalizado==1) {
                    viewHolder.viewDecorator.setBackgroundResource(R.drawable.grey_right_rounded);
                    break FUI;
                }
            }
        }

        /**
         * Builds one option block: its item lines, a summary of counts or a free-text preview, the
         * expand behaviour, an action button, and colours that depend on whether the option is
         * finished.
         */
        private View createOptionView(final int i,final Meal item,final MealOption mealOption){
            View view = inflater.inflate(R.layout.food_plan_item_aux, null);
            TextView textViewAux = view.findViewById(R.id.textViewDesc1);
            final TextView buttonChoose = view.findViewById(R.id.buttonChoose);
            LayoutUtilities.setRightDrawable(mainActivity,buttonChoose,R.drawable.escolher,(int) LayoutUtilities.dp2px(mainActivity,20));
            final TextView buttonFinishFreeTextOption = view.findViewById(R.id.buttonFinishFreeTextOption);
            final LinearLayout linearLayout = view.findViewById(R.id.linearLayout);
            View view1 = view.findViewById(R.id.view1);
            ImageView imageViewMainOption = view.findViewById(R.id.imageViewMainOption);

            // The divider is hidden after the last option and after a finished one, since a
            // finished option is always the last drawn.
            if(i==item.mealOptions.size()-1 || mealOption.finalizado==1)
                view1.setVisibility(View.GONE);
            else
                view1.setVisibility(View.VISIBLE);

            textViewAux.setText(mealOption.descricao);

            // Counts items by type for the summary. Example: items of types 1, 4, 2, 3 and 3 give
            // 2 foods, 1 recipe and 2 supplements.
            int nAlimento=0;
            int nReceita=0;
            int nSuplemento=0;
            for(MealOptionItem mealOptionItem:mealOption.mealOptionItems){
                int type = mealOptionItem.type;
                View view1aux = createOptionDetailsView(mealOptionItem);
                linearLayout.addView(view1aux);
                if(type==1 || type==4)
                    nAlimento++;
                else if(type==2)
                    nReceita++;
                else if(type==3)
                    nSuplemento++;
            }

            final TextView textViewDesc2 = view.findViewById(R.id.textViewDesc2);
            final LinearLayout linearLayoutChoisesMode = view.findViewById(R.id.linearLayoutChoisesMode);
            // Tapping the summary opens a dialog for the whole option.
            linearLayoutChoisesMode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new LayoutUtilities.CustomExerciseDialog(mainActivity, mealOption, true)
                            .showDialog();
                }
            });

            final TextView textViewNumberOfFoods = view.findViewById(R.id.textViewNumberOfFoods);
            final ImageView imageViewNumberOfFoods = view.findViewById(R.id.imageViewNumberOfFoods);
            final LinearLayout linearLayoutSep1 = view.findViewById(R.id.linearLayoutSep1);
            final TextView textViewNumberOfRec = view.findViewById(R.id.textViewNumberOfRec);
            final ImageView imageViewNumberOfRec = view.findViewById(R.id.imageViewNumberOfRec);
            final LinearLayout linearLayoutSep2 = view.findViewById(R.id.linearLayoutSep2);
            final TextView textViewNumberOfSup = view.findViewById(R.id.textViewNumberOfSup);
            final ImageView imageViewNumberOfSup = view.findViewById(R.id.imageViewNumberOfSup);
            final TextView textViewAllFreeText = view.findViewById(R.id.textViewAllFreeText);


            // An empty textoLivre means a structured option with counts and a choose button.
            // Otherwise the free text replaces the counts and a finish button is offered.
            if(mealOption.textoLivre.equals("")) {
                linearLayoutChoisesMode.setVisibility(View.VISIBLE);
                textViewDesc2.setVisibility(View.INVISIBLE);
                // flag records that an earlier count is visible, so a separator goes before the
                // next one. Example: 0 foods, 2 recipes and 1 supplement hide the first separator
                // and show the second.
                boolean flag = false;
                if (nAlimento > 0) {
                    textViewNumberOfFoods.setVisibility(View.VISIBLE);
                    imageViewNumberOfFoods.setVisibility(View.VISIBLE);
                    textViewNumberOfFoods.setText(String.valueOf(nAlimento));
                    flag = true;
                } else {
                    textViewNumberOfFoods.setVisibility(View.GONE);
                    imageViewNumberOfFoods.setVisibility(View.GONE);
                }
                if (nReceita > 0) {
                    if(flag){
                        linearLayoutSep1.setVisibility(View.VISIBLE);
                    }else{
                        linearLayoutSep1.setVisibility(View.GONE);
                    }
                    textViewNumberOfRec.setVisibility(View.VISIBLE);
                    imageViewNumberOfRec.setVisibility(View.VISIBLE);
                    textViewNumberOfRec.setText(String.valueOf(nReceita));
                    flag = true;
                }else{
                    linearLayoutSep1.setVisibility(View.GONE);
                    textViewNumberOfRec.setVisibility(View.GONE);
                    imageViewNumberOfRec.setVisibility(View.GONE);
                }
                if (nSuplemento > 0) {
                    if(flag){
                        linearLayoutSep2.setVisibility(View.VISIBLE);
                    }else{
                        linearLayoutSep2.setVisibility(View.GONE);
                    }
                    textViewNumberOfSup.setVisibility(View.VISIBLE);
                    imageViewNumberOfSup.setVisibility(View.VISIBLE);
                    textViewNumberOfSup.setText(String.valueOf(nSuplemento));
                    flag = true;
                }else{
                    linearLayoutSep2.setVisibility(View.GONE);
                    textViewNumberOfSup.setVisibility(View.GONE);
                    imageViewNumberOfSup.setVisibility(View.GONE);
                }



                // Tapping an open option collapses it and its button. Tapping a closed one first
                // collapses the section and button open anywhere in the list, then expands this
                // one. The choose button is never expanded for a finished option.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (linearLayout.getVisibility() == View.VISIBLE) {
                            LayoutUtilities.collapse(linearLayout);
                            LayoutUtilities.collapse(buttonChoose);
                            opened = null;
                            openedButton = null;
                        } else {
                            if (opened != null)
                                LayoutUtilities.collapse(opened);
                            if(openedButton !=null)
                                LayoutUtilities.collapse(openedButton);
                            LayoutUtilities.expand(linearLayout);
                            opened = linearLayout;

                            if (mealOption.finalizado!=1) {
                                LayoutUtilities.expand(buttonChoose);
                                openedButton = buttonChoose;
                            }
                        }
                    }
                });

                // Opens step 2 with the plan, type and history ids plus this option's id and
                // names, using the meal name as the title.
                buttonChoose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment fragment = new VirtualGymInitFoodPlanStep2();
                        Bundle bundle = new Bundle();
                        bundle.putInt("idPlanoAlimentar", idPlanoAlimentar);
                        bundle.putInt("idTiposPlanoAlimentar", idTiposPlanoAlimentar);
                        bundle.putInt("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
                        bundle.putInt("idOpcoesRefeicoes", mealOption.id);
                        bundle.putString("descricao", item.descricao);
                        bundle.putString("descricaoOpcao", mealOption.descricao);
                        fragment.setArguments(bundle);

                        mainActivity.changeFragment(item.descricao, false, fragment);
                    }
                });
            }else{
                // Marks the whole plan as free text for the finalize callbacks. The flag is not
                // reset on reload.
                isTextPlan = true;
                linearLayoutChoisesMode.setVisibility(View.INVISIBLE);
                textViewDesc2.setVisibility(View.VISIBLE);
                // The short preview is registered so that opening another free-text option can
                // restore it.
                textViewDesc2.setText(mealOption.textoLivre);alltextview.add(textViewDesc2);

                textViewAllFreeText.setText(mealOption.textoLivre);

                // Opening swaps the preview for the full text and shows every other preview again.
                // The finish button is expanded and collapsed only while finalizado is 0.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (textViewAllFreeText.getVisibility() == View.VISIBLE) {
                            textViewDesc2.setVisibility(View.VISIBLE);
                            LayoutUtilities.collapse(textViewAllFreeText);
                            opened = null;

                            if (mealOption.finalizado==0) {
                                LayoutUtilities.collapse(buttonFinishFreeTextOption);
                                openedButton = null;
                            }
                        } else {
                            for(View tv: alltextview){
                                tv.setVisibility(View.VISIBLE);
                            }
                            textViewDesc2.setVisibility(View.INVISIBLE);
                            if (opened != null)
                                LayoutUtilities.collapse(opened);
                            LayoutUtilities.expand(textViewAllFreeText);
                            opened = textViewAllFreeText;
                            if(mealOption.finalizado==0) {
                                if (openedButton != null)
                                    LayoutUtilities.collapse(openedButton);
                                LayoutUtilities.expand(buttonFinishFreeTextOption);
                                openedButton = buttonFinishFreeTextOption;
                            }
                        }
                    }
                });

                buttonFinishFreeTextOption.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks this free-text option as finished on the server, and
                        // FinishSuccessAction then reloads the plan.
                        NutritionRequests.startMealOptionByClient(mainActivity, mealOption.id, idHistoricoPlanoAlimentar, true, new FinishSuccessAction());
                    }
                });
            }

            // Finished options are drawn in light grey with the chosen-option icon. Unfinished
            // ones use black and dark grey.
            if(mealOption.finalizado==1){
                int greyAux = Color.rgb(210,210,210);
                textViewAux.setTextColor(greyAux);
                textViewNumberOfFoods.setTextColor(greyAux);
                textViewNumberOfRec.setTextColor(greyAux);
                textViewNumberOfSup.setTextColor(greyAux);
                textViewDesc2.setTextColor(greyAux);
                textViewAllFreeText.setTextColor(greyAux);
                imageViewMainOption.setImageResource(R.drawable.opcao_escolhida);
                imageViewMainOption.setVisibility(View.VISIBLE);
            }
            else{
                int blackAux = Color.BLACK;
                int blackAux2 = Color.rgb(110,110,110);
                textViewAux.setTextColor(blackAux);
                textViewNumberOfFoods.setTextColor(blackAux);
                textViewNumberOfRec.setTextColor(blackAux);
                textViewNumberOfSup.setTextColor(blackAux);
                textViewDesc2.setTextColor(blackAux2);
                textViewAllFreeText.setTextColor(blackAux2);
                imageViewMainOption.setImageResource(R.drawable.refeicao_principal);

                // The main-option icon appears only when the meal has more than one option and
                // this one has opcaoPrincipal 1.
                if(item.mealOptions.size()<=1 || mealOption.opcaoPrincipal!=1)
                    imageViewMainOption.setVisibility(View.GONE);
                else
                    imageViewMainOption.setVisibility(View.VISIBLE);
            }

            ImageView imageViewObs = view.findViewById(R.id.imageViewObs);
            // Per-option notes get their own icon and dialog, separate from the plan-level notes.
            if(mealOption.obs.trim().equals(""))
                imageViewObs.setVisibility(View.GONE);
            else {
                imageViewObs.setVisibility(View.VISIBLE);
                imageViewObs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new LayoutUtilities.CustomExerciseDialog(mainActivity, mainActivity.getSafeString(R.string.obs_meal), mealOption.obs)
                                .showDialog();
                    }
                });
            }

            return view;
        }

        /**
         * Builds one item line with a type icon, the name, the measure text and the number of
         * alternatives.
         */
        private View createOptionDetailsView(MealOptionItem mealOptionItem){
            View view = inflater.inflate(R.layout.food_plan_item_aux_2, null);
            ImageView imageView = view.findViewById(R.id.imageView);
            TextView textView = view.findViewById(R.id.textView);
            TextView textViewMed = view.findViewById(R.id.textViewMed);
            // Units of up to 6 characters are kept as they are. A longer unit with spaces becomes
            // the first word cut to at most 3 characters plus a period and a space, then the last
            // word cut to the remaining length plus a period, so colher de sopa becomes col. sop.
            // A single long word is cut to 6 characters plus a period, so unidades becomes unidad.
            String []unidadesAbreviaturaArray = mealOptionItem.unidadesAbreviatura.split(" ");
            String unidadesAbreviatura;
            if(mealOptionItem.unidadesAbreviatura.length() <= 6){
                unidadesAbreviatura = mealOptionItem.unidadesAbreviatura;
            }else{
                if(unidadesAbreviaturaArray.length >= 2){

                    int len = unidadesAbreviaturaArray[0].length();
                    len = Math.min(len, 3);
                    unidadesAbreviatura =  unidadesAbreviaturaArray[0].substring(0, len)+". ";
                    len = 6-len;
                    len = Math.min(unidadesAbreviaturaArray[unidadesAbreviaturaArray.length - 1].length(), len);
                    unidadesAbreviatura =  unidadesAbreviatura + unidadesAbreviaturaArray[unidadesAbreviaturaArray.length - 1].substring(0,len)+".";

                }else{
                    int len = mealOptionItem.unidadesAbreviatura.length();
                    len = Math.min(len, 6);
                    unidadesAbreviatura =  mealOptionItem.unidadesAbreviatura.substring(0,len)+".";
                }
            }

            // Quantity 0, which every recipe has, hides the measure entirely.
            if(mealOptionItem.quantidade.equals("0")){
                textViewMed.setVisibility(View.GONE);
            }else{
                // With a dosage, a unit starting with a digit gives 2 x 100g, while any other unit
                // gives 2 - col. sop. An empty unit throws and takes the second form. Without a
                // dosage, quantity and unit are joined directly, so 150 and g give 150g.
                if(mealOptionItem.idDosagemAlimentos!=0){
                    // a unit starting with a digit is shown as a multiplier
                    try{
                        int x = Integer.parseInt(String.valueOf(unidadesAbreviatura.charAt(0)));
                        textViewMed.setText(mealOptionItem.quantidade+" x "+unidadesAbreviatura);
                    }catch (Exception ex){
                        textViewMed.setText(mealOptionItem.quantidade+" - "+unidadesAbreviatura);
                    }
                }else{
                    textViewMed.setText(mealOptionItem.quantidade+""+unidadesAbreviatura);
                }

            }

            TextView textViewNAlternativas = view.findViewById(R.id.textViewNAlternativas);

            // A type outside 1 to 4 keeps whatever image the layout sets.
            if(mealOptionItem.type ==1 || mealOptionItem.type ==4)
                imageView.setImageResource(R.drawable.alimento);
            else if(mealOptionItem.type ==2)
                imageView.setImageResource(R.drawable.receita);
            else if(mealOptionItem.type ==3){
                imageView.setImageResource(R.drawable.suplement);
            }

            textView.setText(mealOptionItem.descricao);
            // The count of alternatives is formatted into the label text; items without
            // alternatives hide the label.
            if(mealOptionItem.alternativas.size()==0) {
                textViewNAlternativas.setVisibility(View.GONE);
            }else{
                textViewNAlternativas.setVisibility(View.VISIBLE);
                textViewNAlternativas.setText(String.format(mainActivity.getSafeString(R.string.nAlternativas_label),mealOptionItem.alternativas.size()));
            }
            return view;
        }
    }

    /**
     * Success callback for finishing a free-text option: it refetches and redraws this screen.
     */
    class FinishSuccessAction implements NutritionRequests.NutritionRequestsActions {
        @Override
        public void successAction() {
            reload();
        }
    }

    /**
     * Holds the views of one meal row. The decorator is made visible when the holder is created,
     * and onBindViewHolder then colours it per meal.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewMealDesc;
        TextView textViewHours;
        LinearLayout linearLayout;
        View viewDecorator;

        public ViewHolder(View view) {
            super(view);
            this.vi = view;
            textViewMealDesc = vi.findViewById(R.id.textViewMealDesc);
            textViewHours = vi.findViewById(R.id.textViewHours);
            linearLayout = vi.findViewById(R.id.linearLayout);
            viewDecorator = vi.findViewById(R.id.viewDecorator);viewDecorator.setVisibility(View.VISIBLE);
        }
    }
}
