/*
 * Shows the member's exercise and food history in two tabs, each a searchable list of names with a
 * record count. onCreateView binds the views and calls getAllRegsHistory. That method requests the
 * history from the server, fills allRegsOfTrain and allRegsOfFood, and passes grouped evolution
 * types to the ListaPlanoTreino singleton. Only after a successful response does it call
 * setLayout, so the list and most listeners appear only then. setLayout builds the filter lists
 * once from the server's filter definitions and calls changeTab, which renders the current tab
 * narrowed by the search text. filter() re-runs the request with the selected type ids, and
 * tapping a row opens a food or exercise history screen with the row's Item as a Parcelable.
 */
package com.belvidex.village;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.foodplan.VirtualGymFoodHistory;
import com.belvidex.village.library.EvolucaosPlanoTreino;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.StringUtils;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.trainningplan.VirtualGymExerciseEvolutionHistory;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymRegists extends Fragment implements Filtrable{
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    Button buttonTrains, buttonFoods;
    TextView textViewDesc, textViewNReg, textViewNoRegs;
    EditText editTextSearch, editTextSearch2;
    ImageView imageViewFilter, imageViewClearText;
    RecyclerView recyclerView;
    SharedPreferences prefs;
    /**
     * Full, unfiltered results of the last request. They are cleared and refilled only by
     * getAllRegsHistory, and changeTab copies the matching subset into each new adapter, so search
     * never narrows these lists themselves.
     */
    ArrayList<Item> allRegsOfTrain, allRegsOfFood;

    /**
     * Current tab, "TRAIN" or "FOODS". changeTab stores it, and every check tests only for
     * "TRAIN", so any other value is treated as the food tab.
     */
    String mode = "TRAIN";
    /**
     * Built by setLayout from the filters with id 1, 2 and 3. getAllRegsHistory checks that
     * typeExercise is non-null before it sends any filter selections.
     */
    Filter typeExercise, date, typeFood;
    private ArrayList<Filter> filterArrayListTrain, filterArrayListFood;
    /**
     * Raw filter definitions from the last successful response, empty until then. setLayout reads
     * it only while the filter lists are still null, so later responses replace it without
     * changing the existing Filter objects.
     */
    JSONArray filters = new JSONArray();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.regist_history, container, false);

        mainActivity = (MainActivity) getActivity();

        importarAssets(rootView);

        // Views are bound before the request so the response handler can fill them; setLayout runs
        // from that handler, not here.
        getAllRegsHistory();

        return rootView;
    }

    public void importarAssets(View rootView){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // numSocio is read from this preferences file when the request is built.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        buttonTrains = (Button)rootView.findViewById(R.id.buttonTrains);
        buttonFoods = (Button)rootView.findViewById(R.id.buttonFoods);
        textViewDesc = (TextView)rootView.findViewById(R.id.textViewDesc);
        textViewNReg = (TextView)rootView.findViewById(R.id.textViewNReg);
        recyclerView = (RecyclerView)rootView.findViewById(R.id.recyclerView);
        imageViewFilter = (ImageView)rootView.findViewById(R.id.imageViewFilter);
        editTextSearch = (EditText)rootView.findViewById(R.id.editTextSearch);
        editTextSearch2 = (EditText)rootView.findViewById(R.id.editTextSearch2);
        imageViewClearText = (ImageView) rootView.findViewById(R.id.imageViewClearText);

        textViewNoRegs = (TextView) rootView.findViewById(R.id.textViewNoRegs);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewNoRegs, R.drawable.nenhum_evento_goals, LayoutUtilities.dp2px(mainActivity, 12));
    }

    private void setLayout(){
        // Both lists are null only on the first call. Later calls, after filter() re-fetches, keep
        // the existing Filter objects, so the user's selections survive and newly received filter
        // definitions are ignored.
        if(filterArrayListTrain == null && filterArrayListFood == null){
            filterArrayListTrain = new ArrayList<>();
            filterArrayListFood = new ArrayList<>();
            for(int i=0; i<filters.length(); i++){
                try {
                    JSONObject filter = filters.getJSONObject(i);

                    JSONArray listOptions = filter.getJSONArray("listOptions");

                    int id = filter.getInt("id");
                    // Only ids 1 to 3 are used: 1 feeds the exercise tab and 3 the food tab. Id 2
                    // goes into both lists as the same object, so its selection is shared by the
                    // two tabs.
                    if(id == 1 || id == 2 || id == 3){
                        ArrayList<FilterItem> fitls = new ArrayList<>();
                        for(int j=0; j<listOptions.length(); j++){
                            JSONObject filterItem = listOptions.getJSONObject(j);
                            // Each option keeps its id, label and initial selected state from the
                            // server; getAllRegsHistory later sends the ids of the selected
                            // options.
                            fitls.add(new FilterItem(filterItem.getInt("id"), filterItem.getString("desc"), filterItem.getBoolean("selected")));
                        }

                        if(id == 1){
                            typeExercise = new Filter(id, filter.getString("desc"), filter.getInt("type"), fitls, filter.getInt("order"));
                            filterArrayListTrain.add(typeExercise);
                        } else if(id == 2){
                            date = new Filter(id, filter.getString("desc"), filter.getInt("type"), fitls, filter.getInt("order"));
                            filterArrayListTrain.add(date);
                            filterArrayListFood.add(date);
                        } else if(id == 3){
                            typeFood = new Filter(id, filter.getString("desc"), filter.getInt("type"), fitls, filter.getInt("order"));
                            filterArrayListFood.add(typeFood);
                        }
                    }

                } catch (JSONException e) {
                    // A malformed filter entry is skipped, and the loop goes on with the next one;
                    // options already read for that entry are dropped.
                    e.printStackTrace();
                }
            }
            // Each list is sorted by Filter's own ordering before being wrapped, and this is the
            // order the filter screen receives.
            Collections.sort(filterArrayListTrain);
            Collections.sort( filterArrayListFood);

            // These locals shadow the fields of the same name and are captured by the click
            // listener below. The wrappers are made once, so the filter screen gets the same
            // objects for a tab each time it opens.
            FilterArrayList filterArrayListTrain = new FilterArrayList(this.filterArrayListTrain);
            FilterArrayList filterArrayListFood = new FilterArrayList(this.filterArrayListFood);

            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The wrapper for the visible tab is handed over under the key
                        // "filterArrayList"; the screen title is the same for both tabs.
                        if(mode.equals("TRAIN")){
                            VirtualGymFiltersFragment virtualGymFragmentLevel = new VirtualGymFiltersFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("filterArrayList", filterArrayListTrain);
                            virtualGymFragmentLevel.setArguments(bundle);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, virtualGymFragmentLevel);
                        } else{
                            VirtualGymFiltersFragment virtualGymFragmentLevel = new VirtualGymFiltersFragment();
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("filterArrayList", filterArrayListFood);
                            virtualGymFragmentLevel.setArguments(bundle);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, virtualGymFragmentLevel);
                        }
                    } catch(Exception e){}

                }
            });
        }


        // Enter re-runs changeTab with the current mode, which re-reads the search text; other
        // keys return false and reach the EditText. The check does not test the action, so both
        // the key-down and key-up events of one press trigger it.
        editTextSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    changeTab(mode);
                    return true;
                }
                return false;
            }
        });

        // Renders the list for the current mode, so a re-fetch keeps the user on the tab they were
        // viewing.
        changeTab(mode);

        // Switching tabs clears the search text first, so the new tab shows all of its records.
        buttonTrains.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearch.setText("");
                changeTab("TRAIN");
            }
        });
        buttonFoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editTextSearch.setText("");
                changeTab("FOODS");
            }
        });

        // Focus widens the search box to fill the space left of the filter icon and shows the
        // clear icon. Losing focus shrinks it back to 55 dp and hides the icon.
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
                if(hasFocus){
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.addRule(RelativeLayout.LEFT_OF, R.id.imageViewFilter);
                    imageViewClearText.setVisibility(View.VISIBLE);
                } else{
                    params.width = LayoutUtilities.dp2px(mainActivity, 55);
                    params.removeRule(RelativeLayout.LEFT_OF);
                    imageViewClearText.setVisibility(View.GONE);
                }
                editTextSearch.setLayoutParams(params);
            }
        });

        // A tap on the focused, empty box moves focus to editTextSearch2, which collapses the box
        // through the focus listener above. Any other tap gives focus to the search box.
        editTextSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(editTextSearch.hasFocus()){
                    if(editTextSearch.getText().length() == 0){
                        editTextSearch.clearFocus();
                        editTextSearch2.requestFocus();
                    } else{
                        editTextSearch2.clearFocus();
                        editTextSearch.requestFocus();
                    }
                } else{
                    editTextSearch2.clearFocus();
                    editTextSearch.requestFocus();
                }
            }
        });

        imageViewClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text does not refresh the list; the list changes only on Enter, a
                // tab switch or a re-fetch.
                editTextSearch.setText("");
            }
        });
    }

    private void changeTab(String mode){
        // Read before the mode is stored. Accents are removed so a query typed with or without
        // accents matches the same names.
        String query = StringUtils.stripAccents(editTextSearch.getText().toString());

        this.mode = mode;
        if(mode.equals("TRAIN")){
            ativateButton(buttonTrains);
            deAtivateButton(buttonFoods);
            textViewDesc.setText(R.string.exe_label_reg);
            // With no records for this tab, the list and its headers are hidden and only the
            // empty-history message shows, whatever the search text.
            if(allRegsOfTrain.size() == 0){
               recyclerView.setVisibility(View.GONE);
               textViewDesc.setVisibility(View.GONE);
               textViewNReg.setVisibility(View.GONE);
               textViewNoRegs.setVisibility(View.VISIBLE);
            } else{
                recyclerView.setVisibility(View.VISIBLE);
                textViewDesc.setVisibility(View.VISIBLE);
                textViewNReg.setVisibility(View.VISIBLE);
                textViewNoRegs.setVisibility(View.GONE);

                ArrayList<Item> filterItemTypes = new ArrayList<>();

                // Example: the query "supino reto" becomes ^(?=.*\QSUPINO\E)(?=.*\QRETO\E).*$.
                // "RETO SUPINO X" also matches, because each lookahead scans the whole name, so
                // word order does not matter. Pattern.quote keeps characters such as + or (
                // literal.
                if(query.length() > 0){
                    for (Item item : this.allRegsOfTrain) {
                        // every word of the query has to appear somewhere in the name
                        String[] words = query.toUpperCase().split(" ");
                        // Two spaces in a row, or a leading space, produce an empty word whose
                        // lookahead always succeeds, so extra spaces exclude nothing.
                        StringBuilder regex = new StringBuilder("^");
                        for (String word : words) {
                            regex.append("(?=.*" + Pattern.quote(word) + ")");
                        }
                        regex.append(".*$");
                        // Both sides are upper-cased and stripped of accents, so the match ignores
                        // case and accents.
                        boolean addItem = StringUtils.stripAccents(item.nome.toUpperCase()).matches(regex.toString());
                        if (addItem) {
                            filterItemTypes.add(item);
                        }
                    }
                } else {
                    // An empty query shows every record of the tab in the order the server sent
                    // them.
                    filterItemTypes.addAll(allRegsOfTrain);
                }

                // A new adapter and layout manager are created on every call, so the list starts
                // again from the top.
                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
                CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, filterItemTypes);
                recyclerView.setAdapter(customAdapter);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        } else {
            ativateButton(buttonFoods);
            deAtivateButton(buttonTrains);
            textViewDesc.setText(R.string.food_label_reg);
            if(allRegsOfFood.size() == 0){
                recyclerView.setVisibility(View.GONE);
                textViewDesc.setVisibility(View.GONE);
                textViewNReg.setVisibility(View.GONE);
                textViewNoRegs.setVisibility(View.VISIBLE);
            } else{
                recyclerView.setVisibility(View.VISIBLE);
                textViewDesc.setVisibility(View.VISIBLE);
                textViewNReg.setVisibility(View.VISIBLE);
                textViewNoRegs.setVisibility(View.GONE);

                ArrayList<Item> filterItemTypes = new ArrayList<>();

                if(query.length() > 0){
                    // Same word-by-word matching as the exercise tab, applied to the food records.
                    for (Item item : this.allRegsOfFood) {
                        // every word of the query has to appear somewhere in the name
                        String[] words = query.toUpperCase().split(" ");
                        StringBuilder regex = new StringBuilder("^");
                        for (String word : words) {
                            regex.append("(?=.*" + Pattern.quote(word) + ")");
                        }
                        regex.append(".*$");
                        boolean addItem = StringUtils.stripAccents(item.nome.toUpperCase()).matches(regex.toString());
                        if (addItem) {
                            filterItemTypes.add(item);
                        }
                    }
                } else {
                    filterItemTypes.addAll(allRegsOfFood);
                }

                LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
                CustomAdapter customAdapter = new CustomAdapter(linearLayoutManager, filterItemTypes);
                recyclerView.setAdapter(customAdapter);
                recyclerView.setLayoutManager(linearLayoutManager);
            }
        }
    }

    /**
     * Marks the selected tab with bold black 14 dp text on the first border background.
     * deAtivateButton gives the other tab regular grey 13 dp text, and changeTab calls both, one
     * for each button.
     */
    private void ativateButton(Button button){
        Typeface typefaceBold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        button.setBackgroundResource(R.drawable.background_evolutions_border_down);
        button.setTextColor(Color.rgb(0, 0, 0));
        button.setTypeface(typefaceBold);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
    }

    private void deAtivateButton(Button button){
        Typeface typefaceRegular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
        button.setBackgroundResource(R.drawable.background_evolutions_border_down_2);
        button.setTextColor(Color.rgb(150, 150, 150));
        button.setTypeface(typefaceRegular);
        button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
    }

    /**
     * Starts a fresh request. Both result lists are emptied before the call, so they hold nothing
     * until the response arrives, and a failed request leaves them empty.
     */
    private void getAllRegsHistory() {
        if(allRegsOfTrain == null){
            allRegsOfTrain = new ArrayList<>();
        }
        allRegsOfTrain.clear();

        if(allRegsOfFood == null){
            allRegsOfFood = new ArrayList<>();
        }
        allRegsOfFood.clear();

        // The progress dialog is hidden in each response branch below, including parse errors and
        // network failure.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        final RequestParams params = new RequestParams();
        // Filters are sent only after setLayout has built them, so the first request goes without
        // filter parameters.
        if(typeExercise != null){

            ArrayList<String> strings = new ArrayList<>();
            for(FilterItem fl : typeExercise.filterItems){
                if(fl.selected){
                    strings.add(fl.id + "");
                }
            }
            // Selected option ids are joined with commas; for example, ids 4 and 7 selected give
            // "4,7". With nothing selected, the parameter is left out.
            if(strings.size() > 0){
                StringBuilder builderTemp = new StringBuilder();
                for (String lev : strings) {
                    if (builderTemp.length() != 0) {
                        builderTemp.append(",");
                    }
                    builderTemp.append(lev);
                }
                params.put("typeExercise", builderTemp.toString());
            }

            ArrayList<String> strings2 = new ArrayList<>();
            for(FilterItem fl : typeFood.filterItems){
                if(fl.selected){
                    strings2.add(fl.id + "");
                }
            }
            if(strings2.size() > 0){
                StringBuilder builderTemp = new StringBuilder();
                for (String lev : strings2) {
                    if (builderTemp.length() != 0) {
                        builderTemp.append(",");
                    }
                    builderTemp.append(lev);
                }
                params.put("typeFood", builderTemp.toString());
            }
        }

        // An empty string is sent when no member number is stored.
        params.put("numSocio", prefs.getString("numSocio", ""));

        // The token is set on RestClient's static field right before the request. The literal
        // "accessToken" is the fallback when no token is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("api.php?method=getAllRegsHistory", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String s = "";
                try {
                    // If decoding fails, s stays empty, and the JSON parse below throws and leads
                    // to the generic error dialog.
                    s = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                JSONObject json =  null;
                try {
                    json = new JSONObject(s);


                    Integer successGetAllEvolutions = json.getInt("successGetAllRegsHistory");
                    // Only 1 counts as success. Any other value shows the server's title and
                    // message, or a generic message when either one is missing.
                    if (successGetAllEvolutions == 1) {

                        if(json.has("filters")){
                            // Kept for setLayout, which reads it only when it first builds the
                            // filter lists.
                            filters = json.getJSONArray("filters");
                        }

                        if(json.has("regTrains")){
                            JSONArray regTrains = json.getJSONArray("regTrains");

                            for(int j=0; j<regTrains.length(); j++){

                                JSONObject regtrain = regTrains.getJSONObject(j);

                                // allTypes arrives as one comma-separated string and is split into
                                // the item's allType array. Food items below are built without it,
                                // so their allType is null.
                                Item item = new Item(regtrain.getInt("idMaq"), regtrain.getString("nome"), regtrain.getInt("tipo"), regtrain.getInt("total"), regtrain.getString("allTypes").split(","));
                                allRegsOfTrain.add(item);
                            }
                        }


                        if(json.has("regFoods")){
                            JSONArray regFoods = json.getJSONArray("regFoods");

                            for(int j=0; j<regFoods.length(); j++){

                                JSONObject regfood = regFoods.getJSONObject(j);

                                Item item = new Item(regfood.getInt("id"), regfood.getString("nome"), regfood.getInt("tipo"), regfood.getInt("total"));
                                allRegsOfFood.add(item);
                            }
                        }



                        // evolutionsTypes is required: getJSONArray throws if it is absent. That
                        // skips setLayout, shows the error dialog and leaves any records already
                        // added in the lists.
                        JSONArray allEBT = new JSONObject(s).getJSONArray("evolutionsTypes");
                        HashMap<Integer, ArrayList<EvolucaosPlanoTreino>> evolucoesPlanoTreino = new HashMap<>();

                        for(int j=0; j<allEBT.length(); j++){
                            JSONObject evol = allEBT.getJSONObject(j);
                            Integer idGruposPlanoTreino = evol.getInt("idGruposPlanoTreino");
                            EvolucaosPlanoTreino evolucoesTreino = new EvolucaosPlanoTreino(evol.getInt("idRelacaoEvolucaoGruposTreino"), idGruposPlanoTreino, evol.getString("descricaoGrupoTreino"), evol.getString("chartIndex"), evol.getInt("idEvolucoesTreino"), evol.getString("descricao"), evol.getString("iconName"), evol.getString("abreviatura"), evol.getString("tipoResposta"), evol.getString("regex"));
                            // Evolutions are grouped by training group id. For example, entries
                            // with groups 5, 5 and 8 give {5: [a, b], 8: [c]}, in response order
                            // within each group.
                            if(evolucoesPlanoTreino.containsKey(idGruposPlanoTreino)){
                                evolucoesPlanoTreino.get(idGruposPlanoTreino).add(evolucoesTreino);
                            } else{
                                evolucoesPlanoTreino.put(idGruposPlanoTreino, new ArrayList<EvolucaosPlanoTreino>());
                                evolucoesPlanoTreino.get(idGruposPlanoTreino).add(evolucoesTreino);
                            }
                        }

                        ListaPlanoTreino.getSingletonInstance().setEvolucoesPlanoTreino(evolucoesPlanoTreino);



                        // The screen is laid out only here, after every array has been parsed; on
                        // a re-fetch this call redraws the current tab.
                        setLayout();
                        customProgres.hideProgress();
                    } else {
                        if(json.has("title") && json.has("message")) {
                            new LayoutUtilities.CustomDialog(mainActivity, json.getString("title"), json.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else{
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network and HTTP errors show the same generic dialog. The lists stay empty, and
                // any adapter already set stays on screen.
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                customProgres.hideProgress();
            }

        });
    }

    /**
     * Shows one row per Item with its name and record count. It holds the filtered copy built by
     * changeTab, not the full lists.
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
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            View view = inflater.inflate(R.layout.regists_layout, parent, false);

            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            final Item item = items.get(position);

            holder.textViewDesc.setText(item.nome);
            holder.textViewNReg.setText(String.valueOf(item.total));

            // A tipo above 1000 opens the food history: 1002 sends the id as a recipe key, and any
            // other value sends it as a food key. Types up to 1000 open the exercise evolution
            // history.
            if(item.tipo > 1000){

                holder.vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        VirtualGymFoodHistory virtualGymFoodHistory = new VirtualGymFoodHistory();
                        Bundle bundle = new Bundle();
                        if(item.tipo == 1002){
                            bundle.putInt("fk_idReceitasPlanos", item.id);
                        } else{
                            bundle.putInt("fk_idAlimento", item.id);
                        }

                        bundle.putString("mode", "TABLE");
                        bundle.putString("descricao", item.nome);
                        bundle.putParcelable("item", item);

                        virtualGymFoodHistory.setArguments(bundle);

                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.reg_title), false, virtualGymFoodHistory);
                    }
                });
            } else{
                holder.vi.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VirtualGymExerciseEvolutionHistory changeOrders = new VirtualGymExerciseEvolutionHistory();
                        Bundle bundle = new Bundle();
                        // The exercise screen receives the tab label to open, plus the name, type,
                        // id and the Item itself.
                        bundle.putString("openTab", mainActivity.getSafeString(R.string.init_train_more_info_label_4));
                        bundle.putString("nome", item.nome);
                        bundle.putInt("type", item.tipo);
                        bundle.putInt("id", item.id);
                        bundle.putParcelable("item", item);
                        changeOrders.setArguments(bundle);

                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.reg_title), false, changeOrders);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {

        View vi;
        TextView textViewNReg, textViewDesc;

        public ViewHolder(View itemView) {
            super(itemView);
            // The whole row view is kept so the adapter can make the entire row clickable.
            this.vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
            textViewNReg = (TextView) vi.findViewById(R.id.textViewNReg);
        }
    }

    /**
     * One history row. id comes from idMaq for exercise rows and from id for food rows, tipo
     * chooses which history screen opens, and total is the count shown. allType is set only for
     * exercise rows.
     */
    public static class Item implements Parcelable {
        Integer id;
        String nome;
        Integer tipo;
        Integer total;
        public String[] allType;

        public Item(Integer id, String nome, Integer tipo, Integer total) {
            this.id = id;
            this.nome = nome;
            this.tipo = tipo;
            this.total = total;
        }

        public Item(Integer id, String nome, Integer tipo, Integer total, String[] allType) {
            this.id = id;
            this.nome = nome;
            this.tipo = tipo;
            this.total = total;
            this.allType = allType;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Each Integer is preceded by
         * a flag byte, where 0 means null, so reordering either side breaks unparcelling.
         */
        protected Item(Parcel in) {
            if (in.readByte() == 0) {
                id = null;
            } else {
                id = in.readInt();
            }
            nome = in.readString();
            if (in.readByte() == 0) {
                tipo = null;
            } else {
                tipo = in.readInt();
            }
            if (in.readByte() == 0) {
                total = null;
            } else {
                total = in.readInt();
            }
            // Yields null when a null array was written, as for food items.
            allType = in.createStringArray();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            if (id == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(id);
            }
            dest.writeString(nome);
            if (tipo == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(tipo);
            }
            if (total == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(total);
            }
            // allType is null for food items; writeStringArray records that, and createStringArray
            // reads it back as null.
            dest.writeStringArray(allType);
        }

        @Override
        public int describeContents() {
            // Returns 0 because no file descriptors are written.
            return 0;
        }

        /**
         * Rebuilds an Item from the Bundle arguments passed to the history screens.
         */
        public static final Creator<Item> CREATOR = new Creator<Item>() {
            @Override
            public Item createFromParcel(Parcel in) {
                return new Item(in);
            }

            @Override
            public Item[] newArray(int size) {
                return new Item[size];
            }
        };
    }

    @Override
    public void filter() {
        getAllRegsHistory();
    }
}
