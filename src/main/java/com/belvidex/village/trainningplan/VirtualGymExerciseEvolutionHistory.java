/*
 * Shows one exercise's history, one evolution parameter at a time, with a table tab that lists
 * past registers and a graphs tab that loads a server-built chart into a WebView. onCreateView
 * reads the arguments and calls setLayout, which filters the plan's evolutions into evo and wires
 * the tab buttons. setEvos and changeEvo move the selection by swipe or tap, and changeTab or
 * changeEvo route to changeTable or changeGrafs. Those two call the REST API only when the
 * per-evolution caches (allItems, lastReg, lastRegAbreviatura) lack the selected entry, then
 * render from the cache. The edit and delete dialog calls back editRegist or deleteRegist, which
 * drop the cached history and reload the table on success; a failing edit status starts a token
 * refresh, and onTokenChange replays the stored edit.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.GridLayout;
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
import com.belvidex.village.VirtualGymRegists;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EditableRegist so it can pass itself as the callback of the edit/delete dialog, and
 * TokenObserver so it can wait for a refreshed access token before repeating an edit.
 */
public class VirtualGymExerciseEvolutionHistory extends Fragment implements TokenObserver, LayoutUtilities.EditableRegist {

    /**
     * Preferences file holding numSocio and accessToken; every request reads the member number
     * from it.
     */
    SharedPreferences prefs;

    MainActivity mainActivity;
    /**
     * Shared plan singleton; its evolutions, indexed by type, are the source of evo.
     */
    ListaPlanoTreino planoTreino = ListaPlanoTreino.getSingletonInstance();
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Graph filters parsed once from the first history response; only filters with id 1 or 2 are
     * kept. Null until setGraphFilters runs.
     */
    private ArrayList<Filter> filtersGraphs;
    LinearLayout linearLayoutAllEvos;
    TextView textViewNoGoals;
    TextView textViewExercise,textViewTabTitle;
    LayoutInflater inflater;
    TextView textViewLastRegistLabel,textViewLastRegist, textViewAbreviatura;
    Button buttonTable, buttonGrafs, buttonSendNotification;
    /**
     * Evolutions shown by this screen, in plan order; currentEvoIndex indexes into it.
     */
    ArrayList<EvolucaosPlanoTreino> evo;
    /**
     * Wraps around at both ends when swiping, so it always stays within 0..evo.size()-1 once evo
     * is non-empty.
     */
    int currentEvoIndex = 0;
    RecyclerView listView;
    /**
     * openTab holds the resolved label of the active tab; the empty string counts as the table tab
     * in changeTab.
     */
    String openTab = "", nome = "";
    /**
     * type selects the plan's evolution group and is sent as "type" on every request; id is sent
     * as fk_idMaq.
     */
    Integer type = 0, id = 0;
    /**
     * When present, restricts evo to the evolutions whose ids are listed in its allType.
     */
    VirtualGymRegists.Item regItem;
    /**
     * The evolution whose data is displayed; set by changeEvo and used as the key into the three
     * caches.
     */
    EvolucaosPlanoTreino selected = null;
    /**
     * Raw filter array from the first successful history response; while it is null each such
     * response re-parses and offers it to setGraphFilters.
     */
    JSONArray filters;
    LinearLayout linearLayoutLegend;
    RelativeLayout relativeLayoutNoGoal;
    ImageView imageViewMoreOptions;

    /**
     * Starts at the epoch and is overwritten by the date of each new history group parsed, so it
     * ends as the date of the last group in the response; passed to the expanded graph screen.
     */
    String minDate = "1970-01-01";
    private Subject mAccessTokenUtilities;
    /**
     * Cache of parsed history per evolution; removing an entry forces changeTable to fetch again.
     */
    HashMap<EvolucaosPlanoTreino, ArrayList<Item>> allItems;
    /**
     * Last register value per evolution for the graphs tab; lastRegAbreviatura below holds its
     * unit abbreviation, and changeGrafs needs both before it draws.
     */
    HashMap<EvolucaosPlanoTreino, String> lastReg;
    HashMap<EvolucaosPlanoTreino, String> lastRegAbreviatura;

    /**
     * Parses the server's yyyy-MM-dd dates; targetFormat re-renders them for the rows.
     */
    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat targetFormat = new SimpleDateFormat("dd MMM yyyy");
    View viewShadow;
    View rootView;
    /**
     * Pending-request marker for onTokenChange; 2 means an edit is waiting. The three fields below
     * hold that edit's arguments.
     */
    private Integer requestToReload = null;
    Integer id2ToReload;
    String registToReload;
    Integer idToReload;
    WebView chartview;
    String urlFinal;
    ImageView imageViewExpandView;
    /**
     * Set when setGraphFilters switches to the graphs tab from inside a history response, so that
     * response leaves the progress dialog for the graphs request to close.
     */
    boolean initiatedOnGraphs = false;

