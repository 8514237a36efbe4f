package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.TitleAction;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for one training plan. It loads the plan's exercises, lets the user pick a plan letter
 * and start it, and shows the duration and finalize controls for plans already opened today. It
 * implements TokenObserver so a request rejected with a non-2xx status can be repeated once a new
 * access token is generated.
 */
public class VirtualGymInitTrainningPlanFragment extends Fragment implements TokenObserver, TitleAction, CustomGoBackClass {

    //saved variables
    SharedPreferences prefs;

    String observacoes;

    //SubActivity/Fragments
    MainActivity mainActivity;
    ListaPlanoTreino planoTreino;

    //plan types
    private Character plano;

    //workout variables
    String numEsquema;
    int id_planoTreino;
    int fk_idTipoPlanoTreino;
    Integer positionToScroll;

    //Access Token
    private Subject mAccessTokenUtilities;
    //1-reload training plan information: 2-retry starting the plan
    private Integer requestToReload = null;

    // Timer Vars
    SimpleDateFormat simpleDateFormatDataBase;
    Date currDateTime;
    Long diffOriginal;

    // View
    LinearLayout linearLayoutDuration;
    TextView textViewPlanType;
    LinearLayout linearLayoutFinalize;
    LinearLayout linearLayoutObs;
    Button buttonInitPlan;
    RecyclerView listViewExercises;
    int fk_idClientesHistoricoTreinosAtividadesGrupo;
    CustomAdapter adapter;

    //plans opened today
    public HashMap<Character, Integer> relOpenPlanIdHist;
    public HashMap<Character, Date> relOpenPlanDate;
    public ArrayList<Character> openPlans;

    //custom progress
    private LayoutUtilities.CustomProgressDialog customProgres;

    private TimerStatusReceiver receiver;

    /**
     * The history id only changes when the chosen plan has a non-null entry. Otherwise the id of
     * the previous plan is kept.
     */
    private void changePlan(Character plano){
        this.plano = plano;
        if(relOpenPlanIdHist.containsKey(this.plano)){
            if(relOpenPlanIdHist.get(this.plano) != null){
                fk_idClientesHistoricoTreinosAtividadesGrupo = relOpenPlanIdHist.get(this.plano);
            }
        }
        setDuration(true);
    }

    /**
     * The adapter is rebuilt from the singleton plan's exercise list for the current letter.
     * Visibility follows openPlans: an open plan shows duration, finalize and notes, and a closed
     * plan shows only the start button.
     */
    private void setDynamicLayout(){
        LinearLayoutManager llm = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
        adapter = new CustomAdapter(llm, planoTreino.receberListaExercicios(plano));
        listViewExercises.setAdapter(adapter);
        listViewExercises.setLayoutManager(llm);
        // The offset of 10000 places the target row as far down as the layout allows.
        // positionToScroll is cleared afterwards, so the scroll happens once per stored position.
        if(positionToScroll != null)
            llm.scrollToPositionWithOffset(positionToScroll, 10000);
        positionToScroll = null;
        textViewPlanType.setText(String.format(mainActivity.getSafeString(R.string.plano_format), plano));
        LayoutUtilities.setRightDrawable(mainActivity,
                textViewPlanType,
                R.drawable.seta_branco_down,
                LayoutUtilities.dp2px(mainActivity, 10));

        linearLayoutDuration.setVisibility(openPlans.contains(plano) ? View.VISIBLE : View.GONE);
        linearLayoutFinalize.setVisibility(openPlans.contains(plano) ? View.VISIBLE : View.GONE);
        // observacoes must be non-null here. The notes are shown only for an open plan with
        // non-empty notes.
        linearLayoutObs.setVisibility(openPlans.contains(plano) && !observacoes.equals("") ? View.VISIBLE : View.GONE);
        buttonInitPlan.setVisibility(openPlans.contains(plano) ? View.GONE : View.VISIBLE);
    }

