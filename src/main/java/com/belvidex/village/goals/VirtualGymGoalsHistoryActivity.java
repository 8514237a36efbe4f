/*
 * Shows a member's goal history as swipeable tabs, one tab per goal definition, each listing that
 * member's goals of that definition. getAllGoals() fetches everything in one request and
 * getAllGoals(JSONObject) parses it. The flow then runs through filter(), configOptionButton(),
 * updateTabs() and changeOption(), each stage narrowing what the next one shows. All of these
 * share the parallel list fields, the filter objects and currentGoalTypeIndex, so the tabs and
 * rows always come from the same filtered state. Cancel and delete requests post to the server and
 * reload the whole list on success. Expired-token replies register this fragment as a
 * TokenObserver, and onTokenChange() then repeats the request.
 */
package com.belvidex.village.goals;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provide the UI design and code for the history of all goals
 */
public class VirtualGymGoalsHistoryActivity extends Fragment implements TokenObserver, Filtrable {




   /**
    * Assigned in configOptionButton() before updateTabs() inflates the tab views, so it is null
    * until the first response is shown.
    */
   LayoutInflater inflater;
   private ImageView imageViewFilterAtive;
    /**
     * Filters that are passed to the filter screen. Only filters with id 1 and 3 are added here;
     * the id 2 filter is kept only in areas.
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * Swipe handler shared by the root view and the list, so a horizontal swipe anywhere moves
     * between tabs.
     */
    OnSwipeTouchListener listener ;
    private ImageView imageViewFilter;

    /**
     * Singleton progress dialog, shown before each request and hidden in its callbacks.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    MainActivity mainActivity;
    ListView listViewHistoricByParameter;
    LinearLayout linearLayoutOptions;
    TextView textViewUltimoRegisto, textViewUltimoRegistoAbv, textViewTabTitle;
    /**
     * goals holds every client goal from the last response; goalsFiltered holds those that passed
     * the type and state filters.
     */
    private ArrayList<Goal> goals, goalsFiltered;
    /**
     * goalsDescS and goalsLastRegist are index-aligned with goalsIdS and goalsModules, with one
     * entry per goal definition. goalsDescSFiltered and goalsIdSFiltered hold the same entries
     * after the area filter, one per visible tab.
     */
    private ArrayList<String> goalsDescS, goalsDescSFiltered, goalsLastRegist;
    private ArrayList<Integer> goalsModules, goalsIdS, goalsIdSFiltered;
    SharedPreferences prefs;
    private int numSocio;
    private Subject mAccessTokenUtilities;
    /**
     * Tells onTokenChange() which request to repeat after a token renewal: 1 repeats getAllGoals()
     * and 2 repeats cancelGoal(). null means nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Position within the filtered tabs, not within goalsDescS. Swipes wrap it around, and
     * changeOption() resets it to 0 when it falls out of range.
     */
    private int currentGoalTypeIndex = 0;
    private CustomAdapter adapter;
    /**
     * Sent by cancelGoal(); it starts at -1.
     */
    private int idMetasClientesToCancel = -1;
    /**
     * Taken from the fragment arguments, and 0 when the argument is absent. They preselect options
     * in the type (id 1) and area (id 2) filters the first time the filters are built.
     */
    private int idModulos, fk_idTipoMetas;

    /**
     * Set while the filters are parsed; filter() reads types and states, and updateTabs() reads
     * areas.
     */
    Filter types, areas, states;
    /**
     * Makes the first filter() call, which comes from the initial load, leave the active-filter
     * indicator hidden. Every later call shows it.
     */
    boolean fistTime = true;
    /**
     * Binds the layout views, loads the shared preferences file and installs the tab-switching
     * swipe listener. onCreateView must call it before the prefs and views are used.
     */
    private void importarAssets(View view){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        listViewHistoricByParameter = (ListView)view.findViewById(R.id.listViewHistoricByParameter);
        textViewUltimoRegisto = (TextView)view.findViewById(R.id.textViewUltimoRegisto);
        textViewUltimoRegistoAbv = (TextView)view.findViewById(R.id.textViewUltimoRegistoAbv);
        textViewTabTitle = (TextView)view.findViewById(R.id.textViewTabTitle);
        linearLayoutOptions = (LinearLayout)view.findViewById(R.id.linearLayoutOptions);
       imageViewFilter = (ImageView)view.findViewById(R.id.imageViewFilter);
       imageViewFilterAtive = (ImageView)view.findViewById(R.id.imageViewFilterAtive);
        listener = new OnSwipeTouchListener(mainActivity) {
            @Override
            public void onSwipeRight() {
                // Wraps backwards. With 3 tabs, a right swipe from index 0 gives -1, which becomes
                // 2.
                currentGoalTypeIndex -- ;
                if(currentGoalTypeIndex<0)
                    currentGoalTypeIndex = goalsDescSFiltered.size() -1 ;
                changeOption();

            }
            @Override
            public void onSwipeLeft() {
                currentGoalTypeIndex ++ ;
                // Wraps forwards. With 3 tabs, a left swipe from index 2 gives 3, which becomes 0.
                if(currentGoalTypeIndex > goalsDescSFiltered.size() -1)
                    currentGoalTypeIndex = 0;
                changeOption();
            }
        };
        view.setOnTouchListener(listener);
        // The ListView consumes its own touches, so it needs the listener too for swipes over the
        // rows to change tabs.
        listViewHistoricByParameter.setOnTouchListener(listener);
    }

   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // mainActivity must be set before importarAssets, which reads the shared preferences
        // through it.
        View view =  inflater.inflate(R.layout.goals_history, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);
       // The member number is stored as a string. A value that is not numeric makes parseInt
       // throw, and the default is used only when the key is missing.
       numSocio = Integer.parseInt(prefs.getString("numSocio", "1000000"));
       if(getArguments()!=null){
           if(getArguments().containsKey("idModulos")){
               idModulos = getArguments().getInt("idModulos");
           }
           if(getArguments().containsKey("fk_idTipoMetas"))
               fk_idTipoMetas = getArguments().getInt("fk_idTipoMetas");
       }