    /**
     * Binds every view and sets the initial visibility. It reads preferences through mainActivity,
     * so mainActivity must be assigned before this runs.
     */
    public void importarAssets(View rootView) {

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        textViewExercise = rootView.findViewById(R.id.textViewExercise);

        textViewLastRegistLabel = rootView.findViewById(R.id.textViewLastRegistLabel);
        textViewLastRegist = rootView.findViewById(R.id.textViewLastRegist);
        textViewAbreviatura = rootView.findViewById(R.id.textViewAbreviatura);
        textViewNoGoals = rootView.findViewById(R.id.textViewNoGoals);

        buttonTable = rootView.findViewById(R.id.buttonTable);
        buttonGrafs = rootView.findViewById(R.id.buttonGrafs);
        linearLayoutAllEvos = rootView.findViewById(R.id.linearLayoutAllEvos);


        textViewTabTitle = rootView.findViewById(R.id.textViewTabTitle);
        listView = rootView.findViewById(R.id.listView);
        buttonSendNotification = rootView.findViewById(R.id.buttonSendNotification);
        chartview = rootView.findViewById(R.id.chartview);
        imageViewExpandView = rootView.findViewById(R.id.imageViewExpandView);

        viewShadow = rootView.findViewById(R.id.viewShadow);

        linearLayoutLegend = rootView.findViewById(R.id.linearLayoutLegend);
        relativeLayoutNoGoal = rootView.findViewById(R.id.relativeLayoutNoGoal);
        imageViewMoreOptions = rootView.findViewById(R.id.imageViewMoreOptions);
        this.rootView = rootView;

        // Both start hidden; the no-goal panel appears only when setAdapter gets an empty list.
        relativeLayoutNoGoal.setVisibility(View.GONE);
        buttonSendNotification.setVisibility(View.GONE);
        textViewNoGoals.setText(R.string.no_regists_string);

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

    }

