/*
 * Loads a member's physical-evaluation parameters and their recorded values from a REST endpoint,
 * then shows them either as a table grouped by evaluation type or as a WebView chart for each
 * parameter that has a goal. getPhysicalEvaluationsTypesAndParametersValues fills parameters,
 * evalTypes and parametersFiltered, and the render path changeTab → setLayoutTable/setLayoutGraph
 * → changeOptionTable/changeOptionGraphs draws from those lists using currentEvalTypeIndex and
 * currentParameterIndex. The register callbacks (saveRegist, editRegist, deleteRegist) post to the
 * server, then clear the cached lists and fetch again. A response body whose "status" field is
 * outside 200–299 registers the fragment with AccessTokenUtilities, records which request to
 * repeat, and onTokenChange replays it once a token is issued.
 */
package com.belvidex.village.physicalevaluation;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.belvidex.village.VirtualGymGraphsExpanded;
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
 * A simple {@link Fragment} subclass.
 */
public class VirtualGymPhysicalEvaluationFragment extends Fragment implements TokenObserver, Filtrable, LayoutUtilities.EditableRegist{

    RecyclerView recyclerView;
    ImageView imageViewMore;
    ImageView imageViewFilter;
    ImageView imageViewFilterAtive;

    WebView webViewGraph;

    Button buttonSendNotification;

    TextView textViewChangeToTable;
    TextView textViewChangeToGraph;
    TextView textViewTabTitle;

    LinearLayout relativeLayoutGraphs;
    RelativeLayout relativeLayoutNoGoal;
    RelativeLayout relativeLayoutGraphs2;

    View viewShadow;

    LinearLayout linearLayoutTabs;
    LinearLayout linearLayoutOptions;

    TextView textViewLastRegistProfs;
    TextView textViewLastRegistClients;
    TextView textViewLastRegistAbv;
    TextView textViewLastGoalsProfs;
    TextView textViewLastGoalsClients;
    TextView textViewLastGoalsAbv;
    TextView textViewNoGoals;
    ImageView imageViewExpandView;

    LinearLayout linearLayoutLegend;

    /**
     * Built only once, from the first successful response, and holds only groups that own at least
     * one parameter; the table tab shows one swipeable page per entry.
     */
    ArrayList<EvalType> evalTypes;
    /**
     * Every parameter with its regs, in server order; set to null by filter() and deleteRegist so
     * that the next response rebuilds it.
     */
    ArrayList<Parameter> parameters;
    /**
     * The subset of parameters that hasGoal marks; it drives the chart tab, and
     * currentParameterIndex indexes into it.
     */
    ArrayList<Parameter> parametersFiltered;


    /**
     * Holds the localized label of the active tab, either table_label or graph_label, compared
     * with getSafeString results rather than with a constant.
     */
    String currentTab;
    /**
     * Placeholder text that the first response replaces with its "notas" field, or with an empty
     * string when the field is missing.
     */
    String notes = "teste notas";
    String ativities = "teste atividades";

    /**
     * Set to 0 whenever an add-register dialog opens; no other value is assigned to it in this
     * class.
     */
    Integer result;

    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    MainActivity mainActivity;

    private Subject mAccessTokenUtilities;
    /**
     * Stays null unless a token renewal is pending; onTokenChange reads it and then resets it to
     * null.
     */
    private Integer requestToReload = null;
    // request to repeat after the token is renewed
    // 1 -> reload the evaluations
    // 2 -> delete regist

    private ArrayList<Integer> idsToReload;

    View view;
    LayoutInflater inflater;

    /**
     * Index into evalTypes for the table page that is shown; swipes wrap it around the ends of the
     * list.
     */
    int currentEvalTypeIndex = 0;
    /**
     * Index into parametersFiltered for the chart that is shown; changeOptionGraphs and the menu
     * handler clamp it to the last valid index before using it.
     */
    int currentParameterIndex = 0;

    /**
     * Page indicator images for the table tab, one per evalTypes entry, in the same order, so that
     * index i highlights type i.
     */
    private ArrayList<ImageView> allImageViewTabs = new ArrayList<>();
    /**
     * Page indicator images for the chart tab, one per parametersFiltered entry; setLayoutGraph
     * replaces the list each time it runs.
     */
    private ArrayList<ImageView> allImageViewTabsGrahps = new ArrayList<>();

    /**
     * Created with the fragment on the main thread; it delays revealing the chart after the page
     * finishes loading.
     */
    Handler handler = new Handler();

    /**
     * Parses reg.dataRegisto values such as "yyyy-MM-dd HH:mm:ss"; when parsing fails the raw
     * string is shown instead.
     */
    SimpleDateFormat simpleDateFormatDataBase;
    /**
     * Parses the date-only goal fields minDateProfs and minDateClients so they can be compared.
     */
    SimpleDateFormat simpleDateFormatDataBaseDate;
    /**
     * Display format for register dates, for example day, short month name and year.
     */
    SimpleDateFormat simpleDateFormatDisplay;

    /**
     * These three Filter objects are created by setUpFilters and stay null until the table tab has
     * rendered once, so the first request goes out unfiltered.
     */
    Filter type;
    Filter parameter;
    Filter date;
    /**
     * The "filters" array from the first successful response; because it is non-null afterwards,
     * setGraphFilters runs only once.
     */
    JSONArray filters;

    /**
     * The type, parameter and date filters, in that order, handed to VirtualGymFiltersFragment.
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * Server filters whose id is 1 or 2, sorted; passed to the expanded chart view.
     */
    private ArrayList<Filter> filtersGraphs;

    /**
     * Guards setUpFilters so the filter list and its click listener are built once per fragment
     * instance.
     */
    Boolean filterSet = false;

    /**
     * Must run after mainActivity is set, because prefs is read through it, and before any request
     * or render, since every later method relies on these views, formats and the progress dialog.
     */
    public void importarAssets(View view){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDataBaseDate = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDisplay = new SimpleDateFormat("dd MMM yyyy");

        textViewChangeToTable = (TextView) view.findViewById(R.id.textViewChangeToTable);
        textViewChangeToGraph = (TextView) view.findViewById(R.id.textViewChangeToGraph);
        linearLayoutTabs = (LinearLayout) view.findViewById(R.id.linearLayoutTabs);
        linearLayoutLegend = (LinearLayout) view.findViewById(R.id.linearLayoutLegend);
        textViewTabTitle = (TextView) view.findViewById(R.id.textViewTabTitle);
        linearLayoutOptions = (LinearLayout) view.findViewById(R.id.linearLayoutOptions);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        imageViewMore = (ImageView) view.findViewById(R.id.imageViewMore);
        imageViewFilter = (ImageView) view.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) view.findViewById(R.id.imageViewFilterAtive);
        relativeLayoutGraphs = (LinearLayout) view.findViewById(R.id.relativeLayoutGraphs);
        webViewGraph = (WebView) view.findViewById(R.id.webViewGraph);

        textViewLastRegistProfs = (TextView) view.findViewById(R.id.textViewLastRegistProfs);
        textViewLastRegistClients = (TextView) view.findViewById(R.id.textViewLastRegistClients);
        textViewLastRegistAbv = (TextView) view.findViewById(R.id.textViewLastRegistAbv);
        textViewLastGoalsProfs = (TextView) view.findViewById(R.id.textViewLastGoalsProfs);
        textViewLastGoalsClients = (TextView) view.findViewById(R.id.textViewLastGoalsClients);
        textViewLastGoalsAbv = (TextView) view.findViewById(R.id.textViewLastGoalsAbv);
        imageViewExpandView = (ImageView) view.findViewById(R.id.imageViewExpandView);
        relativeLayoutGraphs2 = (RelativeLayout) view.findViewById(R.id.relativeLayoutGraphs2);