       getAllGoals();


       return view;
    }


    /**
     * Requests the whole goal history for the member and feeds the parsed reply into
     * getAllGoals(JSONObject). It is also called to refresh after a token renewal, a cancel or a
     * delete.
     */
    public void getAllGoals(){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Fresh lists on every load, so a reload replaces the previous data rather than appending
        // to it. The filters are not reset, so selections survive reloads.
        goalsIdS = new ArrayList<>();
        goalsModules = new ArrayList<>();
        goalsDescS = new ArrayList<>();
        goalsLastRegist = new ArrayList<>();
        goals = new ArrayList<>();
        goalsFiltered = new ArrayList<>();


        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("androidFlag", 1);
        // Loads the stored token into the static RestClient field before the request so the call
        // carries the current token.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGoals.php?method=getAllHistoricOfGoalsByModuleForClient", params, new AsyncHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String receivedInformation = "";
                try {
                    receivedInformation = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject  = new JSONObject(receivedInformation);
                    if(jsonObject.has("status")){
                        // This checks a status field inside the JSON body, not the HTTP code. Any
                        // value outside 200 to 299 is treated as a token problem: the fragment
                        // renews the token, then retries through onTokenChange().
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGoalsHistoryActivity.this);
                            // Marks the goal list as the request to repeat once the new token
                            // arrives.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // Returns without parsing the body, because the retry will deliver the
                            // data.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON falls through to the second parse. There it fails
                    // again and shows the no-communication dialog.
                    e.printStackTrace();
                }


                try{
                    // Parsed a second time because the first object is local to the token check.
                    jsonObject  = new JSONObject(receivedInformation);
                   Integer successGetAllHistoricOfGoalsByModuleForClient = jsonObject.getInt("successGetAllHistoricOfGoalsByModuleForClient");
                    // Only a value of 1 counts as success. Any other value shows the server's
                    // message, or a default text when no message is sent.
                    if(successGetAllHistoricOfGoalsByModuleForClient==1){
                        getAllGoals(jsonObject);

                    }else{
                        if(jsonObject.has("message"))
                            new LayoutUtilities.CustomDialog(mainActivity, "", jsonObject.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        else
                            new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.goals_activity_4)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }catch (JSONException e){
                    // This also catches a missing success key or a missing goal array thrown from
                    // getAllGoals(JSONObject).
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                customProgres.hideProgress();

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Builds the filters on the first call only, then refills the per-definition lists and the
     * goals list from the reply and applies the filters. The caller must have cleared the lists
     * first, as getAllGoals() does.
     */
    public void getAllGoals(JSONObject jsonObject) throws JSONException
    {
        // The null check keeps the filters built once per fragment, so later reloads reuse the
        // user's current selections.
        if(filterArrayList==null){
            filterArrayList = new ArrayList<>();

            JSONArray listOfFilters = new JSONArray();
            if(jsonObject.has("filters"))
                listOfFilters = jsonObject.getJSONArray("filters");

            // A malformed filter entry is skipped by the inner catch and does not abort the other
            // filters.
            for (int i=0; i<listOfFilters.length(); i++){
                try{
                    JSONObject obj = listOfFilters.getJSONObject(i);

                    JSONArray listOptions =  obj.getJSONArray("listOptions");

                    Integer filterID = obj.getInt("id");
                    ArrayList<FilterItem> optionsSelected = new ArrayList<>();
                    for (int j = 0; j<listOptions.length();j++){
                        JSONObject objU = listOptions.getJSONObject(j);

                        // Option preselection. In filter 1, the option whose id equals
                        // fk_idTipoMetas starts selected. In filter 2, the option matching
                        // idModulos starts selected. Every other option starts unselected. For
                        // example, with fk_idTipoMetas 2, type option 2 is selected and the rest
                        // are not.
                        if(fk_idTipoMetas==objU.getInt("id")&&filterID==1){
                            optionsSelected.add(new FilterItem(objU.getInt("id"), objU.getString("desc"), true));

                        }else if(idModulos==objU.getInt("id")&&filterID==2){
                            optionsSelected.add(new FilterItem(objU.getInt("id"), objU.getString("desc"), true));

                        }else{
                            optionsSelected.add(new FilterItem(objU.getInt("id"), objU.getString("desc"), false));

                        }
                    }
                    Filter currentFilterArray ;
                    if(filterID==1) {
                        currentFilterArray = new Filter(filterID, obj.getString("desc"), obj.getInt("type"), optionsSelected, obj.getInt("order"));
                        types = currentFilterArray;
                        filterArrayList.add(currentFilterArray);
                    }else if(filterID==2) {
                        currentFilterArray = new Filter(filterID, obj.getString("desc"), obj.getInt("type"), optionsSelected, obj.getInt("order"));
                        // The area filter is kept only in areas, so it is not part of the list
                        // handed to the filter screen.
                        areas = currentFilterArray;
                    }else if(filterID==3) {
                        currentFilterArray = new Filter(filterID, obj.getString("desc"), obj.getInt("type"), optionsSelected, obj.getInt("order"));
                        states = currentFilterArray;
                        filterArrayList.add(currentFilterArray);
                    }


                }catch (JSONException e){
                    e.printStackTrace();
                }

            }
            // Orders the filters using Filter's own compareTo before they are handed to the filter
            // screen.
            Collections.sort(filterArrayList);
            // Bundle.putSerializable needs a Serializable value, which is what the FilterArrayList
            // wrapper is used for here. It is final so the click listener can capture it.
            final FilterArrayList finalFilterArrayList = new FilterArrayList(filterArrayList);
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{

                        Fragment fragment = new VirtualGymFiltersFragment();
                        Bundle bundle = new Bundle();
                        // The filter screen receives the same Filter objects that filter() and
                        // updateTabs() read, through this list.
                        bundle.putSerializable("filterArrayList", finalFilterArrayList);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel),false, fragment);


                    }catch(Exception e){}

                }
            });

        }

        // Both arrays are required. getJSONArray throws when either is missing, and the caller
        // then shows the no-communication dialog.
        JSONArray jsonArrayGoals = jsonObject.getJSONArray("getGoals");
        JSONArray jsonArrayClientGoals = jsonObject.getJSONArray("getClientGoals");

            // One entry per goal definition. The four lists are appended together so index i
            // refers to the same definition in each.
            for(int i=0; i<jsonArrayGoals.length(); i++){
                JSONObject currentObj = jsonArrayGoals.getJSONObject(i);
                    goalsIdS.add(currentObj.getInt("idMetas"));
                goalsModules.add(currentObj.getInt("fk_idModulos"));
                    goalsDescS.add(currentObj.getString("descricao"));
                // Stored as "value/unit" so that changeOption() can split it back into two labels,
                // for example "80/kg" becomes "80" and "kg".
                goalsLastRegist.add(currentObj.getString("valorAtualCliente")+"/"+currentObj.getString("unidade"));
            }

            // Any missing key in a client goal throws and aborts the whole parse. A JSON null is
            // read as the text "null", which the later equals("null") checks test for.
            for(int i=0; i<jsonArrayClientGoals.length(); i++){
                JSONObject currentObj = jsonArrayClientGoals.getJSONObject(i);


                Goal goal = new Goal(   currentObj.getInt("idMetasClientes"),
                        currentObj.getString("dataInicio"),
                        currentObj.getString("dataLimite"),
                        currentObj.getString("dataConclusao"),
                        currentObj.getString("valorMeta"),
                        currentObj.getInt("fk_idMetas"),
                        currentObj.getString("nomeMeta"),
                        currentObj.getString("abreviaturaUnidade"),
                        currentObj.getInt("fk_idStatusMetas"),
                        currentObj.getString("statusMeta"),
                        currentObj.getString("corMeta"),
                        currentObj.getInt("fk_idPeriodicidade"),
                        currentObj.getString("escalaPeriodicidade"),
                        currentObj.getInt("fk_idCriterioComparacao"),
                        currentObj.getString("comparacaoMeta"),
                        currentObj.getString("simboloComparacaoMeta"),
                        currentObj.getString("nickname"),
                        currentObj.getInt("fk_idTipoMetas"));
                goals.add(goal);
            }

        // Applies the current type and state selections and rebuilds the tabs and the list.
        filter();

    }
    @Override
    public void filter() {

        // The indicator is only ever made visible here, never hidden again.
        if(!fistTime){imageViewFilterAtive.setVisibility(View.VISIBLE);}

        fistTime = false;
        goalsFiltered.clear();

        for(Goal currentClass : goals){
            boolean typeIsSelected = false, atLeastOneIsSelected = false, stateIsSelected = false;
            for(FilterItem currentItem : types.filterItems){
                if(currentItem.id==currentClass.fk_idTipoMetas && currentItem.selected )
                    typeIsSelected = true;
            }
            // State matching is checked only for goals whose type passed, since the goal is
            // dropped anyway otherwise.
            if(typeIsSelected){
                for(FilterItem currentItem : states.filterItems){
                    if(currentItem .selected)
                        atLeastOneIsSelected  = true;
                    if(currentItem.id==currentClass.fk_idStatusMetas && currentItem.selected)
                        stateIsSelected = true;

                }
            }
            // With no state selected, the state filter imposes no restriction.
            if(!atLeastOneIsSelected){
                stateIsSelected = true;
            }
            if(typeIsSelected&&stateIsSelected){
                goalsFiltered.add(currentClass);
            }

        }


        // The tabs and list must be rebuilt, because the filtered goals feed the adapter.
        configOptionButton();
    }
    /**
     * Tab bar images, in the same order as goalsDescSFiltered; changeOption() highlights the one
     * at currentGoalTypeIndex.
     */
    private ArrayList<ImageView> allImageViewTabs = new ArrayList<>();
    /**
     * Rebuilds the tab strip from the goal definitions that pass the area filter, filling
     * goalsIdSFiltered and goalsDescSFiltered in step with the bar images. The area rule mirrors
     * the state rule in filter(): with no areas filter or no area selected, every definition gets
     * a tab.
     */
    private void updateTabs(){
        if(goalsDescSFiltered==null)
            goalsDescSFiltered = new ArrayList<>();
        else
            goalsDescSFiltered.clear();
        if(goalsIdSFiltered==null)
            goalsIdSFiltered = new ArrayList<>();
        else
            goalsIdSFiltered.clear();



        allImageViewTabs.clear();
        linearLayoutOptions.removeAllViews();
        // j counts only the tabs actually added, so it is the tab's filtered position. With
        // modules 5, 7 and 5 and only area 5 selected, definitions 0 and 2 get tabs 0 and 1.
        int j= 0;
        for(int i = 0; i < goalsDescS.size(); i++){
            String goalDescT = goalsDescS.get(i);
            Integer goalModule = goalsModules.get(i);

            boolean isAtLeast = false, isThis = false;
            if(areas!=null){
                for(FilterItem currentItem : areas.filterItems){
                    if(currentItem.selected)
                        isAtLeast = true;
                    if(currentItem.id.equals(goalModule) && currentItem .selected)
                        isThis = true;
                }
            }else{
                isThis = true;
            }
            if(!isAtLeast){
                isThis = true;
            }


            if(isThis){
                goalsIdSFiltered.add(goalsIdS.get(i));
                goalsDescSFiltered.add(goalsDescS.get(i));
                View viewTab = inflater.inflate(R.layout.image_view_aux,null);
                final ImageView imageTap = (ImageView)viewTab.findViewById(R.id.imageView);
                // This compares the unfiltered index i. changeOption() runs right after and
                // repaints every bar by filtered position.
                if(i==currentGoalTypeIndex){imageTap.setImageResource(R.drawable.bar_selected);
                }else{imageTap.setImageResource(R.drawable.bar_unselected);}
                allImageViewTabs.add(imageTap);
                // A copy is needed because the listener cannot capture the changing j.
                final int finalI = j;
                viewTab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentGoalTypeIndex = finalI;
                        changeOption();
                    }
                });
                linearLayoutOptions.addView(viewTab);
                j++;
            }

        }
    }
    /**
     * Gets an inflater from the activity, then rebuilds the tabs and shows the selected one. The
     * order matters because changeOption() reads the lists that updateTabs() fills.
     */
    public void configOptionButton(){
        inflater = LayoutInflater.from(mainActivity);
        updateTabs();

        changeOption();
    }
    /**
     * Shows the tab at currentGoalTypeIndex: it highlights its bar, sets its title and last-value
     * labels, and points the adapter at its goals.
     */
    public void changeOption(){
        // The tab count can shrink after filtering, so an out-of-range index falls back to the
        // first tab.
        if(currentGoalTypeIndex > goalsDescSFiltered.size() -1)
            currentGoalTypeIndex = 0;
        // With no tabs, this clears the title and the rows and returns before any list lookup that
        // would fail on an empty list.
        if(goalsDescSFiltered.isEmpty()){
            textViewTabTitle.setText("");
            if(adapter!=null){
                adapter.items.clear();
                adapter.notifyDataSetChanged();
            }
            return;
        }
        for(int i =0 ; i<allImageViewTabs.size(); i++){
            ImageView f = allImageViewTabs.get(i);
            if(i==currentGoalTypeIndex){f.setImageResource(R.drawable.bar_selected);
            }else{f.setImageResource(R.drawable.bar_unselected);}
        }
        textViewTabTitle.setText(goalsDescSFiltered.get(currentGoalTypeIndex));
        String respTV = "";
        // Looks the selected tab's id up in the unfiltered ids to find its "value/unit" text. If
        // several entries match, the last one wins.
        for(int i =0 ; i<goalsIdS.size(); i++){
            if(goalsIdSFiltered.get(currentGoalTypeIndex)==goalsIdS.get(i)){
                respTV=goalsLastRegist.get(i) ;
            }
        }
        // If the text has no "/", the second index throws. The empty catch then leaves the unit
        // label unchanged.
        try
        {
            textViewUltimoRegisto.setText(respTV.split("/")[0]);
            textViewUltimoRegistoAbv.setText(respTV.split("/")[1]);
        }catch (Exception e){}


        // The adapter's constructor filters on creation, so only an existing adapter needs
        // filter() and a refresh.
        if(adapter==null){
            adapter = new CustomAdapter();
            listViewHistoricByParameter.setAdapter(adapter);
        }else{
            adapter.filter();
            adapter.notifyDataSetChanged();
        }


    }

    /**
     * One goal of the member as read from the reply. Only colapsed changes after construction,
     * when a type-2 row is tapped.
     */
    class Goal {
        private int idMetasClientes;
        private String  dataInicio;
        private String  dataLimite;
        private String  dataConclusao;
        private String  valorMeta;
        private int fk_idMetas;
        private String nomeMeta;
        private String abreviaturaUnidade;
        private int fk_idStatusMetas;
        private String statusMeta;
        private String  corMeta;
        private int fk_idPeriodicidade;
        private String escalaPeriodicidade;
        private int fk_idCriterioComparacao;
        private String comparacaoMeta;
        private String simboloComparacaoMeta;
        private String  nickname;
        private int  fk_idTipoMetas;
        /**
         * Starts true, so an expandable row opens only after its first tap.
         */
        public boolean colapsed = true;
        Goal(
                int idMetasClientes,
                String  dataInicio,
                String  dataLimite,
                String  dataConclusao,
                String  valorMeta,
                int fk_idMetas,
                String nomeMeta,
                String abreviaturaUnidade,
                int fk_idStatusMetas,
                String statusMeta,
                String  corMeta,
                int fk_idPeriodicidade,
                String escalaPeriodicidade,
                int fk_idCriterioComparacao,
                String comparacaoMeta,
                String simboloComparacaoMeta,
                String  nickname,
                int  fk_idTipoMetas)
        {
            this.idMetasClientes = idMetasClientes;
            this.dataInicio = dataInicio;
            this.dataLimite = dataLimite;
            this.dataConclusao = dataConclusao;
            this.valorMeta = valorMeta;
            this.fk_idMetas = fk_idMetas;
            this.nomeMeta = nomeMeta;
            this.abreviaturaUnidade = abreviaturaUnidade;
            this.fk_idStatusMetas = fk_idStatusMetas;
            this.statusMeta = statusMeta;
            this.corMeta  = corMeta;
            this.fk_idPeriodicidade = fk_idPeriodicidade;
            this.escalaPeriodicidade = escalaPeriodicidade;
            this.fk_idCriterioComparacao = fk_idCriterioComparacao;
            this.comparacaoMeta = comparacaoMeta;
            this.simboloComparacaoMeta = simboloComparacaoMeta;
            this.nickname = nickname;
            this.fk_idTipoMetas = fk_idTipoMetas;

        }

    }



    /**
     * Rows for the selected tab: the filtered goals whose fk_idMetas equals the selected tab's
     * definition id.
     */
    class CustomAdapter extends BaseAdapter {

        private Context context;
        private List<Goal> items;
        private LayoutInflater inflater;

        class ViewHolder {

            LinearLayout linearLayoutMainTitle;
            ImageView imageViewStatus;
            TextView textViewDelete;
            TextView textviewValueOfGoal, textviewAbv, textviewNow, textviewValueOfGoalNow, textviewAbvNow, textviewStatus, textviewCriator, textviewStartDate, textviewEndDate, textviewInfoDias;
            RelativeLayout relativeLayoutBackground;
            RelativeLayout relativeLayoutSecondContent;

            ImageView imageViewCancel;
            ImageView imageViewEdit;
            TextView textViewCancel;
            TextView textViewEdit;
            LinearLayout mainContent;
        }
        private CustomAdapter()
        {
            // Reads mainActivity from the enclosing fragment, so the adapter must be created after
            // onCreateView.
            this.context = mainActivity;

            inflater = (LayoutInflater)(context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

            items = new ArrayList<>();
            filter();
        }
        /**
         * Refills items from goalsFiltered for the current tab. The caller must make sure the
         * index is valid and that goalsIdSFiltered is not empty, as changeOption() does.
         */
        private void filter(){
            items.clear();
            for(Goal g : goalsFiltered){
                if(g.fk_idMetas==goalsIdSFiltered.get(currentGoalTypeIndex))
                    items.add(g);
            }
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Goal getItem(int i)
        {
            return items.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {

            View v = convertView;
            final Goal currentItem = items.get(i);
            ViewHolder holder;
            if(v == null)
            {
                v = inflater.inflate(R.layout.item_list_goals, parent, false);
                holder = new ViewHolder();

                holder.linearLayoutMainTitle = (LinearLayout) v.findViewById(R.id.linearLayoutMainTitle);

                holder.textviewValueOfGoal = (TextView) v.findViewById(R.id.textviewValueOfGoal);
                holder.textviewAbv = (TextView) v.findViewById(R.id.textviewAbv);
                holder.textviewNow = (TextView) v.findViewById(R.id.textviewNow);
                holder.textviewValueOfGoalNow = (TextView) v.findViewById(R.id.textviewValueOfGoalNow);
                holder.textviewAbvNow = (TextView) v.findViewById(R.id.textviewAbvNow);
                holder.imageViewStatus = (ImageView) v.findViewById(R.id.imageViewStatus);
                holder.textviewStatus = (TextView) v.findViewById(R.id.textviewStatus);
                holder.textviewCriator = (TextView) v.findViewById(R.id.textviewCriator);
                holder.textviewStartDate = (TextView) v.findViewById(R.id.textviewStartDate);
                holder.textviewEndDate = (TextView) v.findViewById(R.id.textviewEndDate);
                holder.textviewInfoDias = (TextView) v.findViewById(R.id.textviewInfoDias);
                holder.relativeLayoutBackground = (RelativeLayout) v.findViewById(R.id.relativeLayoutBackground);
                holder.relativeLayoutSecondContent = (RelativeLayout) v.findViewById(R.id.relativeLayoutSecondContent);

                holder.imageViewCancel  = (ImageView)v.findViewById(R.id.imageViewCancel);
                holder.textViewCancel  = (TextView)v.findViewById(R.id.textViewCancel);
                holder.imageViewEdit  = (ImageView)v.findViewById(R.id.imageViewEdit);
                holder.textViewEdit  = (TextView)v.findViewById(R.id.textViewEdit);
                holder.mainContent = (LinearLayout)v.findViewById(R.id.mainContent);
                holder.textViewDelete = (TextView)v.findViewById(R.id.textViewDelete);
                v.setTag(holder);
            }
            else{holder = (ViewHolder) v.getTag();}

            // Cancel and edit controls are hidden on every row.
            holder.imageViewCancel.setVisibility(View.INVISIBLE);
            holder.textViewCancel.setVisibility(View.INVISIBLE);
            holder.imageViewEdit.setVisibility(View.INVISIBLE);
            holder.textViewEdit.setVisibility(View.INVISIBLE);
            // Type-1 goals, goals without a target value and collapsed goals animate their second
            // panel closed. Others animate it open. The direct visibility set further down decides
            // the final state.
            if(currentItem.fk_idTipoMetas==1||currentItem.valorMeta.equals("null") || currentItem.colapsed) {
                if (holder.relativeLayoutSecondContent.getVisibility() == View.VISIBLE) {
                    LayoutUtilities.collapse(holder.relativeLayoutSecondContent);
                }

            }
            else{
                if (holder.relativeLayoutSecondContent.getVisibility() == View.GONE) {
                    LayoutUtilities.expand(holder.relativeLayoutSecondContent);
                }
            }
            // Type-1 rows get the white background and lose any click listeners the recycled view
            // carried.
            if(currentItem.fk_idTipoMetas==1){
                holder.relativeLayoutBackground.setBackgroundResource(R.drawable.white_rounded);
                holder.mainContent.setOnClickListener(null);
                holder.textViewDelete.setOnClickListener(null);
            }else{
                if(currentItem.fk_idTipoMetas==2){
                    holder.relativeLayoutBackground.setBackgroundResource(R.drawable.grey_rounded_3);
                    holder.mainContent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping flips the flag and redraws, so getView runs again and opens
                            // or closes the panel.
                            currentItem.colapsed = !currentItem.colapsed;
                            CustomAdapter.this.notifyDataSetChanged();
                        }
                    });
                    // Delete sends a list holding just this row's client-goal id.
                    final ArrayList<Integer> goalsArr = new ArrayList<Integer>();
                    goalsArr.add(currentItem.idMetasClientes);
                    holder.textViewDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteGoals(goalsArr);
                        }
                    });
                }
            }
            // The title block and the current-value fields are hidden for every row.
            holder.linearLayoutMainTitle.setVisibility(View.GONE);
            holder.textviewNow.setVisibility(View.GONE);
            holder.textviewValueOfGoalNow.setVisibility(View.GONE);
            holder.textviewAbvNow.setVisibility(View.GONE);


            holder.textviewValueOfGoal.setText(currentItem.valorMeta);
            holder.textviewAbv.setText(currentItem.abreviaturaUnidade);
            int resourceStatusBGId =-1, resourceStatusTextColor= 0;
            // Each status 1 to 5 has its own circle drawable, and any other status gets the gray
            // one. Only status 1 also colors the text, in green; everything else uses black text.
            if(currentItem.fk_idStatusMetas==1){
                resourceStatusBGId = R.drawable.circle_goal_green;
                resourceStatusTextColor = Color.parseColor("#00C873");
            } else if(currentItem.fk_idStatusMetas==2){
                resourceStatusBGId = R.drawable.circle_goal_red;
            }else if(currentItem.fk_idStatusMetas==3){
                resourceStatusBGId = R.drawable.circle_goal_yellow;
            }else if(currentItem.fk_idStatusMetas==4){
                resourceStatusBGId = R.drawable.circle_goal_blue;
            }else if(currentItem.fk_idStatusMetas==5){
                resourceStatusBGId = R.drawable.circle_goal_gray;
            }else{
                resourceStatusBGId = R.drawable.circle_goal_gray;
            }
            holder.imageViewStatus.setBackgroundResource(resourceStatusBGId);
            holder.textviewStatus.setText(getStatusText(currentItem));
            // A color of 0 means none was chosen, so the status text falls back to black.
            if(resourceStatusTextColor!=0)
                holder.textviewStatus.setTextColor(resourceStatusTextColor);
            else
                holder.textviewStatus.setTextColor(Color.BLACK);


            holder.textviewCriator.setGravity(Gravity.CENTER_VERTICAL);
            holder.textviewCriator.setVisibility(View.INVISIBLE);


            holder.textviewStartDate.setText(currentItem.dataInicio);
            // A JSON null end date arrives as "null" and is shown with a resource text in its
            // place.
            if(currentItem.dataLimite.equals("null"))
                holder.textviewEndDate.setText(mainActivity.getSafeString(R.string.gamification_29));
            else
                holder.textviewEndDate.setText(currentItem.dataLimite);

            holder.textviewInfoDias.setText(getTimming(currentItem));

            // The second panel is shown only for goals whose type is not 1, whose status is 3 or
            // 5, and that are not collapsed. This direct setting overrides the animated one above.
            if(currentItem.fk_idTipoMetas == 1 || ((currentItem.fk_idStatusMetas != 3 && currentItem.fk_idStatusMetas != 5))) {
                holder.relativeLayoutSecondContent.setVisibility(View.GONE);
            }
            else{
                if(currentItem.colapsed)
                    holder.relativeLayoutSecondContent.setVisibility(View.GONE);
                else
                    holder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);
            }

            if(currentItem.fk_idTipoMetas == 2 && currentItem.fk_idStatusMetas==3){


                // The row background gets its own swipe listener so that swipes over a row still
                // switch tabs. It uses the same wraparound rule as the fragment's listener, and
                // its click handling is left empty.
                holder.relativeLayoutBackground.setOnTouchListener(new OnSwipeTouchListener(mainActivity) {
                    @Override
                    public void onSwipeRight() {
                        currentGoalTypeIndex -- ;
                        if(currentGoalTypeIndex<0)
                            currentGoalTypeIndex = goalsDescSFiltered.size() -1 ;
                        changeOption();

                    }
                    @Override
                    public void onSwipeLeft() {
                        currentGoalTypeIndex ++ ;
                        if(currentGoalTypeIndex > goalsDescSFiltered.size() -1)
                            currentGoalTypeIndex = 0;
                        changeOption();
                    }
                    @Override
                    public void onClick(){
                    }
                });
            }else{
                holder.relativeLayoutBackground.setOnTouchListener(new OnSwipeTouchListener(mainActivity) {
                    @Override
                    public void onSwipeRight() {
                        currentGoalTypeIndex -- ;
                        if(currentGoalTypeIndex<0)
                            currentGoalTypeIndex = goalsDescSFiltered.size() -1 ;
                        changeOption();

                    }
                    @Override
                    public void onSwipeLeft() {
                        currentGoalTypeIndex ++ ;
                        if(currentGoalTypeIndex > goalsDescSFiltered.size() -1)
                            currentGoalTypeIndex = 0;
                        changeOption();
                    }
                    @Override
                    public void onClick(){
                    }
                });

            }

            return v;
        }

        /**
         * Builds a 25-by-25 pixel oval filled with the given color.
         */
        private ShapeDrawable drawCircle(int color) {
            ShapeDrawable shape = new ShapeDrawable(new OvalShape());
            shape.setIntrinsicHeight(25);
            shape.setIntrinsicWidth(25);
            shape.getPaint().setColor(color);
            shape.getPaint().setColor(color);

            return shape;
        }
        /**
         * This method get the description for the status of a goal.
         */
        String getStatusText(Goal goal){
            String status ;
            // Concatenating with "" turns a null status into the text "null".
            status = goal.statusMeta+"";

            return status;
        }
        /**
         * Método que calcula o número de dias que faltam até à data limite da meta.
         * */
        Integer getDiffDays(Goal goal){

            Date currentDate = null, initDate = null, conclusionDate = null, endDate = null;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String currentDateT = sdf.format(new Date());
            try {currentDate = sdf.parse(currentDateT);
                initDate = sdf.parse(goal.dataInicio);
                endDate = sdf.parse(goal.dataLimite);
                // A missing conclusion date arrives as the text "null" and is left unparsed, so
                // conclusionDate stays null.
                if(!goal.dataConclusao.equals("null"))
                    conclusionDate = sdf.parse(goal.dataConclusao);
            }catch(ParseException e){return 0;}

            // Both dates are midnight from the same format, so the difference is whole days, rounded
            // for a day that a clock change made 23 or 25 hours long. For example, end 2 days after
            // today gives 172800000 ms / 86400000 = 2.
            return (int) Math.round((endDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24.0));
        }
        /**
         * Método que calcula e estabelece a nota relativa/fraseológica ao tempo disponível para a meta.
         * */
        String getTimming(Goal goal){
            String status = "";

            Date currentDate = null, initDate = null, conclusionDate = null, endDate = null;

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Formatting and then parsing today strips the time of day, so the differences compare
            // midnights.
            String currentDateT = sdf.format(new Date());
            try {currentDate = sdf.parse(currentDateT);
                initDate = sdf.parse(goal.dataInicio);
                endDate = sdf.parse(goal.dataLimite);
                if(!goal.dataConclusao.equals("null"))
                    conclusionDate = sdf.parse(goal.dataConclusao);
            }catch(ParseException e){return "";}

            if(goal.fk_idStatusMetas==3){
                int diff = (int) Math.round((endDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24.0));
                // Overdue goals, where diff is negative, match no branch and keep the empty note.
                if(diff>1){
                    status = String.format(mainActivity.getSafeString(R.string.goals_activity_7), diff);
                }else if(diff==0){
                    status = mainActivity.getSafeString(R.string.goals_activity_8);
                }else if(diff==1){
                    status = mainActivity.getSafeString(R.string.goals_activity_9);
                }
            }else if(goal.fk_idStatusMetas==1&&conclusionDate!=null){
                int diff = (int) Math.round((conclusionDate.getTime() - initDate.getTime()) / (1000 * 60 * 60 * 24.0));
                // A one-day duration uses its own text, and any other count, including 0, goes
                // into the formatted text.
                if(diff==1)
                    status = mainActivity.getSafeString(R.string.goals_activity_10);
                else
                    status = String.format(mainActivity.getSafeString(R.string.goals_activity_11), diff);
            }else if(goal.fk_idStatusMetas==4){
                int diff = (int) Math.round((initDate.getTime() - currentDate.getTime()) / (1000 * 60 * 60 * 24.0));
                // A start date that is today or already past matches no branch and gives an empty
                // note.
                if(diff>1){
                    status = String.format(mainActivity.getSafeString(R.string.goals_activity_12), diff);
                }else if(diff==1){
                    status = mainActivity.getSafeString(R.string.goals_activity_13);
                }
            }else{
                // This also covers status 1 when there is no conclusion date.
                status = mainActivity.getSafeString(R.string.goals_activity_14);
            }

            return status;
        }
    }
    /**
     * Posts a cancel for idMetasClientesToCancel. On success it reloads the goals and shows the
     * server's message, or a default one. The token check matches getAllGoals() but marks the
     * cancel, as 2, as the request to repeat.
     */
    public void cancelGoal(){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("idMetasClientes", idMetasClientesToCancel);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);


        // The id is sent as a JSON body with UTF-8 encoding, not as query parameters.
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGoals.php?method=cancelGoalByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String receivedInformation = "";
                try {
                    receivedInformation = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject  = new JSONObject(receivedInformation);
                    if(jsonObject.has("status")){
                        if(jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymGoalsHistoryActivity.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try{
                    jsonObject  = new JSONObject(receivedInformation);
                    // The success flag is read as a string, then parsed. A missing or non-numeric
                    // value lands in the catch and shows the no-communication dialog.
                    int updateId = Integer.parseInt(jsonObject.getString("successCancelGoal"));
                    String title = "", message = "";
                    if(jsonObject.has("title"))
                        title = jsonObject.getString("title");
                    if(updateId==1){
                        customProgres.hideProgress();
                        // Reloading replaces the lists, so the cancelled goal is shown with its
                        // new state.
                        getAllGoals();
                        if(jsonObject.has("message"))  message = jsonObject.getString("message");
                        else message = mainActivity.getSafeString(R.string.goals_activity_15);
                    }else{
                        if(jsonObject.has("message"))  message = jsonObject.getString("message");
                        else message = mainActivity.getSafeString(R.string.goals_activity_16);
                    }
                    new LayoutUtilities.CustomDialog(mainActivity, title, message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }catch (Exception e){
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity,"", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new LayoutUtilities.CustomDialog(mainActivity,"", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }

    @Override
    public void onTokenChange(Integer result) {
        if(result==1){
            if(requestToReload!=null){
                if(requestToReload==1)
                    getAllGoals();
                else if(requestToReload==2) {
                    cancelGoal();
                }
            }
            requestToReload = null;
        }
        else{
            mainActivity.logout();
        }

    }


    /**
     * Posts the given client-goal ids as one JSON array to the delete method and reloads the goals
     * on success. Unlike cancelGoal(), it has no token check or retry.
     */
    public void deleteGoals(ArrayList<Integer> goalsToDelete){


        JSONObject jsonObject = new JSONObject();
        try {
            JSONArray jsonArray = new JSONArray();
            for(Integer goal : goalsToDelete)
                jsonArray.put(goal);
            // The array is sent under the key idMetasClientesToCancel, even for deletion.
            jsonObject.put("idMetasClientesToCancel", jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // A local copy of the singleton dialog, captured by the callbacks below.
        final LayoutUtilities.CustomProgressDialog customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGoals.php?method=deleteGoalByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String receivedInformation = "";
                try {
                    receivedInformation = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject jsonObject = null;

                try{
                    jsonObject  = new JSONObject(receivedInformation);
                    // Only a flag of 1 refreshes the list. Any other value shows the server's
                    // message, or a default failure text.
                    int updateId = Integer.parseInt(jsonObject.getString("successDeleteGoals"));
                    String title = "", message = "";
                    if(jsonObject.has("title"))
                        title = jsonObject.getString("title");
                    if(updateId==1){
                        customProgres.hideProgress();
                        getAllGoals();
                        if(jsonObject.has("message"))  message = jsonObject.getString("message");
                        else message = mainActivity.getSafeString(R.string.goals_activity_15);
                    }else{
                        if(jsonObject.has("message"))  message = jsonObject.getString("message");
                        else message = mainActivity.getSafeString(R.string.goals_activity_16);
                    }
                    new LayoutUtilities.CustomDialog(mainActivity, title, message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }catch (Exception e){
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity,"", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
                // The dialog is hidden on every success path, whatever the flag or parse outcome.
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                new LayoutUtilities.CustomDialog(mainActivity,"", mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }
        });
    }
}