    //informaçao tipo treino sobre ele
    private void getTrainingPlanInformationById(){

        //custom progress
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // The plan is a shared singleton, so the adapter and parseTrainPlan work on the same
        // instance.
        planoTreino = ListaPlanoTreino.getSingletonInstance();

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio",""));
        params.put("fk_idTipoPlanoTreino", fk_idTipoPlanoTreino);
        params.put("id_planoTreino", id_planoTreino);
        params.put("version", 6);

        SharedPreferences sharedPrefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // When no token is stored, the literal "accessToken" is sent. The server then refuses it,
        // which leads to the refresh path.
        RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

        // This load uses GET with query params. The plan start below posts a JSON body.
        RestClient.get("api.php?method=getTrainingPlanInformationById", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Stays "" if decoding fails. The JSON parses below then throw, which takes the
                // error path instead of reading a half-filled plan.
                String data = "";
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jObject = new JSONObject(data);
                    // A "status" field outside 200..299 means the request was refused. A new token
                    // is requested instead of reading the body. requestToReload = 1 tells the
                    // observer callback to repeat this load, not the plan start. The return leaves
                    // the progress dialog open, and customProgres is passed on to the token
                    // generation.
                    if (jObject.has("status")) {
                        if (jObject.getInt("status") < 200 ||
                                jObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                }catch (JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject jObject = new JSONObject(data);

                    // Only a value of 1 counts as success. Any other value shows the server's
                    // title and message when both are present, and a generic dialog otherwise.
                    if(Integer.valueOf(jObject.getInt("successGetTrainingPlanInformationById")) == 1){
                        //id_planoTreino
                        id_planoTreino = jObject.getInt("id_planoTreino");

                        //numEsquema
                        if(jObject.has("numEsquema")){
                            numEsquema = jObject.getString("numEsquema");
                        }

                        //parse exercises and create plan
                        if(!parseTrainPlan(data)){
                            // New Dialog
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog()
                            ;

                        }

                        // REGISTER THE RECEIVER AFTER HAVE THE PLAN ALREADY LOAD
                        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(receiver,
                                new IntentFilter("time_info"));

                        // The progress dialog is hidden 200 ms after the plan is shown, not at
                        // once.
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                customProgres.hideProgress();
                            }
                        }, 200);
                    } else {
                        if(jObject.has("title") && jObject.has("message")){
                            // New Dialog
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    jObject.getString("title"),
                                    jObject.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog()
                            ;
                        }else {
                            // New Dialog
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog()
                            ;
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // New Dialog
                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog()
                    ;
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // New Dialog
                new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog()
                ;
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Setting diffOriginal to null makes the duration be recomputed from the new time. On a parse
     * failure both fields keep their old values.
     */
    private void changeDateTime(String dateTime){
        try {
            currDateTime = simpleDateFormatDataBase.parse(dateTime);
            diffOriginal = null;
        } catch (ParseException e) {
            e.printStackTrace();
        }}



    /**
     * Opens the current plan letter on the server. On success it records the plan as open today
     * and switches the screen to its running state.
     */
    public void startTrainingPlanRequest(){
        //custom progress
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject params = new JSONObject();
        try {
            // Falls back to "0" when no member number is stored. The load request above sends ""
            // in that case.
            params.put("numSocio", prefs.getString("numSocio", "0"));
            params.put("id_planoTreino", id_planoTreino);
            // The plan letter is sent as a one-character string.
            params.put("plano", String.valueOf(plano));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is always sent, even if building the JSON failed part way. It then holds only
        // the fields put before the failure.
        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        SharedPreferences sharedPrefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        RestClient.currentToken = sharedPrefs.getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=startTrainningPlan", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String data = "";
                try {
                    data = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // This catch covers more than JSONException. It also catches the
                // NumberFormatException from parseInt and the ParseException from parsing
                // "data_registo". Any of them hides the progress dialog and shows the generic
                // error.
                try {
                    try {
                        JSONObject jObject = new JSONObject(data);
                        if (jObject.has("status")) {
                            if (jObject.getInt("status") < 200 ||
                                    jObject.getInt("status") > 299) {
                                mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                mAccessTokenUtilities.registerObserver(VirtualGymInitTrainningPlanFragment.this);
                                // 2 marks the plan start as the request to repeat after the new
                                // token arrives.
                                requestToReload = 2;
                                ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                                return;
                            }
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }

                    JSONObject jObject = new JSONObject(data);
                    // The success flag is read as a string and then parsed. A non-numeric value
                    // falls into the outer catch.
                    Integer success = Integer.parseInt(jObject.getString("successStartTrainningPlan"));
                    if(success == 1){
                        // The server's current time replaces the local reference before the plan
                        // is marked open, so the duration starts from server time.
                        changeDateTime(jObject.getString("currDateTime"));

                        // ADD PLAN TO ARRAY
                        openPlans.add(plano);
                        // ADD ID HISTORIC TO MAP
                        relOpenPlanIdHist.put(plano,jObject.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                        relOpenPlanDate.put(plano,simpleDateFormatDataBase.parse(jObject.getString("data_registo")));

                        // Order matters here. changePlan must run after the history id is stored
                        // so it picks up the new id. setLayout then shows the duration and
                        // finalize views for the now-open plan.
                        customProgres.hideProgress();
                        changePlan(plano);
                        setLayout();
                        setDuration(true);
                    }else{
                        customProgres.hideProgress();
                        //error while trying to start plan -> please try again
                        new LayoutUtilities.CustomDialog(mainActivity,
                                "",
                                mainActivity.getSafeString(R.string.error_starting_train_data_toast_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog()
                        ;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    // New Dialog
                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog()
                    ;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                customProgres.hideProgress();
                // New Dialog
                new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog()
                ;
            }
        });
    }

}
