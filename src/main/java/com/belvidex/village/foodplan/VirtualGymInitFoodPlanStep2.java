/*
 * Shows one meal option of a food plan as a list of rows and lets the user record, undo and swap
 * the foods and recipes in it. getMonthlyPlanMobile fetches the plan together with the finished
 * registers. It builds MealOptionItem rows for the option named by idOpcoesRefeicoes and hands
 * them to setLayout, which binds CustomAdapter and starts a once-a-second elapsed-time counter
 * based on the server's times. Save, Enter and remove actions in the adapter go through
 * NutritionRequests and then either refetch in place or make MainActivity reload the food plan
 * screen. A refused token status subscribes the fragment as a TokenObserver so onTokenChange can
 * repeat the fetch, and sendData applies a food chosen in the change screen to the row stored in
 * foodItemToChange.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
import com.belvidex.village.VirtualGymNotesFragment;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can call onTokenChange after the fetch callback
 * asks it for a new token.
 */
public class VirtualGymInitFoodPlanStep2 extends Fragment implements TokenObserver{

    // Shared Preferences
    SharedPreferences prefs;

    // Activitys
    MainActivity mainActivity;

    // Custom progress dialog
    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Plan ids come from the fragment arguments, with 0 when a key is absent; each successful
     * fetch then overwrites idHistoricoPlanoAlimentar with the value the server returns.
     */
    Integer idPlanoAlimentar;
    Integer idTiposPlanoAlimentar;
    Integer idHistoricoPlanoAlimentar;
    Integer idOpcoesRefeicoes;
    /**
     * Parses the server's dataRegisto and currDateTime values, which arrive in the form yyyy-MM-dd
     * HH:mm:ss.
     */
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatHourDataBase;
    SimpleDateFormat simpleDateFormatHourDisplay;
    /**
     * Staff number and nickname used as the recipient when the user writes a message from a row's
     * menu.
     */
    String fk_numFuncionario;
    String nickname;
    /**
     * Plan-level and option-level notes start empty, so setLayout can still test them when the
     * response has no matching plan type or option.
     */
    String observacoes = "";
    String observacoesOpcao = "";
    Date dataRegisto;
    Date currDateTime;

    /**
     * Maps a recipe-plan id to the food id recorded for it, built from finished entries that carry
     * both ids; an alternative row counts as finished only when its own food id equals this value.
     */
    HashMap<Integer,Integer> fk_idReceitasPlanosAlternativas = new HashMap<>();
    /**
     * Maps a recipe-plan id to a one-entry map from the recorded food id to its finished JSON,
     * which supplies the registo and descricao shown on a finished alternative row. A later entry
     * for the same recipe-plan id replaces the earlier map.
     */
    HashMap<Integer,HashMap<Integer,JSONObject>> fk_idReceitasPlanosAlternativasJSONObj = new HashMap<>();
    /**
     * Maps an original food id to a MealOptionItem that holds only the substitute's id and name;
     * plain food rows whose id is a key here are shown as the substitute.
     */
    HashMap<Integer,MealOptionItem>  fk_idReceitasPlanosSubstitutos = new HashMap<>();
    /**
     * Food ids of finished entries that have no recipe-plan id; a plain food row is finished when
     * its planned id is in this list.
     */
    ArrayList<Integer> fk_idAlimentos = new ArrayList<>();
    /**
     * Finished JSON per food id, supplying the recorded amount and unit text for finished plain
     * food rows.
     */
    HashMap<Integer,JSONObject>  fk_idAlimentosJSONObj = new HashMap<>();
    /**
     * Ids from finished entries that carry only a recipe-plan id; each recipe row's fk_idReceitas
     * is compared with them to mark it finished.
     */
    ArrayList<Integer> fk_idReceitasPlanos = new ArrayList<>();
    HashMap<Integer,JSONObject> fk_idReceitasPlanosJSONObj = new HashMap<>();
    /**
     * Every unit option returned for the meal; onBindViewHolder filters it per row by food id.
     */
    ArrayList<Unidade> unidadeArrayList;
    /**
     * Row list shared with CustomAdapter. The fetch clears and refills this same object, so the
     * adapter sees the new rows after notifyDataSetChanged without being rebuilt.
     */
    ArrayList<MealOptionItem> mealOptionItems;
    CustomAdapter adapter;
    String descricao;
    String descricaoOpcao;
    RecyclerView listViewExercises;
    LinearLayoutManager linearLayoutManager;
    TextView textViewDuration;
    TextView textViewFinalize;
    ImageView imageViewFinalize;
    ImageView imageViewObs;
    ImageView imageViewObsOpcao;
    TextView textViewObs;
    TextView textViewDescricaoOpcao;
    /**
     * One-shot tasks on this timer, rescheduled each second, drive the elapsed counter; a non-null
     * timer also tells setLayout that the counter is already running.
     */
    Timer timer;
    /**
     * Milliseconds elapsed since dataRegisto, measured on the server's clock and then advanced by
     * 1000 per tick instead of being reread from the device.
     */
    long diffOriginal;
    /**
     * Set by onDestroyView so that a tick already running does not schedule another.
     */
    Boolean finishTimer = false;
    /**
     * Row to bind expanded on the next refresh; it is cleared after the first row whose id
     * matches.
     */
    MealOptionItem itemToOpen;

    // RequestReload
    private Integer requestToReload = null;

    // AccessToken observer
    private Subject mAccessTokenUtilities;