        relativeLayoutNoGoal = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) view.findViewById(R.id.textViewNoGoals);

        buttonSendNotification = (Button) view.findViewById(R.id.buttonSendNotification);

        viewShadow = view.findViewById(R.id.viewShadow);

        // Kept so that setLayoutTable and setLayoutGraph can attach swipe listeners to the root
        // view.
        this.view = view;

        textViewChangeToTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(mainActivity.getSafeString(R.string.table_label));
            }
        });

        textViewChangeToGraph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTab(mainActivity.getSafeString(R.string.graph_label));
            }
        });

        imageViewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before the data arrives, or when no parameter has a goal, the options button
                // does nothing.
                if(parametersFiltered == null || parametersFiltered.size() == 0){
                    return;
                }

                // After a reload the filtered list can be shorter than before; for example with 3
                // entries and an index of 5, the index becomes 2 so the get below stays in range.
                if(currentParameterIndex > parametersFiltered.size()-1){
                    currentParameterIndex = parametersFiltered.size()-1;
                }
                final LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                List<String> labels = new ArrayList<>();
                // labels, icons and actions are parallel lists that must stay the same length and
                // order: the chart tab gets add, edit, activities and notes, while the table tab
                // gets only activities and notes.
                if(currentTab.equals(mainActivity.getSafeString(R.string.graph_label))){
                    labels.add(mainActivity.getSafeString(R.string.new_reg_label));
                    labels.add(mainActivity.getSafeString(R.string.edit_phy_label));
                }
                labels.add(mainActivity.getSafeString(R.string.last_acti_label));
                labels.add(mainActivity.getSafeString(R.string.last_notes_label));

                List<Integer> icons = new ArrayList<>();
                if(currentTab.equals(mainActivity.getSafeString(R.string.graph_label))){
                    icons.add(R.drawable.adicionar_180);
                    icons.add(R.drawable.editar_180);
                }
                icons.add(R.drawable.ati_new_phy);
                icons.add(R.drawable.obs_new_phy);


                // Captured as final so the listeners below act on the parameter that was selected
                // when the menu opened, even if the index changes later.
                final Parameter parameter = parametersFiltered.get(currentParameterIndex);

                List<View.OnClickListener> actions = new ArrayList<>();

                if(currentTab.equals(mainActivity.getSafeString(R.string.graph_label))){
                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result = 0;
                            // The fragment passes itself as the EditableRegist callback, so a
                            // value saved in this dialog comes back through saveRegist.
                            LayoutUtilities.AddRegistDialog addRegistDialog = new LayoutUtilities.AddRegistDialog(mainActivity, parameter.abreviatura, parameter.idVariaveisAvaliacaoFisica, VirtualGymPhysicalEvaluationFragment.this);
                            addRegistDialog.showDialog();

                            dialog.dismissDialog();
                        }
                    });

                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Builds parallel lists from regs whose type is 1 or 2, using -1 when
                            // a reg's id is 0. A header holds the date only on the first of
                            // consecutive regs with the same date, so dates A, A, B give headers
                            // A, "", B. An unparseable date goes raw into dates and adds no
                            // header.
                            ArrayList<Integer> ids = new ArrayList<>();
                            ArrayList<String> dates = new ArrayList<>();
                            ArrayList<String> result = new ArrayList<>();
                            ArrayList<String> erro = new ArrayList<>();
                            ArrayList<String> headers = new ArrayList<>();

                            String lastDate = null;

                            for(Parameter.Reg reg: parameter.regs){
                                if(reg.type <= 2){
                                    if(reg.idRespostasAvaliacaoFisicaClientes != 0) {
                                        ids.add(reg.idRespostasAvaliacaoFisicaClientes);
                                    }else{
                                        ids.add(-1);
                                    }
                                    try {
                                        String rc = simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(reg.dataRegisto));
                                        dates.add(rc);
                                        if(lastDate != null && lastDate.equals(rc)){
                                            headers.add("");
                                        }else{
                                            headers.add(rc);
                                            lastDate = rc;
                                        }
                                    } catch (ParseException e) {
                                        dates.add(reg.dataRegisto);
                                    }
                                    result.add(reg.resposta);
                                    erro.add("");
                                }
                            }

                            // Opens in "update" mode with the fragment as callback, so confirmed
                            // edits come back through this class's register methods.
                            LayoutUtilities.EditOrDeleteRegistDialog addRegistDialog = new LayoutUtilities.EditOrDeleteRegistDialog(mainActivity, parameter.idVariaveisAvaliacaoFisica, ids, dates, result, erro, headers, VirtualGymPhysicalEvaluationFragment.this, "update", true);
                            addRegistDialog.showDialog();

                            dialog.dismissDialog();

                        }
                    });
                }

                actions.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the text from the last response's "recomendacoes" field, or the
                        // placeholder if no response has arrived yet.
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.last_acti_label), ativities, R.layout.custom_dialog_4);
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                        dialog.dismissDialog();
                    }
                });

                actions.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the "notas" text from the latest response.
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.last_notes_label), notes, R.layout.custom_dialog_4);
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                        dialog.dismissDialog();
                    }
                });

                // Binds the parallel lists into the bottom sheet; it must be called before
                // showDialog.
                dialog.setUPDialog(labels, icons, actions);

                dialog.showDialog();

            }
        });

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching, as a Fragment must, because the container adds the returned
        // view itself.
        final View view = inflater.inflate(R.layout.physical_evaluation_new, container, false);

        // Assigned before importarAssets, which reads preferences through mainActivity.
        mainActivity = (MainActivity) getActivity();

        importarAssets(view);

        // Set before the request starts, so the asynchronous response already knows which tab to
        // render.
        currentTab = mainActivity.getSafeString(R.string.table_label);

        // The request is asynchronous, so the views stay empty until its onSuccess renders them.
        getPhysicalEvaluationsTypesAndParametersValues();

        ((TextView)view.findViewById(R.id.textView0)).setText(mainActivity.getSafeString(R.string.prof));
        ((TextView)view.findViewById(R.id.textView1)).setText(mainActivity.getSafeString(R.string.meta_prof));
        ((TextView)view.findViewById(R.id.textView2)).setText(mainActivity.getSafeString(R.string.meu));
        ((TextView)view.findViewById(R.id.textView3)).setText(mainActivity.getSafeString(R.string.meta_cliente));

        return view;
    }

    /**
     * Restyles the two tab labels, making the active one bold, 14dip and black and the other
     * regular, 13dip and grey, then rebuilds the content for the new tab.
     */
    private void changeTab(String tab){

        // Selecting the tab already shown does nothing, so it neither restyles nor re-renders.
        if(currentTab.equals(tab)){
            return;
        }

        currentTab = tab;

        Typeface bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        Typeface regular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        // A string that matches neither label still becomes currentTab but renders nothing.
        if(currentTab.equals(mainActivity.getSafeString(R.string.table_label))){

            textViewChangeToTable.setTypeface(bold);
            textViewChangeToGraph.setTypeface(regular);

            textViewChangeToTable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            textViewChangeToGraph.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);

            textViewChangeToTable.setTextColor(Color.rgb(0, 0, 0));
            textViewChangeToGraph.setTextColor(Color.rgb(180, 180, 180));

            textViewChangeToTable.setBackgroundResource(R.drawable.active_category_background_new);
            textViewChangeToGraph.setBackgroundResource(R.drawable.de_active_category_background_new);

            setLayoutTable();

        }else if(currentTab.equals(mainActivity.getSafeString(R.string.graph_label))){

            textViewChangeToTable.setTypeface(regular);
            textViewChangeToGraph.setTypeface(bold);

            textViewChangeToTable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            textViewChangeToGraph.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            textViewChangeToTable.setTextColor(Color.rgb(180, 180, 180));
            textViewChangeToGraph.setTextColor(Color.rgb(0, 0, 0));

            textViewChangeToTable.setBackgroundResource(R.drawable.de_active_category_background_new);
            textViewChangeToGraph.setBackgroundResource(R.drawable.active_category_background_new);

            setLayoutGraph();

        }
    }

    /**
     * Get the physical evaluations and it parameters from the server
     */
    private void getPhysicalEvaluationsTypesAndParametersValues() {

        // numSocio is always sent, and is empty when it is missing from preferences; the filter
        // parameters below are added only when set.
        RequestParams p = new RequestParams();
        p.put("numSocio", prefs.getString("numSocio", ""));

        // Filter item id 1 adds filterProfs and id 2 adds filterClients; selecting both sends both
        // flags.
        if(type != null){
            for(FilterItem filterItem: type.filterItems){
                if(filterItem.selected){
                    if(filterItem.id == 1){
                        p.put("filterProfs", "1");
                    }else if(filterItem.id == 2){
                        p.put("filterClients", "1");
                    }
                }
            }
        }

        // The ids of the selected parameters are joined with commas, so ids 4 and 7 give "4,7";
        // the key is left out when none is selected.
        ArrayList<String> parametersSelected = new ArrayList<>();
        if(parameter != null){
            for(FilterItem filterItem: parameter.filterItems){
                if(filterItem.selected){
                    parametersSelected.add(String.valueOf(filterItem.id));
                }
            }
        }

        if(!parametersSelected.isEmpty()){
            p.put("filterParameters", TextUtils.join(",", parametersSelected));
        }

        // Expects filterResult in the form "dateFilter=1?START##END", which yields dataInicio
        // START and dataFim END. Without "##", params[1] throws after dataInicio was already
        // added, and the empty catch lets the request go on with only the start date.
        if(date != null){
            if(!date.filterResult.equals("") && date.filterResult.contains("dateFilter=1?")){
                try {
                    String[] params = date.filterResult.replace("dateFilter=1?", "").split("##");

                    p.put("dataInicio", params[0]);
                    p.put("dataFim", params[1]);

                }catch (Exception e){

                }
            }
        }

        // The token is read from preferences on each call, so a token renewed by
        // AccessTokenUtilities is used by the next request.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiPhysicalEvaluation.php?method=getPhysicalEvaluationsTypesAndParametersValues", p, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject response = null;
                try {
                    response = new JSONObject(responseString);
                    // A "status" field in the body, not the HTTP code, outside 200–299 counts as a
                    // token problem: the fragment subscribes, marks request 1 and asks for a new
                    // token, and onTokenChange then repeats this fetch.
                    if(response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299)){ // unexpected response
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationFragment.this);
                        requestToReload = 1;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    response = new JSONObject(responseString);
                    if(Integer.valueOf(response.getInt("successGetPhysicalEvaluationsTypesAndParametersValues")) == 1){

                        JSONArray getPhysicalEvaluationsTypes;
                        JSONArray getParamenters;
                        JSONArray getClientGoalsMobile;

                        // The filter definitions are taken only from the first successful
                        // response; later reloads keep them.
                        if(filters == null) {
                            filters = response.getJSONArray("filters");
                            setGraphFilters(filters);
                        }

                        // Collects the group id of each parameter so that only groups with at
                        // least one parameter become evalTypes.
                        ArrayList<Integer> idGrupoAvaliacaoFisicas = new ArrayList<>();

                        // The whole rebuild runs only when parameters is null, which is the case
                        // at first load and after filter() or deleteRegist; otherwise only the
                        // notes and the layout refresh happen.
                        if(parameters == null) {

                            parameters = new ArrayList<>();

                            if(response.has("getParamenters")) {
                                getParamenters = response.getJSONArray("getParamenters");
                            }else{
                                getParamenters = new JSONArray();
                            }
                            for (int i = 0; i < getParamenters.length(); i++) {
                                JSONObject obj = (JSONObject) getParamenters.get(i);
                                // A missing key throws a JSONException, which ends the parsing and
                                // shows the no-communication dialog from the outer catch.
                                Parameter parameter = new Parameter(obj.getInt("idVariaveisAvaliacaoFisica"), obj.getString("descricao"), obj.getInt("fk_idGrupoAvaliacaoFisica"), obj.getInt("fk_idTipoPergunta"));

                                JSONArray regs;
                                if(obj.has("regs")) {
                                    regs = obj.getJSONArray("regs");
                                }else{
                                    regs = new JSONArray();
                                }
                                for (int j = 0; j < regs.length(); j++) {
                                    JSONObject objReg = (JSONObject) regs.get(j);

                                    // Regs keep the server's order; the table draws them in that
                                    // order and gives the last row it shows a neutral "=" trend.
                                    Parameter.Reg reg = new Parameter.Reg(objReg.getString("dataRegisto"), objReg.getString("resposta"), objReg.getString("result"), objReg.getInt("type"), objReg.getInt("idRespostasAvaliacaoFisicaClientes"));

                                    parameter.addReg(reg);
                                }

                                idGrupoAvaliacaoFisicas.add(parameter.fk_idGrupoAvaliacaoFisica);
                                parameters.add(parameter);
                            }

                            // evalTypes is never reset, so the table pages keep the groups from
                            // the first response even when later filtered responses hold fewer
                            // parameters.
                            if(evalTypes == null) {

                                evalTypes = new ArrayList<>();

                                if(response.has("getPhysicalEvaluationsTypes")) {
                                    getPhysicalEvaluationsTypes = response.getJSONArray("getPhysicalEvaluationsTypes");
                                }else{
                                    getPhysicalEvaluationsTypes = new JSONArray();
                                }
                                for (int i = 0; i < getPhysicalEvaluationsTypes.length(); i++) {
                                    JSONObject obj = (JSONObject) getPhysicalEvaluationsTypes.get(i);

                                    // For example, if the parameters belong to groups 1 and 3, a
                                    // type for group 2 is skipped.
                                    if(idGrupoAvaliacaoFisicas.contains(obj.getInt("idGrupoAvaliacaoFisica"))){

                                        EvalType evalType = new EvalType(obj.getInt("idGrupoAvaliacaoFisica"), obj.getString("descricao"));
                                        evalTypes.add(evalType);
                                    }
                                }
                            }

                            if(response.has("getClientGoalsMobile")) {
                                getClientGoalsMobile = response.getJSONArray("getClientGoalsMobile");
                            }else{
                                getClientGoalsMobile = new JSONArray();
                            }
                            // Each goal row is matched to parameters by idVariaveisAvaliacaoFisica
                            // in a nested scan, so the cost grows with the number of goals times
                            // the number of parameters.
                            for (int i = 0; i < getClientGoalsMobile.length(); i++) {
                                JSONObject obj = (JSONObject) getClientGoalsMobile.get(i);

                                for(Parameter parameter: parameters){
                                    if(parameter.idVariaveisAvaliacaoFisica == obj.getInt("idVariaveisAvaliacaoFisica")){
                                        String md = "";
                                        // org.json returns the text "null" for JSON null. When
                                        // both dates exist the earlier one wins, and a tie keeps
                                        // minDateProfs; when only one exists it is used; when
                                        // neither exists, or a date fails to parse, minDate stays
                                        // "".
                                        if(!obj.getString("minDateProfs").equals("null") && !obj.getString("minDateClients").equals("null")){
                                            try {

                                                Date d1 = simpleDateFormatDataBaseDate.parse(obj.getString("minDateProfs"));
                                                Date d2 = simpleDateFormatDataBaseDate.parse(obj.getString("minDateClients"));
                                                if(d1.after(d2)) {
                                                    md = obj.getString("minDateClients");
                                                }else{
                                                    md = obj.getString("minDateProfs");
                                                }
                                            } catch (ParseException e) {
                                                md = "";
                                            }
                                        }else if(!obj.getString("minDateProfs").equals("null")){
                                            md = obj.getString("minDateProfs");
                                        }else if(!obj.getString("minDateClients").equals("null")) {
                                            md = obj.getString("minDateClients");
                                        }

                                        // idMetas is passed as null when the server sent JSON
                                        // null, because getInt would throw on it.
                                        parameter.setHasGoal(obj.getString("abreviatura"), obj.getString("valorMeta"), obj.getString("valorMetaDoCliente"), obj.getString("valorAtualCliente"), obj.getString("valorCriadoPorCliente"), !obj.getString("idMetas").equals("null")?obj.getInt("idMetas"):null, md);
                                    }
                                }

                            }

                            // Keeps the parameters marked hasGoal, in their original order; these
                            // are the only ones that get chart pages.
                            if(parametersFiltered == null){

                                parametersFiltered = new ArrayList<>();
                                for(int i = 0; i < parameters.size(); i++){
                                    Parameter parameter = parameters.get(i);
                                    if(parameter.hasGoal){
                                        parametersFiltered.add(parameter);
                                    }
                                }

                            }

                        }

                        // These are refreshed on every successful response, including reloads that
                        // skip the rebuild above.
                        notes = response.has("notas")?response.getString("notas"):"";
                        ativities = response.has("recomendacoes")?response.getString("recomendacoes"):"";

                        // With no parameters, the tabs, filter, legend, options and notification
                        // button are hidden and the empty panel shows the no-register message;
                        // otherwise the controls come back and the current tab is redrawn.
                        if(parameters.size() == 0){
                            imageViewMore.setVisibility(View.GONE);
                            linearLayoutTabs.setVisibility(View.GONE);
                            imageViewFilter.setVisibility(View.GONE);
                            linearLayoutLegend.setVisibility(View.GONE);
                            viewShadow.setVisibility(View.GONE);
                            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                            buttonSendNotification.setVisibility(View.GONE);
                            textViewNoGoals.setText(mainActivity.getSafeString(R.string.no_plan_regists));
                        }else{

                            relativeLayoutNoGoal.setVisibility(View.GONE);

                            imageViewMore.setVisibility(View.VISIBLE);
                            linearLayoutTabs.setVisibility(View.VISIBLE);
                            imageViewFilter.setVisibility(View.VISIBLE);
                            linearLayoutLegend.setVisibility(View.VISIBLE);
                            viewShadow.setVisibility(View.VISIBLE);

                            if(currentTab.equals(mainActivity.getSafeString(R.string.graph_label))){
                                setLayoutGraph();
                            }else{
                                setLayoutTable();
                            }
                        }

                    }else{
                        // The success flag is present but not 1, so a generic no-communication
                        // dialog is shown.
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.av_7));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                // Hides any progress dialog still open from a chart load or from a register call
                // that reloaded.
                customProgres.hideProgress();
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();
            }
        });

    }

    /**
     * Does nothing until the first response has built evalTypes. Otherwise it shows the list,
     * builds one indicator per evaluation type with click and swipe navigation, and creates the
     * filters on the first run.
     */
    private void setLayoutTable(){

        if(evalTypes == null){
            return;
        }

        recyclerView.setVisibility(View.VISIBLE);
        imageViewFilter.setVisibility(View.VISIBLE);

        relativeLayoutGraphs.setVisibility(View.GONE);
        webViewGraph.setVisibility(View.GONE);
        imageViewExpandView.setVisibility(View.GONE);

        // Runs before the indicators are rebuilt, so it only fills the title and the list here;
        // the loop below colours the new indicators itself.
        changeOptionTable();

        // The inflater is created only here, and setLayoutGraph needs it, so the chart tab renders
        // nothing until the table tab has been shown once.
        if(inflater == null) {
            inflater = LayoutInflater.from(mainActivity);
        }

        linearLayoutOptions.removeAllViews();
        // Cleared so that indicator i lines up with evalTypes index i in changeOptionTable.
        allImageViewTabs.clear();
        for(int i = 0; i < evalTypes.size(); i++) {

            EvalType evalResult = evalTypes.get(i);
            View vi = inflater.inflate(R.layout.image_view_aux, null);
            ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);
            if(i == currentEvalTypeIndex){
                imageView.setImageResource(R.drawable.bar_selected);
            }else{
                imageView.setImageResource(R.drawable.bar_unselected);
            }

            allImageViewTabs.add(imageView);

            final int finalI = i;
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentEvalTypeIndex = finalI;
                    changeOptionTable();
                }
            });

            linearLayoutOptions.addView(vi);

        }

        OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mainActivity) {
            @Override
            public void onSwipeRight() {
                // Swiping wraps around: with 3 types, a right swipe from 0 goes to 2, and a left
                // swipe from 2 goes back to 0.
                currentEvalTypeIndex--;
                if (currentEvalTypeIndex < 0) {
                    currentEvalTypeIndex = evalTypes.size()-1;
                }
                changeOptionTable();
            }
            @Override
            public void onSwipeLeft() {
                currentEvalTypeIndex++;
                if (currentEvalTypeIndex > evalTypes.size()-1) {
                    currentEvalTypeIndex = 0;
                }
                changeOptionTable();
            }
        };

        // The listener is set on both the root and the RecyclerView so that swipes over the list
        // also change the page; setLayoutGraph later replaces only the root's listener.
        view.setOnTouchListener(onSwipeTouchListener);
        recyclerView.setOnTouchListener(onSwipeTouchListener);

        // Runs after parameters exists, which is why the parameter filter can list every
        // parameter; filterSet turns later calls into no-ops.
        setUpFilters();

    }

    /**
     * Highlights the current indicator, titles the page with the type description, and lists the
     * parameters whose group id matches. A new adapter and layout manager are created on each
     * call, so the scroll position resets.
     */
    public void changeOptionTable(){

        if(evalTypes == null || parameters == null){
            return;
        }

        for(int i = 0; i < allImageViewTabs.size(); i++){
            ImageView imageView = allImageViewTabs.get(i);
            if(i == currentEvalTypeIndex){
                imageView.setImageResource(R.drawable.bar_selected);
            }else{
                imageView.setImageResource(R.drawable.bar_unselected);
            }
        }

        EvalType evalResult = evalTypes.get(currentEvalTypeIndex);
        textViewTabTitle.setText(evalResult.desc);

        ArrayList<Parameter> toShow = new ArrayList<>();
        int id = evalResult.id;
        for(Parameter parameter: parameters){
            if(parameter.fk_idGrupoAvaliacaoFisica == id){
                toShow.add(parameter);
            }
        }

        // The adapter keeps this layout manager so that its back-to-top action can scroll to a
        // card.
        final LinearLayoutManager llm = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        CustomAdapter customAdapter = new CustomAdapter(llm, toShow);
        recyclerView.setAdapter(customAdapter);
        recyclerView.setLayoutManager(llm);

    }

    /**
     * Needs the filtered list and the inflater, which setLayoutTable creates. It hides the table
     * and both filter icons, builds one indicator per goal parameter, and wires click and swipe to
     * change the chart.
     */
    private void setLayoutGraph(){

        if(parametersFiltered != null && inflater != null) {

            recyclerView.setVisibility(View.GONE);
            imageViewFilter.setVisibility(View.GONE);
            imageViewFilterAtive.setVisibility(View.GONE);

            relativeLayoutGraphs.setVisibility(View.VISIBLE);

            // Runs before the indicators are rebuilt; it clamps the index, fills the values and
            // starts loading the chart, while the loop below colours the new indicators.
            changeOptionGraphs();

            allImageViewTabsGrahps = new ArrayList<>();

            linearLayoutOptions.removeAllViews();
            for(int i = 0; i < parametersFiltered.size(); i++) {
                final Parameter parameter = parametersFiltered.get(i);
                View vi = inflater.inflate(R.layout.image_view_aux, null);
                ImageView imageView = (ImageView) vi.findViewById(R.id.imageView);
                if(i == currentParameterIndex){
                    imageView.setImageResource(R.drawable.bar_selected);
                }else{
                    imageView.setImageResource(R.drawable.bar_unselected);
                }

                allImageViewTabsGrahps.add(imageView);

                final int finalI = i;
                vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        currentParameterIndex = finalI;
                        changeOptionGraphs();
                    }
                });

                linearLayoutOptions.addView(vi);
            }

            // Only the root gets the chart swipe listener; the RecyclerView keeps its table
            // listener, but it is hidden while this tab is shown.
            view.setOnTouchListener(new OnSwipeTouchListener(mainActivity) {
                @Override
                public void onSwipeRight() {
                    // Wraps in the same way as the table swipe, but over parametersFiltered.
                    currentParameterIndex--;
                    if (currentParameterIndex < 0) {
                        currentParameterIndex = parametersFiltered.size()-1;
                    }
                    changeOptionGraphs();
                }
                @Override
                public void onSwipeLeft() {
                    currentParameterIndex++;
                    if (currentParameterIndex > parametersFiltered.size()-1) {
                        currentParameterIndex = 0;
                    }
                    changeOptionGraphs();
                }
            });

        }

    }

    /**
     * Clamps the index, shows the chosen parameter's title, latest values and goals, wires the
     * expand button, and reloads the WebView chart.
     */
    public void changeOptionGraphs(){

        if(parametersFiltered == null || parametersFiltered.size() == 0){
            return;
        }

        // For example, if the list shrinks from 4 to 2 entries while the index is 3, the index
        // becomes 1.
        if(currentParameterIndex > parametersFiltered.size()-1){
            currentParameterIndex = parametersFiltered.size()-1;
        }

        for(int i = 0; i < allImageViewTabsGrahps.size(); i++){
            ImageView imageView = allImageViewTabsGrahps.get(i);
            if(i == currentParameterIndex){
                imageView.setImageResource(R.drawable.bar_selected);
            }else{
                imageView.setImageResource(R.drawable.bar_unselected);
            }
        }

        final Parameter parameter = parametersFiltered.get(currentParameterIndex);
        textViewTabTitle.setText(parameter.descricao);

        // The professional and client values and goals come from the goal row matched in the
        // fetch; the abbreviation labels each unit.
        textViewLastRegistProfs.setText(parameter.valorAtualCliente);
        textViewLastRegistClients.setText(parameter.valorCriadoPorCliente);
        textViewLastRegistAbv.setText(parameter.abreviatura);

        relativeLayoutGraphs2.setVisibility(View.VISIBLE);

        textViewLastGoalsProfs.setText(parameter.valorMeta);
        textViewLastGoalsClients.setText(parameter.valorMetaDoCliente);
        textViewLastGoalsAbv.setText(parameter.abreviatura);

        // The URL is BASE_URL +
        // "chartsNew/index.php?typeOfGraph=3&numSocio=N&typeFilter=ID&limite=5"; for example
        // numSocio 42 and parameter 7 end in "typeFilter=7&limite=5".
        final StringBuilder baseUrl = new StringBuilder();
        baseUrl.append(Constants.BASE_URL);
        baseUrl.append("chartsNew/index.php?");
        baseUrl.append("typeOfGraph=");
        baseUrl.append(3);
        baseUrl.append("&numSocio=");
        baseUrl.append(prefs.getString("numSocio", ""));
        baseUrl.append("&typeFilter=");

        // the expanded view appends the parameter id itself
        final String expandedBaseUrl = baseUrl.toString();

        // The sorted chart filters from setGraphFilters, wrapped so they can travel in the
        // expanded view's Bundle.
        FilterArrayList serializable = new FilterArrayList(filtersGraphs);

        // The listener takes the URL snapshot made before the id is appended, and passes the id
        // separately as typeFilter, together with minDate and the chart filters.
        imageViewExpandView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment parentFragment = new VirtualGymGraphsExpanded();
                Bundle mBundle = new Bundle();
                mBundle.putString("baseUrl", expandedBaseUrl);
                mBundle.putSerializable("filtersGraphs", serializable);
                mBundle.putString("minDate", parameter.minDate);
                mBundle.putString("typeFilter", String.valueOf(parameter.idVariaveisAvaliacaoFisica));
                parentFragment.setArguments(mBundle);
                mainActivity.changeFragment(parameter.descricao, false, parentFragment);
            }
        });

        // Must come after the snapshot above; appending earlier would give the expanded view a URL
        // that already holds an id.
        baseUrl.append(parameter.idVariaveisAvaliacaoFisica);

        baseUrl.append("&limite=");
        baseUrl.append(5);

        Log.d("RESTCLIENT", baseUrl.toString());

        // The old chart is hidden and blanked before loading, so a previous parameter's graph
        // never shows under the new title; API levels below 18 use clearView instead of
        // about:blank.
        webViewGraph.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT < 18) {
            webViewGraph.clearView();
        } else {
            webViewGraph.loadUrl("about:blank");
        }
        imageViewExpandView.setVisibility(View.GONE);

        // JavaScript is turned on for the chart page, and caching is turned off so each load
        // fetches the current data.
        webViewGraph.getSettings().setPluginState(WebSettings.PluginState.ON);
        webViewGraph.getSettings().setJavaScriptEnabled(true);
        webViewGraph.getSettings().setAppCacheEnabled(false);
        webViewGraph.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Fully transparent, so the chart sits on the layout's own background.
        webViewGraph.setBackgroundColor(Color.argb(0, 255, 255, 255));

        webViewGraph.setWebViewClient(new WebViewClient() {
            // This also fires for about:blank, so the URL check keeps the blank page from
            // revealing the view or hiding the progress; the 500 ms delay lets the page draw
            // before it is shown.
            public void onPageFinished(WebView view, final String url) {
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!url.equals("about:blank")) {
                            webViewGraph.setVisibility(View.VISIBLE);
                            imageViewExpandView.setVisibility(View.VISIBLE);
                            customProgres.hideProgress();
                        }
                    }
                }, 500);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }

        });
        // Posted to the WebView's queue, so the progress dialog opens and the load starts after
        // the current UI pass; onPageFinished closes it.
        webViewGraph.post(new Runnable() {
            @Override
            public void run() {
                customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
                webViewGraph.loadUrl(baseUrl.toString());
            }

        });

    }

    /**
     * Converts the server "filters" array into Filter objects, keeping only ids 1 and 2. An entry
     * with missing keys is logged and skipped while the others are still read.
     */
    private void setGraphFilters(JSONArray filters){

        if(filtersGraphs == null){
            filtersGraphs = new ArrayList<>();
            for(int i = 0; i < filters.length(); i++){
                try {

                    JSONObject filterJsonObject = filters.getJSONObject(i);
                    JSONArray filterJsonArray = filterJsonObject.getJSONArray("listOptions");

                    int filterId = filterJsonObject.getInt("id");

                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int j = 0; j < filterJsonArray.length(); j++) {
                        JSONObject filterItem = filterJsonArray.getJSONObject(j);

                        FilterItem filterItem1 = new FilterItem(filterItem.getInt("id"), filterItem.getString("desc"), filterItem.getBoolean("selected"));
                        filterItems.add(filterItem1);
                    }

                    // vamos retirar as datas do filtro
                    if(filterId == 1 || filterId == 2) { // profissionais ou pessoais
                        Filter filter = new Filter(filterId, filterJsonObject.getString("desc"), filterJsonObject.getInt("type"), filterItems, filterJsonObject.getInt("order"));
                        filtersGraphs.add(filter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Needs Filter to be Comparable, as Collections.sort requires; the order comes from
            // Filter's own compareTo.
            Collections.sort(filtersGraphs);
        }
    }

    /**
     * Builds the three filters, type (items 1 and 2), parameter (one item per parameter id) and
     * date (no items), and keeps them in fields. The fetch and filter() read their selections, and
     * the filter icon opens VirtualGymFiltersFragment with them.
     */
    private void setUpFilters(){

        if(filterSet){
            return;
        }

        filterArrayList = new ArrayList<>();

        // add the type filter
        {
            ArrayList<FilterItem> filterItems = new ArrayList<>();
            FilterItem filterItem = new FilterItem(1, mainActivity.getSafeString(R.string.profissionais_label), false);
            filterItems.add(filterItem);

            filterItem = new FilterItem(2, mainActivity.getSafeString(R.string.pessoais_label), false);
            filterItems.add(filterItem);

            this.type = new Filter(1, mainActivity.getSafeString(R.string.type_label), 1, filterItems);
            filterArrayList.add(this.type);
        }

        // add the parameter filter
        {
            ArrayList<FilterItem> filterItems = new ArrayList<>();
            FilterItem filterItem;
            // Options come from the parameters present at first render, because filterSet stops
            // any rebuild; parameters is non-null here, since evalTypes is only built alongside
            // it.
            for(Parameter parameter: parameters){
                filterItem = new FilterItem(parameter.idVariaveisAvaliacaoFisica, parameter.descricao, false);
                filterItems.add(filterItem);
            }

            this.parameter = new Filter(2, mainActivity.getSafeString(R.string.parametro_label), 1, filterItems);
            filterArrayList.add(this.parameter);
        }

        // add the date filter
        {
            ArrayList<FilterItem> filterItems = new ArrayList<>();
            this.date = new Filter(3, mainActivity.getSafeString(R.string.date_label), 2, filterItems);
            filterArrayList.add(this.date);
        }

        // Wrapped once, outside the listener, so each click passes the same filter list.
        final FilterArrayList serializable = new FilterArrayList(filterArrayList);
        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any exception while switching fragments is swallowed, so the tap then does
                // nothing.
                try {

                    Fragment parentFragment = new VirtualGymFiltersFragment();
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("filterArrayList", serializable);
                    parentFragment.setArguments(mBundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, parentFragment);

                } catch (Exception e) {

                }
            }
        });

        filterSet = true;

    }

    /**
     * Called as the Filtrable callback once filters change, and also after a register is saved. It
     * needs setUpFilters to have run, because type, parameter and date are dereferenced without
     * null checks.
     */
    @Override
    public void filter() {

        // The active-filter icon is shown when any type or parameter item is selected or the date
        // result is not empty; the checks stop at the first hit.
        Boolean hasFilters = false;

        for(FilterItem filterItem: type.filterItems){
            if(filterItem.selected){
                hasFilters = true;
                break;
            }
        }

        if(!hasFilters) {
            for (FilterItem filterItem : parameter.filterItems) {
                if (filterItem.selected) {
                    hasFilters = true;
                    break;
                }
            }
        }

        if(!hasFilters){
            if(!date.filterResult.equals("")){
                hasFilters = true;
            }
        }
        imageViewFilterAtive.setVisibility(hasFilters? View.VISIBLE:View.GONE);

        // Clearing both lists forces the response to rebuild them with the new query, while
        // evalTypes and filtersGraphs are kept.
        this.parameters = null;
        this.parametersFiltered = null;
        getPhysicalEvaluationsTypesAndParametersValues();

    }

    /**
     * Posts the parameter id, numSocio and answer as JSON. On success it shows any non-empty
     * server message and calls filter() to fetch again with the current filters; on failure it
     * shows the server message when one is present.
     */
    @Override
    public void saveRegist(Integer idVariaveisAvaliacaoFisica, String regist){

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject object = new JSONObject();
        try {
            object.put("fk_idVariaveisAvaliacaoFisica", idVariaveisAvaliacaoFisica);
            object.put("fk_numSocio", prefs.getString("numSocio", ""));
            object.put("resposta", regist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent as a UTF-8 JSON body through RestClient.postJson with the current token.
        StringEntity params = new StringEntity(object.toString(), "UTF-8");
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                customProgres.hideProgress();

                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response = new JSONObject(responseString);
                    // The flag is read as a string and then parsed, so a JSON number or the string
                    // "1" both work; a non-numeric value throws and shows the generic dialog.
                    int success = Integer.parseInt(response.getString("successAddPhysicalEvaluationRegistByClient"));
                    if (success == 1) {
                        if(response.has("message") && !response.getString("message").equals("")){
                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "", response.getString("message"));
                            customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            customDialog.showDialog();
                        }
                        filter();
                    }else{
                        if(response.has("message")){
                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "", response.getString("message"));
                            customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            customDialog.showDialog();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "",  mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "",  mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();

            }
        });
    }

    /**
     * Uses the same endpoint and response handling as saveRegist; the body also carries
     * idRespostasAvaliacaoFisicaClientes to name the register being changed.
     */
    @Override
    public void editRegist(Integer idVariaveisAvaliacaoFisica, Integer idRespostasAvaliacaoFisicaClientes, String regist){

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject object = new JSONObject();
        try {
            object.put("fk_idVariaveisAvaliacaoFisica", idVariaveisAvaliacaoFisica);
            object.put("idRespostasAvaliacaoFisicaClientes", idRespostasAvaliacaoFisicaClientes);
            object.put("fk_numSocio", prefs.getString("numSocio", ""));
            object.put("resposta", regist);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity params = new StringEntity(object.toString(), "UTF-8");
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=addOrUpdatePhysicalEvaluationRegisterByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                customProgres.hideProgress();

                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject response = new JSONObject(responseString);
                    int success = Integer.parseInt(response.getString("successAddPhysicalEvaluationRegistByClient"));
                    if (success == 1) {
                        if(response.has("message") && !response.getString("message").equals("")){
                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "", response.getString("message"));
                            customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            customDialog.showDialog();
                        }
                        filter();
                    }else{
                        if(response.has("message")){
                            LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "", response.getString("message"));
                            customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                            customDialog.showDialog();
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "",  mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, "",  mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();

            }
        });

    }

    /**
     * Sends {"idsToDelete":[...]}. ids is final because the response handler keeps it for a replay
     * after token renewal.
     */
    @Override
    public void deleteRegist(final ArrayList<Integer> ids){

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for(Integer id: ids){
                array.put(id);
            }
            object.put("idsToDelete", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity params = new StringEntity(object.toString(), "UTF-8");
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPhysicalEvaluation.php?method=deletePhysicalEvaluationRegistByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject response = null;
                try {
                    response = new JSONObject(responseString);
                    // On a non-2xx status the ids are saved with request 2, so onTokenChange can
                    // call deleteRegist again with the same list.
                    if(response.has("status") && (response.getInt("status") < 200 || response.getInt("status") > 299)){ // unexpected response
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymPhysicalEvaluationFragment.this);
                        requestToReload = 2;
                        idsToReload = ids;
                        ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject response2 = new JSONObject(responseString);

                    int success = Integer.parseInt(response2.getString("successDeletePhysicalEvaluationRegistByClient"));
                    if (success == 1) {

                        // On success the lists are cleared and fetched again directly, without
                        // filter(), so the active-filter icon is not recomputed.
                        customProgres.hideProgress();

                        parameters = null;
                        parametersFiltered = null;

                        getPhysicalEvaluationsTypesAndParametersValues();
                    }

                    // A message is shown whether or not the delete succeeded; a missing "title"
                    // key throws and falls into the generic dialog below.
                    if(response2.has("message") && !response2.getString("message").equals("")){
                        customProgres.hideProgress();
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, response2.getString("title"), response2.getString("message"));
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        customDialog.showDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,  mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    customDialog.showDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                customProgres.hideProgress();
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,  mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                customDialog.showDialog();

            }
        });

    }

    /**
     * A status of 1 replays the request saved in requestToReload (1 fetches, 2 deletes
     * idsToReload) and then clears it; any other status logs the user out.
     */
    @Override
    public void onTokenChange(Integer status){

        if(status == 1){
            if(requestToReload != null){
                if(requestToReload == 1){
                    getPhysicalEvaluationsTypesAndParametersValues();
                }
                if(requestToReload == 2){
                    // deleteRegist receives the list as its argument before the field is cleared,
                    // so setting idsToReload to null afterwards does not affect the new request.
                    deleteRegist(idsToReload);
                    idsToReload = null;
                }
            }
            requestToReload = null;
        }else{
            mainActivity.logout();
        }

    }

    /**
     * Shows one card per parameter of the current type. Each bind rebuilds the card's rows from
     * regs, paged by the parameter's itemsToShow, and wires the card's own menu.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {


        LinearLayoutManager linearLayoutManager;
        List<Parameter> items;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Parameter> items) {

            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View vi = LayoutInflater.from(mainActivity).inflate(R.layout.physical_evaluation_new_item_1, parent, false);
            ViewHolder viewHolder = new ViewHolder(vi);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            final Parameter item = items.get(position);

            // The options button appears only for parameters with a goal, the same ones found in
            // parametersFiltered, so the graphs action below can find its chart page.
            holder.imageViewMore.setVisibility(item.hasGoal?View.VISIBLE:View.GONE);

            holder.textViewTitle.setText(item.descricao);

            // Rows are added by hand rather than recycled, so old rows must be removed before a
            // reused holder is filled again.
            holder.linearLayout.removeAllViews();

            // count is min(itemsToShow, regs.size()); for example, with itemsToShow 5 and 3 regs,
            // 3 rows are drawn.
            int count = item.itemsToShow;

            if(item.itemsToShow > item.regs.size()){
                count = item.regs.size();
            }

            // Back-to-top appears once the card has grown past the first 5 rows.
            holder.textViewVoltarAoTopo.setVisibility(item.itemsToShow > 5?View.VISIBLE:View.GONE);
            holder.imageViewVoltarAoTopo.setVisibility(item.itemsToShow > 5?View.VISIBLE:View.GONE);

            // See-more appears only when there are more than 5 regs and not all are shown; with 12
            // regs, one tap raises 5 to 15, all 12 rows are drawn, and the link hides.
            holder.textViewSeeMore.setVisibility(item.regs.size() > 5 && item.itemsToShow < item.regs.size()?View.VISIBLE:View.GONE);
            holder.textViewSeeMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.itemsToShow += 10;
                    // itemsToShow lives on the Parameter, so the new size survives the full rebind
                    // that this triggers.
                    notifyDataSetChanged();
                }
            });

            holder.textViewVoltarAoTopo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.itemsToShow = 5;
                    notifyDataSetChanged();
                    // Scrolls to the position captured at bind time, so this card's top stays in
                    // view after it collapses.
                    linearLayoutManager.scrollToPosition(position);
                }
            });

            for(int i = 0; i < count; i++) {

                final Parameter.Reg reg = item.regs.get(i);

                // The result column header depends only on the first reg: it is hidden for type 4
                // and for non-numeric answers.
                if(i == 0){
                    if(item.fk_idTipoPergunta == 4 || !LayoutUtilities.isNumeric(reg.resposta)){
                        holder.textViewResultLabel.setVisibility(View.INVISIBLE);
                    }else{
                        holder.textViewResultLabel.setVisibility(View.VISIBLE);
                    }
                }

                // The fragment's inflater is set in setLayoutTable, which runs before any adapter
                // is created.
                View vi = inflater.inflate(R.layout.physical_evaluation_new_item_1_reg_line, null);

                TextView textViewRegDate = (TextView) vi.findViewById(R.id.textViewRegDate);
                TextView textViewValue = (TextView) vi.findViewById(R.id.textViewValue);
                TextView textViewResult = (TextView) vi.findViewById(R.id.textViewResult);
                TextView textViewSeeMore = (TextView) vi.findViewById(R.id.textViewSeeMore);
                TextView textViewValueSingleLine = (TextView) vi.findViewById(R.id.textViewValueSingleLine);

                ImageView imageViewType = (ImageView) vi.findViewById(R.id.imageViewType);
                ImageView imageViewUpOrDown = (ImageView) vi.findViewById(R.id.imageViewUpOrDown);
                ImageView imageViewValue = (ImageView) vi.findViewById(R.id.imageViewValue);

                try {
                    String rc = simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(reg.dataRegisto));
                    textViewRegDate.setText(rc);
                } catch (ParseException e) {
                    textViewRegDate.setText(reg.dataRegisto);
                }

                // vamos ver se o tipo da pergunta é do tipo imagem
                if(item.fk_idTipoPergunta == 4){
                    // For type 4 the answer "1" shows one image and any other value shows the
                    // other; the text view is hidden.
                    textViewValue.setText(reg.resposta);
                    textViewValue.setVisibility(View.GONE);

                    imageViewValue.setVisibility(View.VISIBLE);
                    imageViewValue.setImageResource(reg.resposta.equals("1")?R.drawable.avalfisica_tem:R.drawable.avalfisica_naotem);

                }else{

                    // Non-numeric answers use the single-line view plus a see-more link that opens
                    // the full text in a dialog.
                    if(!LayoutUtilities.isNumeric(reg.resposta)) {
                        textViewSeeMore.setVisibility(View.VISIBLE);
                        textViewValue.setVisibility(View.GONE);

                        textViewValueSingleLine.setVisibility(View.VISIBLE);
                        textViewValueSingleLine.setText(reg.resposta);

                        textViewSeeMore.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, item.descricao, reg.resposta);
                                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                                customDialog.showDialog();

                            }
                        });
                    }else{

                        textViewSeeMore.setVisibility(View.GONE);
                        textViewValue.setVisibility(View.VISIBLE);

                        textViewValueSingleLine.setVisibility(View.GONE);

                        textViewValue.setText(reg.resposta);

                    }

                    imageViewValue.setVisibility(View.GONE);

                }

                // This "<result>%" text is the fallback, kept when result does not parse as an
                // integer in the block below.
                textViewResult.setText(reg.result + "%");

                // Types 1, 2 and 3 each have an icon; any other value, 4 included, falls to the
                // last branch.
                if (reg.type == 1) {
                    imageViewType.setImageResource(R.drawable.metas_prof);
                } else if (reg.type == 2) {
                    imageViewType.setImageResource(R.drawable.metas_user);
                } else if (reg.type == 3) {
                    imageViewType.setImageResource(R.drawable.meta_prof);
                } else {
                    imageViewType.setImageResource(R.drawable.meta_cliente);
                }

                try {

                    // 0 or the last row drawn gives "=" with no arrow; a positive value gets the
                    // up arrow and a negative one the down arrow, both with the absolute value, so
                    // -3 shows "3%". A non-integer result is swallowed and keeps the fallback
                    // text.
                    int res = Integer.parseInt(reg.result);

                    if ((res == 0 || i == count - 1)) {

                        imageViewUpOrDown.setVisibility(View.INVISIBLE);
                        textViewResult.setText("=");

                    } else {

                        if (res > 0) {

                            imageViewUpOrDown.setVisibility(View.VISIBLE);
                            imageViewUpOrDown.setImageResource(R.drawable.seta_aval_up);
                            textViewResult.setText(Math.abs(res) + "%");

                        } else {
                            imageViewUpOrDown.setVisibility(View.VISIBLE);
                            imageViewUpOrDown.setImageResource(R.drawable.seta_aval_down);
                            textViewResult.setText(Math.abs(res) + "%");
                        }
                    }

                }catch (Exception e){

                }

                // no trend for image or text answers
                if(item.fk_idTipoPergunta == 4 || !LayoutUtilities.isNumeric(reg.resposta)){
                    imageViewUpOrDown.setVisibility(View.GONE);
                    textViewResult.setVisibility(View.GONE);
                }

                holder.linearLayout.addView(vi);

            }

            // The card menu always has four entries, add, graphs, edit and delete, with labels,
            // icons and actions kept in the same order.
            holder.imageViewMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                    List<String> labels = new ArrayList<>();
                    labels.add(mainActivity.getSafeString(R.string.new_reg_label));
                    labels.add(mainActivity.getSafeString(R.string.graphs_label));
                    labels.add(mainActivity.getSafeString(R.string.edit_phy_label));
                    labels.add(mainActivity.getSafeString(R.string.del_regs_labels));

                    List<Integer> icons = new ArrayList<>();
                    icons.add(R.drawable.adicionar_180);
                    icons.add(R.drawable.grafico_180);
                    icons.add(R.drawable.editar_180);
                    icons.add(R.drawable.eliminar_180);

                    List<View.OnClickListener> actions = new ArrayList<>();

                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            result = 0;
                            LayoutUtilities.AddRegistDialog addRegistDialog = new LayoutUtilities.AddRegistDialog(mainActivity, item.abreviatura, item.idVariaveisAvaliacaoFisica, VirtualGymPhysicalEvaluationFragment.this);
                            addRegistDialog.showDialog();

                            dialog.dismissDialog();
                        }
                    });

                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Looks up the card's parameter in parametersFiltered, then sets
                            // currentParameterIndex and switches to the chart tab; if it is not
                            // found, only the menu closes.
                            int i = 0;
                            for(Parameter parameter: parametersFiltered){
                                if(parameter.idVariaveisAvaliacaoFisica == item.idVariaveisAvaliacaoFisica){
                                    currentParameterIndex = i;
                                    changeTab(mainActivity.getSafeString(R.string.graph_label));
                                    break;
                                }
                                i++;
                            }

                            dialog.dismissDialog();
                        }
                    });

                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ArrayList<Integer> ids = new ArrayList<>();
                            ArrayList<String> dates = new ArrayList<>();
                            ArrayList<String> result = new ArrayList<>();
                            ArrayList<String> erro = new ArrayList<>();
                            ArrayList<String> headers = new ArrayList<>();

                            String lastDate = null;

                            // Same list building as the chart-tab edit action: regs of type 1 or
                            // 2, -1 for id 0, and a date header only when the date changes.
                            for(Parameter.Reg reg: item.regs){
                                if(reg.type <= 2){
                                    if(reg.idRespostasAvaliacaoFisicaClientes != 0) {
                                        ids.add(reg.idRespostasAvaliacaoFisicaClientes);
                                    }else{
                                        ids.add(-1);
                                    }
                                    try {
                                        String rc = simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(reg.dataRegisto));
                                        dates.add(rc);
                                        if(lastDate != null && lastDate.equals(rc)){
                                            headers.add("");
                                        }else{
                                            headers.add(rc);
                                            lastDate = rc;
                                        }
                                    } catch (ParseException e) {
                                        dates.add(reg.dataRegisto);
                                    }
                                    result.add(reg.resposta);
                                    erro.add("");
                                }
                            }

                            LayoutUtilities.EditOrDeleteRegistDialog editOrDeleteRegistDialog = new LayoutUtilities.EditOrDeleteRegistDialog(mainActivity, item.idVariaveisAvaliacaoFisica, ids, dates, result, erro, headers, VirtualGymPhysicalEvaluationFragment.this, "update", true);
                            editOrDeleteRegistDialog.showDialog();

                            dialog.dismissDialog();
                        }
                    });

                    actions.add(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            ArrayList<Integer> ids = new ArrayList<>();
                            ArrayList<String> dates = new ArrayList<>();
                            ArrayList<String> result = new ArrayList<>();
                            ArrayList<String> erro = new ArrayList<>();
                            ArrayList<String> headers = new ArrayList<>();

                            // For deletion only regs of type 1 or 2 with a non-zero id are listed,
                            // each with an empty header, so every entry maps to a register the
                            // server can delete.
                            for(Parameter.Reg reg: item.regs){
                                if(reg.type <= 2){
                                    if(reg.idRespostasAvaliacaoFisicaClientes != 0) {
                                        ids.add(reg.idRespostasAvaliacaoFisicaClientes);
                                        try {
                                            String rc = simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(reg.dataRegisto));
                                            dates.add(rc);
                                        } catch (ParseException e) {
                                            dates.add(reg.dataRegisto);
                                        }
                                        result.add(reg.resposta);
                                        erro.add("");
                                        headers.add("");
                                    }
                                }
                            }

                            // The "delete" mode makes the dialog report the chosen ids back
                            // through deleteRegist.
                            LayoutUtilities.EditOrDeleteRegistDialog editOrDeleteRegistDialog = new LayoutUtilities.EditOrDeleteRegistDialog(mainActivity, item.idVariaveisAvaliacaoFisica, ids, dates, result, erro, headers, VirtualGymPhysicalEvaluationFragment.this, "delete", true);
                            editOrDeleteRegistDialog.showDialog();

                            dialog.dismissDialog();
                        }
                    });

                    dialog.setUPDialog(labels, icons, actions);

                    dialog.showDialog();

                }
            });

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

    }


    /**
     * Holds the views of one parameter card, looked up once when the holder is created so that
     * each bind reuses them.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        View vi;

        TextView textViewTitle;
        TextView textViewResultLabel;

        LinearLayout linearLayout;

        ImageView imageViewMore;
        TextView textViewSeeMore;

        TextView textViewVoltarAoTopo;
        ImageView imageViewVoltarAoTopo;

        public ViewHolder(View vi) {
            super(vi);

            this.vi = vi;

            this.textViewTitle = (TextView) vi.findViewById(R.id.textViewTitle);
            this.textViewResultLabel = (TextView) this.vi.findViewById(R.id.textViewResultLabel);

            this.linearLayout = (LinearLayout) this.vi.findViewById(R.id.linearLayout);

            this.imageViewMore = (ImageView) this.vi.findViewById(R.id.imageViewMore);
            this.textViewSeeMore = (TextView) this.vi.findViewById(R.id.textViewSeeMore);

            this.textViewVoltarAoTopo = (TextView) this.vi.findViewById(R.id.textViewVoltarAoTopo);
            this.imageViewVoltarAoTopo = (ImageView) this.vi.findViewById(R.id.imageViewVoltarAoTopo);
        }
    }
}
