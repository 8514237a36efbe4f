/*
 * Shows a client's meal registration history for one food or recipe plan, fetched from the
 * nutrition API and grouped by meal date and plan name into Item rows. The rows fill a
 * RecyclerView on the table tab, and the graph tab loads a server chart page into a WebView. Each
 * row's options menu opens EditOrDeleteRegistDialog, which calls back into editRegist or
 * deleteRegist; these post to the server and, on success, fetch the whole history again. When the
 * fetch or delete returns a status outside 200–299, the fragment registers itself as a token
 * observer, records in requestToReload which request to replay, and asks for a new token.
 * onTokenChange then replays that request or logs the user out. onCreateView must bind views and
 * the progress dialog before the first fetch, because every network callback uses them.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.VirtualGymGraphsExpanded;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.LayoutUtilities.CustomBottomDialog;
import com.belvidex.village.library.LayoutUtilities.CustomDialog;
import com.belvidex.village.library.LayoutUtilities.CustomProgressDialog;
import com.belvidex.village.library.LayoutUtilities.EditOrDeleteRegistDialog;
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
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements EditableRegist so the edit/delete dialog can hand results back here, and
 * TokenObserver so a refreshed access token can trigger a replay of the request that failed.
 */
public class VirtualGymFoodHistory extends Fragment implements LayoutUtilities.EditableRegist, TokenObserver {

    MainActivity mainActivity;
    SharedPreferences prefs;

    RecyclerView recyclerView;
    TextView textViewFoodName, textViewFoodName2, textViewLastRegist;

    RelativeLayout relativeLayoutTabTable, relativeLayoutTabGraph;
    ImageView imageViewExpandView;
    Button buttonTable, buttonGrafs;
    WebView webViewGraph;

    /**
     * Raw filter array from the first successful fetch; once it is non-null, later reloads skip
     * rebuilding the graph filters.
     */
    JSONArray filters;
    /**
     * Graph filters built only from the entries with id 1 or 2, sorted once; they are passed to
     * the expanded graph screen.
     */
    private ArrayList<Filter> filtersGraphs;


    /**
     * Parses the server's meal date; dateFormat2 turns it into day, abbreviated month and
     * four-digit year in the default locale. Both are shared by the adapter and the options click
     * handler.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd MMM yyyy");


    private CustomProgressDialog customProgres;
    /**
     * Zero means "not set": a zero id is left out of the request parameters, and fk_idAlimento is
     * also the chart's typeFilter value.
     */
    Integer fk_idAlimento = 0, fk_idReceitasPlanos = 0;
    /**
     * changeTab treats only the exact string "TABLE" as the table tab; any other value, including
     * the argument default "TAB", opens the graph tab.
     */
    String mode = "TABLE", descricao = "", lastRegist = "";

    /**
     * Items in the order each date/plan pair first appears in the response; this list is what the
     * adapter renders.
     */
    ArrayList<Item> items;
    /**
     * Grouping index from meal date to plan name to the Item that collects that pair's
     * registrations, so rows sharing both keys merge into one Item.
     */
    HashMap<String, HashMap<String, Item>> mapItems;
    /**
     * Ends up holding the date of the last row in the response; it is passed to the expanded graph
     * screen and keeps its old value (null at first) when the response has no rows.
     */
    String minDate;

    /**
     * Which request to replay after a token refresh: 1 is the history fetch, 2 is a delete of
     * idsToReload; null means none is pending.
     */
    private Integer requestToReload = null;
    private ArrayList<Integer> idsToReload = null;
    private Subject mAccessTokenUtilities;


    /**
     * Binds every view this fragment touches and reads the preferences; mainActivity must already
     * be set because the preferences come from it.
     */
    public void importarAssets(View view) {
        customProgres = CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        buttonTable = (Button) view.findViewById(R.id.buttonTable);
        buttonGrafs = (Button) view.findViewById(R.id.buttonGrafs);

        textViewFoodName = (TextView) view.findViewById(R.id.textViewFoodName);
        textViewFoodName2 = (TextView) view.findViewById(R.id.textViewFoodName2);
        textViewLastRegist = (TextView) view.findViewById(R.id.textViewLastRegist);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);