    /**
     * The three maps are created before setLayout, since setLayout reaches changeTable and
     * changeGrafs through setEvos and changeTab, and those read the maps.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.exercise_evolution_history, container, false);
        // Assigned first because importarAssets uses it to open preferences.
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);
        // Missing arguments leave nome empty, type and id at 0 and regItem null, which shows every
        // evolution of type 0.
        if (getArguments() != null) {
            nome = getArguments().getString("nome", "");
            type = getArguments().getInt("type", 0);
            id = getArguments().getInt("id", 0);
            regItem = getArguments().getParcelable("item");
        }
        allItems = new HashMap<>();
        lastReg = new HashMap<>();
        lastRegAbreviatura = new HashMap<>();
        setLayout();
        return view;
    }

    /**
     * Builds evo, wires both tab buttons, then shows the first evolution with setEvos and opens
     * the default tab with changeTab. With no plan evolutions loaded it returns and leaves the
     * views as importarAssets left them.
     */
    private void setLayout() {

        if (planoTreino.getEvolucoesPlanoTreino() == null) {
            return;
        }

        textViewExercise.setText(nome);
        inflater = LayoutInflater.from(mainActivity.getApplicationContext());
        evo = new ArrayList<>();
        // Without a register item every evolution of the type is shown. Otherwise an evolution is
        // kept only if its idRelacaoEvolucaoGruposTreino, as a string, equals one of
        // regItem.allType; for example allType {"4","7"} keeps only the evolutions with ids 4 and
        // 7.
        if (regItem == null && planoTreino.getEvolucoesPlanoTreino() != null) {
            evo.addAll(planoTreino.getEvolucoesPlanoTreino().get(type));
        } else {
            for (EvolucaosPlanoTreino t : Objects.requireNonNull(planoTreino.getEvolucoesPlanoTreino().get(type))) {
                boolean tem = false;
                for (String e : regItem.allType) {
                    if (e.equals(String.valueOf(t.idRelacaoEvolucaoGruposTreino))) {
                        tem = true;
                    }
                }
                if (tem)
                    evo.add(t);
            }
        }


        // Each tag holds a string resource id; the shared listener resolves it to text, so openTab
        // is compared against the resolved labels in changeTab and changeEvo.
        buttonTable.setTag(R.string.init_train_more_info_label_4);
        buttonGrafs.setTag(R.string.init_train_more_info_label_5);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTab = getString((Integer) v.getTag());
                changeTab();
            }
        };
        buttonTable.setOnClickListener(listener);
        buttonGrafs.setOnClickListener(listener);
        // setEvos picks selected before changeTab runs; with openTab still empty, changeTab opens
        // the table.
        setEvos();
        changeTab();
    }

    /**
     * Restyles the two buttons so the active tab is bold with the active colour, then loads that
     * tab's content if an evolution is selected. An empty openTab is treated as the table tab.
     */
    private void changeTab() {


        Typeface bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        Typeface regular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        if (openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4)) || openTab.equals("")) {
            buttonTable.setBackgroundResource(R.drawable.background_evolutions_border_down);
            buttonTable.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_active, null));
            buttonTable.setTypeface(bold);

            buttonGrafs.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
            buttonGrafs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_deactive, null));
            buttonGrafs.setTypeface(regular);
            if (selected != null)
                changeTable();

        } else if (openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))) {

            buttonTable.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
            buttonTable.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_deactive, null));
            buttonTable.setTypeface(regular);

            buttonGrafs.setBackgroundResource(R.drawable.background_evolutions_border_down);
            buttonGrafs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.color_exe_evo_active, null));
            buttonGrafs.setTypeface(bold);
            if (selected != null)
                changeGrafs();

        }
    }

    /**
     * Draws the indicator bar, then attaches one swipe listener to both the root view and the
     * list, so swipes over the rows also change the evolution.
     */
    private void setEvos() {
        if (evo != null) {
            changeEvo();
            OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mainActivity) {
                public void onSwipeRight() {
                    // Swiping right steps back and wraps to the end: with three evolutions, index
                    // 0 becomes 2.
                    currentEvoIndex--;
                    if (currentEvoIndex < 0) {
                        currentEvoIndex = evo.size() - 1;
                    }
                    changeEvo();
                }

                // Swiping left steps forward and wraps to the start: with three evolutions, index
                // 2 becomes 0.
                public void onSwipeLeft() {
                    currentEvoIndex++;
                    if (currentEvoIndex > evo.size() - 1) {
                        currentEvoIndex = 0;
                    }
                    changeEvo();
                }
            };
            rootView.setOnTouchListener(onSwipeTouchListener);
            listView.setOnTouchListener(onSwipeTouchListener);

        }
    }

    /**
     * Marks the current evolution in the indicator bar, sets selected, updates the title and
     * reloads the open tab. Content is reloaded here only when openTab holds one of the two tab
     * labels, not when it is empty.
     */
    private void changeEvo() {

        // The first call inflates one bar per evolution, each with a click listener that jumps to
        // its index. Later calls only swap the images, so the bar count stays fixed to evo as
        // first built.
        if (linearLayoutAllEvos.getChildCount() == 0) {
            linearLayoutAllEvos.removeAllViews();
            int i = 0;
            for (final EvolucaosPlanoTreino m : evo) {
                View item = inflater.inflate(R.layout.exercise_evolution_history_item, null);
                ImageView imageView = item.findViewById(R.id.imageView);
                final int finalI = i;
                if (currentEvoIndex == i) {
                    selected = m;
                    imageView.setImageResource(R.drawable.bar_selected);
                } else {
                    imageView.setImageResource(R.drawable.bar_unselected);
                }
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentEvoIndex = finalI;
                        changeEvo();
                    }
                });
                linearLayoutAllEvos.addView(item);
                i++;
            }
        } else {
            // Assumes each bar is a LinearLayout whose first child is the ImageView, as in
            // exercise_evolution_history_item.
            for (int i = 0; i < linearLayoutAllEvos.getChildCount(); i++) {
                LinearLayout l = (LinearLayout) linearLayoutAllEvos.getChildAt(i);
                ImageView imageView = (ImageView) l.getChildAt(0);
                if (currentEvoIndex == i) {
                    selected = evo.get(currentEvoIndex);
                    imageView.setImageResource(R.drawable.bar_selected);
                } else {
                    imageView.setImageResource(R.drawable.bar_unselected);
                }
            }
        }


        textViewTabTitle.setText(evo.get(currentEvoIndex).descricaoEvolucao);
        if (openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_4))) { //tabela
            changeTable();
        } else if (openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))) { //graficos
            changeGrafs();
        }
    }

    /**
     * The graphs tab needs the last register of the selected evolution. When both caches hold it,
     * the method builds the chart URL, loads it into the WebView and shows the value. Otherwise it
     * fetches the value, caches it and calls itself again to draw.
     */
    private void changeGrafs() {
        imageViewMoreOptions.setVisibility(View.GONE);
        relativeLayoutNoGoal.setVisibility(View.GONE);
        imageViewExpandView.setVisibility(View.GONE);
        if (lastReg.containsKey(selected) && lastRegAbreviatura.containsKey(selected)) {
            listView.setVisibility(View.GONE);
            viewShadow.setVisibility(View.VISIBLE);
            linearLayoutLegend.setVisibility(View.VISIBLE);
            textViewLastRegistLabel.setVisibility(View.VISIBLE);
            textViewLastRegist.setVisibility(View.VISIBLE);
            textViewAbreviatura.setVisibility(View.VISIBLE);

            chartview.setVisibility(View.VISIBLE);
            // The prefix ends in "typeFilter=" so the expanded screen can append its own filter
            // value; here the evolution id, "&limite=" and 5 are appended.
            final String baseUrl = Constants.BASE_URL
                    + "chartsNew/index.php?typeOfGraph=1&numSocio="
                    + prefs.getString("numSocio", "")
                    + "&type="
                    + selected.idGruposPlanoTreino
                    + "&fk_idMaq=" + id
                    + "&typeFilter=";
            // Copies the graph filters into the serializable list handed to the expanded graph
            // screen.
            final FilterArrayList filtersGraphs = new FilterArrayList(this.filtersGraphs);
            // Opens the full-size chart with the same base URL, filters, earliest date and the
            // selected evolution as the filter value.
            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymGraphsExpanded();
                    Bundle args = new Bundle();
                    args.putString("baseUrl", baseUrl);
                    args.putSerializable("filtersGraphs", filtersGraphs);
                    args.putString("minDate", minDate);
                    args.putString("typeFilter", String.valueOf(selected.idRelacaoEvolucaoGruposTreino));
                    fragment.setArguments(args);
                    mainActivity.changeFragment(selected.descricaoEvolucao, false, fragment);
                }
            });
            StringBuilder url = new StringBuilder(baseUrl);
            url.append(selected.idRelacaoEvolucaoGruposTreino);
            url.append("&limite=");
            url.append(5);
            Log.d("RESTCLIENT", url.toString());

            // The WebView stays hidden until onPageFinished, so a half-loaded chart is not shown.
            chartview.setVisibility(View.GONE);
            chartview.getSettings().setPluginState(WebSettings.PluginState.ON);
            chartview.getSettings().setJavaScriptEnabled(true);
            chartview.getSettings().setAppCacheEnabled(false);
            chartview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            chartview.setBackgroundColor(Color.argb(0, 255, 255, 255));
            chartview.setWebViewClient(new WebViewClient() {

                // Loads every navigated URL inside the same WebView instead of handing it to
                // another app.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    chartview.setVisibility(View.VISIBLE);
                    imageViewExpandView.setVisibility(View.VISIBLE);
                    // Scrolls past any possible content height so the bottom of the chart page is
                    // in view.
                    view.scrollTo(0, 99999);
                }
            });

            final String finalUrl = url.toString();
            // Posted so that loadUrl runs after the settings and client above are applied and the
            // view is attached.
            chartview.post(new Runnable() {
                @Override
                public void run() {
                    chartview.loadUrl(finalUrl);
                }
            });

            textViewLastRegist.setText(lastReg.get(selected));
            textViewAbreviatura.setText(lastRegAbreviatura.get(selected));
        } else {
            chartview.setVisibility(View.GONE);
            imageViewExpandView.setVisibility(View.GONE);
            textViewAbreviatura.setVisibility(View.GONE);
            textViewLastRegist.setVisibility(View.GONE);
            textViewLastRegistLabel.setVisibility(View.GONE);
            // The value views stay hidden while the request runs; the progress dialog blocks the
            // screen until a callback hides it.
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.insert_data_1), true);

            RequestParams params = new RequestParams();
            params.put("fk_numSocio", prefs.getString("numSocio", ""));
            params.put("type", type);
            params.put("fk_idRelacaoEvolucaoGruposTreino", selected.idRelacaoEvolucaoGruposTreino);
            params.put("fk_idMaq", id);
            // Copies the saved access token into RestClient.currentToken before the request; when
            // none is saved, the literal default string is used.
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
            // Captured so the result is cached under the evolution it was asked for, even if the
            // user swipes before the reply arrives.
            final EvolucaosPlanoTreino finalSelected = selected;
            RestClient.get("api.php?method=getLastRegOfEvolutionsByParameterAndPlan", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        // Only a success flag of 1 caches the value; any other flag just closes
                        // the progress dialog and leaves the text views hidden.
                        if (Integer.parseInt(jsonObject.getString("successGetLastRegOfEvolutionsByParameterAndPlan")) == 1) {
                            lastReg.put(finalSelected, jsonObject.getString("valor"));
                            lastRegAbreviatura.put(finalSelected, jsonObject.getString("abreviatura"));
                            // Re-enters changeGrafs, which now finds the cache filled and draws
                            // the chart for whichever evolution is selected at that moment.
                            changeGrafs();
                        }
                        customProgres.hideProgress();
                    } catch (JSONException e) {
                        customProgres.hideProgress();
                    }

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable e) {
                    customProgres.hideProgress();
                }
            });
        }
    }

    /**
     * Shows the history list for the selected evolution, fetching and grouping it from the API the
     * first time and reusing allItems afterwards. Chart and last-register views are hidden.
     */
    private void changeTable() {
        imageViewMoreOptions.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        viewShadow.setVisibility(View.VISIBLE);
        linearLayoutLegend.setVisibility(View.VISIBLE);
        textViewLastRegistLabel.setVisibility(View.GONE);
        textViewLastRegist.setVisibility(View.GONE);
        textViewAbreviatura.setVisibility(View.GONE);

        chartview.setVisibility(View.GONE);
        imageViewExpandView.setVisibility(View.GONE);
        relativeLayoutNoGoal.setVisibility(View.GONE);
        if (allItems.containsKey(selected)) {
            setAdapter(allItems.get(selected));
        } else {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.insert_data_1), true);

            RequestParams params = new RequestParams();
            params.put("fk_numSocio", prefs.getString("numSocio", ""));
            params.put("type", type);
            params.put("fk_idRelacaoEvolucaoGruposTreino", selected.idRelacaoEvolucaoGruposTreino);
            params.put("fk_idMaq", id);
            RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

            // Captured so the parsed history is stored under the evolution that was requested.
            final EvolucaosPlanoTreino finalSelected = selected;

            RestClient.get("api.php?method=getHistoricOfEvolutionsByParameterAndPlan", params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                    String response = "";
                    try {
                        response = new String(responseBody, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        // Flag 0 means the server found nothing usable and a communication dialog
                        // is shown; a missing flag or a bad number ends in the catch or an
                        // exception.
                        if (Integer.parseInt(jsonObject.getString("successGetHistoricOfEvolutions")) == 0) {
                            customProgres.hideProgress();
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                            null).showDialog();
                        } else if (Integer.parseInt(jsonObject.getString("successGetHistoricOfEvolutions")) == 1) {


                            // Filters are parsed while the filters field is null, and
                            // setGraphFilters builds filtersGraphs at most once. That call may
                            // switch to the graphs tab from the arguments.
                            if (filters == null) {
                                filters = new JSONObject(response).getJSONArray("filters");
                                setGraphFilters(filters);
                            }
                            // Rows arrive one per series; rows sharing
                            // fk_idClientesHistoricoTreinosAtividadesGrupo are merged into one
                            // Item, kept in order of first appearance, with ids as the lookup from
                            // group id to Item.
                            ArrayList<Item> items = new ArrayList<>();
                            HashMap<Integer, Item> ids = new HashMap<>();
                            final JSONArray arrayHistory = new JSONObject(response).getJSONArray("arrayHistory");

                            for (int i = 0; i < arrayHistory.length(); i++) {

                                JSONObject object = arrayHistory.getJSONObject(i);
                                Item item;

                                if (ids.containsKey(object.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"))) {
                                    item = ids.get(object.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"));
                                } else {
                                    item = new Item(object.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"),
                                            object.getString("abreviaturaDescricao"),
                                            object.getString("data"),
                                            object.getString("nome"),
                                            new ArrayList<String>(),
                                            new ArrayList<String>(),
                                            new ArrayList<Integer>(), object.getInt("fk_numFuncionario")
                                    );
                                    items.add(item);
                                    // Set only when a new group starts, so after the loop it holds
                                    // the date of the last group created.
                                    minDate = object.getString("data");
                                    ids.put(object.getInt("fk_idClientesHistoricoTreinosAtividadesGrupo"), item);
                                }
                                // A series stored as the text "null" is numbered by its position
                                // in the group: two such rows become "1" and "2". Other rows keep
                                // the server's series label.
                                if (object.getString("serie").equals("null")) {
                                    item.serie.add(String.valueOf(item.serie.size() + 1));
                                    item.valor.add(object.getString("valor"));
                                    item.ids.add(object.getInt("id"));
                                } else {
                                    item.serie.add(object.getString("serie"));
                                    item.valor.add(object.getString("valor"));
                                    item.ids.add(object.getInt("id"));
                                }
                            }
                            // Cached before display, so switching evolutions and back does not
                            // request it again.
                            allItems.put(finalSelected, items);
                            setAdapter(items);
                            // If setGraphFilters opened the graphs tab during this response, the
                            // graphs request owns the progress dialog and closes it itself; the
                            // flag is reset either way.
                            if (!initiatedOnGraphs)
                                customProgres.hideProgress();
                            initiatedOnGraphs = false;
                        }

                    } catch (JSONException e) {
                        customProgres.hideProgress();
                        new LayoutUtilities.CustomDialog(mainActivity,
                                mainActivity.getSafeString(R.string.no_comunication),
                                mainActivity.getSafeString(R.string.no_comunication_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                        null).showDialog();
                    }

                }

                @Override
                public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable e) {
                    customProgres.hideProgress();
                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                    null).showDialog();
                }
            });
        }
    }

    /**
     * Builds filtersGraphs once from the server array. Each entry's listOptions become
     * FilterItems, but only entries with id 1 or 2 are kept. A malformed entry is skipped. The
     * list is then sorted with Filter's own ordering.
     */
    private void setGraphFilters(JSONArray filters) {
        if (this.filtersGraphs == null) {
            this.filtersGraphs = new ArrayList<>();
            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject object = filters.getJSONObject(i);
                    JSONArray listOptions = object.getJSONArray("listOptions");
                    int id = object.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int j = 0; j < listOptions.length(); j++) {
                        JSONObject auxObject = listOptions.getJSONObject(j);
                        filterItems.add(new FilterItem(
                                auxObject.getInt("id"),
                                auxObject.getString("desc"),
                                auxObject.getBoolean("selected")
                        ));
                    }
                    if (id == 1 || id == 2) {
                        this.filtersGraphs.add(new Filter(
                                id,
                                object.getString("desc"),
                                object.getInt("type"),
                                filterItems,
                                object.getInt("order")
                        ));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // When the arguments ask for the graphs tab, initiatedOnGraphs is set before
                // changeTab so the history response leaves the progress dialog open. Without an
                // openTab argument the table label resource is used.
                if (getArguments() != null) {
                    openTab = getArguments().getString("openTab", mainActivity.getSafeString(R.string.exercise_evolution_history_table_label));
                    if (openTab.equals(mainActivity.getSafeString(R.string.init_train_more_info_label_5))) {
                        initiatedOnGraphs = true;
                        changeTab();
                    }
                }
            }
            Collections.sort(this.filtersGraphs);
        }
    }

    /**
     * Fills the list with a new adapter for items and toggles the empty panel. It also rebinds the
     * more-options button so the edit and delete dialogs act on exactly these items.
     */
    private void setAdapter(ArrayList<Item> items) {

        if (items.size() > 0) {
            listView.setVisibility(View.VISIBLE);
            relativeLayoutNoGoal.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
        }

        // A new adapter and layout manager are set on every call, replacing whatever the list
        // showed before.
        LinearLayoutManager mLayoutManager2 = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        CustomAdapter mAdapter = new CustomAdapter(mLayoutManager2, items);

        listView.setAdapter(mAdapter);
        listView.setLayoutManager(mLayoutManager2);

        // Flattens every series of every item into parallel lists, one entry per series, for the
        // edit/delete dialog.
        imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
                final List<String> options = new ArrayList<>();
                options.add(mainActivity.getSafeString(R.string.edit_regs_label));
                options.add(mainActivity.getSafeString(R.string.delete_reg_label));

                List<Integer> icons = new ArrayList<>();
                icons.add(R.drawable.editar_180);
                icons.add(R.drawable.eliminar_180);

                List<View.OnClickListener> listeners = new ArrayList<>();

                final ArrayList<Integer> ids = new ArrayList<>();
                final ArrayList<String> keys = new ArrayList<>();
                final ArrayList<String> values = new ArrayList<>();
                final ArrayList<String> abreviations = new ArrayList<>();
                final ArrayList<String> subTitulos = new ArrayList<>();
                final ArrayList<String> colors = new ArrayList<>();
                Integer id = 0;

                // For items A with series 1 and 2 and B with series 1, keys become S1, S2, S1 and
                // subtitles become A's date, "", B's date.
                for (Item m : items) {
                    for (int i = 0; i < m.serie.size(); i++) {
                        id = m.id;
                        ids.add(m.ids.get(i));
                        keys.add("S" + (m.serie.get(i)));
                        values.add(m.valor.get(i));
                        abreviations.add(m.abreviaturaDescricao);
                        colors.add("#418CD2");
                        // The date appears only on the first series of each item, so the dialog
                        // groups rows by session.
                        if (i == 0) {
                            subTitulos.add(m.data);
                        } else {
                            subTitulos.add("");
                        }
                    }
                }

                // Holds the group id of the last item that has at least one series, or 0 when no
                // item has any series.
                final Integer finalId = id;

                // Both options open the same dialog with this fragment as the callback; "update"
                // leads to editRegist and "delete" to deleteRegist.
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LayoutUtilities.EditOrDeleteRegistDialog dialog1 = new LayoutUtilities.EditOrDeleteRegistDialog(mainActivity, finalId, ids, keys, values, abreviations, subTitulos, VirtualGymExerciseEvolutionHistory.this, "update", false, colors);
                        dialog1.secondColumnLabel = mainActivity.getSafeString(R.string.serie_label);
                        dialog1.showDialog();
                        dialog.dismissDialog();
                    }
                });

                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        LayoutUtilities.EditOrDeleteRegistDialog dialog1 = new LayoutUtilities.EditOrDeleteRegistDialog(mainActivity, finalId, ids, keys, values, abreviations, subTitulos, VirtualGymExerciseEvolutionHistory.this, "delete", false, colors);
                        dialog1.secondColumnLabel = mainActivity.getSafeString(R.string.serie_label);
                        dialog1.showDialog();
                        dialog.dismissDialog();
                    }
                });

                dialog.setUPDialog(options, icons, listeners);
                dialog.showDialog();
            }
        });
    }

    /**
     * Has no effect here; this screen only edits and deletes existing registers.
     */
    @Override
    public void saveRegist(Integer fk_idRelacaoEvolucaoGruposTreino, String valor) {
    }

    /**
     * Sends the new value for one register. A status outside 200–299 in the reply stores the edit
     * and starts a token refresh. A success flag of 1 drops the cached history and reloads the
     * table. A server message is shown whether or not the update succeeded.
     */
    @Override
    public void editRegist(final Integer fk_idRelacaoEvolucaoGruposTreino, final Integer id, final String valor) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.insert_data_1), true);

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        params.put("idRegist", id);
        params.put("value", valor);
        params.put("type", type);
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");


        RestClient.get("api.php?method=updateEvolutions", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    // The status check runs before the success flag; if the JSON cannot be parsed
                    // here, the second parse below fails too and shows the communication dialog.
                    if (object.has("status")
                            && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        // Registers for the token result and saves the edit's three arguments so
                        // onTokenChange can send the same request again.
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymExerciseEvolutionHistory.this);
                        requestToReload = 2;
                        idToReload = fk_idRelacaoEvolucaoGruposTreino;
                        id2ToReload = id;
                        registToReload = valor;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                }

                JSONObject object = null;
                try {
                    object = new JSONObject(response);
                    // Only the selected evolution's cache is dropped, so changeTable fetches fresh
                    // rows for it.
                    if (Integer.valueOf(object.getInt("successUpdateEvolutions")) == 1) {
                        allItems.remove(selected);
                        changeTable();
                    } else {
                        // The generic failure dialog appears only when the server sent no message
                        // of its own; a message is shown by the next block instead.
                        if (!object.has("message")) {
                            new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.av_7))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                            null).showDialog();
                        }
                    }
                    if (object.has("message")) {
                        new LayoutUtilities.CustomDialog(mainActivity,
                                object.getString("title"),
                                object.getString("message"))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                        null).showDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                    null).showDialog();
                }

            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable e) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                null).showDialog();
            }
        });

    }

    /**
     * Posts the register ids as a JSON body together with the member number and type. A flag of 1
     * drops the cached history and reloads the table. Unlike editRegist, there is no token-refresh
     * path.
     */
    @Override
    public void deleteRegist(ArrayList<Integer> ids) {
        // If a put fails, the body is still sent with whatever fields were added before the
        // failure.
        JSONObject jsonObject = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            for (Integer item : ids) {
                array.put(item);
            }
            jsonObject.put("idsToDelete", array);
            jsonObject.put("numSocio", prefs.getString("numSocio", ""));
            jsonObject.put("type", type);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The body is sent as a UTF-8 JSON string entity through RestClient.postJson.
        StringEntity paramsJson = new StringEntity(jsonObject.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "api.php?method=deleteEvolutionsNew", paramsJson, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    // A non-numeric flag throws inside this try and ends in the catch below, like
                    // a JSON error.
                    if (Integer.parseInt(object.getString("successDeleteEvolutionsNew")) == 1) {
                        allItems.remove(selected);
                        changeTable();
                    }
                    // An empty message string shows no dialog.
                    if (object.has("message") && !object.getString("message").equals("")) {
                        customProgres.hideProgress();
                        new LayoutUtilities.CustomDialog(mainActivity,
                                object.getString("title"),
                                object.getString("message"))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                        null).showDialog();
                    }
                } catch (Exception e) {
                    // Catches any exception, including a bad flag number, and shows the
                    // communication dialog.
                    e.printStackTrace();
                    customProgres.hideProgress();
                    new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.no_comunication),
                            mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                    null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable e) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),
                                null).showDialog();
            }
        });
    }

    /**
     * Code 1 means the token was renewed. A pending edit is replayed only when all three saved
     * arguments are present, and they are cleared after it is sent. Any other code logs the user
     * out.
     */
    @Override
    public void onTokenChange(Integer code) {
        if (code == 1) { //deu certo ao atualizar
            if (requestToReload != null) {
                if (requestToReload == 2) {
                    if (idToReload != null && id2ToReload != null && registToReload != null) {
                        editRegist(idToReload, id2ToReload, registToReload);

                        idToReload = null;
                        id2ToReload = null;
                        registToReload = null;
                    }
                }
            }
            // Cleared in every success case, so a later token event replays nothing.
            requestToReload = null;
        } else {
            mainActivity.logout();
        }

    }

    /**
     * Holds one history row: the date, the plan line and a grid of series and value cells.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewDate, textViewPlan, textViewAux;
        GridLayout gridLayout;

        public ViewHolder(View vi) {
            super(vi);
            this.vi = vi;
            textViewDate = vi.findViewById(R.id.textViewDate);
            textViewPlan = vi.findViewById(R.id.textViewPlan);
            gridLayout = vi.findViewById(R.id.gridLayout);
        }
    }

    /**
     * Binds each Item to a row; the grid is cleared and rebuilt on every bind, so a recycled row
     * never keeps cells from an earlier item.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        LinearLayoutManager linearLayoutManager;
        List<Item> items;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mainActivity.getApplicationContext());
            View vi = inflater.inflate(R.layout.exercise_evolution_history_row, parent, false);
            return new ViewHolder(vi);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            Item item = items.get(position);
            try {
                // Converts the server's yyyy-MM-dd to the day, short month and year layout; a date
                // that cannot be parsed is shown as received.
                viewHolder.textViewDate.setText(targetFormat.format(originalFormat.parse(item.data)));
            } catch (ParseException e) {
                viewHolder.textViewDate.setText(item.data);
            }
            viewHolder.textViewPlan.setText(String.format(mainActivity.getSafeString(R.string.plano_format), item.plano));

            ArrayList<String> headers = new ArrayList<>();
            headers.add(mainActivity.getSafeString(R.string.serie_label));
            headers.add(((Item) item).abreviaturaDescricao);

            //column width: screen width minus 55dp, split evenly between the headers
            DisplayMetrics metrics = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // With two headers on a 1080 px screen at density 3, 55 dp is 165 px, so each column
            // is (1080 - 165) / 2 = 457 px.
            int finalWidth = (metrics.widthPixels - LayoutUtilities.dp2px(mainActivity, 55)) / headers.size();


            //headers
            viewHolder.gridLayout.removeAllViews();
            // Two columns: the series label and the value under the abbreviation header; cells
            // added in order fill the grid row by row.
            viewHolder.gridLayout.setColumnCount(headers.size());

            for (String s : headers) {
                View child = inflater.inflate(R.layout.non_finish_exercise_resume_header_item_2, null);

                TextView textView = child.findViewById(R.id.textViewValue);

                textView.setText(s);
                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = finalWidth;
                textView.setLayoutParams(params);
                viewHolder.gridLayout.addView(child);

            }

            ArrayList<String> values = new ArrayList<>();

            // Values alternate series label and value, so each series fills one grid row: S1,
            // value, S2, value and so on.
            for (int i = 0; i < item.serie.size(); i++) {
                values.add("S" + (item.serie.get(i)));
                values.add(item.valor.get(i));
            }
            Iterator<String> iterator = values.iterator();
            // k is the column within the current row (0 = series, 1 = value)
            int k = 0;
            while (iterator.hasNext()) {
                String media = iterator.next();
                View child = inflater.inflate(R.layout.non_finish_exercise_resume_item_2, null);
                TextView textView = child.findViewById(R.id.textViewValue);
                textView.setText(media);
                // Only the series column is coloured by numfuncionario: 0 gives blue and any other
                // number red. Values are always black.
                if (k != 0) {
                    textView.setTextColor(Color.parseColor("#000000"));
                } else {
                    if (((Item) item).numfuncionario == 0) {
                        textView.setTextColor(Color.parseColor("#418CD2"));
                    } else {
                        textView.setTextColor(Color.parseColor("#DC5041"));
                    }
                }
                ViewGroup.LayoutParams params = textView.getLayoutParams();
                params.width = finalWidth;
                textView.setLayoutParams(params);
                viewHolder.gridLayout.addView(child);
                k++;
                // Resets k after the second column so the next series starts again in column 0.
                if (k >= 2) {
                    k = 0;
                }
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * One session of one evolution. serie, valor and ids are parallel lists, index-aligned and of
     * equal length, filled together as rows arrive.
     */
    class Item {
        /**
         * Group id taken from fk_idClientesHistoricoTreinosAtividadesGrupo; it is the id handed to
         * the edit/delete dialog.
         */
        int id;
        String abreviaturaDescricao;
        String data;
        String plano;
        /**
         * Series labels without the "S" prefix; the prefix is added when the rows and dialog lists
         * are built.
         */
        ArrayList<String> serie;
        ArrayList<String> valor;
        ArrayList<Integer> ids;
        /**
         * From fk_numFuncionario; the adapter colours the series cells by whether it is 0.
         */
        Integer numfuncionario;

        public Item(int id, String abreviaturaDescricao, String data, String plano, ArrayList<String> serie, ArrayList<String> valor, ArrayList<Integer> ids, Integer numfuncionario) {
            this.id = id;
            this.abreviaturaDescricao = abreviaturaDescricao;
            this.data = data;
            this.plano = plano;
            this.serie = serie;
            this.valor = valor;
            this.ids = ids;
            this.numfuncionario = numfuncionario;
        }
    }
}
