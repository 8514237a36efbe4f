/*
 * Lets a user build or edit a training plan split into sub-plans lettered A to F, each an ordered
 * list of exercises of several kinds. onCreateView reads the arguments and lays out a new plan at
 * once; an edit, or a plan seeded from earlier data, first loads its rows from the server into
 * planDetails, keyed by letter. The letter in plano picks which list updatePlanList hands to a
 * fresh CustomAdapter, swipes change that letter, and sendData merges JSON changes into the lists.
 * save checks that the filled sub-plans run unbroken from A and posts everything as JSON; after a
 * token renewal, onTokenChange runs save again.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.DragShadowBuilder;
import android.view.View.OnClickListener;
import android.view.View.OnDragListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.village.R;
import com.belvidex.village.library.Alongamentos;
import com.belvidex.village.library.AulasGrupo;
import com.belvidex.village.library.CardioFitness;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.LayoutUtilities.CustomDialog;
import com.belvidex.village.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.Musculacao;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.SubPlanoTreino;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.TreinoFuncional;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.CustomGoBackClass;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a TokenObserver this fragment receives onTokenChange once a token renewal started by save
 * finishes; as a CustomGoBackClass its goBackOperation decides whether leaving needs a
 * confirmation first.
 */
public class VirtualGymCreateTrainningPlanFragment extends Fragment implements TokenObserver, CustomGoBackClass {

    // Data to get
    int numEsquema, fk_idPlanoTreino, fk_idObjectivo;

    /**
     * Circle indicators for sub-plans A to F: the one for the letter on screen shows the large
     * grey circle and the rest show the small one.
     */
    private ImageView imageViewEdit, imageViewAdd, imageViewPlanA, imageViewPlanB, imageViewPlanC, imageViewPlanD,  imageViewPlanE,  imageViewPlanF;
    private TextView textViewNumEsquema, textViewScheme, textViewObjective, textViewStart, textViewEnd, textViewObs, textViewPlan, textViewAdd;
    private RecyclerView recyclerView;
    private RelativeLayout relativeLayoutMain;
    private Button buttonApply;
    private CustomProgressDialog customProgres;
    private SharedPreferences prefs;
    private Subject mAccessTokenUtilities;
    MainActivity mainActivity;

    /**
     * Code of the request to repeat once a renewed token arrives. Only 3, meaning save, is used
     * here, and onTokenChange resets it to null after a successful renewal.
     */
    private Integer requestToReload = null;

    /**
     * Pattern that sendData uses both to parse and to re-format the start and end dates before
     * showing them.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Mirrors the apply button's enabled state. sendData switches it on, and goBackOperation reads
     * true as unsaved changes that need confirming before the screen closes.
     */
    boolean enable = false;
    /**
     * General plan fields. setLayout writes them to the screen only when they are non-empty, and
     * save sends start, end and obs exactly as they are held here.
     */
    String objective="", start="", end="", obs="", objectivo="";
    /**
     * edit selects the update endpoint and makes save send fk_idPlanoTreino. Either flag makes
     * onCreateView load exercises from the server before it builds the layout.
     */
    boolean edit=false, prevData=false;

    /**
     * Letter of the sub-plan on screen. It is the planDetails key for every list operation in the
     * fragment, so it has to stay one of the letters in planos.
     */
    private char plano = 'A';
    /**
     * Position of plano within planos. Only the swipe handlers move it, and they wrap it around at
     * both ends.
     */
    private int planoIndex = 0;
    /**
     * Sub-plan letters in order; save walks them in this order to check that every filled sub-plan
     * follows only filled ones.
     */
    ArrayList<String> planos = new ArrayList<>();
    /**
     * Exercises for each sub-plan letter. CustomAdapter copies a list but holds the same exercise
     * objects, so edits made to an exercise show in both places, while additions, removals and
     * reordering must be applied to both lists.
     */
    private HashMap<String, ArrayList<SubPlanoTreino> > planDetails = new HashMap<>();
    /**
     * Confirmation dialog built by goBackOperation. It lives in a field so that its own Yes and No
     * listeners can hide it when clicked.
     */
    LayoutUtilities.CustomDialog dialog;


    public VirtualGymCreateTrainningPlanFragment() { }

    /**
     * Binds every view field and resets the apply button. It reads mainActivity, so onCreateView
     * must assign that first, and every later method relies on these fields already being bound.
     */
    public void importarAssets(View v){
        customProgres = CustomProgressDialog.getInstance();
        // These preferences supply the numSocio value that getTrainingPlan and save send to the
        // server.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        textViewNumEsquema = (TextView) v.findViewById(R.id.textViewNumEsquema);
        textViewScheme  = (TextView) v.findViewById(R.id.textViewScheme);
        textViewObjective  = (TextView) v.findViewById(R.id.textViewObjective);
        textViewStart  = (TextView) v.findViewById(R.id.textViewStart);
        textViewEnd  = (TextView) v.findViewById(R.id.textViewEnd);
        textViewObs  = (TextView) v.findViewById(R.id.textViewObs);
        textViewPlan  = (TextView) v.findViewById(R.id.textViewPlan);
        textViewAdd  = (TextView) v.findViewById(R.id.textViewAdd);

        imageViewEdit  = (ImageView) v.findViewById(R.id.imageViewEdit);
        imageViewPlanA  = (ImageView) v.findViewById(R.id.imageViewPlanA);
        imageViewPlanB  = (ImageView) v.findViewById(R.id.imageViewPlanB);
        imageViewPlanC  = (ImageView) v.findViewById(R.id.imageViewPlanC);
        imageViewPlanD  = (ImageView) v.findViewById(R.id.imageViewPlanD);
        imageViewPlanE  = (ImageView) v.findViewById(R.id.imageViewPlanE);
        imageViewPlanF  = (ImageView) v.findViewById(R.id.imageViewPlanF);
        imageViewAdd  = (ImageView) v.findViewById(R.id.imageViewAdd);

        recyclerView  = (RecyclerView) v.findViewById(R.id.recyclerView);
        buttonApply  = (Button) v.findViewById(R.id.buttonApply);
        relativeLayoutMain  = (RelativeLayout) v.findViewById(R.id.relativeLayoutMain);

        // Starts disabled so that a freshly opened plan counts as having no unsaved changes; only
        // sendData enables it.
        setApplyButtonAsEnabled(false);
    }