    /**
     * Row whose food is being changed in VirtualGymChangeFoodFragment; sendData applies the chosen
     * food to it.
     */
    private MealOptionItem foodItemToChange = null;
    // Import assets
    public void importarAssets(View view) {

        // Get instance of custom progress dialog
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        this.simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        listViewExercises = view.findViewById(R.id.listViewExercises);
        textViewDuration = view.findViewById(R.id.textViewDuration);
        imageViewFinalize = view.findViewById(R.id.imageViewFinalize);
        textViewFinalize = view.findViewById(R.id.textViewFinalize);
        imageViewObs = view.findViewById(R.id.imageViewObs);
        imageViewObsOpcao = view.findViewById(R.id.imageViewObsOpcao);
        textViewObs = view.findViewById(R.id.textViewObs);
        textViewDescricaoOpcao = view.findViewById(R.id.textViewDescricaoOpcao);
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm");

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        textViewFinalize.setText(R.string.finish_ref_label);
        imageViewFinalize.setImageResource(R.drawable.finalizar_refeicao);
        imageViewFinalize.setPadding(0, LayoutUtilities.dp2px(mainActivity,5),0,0);
        // Finishing the meal starts the option through NutritionRequests. Once the server accepts,
        // it resets the plan in MainActivity with zero history and option ids and reloads the food
        // plan screen. The id fields are read only when the button is clicked, so by then they
        // hold the argument values assigned after this method returns.
        imageViewFinalize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NutritionRequests.startMealOptionByClient(mainActivity, idOpcoesRefeicoes, idHistoricoPlanoAlimentar, true, new NutritionRequests.NutritionRequestsActions() {
                    @Override
                    public void successAction() {
                        mainActivity.setFoodPlan(0,idTiposPlanoAlimentar, 0,idPlanoAlimentar, LoginUtilities.descricaoOpcao, LoginUtilities.planoAlimentarDataRegisto);
                        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar,MenuTitles.title_Plano_Alimentar);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.init_food_plan, container, false);

        // Get the activity
        mainActivity = ((MainActivity) this.getActivity());

        // Views and the finish listener are set up before the arguments are read; the listener
        // reads the id fields only when clicked, so this order does not affect it.
        importarAssets(root);

        if (getArguments() != null) {
            // Absent int keys fall back to 0 and an absent descricao to "0"; when there are no
            // arguments at all, the id fields stay null.
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar", 0);
            idTiposPlanoAlimentar = getArguments().getInt("idTiposPlanoAlimentar", 0);
            idHistoricoPlanoAlimentar = getArguments().getInt("idHistoricoPlanoAlimentar", 0);
            idOpcoesRefeicoes = getArguments().getInt("idOpcoesRefeicoes", 0);
            descricao = getArguments().getString("descricao", "0");
            descricaoOpcao = getArguments().getString("descricaoOpcao", "");
        }

        // Reset so the elapsed counter can tick again when the view is created anew after
        // onDestroyView has set the flag.
        finishTimer = false;

        // Get the meal plan
        getMonthlyPlanMobile();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the tick chain. The flag blocks a task already running, cancel drops any scheduled
        // one, and clearing timer lets setLayout start a new chain with a fresh diffOriginal on
        // the next view.
        finishTimer = true;
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    // Get monthly plan mobile
    final void getMonthlyPlanMobile() {
        // Refresh info
        fk_idAlimentos.clear();
        // The id lists and the two id maps are cleared before the request, so the row builders
        // start from the registers of this response.
        fk_idReceitasPlanos.clear();
        fk_idReceitasPlanosAlternativas.clear();
        fk_idReceitasPlanosSubstitutos.clear();

        // Request params
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        // The plan, history and option ids are sent as query parameters of the GET request.
        RequestParams param = new RequestParams();
        param.put("idPlanoAlimentar", idPlanoAlimentar);
        param.put("idHistoricoPlanoAlimentar", idHistoricoPlanoAlimentar);
        param.put("idOpcoesRefeicoes", idOpcoesRefeicoes);

        // Get current token
        RestClient.currentToken = (this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE)).getString("accessToken", "accessToken");
        // Fetches the plan with the token stored in RestClient just above, which falls back to a
        // fixed placeholder when none is saved; the handler below receives either the body or a
        // transport failure.
        RestClient.get("apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobileNewVersion", param, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int arg0, Header[] headers, byte[] binaryData) {
                // Starts empty, so if decoding ever failed, both parses below would fail and the
                // generic no-communication dialog would be shown.
                String responseString = "";
                try {
                    responseString = new String(binaryData, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObj = new JSONObject(responseString);
                    // A status field outside 200–299 means the request was refused. The fragment
                    // then subscribes to token changes, marks the fetch for repeat, asks for a new
                    // token and returns before any parsing. A body without a status field skips
                    // this check.
                    if(jsonObj.has("status") && (jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299)) {
                        // subscribe observer
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymInitFoodPlanStep2.this);

                        requestToReload = 1;

                        // generate accessToken
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON is only logged here; the second parse below fails
                    // the same way and shows the generic dialog.
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObj = new JSONObject(responseString);

                    // Success
                    if (Integer.valueOf(jsonObj.getInt("successGetMonthlyPlanMobile")) == 1) {

                        // Missing arrays are replaced by empty ones throughout the parse, so their
                        // loops run zero times.
                        JSONArray unidadeJSON = new JSONArray();
                        // Replaced on each fetch; bound rows still filter the new list because
                        // onBindViewHolder reads this field on every bind.
                        unidadeArrayList = new ArrayList<>();

                        if(jsonObj.has("unidades")) {
                            unidadeJSON = jsonObj.getJSONArray("unidades");
                        }

                        // org.json returns the text "null" for a JSON null, so id fields are
                        // compared with that string and mapped to 0 before getInt, which would
                        // otherwise throw.
                        for(int i = 0; i<unidadeJSON.length(); i++) {
                            JSONObject jsonObject = unidadeJSON.getJSONObject(i);
                            unidadeArrayList.add(
                                new Unidade(
                                    jsonObject.getInt("fk_idAlimentos"),
                                        ((jsonObject.getString("idDosagemAlimentos")).equals("null")) ? 0 : jsonObject.getInt("idDosagemAlimentos"),
                                        ((jsonObject.getString("idUnidades")).equals("null")) ? 0 :  jsonObject.getInt("idUnidades"),
                                    jsonObject.getString("descricao"),
                                    jsonObject.getString("abreviatura"),
                                    jsonObject.getString("descricaoUnidade")
                                )
                            );
                        }

                        JSONArray jsonArray = new JSONArray();
                        if(jsonObj.has("finished")) {
                            jsonArray = jsonObj.getJSONArray("finished");
                        }
                        // Clear items that are finished
                        fk_idAlimentos.clear();
                        fk_idReceitasPlanos.clear();

                        // Load the finished registers
                        for(int i = 0; i<jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            // Receita
                            if(!jsonObject.getString("fk_idReceitasPlanos").equals("null") && !jsonObject.getString("fk_idAlimentos").equals("null")) {
                                fk_idReceitasPlanosAlternativas.put(jsonObject.getInt("fk_idReceitasPlanos"), jsonObject.getInt("fk_idAlimentos"));
                                HashMap<Integer,JSONObject> tmpHash = new HashMap<>();
                                tmpHash.put(jsonObject.getInt("fk_idAlimentos"),jsonObject);
                                fk_idReceitasPlanosAlternativasJSONObj.put(jsonObject.getInt("fk_idReceitasPlanos"), tmpHash);
                            } else if(!jsonObject.getString("fk_idAlimentos").equals("null")) {
                                fk_idAlimentos.add(jsonObject.getInt("fk_idAlimentos"));
                                fk_idAlimentosJSONObj.put(jsonObject.getInt("fk_idAlimentos"), jsonObject);
                            } else if(!jsonObject.getString("fk_idReceitasPlanos").equals("null")) {
                                fk_idReceitasPlanos.add(jsonObject.getInt("fk_idReceitasPlanos"));
                                fk_idReceitasPlanosJSONObj.put(jsonObject.getInt("fk_idReceitasPlanos"), jsonObject);
                            }

                            // Add substitute
                            if(!jsonObject.getString("fk_idAlimentos").equals("null") && !jsonObject.getString("fk_idAlimentosSubstituto").equals("null")) {
                                fk_idReceitasPlanosSubstitutos.put(jsonObject.getInt("fk_idAlimentos"), new MealOptionItem(jsonObject.getInt("fk_idAlimentosSubstituto"), jsonObject.getString("nomeAlimentoSubstituto"), 1, "", "", ""));
                            }
                        }

                        // Replaces the id taken from the arguments, so later registers and reloads
                        // use the history record the server reports.
                        idHistoricoPlanoAlimentar = jsonObj.getInt("idHistoricoPlanoAlimentar");
                        try {
                            // Both instants come from the server, so the counter measures time on
                            // the server clock; a parse failure is only logged and leaves the
                            // previous values in place.
                            dataRegisto=  simpleDateFormatDataBase.parse(jsonObj.getString("dataRegisto"));
                            currDateTime=  simpleDateFormatDataBase.parse(jsonObj.getString("currDateTime"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // Get Meal
                        JSONArray getPlanMeal = new JSONArray();
                        if(jsonObj.has("getPlanMeal")) {
                            getPlanMeal = jsonObj.getJSONArray("getPlanMeal");
                        }

                        // Reused instead of replaced because CustomAdapter holds this list; a new
                        // list would leave the adapter showing the old rows.
                        if(mealOptionItems == null)
                            mealOptionItems = new ArrayList<>();
                        else
                            mealOptionItems.clear();

                        for(int m=0; m<getPlanMeal.length(); m++) {
                            JSONObject jsonOption = getPlanMeal.getJSONObject(m);
                            jsonOption.getString("descricao");
                            // The plan type of each entry, used only in the comparison below.
                            Integer idTiposPlan = jsonOption.getInt("idTiposPlanoAlimentar");
                            // These two fields are overwritten on every plan entry, so the last
                            // entry in "getPlanMeal" wins.
                            fk_numFuncionario = jsonOption.getString("fk_numFuncionario");
                            nickname = jsonOption.getString("nickname");

                            // Only the plan type given in the arguments is read, with its notes.
                            // Other plan types are skipped, apart from the staff fields above.
                            if(idTiposPlanoAlimentar.equals(idTiposPlan)) {
                                // Taken from the matching plan entry; if several entries match,
                                // the last one wins.
                                observacoes = jsonOption.getString("observacoes");
                                JSONArray getRefeicao = new JSONArray();
                                if(jsonOption.has("refeicao")) {
                                    getRefeicao = jsonOption.getJSONArray("refeicao");
                                }

                                // Walks every meal of the plan and every option in it. Only the
                                // option equal to idOpcoesRefeicoes contributes rows, and if it
                                // appears in more than one meal, each occurrence appends its rows.
                                for(int r=0; r<getRefeicao.length(); r++) {
                                    JSONObject jsonRefeicao = getRefeicao.getJSONObject(r);

                                    JSONArray getOpcoes = new JSONArray();
                                    if(jsonRefeicao.has("opcoes")) {
                                        getOpcoes = jsonRefeicao.getJSONArray("opcoes");
                                    }

                                    for(int o=0; o<getOpcoes.length(); o++) {
                                        JSONObject jsonOpcoes = getOpcoes.getJSONObject(o);

                                        if(idOpcoesRefeicoes.equals(jsonOpcoes.getInt("idOpcoesRefeicoes"))) {

                                            // Opções
                                            descricaoOpcao = jsonOpcoes.getString("nomeOpcao");
                                            observacoesOpcao = jsonOpcoes.getString("observacoes");

                                            // Alimentos
                                            JSONArray getAlimentos = new JSONArray();
                                            if(jsonOpcoes.has("alimentos")) {
                                                getAlimentos = jsonOpcoes.getJSONArray("alimentos");
                                            }

                                            // Plain foods: a food whose fk_idTiposAlimento is 2
                                            // becomes a type 3 row, shown with the suplement
                                            // drawable; every other food becomes a type 1 row.
                                            for(int i=0; i<getAlimentos.length(); i++) {
                                                JSONObject jsonAlimento = getAlimentos.getJSONObject(i);

                                                mealOptionItems.add(
                                                        new MealOptionItem(
                                                                jsonAlimento.getInt("fk_idAlimentos"),
                                                                jsonAlimento.getString("nome"),
                                                                (jsonAlimento.getInt("fk_idTiposAlimento") == 2) ? 3 : 1,
                                                                jsonAlimento.getString("quantidade"),
                                                                jsonAlimento.getString("unidadesAbreviatura"),
                                                                jsonAlimento.getString("calorias"),
                                                                jsonAlimento.getInt("idUnidades"),
                                                                (jsonAlimento.getString("idDosagemAlimentos")).equals("null") ? 0 : jsonAlimento.getInt("idDosagemAlimentos")
                                                        )
                                                );
                                                // The row just added is patched in place through the
                                                // last index. A missing or null equivalents-list id
                                                // becomes 0, which hides the change-food menu entry.
                                                mealOptionItems.get(mealOptionItems.size()-1).fk_idListaEquivalentes = (!jsonAlimento.has("fk_idListaEquivalentes") || jsonAlimento.getString("fk_idListaEquivalentes").equals("null")) ? 0 : jsonAlimento.getInt("fk_idListaEquivalentes");
                                                // Finished is decided on the planned food id, before
                                                // any substitute swap below.
                                                mealOptionItems.get(mealOptionItems.size()-1).finished = fk_idAlimentos.contains(jsonAlimento.getInt("fk_idAlimentos"));

                                                // A recorded substitute takes over the row's id and
                                                // name, and the planned id moves to idExtraSub;
                                                // quantity, unit and calories stay those of the
                                                // planned food. Example: planned 12 with substitute
                                                // 30 gives id 30 and idExtraSub 12.
                                                if(fk_idReceitasPlanosSubstitutos.containsKey(jsonAlimento.getInt("fk_idAlimentos"))) {
                                                    mealOptionItems.get(mealOptionItems.size()-1).idExtraSub = mealOptionItems.get(mealOptionItems.size()-1).id;
                                                    mealOptionItems.get(mealOptionItems.size()-1).id = fk_idReceitasPlanosSubstitutos.get(jsonAlimento.getInt("fk_idAlimentos")).id;
                                                    mealOptionItems.get(mealOptionItems.size()-1).descricao = fk_idReceitasPlanosSubstitutos.get(jsonAlimento.getInt("fk_idAlimentos")).descricao;
                                                }

                                                // Recorded amount and unit text for a finished plain
                                                // food, which onBindViewHolder shows instead of the
                                                // plan's values.
                                                if(fk_idAlimentosJSONObj.containsKey(jsonAlimento.getInt("fk_idAlimentos"))) {
                                                    mealOptionItems.get(mealOptionItems.size()-1).finishedRegist = fk_idAlimentosJSONObj.get(jsonAlimento.getInt("fk_idAlimentos")).getString("registo");
                                                    mealOptionItems.get(mealOptionItems.size()-1).finishedUnidade = fk_idAlimentosJSONObj.get(jsonAlimento.getInt("fk_idAlimentos")).getString("descricao");
                                                }
                                            }

                                            // Alimentos com alternativa
                                            JSONArray getAlimentosComAlternativa = new JSONArray();
                                            if(jsonOpcoes.has("alimentosComAlteranativa")) {
                                                getAlimentosComAlternativa = jsonOpcoes.getJSONArray("alimentosComAlteranativa");
                                            }

                                            // Foods with alternatives become type 4 rows keyed by
                                            // their recipe-plan id, with the food id in both
                                            // idExtra and mainId; mainId later marks the planned
                                            // food inside the alternatives list.
                                            for(int x=0; x<getAlimentosComAlternativa.length(); x++) {
                                                JSONObject jsonAlimentoComAlternativa = getAlimentosComAlternativa.getJSONObject(x);

                                                MealOptionItem tmpItemAlim = new MealOptionItem(
                                                        jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos"),
                                                        jsonAlimentoComAlternativa.getString("nome"),
                                                        4,
                                                        jsonAlimentoComAlternativa.getString("quantidade"),
                                                        jsonAlimentoComAlternativa.getString("unidadesAbreviatura"),
                                                        jsonAlimentoComAlternativa.getString("calorias"),
                                                        jsonAlimentoComAlternativa.getInt("idUnidades"),
                                                        (jsonAlimentoComAlternativa.getString("idDosagemAlimentos")).equals("null") ? 0 : jsonAlimentoComAlternativa.getInt("idDosagemAlimentos")
                                                );
                                                tmpItemAlim.fk_idListaEquivalentes = (!jsonAlimentoComAlternativa.has("fk_idListaEquivalentes") || jsonAlimentoComAlternativa.getString("fk_idListaEquivalentes").equals("null")) ? 0 : jsonAlimentoComAlternativa.getInt("fk_idListaEquivalentes");
                                                tmpItemAlim.idExtra = jsonAlimentoComAlternativa.getInt("fk_idAlimentos");
                                                tmpItemAlim.mainId = jsonAlimentoComAlternativa.getInt("fk_idAlimentos");

                                                // A type 4 row is finished only when the food
                                                // recorded for its recipe plan is this row's own
                                                // food.
                                                if(fk_idReceitasPlanosAlternativas.containsKey(jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos"))) {
                                                    tmpItemAlim.finished = fk_idReceitasPlanosAlternativas.get(jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos")).equals(jsonAlimentoComAlternativa.getInt("fk_idAlimentos"));
                                                } else {
                                                    tmpItemAlim.finished = false;
                                                }
                                                // The nested checks cover a recipe-plan id that has
                                                // no JSON map and one whose map holds a different
                                                // food; in both cases the recorded texts stay unset.
                                                if(tmpItemAlim.finished && fk_idReceitasPlanosAlternativasJSONObj.containsKey(jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos")) && fk_idReceitasPlanosAlternativasJSONObj.get(jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos")) != null && fk_idReceitasPlanosAlternativasJSONObj.get(jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos")).containsKey(jsonAlimentoComAlternativa.getInt("fk_idAlimentos"))) {
                                                    JSONObject tmpObj = fk_idReceitasPlanosAlternativasJSONObj.get(jsonAlimentoComAlternativa.getInt("fk_idReceitasPlanos")).get(jsonAlimentoComAlternativa.getInt("fk_idAlimentos"));
                                                    tmpItemAlim.finishedRegist = tmpObj.getString("registo");
                                                    tmpItemAlim.finishedUnidade = tmpObj.getString("descricao");
                                                }

                                                // Lista de alternativas
                                                JSONArray getlistaDeAlternativas = new JSONArray();
                                                if(jsonAlimentoComAlternativa.has("listaDeAlternativas")) {
                                                    getlistaDeAlternativas = jsonAlimentoComAlternativa.getJSONArray("listaDeAlternativas");
                                                }
                                                MealOptionItem tmpItemFinish = null;
                                                // Builds the alternatives in order and stops at the
                                                // first one recorded as eaten, which is not added to
                                                // the list. Example: for alternatives A, B, C with B
                                                // recorded, the list gets A, the loop breaks at B,
                                                // and B becomes the row with an empty alternatives
                                                // list of its own. Without a recorded alternative,
                                                // the main row is added with all of them.
                                                for(int a=0; a<getlistaDeAlternativas.length(); a++){
                                                    JSONObject jsonListaDeAlternativas = getlistaDeAlternativas.getJSONObject(a);
                                                    tmpItemFinish = new MealOptionItem(
                                                            jsonListaDeAlternativas.getInt("fk_idReceitasPlanos"),
                                                            jsonListaDeAlternativas.getString("nome"),
                                                            4,
                                                            jsonListaDeAlternativas.getString("quantidade"),
                                                            jsonListaDeAlternativas.getString("unidadesAbreviatura"),
                                                            jsonListaDeAlternativas.getString("calorias"),
                                                            jsonAlimentoComAlternativa.getInt("idUnidades"),
                                                            (jsonListaDeAlternativas.getString("idDosagemAlimentos")).equals("null") ? 0 : jsonListaDeAlternativas.getInt("idDosagemAlimentos")
                                                    );
                                                    tmpItemFinish.idExtra = jsonListaDeAlternativas.getInt("fk_idAlimentos");
                                                    if(fk_idReceitasPlanosAlternativas.containsKey(
                                                            jsonListaDeAlternativas.getInt("fk_idReceitasPlanos")
                                                    )){
                                                        tmpItemFinish.finished = (fk_idReceitasPlanosAlternativas.get(jsonListaDeAlternativas.getInt("fk_idReceitasPlanos"))).equals(jsonListaDeAlternativas.getInt("fk_idAlimentos"));
                                                    } else {
                                                        tmpItemFinish.finished = false;
                                                    }
                                                    if(tmpItemFinish.finished && fk_idReceitasPlanosAlternativasJSONObj.containsKey(jsonListaDeAlternativas.getInt("fk_idReceitasPlanos")) && fk_idReceitasPlanosAlternativasJSONObj.get(jsonListaDeAlternativas.getInt("fk_idReceitasPlanos")) != null && fk_idReceitasPlanosAlternativasJSONObj.get(jsonListaDeAlternativas.getInt("fk_idReceitasPlanos")).containsKey(jsonListaDeAlternativas.getInt("fk_idAlimentos"))) {
                                                        JSONObject tmpObj = fk_idReceitasPlanosAlternativasJSONObj.get(jsonListaDeAlternativas.getInt("fk_idReceitasPlanos")).get(jsonListaDeAlternativas.getInt("fk_idAlimentos"));
                                                        tmpItemFinish.finishedRegist = tmpObj.getString("registo");
                                                        tmpItemFinish.finishedUnidade = tmpObj.getString("descricao");
                                                    }

                                                    if(tmpItemFinish.finished) {
                                                        break;
                                                    }
                                                    tmpItemAlim.alternativas.add(tmpItemFinish);
                                                }

                                                // A finished alternative takes the place of the main item
                                                if(tmpItemFinish != null && tmpItemFinish.finished && !tmpItemAlim.finished)
                                                    mealOptionItems.add(tmpItemFinish);
                                                else
                                                    mealOptionItems.add(tmpItemAlim);
                                            }

                                            // Receitas
                                            JSONArray getReceitas = new JSONArray();
                                            if(jsonOpcoes.has("receitas")) {
                                                getReceitas = jsonOpcoes.getJSONArray("receitas");
                                            }

                                            // Recipes become type 2 rows whose unit label is the
                                            // lowercased dose string and whose quantity is the
                                            // plan dose.
                                            for(int r2=0; r2<getReceitas.length(); r2++){
                                                JSONObject jsonReceita = getReceitas.getJSONObject(r2);

                                                MealOptionItem tmpReceita =  new MealOptionItem(
                                                        jsonReceita.getInt("fk_idReceitas"),
                                                        jsonReceita.getString("nome"),
                                                        2,
                                                        jsonReceita.getString("dosePlano"),
                                                        mainActivity.getSafeString(R.string.dose_s).toLowerCase(),
                                                        jsonReceita.getString("sumCalorias")
                                                );
                                                // A recipe row is marked finished when its
                                                // fk_idReceitas is among the ids collected from
                                                // recipe-only entries; the recorded amount then
                                                // comes from that entry's registo.
                                                tmpReceita.finished = fk_idReceitasPlanos.contains(jsonReceita.getInt("fk_idReceitas"));
                                                if(tmpReceita.finished && fk_idReceitasPlanosJSONObj.containsKey(jsonReceita.getInt("fk_idReceitas"))) {
                                                    tmpReceita.quantidadeRegRec = fk_idReceitasPlanosJSONObj.get(jsonReceita.getInt("fk_idReceitas")).getString("registo");
                                                }
                                                mealOptionItems.add(tmpReceita);
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Runs only after all rows are built, so the adapter and the header views
                        // see the complete option.
                        setLayout();
                        customProgres.hideProgress();

                    } else {
                        // A title and message sent by the server are shown as they are; otherwise
                        // the generic no-communication dialog appears. In both cases the progress
                        // dialog is closed.
                        if(jsonObj.has("title") && jsonObj.has("message")) {
                            new LayoutUtilities.CustomDialog(VirtualGymInitFoodPlanStep2.this.mainActivity, jsonObj.getString("title"), jsonObj.getString("message")).setNegativeLabel(VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            new LayoutUtilities.CustomDialog(VirtualGymInitFoodPlanStep2.this.mainActivity, VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Any missing key or wrong type anywhere in the parse ends here, which skips
                    // setLayout and shows the generic dialog.
                    new LayoutUtilities.CustomDialog(VirtualGymInitFoodPlanStep2.this.mainActivity, VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }
            }

            // Transport failures and non-2xx HTTP responses show the generic dialog and close the
            // progress dialog.
            @Override
            public void onFailure(int arg0, Header[] headers, byte[] arg2, Throwable arg1) {
                // Erro
                new LayoutUtilities.CustomDialog(VirtualGymInitFoodPlanStep2.this.mainActivity, VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.no_comunication), VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(VirtualGymInitFoodPlanStep2.this.mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Renders the elapsed time as HH:MM:SS and schedules itself one second later, so each call is
     * one tick of a self-renewing chain on the timer's thread. Only the first call after timer has
     * been cleared reads the server times.
     */
    private void setDuration() {
        if(timer == null) {
            timer = new Timer();
            diffOriginal = currDateTime.getTime() - dataRegisto.getTime();
        }

        // Example: a diffOriginal of 3725000 ms gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2
        // and hours 1, shown as 01:02:05. Hours are not wrapped, so 100 hours or more print with
        // three digits.
        int seconds = (int) (diffOriginal / 1000) % 60 ;
        int minutes = (int) ((diffOriginal / (1000*60)) % 60);
        int hours   = (int) (diffOriginal / (1000*60*60));

        final StringBuilder durationString = new StringBuilder();

        if(hours<10){
            durationString.append("0").append(hours);
        } else {
            durationString.append(hours);
        }
        durationString.append(":");
        if(minutes<10){
            durationString.append("0").append(minutes);
        } else {
            durationString.append(minutes);
        }
        durationString.append(":");
        if(seconds<10){
            durationString.append("0").append(seconds);
        } else {
            durationString.append(seconds);
        }

        try {
            // Ticks after the first run on the Timer's background thread, so the text is posted to
            // the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    textViewDuration.setText(durationString.toString());
                }
            });
            // The next tick adds one second and recurses unless the view was destroyed. After
            // onDestroyView, scheduling on the cancelled or cleared timer throws, and the empty
            // catch ends the chain quietly.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    diffOriginal += 1000;
                    if(!finishTimer)
                        setDuration();
                }
            }, 1000);
        } catch (Exception exception) {

        }
    }

    /**
     * Fills the header from the fetched notes and option name, starts the counter once, and
     * attaches or refreshes the adapter; it runs after every successful fetch.
     */
    private void setLayout() {
        // The option-notes icon needs both an option name and option notes, tested without
        // trimming; the general notes text and icon further down need either note to be non-blank
        // after trimming.
        imageViewObsOpcao.setVisibility(descricaoOpcao.equals("") || observacoesOpcao.equals("") ?  View.GONE :  View.VISIBLE);
        // All three targets open the same dialog with the option notes and the plan notes.
        imageViewObsOpcao.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomExerciseDialog(mainActivity, mainActivity.getSafeString(R.string.obs_meal), mainActivity.getSafeString(R.string.obs_food_plan), observacoesOpcao, observacoes).showDialog();
            }
        });
        textViewObs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomExerciseDialog(mainActivity, mainActivity.getSafeString(R.string.obs_meal), mainActivity.getSafeString(R.string.obs_food_plan), observacoesOpcao, observacoes).showDialog();
            }
        });
        imageViewObs.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                new LayoutUtilities.CustomExerciseDialog(mainActivity, mainActivity.getSafeString(R.string.obs_meal), mainActivity.getSafeString(R.string.obs_food_plan), observacoesOpcao, observacoes).showDialog();
            }
        });


        textViewDescricaoOpcao.setVisibility(descricaoOpcao.equals("") ? View.GONE :  View.VISIBLE);
        textViewDescricaoOpcao.setText(descricaoOpcao);
        textViewObs.setVisibility((observacoes.trim().equals("") && observacoesOpcao.trim().equals("")) ? View.GONE : View.VISIBLE);
        imageViewObs.setVisibility((observacoes.trim().equals("") && observacoesOpcao.trim().equals("")) ? View.GONE : View.VISIBLE);
        // A running chain is left alone, so a reload does not start a second chain that would tick
        // twice per second.
        if(timer == null)
            setDuration();

        // The adapter is created once on the shared mealOptionItems list; later fetches only
        // notify it.
        if(adapter == null) {
            linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
            adapter = new CustomAdapter(linearLayoutManager,mealOptionItems);
            listViewExercises.setAdapter(adapter);
            listViewExercises.setLayoutManager(linearLayoutManager);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds MealOptionItem rows and keeps at most one row's detail panel open through opened.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>
    {
        LinearLayoutManager linearLayoutManager;
        List<MealOptionItem> items;
        LayoutInflater inflater;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<MealOptionItem> data) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = data;
            this.inflater = inflater = LayoutInflater.from(mainActivity);

        }

        /**
         * Detail panel currently expanded by a row tap; it is collapsed when another row opens.
         */
        RelativeLayout opened = null;
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            //setting the parent view
            final View v = LayoutInflater.from(mainActivity).inflate(R.layout.food_plan_item_2, parent, false);
            ViewHolder viewHolder = new ViewHolder(v);

            return viewHolder;
        }

        /**
         * Recycled holders keep the visibility, listeners and colors of their last item, so each
         * branch below sets them again for the current item.
         */
        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final MealOptionItem item = items.get(position);

            // Calculate
            String abv = item.unidadesAbreviatura;
            // A unit chosen by the user in unidadesAbreviaturaAux overrides the plan's unit text.
            if(item.unidadesAbreviaturaAux != null) {
                abv = item.unidadesAbreviaturaAux;
            }

            ArrayList<Unidade> unidadesAux = new ArrayList<>();

            abv.split(" ");

            // After processDosagem, only the text before the first "-" is kept; text without a "-"
            // stays whole, because split then returns it as the only element.
            abv = LayoutUtilities.processDosagem(abv);
            String []split = abv.split("-");
            abv = split[0];

            // Unit options for this row are those whose food id equals the row's id or idExtra, so
            // a type 4 row matches through the food id it keeps in idExtra.
            for(Unidade unidade : unidadeArrayList) {
                if(unidade.fk_idAlimentos.equals(item.id) || unidade.fk_idAlimentos.equals(item.idExtra)) {
                    unidadesAux.add(unidade);
                }
            }

            // Cleared first because the branches below set a new listener only for types 1 to 4.
            holder.imageView.setOnClickListener(null);

            // Types 1 and 3 open the information screen by food id, type 2 by fk_idReceitas, and
            // type 4 by both the recipe-plan id and the food id in idExtra.
            if(item.type == 1 || item.type == 3) {
                if(item.type == 3) {
                    holder.imageView.setImageResource(R.drawable.suplement);
                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#DC5041"));
                } else {
                    holder.imageView.setImageResource(R.drawable.alimento);
                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#00C873"));
                }
                holder.imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Fragment newFragment = new VirtualGymNutritionInformationFragment();
                        Bundle args = new Bundle();
                        args.putInt("fk_idAlimentos", item.id);
                        args.putInt("idOpcoesRefeicoes", idOpcoesRefeicoes);
                        args.putString("descricao", item.descricao);
                        newFragment.setArguments(args);
                        if(item.type == 3)
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.supplementation_2), false, newFragment);
                        else
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento), false, newFragment);
                    }
                });
            } else if(item.type == 2) {
                holder.imageView.setImageResource(R.drawable.receita);
                holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#418CD2"));
                holder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment newFragment = new VirtualGymNutritionInformationFragment();
                        Bundle args = new Bundle();
                        args.putInt("fk_idReceitas", item.id);
                        args.putInt("idOpcoesRefeicoes", idOpcoesRefeicoes);
                        args.putString("descricao", item.descricao);
                        newFragment.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.receitas_label), false, newFragment);
                    }
                });
            } else if(item.type == 4) {
                holder.imageView.setImageResource(R.drawable.alimento);
                holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#00C873"));
                holder.imageView.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Fragment newFragment = new VirtualGymNutritionInformationFragment();
                        Bundle args = new Bundle();
                        args.putInt("fk_idReceitas", item.id);
                        args.putInt("fk_idAlimentos", item.idExtra);
                        args.putInt("idOpcoesRefeicoes", idOpcoesRefeicoes);
                        args.putString("descricao", item.descricao);
                        newFragment.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento), false, newFragment);
                    }
                });
            }

            holder.textViewName.setText(item.descricao);
            try {
                // The separator depends on whether the processed unit starts with a digit: "2 un"
                // gives "quantidade x ...", while "g" or an empty text makes parseInt or charAt
                // throw and gives " - ". The test uses abv, but the text shown is the row's
                // unidadesAbreviatura.
                int number = Integer.parseInt(String.valueOf(abv.charAt(0)));
                holder.textViewQuantidade.setText(item.quantidade + " x " + item.unidadesAbreviatura);
            } catch (Exception e) {
                holder.textViewQuantidade.setText(item.quantidade + " - " + item.unidadesAbreviatura);
            }

            holder.textViewCals.setText(item.calorias);

            // Everything related to alternatives starts hidden and is shown again below only when
            // the row has alternatives.
            holder.textViewShowAlternatives.setVisibility(View.GONE);
            holder.linearLayoutAlternatives.setVisibility(View.GONE);
            holder.textViewHideAlternatives.setVisibility(View.GONE);
            if(item.alternativas.size() == 0) {
                holder.textViewShowAlternatives.setVisibility(View.GONE);
                holder.imageViewMoreOptions.setVisibility(View.VISIBLE);
            } else {
                holder.textViewShowAlternatives.setVisibility(View.VISIBLE);
                // One listener toggles the list for both the show and hide labels and flips which
                // label is visible.
                View.OnClickListener showOrHideAlternatives = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(holder.linearLayoutAlternatives.getVisibility() == View.VISIBLE) {
                            holder.textViewShowAlternatives.setVisibility(View.VISIBLE);
                            holder.textViewHideAlternatives.setVisibility(View.GONE);
                            holder.linearLayoutAlternatives.setVisibility(View.GONE);
                        } else {
                            holder.textViewShowAlternatives.setVisibility(View.GONE);
                            holder.textViewHideAlternatives.setVisibility(View.VISIBLE);
                            holder.linearLayoutAlternatives.setVisibility(View.VISIBLE);
                        }

                    }
                };
                holder.textViewShowAlternatives.setOnClickListener(showOrHideAlternatives);
                holder.textViewHideAlternatives.setOnClickListener(showOrHideAlternatives);

                // The alternative views are rebuilt on each bind, so a recycled holder never shows
                // another row's alternatives.
                holder.linearLayoutAlternatives.removeAllViews();
                for(final MealOptionItem mealOptionItem : item.alternativas) {

                    View v = createOptionDetailsView(mealOptionItem, item.mainId);
                    // Tapping an alternative swaps nine fields between it and the row's item, so
                    // the chosen food becomes the row and the former row food goes into the list.
                    // finished, type, mainId and the alternatives list itself stay with the row,
                    // so mainId keeps marking the planned food after any number of swaps.
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Substituir os ids pelos ids do elemento actual
                            int id = item.id;
                            int idExtra = item.idExtra;
                            String descricao = item.descricao;
                            String quantidade = item.quantidade;
                            String unidadesAbreviatura =  item.unidadesAbreviatura;
                            String calorias = item.calorias;
                            Integer choosenDosage = item.choosenDosage;
                            Integer idDosagemAlimentos = item.idDosagemAlimentos;
                            Integer byUser = item.byUser;

                            // Substituir ids
                            int idTemp = mealOptionItem.id;
                            int idExtraTemp = mealOptionItem.idExtra;
                            String descricaoTemp = mealOptionItem.descricao;
                            String quantidadeTemp = mealOptionItem.quantidade;
                            String unidadesAbreviaturaTemp =  mealOptionItem.unidadesAbreviatura;
                            String caloriasTemp = mealOptionItem.calorias;
                            Integer choosenDosageTemp = mealOptionItem.choosenDosage;
                            Integer idDosagemAlimentosTemp = mealOptionItem.idDosagemAlimentos;
                            Integer byUserTemp = mealOptionItem.byUser;

                            // All values were read into locals before either object is written, so
                            // neither side overwrites a value the other still needs.
                            item.id = idTemp;
                            item.idExtra = idExtraTemp;
                            item.descricao = descricaoTemp;
                            item.quantidade = quantidadeTemp;
                            item.unidadesAbreviatura = unidadesAbreviaturaTemp;
                            item.calorias = caloriasTemp;
                            item.choosenDosage = choosenDosageTemp;
                            item.idDosagemAlimentos = idDosagemAlimentosTemp;
                            item.byUser = byUserTemp;

                            mealOptionItem.id = id;
                            mealOptionItem.idExtra = idExtra;
                            mealOptionItem.descricao = descricao;
                            mealOptionItem.quantidade = quantidade;
                            mealOptionItem.unidadesAbreviatura = unidadesAbreviatura;
                            mealOptionItem.calorias = calorias;
                            mealOptionItem.choosenDosage = choosenDosage;
                            mealOptionItem.idDosagemAlimentos = idDosagemAlimentos;
                            mealOptionItem.byUser = byUser;

                            // Notifica as mudanças
                            CustomAdapter.this.notifyDataSetChanged();
                        }
                    });
                    holder.linearLayoutAlternatives.addView(v);
                }
            }

            // An item passed to updateAdapter opens expanded once: the first row bound with its id
            // shows the panel and clears itemToOpen, so later binds and scrolls show it closed
            // again.
            if(itemToOpen != null && itemToOpen.id == item.id) {
                holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
                holder.textViewHideAlternatives.setVisibility(View.GONE);
                holder.textViewShowAlternatives.setVisibility(View.GONE);
                itemToOpen = null;
            } else {
                holder.relativeLayoutExpanded.setVisibility(View.GONE);
                holder.textViewHideAlternatives.setVisibility(View.GONE);
                if(item.alternativas.size() == 0) {
                    holder.textViewShowAlternatives.setVisibility(View.GONE);
                } else {
                    holder.textViewShowAlternatives.setVisibility(View.VISIBLE);
                }
            }

            // Row tap: if this panel is open, collapse it; otherwise collapse the panel recorded
            // in opened, expand this one and record it.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(holder.relativeLayoutExpanded.getVisibility() == View.VISIBLE) {
                        LayoutUtilities.collapse(holder.relativeLayoutExpanded);
                        opened = null;
                        holder.textViewHideAlternatives.setVisibility(View.GONE);
                        if(item.alternativas.size() == 0) {
                            holder.textViewShowAlternatives.setVisibility(View.GONE);
                        } else {
                            holder.textViewShowAlternatives.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if(opened != null) {
                            LayoutUtilities.collapse(opened);
                        }
                        LayoutUtilities.expand(holder.relativeLayoutExpanded);
                        opened = holder.relativeLayoutExpanded;
                        holder.textViewHideAlternatives.setVisibility(View.GONE);
                        holder.linearLayoutAlternatives.setVisibility(View.GONE);
                        holder.textViewShowAlternatives.setVisibility(View.GONE);

                        // Check if is the last or penultimate position, if so scroll down to visualize all buttons and options
                        if(getLastVisiblePosition() == position || getLastVisiblePosition() - 1 == position) {
                            // Scrolls 500 pixels down 200 ms later; the Handler posts to the
                            // looper of the thread running this click.
                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {
                                    // Scroll for down
                                    listViewExercises.smoothScrollBy(0,500);
                                }
                            }, 200L);
                        }
                    }
                }
            });

            // Finished rows show the recorded unit and amount, and the unit prefix uses the same
            // digit test as the quantity line. Example: a finishedUnidade of "2 un" becomes "x 2
            // un", while "g" becomes "- g".
            if (item.finished && item.finishedRegist != null && item.finishedUnidade != null) {
                try {
                    int number = Integer.parseInt(String.valueOf(item.finishedUnidade.charAt(0)));
                    holder.editTextAbv.setText("x " + item.finishedUnidade);
                } catch (Exception e) {
                    holder.editTextAbv.setText("- " + item.finishedUnidade);
                }
                holder.editTextEvo.setText(item.finishedRegist);
            } else {
                // Unfinished rows: a quantity of "0" hides the unit text, a row with a dosage id
                // prefixes the processed unit with "x " or "- ", and any other row shows it bare.
                if(item.quantidade.equals("0")) {
                    holder.editTextAbv.setVisibility(View.GONE);
                } else if (item.idDosagemAlimentos != 0) {
                    try {
                        int number = Integer.parseInt(String.valueOf(abv.charAt(0)));
                        holder.editTextAbv.setText("x " + abv);
                    } catch (Exception e) {
                        holder.editTextAbv.setText("- " + abv);
                    }
                } else {
                    holder.editTextAbv.setText(abv);
                }
                // Finished recipe rows are handled here with quantidadeRegRec; every other row
                // clears the field and shows the planned quantity as a hint.
                if (item.type == 2 && item.finished) {
                    holder.editTextEvo.setText(item.quantidadeRegRec);
                } else {
                    holder.editTextEvo.setText("");
                    holder.editTextEvo.setHint(item.quantidade);
                }
            }

            // Convert to gone
            if(item.finished) {
                // Finished rows are read-only: input is disabled, save is replaced by next, key
                // listeners are removed, colors are greyed, and removeAllRegists is the only
                // action left.
                holder.editTextEvo.setEnabled(false);
                // Convert to visible
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
                holder.buttonSave.setVisibility(View.GONE);
                holder.buttonNextExercise.setVisibility(View.VISIBLE);
                holder.buttonSave.setOnClickListener(null);
                holder.editTextEvo.setOnKeyListener(null);
                holder.editTextAbv.setOnKeyListener(null);
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#EBEBEB"));
                holder.editTextEvo.setBackgroundColor(Color.parseColor("#EBEBEB"));
                holder.editTextAbv.setBackgroundColor(Color.parseColor("#EBEBEB"));
                holder.editTextAbv.setPadding(0, 0, 0, 0);
                holder.editTextEvo.setPadding(LayoutUtilities.dp2px(mainActivity,15), 0, 0, 0);
                holder.editTextAbv.setTextColor(Color.parseColor("#000000"));
                holder.buttonRegist.setVisibility(View.GONE);
                holder.textViewRegistLabel.setVisibility(View.GONE);
                holder.removeAllRegists.setVisibility(View.VISIBLE);
                holder.removeAllRegists.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removing a register sends an empty amount for this item through
                        // addMealRegistByClient.
                        NutritionRequests.addMealRegistByClient(mainActivity, item, idHistoricoPlanoAlimentar , idOpcoesRefeicoes,  "", new NutritionRequests.NutritionRequestsActions() {
                            @Override
                            public void successAction() {
                                // When LoginUtilities holds a temporary plan context, with all
                                // three values set, the option is refetched in place; otherwise
                                // MainActivity resets the plan and reloads the food plan screen
                                // titled with descricao.
                                if(LoginUtilities.idHistoricoPlanoAlimentar != 0 && LoginUtilities.idTiposPlanoAlimentar != null && LoginUtilities.fk_idOpcoesRefeicoes != 0) {
                                    // Temporal food plan
                                    getMonthlyPlanMobile();
                                } else {
                                    // Normal food plan
                                    mainActivity.setFoodPlan(idHistoricoPlanoAlimentar,idTiposPlanoAlimentar, idOpcoesRefeicoes,idPlanoAlimentar, descricao, LoginUtilities.planoAlimentarDataRegisto);
                                    mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, descricao);
                                }
                            }
                        });
                    }
                });
            } else {
                // Unfinished rows undo every finished-state change, because the holder may have
                // been bound to a finished row before.
                holder.editTextEvo.setEnabled(true);
                // Convert to gone
                holder.relativeLayout.setBackgroundColor(Color.parseColor("#FAFAFA"));
                holder.editTextEvo.setBackgroundColor(Color.parseColor("#FFFFFF"));
                // Recipe rows get a transparent unit background; other types get a white one.
                holder.editTextAbv.setBackgroundColor((item.type == 2) ? Color.parseColor("#00FFFFFF") : Color.parseColor("#FFFFFF"));
                holder.editTextAbv.setPadding(LayoutUtilities.dp2px(mainActivity,5), 0, LayoutUtilities.dp2px(mainActivity,5), 0);
                holder.editTextEvo.setPadding(LayoutUtilities.dp2px(mainActivity,15), 0, LayoutUtilities.dp2px(mainActivity,15), 0);
                holder.editTextAbv.setTextColor(Color.parseColor("#B4B4B4"));
                holder.buttonRegist.setVisibility(View.VISIBLE);
                holder.textViewRegistLabel.setVisibility(View.VISIBLE);
                holder.removeAllRegists.setVisibility(View.GONE);

                // Types 1, 3 and 4 can pick a unit from this row's unidadesAux in a dialog that
                // receives the item and this fragment.
                if(item.type == 1 || item.type == 3 || item.type == 4) {
                    holder.editTextAbv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new LayoutUtilities.CustomDialogToListStringItems(
                                    mainActivity,
                                    mainActivity.getSafeString(R.string.unidades_medida),
                                    unidadesAux,
                                    item,
                                    VirtualGymInitFoodPlanStep2.this
                            ).showDialog();
                        }
                    });
                }
                // Convert to gone
                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
                // Enter on key-down registers the typed amount, or the planned quantidade when the
                // field is empty; for example, an empty field with quantidade "150" sends "150".
                // Returning true consumes the key so it is handled only here.
                holder.editTextEvo.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // If the event is a key-down event on the "enter" button
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            // Add alimentos a plano temporário
                            NutritionRequests.addMealRegistByClient(mainActivity, item, idHistoricoPlanoAlimentar , idOpcoesRefeicoes,  (!(holder.editTextEvo.getText().toString().equals("")) ? holder.editTextEvo.getText().toString() : item.quantidade), new NutritionRequests.NutritionRequestsActions() {
                                @Override
                                public void successAction() {
                                    if(LoginUtilities.idHistoricoPlanoAlimentar != 0 && LoginUtilities.idTiposPlanoAlimentar != null && LoginUtilities.fk_idOpcoesRefeicoes != 0) {
                                        // Temporal food plan
                                        getMonthlyPlanMobile();
                                    } else {
                                        // Normal food plan
                                        mainActivity.setFoodPlan(idHistoricoPlanoAlimentar,idTiposPlanoAlimentar, idOpcoesRefeicoes,idPlanoAlimentar, descricao, LoginUtilities.planoAlimentarDataRegisto);
                                        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, descricao);
                                    }
                                }
                            });
                            return true;
                        }
                        return false;
                    }
                });
                holder.buttonSave.setVisibility(View.VISIBLE);
                holder.buttonNextExercise.setVisibility(View.GONE);
                // The save button sends the same value and follows the same reload rule as Enter.
                holder.buttonSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Add alimentos a plano temporário
                        NutritionRequests.addMealRegistByClient(mainActivity, item, idHistoricoPlanoAlimentar , idOpcoesRefeicoes,  (!(holder.editTextEvo.getText().toString().equals("")) ? holder.editTextEvo.getText().toString() : item.quantidade), new NutritionRequests.NutritionRequestsActions() {
                            @Override
                            public void successAction() {
                                if(LoginUtilities.idHistoricoPlanoAlimentar != 0 && LoginUtilities.idTiposPlanoAlimentar != null && LoginUtilities.fk_idOpcoesRefeicoes != 0) {
                                    // Temporal food plan
                                    getMonthlyPlanMobile();
                                } else {
                                    // Normal food plan
                                    mainActivity.setFoodPlan(idHistoricoPlanoAlimentar,idTiposPlanoAlimentar, idOpcoesRefeicoes,idPlanoAlimentar, descricao, LoginUtilities.planoAlimentarDataRegisto);
                                    mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, descricao);
                                }
                            }
                        });
                    }
                });
            }

            // The menu button is shown on every row, with or without alternatives.
            holder.imageViewMoreOptions.setVisibility(View.VISIBLE);
            holder.imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Titles, icons and listeners are three parallel lists that setUPDialog pairs
                    // by index, so each optional entry must be added under the same condition and
                    // in the same order in all three. Example: an unfinished type 1 row with an
                    // equivalents list gets seven entries, while a type 2 row without one gets
                    // three.
                    final LayoutUtilities.CustomBottomDialog customBottomDialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                    List<String> titles = new ArrayList<>();
                    titles.add(mainActivity.getSafeString(R.string.nutri_info_label));
                    // Change food is offered only for unfinished rows with a nonzero
                    // equivalents-list id.
                    if(item.fk_idListaEquivalentes != 0 && !item.finished)
                        titles.add(mainActivity.getSafeString(R.string.change_food));
                    // Types 1 and 4 share the food notes label, type 2 has its own, and any other
                    // type uses sup_notes_label.
                    titles.add(item.type == 1 || item.type == 4 ? mainActivity.getSafeString(R.string.food_note_label) : (item.type == 2 ? mainActivity.getSafeString(R.string.receip_note_label) : mainActivity.getSafeString(R.string.sup_notes_label)));

                    if(item.type != 2) {
                        titles.add(mainActivity.getSafeString(R.string.init_train_more_info_label_4));
                        titles.add(mainActivity.getSafeString(R.string.init_train_more_info_label_5));
                    }
                    titles.add(mainActivity.getSafeString(R.string.commento_to_nutriiconist));
                    if(item.type != 2)
                        titles.add(mainActivity.getSafeString(R.string.init_train_more_info_label_7));

                    List<Integer> imageResources = new ArrayList<>();
                    imageResources.add(R.drawable.info_180);
                    if(item.fk_idListaEquivalentes != 0 && !item.finished)
                        imageResources.add(R.drawable.substituir_menu);
                    imageResources.add(R.drawable.notas);
                    if(item.type != 2) {
                        imageResources.add(R.drawable.tabela);
                        imageResources.add(R.drawable.grafico);
                    }

                    imageResources.add(R.drawable.comentar);
                    if(item.type != 2)
                        imageResources.add(R.drawable.legenda);

                    List<View.OnClickListener> listeners = new ArrayList<>();
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment newFragment = new VirtualGymNutritionInformationFragment();
                            Bundle args = new Bundle();

                            // Information arguments by type: the food id for 1 and 3, the recipe
                            // id for 2, and the recipe-plan id plus the food id for 4.
                            if(item.type == 1 || item.type == 3)
                                args.putInt("fk_idAlimentos", item.id);
                            else {
                                if(item.type == 2)
                                    args.putInt("fk_idReceitas", item.id);
                                else if(item.type == 4) {
                                    args.putInt("fk_idReceitas", item.id);
                                    args.putInt("fk_idAlimentos", item.idExtra);
                                }
                            }
                            args.putInt("idOpcoesRefeicoes", idOpcoesRefeicoes);
                            args.putString("descricao", item.descricao);
                            newFragment.setArguments(args);
                            if(item.type == 2)
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.receitas_label), false, newFragment);
                            else if(item.type == 3)
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.supplementation_2), false, newFragment);
                            else
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.alimento), false, newFragment);
                            customBottomDialog.dismissDialog();
                        }
                    });
                    if(item.fk_idListaEquivalentes != 0 && !item.finished) {
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Remembered so sendData can apply the food chosen in the change
                                // screen to this row.
                                foodItemToChange = item;
                                Fragment newFragment = new VirtualGymChangeFoodFragment();
                                Bundle args = new Bundle();
                                args.putInt("fk_idListaEquivalentes", item.fk_idListaEquivalentes);
                                args.putString("descricao", item.descricao);
                                newFragment.setArguments(args);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.change_food_label), false, newFragment);
                                customBottomDialog.dismissDialog();
                            }
                        });
                    }
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment newFragment = new VirtualGymNotesFragment();
                            Bundle bundle = new Bundle();
                            // Notes key: the food id for types 1 and 3, idExtra for type 4, and
                            // the row id as fk_idReceitasPlanos for type 2.
                            if(item.type == 1 || item.type == 3) {
                                bundle.putInt("fk_idAlimentos", item.id);
                            } else if(item.type == 4) {
                                bundle.putInt("fk_idAlimentos", item.idExtra);
                            } else
                                bundle.putInt("fk_idReceitasPlanos", item.id);
                            bundle.putString("name",item.descricao);
                            bundle.putInt("type",item.type);
                            newFragment.setArguments(bundle);
                            mainActivity.changeFragment(item.type == 1 || item.type == 4 ? mainActivity.getSafeString(R.string.food_note_label) : (item.type == 2 ? mainActivity.getSafeString(R.string.receip_note_label) : mainActivity.getSafeString(R.string.sup_notes_label)), false, newFragment);
                            customBottomDialog.dismissDialog();
                        }
                    });
                    if(item.type != 2) {
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment newFragment = new VirtualGymFoodHistory();
                                Bundle bundle = new Bundle();
                                // History is keyed by food, so type 4 rows pass the food id kept
                                // in idExtra; mode is TABLE here and GRAF in the next entry.
                                if(item.type == 1 || item.type == 3) {
                                    bundle.putInt("fk_idAlimento", item.id);
                                } else {
                                    bundle.putInt("fk_idAlimento", item.idExtra);
                                }
                                bundle.putString("mode","TABLE");
                                bundle.putString("descricao",item.descricao);
                                newFragment.setArguments(bundle);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.regists_label), false, newFragment);
                                customBottomDialog.dismissDialog();
                            }
                        });
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Fragment newFragment = new VirtualGymFoodHistory();
                                Bundle bundle = new Bundle();
                                if(item.type == 1 || item.type == 3) {
                                    bundle.putInt("fk_idAlimento", item.id);
                                } else {
                                    bundle.putInt("fk_idAlimento", item.idExtra);
                                }
                                bundle.putString("mode","GRAF");
                                bundle.putString("descricao",item.descricao);
                                newFragment.setArguments(bundle);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.regists_label), false, newFragment);
                                customBottomDialog.dismissDialog();
                                customBottomDialog.dismissDialog();
                            }
                        });
                    }
                    // Opens a new message to the staff member read from the plan response, with
                    // the row name as the subject.
                    listeners.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment newFragment = new VirtualGymSendNewNotificationFragment();

                            Bundle args = new Bundle();
                            args.putString("clientManager", nickname);
                            args.putString("clientManagerNum", fk_numFuncionario);
                            args.putString("assunto", item.descricao);
                            args.putBoolean("changeDest", false);
                            newFragment.setArguments(args);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, newFragment);
                            customBottomDialog.dismissDialog();
                        }
                    });
                    if(item.type != 2) {
                        listeners.add(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Shows the same unit list as the row's picker, opened with no
                                // item and no fragment.
                                LayoutUtilities.CustomDialogToListStringItems customDialogToListStringItems = new LayoutUtilities.CustomDialogToListStringItems(
                                        mainActivity,
                                        mainActivity.getSafeString(R.string.unidades_medida),
                                        unidadesAux,
                                        null,
                                        null
                                );
                                customDialogToListStringItems.showDialog();
                                customBottomDialog.dismissDialog();
                            }
                        });
                    }
                    customBottomDialog.setUPDialog(titles, imageResources, listeners);
                    customBottomDialog.showDialog();
                }
            });
        }

        /**
         * Builds one alternative line; the marker image shows only for the alternative whose
         * idExtra equals the row's mainId, which is the planned food.
         */
        private View createOptionDetailsView(MealOptionItem mealOptionItem, int mainId){
            View v = inflater.inflate(R.layout.food_plan_item_aux_3, null);

            TextView textViewAlternativeName = (TextView) v.findViewById(R.id.textViewAlternativeName);
            ImageView imageViewMain = (ImageView) v.findViewById(R.id.imageViewMain);

            textViewAlternativeName.setText(mealOptionItem.descricao);
            imageViewMain.setVisibility(mealOptionItem.idExtra == mainId ? View.VISIBLE : View.GONE );

            return v;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Looks up every view of food_plan_item_2 once per holder; onBindViewHolder rebinds all of
     * them for each item.
     */
    class ViewHolder extends RecyclerView.ViewHolder
    {
        View vi;
        LinearLayout viewVerticalLabel;
        ImageView imageView;
        TextView textViewName;
        TextView textViewCals;
        TextView textViewShowAlternatives;
        TextView textViewHideAlternatives;
        TextView textViewQuantidade;
        RelativeLayout relativeLayoutExpanded;
        LinearLayout linearLayoutAlternatives;
        EditText editTextEvo;
        TextView editTextAbv;
        Button buttonSave;
        ImageView imageViewExerciseFinalized;
        ImageView imageViewMoreOptions;
        RelativeLayout relativeLayout;
        Button buttonRegist;
        ImageView removeAllRegists;
        TextView textViewRegistLabel;
        TextView buttonNextExercise;
        public ViewHolder(View v) {
            super(v);
            vi = v;
            viewVerticalLabel = v.findViewById(R.id.viewVerticalLabel);
            imageView = v.findViewById(R.id.imageView);
            textViewName = v.findViewById(R.id.textViewName);
            textViewCals = v.findViewById(R.id.textViewCals);
            textViewShowAlternatives = v.findViewById(R.id.textViewShowAlternatives);
            textViewHideAlternatives = v.findViewById(R.id.textViewHideAlternatives);
            textViewQuantidade = v.findViewById(R.id.textViewQuantidade);
            relativeLayoutExpanded = v.findViewById(R.id.relativeLayoutExpanded);
            linearLayoutAlternatives = v.findViewById(R.id.linearLayoutAlternatives);
            editTextEvo = v.findViewById(R.id.editTextEvo);
            editTextAbv = v.findViewById(R.id.editTextAbv);
            buttonSave = v.findViewById(R.id.buttonSave);
            imageViewExerciseFinalized = v.findViewById(R.id.imageViewExerciseFinalized);
            imageViewMoreOptions = v.findViewById(R.id.imageViewMoreOptions);
            relativeLayout = v.findViewById(R.id.relativeLayout);
            buttonRegist = v.findViewById(R.id.buttonRegist);
            removeAllRegists = v.findViewById(R.id.removeAllRegists);
            textViewRegistLabel = v.findViewById(R.id.textViewRegistLabel);
            buttonNextExercise = v.findViewById(R.id.buttonNextExercise);
        }
    }

    /**
     * Last visible adapter position, or 0 when the list or its LinearLayoutManager is missing; row
     * taps compare it with their own position to decide whether to scroll.
     */
    public int getLastVisiblePosition() {
        int position = 0;
        if (listViewExercises != null) {
            RecyclerView.LayoutManager layoutManager = listViewExercises.getLayoutManager();
            if (layoutManager instanceof LinearLayoutManager) {
                position = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            }
        }
        return position;
    }

    /**
     * Opens the given item's row on the next bind; it expects setLayout to have created adapter.
     */
    public void updateAdapter(MealOptionItem item) {
        itemToOpen = item;
        adapter.notifyDataSetChanged();
    }

    /**
     * Applies a food JSON with idAlimentos and nome to foodItemToChange in one of three ways. If
     * the row already holds a user choice (byUser 1), that choice is overwritten; otherwise the
     * first user-chosen alternative is overwritten; otherwise the chosen food becomes the row and
     * the previous food is kept as a new alternative. Type 4 rows keep their id, which holds the
     * recipe-plan id, and change only idExtra.
     */
    public void sendData(String string) {
        try {
            JSONObject jsonObject = new JSONObject(string);
            if(foodItemToChange != null) {
                if (foodItemToChange.byUser == 1) {
                    if (foodItemToChange.type != 4)
                        foodItemToChange.id = jsonObject.getInt("idAlimentos");
                    foodItemToChange.idExtra = jsonObject.getInt("idAlimentos");
                    foodItemToChange.descricao = jsonObject.getString("nome");
                    adapter.notifyDataSetChanged();
                    return;
                } else {
                    // Only the first alternative with byUser 1 is replaced; a row swap in the
                    // adapter moves the user's earlier choice there together with its byUser flag.
                    for (MealOptionItem item : foodItemToChange.alternativas) {
                        if (item.byUser == 1) {
                            if(foodItemToChange.type != 4)
                                item.id = jsonObject.getInt("idAlimentos");
                            item.idExtra = jsonObject.getInt("idAlimentos");
                            item.descricao = jsonObject.getString("nome");
                            adapter.notifyDataSetChanged();
                            return;
                        }
                    }
                    // adicionar a lista de alternativas
                    if (foodItemToChange.mainId == 0)
                        foodItemToChange.mainId = foodItemToChange.id;
                    // Plain rows have mainId and idExtra at 0 until their first change; both take
                    // the current id, so the kept copy is marked as the planned food in the
                    // alternatives list.
                    if (foodItemToChange.idExtra == 0)
                        foodItemToChange.idExtra = foodItemToChange.id;

                    // Store temp current id
                    int itemId = foodItemToChange.id;
                    // The row's current values are captured before it is overwritten, so the copy
                    // added as an alternative can be built from them.
                    int itemIdExtra = foodItemToChange.idExtra;
                    String itemDescricao = foodItemToChange.descricao;
                    String itemQuantidade = foodItemToChange.quantidade;
                    String itemAbreviatura = foodItemToChange.unidadesAbreviatura;
                    String itemCalorias = foodItemToChange.calorias;
                    Integer itemChoosenDosage = foodItemToChange.choosenDosage;
                    Integer itemIdDosagemAlimentos = foodItemToChange.idDosagemAlimentos;

                    // Replace for new item
                    int jsonId = jsonObject.getInt("idAlimentos");
                    int jsonIdExtra = jsonObject.getInt("idAlimentos");
                    String jsonNome = jsonObject.getString("nome");

                    // Detailed item description
                    String itemQuantidadeJSON = foodItemToChange.quantidade;
                    // Quantity, unit, calories and dosage are taken from the row itself, so the
                    // new food inherits the planned amounts.
                    String itemAbreviaturaJSON = foodItemToChange.unidadesAbreviatura;
                    String itemCaloriasJSON = foodItemToChange.calorias;
                    Integer itemChoosenDosageJSON= foodItemToChange.choosenDosage;
                    Integer itemIdDosagemAlimentosJSON = foodItemToChange.idDosagemAlimentos;

                    // Example: a type 1 row with id 10 and name A, given idAlimentos 20 and nome
                    // B, becomes id 20, idExtra 20, idExtraSub 10 and byUser 1. It gains an
                    // alternative with id 10, byUser 0 and idExtra 10, which equals mainId 10.
                    if(foodItemToChange.type != 4)
                        foodItemToChange.id = jsonId;
                    foodItemToChange.idExtra = jsonIdExtra;
                    foodItemToChange.idExtraSub = itemId;
                    foodItemToChange.descricao = jsonNome;
                    foodItemToChange.quantidade = itemQuantidadeJSON;
                    foodItemToChange.unidadesAbreviatura = itemAbreviaturaJSON;
                    foodItemToChange.calorias = itemCaloriasJSON;
                    foodItemToChange.choosenDosage = itemChoosenDosageJSON;
                    foodItemToChange.idDosagemAlimentos = itemIdDosagemAlimentosJSON;
                    foodItemToChange.byUser = 1;

                    // New item
                    MealOptionItem tempItem = new MealOptionItem(
                            itemId,
                            itemDescricao,
                            foodItemToChange.type,
                            itemQuantidade,
                            itemAbreviatura,
                            itemCalorias,
                            foodItemToChange.idUnidades,
                            itemIdDosagemAlimentos
                    );
                    if(foodItemToChange.type != 4)
                        tempItem.id = itemId;
                    tempItem.idExtra = itemIdExtra;
                    tempItem.descricao = itemDescricao;
                    tempItem.quantidade = itemQuantidade;
                    tempItem.unidadesAbreviatura = itemAbreviatura;
                    tempItem.calorias = itemCalorias;
                    tempItem.choosenDosage = itemChoosenDosage;
                    tempItem.idDosagemAlimentos = itemIdDosagemAlimentos;
                    tempItem.byUser = 0;
                    foodItemToChange.alternativas.add(tempItem);

                    adapter.notifyDataSetChanged();
                }
            }
            // Reached after the third path or when no row is pending; the two overwrite paths
            // return before this line.
            foodItemToChange = null;
        } catch (JSONException e) {
            // A JSON without idAlimentos or nome is only logged.
            e.printStackTrace();
        }
    }

    /**
     * One unit option for a food from the unidades array; ids that arrived as JSON null are stored
     * as 0.
     */
    public static class Unidade {
        public Integer fk_idAlimentos;
        public Integer idDosagemAlimentos;
        public String descricao;
        public Integer idUnidades;
        public String abreviatura;
        public String descricaoUnidade;

        public Unidade(Integer fk_idAlimentos, Integer idDosagemAlimentos, Integer idUnidades, String descricao, String abreviatura, String descricaoUnidade){
            this.fk_idAlimentos = fk_idAlimentos;
            this.idDosagemAlimentos = idDosagemAlimentos;
            this.descricao = descricao;
            this.idUnidades = idUnidades;
            this.abreviatura = abreviatura;
            this.descricaoUnidade = descricaoUnidade;
        }
    }

    /**
     * Action 1 means the token was renewed: the refused request is repeated and the pending
     * reload cleared. Any other action logs the user out.
     */
    @Override
    public void onTokenChange(Integer accessAction) {
        // get main action
        if(accessAction == 1) {
            // Only a fetch that this fragment marked in requestToReload is repeated; a renewal
            // reported while no fetch is pending only clears the mark.
            if(requestToReload != null && requestToReload == 1)
                getMonthlyPlanMobile();
            requestToReload = null;
        } else {
            // logout
            mainActivity.logout();
        }
    }
}