        relativeLayoutTabTable = (RelativeLayout) view.findViewById(R.id.relativeLayoutTabTable);
        relativeLayoutTabGraph = (RelativeLayout) view.findViewById(R.id.relativeLayoutTabGraph);
        webViewGraph = (WebView) view.findViewById(R.id.webViewGraph);
        imageViewExpandView = (ImageView) view.findViewById(R.id.imageViewExpandView);
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.food_history, container, false);

        // Set before importarAssets and the fetch, since both dereference mainActivity.
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);


        // Missing arguments keep the field defaults, so with no bundle the ids stay 0 and the mode
        // stays "TABLE".
        if (getArguments() != null) {
            fk_idAlimento = getArguments().getInt("fk_idAlimento", 0);
            fk_idReceitasPlanos = getArguments().getInt("fk_idReceitasPlanos", 0);
            mode = getArguments().getString("mode", "TAB");
            descricao = getArguments().getString("descricao", "");
        }

        // The fetch starts as soon as the view exists; setLayout runs only from its success
        // callback.
        getFoodHistoryByClient();
        return view;
    }


    private void getFoodHistoryByClient() {
        // Items is replaced with a new list and mapItems is cleared on every fetch, so a reload
        // after an edit or delete rebuilds the whole list instead of appending to it.
        if (items == null) {
            items = new ArrayList<>();
        }

        items = new ArrayList<>();

        if (mapItems == null) {
            mapItems = new HashMap<>();
        }

        mapItems.clear();

        // Only non-zero ids are sent, so with both ids at 0 the request carries no filter
        // parameters.
        RequestParams params = new RequestParams();
        if (fk_idAlimento != 0) {
            params.put("fk_idAlimentos", fk_idAlimento);
        }
        if (fk_idReceitasPlanos != 0) {
            params.put("fk_idReceitasPlanos", fk_idReceitasPlanos);
        }

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // RestClient.currentToken is static state shared by all requests; when no token is stored,
        // the literal fallback string is sent, which the server can then answer with a non-2xx
        // status that starts the token refresh below.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodHistoryByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonStr = "";
                try {
                    // A decoding failure leaves jsonStr empty, so both JSON parses below fail and
                    // the second one shows the communication error dialog.
                    jsonStr = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject successObj = null;
                try {
                    JSONObject resp = new JSONObject(jsonStr);

                    //Get Error
                    if (resp.has("status")) {
                        // A non-2xx status in the body is treated as an expired token: the fetch
                        // is recorded for replay and the progress dialog is handed to the token
                        // refresh. The early return skips the normal parse.
                        if (resp.getInt("status") < 200 || resp.getInt("status") > 299) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFoodHistory.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    successObj = new JSONObject(jsonStr);
                    Integer success = Integer.valueOf(successObj.getInt("successGetFoodHistoryByClient"));

                    if (success == 1) {

                        // Filters are read only on the first successful fetch, so reloads after an
                        // edit or delete keep the existing graph filters.
                        if (filters == null) {
                            filters = successObj.getJSONArray("filters");
                            setGraphFilters(filters);
                        }

                        JSONArray jsonArray = successObj.getJSONArray("getFoodHistory");

                        // Example: rows (D1, PlanA), (D1, PlanA), (D1, PlanB) produce two Items,
                        // PlanA with two entries and PlanB with one, in that order.
                        for (int x = 0; x < jsonArray.length(); x++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(x);

                            String date = jsonObject.getString("dataRefeicao");
                            String nameFoodPlan = jsonObject.getString("descPlano");

                            if (!mapItems.containsKey(date)) {
                                mapItems.put(date, new HashMap<String, Item>());
                            }

                            if (!mapItems.get(date).containsKey(nameFoodPlan)) {
                                Item item = new Item(date, nameFoodPlan);
                                mapItems.get(date).put(nameFoodPlan, item);
                                items.add(item);
                            }


                            // Each row appends exactly one value to each of the four lists, which
                            // keeps them aligned by index; the adapter and the edit dialog rely on
                            // that alignment.
                            Item item = mapItems.get(date).get(nameFoodPlan);
                            item.arrayIds.add(jsonObject.getInt("idRegistosRefeicoes"));
                            item.arrayDescRefeicao.add(jsonObject.getString("descRefeicao"));
                            item.arrayRegisto.add(jsonObject.getString("registo"));
                            item.arrayUnidades.add(jsonObject.getString("unidade"));


                            // The label shows the value and unit of the response's first row; on
                            // an empty response the label keeps its previous text.
                            if (x == 0) {
                                textViewLastRegist.setText(jsonObject.getString("registo") + " " + jsonObject.getString("unidade"));
                            }

                            minDate = date;
                        }

                        // setLayout runs on every successful fetch and installs a fresh adapter
                        // over the rebuilt items list.
                        setLayout();
                        customProgres.hideProgress();

                    } else {
                        // A server-supplied title and message take priority; otherwise a generic
                        // no-communication dialog is shown.
                        if (successObj.has("title") && successObj.has("message")) {
                            new CustomDialog(mainActivity, successObj.getString("title"), successObj.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();

                        } else {
                            new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                    customProgres.hideProgress();
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
                customProgres.hideProgress();
            }
        });


    }


    /**
     * Runs its body only while filtersGraphs is still null. A JSONException inside one filter
     * skips just that filter, and the options are parsed even for filters that are then dropped.
     */
    private void setGraphFilters(JSONArray filters) {
        if (filtersGraphs == null) {
            filtersGraphs = new ArrayList<Filter>();



            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject filterJson = filters.getJSONObject(i);
                    JSONArray listOptions = filterJson.getJSONArray("listOptions");
                    int id = filterJson.getInt("id");

                    ArrayList<FilterItem> auxListOptions = new ArrayList<FilterItem>();

                    for (int j = 0; j < listOptions.length(); j++) {
                        JSONObject filterItemJson = listOptions.getJSONObject(j);

                        auxListOptions.add(
                                new FilterItem(
                                        filterItemJson.getInt("id"),
                                        filterItemJson.getString("desc"),
                                        filterItemJson.getBoolean("selected")
                                )
                        );

                    }

                    // Only filters with id 1 or 2 go to the graphs.
                    if (id == 1 || id == 2) {
                        Filter filter = new Filter(
                                filterJson.getInt("id"),
                                filterJson.getString("desc"),
                                filterJson.getInt("type"),
                                auxListOptions,
                                filterJson.getInt("order")
                        );

                        filtersGraphs.add(filter);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }

            // Uses Filter's natural ordering, which Collections.sort requires Filter to define.
            Collections.sort(filtersGraphs);
        }

    }


    /**
     * Reopens the current mode's tab. Because changeTab stores the mode, a reload after an edit
     * keeps whichever tab the user last chose.
     */
    private void setLayout() {

        changeTab(mode);

        buttonTable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab("TABLE");
            }
        });

        buttonGrafs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeTab("GRAF");
            }
        });

        textViewFoodName.setText(descricao);
        textViewFoodName2.setText(descricao);

        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        CustomAdapter adapter = new CustomAdapter(layoutManager, items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

    }


    /**
     * Restyles the two tab buttons and swaps which panel is visible. The graph branch also
     * rebuilds the chart URL, the expand handler and the WebView setup on every call.
     */
    private void changeTab(String mode) {
        this.mode = mode;

        if (mode.equals("TABLE")) {
            ativateButton(buttonTable);
            deAtivateButton(buttonGrafs);

            relativeLayoutTabTable.setVisibility(View.VISIBLE);
            relativeLayoutTabGraph.setVisibility(View.GONE);


        } else {
            ativateButton(buttonGrafs);
            deAtivateButton(buttonTable);

            relativeLayoutTabTable.setVisibility(View.GONE);
            relativeLayoutTabGraph.setVisibility(View.VISIBLE);

            // Base chart URL with the stored numSocio (empty when missing) and an open typeFilter
            // parameter; the expand screen gets this base and fills in the filter value itself.
            String aux = Constants.BASE_URL + "chartsNew/index.php?typeOfGraph=2&numSocio=" + prefs.getString("numSocio", "") + "&typeFilter=";
            final String auxUrl = aux;

            // Wrapped in FilterArrayList so the list can be stored in the Bundle through
            // putSerializable.
            final FilterArrayList filtersGraphsAux = new FilterArrayList(filtersGraphs);

            imageViewExpandView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new VirtualGymGraphsExpanded();
                    Bundle bundle = new Bundle();
                    bundle.putString("baseUrl", auxUrl);
                    bundle.putSerializable("filtersGraphs", filtersGraphsAux);
                    bundle.putString("minDate", minDate);
                    // The expanded screen receives the food id as typeFilter text, for example "0"
                    // when no food id was given; fk_idReceitasPlanos is not passed to the graph.
                    bundle.putString("typeFilter", fk_idAlimento+"");
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(descricao, false, fragment);
                }
            });

            // Example: with fk_idAlimento 12 the URL ends in "&typeFilter=12&limite=5".
            aux = aux + fk_idAlimento + "&limite=" + 5;
            Log.d("RESTCLIENT", aux);
            final String url = aux;

            // Kept invisible until onPageFinished so the panel does not show a half-loaded page;
            // the expand icon is revealed at the same moment.
            webViewGraph.setVisibility(View.INVISIBLE);
            webViewGraph.getSettings().setPluginState(WebSettings.PluginState.ON);
            webViewGraph.getSettings().setJavaScriptEnabled(true);
            webViewGraph.getSettings().setAppCacheEnabled(false);
            webViewGraph.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            // Fully transparent background so the layout behind the WebView shows through.
            webViewGraph.setBackgroundColor(Color.argb(0, 255, 255, 255));

            webViewGraph.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    webViewGraph.setVisibility(View.VISIBLE);
                    imageViewExpandView.setVisibility(View.VISIBLE);
                }

            });

            // Posting defers the load to the view's message queue, after the setup above has taken
            // effect.
            webViewGraph.post(new Runnable() {
                public void run() {
                    webViewGraph.loadUrl(url);
                }
            });

        }
    }


    /**
     * Selected-tab look: bold font, dark text, 14dp size and the selected background;
     * deAtivateButton applies the grey, regular, 13dp counterpart.
     */
    private void ativateButton(Button b) {

        Typeface typeface = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);

        b.setBackgroundResource(R.drawable.background_evolutions_border_down);
        b.setTextColor(Color.rgb(0, 0, 0));
        b.setTypeface(typeface);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }


    private void deAtivateButton(Button b) {
        Typeface typeface2 = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

        b.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
        b.setTextColor(Color.rgb(150, 150, 150));
        b.setTypeface(typeface2);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }


    /**
     * Holds one history row: date, plan name, a container for that row's meal lines and the
     * options icon.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDate, textViewFoodPlanName;
        LinearLayout linearLayout;
        ImageView imageViewMoreOptions;


        public ViewHolder(View v) {
            super(v);
            vi = v;

            textViewDate = (TextView) v.findViewById(R.id.textViewDate);
            textViewFoodPlanName = (TextView) v.findViewById(R.id.textViewFoodPlanName);
            linearLayout = (LinearLayout) v.findViewById(R.id.linearLayout);
            imageViewMoreOptions = (ImageView) v.findViewById(R.id.imageViewMoreOptions);

        }


    }


    /**
     * Renders the fragment's Item list as a vertical list. It keeps the list reference it was
     * given, so setLayout replaces the adapter on every reload instead of updating this one.
     */
    class CustomAdapter extends RecyclerView.Adapter<VirtualGymFoodHistory.ViewHolder> {
        LinearLayoutManager linearLayoutManager;
        LayoutInflater inflater;
        List<Item> items;


        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.inflater = this.inflater = LayoutInflater.from(mainActivity);
        }

        @NonNull
        @Override
        public VirtualGymFoodHistory.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity)
                    .inflate(R.layout.food_history_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull VirtualGymFoodHistory.ViewHolder holder, int position) {
            final Item item = items.get(position);

            try {
                // An unparseable date falls back to the raw server text.
                Date d = dateFormat.parse(item.dataRefeicao);
                holder.textViewDate.setText(dateFormat2.format(d) + "");
            } catch (ParseException err) {
                holder.textViewDate.setText(item.dataRefeicao);
            }

            holder.textViewFoodPlanName.setText(item.descPlano);
            // Holders are recycled, so meal lines from a previously bound Item must be removed
            // before this Item's lines are added.
            holder.linearLayout.removeAllViews();

            for (int i = 0; i < item.arrayDescRefeicao.size(); i++) {
                String name = item.arrayDescRefeicao.get(i);
                String regist = item.arrayRegisto.get(i);
                String unid = item.arrayUnidades.get(i);

                holder.linearLayout.addView(createOptionDetailsView(name, regist, unid));

            }


            // Labels, icons and listOnClick below are matched by index: position 0 is edit and
            // position 1 is delete.
            final List<String> nomes = new ArrayList<String>();
            nomes.add(mainActivity.getSafeString(R.string.edit_regs_label));
            nomes.add(mainActivity.getSafeString(R.string.delete_reg_label));

            List<Integer> icons = new ArrayList<Integer>();
            icons.add(R.drawable.editar_180);
            icons.add(R.drawable.eliminar_180);


            final CustomBottomDialog dialog = new CustomBottomDialog(mainActivity);

            holder.imageViewMoreOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog receives the registrations of every Item in the list, not only
                    // this row's, flattened into parallel lists of ids, meal names, values, units
                    // and a date column.
                    ArrayList<Integer> ids = new ArrayList<>();
                    ArrayList<String> descs = new ArrayList<>();
                    ArrayList<String> p2cs = new ArrayList<>();
                    ArrayList<String> p3cs = new ArrayList<>();
                    ArrayList<String> p4s = new ArrayList<>();

                    for (Item item : items) {
                        String date = item.dataRefeicao;

                        // A failed date conversion is ignored and the raw date string is kept for
                        // this Item.
                        try {
                            date = dateFormat2.format(dateFormat.parse(item.dataRefeicao));
                        } catch (Exception e) {
                        }

                        for (int x = 0; x < item.arrayDescRefeicao.size(); x++) {
                            Integer id = item.arrayIds.get(x);
                            String name = item.arrayDescRefeicao.get(x);
                            String regist = item.arrayRegisto.get(x);
                            String unid = item.arrayUnidades.get(x);

                            // Only the first entry of each Item carries the formatted date and the
                            // rest get blanks, so the date shows once per group; for example, an
                            // Item with three entries adds the date, "" and "".
                            if(x == 0){
                                p4s.add(date);
                            }else{
                                p4s.add("");
                            }

                            ids.add(id);
                            descs.add(name);
                            p2cs.add(regist);
                            p3cs.add(unid);

                        }
                    }

                    List<OnClickListener> listOnClick = new ArrayList<>();
                    listOnClick.add(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The same flattened lists open the dialog in "update" mode; the
                            // dialog reports changes back through this fragment's editRegist.
                            EditOrDeleteRegistDialog dialog2 = new EditOrDeleteRegistDialog(mainActivity, 0, ids, descs, p2cs, p3cs, p4s, VirtualGymFoodHistory.this, "update", descricao, false);
                            dialog2.secondColumnLabel = mainActivity.getSafeString(R.string.refei_o);
                            dialog2.showDialog();
                            dialog.dismissDialog();
                        }
                    });

                    listOnClick.add(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same dialog in "delete" mode; the selected ids come back through
                            // deleteRegist.
                            EditOrDeleteRegistDialog dialog2 = new EditOrDeleteRegistDialog(mainActivity, 0, ids, descs, p2cs, p3cs, p4s, VirtualGymFoodHistory.this, "delete", descricao, false);
                            dialog2.secondColumnLabel = mainActivity.getSafeString(R.string.refei_o);
                            dialog2.showDialog();
                            dialog.dismissDialog();
                        }
                    });


                    dialog.setUPDialog(nomes, icons, listOnClick);
                    dialog.showDialog();
                }
            });

        }

        /**
         * Inflated without a parent and returned to onBindViewHolder, which adds it to the row's
         * LinearLayout; p2 is the registered value and p3 its unit.
         */
        private View createOptionDetailsView(String description, String p2, String p3) {
            View detailView = inflater.inflate(R.layout.food_history_item_2, null);

            TextView txt1 = (TextView) detailView.findViewById(R.id.textViewMealName);
            TextView txt2 = (TextView) detailView.findViewById(R.id.textViewRegist);
            TextView txt3 = (TextView) detailView.findViewById(R.id.textViewRegistAbv);

            txt1.setText(description);
            txt2.setText(p2);
            txt3.setText(p3);

            return detailView;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }


    }


    /**
     * One date/plan group. Index i of the four lists describes one registration: its server id,
     * meal name, value and unit.
     */
    private class Item {
        String dataRefeicao, descPlano;
        ArrayList<Integer> arrayIds;
        ArrayList<String> arrayDescRefeicao;
        ArrayList<String> arrayRegisto;
        ArrayList<String> arrayUnidades;

        public Item(String dataRefeicao, String descPlano) {
            this.dataRefeicao = dataRefeicao;
            this.descPlano = descPlano;
            this.arrayIds = new ArrayList<>();
            this.arrayDescRefeicao = new ArrayList<>();
            this.arrayRegisto = new ArrayList<>();
            this.arrayUnidades = new ArrayList<>();
        }
    }

    @Override
    public void saveRegist(Integer idServer, String regist) {

    }

    /**
     * Sends the id and new value as a JSON body. On success status 1 the whole history is fetched
     * again, and that fetch hides the progress dialog; a non-empty server message is shown either
     * way.
     */
    @Override
    public void editRegist(Integer typeOfRegist, Integer id, String value) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        try {
            jsonParams.put("id", id);
            jsonParams.put("registo", value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=updateMealRegistByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonStr = "";
                try {
                    jsonStr = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject successObj = new JSONObject(jsonStr);
                    // The flag is read as a string and parsed; a missing key or non-numeric text
                    // throws and is handled by the generic error branch below.
                    int status = Integer.parseInt(successObj.getString("successUpdateMealRegistByClient"));

                    if (status == 1) {
                        getFoodHistoryByClient();
                    }

                    if (successObj.has("message") && !successObj.getString("message").equals("")) {
                        customProgres.hideProgress();
                        new CustomDialog(mainActivity, successObj.getString("title"), successObj.getString("message"))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();

                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });

    }

    /**
     * The ids are copied into a JSON array for the body. The parameter is final so the callback
     * can keep the list for a replay after a token refresh.
     */
    @Override
    public void deleteRegist(final ArrayList<Integer> idsToDelete) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        JSONObject jsonParams = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (Integer id : idsToDelete) {
                array.put(id);
            }
            jsonParams.put("idsToDelete", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiNutritionMonthlyPlan.php?method=deleteMealRegistByClient", entity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String jsonStr = "";
                try {
                    jsonStr = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject resp = new JSONObject(jsonStr);

                    //Get Error
                    if (resp.has("status")) {
                        // Same non-2xx handling as the fetch, but the delete is recorded as
                        // request 2 together with its ids so the same registrations can be deleted
                        // after the token refresh.
                        if (resp.getInt("status") < 200 || resp.getInt("status") > 299) {

                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymFoodHistory.this);
                            requestToReload = 2;
                            idsToReload = idsToDelete;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject successObj2 = new JSONObject(jsonStr);
                    int status = Integer.parseInt(successObj2.getString("successDeleteMealRegistByClient"));

                    // A successful delete rebuilds the list from the server instead of removing
                    // rows locally.
                    if (status == 1) {
                        getFoodHistoryByClient();
                    }

                    if (successObj2.has("message") && !successObj2.getString("message").equals("")) {
                        customProgres.hideProgress();
                        new CustomDialog(mainActivity, successObj2.getString("title"), successObj2.getString("message"))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                .showDialog();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
            }


            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();

                new CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
            }
        });

    }



    /**
     * On a successful refresh (tokenResult 1) the pending request is replayed; any other result
     * logs the user out. Clearing requestToReload afterwards does not cancel the replay, whose
     * callback runs later and can set the field again if it fails once more.
     */
    @Override
    public void onTokenChange(Integer tokenResult) {
        if (tokenResult == 1) {
            if (requestToReload != null) {

                if(requestToReload == 1){
                    getFoodHistoryByClient();
                }else if (requestToReload == 2){
                    // deleteRegist builds its JSON body from the ids before returning, so clearing
                    // idsToReload on the next line does not affect the retried request.
                    deleteRegist(idsToReload);
                    idsToReload = null;
                }
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }

    }
}