    /**
     * Keeps the enable flag, the button background and the clickable state in step. Passing false
     * greys the button out and stops save being triggered from it.
     */
    public void setApplyButtonAsEnabled(Boolean bool){
        enable = bool;
        buttonApply.setBackgroundResource(bool ? R.drawable.custom_buttom_background : R.drawable.custom_buttom_background_deactive);
        buttonApply.setEnabled(bool);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout must contain every view id that importarAssets looks up.
        View v = inflater.inflate(R.layout.create_trainning_plan, container, false);
        // Cast once here and reused throughout for strings, fragment navigation, dialogs and
        // preferences.
        mainActivity = ((MainActivity) getActivity());

        importarAssets(v);

        // All arguments are optional. Without a bundle, numEsquema stays 0 and the plan is treated
        // as new.
        Bundle b = getArguments();
        if (b != null) {
            numEsquema = b.getInt("numEsquema");
            // Absent ids fall back to 0, which save sends as fk_idObjectivo unless sendData later
            // supplies a non-zero one.
            fk_idPlanoTreino = b.containsKey("id_planoTreino") ? b.getInt("id_planoTreino") : 0;
            fk_idObjectivo = b.containsKey("fk_idObjectivo") ? b.getInt("fk_idObjectivo") : 0;
            edit = b.containsKey("edit") && b.getBoolean("edit");
            prevData = b.containsKey("prevData") && b.getBoolean("prevData");

            // The scheme number fills both the heading format string and the plain scheme field.
            textViewNumEsquema.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), numEsquema));
            textViewScheme.setText(String.valueOf(numEsquema));
            objective = b.containsKey("objectivo") ? b.getString("objectivo") : "";
            start = b.containsKey("start") ? b.getString("start") : "";
            end = b.containsKey("end") ? b.getString("end") : "";
            obs = b.containsKey("obs") ? b.getString("obs") : "";
        }

        // The list is cleared before filling, so a re-created view does not end up with a second
        // set of letters.
        planos.clear();
        planos.add("A");
        planos.add("B");
        planos.add("C");
        planos.add("D");
        planos.add("E");
        planos.add("F");

        // A new plan has nothing to load, so the layout is built immediately; otherwise setLayout
        // waits until getTrainingPlan's response has filled planDetails.
        if(!edit && !prevData) {
            setLayout();
        }else{
            getTrainingPlan();
        }

        return v;
    }

    /**
     * Fetches the stored exercises for fk_idPlanoTreino and files each row under its own sub-plan
     * letter, then builds the layout. Error paths show a dialog and do not call setLayout, so the
     * screen stays without listeners.
     */
    private void getTrainingPlan(){
        // Every letter starts with an empty list, so rows can be added by key and letters with no
        // rows still show as empty sub-plans.
        planDetails = new HashMap<>();
        for(String plan : planos){
            planDetails.put(plan, new ArrayList<SubPlanoTreino>());
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.edit_train_plan_3),true);

        RequestParams params = new RequestParams();
        // The stored member number is sent, or "0" when none has been saved yet.
        params.put("numSocio", prefs.getString("numSocio", "0"));
        params.put("id_planoTreino", fk_idPlanoTreino);
        // Asks the server for the latest personal plan as well; its number then feeds the
        // lastPersonalPlan branch below.
        if(prevData){
            params.put("getLastPersonalPlan", 1);
        }

        // The access token is re-read from preferences before each request, so a token renewed in
        // the meantime is the one that gets used.
        RestClient.currentToken = mainActivity.getApplicationContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getTraininPlanMobileByID", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                customProgres.hideProgress();
                String resposta = "";
                try {
                    // The response body is decoded as UTF-8. If decoding fails, resposta stays
                    // empty and the JSON parse below reports the generic communication error.
                    resposta = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject JSONresposta = new JSONObject(resposta);
                    // A missing success key throws JSONException and lands in the generic
                    // communication dialog below.
                    Integer success = JSONresposta.getInt("successGetTrainingPlanMobile");
                    // API comunicated with sucess
                    if (success == 1)
                    {
                        JSONArray user = new JSONArray();
                        // Without a user array the loop does nothing, so every sub-plan stays
                        // empty.
                        if(JSONresposta.has("user"))
                            user = JSONresposta.getJSONArray("user");

                        for(int i1 = 0; i1 < user.length(); i1++){
                            JSONObject e = user.getJSONObject(i1);
                            // This local letter shadows the plano field, so each row is filed
                            // under the letter it came with rather than the letter on screen.
                            String plano = e.getString("plano");
                            SubPlanoTreino subPlanoTreino = null;

                            // typePlan chooses the exercise class: 1 functional, 2 cardio, 3
                            // weight training, 4 stretching. Any other value leaves subPlanoTreino
                            // null.
                            switch(Integer.parseInt(e.getString("typePlan"))){
                                case 1:
                                    subPlanoTreino = new TreinoFuncional(
                                            e.getString("plano").charAt(0),
                                            e.getString("nome"),
                                            e.getString("sequencia"),
                                            e.getString("series"),
                                            e.getString("carga"),
                                            e.getString("repeticoes"),
                                            e.getString("intervalo"),
                                            "",
                                            e.getString("especificacao"),
                                            e.getString("id"),
                                            0,
                                            e.getString("descricao"),
                                            e.getString("tempo"),
                                            e.getString("observacoes"),
                                            e.getString("regCarga"),
                                            e.getString("regRepeticoes")
                                    );
                                    break;
                                case 2:
                                    subPlanoTreino = new CardioFitness(
                                            e.getString("plano").charAt(0),
                                            e.getString("nome"),
                                            e.getString("sequencia"),
                                            e.getString("tempo"),
                                            e.getString("velocidade"),
                                            e.getString("inclinacaoNivel"),
                                            e.getString("FCT"),
                                            "",
                                            e.getString("especificacao"),
                                            e.getString("id"),
                                            e.getString("observacoes"),
                                            e.getString("regDistancia"),
                                            e.getString("regCalorias"),
                                            e.getString("regFC")
                                    );
                                    break;
                                case 3:
                                    subPlanoTreino = new Musculacao(
                                            e.getString("plano").charAt(0),
                                            e.getString("nome"),
                                            e.getString("sequencia"),
                                            e.getString("series"),
                                            e.getString("carga"),
                                            e.getString("repeticoes"),
                                            e.getString("intervalo"),
                                            "",
                                            e.getString("especificacao"),
                                            e.getString("id"),
                                            0,
                                            "",
                                            e.getString("id_along"),
                                            e.getString("numeroMaq"),
                                            e.getString("observacoes"),
                                            e.getString("regCarga"),
                                            e.getString("regCargaRM")
                                    );
                                    break;
                                case 4:
                                    subPlanoTreino = new Alongamentos(
                                            e.getString("plano").charAt(0),
                                            e.getString("nome"),
                                            e.getString("sequencia"),
                                            e.getString("series"),
                                            e.getString("tempo"),
                                            "",
                                            e.getString("especificacao"),
                                            e.getString("id"),
                                            0,
                                            e.getString("descricao"),
                                            e.getString("observacoes")
                                    );
                                    break;
                            }

                            // Rows of an unknown type, or whose letter is not one of A to F, are
                            // dropped here.
                            if(subPlanoTreino != null && planDetails.containsKey(plano)){
                                planDetails.get(plano).add(subPlanoTreino);
                            }
                        }

                        if(JSONresposta.has("lastPersonalPlan")){
                            // The new scheme is one past the last personal plan; for example, a
                            // lastPersonalPlan of 3 gives scheme 4.
                            numEsquema = JSONresposta.getInt("lastPersonalPlan") + 1;
                            textViewNumEsquema.setText(String.format(mainActivity.getSafeString(R.string.edit_train_plan_4), numEsquema));
                        }

                        // Listeners and the list are only wired once the data is in place, so
                        // setLayout shows the loaded exercises straight away.
                        setLayout();
                    }else{
                        // A success value other than 1 shows a no-data dialog and leaves the
                        // layout unbuilt.
                        new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.edit_train_plan_5))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }

                }
                catch (JSONException e) {
                    e.printStackTrace();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                customProgres.hideProgress();
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });

    }

    /**
     * Shows the general fields, wires the edit, add, swipe and apply actions, and binds the
     * current sub-plan's list. It runs once, after the arguments are read or after the server data
     * arrives.
     */
    private void setLayout(){

        // Set data here
        if(!objective.equals("")){
            // Black text replaces the placeholder styling once a real objective is known.
            textViewObjective.setTextColor(Color.BLACK);
            textViewObjective.setText(objective);
        }
        if(!start.equals("")){
            textViewStart.setText(start);
        }
        if(!end.equals("")){
            textViewEnd.setText(end);
        }
        if(!obs.equals("")){
            textViewObs.setText(obs);
        }

        // Opens the general-information editor preloaded with the current values. The same
        // listener serves both the edit icon and the whole header area.
        OnClickListener edit = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment editFragment = new VirtualGymEditGeneralInformationFragment();
                Bundle data = new Bundle();

                // Each string field is put in only when non-null, so the editor falls back to its
                // own defaults for missing ones.
                data.putInt("numEsquema", numEsquema);
                if(objective != null)
                    data.putString("objective", objective);
                if(start != null)
                    data.putString("start", start);
                if(end != null)
                    data.putString("end", end);
                if(obs != null)
                    data.putString("obs", obs);

                editFragment.setArguments(data);

                mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_general_info_train_plan_title), false, editFragment);

            }
        };
        imageViewEdit.setOnClickListener(edit);
        relativeLayoutMain.setOnClickListener(edit);

        // Set Layout Style
        textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.plano_format), this.plano));
        imageViewPlanA.setImageResource(R.drawable.grey_circle);
        imageViewPlanB.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanC.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanD.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanE.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanF.setImageResource(R.drawable.grey_circle_small);

        // Swipes over the exercise list step through the sub-plans. The index wraps around, so a
        // right swipe on A (index 0) goes to F (index 5) and a left swipe on F goes back to A.
        recyclerView.setOnTouchListener(new OnSwipeTouchListener(mainActivity) {
            public void onSwipeRight() {
                planoIndex--;
                if(planoIndex < 0){
                    planoIndex = planos.size() - 1;
                }
                // The circle for the new letter is looked up so changePlan can highlight it.
                char plan = planos.get(planoIndex).charAt(0);
                changePlan(plan, getCirclePlanView(plan));
            }
            public void onSwipeLeft() {
                planoIndex++;
                if(planoIndex > planos.size() - 1){
                    planoIndex = 0;
                }
                char plan = planos.get(planoIndex).charAt(0);
                changePlan(plan, getCirclePlanView(plan));
            }
        });

        // Open add exercise
        OnClickListener AddExercise = new OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment addExerciseFragment = new VirtualGymAddExerciseFragment();

                mainActivity.changeFragment(mainActivity.getSafeString(R.string.add_exercise_tp_title), false, addExerciseFragment);

            }
        };
        imageViewAdd.setOnClickListener(AddExercise);
        textViewAdd.setOnClickListener(AddExercise);

        // The bottom menu is reached through a static instance that may not exist yet, so the null
        // check avoids touching it before it is created.
        if(MainBottomMenuFragment.mainBottomMenuFragment != null) {
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        }

        // Apply runs save. While the button is disabled, clicks do not reach this listener.
        buttonApply.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        // Binds the list of the current letter, which is A on a freshly created fragment.
        updatePlanList();
    }

    /**
     * Maps a sub-plan letter to its circle indicator. Any letter outside A to F gives null.
     */
    private View getCirclePlanView(char letter){
        if(letter == 'A'){
            return imageViewPlanA;
        }else if(letter == 'B'){
            return imageViewPlanB;
        }else if(letter == 'C'){
            return imageViewPlanC;
        }else if(letter == 'D'){
            return imageViewPlanD;
        }else if(letter == 'E'){
            return imageViewPlanE;
        }else if (letter == 'F'){
            return imageViewPlanF;
        }
        return null;
    }

    /**
     * Switches the screen to another sub-plan: it updates the label and circles, then rebinds the
     * list. The shown callers only pass letters from planos, so v is never null here.
     */
    private void changePlan(char plan, View v){
        // Choosing the letter already shown is a no-op, which avoids a needless rebind; 'Z' is
        // also ignored.
        if(plan == this.plano || plan == 'Z')
            return;

        this.plano = plan;

        textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.plano_format), this.plano));

        // All circles are reset first so that only the chosen one ends up large.
        imageViewPlanA.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanB.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanC.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanD.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanE.setImageResource(R.drawable.grey_circle_small);
        imageViewPlanF.setImageResource(R.drawable.grey_circle_small);

        ((ImageView)v).setImageResource(R.drawable.grey_circle);

        // Rebinds the list so the adapter's positions match the new letter's exercises.
        updatePlanList();
    }

    /**
     * Merges a JSON message into the fragment's state. Each recognised key group is applied on its
     * own, in order, so one message can both set general fields and edit exercises. Positions
     * refer to the current sub-plan's sorted list.
     */
    public void sendData(String jsonObject){
        // Any incoming data counts as an unsaved change, even before it is parsed, so going back
        // will now ask for confirmation.
        setApplyButtonAsEnabled(true);

        try {
            JSONObject object = new JSONObject(jsonObject);

            // A zero or missing objective id keeps the current value rather than clearing it.
            if(object.has("fk_idObjectivo") && object.getInt("fk_idObjectivo") != 0){
                fk_idObjectivo = object.getInt("fk_idObjectivo");
            }

            if(object.has("objective")){
                objective = object.getString("objective");
                textViewObjective.setText(objective);
            }
            if(object.has("start")){
                start = object.getString("start");
                // The raw string is stored first; parsing and re-formatting with the same pattern
                // only normalises what is displayed. On a ParseException the field holds the new
                // text while the view keeps its old text.
                try {
                    Date startD = dateFormat.parse(start);
                    textViewStart.setText(dateFormat.format(startD));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(object.has("end")){
                end = object.getString("end");
                try {
                    Date endD = dateFormat.parse(end);
                    textViewEnd.setText(dateFormat.format(endD));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            if(object.has("obs")){
                obs = object.getString("obs");
                textViewObs.setText(obs);
            }

            // Append new exercises to the current plan
            if(object.has("exercises")){
                JSONArray exercisesArray = object.getJSONArray("exercises");
                // The current letter may have no list yet, so an empty one is created before
                // appending.
                if(!planDetails.containsKey(String.valueOf(plano)))
                    planDetails.put(String.valueOf(plano), new ArrayList<SubPlanoTreino>());

                // New exercises go after the highest existing sequence, not after the count. For
                // example, existing sequences 1, 2 and 5 with two new exercises give 6 and 7.
                Integer lastSequence = 0;
                ArrayList<SubPlanoTreino> arrayList = planDetails.get(String.valueOf(plano));
                for(SubPlanoTreino subPlanoTreino : arrayList){
                    if(Integer.parseInt(subPlanoTreino.getSequencia()) > lastSequence){
                        lastSequence = Integer.parseInt(subPlanoTreino.getSequencia());
                    }
                }

                for(int i = 0; i < exercisesArray.length(); i++) {
                    JSONObject exercise = exercisesArray.getJSONObject(i);

                    // The counter rises before the type check, so an exercise of an unknown type
                    // still uses up a sequence number.
                    lastSequence++;

                    // Same type codes as the server rows: 1 functional, 2 cardio, 3 weight
                    // training, 4 stretching. Fields that the picker does not supply are filled
                    // with empty strings.
                    switch(exercise.getInt("typePlan")){
                        case 1:
                            arrayList.add(new TreinoFuncional(
                                    plano,
                                    exercise.getString("nome"),
                                    lastSequence.toString(),
                                    exercise.getString("series"),
                                    exercise.getString("carga"),
                                    exercise.getString("repeticoes"),
                                    exercise.getString("intervalo"),
                                    "",
                                    exercise.getString("especificacao"),
                                    exercise.getString("id"),
                                    0,
                                    "", //desc not available
                                    exercise.getString("tempo"),
                                    exercise.getString("obs"),
                                    //reg not available
                                    "",
                                    ""
                            ));
                        break;
                        case 2:
                            arrayList.add(new CardioFitness(
                                    plano,
                                    exercise.getString("nome"),
                                    lastSequence.toString(),
                                    exercise.getString("tempo"),
                                    exercise.getString("velocidade"),
                                    exercise.getString("inclinacaoNivel"),
                                    exercise.getString("FCT"),
                                    "",
                                    exercise.getString("especificacao"),
                                    exercise.getString("id"),
                                    exercise.getString("obs"),
                                    //reg not available
                                    "",
                                    "",
                                    ""
                            ));
                        break;
                        case 3:
                            arrayList.add(new Musculacao(
                                    plano,
                                    exercise.getString("nome"),
                                    lastSequence.toString(),
                                    exercise.getString("series"),
                                    exercise.getString("carga"),
                                    exercise.getString("repeticoes"),
                                    exercise.getString("intervalo"),
                                    "",
                                    exercise.getString("especificacao"),
                                    exercise.getString("id"),
                                    0,
                                    exercise.getString("musculoAgonista"),
                                    exercise.getString("id_along"),
                                    exercise.getString("numeroMaq"),
                                    exercise.getString("obs"),
                                    //reg not available
                                    "",
                                    ""
                            ));
                        break;
                        case 4:
                            arrayList.add(new Alongamentos(
                                    plano,
                                    exercise.getString("nome"),
                                    lastSequence.toString(),
                                    exercise.getString("series"),
                                    exercise.getString("tempo"),
                                    "",
                                    exercise.getString("especificacao"),
                                    exercise.getString("id"),
                                    0,
                                    "",  // desc not available
                                    exercise.getString("obs")
                            ));
                        break;
                    }
                }
                // The list is rebound once, after all new exercises are added, and it is re-sorted
                // by sequence in the process.
                updatePlanList();
            }

            // Sets the note of one exercise. position indexes the current sub-plan's list in its
            // sorted order, which is the order the adapter displayed when the position was taken.
            if(object.has("obsExercise") && object.has("position")){
                ArrayList<SubPlanoTreino> arrayList = planDetails.get(String.valueOf(plano));
                SubPlanoTreino subPlanoTreino = arrayList.get(object.getInt("position"));
                subPlanoTreino.setObservacoes(object.getString("obsExercise"));
                updatePlanList();
            }

            // Updates one exercise's parameters. The keys match those that editParams puts in the
            // bundle, so what the editor sends back lines up with what it was given.
            if(object.has("position") && object.has("idGruposPlanoTreino")){
                ArrayList<SubPlanoTreino> arrayList = planDetails.get(String.valueOf(plano));
                SubPlanoTreino subPlanoTreino = arrayList.get(object.getInt("position"));
                int idGruposPlanoTreino = object.getInt("idGruposPlanoTreino");
                // The cast relies on the group id matching the exercise's class; onBindViewHolder
                // derives the id from that class, so they agree for positions taken from the
                // adapter.
                if(idGruposPlanoTreino == 1){
                    // Funcional
                    ((TreinoFuncional)subPlanoTreino).setSeries(object.getString("tfSeries"));
                    ((TreinoFuncional)subPlanoTreino).setCarga(object.getString("tfCarga"));
                    ((TreinoFuncional)subPlanoTreino).setTempo(object.getString("tfDuracao"));
                    ((TreinoFuncional)subPlanoTreino).setRepeticoes(object.getString("tfReps"));
                    ((TreinoFuncional)subPlanoTreino).setIntervalo(object.getString("tfIntervalo"));
                }else if(idGruposPlanoTreino == 2){
                    ((CardioFitness)subPlanoTreino).setTempo(object.getString("cardioTempo"));
                    ((CardioFitness)subPlanoTreino).setVelocidade(object.getString("cardioValocidade"));
                    ((CardioFitness)subPlanoTreino).setInclinacaiNivel(object.getString("cardioInclinacao"));
                    ((CardioFitness)subPlanoTreino).setFCT(object.getString("cardioFCT"));
                }else if (idGruposPlanoTreino == 3){
                    ((Musculacao)subPlanoTreino).setCarga(object.getString("muscCarga"));
                    ((Musculacao)subPlanoTreino).setSeries(object.getString("muscSeries"));
                    ((Musculacao)subPlanoTreino).setRepeticoes(object.getString("muscReps"));
                    ((Musculacao)subPlanoTreino).setIntervalo(object.getString("muscIntervalo"));
                }else if(idGruposPlanoTreino == 4){
                    ((Alongamentos)subPlanoTreino).setTempo(object.getString("alongTempo"));
                    ((Alongamentos)subPlanoTreino).setSeries(object.getString("alongSeries"));
                }

                // Rebinds so the row shows the new parameters.
                updatePlanList();
            }

        } catch (JSONException e) {
            // A JSON error stops the remaining steps but keeps any changes already applied,
            // including the enabled apply button.
            e.printStackTrace();
        }
    }

    /**
     * Holds the views of one exercise row, plus the last touch point inside it.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        ImageView imageViewExercise, imageViewOrder, imageViewDelete, imageViewEdit, imageViewEditOBS;
        TextView textViewExercise, textViewParam1, textViewParam2, textViewParam3, textViewParam4, textViewParam5, textViewDelete, textViewEditOBS ,textViewObs, textViewEdit;
        RelativeLayout relativeLayoutExpanded;
        /**
         * Read by the long-press handler to anchor the drag shadow under the finger. onTouch
         * writes them when it receives events for a view tagged with its holder.
         */
        public float lastTouchedX;
        public float lastTouchedY;

        public ViewHolder(View v) {
            super(v);
            vi = v;

            imageViewExercise = (ImageView)v.findViewById(R.id.imageViewExercise);
            imageViewOrder = (ImageView)v.findViewById(R.id.imageViewOrder);
            textViewExercise = (TextView)v.findViewById(R.id.textViewExercise);
            textViewParam1 = (TextView)v.findViewById(R.id.textViewParam1);
            textViewParam2 = (TextView)v.findViewById(R.id.textViewParam2);
            textViewParam3 = (TextView)v.findViewById(R.id.textViewParam3);
            textViewParam4 = (TextView)v.findViewById(R.id.textViewParam4);
            textViewParam5 = (TextView)v.findViewById(R.id.textViewParam5);
            textViewObs = (TextView)v.findViewById(R.id.textViewObs);
            imageViewDelete = (ImageView)v.findViewById(R.id.imageViewDelete);
            textViewDelete = (TextView)v.findViewById(R.id.textViewDelete);
            imageViewEditOBS = (ImageView)v.findViewById(R.id.imageViewEditOBS);
            textViewEditOBS = (TextView)v.findViewById(R.id.textViewEditOBS);
            imageViewEdit = (ImageView)v.findViewById(R.id.imageViewEdit);
            textViewEdit = (TextView) v.findViewById(R.id.textViewEdit);
            relativeLayoutExpanded = (RelativeLayout)v.findViewById(R.id.relativeLayoutExpanded);

        }
    }

    /**
     * Shows one sub-plan's exercises and handles row expansion, deletion, opening the editors, and
     * drag-to-reorder. It works on its own copy of the list, so changes to list membership or
     * order must be mirrored into planDetails.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> implements View.OnTouchListener {

        LinearLayoutManager linearLayoutManager;
        List<SubPlanoTreino> items;
        /**
         * pos and prevPosition record the row last entered during a drag; initialPositon records
         * where the dragged row started and is used on drop.
         */
        int pos, PositionOfDraggedItem, initialPositon, prevPosition;


        /**
         * The items are copied into a new list. The exercise objects are shared with planDetails,
         * but list changes are not.
         */
        public CustomAdapter(LinearLayoutManager layoutManager, List<SubPlanoTreino> arr) {
            this.linearLayoutManager = layoutManager;
            items = new ArrayList<>();
            items.addAll(arr);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.create_tp, viewGroup, false);

            // Return custom view holder
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // Listeners capture this item and the bind-time position, so they act on what was
            // shown when the row was bound.
            final SubPlanoTreino item = items.get(position);

            int icon = R.drawable.no_exercise;
            int idGruposPlanoTreino = 0;
            String imgURL = "";

            // The note marker appears only for a non-null, non-empty observation.
            if(item.getObservacoes() != null && !item.getObservacoes().equals("")){
                viewHolder.textViewObs.setVisibility(View.VISIBLE);
            }else{
                viewHolder.textViewObs.setVisibility(View.GONE);
            }

            // The collapsed state is stored on the exercise itself, so it survives rebinding and
            // view recycling.
            if(item.isColapsed()){
                viewHolder.relativeLayoutExpanded.setVisibility(View.GONE);
            }else{
                viewHolder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
            }

            final ViewHolder holder = viewHolder;
            viewHolder.vi.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the stored state and applies it to this row directly, without a
                    // rebind.
                    item.setColapsed(!item.isColapsed());

                    if(item.isColapsed()){
                        holder.relativeLayoutExpanded.setVisibility(View.GONE);
                    }else{
                        holder.relativeLayoutExpanded.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Removes the exercise from the adapter copy and from the current sub-plan's list,
            // then redraws. The remaining exercises keep their sequence numbers as they are.
            OnClickListener deleteOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    items.remove(item);
                    planDetails.get(String.valueOf(plano)).remove(item);
                    notifyDataSetChanged();
                }
            };
            viewHolder.imageViewDelete.setOnClickListener(deleteOnClickListener);
            viewHolder.textViewDelete.setOnClickListener(deleteOnClickListener);

            viewHolder.textViewExercise.setText(item.getNome());

            // The exercise kind is found by simple class name, compared ignoring case. This sets
            // the group id that editParams and sendData rely on: 1 functional, 2 cardio, 3 weight
            // training, 4 stretching.
            String classtp = item.getClass().getSimpleName();
            String idExercicio = item.getIdExercicio();
            if(classtp.equalsIgnoreCase("TreinoFuncional")){
                idGruposPlanoTreino = 1;
                // The image path joins the group's folder with the exercise id and a .png suffix;
                // icon is the fallback shown while loading or on error.
                imgURL = "https://cdn.fitclub-media.example/media/images/Club/exercises/treinoFuncional/" + idExercicio + ".png";
                icon = R.drawable.no_funcional;
                TreinoFuncional treinoFuncional = (TreinoFuncional) item;
                // Functional exercises use all five parameters: series, repetitions, load,
                // interval and duration.
                viewHolder.textViewParam1.setVisibility(View.VISIBLE);
                viewHolder.textViewParam2.setVisibility(View.VISIBLE);
                viewHolder.textViewParam3.setVisibility(View.VISIBLE);
                viewHolder.textViewParam4.setVisibility(View.VISIBLE);
                viewHolder.textViewParam5.setVisibility(View.VISIBLE);
                viewHolder.textViewParam1.setText(treinoFuncional.getSeries());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam1, R.drawable.series, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam2.setText(treinoFuncional.getRepeticoes());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam2, R.drawable.reps, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam3.setText(treinoFuncional.getCarga());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam3, R.drawable.peso, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam4.setText(treinoFuncional.getIntervalo());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam4, R.drawable.tempo, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam5.setText(treinoFuncional.getTempo());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam5, R.drawable.tempo, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
            }else if(classtp.equalsIgnoreCase("Musculacao")){
                idGruposPlanoTreino = 3;
                imgURL = "https://cdn.fitclub-media.example/media/images/Club/exercises/musculacao/" + idExercicio + ".png";
                icon = R.drawable.no_musculacao;
                Musculacao musculacao = (Musculacao) item;
                viewHolder.textViewParam1.setVisibility(View.VISIBLE);
                viewHolder.textViewParam2.setVisibility(View.VISIBLE);
                viewHolder.textViewParam3.setVisibility(View.VISIBLE);
                viewHolder.textViewParam4.setVisibility(View.VISIBLE);
                // Weight training uses four parameters and hides the fifth.
                viewHolder.textViewParam5.setVisibility(View.GONE);
                viewHolder.textViewParam1.setText(musculacao.getSeries());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam1, R.drawable.series, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam2.setText(musculacao.getRepeticoes());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam2, R.drawable.reps, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam3.setText(musculacao.getCarga());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam3, R.drawable.peso, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam4.setText(musculacao.getIntervalo());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam4, R.drawable.duracao, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
            }else if(classtp.equalsIgnoreCase("Alongamentos")){
                idGruposPlanoTreino = 4;
                imgURL = "https://cdn.fitclub-media.example/media/images/Club/exercises/alongamentos/" + idExercicio + ".png";
                icon = R.drawable.no_alongamento;
                Alongamentos alongamentos = (Alongamentos) item;
                viewHolder.textViewParam1.setVisibility(View.VISIBLE);
                viewHolder.textViewParam2.setVisibility(View.VISIBLE);
                // Stretching shows only series and time.
                viewHolder.textViewParam3.setVisibility(View.GONE);
                viewHolder.textViewParam4.setVisibility(View.GONE);
                viewHolder.textViewParam5.setVisibility(View.GONE);
                viewHolder.textViewParam1.setText(alongamentos.getSeries());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam1, R.drawable.series, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam2.setText(alongamentos.getTempo());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam2, R.drawable.tempo, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
            }else if(classtp.equalsIgnoreCase("CardioFitness")){
                idGruposPlanoTreino = 2;
                imgURL = "https://cdn.fitclub-media.example/media/images/Club/exercises/cardioFitness/" + idExercicio + ".png";
                icon = R.drawable.no_cardio;
                CardioFitness cardioFitness = (CardioFitness) item;
                // Cardio shows speed, time, incline or level, and the FCT value, and hides the
                // fifth field.
                viewHolder.textViewParam1.setVisibility(View.VISIBLE);
                viewHolder.textViewParam2.setVisibility(View.VISIBLE);
                viewHolder.textViewParam3.setVisibility(View.VISIBLE);
                viewHolder.textViewParam4.setVisibility(View.VISIBLE);
                viewHolder.textViewParam5.setVisibility(View.GONE);
                viewHolder.textViewParam1.setText(cardioFitness.getVelocidade());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam1, R.drawable.velocidade, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam2.setText(cardioFitness.getTempo());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam2, R.drawable.tempo, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam3.setText(cardioFitness.getInclinacaoNivel());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam3, R.drawable.inclinacao, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
                viewHolder.textViewParam4.setText(cardioFitness.getFCT());
                LayoutUtilities.setLeftDrawable(mainActivity.getApplicationContext(), viewHolder.textViewParam4, R.drawable.bpm, LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 10));
            }

            // Other classes keep group id 0, an empty image path and the generic icon, and leave
            // the parameter views as they were.
            final int finalIdGruposPlanoTreino = idGruposPlanoTreino;
            // Opens the parameter editor with the exercise's current values, using key names that
            // sendData reads back together with position and idGruposPlanoTreino.
            OnClickListener editParams = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment editExercisesParams = new VirtualGymEditExercisesParams();
                    Bundle data = new Bundle();
                    //fill data
                    if(finalIdGruposPlanoTreino == 1){
                        //funcional
                        TreinoFuncional treinoFuncional = (TreinoFuncional)item;
                        data.putString("tfSeries", treinoFuncional.getSeries());
                        data.putString("tfCarga", treinoFuncional.getCarga());
                        data.putString("tfDuracao", treinoFuncional.getTempo());
                        data.putString("tfReps", treinoFuncional.getRepeticoes());
                        data.putString("tfIntervalo", treinoFuncional.getIntervalo());

                    }else if(finalIdGruposPlanoTreino == 2){
                        // Cardio
                        CardioFitness cardioFitness = (CardioFitness)item;
                        data.putString("cardioTempo", cardioFitness.getTempo());
                        data.putString("cardioValocidade", cardioFitness.getVelocidade());
                        data.putString("cardioInclinacao", cardioFitness.getInclinacaoNivel());
                        data.putString("cardioFCT", cardioFitness.getFCT());
                    }else if(finalIdGruposPlanoTreino == 3){
                        // Musculacao
                        Musculacao musculacao = (Musculacao)item;
                        data.putString("muscCarga", musculacao.getCarga());
                        data.putString("muscSeries", musculacao.getSeries());
                        data.putString("muscReps", musculacao.getRepeticoes());
                        data.putString("muscIntervalo", musculacao.getIntervalo());
                    }else if(finalIdGruposPlanoTreino == 4){
                        // Alongamentos
                        Alongamentos alongamentos = (Alongamentos)item;
                        data.putString("alongTempo", alongamentos.getTempo());
                        data.putString("alongSeries", alongamentos.getSeries());
                    }
                    data.putString("exercise", item.getNome());
                    // The bind-time position lets sendData find the same exercise again in the
                    // current sub-plan's list.
                    data.putInt("position", position);
                    data.putInt("idGruposPlanoTreino", finalIdGruposPlanoTreino);
                    editExercisesParams.setArguments(data);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_exercises_params_label), false, editExercisesParams);
                }
            };
            viewHolder.imageViewEdit.setOnClickListener(editParams);
            viewHolder.textViewEdit.setOnClickListener(editParams);


            // Opens the note editor; its result returns through sendData under the obsExercise and
            // position keys.
            OnClickListener editObs = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment editExercisesObs = new VirtualGymEditExercisesObsFragment();
                    Bundle data = new Bundle();
                    //fill data
                    data.putString("exercise", item.getNome());
                    data.putString("obs", item.getObservacoes());
                    data.putInt("position", position);
                    editExercisesObs.setArguments(data);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.add_exercise_8), false, editExercisesObs);
                }
            };
            viewHolder.imageViewEditOBS.setOnClickListener(editObs);
            viewHolder.textViewEditOBS.setOnClickListener(editObs);

            // The two memory policies combine, so the picture is neither read from nor stored in
            // Picasso's memory cache and is requested again on every bind.
            Picasso.get().load(imgURL).error(icon).placeholder(icon).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(viewHolder.imageViewExercise);

            // A long press on the order handle starts a drag of the whole row and records where it
            // began, so the drop handler knows which exercise to move.
            viewHolder.imageViewOrder.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    initialPositon = position;
                    PositionOfDraggedItem = position;

                    // Get point where user touch the view
                    final int x = (int)(holder.lastTouchedX + .5f);
                    // Both coordinates are rounded to the nearest pixel; for example, 12.6 becomes
                    // 13 and 12.4 becomes 12.
                    final int y = (int)(holder.lastTouchedY + .5f);

                    // The shadow is drawn from the row, with its touch point moved to where the
                    // finger last was rather than the default centre.
                    DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(holder.vi){
                        @Override
                        public void onProvideShadowMetrics(Point size, Point touch){
                            super.onProvideShadowMetrics(size, touch);

                            touch.x = x;
                            touch.y = y;
                        }

                        @Override
                        public void onDrawShadow(Canvas canvas) {
                            super.onDrawShadow(canvas);
                        }

                    };

                    // The row view is passed as local state, and returning true consumes the long
                    // press.
                    holder.vi.startDrag(null, shadowBuilder, holder.vi, 0);
                    return true;
                }
            });

            // Every row listens for drag events, so any row can be a drop target.
            viewHolder.vi.setOnDragListener(new OnDragListener() {

                @Override
                public boolean onDrag(View v, DragEvent event) {
                    int action = event.getAction();

                    // The list is found from the root view each time, so the handler does not hold
                    // a reference to it.
                    RecyclerView mRecyclerView = (RecyclerView) v.getRootView().findViewById(R.id.recyclerView);
                    switch (action) {

                        // Returning true here, as the method does for every action, is what lets
                        // the row keep receiving the later drag events.
                        case DragEvent.ACTION_DRAG_STARTED:

                            break;
                        case DragEvent.ACTION_DRAG_ENTERED:
                            //SEND FEEDBACK to the user
                            prevPosition = mRecyclerView.getChildLayoutPosition(v);
                            // A top border marks the row that the dragged exercise would land
                            // above.
                            v.setBackgroundResource(R.drawable.line_top_grey);
                            pos = mRecyclerView.getChildLayoutPosition(v);

                            break;
                        case DragEvent.ACTION_DRAG_EXITED:


                            //CLEAR THE FEEDBACK
                            v.setBackgroundResource(R.color.background_tp_1);
                            break;


                        // The dragged exercise takes the target row's sequence number, and
                        // changePosition shifts the exercises in between.
                        case DragEvent.ACTION_DROP:
                            Integer newSequence = Integer.parseInt(items.get(mRecyclerView.getChildLayoutPosition(v)).getSequencia());
                            changePosition(items.get(initialPositon), newSequence);

                            v.setBackgroundResource(R.color.background_tp_1);
                            break;

                        case DragEvent.ACTION_DRAG_ENDED:
                            break;
                        // Dragging within 10 px of a row's top or bottom edge scrolls the list two
                        // positions in that direction. Errors from scrolling are ignored so the
                        // drag goes on.
                        case DragEvent.ACTION_DRAG_LOCATION:

                            try {

                                if (event.getY() <= 10) {
                                    mRecyclerView.smoothScrollToPosition(mRecyclerView.getChildLayoutPosition(v) - 2);
                                }

                                if (event.getY() >= v.getMeasuredHeight() - 10) {

                                    mRecyclerView.smoothScrollToPosition(mRecyclerView.getChildLayoutPosition(v) + 2);

                                }
                            } catch (Exception e) {
                            }
                            break;
                        default:
                            break;
                    }
                    return true;
                }

            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * Stores the touch point on the holder tagged to the view. Returning false lets the event
         * carry on to the other handlers.
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ViewHolder holder = (ViewHolder)v.getTag();
            holder.lastTouchedX = event.getX();
            holder.lastTouchedY = event.getY();
            return false;
        }


        /**
         * Moves an exercise to a new sequence number and shifts those in between by one, so the
         * numbers stay distinct. Only items is walked, which holds the same exercise objects as
         * the planDetails list. An equal sequence leaves every other exercise unchanged.
         */
        public void changePosition(SubPlanoTreino item, Integer newSequence){

            Integer oldSequence = Integer.parseInt(item.getSequencia());

            // Moving down: with sequences 1 to 5, moving sequence 2 to 4 turns 3 and 4 into 2 and
            // 3, and the moved exercise becomes 4.
            if(newSequence > oldSequence){
                for (SubPlanoTreino subPlanoTreino : items) {
                    Integer sequence = Integer.parseInt(subPlanoTreino.getSequencia());
                    if(sequence > oldSequence && sequence <= newSequence){
                        subPlanoTreino.setSequencia("" + (sequence - 1));
                    }
                }
            }

            // Moving up: with sequences 1 to 5, moving sequence 4 to 2 turns 2 and 3 into 3 and 4,
            // and the moved exercise becomes 2.
            if(newSequence < oldSequence){
                for (SubPlanoTreino subPlanoTreino : items) {
                    Integer sequence = Integer.parseInt(subPlanoTreino.getSequencia());
                    if(sequence < oldSequence && sequence >= newSequence){
                        subPlanoTreino.setSequencia("" + (sequence + 1));
                    }
                }
            }

            // Change current sequence
            item.setSequencia("" + newSequence);

            // Re-sorts the adapter copy and the current plan's list by the SubPlanoTreino natural
            // order, so list positions match the new sequences before the rebind.
            Collections.sort(items);
            Collections.sort(planDetails.get(String.valueOf(plano)));
            notifyDataSetChanged();
        }

    }

    /**
     * Rebinds the list for the current letter. It creates the letter's list if needed, sorts it in
     * place and hands it to a new adapter and layout manager. Every change to list membership or
     * order outside the adapter ends with this call.
     */
    private void updatePlanList(){
        if(!planDetails.containsKey(String.valueOf(plano)))
            planDetails.put(String.valueOf(plano), new ArrayList<SubPlanoTreino>());

        ArrayList<SubPlanoTreino> arrayList = planDetails.get(String.valueOf(plano));
        // Sorting planDetails' own list keeps its positions in step with the adapter copy, which
        // position-based edits in sendData rely on.
        Collections.sort(arrayList);

        // The plan label is dimmed while the current sub-plan has no exercises.
        if(arrayList.size() == 0){
            textViewPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.plan_color_disable, null));
        }else {
            textViewPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.plan_color, null));
        }

        // A new layout manager is created every time because the adapter is replaced wholesale.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        CustomAdapter mAdapter = new CustomAdapter(mLayoutManager, arrayList);

        recyclerView.setAdapter(mAdapter);
        recyclerView.setLayoutManager(mLayoutManager);
    }


    // Save Trainning Plan
    private void save(){
        // The progress dialog opens here and is hidden on every early return and in each response
        // callback.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.edit_train_plan_8),true);
        Integer totalPlans = 0;

        // Counts the sub-plans that have exercises; the total is sent as frequencia.
        for(ArrayList<SubPlanoTreino> plan : planDetails.values()){
            if( plan.size() > 0){
                totalPlans++;
            }
        }

        Iterator<String> stringIterator = planDetails.keySet().iterator();

        // Starts from a resource message to which the later letters are appended for the
        // validation dialog.
        String errorMessage = mainActivity.getSafeString(R.string.edit_train_plan_25);
        // null before the first plan, then whether the previous plan had exercises
        Boolean lastHadExercises = null;
        String invalidPlan = "";
        // Finds the first filled sub-plan that follows an empty one. For example, with A and B
        // filled, C empty and D filled, the message gains ", B" and ", C", and the loop stops with
        // invalidPlan "D". Once a sub-plan is empty, lastHadExercises stays false for the rest of
        // the loop.
        for (String plan : planos) {
            ArrayList<SubPlanoTreino> arrayList = planDetails.get(plan);

            int totalExercises = arrayList != null ? arrayList.size() : 0;

            if (lastHadExercises == null) {
                lastHadExercises = totalExercises > 0;
            } else if (!lastHadExercises) {
                if (totalExercises > 0) {
                    // A plan with exercises after an empty one
                    invalidPlan = plan;
                    break;
                }
                errorMessage += ", " + plan;
            } else {
                errorMessage += ", " + plan;
                lastHadExercises = totalExercises > 0;
            }
        }

        // A gap in the sequence of filled sub-plans blocks saving; the dialog names the offending
        // letter first, then the built message.
        if(!invalidPlan.equals("")){
            errorMessage = mainActivity.getSafeString(R.string.edit_train_plan_26) + invalidPlan + ", " + errorMessage + ".";
            CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.edit_train_plan_28), errorMessage)
                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
            dialog.showDialog();
            customProgres.hideProgress();
            return;
        }else if(planDetails.get(planos.get(0)).size() == 0){
            CustomDialog dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.edit_train_plan_28), mainActivity.getSafeString(R.string.edit_train_plan_27))
                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
            dialog.showDialog();
            customProgres.hideProgress();
            return;
        }

        // Convert to JSON
        JSONObject jsonObject = new JSONObject();
        // Plan-level fields. Method, application mode and muscular work type are always sent as 1,
        // and height and weight as empty strings.
        JSONObject planInfo = new JSONObject();
        JSONArray cardioExercises = new JSONArray();
        JSONArray muscularBodybuildingExercises = new JSONArray();
        JSONArray stretchingExercises = new JSONArray();
        JSONArray functionalTrainingExercises = new JSONArray();
        JSONArray groupClassesExercises = new JSONArray();

        try {
            planInfo.put("altura", "");
            planInfo.put("fim", end);
            planInfo.put("fk_idMetodoTreino", 1);
            planInfo.put("fk_idModoAplicacao", 1);
            planInfo.put("fk_idObjectivo", fk_idObjectivo);
            // Only an edit names the existing plan; a create leaves the id to the server.
            if(edit){
                planInfo.put("fk_idPlanoTreino", fk_idPlanoTreino);
            }
            planInfo.put("fk_idTipoTrabalhoMuscular", 1);
            planInfo.put("fk_numSocio", prefs.getString("numSocio",""));
            planInfo.put("frequencia", totalPlans);
            planInfo.put("inicio", start);
            planInfo.put("numEsquema", numEsquema);
            // Single and double quotes in free text are escaped with a backslash before being put
            // into the JSON; the same is done for the exercise text fields below.
            planInfo.put("observacoes", obs.replace("'", "\\'").replace("\"", "\\\""));
            planInfo.put("peso", "");
            planInfo.put("intensidade", 0);
            planInfo.put("isMobile", 1); //1 if from mobile
            jsonObject.put("planInfo", planInfo);

            // HashMap order is arbitrary, but each exercise carries its own plano letter and
            // sequencia, so the order of the arrays does not matter.
            for(String key : planDetails.keySet()){
                List<SubPlanoTreino> list = planDetails.get(key);
                for(SubPlanoTreino subPlanoTreino : list){

                    // Exercises are grouped into arrays by simple class name; group classes send
                    // only their activity id, note and sequence.
                    String classtp = subPlanoTreino.getClass().getSimpleName();
                    if(classtp.equalsIgnoreCase("Musculacao")){
                        JSONObject exercice = new JSONObject();
                        exercice.put("id", subPlanoTreino.getIdExercicio());
                        exercice.put("nomeExercicio", ((Musculacao)subPlanoTreino).getNome());
                        exercice.put("plano", key);
                        exercice.put("carga", (((Musculacao)subPlanoTreino).getCarga()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("series", (((Musculacao)subPlanoTreino).getSeries()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("repeticoes", (((Musculacao)subPlanoTreino).getRepeticoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("intervalo", (((Musculacao)subPlanoTreino).getIntervalo()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("alongamento", (((Musculacao)subPlanoTreino).getMusculoAgonista()));
                        exercice.put("observacoes", (((Musculacao)subPlanoTreino).getObservacoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("sequencia", ((Musculacao)subPlanoTreino).getSequencia());

                        muscularBodybuildingExercises.put(exercice);
                    }else if(classtp.equalsIgnoreCase("TreinoFuncional")){
                        JSONObject exercice = new JSONObject();
                        exercice.put("id", subPlanoTreino.getIdExercicio());
                        exercice.put("nomeExercicio", ((TreinoFuncional)subPlanoTreino).getNome());
                        exercice.put("plano", key);
                        exercice.put("carga", (((TreinoFuncional)subPlanoTreino).getCarga()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("series", (((TreinoFuncional)subPlanoTreino).getSeries()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("repeticoes", (((TreinoFuncional)subPlanoTreino).getRepeticoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("intervalo", (((TreinoFuncional)subPlanoTreino).getIntervalo()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("tempo", ((TreinoFuncional)subPlanoTreino).getTempo());
                        exercice.put("observacoes", (((TreinoFuncional)subPlanoTreino).getObservacoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("sequencia", ((TreinoFuncional)subPlanoTreino).getSequencia());

                        functionalTrainingExercises.put(exercice);
                    }else if(classtp.equalsIgnoreCase("CardioFitness")){
                        JSONObject exercice = new JSONObject();
                        exercice.put("id", subPlanoTreino.getIdExercicio());
                        exercice.put("nomeExercicio", ((CardioFitness)subPlanoTreino).getNome());
                        exercice.put("plano", key);
                        exercice.put("tempo", (((CardioFitness)subPlanoTreino).getTempo()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("velocidade", (((CardioFitness)subPlanoTreino).getVelocidade()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("inclinacaoNivel", (((CardioFitness)subPlanoTreino).getInclinacaoNivel()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("FCT", (((CardioFitness)subPlanoTreino).getFCT()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("observacoes", (((CardioFitness)subPlanoTreino).getObservacoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("sequencia", ((CardioFitness)subPlanoTreino).getSequencia());

                        cardioExercises.put(exercice);
                    }else if(classtp.equalsIgnoreCase("Alongamentos")){
                        JSONObject exercice = new JSONObject();
                        exercice.put("id", subPlanoTreino.getIdExercicio());
                        exercice.put("nomeExercicio", ((Alongamentos)subPlanoTreino).getNome());
                        exercice.put("plano", key);
                        exercice.put("tempo", (((Alongamentos)subPlanoTreino).getTempo()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("series", (((Alongamentos)subPlanoTreino).getSeries()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("observacoes", (((Alongamentos)subPlanoTreino).getObservacoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("sequencia", ((Alongamentos)subPlanoTreino).getSequencia());

                        stretchingExercises.put(exercice);
                    }else if(classtp.equalsIgnoreCase("AulasGrupo")){
                        JSONObject exercice = new JSONObject();
                        exercice.put("idFuncionarioAtividadesGrupo", ((AulasGrupo)subPlanoTreino).getIdExercicio());
                        exercice.put("observacoes", (((AulasGrupo)subPlanoTreino).getObservacoes()).replace("'", "\\'").replace("\"", "\\\""));
                        exercice.put("sequencia", ((AulasGrupo)subPlanoTreino).getSequencia());

                        groupClassesExercises.put(exercice);
                    }
                }
            }

            // All five arrays are always sent, empty or not.
            jsonObject.put("functionalTrainingExercises", functionalTrainingExercises);
            jsonObject.put("cardioExercises", cardioExercises);
            jsonObject.put("bodyBuildingExercises", muscularBodybuildingExercises);
            jsonObject.put("stretchingExercises", stretchingExercises);
            jsonObject.put("groupClasses", groupClassesExercises);

        } catch (JSONException e) {
            // A JSON error is only printed, and the request still goes out with whatever had been
            // built.
            e.printStackTrace();
        }

        // The JSON body is sent as UTF-8.
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        // edit decides whether the server updates the existing plan or creates a new one.
        String url = edit ? "api.php?method=updateTrainingPlanAndExercisesByClient" : "api.php?method=createTrainingPlanByClient";

        RestClient.currentToken = mainActivity.getApplicationContext().getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // The response handlers below hide the progress dialog themselves, since save returns as
        // soon as the request is queued.
        RestClient.postJson(mainActivity.getApplicationContext(), Constants.BASE_URL, url, entity, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes)
            {
                customProgres.hideProgress();
                String resposta="";
                try
                {
                    resposta = new String(bytes, "UTF-8");
                }
                catch (UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }

                // A status outside 2xx means the access token must be renewed
                try{
                    JSONObject JSONresposta = new JSONObject(resposta);

                    // The observer is registered and requestToReload set before the renewal
                    // starts, so onTokenChange knows to call save again; returning skips the
                    // normal result handling.
                    if(JSONresposta.has("status") && (JSONresposta.getInt("status") < 200 || JSONresposta.getInt("status") > 299)){
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymCreateTrainningPlanFragment.this);
                        // 3: save the training plan again
                        requestToReload = 3;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity.getApplicationContext(), customProgres);
                        return;
                    }
                }catch(JSONException e){
                    e.printStackTrace();
                }

                try {
                    JSONObject JSONresposta2 = new JSONObject(resposta);
                    // The success key differs between update and create, and its value is read as
                    // a string and parsed.
                    Integer success = edit ? Integer.parseInt(JSONresposta2.getString("successUpdateTrainingPlanAndExercises")) : Integer.parseInt(JSONresposta2.getString("successCreateTrainingPlan"));

                    String title = null, message = null;
                    // A title or message from the server overrides the built-in texts; otherwise
                    // the defaults depend on edit and on the outcome.
                    if(JSONresposta2.has("title")){
                        title = JSONresposta2.getString("title");
                    }
                    if(JSONresposta2.has("message")){
                        message = JSONresposta2.getString("message");
                    }

                    if(JSONresposta2.has("fk_idPlanoTreino")){
                        // Keeps the plan id returned by the server.
                        fk_idPlanoTreino = JSONresposta2.getInt("fk_idPlanoTreino");
                    }

                    if(title == null){
                        if(edit){
                            title = mainActivity.getSafeString(R.string.edit_train_plan_29);
                        }else{
                            title = mainActivity.getSafeString(R.string.edit_train_plan_30);
                        }
                    }

                    // API comunicated with sucess
                    if (success == 1)
                    {
                        if(message == null){
                            if(edit){
                                message = mainActivity.getSafeString(R.string.edit_train_plan_31);
                            }else{
                                message = mainActivity.getSafeString(R.string.edit_train_plan_32);
                            }
                        }
                        new CustomDialog(mainActivity, title, message)
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        // Update the last open plan
                        if(JSONresposta2.has("planData")){
                            JSONObject planData = JSONresposta2.getJSONObject("planData");
                            // Rebuilds the plan summary from the returned planData but takes the
                            // objective text from this fragment, and marks the plan with false.
                            TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(
                                    planData.getInt("id_planoTreino"),
                                    planData.getInt("fk_idTipoPlanoTreino"),
                                    "",
                                    planData.getInt("numEsquema"),
                                    objective,
                                    planData.getInt("idObjetivo"),
                                    planData.getString("inicio"),
                                    planData.getString("fim"),
                                    planData.getInt("frequencia"),
                                    planData.getInt("peso"),
                                    planData.getInt("altura"),
                                    planData.getString("metodoTreino"),
                                    planData.getString("modoAplicacao"),
                                    planData.getString("tipoTrabalhoMuscular"),
                                    planData.getString("intensidade"),
                                    planData.getString("observacoes"),
                                    false
                            );
                            trainingPlanInfo.descricaoTipoPlano = planData.getString("descricaoTipoPlano");
                            // Stored as the last opened plan so that other screens can read it.
                            LoginUtilities.lastOpenPlan = trainingPlanInfo;
                        }

                        // Closes every open fragment and reloads the training plan section.
                        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
                    }else{
                        if(message == null){
                            if(edit){
                                message = mainActivity.getSafeString(R.string.edit_train_plan_33);
                            }else{
                                message = mainActivity.getSafeString(R.string.edit_train_plan_34);
                            }
                        }
                        new CustomDialog(mainActivity, title, message)
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }
                catch (Exception e) {
                    // Any exception here, including a missing key or a bad number, ends in the
                    // generic communication dialog.
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable)
            {
                customProgres.hideProgress();

                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Asks for confirmation before leaving when there are unsaved changes, meaning the apply
     * button is enabled; otherwise it closes at once.
     */
    @Override
    public void goBackOperation() {
        if(enable) {
            // Labels, backgrounds and listeners are matched by index: index 0 is yes and index 1
            // is no.
            ArrayList<String> strings = new ArrayList<String>();
            strings.add(mainActivity.getSafeString(R.string.yes));
            strings.add(mainActivity.getSafeString(R.string.no));

            ArrayList<Integer> colors = new ArrayList<Integer>();
            colors.add(R.drawable.solid_button_background_black);
            colors.add(R.drawable.solid_button_background_red);

            ArrayList<OnClickListener> clickListeners = new ArrayList<OnClickListener>();

            // Yes!
            clickListeners.add(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The screen is closed first and the dialog hidden afterwards; the dialog
                    // field is set by the time either listener can run.
                    mainActivity.closeCurrentFragment(null, null);
                    if(dialog != null){
                        dialog.hideDialog();
                    }

                }
            });

            // No
            clickListeners.add(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(dialog != null){
                        dialog.hideDialog();
                    }
                    // Do nothing
                }
            });

            // Kept in the field so that the listeners above can hide it.
            dialog = new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.sair_sem_guardar),
                    mainActivity.getSafeString(R.string.sair_sem_guardar_label),
                    strings, colors, clickListeners);
            dialog.showDialog();

        }else{
            // Nothing to lose, so the fragment closes without asking.
            mainActivity.closeCurrentFragment(null, null);
        }
    }

    /**
     * Called after a token renewal: 1 means a new token is ready and the pending request runs
     * again; any other value signs the user out.
     */
    @Override
    public void onTokenChange(Integer value) {
        // Ready to perform the operation again
        if(value == 1){
            if(requestToReload != null){
                switch(requestToReload){
                    case 3:
                        // Repeats the whole save, including validation and a new request with the
                        // fresh token.
                        save();
                    break;
                }
            }
            // Cleared so a later renewal does not repeat this request.
            requestToReload = null;
            // Error getting token
        }else{

            // Clear SingletonPlanDetails
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

            // The stored password is removed so the login screen does not reuse it.
            mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).edit().remove("password").apply();
            Intent intent = new Intent(mainActivity.getApplicationContext(), VirtualGymMainLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The main activity is finished before the login screen starts, and the intent asks
            // for the activities above it to be cleared.
            mainActivity.finish();
            startActivity(intent);
        }
    }

}
