/*
 * Lets a member browse the exercise catalogue returned by the server, narrow it by category,
 * favourite status, muscle group and search words, tick exercises and hand the ticked ones back as
 * JSON. onCreateView binds the views, then getAllExercises fetches the catalogue; its success
 * handler fills the per-category lists and calls setLayout, which builds the filters, wires the
 * listeners and makes the first filterAdapter pass. Every filter change or search edit rebuilds
 * the visible list and installs a new CustomAdapter. Ticked state lives on each Exercise, so it
 * survives refiltering. The apply button serializes the ticked exercises with the parameter
 * strings last set by sendData. An error status in the response starts a token refresh, and
 * onTokenChange either repeats the fetch or sends the user back to login.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a TokenObserver so that a failed catalogue request can be retried after a token refresh,
 * and as a Filtrable so that the filter screen can ask it to refilter through filter().
 */
public class VirtualGymAddExerciseFragment extends Fragment implements TokenObserver, Filtrable {

    /**
     * Shared progress dialog instance, obtained in importarAssets and shown or hidden around the
     * catalogue request.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    private RecyclerView recyclerView;
    private Button buttonApply;
    private EditText editTextSearch;
    private ImageView imageViewEditParams, imageViewFilter, imageViewFilterAtive, imageViewClearText;
    /**
     * Set in onCreateView before importarAssets runs, because the preferences, dialogs, string
     * lookups and navigation all go through it.
     */
    MainActivity mainActivity;
    /**
     * Replaced with a fresh instance on every filterAdapter call rather than being updated in
     * place.
     */
    CustomAdapter adapter;
    /**
     * Server filters with ids 1, 2 and 3 in the order Collections.sort gives them; setLayout wraps
     * this list and passes it to the filter screen.
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * Exercises grouped under the four category names that getAllExercises registers. The apply
     * button reads every list here, so ticks on exercises hidden by the current filters are still
     * returned.
     */
    private HashMap<String, List<Exercise>> exercises;
    /**
     * Exercises currently visible after filterAdapter; setEditButton counts ticks only in this
     * list.
     */
    List<Exercise> itemsFiltered;
    /**
     * Favourite, category and muscle-group filters, matching server filter ids 1, 2 and 3. Each
     * stays null until setLayout finds that id, and filterAdapter skips a null one.
     */
    Filter fav, gPT, musc;

    private SharedPreferences prefs;

    private ArrayList<String> exercisesTypes;
    private ArrayList<Integer> muscularId;
    private ArrayList<String> muscularTypes;

    private Subject mAccessTokenUtilities;
    /**
     * Holds 1 while a token refresh started by getAllExercises is pending, so that onTokenChange
     * knows to repeat the fetch; otherwise null.
     */
    private Integer requestToReload = null;
    /**
     * Raw filter definitions from the last successful response; left as an empty array when the
     * response has no "filters" key, in which case setLayout builds no filters.
     */
    JSONArray filters = new JSONArray();

    /**
     * Functional-training parameters copied into every ticked exercise of type 1 by
     * convertExerciseToJson. All parameter strings below start empty and change only through
     * sendData.
     */
    String tfSeries = "",
            tfCarga = "",
            tfDuracao = "",
            tfReps = "",
            tfIntervalo = "";
    /**
     * Cardio parameters used for exercises of type 2.
     */
    String cardioTempo = "",
            cardioValocidade = "",
            cardioInclinacao = "",
            cardioFCT = "";
    /**
     * Weight-training parameters used for exercises of type 3.
     */
    String muscCarga = "",
            muscSeries = "",
            muscReps = "",
            muscIntervalo = "";
    /**
     * Stretching parameters used for exercises of type 4.
     */
    String alongTempo = "",
            alongSeries = "";


    /**
     * Binds the views and reads the preferences. It must run before getAllExercises, which uses
     * customProgres and prefs straight away.
     */
    public void importarAssets(View v){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        prefs = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        recyclerView = (RecyclerView)v.findViewById(R.id.recyclerView);
        editTextSearch = (EditText)v.findViewById(R.id.editTextSearch);
        buttonApply = (Button)v.findViewById(R.id.buttonApply);
        imageViewEditParams = (ImageView)v.findViewById(R.id.imageViewEditParams);
        imageViewFilter = (ImageView)v.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView)v.findViewById(R.id.imageViewFilterAtive);
        imageViewClearText = (ImageView)v.findViewById(R.id.imageViewClearText);
    }


    /**
     * Takes a JSON object holding all fifteen parameter keys and stores them for later
     * serialization and for the edit screen. getString throws on the first missing key, so fields
     * assigned before that key take the new values while the rest keep their old ones.
     */
    public void sendData(String JSONObjectString){
        try {
            JSONObject jsonObjectData = new JSONObject(JSONObjectString);

            tfSeries = jsonObjectData.getString("tfSeries");
            tfCarga = jsonObjectData.getString("tfCarga");
            tfDuracao = jsonObjectData.getString("tfDuracao");
            tfReps = jsonObjectData.getString("tfReps");
            tfIntervalo = jsonObjectData.getString("tfIntervalo");

            cardioTempo = jsonObjectData.getString("cardioTempo");
            cardioValocidade = jsonObjectData.getString("cardioValocidade");
            cardioInclinacao = jsonObjectData.getString("cardioInclinacao");
            cardioFCT = jsonObjectData.getString("cardioFCT");

            muscCarga = jsonObjectData.getString("muscCarga");
            muscSeries = jsonObjectData.getString("muscSeries");
            muscReps = jsonObjectData.getString("muscReps");
            muscIntervalo = jsonObjectData.getString("muscIntervalo");

            alongTempo = jsonObjectData.getString("alongTempo");
            alongSeries = jsonObjectData.getString("alongSeries");

        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }

        try {
            JSONObject jsonObject = new JSONObject(JSONObjectString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void filter() {
        // Shows the active-filter marker each time the filter screen reports a change, whatever
        // the filters now hold.
        imageViewFilterAtive.setVisibility(View.VISIBLE);
        filterAdapter();

    }

    /**
     * Rebuilds itemsFiltered from the category, favourite and muscle-group filters plus the search
     * text, and installs a new adapter. A filter among fav, gPT and musc that setLayout left unset
     * is skipped.
     */
    public void filterAdapter(){
        String search = null;
        // An empty search box means no text filter; search stays null and every name passes.
        if(!editTextSearch.getText().toString().equals("")){
            search = editTextSearch.getText().toString();
        }

        List<Exercise> tempList = new ArrayList<>();

        // i counts the selected category items; zero means no category was chosen, and then all
        // four categories are listed.
        int i = 0;
        // Category item ids 1 to 4 map to functional training, cardio, weight training and
        // stretching. With items 2 and 3 selected, tempList holds the cardio exercises followed by
        // the weight-training ones.
        if(gPT != null) for(FilterItem item : gPT.filterItems){
            if(item.selected){
                if(item.id.equals(1)){
                    tempList.addAll(exercises.get("Treino Funcional"));
                }
                if(item.id.equals(2)){
                    tempList.addAll(exercises.get("Cardio"));
                }
                if(item.id.equals(3)){
                    tempList.addAll(exercises.get("Musculação"));
                }
                if(item.id.equals(4)){
                    tempList.addAll(exercises.get("Alongamentos"));
                }
                i++;
            }
        }
        if(i == 0){
            tempList.addAll(exercises.get("Treino Funcional"));
            tempList.addAll(exercises.get("Cardio"));
            tempList.addAll(exercises.get("Musculação"));
            tempList.addAll(exercises.get("Alongamentos"));
        }

        itemsFiltered = new ArrayList<>();

        // An exercise is kept only when all three tests pass: the search words, the favourite
        // filter and the muscle-group filter.
        for(Exercise exercise : tempList){
            Boolean string, filterFav, filterType;

            // Builds one lookahead per word so that every word must occur somewhere in the name,
            // in any order and case-insensitively. "leg press" yields
            // ^(?=.*\QLEG\E)(?=.*\QPRESS\E).*$, which also matches "PRESS LEG". Pattern.quote
            // stops characters such as "(" from being read as regex syntax.
            if(search != null){//todas as palavras da pesquisa têm de aparecer no nome
                String nome = exercise.nome.toUpperCase();

                String[] strings = search.toUpperCase().split(" ");

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("^");
                for (String string1 : strings) {
                    stringBuilder.append("(?=.*" + Pattern.quote(string1) + ")");
                }
                stringBuilder.append(".*$");
                String pattern = stringBuilder.toString();
                string = nome.matches(pattern);

            }else{string = true;}


            // i is reused to count the selected favourite items. If none are selected the exercise
            // passes; if items 1 and 2 are both selected, every exercise passes either way.
            i = 0;
            filterFav = false;
            if(fav != null) for(FilterItem item : fav.filterItems){//todos os filtros FAV
                if(item.selected){i++;}
                if(item.id == 1 && item.selected && exercise.favorite) {//Se estiver selected o 1 e o exercicio for favorito
                    filterFav = true;
                    break;

                }else if(item.id == 2 && item.selected && !exercise.favorite){//Se estiver selected o 2 e o exercicio nao for favorito
                    filterFav = true;
                    break;
                }
            }
            if(i == 0){
                filterFav = true;
            }




            // Cardio exercises (idGruposPlanoTreino 2) skip the muscle-group test. Their
            // constructor leaves idGrupoMuscular null, so they never reach the equals call below.
            if(exercise.idGruposPlanoTreino != 2 && musc != null){
                i = 0;
                filterType = false;
                for(FilterItem item : musc.filterItems){
                    if(item.selected){i++;}
                    // Matches the exercise's muscle-group id string against the item id as text,
                    // for example "5" against item id 5.
                    if(exercise.idGrupoMuscular.equals(String.valueOf(item.id)) && item.selected) {//Se o idGrupoMuscular do exercicio corresponder ao id do item selected
                        filterType = true;
                        break;
                    }
                }
                if(i == 0){
                    filterType = true;
                }
            }else{
                filterType = true;
            }


            if(string && filterFav && filterType){
                itemsFiltered.add(exercise);
            }
        }

        // A new layout manager and adapter are built on every pass, so the list is redrawn from
        // its first row after each filter or keystroke.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity.getApplicationContext(), LinearLayoutManager.VERTICAL, false);
        adapter = new CustomAdapter(linearLayoutManager, itemsFiltered);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.add_exercise_tp, container, false);
        mainActivity = (MainActivity)getActivity();


        importarAssets(v);
        // Starts the asynchronous fetch; the view is returned at once and filled in later by
        // setLayout.
        getAllExercises();

        return v;
    }



    /**
     * Fetches the member's exercise catalogue and rebuilds every category list from scratch, so a
     * repeated call after a token refresh does not duplicate entries. The four map keys registered
     * here are the only ones filterAdapter and the apply button read.
     */
    private void getAllExercises(){
        exercises = new HashMap<>();
        exercisesTypes = new ArrayList<>();
        muscularTypes = new ArrayList<>();
        muscularId = new ArrayList<>();
        exercises.put("Treino Funcional", new ArrayList<Exercise>());
        exercises.put("Cardio", new ArrayList<Exercise>());
        exercises.put("Musculação", new ArrayList<Exercise>());
        exercises.put("Alongamentos", new ArrayList<Exercise>());
        exercisesTypes.add("Treino Funcional");
        exercisesTypes.add("Cardio");
        exercisesTypes.add("Musculação");
        exercisesTypes.add("Alongamentos");
        exercisesTypes.add("Aulas de Grupo");

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.add_exercise_3), true);
        RequestParams params = new RequestParams();
        // numSocio comes from preferences and falls back to "0" when it is not stored.
        params.put("numFuncionario", 0);
        params.put("numSocio", prefs.getString("numSocio", "0"));

        // Loads the stored access token into RestClient before the request; the fallback value is
        // used only when no token is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken",
                "accessToken");

        RestClient.get("api.php?method=getExercisesByClientMobile", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();

                String responseString = "";
                try {
                    // UTF-8 is always supported, so this catch is not expected to run and
                    // responseString stays empty only in theory.
                    responseString = new String(response,"UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject errorCheck = new JSONObject(responseString);
                    // A "status" field outside 200 to 299 triggers a token refresh. This fragment
                    // registers as an observer and flags the reload, and onTokenChange then
                    // repeats this request or logs the user out. Bodies without "status", or ones
                    // that are not JSON, fall through to the normal parse.
                    if(errorCheck.has("status")){
                        if(errorCheck.getInt("status") < 200
                                || errorCheck.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymAddExerciseFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity.getApplicationContext(), customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(responseString);
                    Integer success = jsonObject.getInt("successGetExercisesMobile");

                    // Any value other than 1 shows the no-communication dialog and leaves the
                    // lists empty without calling setLayout.
                    if(success == 1){

                        if(jsonObject.has("filters")) {
                            filters = jsonObject.getJSONArray("filters");
                        }

                        // Each section defaults to an empty array, so a missing key just means
                        // zero exercises of that kind.
                        JSONArray array1 = new JSONArray();
                        if(jsonObject.has("getMuscleGroups")) {
                            array1 = jsonObject.getJSONArray("getMuscleGroups");
                        }
                        JSONArray array2 = new JSONArray();
                        if(jsonObject.has("getExercisesCardio")) {
                            array2 = jsonObject.getJSONArray("getExercisesCardio");
                        }
                        JSONArray array3 = new JSONArray();
                        if(jsonObject.has("getExercisesMusculacao")) {
                            array3 = jsonObject.getJSONArray("getExercisesMusculacao");
                        }
                        JSONArray array4 = new JSONArray();
                        if(jsonObject.has("getExercisesTreinoFuncional")) {
                            array4 = jsonObject.getJSONArray("getExercisesTreinoFuncional");
                        }
                        JSONArray array5 = new JSONArray();
                        if(jsonObject.has("getExercisesAlongamentos")) {
                            array5 = jsonObject.getJSONArray("getExercisesAlongamentos");
                        }

                        // Muscle groups are read first into two parallel lists (same index means
                        // same group), because the stretching and functional loops look names up
                        // in them.
                        for(int i = 0; i < array1.length(); i++){
                            JSONObject object1 = array1.getJSONObject(i);
                            muscularTypes.add(object1.getString("descricao"));
                            muscularId.add(object1.getInt("idGruposMusculares"));
                        }
                        for(int i = 0; i < array2.length(); i++){
                            JSONObject object1 = array2.getJSONObject(i);
                            Exercise exercise = new Exercise("Cardio",
                                    object1.getString("idMaq"),
                                    object1.getString("nome"),
                                    object1.getString("especificacao"));
                            exercise.idGruposPlanoTreino = 2;
                            // Any "favorito" value other than the string "0" counts as a
                            // favourite.
                            exercise.favorite = !object1.getString("favorito").equals("0");
                            exercises.get("Cardio").add(exercise);

                        }

                        // Stretching is parsed before weight training because the weight-training
                        // loop searches the stretching list. Muscle-group lookups keep scanning
                        // after a hit, so the last matching group wins, and no match leaves musc
                        // empty.
                        for(int i = 0; i < array5.length(); i++){
                            JSONObject object1 = array5.getJSONObject(i);
                            String musc = "";
                            for(int j = 0; j < muscularTypes.size(); j++){
                                if(muscularId.get(j) == object1.getInt("fk_idGruposMusculares")){
                                    musc = muscularTypes.get(j);
                                }
                            }

                            Exercise exercise = new Exercise("Alongamentos",
                                    object1.getString("idMaq"),//idMaq e o mesmo que id
                                    object1.getString("nome"),
                                    object1.getString("especificacao"),
                                    object1.getString("fk_idGruposMusculares"),
                                    musc);
                            exercise.idGruposPlanoTreino = 4;
                            exercise.favorite = !object1.getString("favorito").equals("0");
                            exercises.get("Alongamentos").add(exercise);
                        }
                        // For each weight-training exercise, musculoAgonista is taken from the
                        // name of the first stretching exercise whose idGrupoMuscular parses to
                        // the same id, or stays empty if none does. Integer.parseInt throws if a
                        // stretching id is not numeric, and the outer catch then shows the error
                        // dialog.
                        for(int i = 0; i < array3.length(); i++){
                            JSONObject object1 = array3.getJSONObject(i);
                            Integer idGrupoMuscular = object1.getInt("fk_idGruposMusculares");
                            String musc = "";

                            for(Exercise exercise : exercises.get("Alongamentos")){
                                if(Integer.parseInt(exercise.idGrupoMuscular) == idGrupoMuscular){
                                    musc = exercise.nome;
                                    break;
                                }
                            }
                            Exercise exercise = new Exercise("Musculação",
                                    object1.getString("idMaq"),
                                    object1.getString("nome"),
                                    object1.getString("especificacao"),
                                    object1.getString("fk_idGruposMusculares"),
                                    musc);
                            exercise.idGruposPlanoTreino = 3;
                            exercise.favorite = !object1.getString("favorito").equals("0");
                            // Only weight-training exercises get a machine number; the other
                            // constructors leave numMaq empty.
                            exercise.setNumMaq(object1.getString("numeroMaq"));
                            exercises.get("Musculação").add(exercise);
                        }
                        for(int i = 0; i < array4.length(); i++){
                            JSONObject object1 = array4.getJSONObject(i);
                            String musc = "";
                            for(int j = 0; j < muscularTypes.size(); j++){
                                if(muscularId.get(j) == object1.getInt("fk_idGruposMusculares")){
                                    musc = muscularTypes.get(j);
                                }
                            }

                            Exercise exercise = new Exercise("Treino Funcional",
                                    object1.getString("idMaq"),//idMaq e o mesmo que id
                                    object1.getString("nome"),
                                    object1.getString("especificacao"),
                                    object1.getString("fk_idGruposMusculares"),
                                    musc);
                            exercise.idGruposPlanoTreino = 1;
                            exercise.favorite = !object1.getString("favorito").equals("0");
                            exercises.get("Treino Funcional").add(exercise);
                        }

                        // Runs only after every category is filled, since setLayout ends by
                        // rendering the list.
                        setLayout();

                    }else{
                        new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                } catch (JSONException e) {
                    // A missing key or wrong type anywhere stops parsing midway. The lists may
                    // then be partly filled, but setLayout is not called and the error dialog is
                    // shown.
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network or HTTP failures hide the progress dialog and show the same
                // no-communication dialog; no retry is made.
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Turns the server filter definitions into Filter objects, wires the search, clear, filter and
     * apply controls, and renders the first list. fav, gPT and musc are assigned only when their
     * id appears, so any one of them can stay null.
     */
    private void setLayout() {
        filterArrayList = new ArrayList<>();
        int filterId;
        for (int i = 0; i < filters.length(); i++) {
            try {
                JSONObject filter = filters.getJSONObject(i);

                JSONArray filterOptions = filter.getJSONArray("listOptions");
                filterId = filter.getInt("id");

                // Only filter ids 1, 2 and 3 are used; other ids are read and dropped. A malformed
                // entry is skipped by the per-entry catch, and the rest still load.
                if(filterId == 1 || filterId == 2 || filterId == 3){
                    ArrayList<FilterItem> options = new ArrayList<>();
                    for (int j = 0; j < filterOptions.length(); j++) {

                        JSONObject option = filterOptions.getJSONObject(j);

                        FilterItem filterItem = new FilterItem(option.getInt("id"), option.getString("desc"), option.getBoolean("selected"));

                        options.add(filterItem);
                    }
                    if(filterId == 1){
                        fav = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), options, filter.getInt("order"));
                        filterArrayList.add(fav);
                    }else if(filterId == 2){
                        gPT = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), options, filter.getInt("order"));
                        filterArrayList.add(gPT);
                    }else if(filterId == 3){
                        musc = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), options, filter.getInt("order"));
                        filterArrayList.add(musc);
                    }

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Sorted using Filter's own ordering, so the filter screen receives the filters in that
        // order.
        Collections.sort(filterArrayList);

        // This local wrapper shadows the field of the same name; the click listener below captures
        // the wrapper, which is passed as a Serializable argument.
        FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);

        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Fragment fragment = new VirtualGymFiltersFragment();

                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayList);
                    fragment.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false,fragment);

                } catch (Exception e) {
                }
            }
        });

        // The search box only reshapes its layout and toggles the clear icon on each change; the
        // refilter happens after the text is committed.
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)editTextSearch.getLayoutParams();

                // Non-empty text stretches the box up to the edit icon and shows the clear icon;
                // empty text shrinks it back to 55 dp and hides the icon.
                if(!editTextSearch.getText().toString().equals("")){
                    params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    params.addRule(RelativeLayout.LEFT_OF, R.id.imageViewEditParams);
                    imageViewClearText.setVisibility(View.VISIBLE);
                }else {
                    params.width = LayoutUtilities.dp2px(mainActivity.getApplicationContext(), 55);
                    params.removeRule(RelativeLayout.LEFT_OF);
                    imageViewClearText.setVisibility(View.GONE);
                }
                editTextSearch.setLayoutParams(params);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Refilters on every edit, including the clear icon setting the text to empty.
                filterAdapter();
            }
        });

        imageViewClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextSearch.setText("");
            }
        });

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

        // Gathers ticked exercises from all four category lists, in that fixed order and whether
        // visible or not, tagged with category numbers 1 to 4. It then closes this screen, passing
        // {"exercises":[...]} as a string.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject jsonObject = new JSONObject();

                JSONArray exercicesList = new JSONArray();
                for(Exercise exercise : exercises.get("Treino Funcional")){
                    if(exercise.add){
                        exercicesList.put(convertExerciseToJson(exercise, 1));
                    }
                }
                for(Exercise exercise : exercises.get("Cardio")){
                    if(exercise.add){
                        exercicesList.put(convertExerciseToJson(exercise, 2));
                    }
                }
                for(Exercise exercise : exercises.get("Musculação")){
                    if(exercise.add){
                        exercicesList.put(convertExerciseToJson(exercise, 3));
                    }
                }
                for(Exercise exercise : exercises.get("Alongamentos")){
                    if(exercise.add){
                        exercicesList.put(convertExerciseToJson(exercise, 4));
                    }
                }
                try {
                    jsonObject.put("exercises", exercicesList);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                mainActivity.closeCurrentFragment(jsonObject.toString(), null);
            }
        });

        // First render. This pass is also where the filter defaults the server sent as "selected"
        // take effect.
        filterAdapter();
    }



    /**
     * Builds one exercise entry. type chooses which group of parameter strings is attached, and
     * the common fields are added after that group. A type outside 1 to 4 gets only the common
     * fields.
     */
    private JSONObject convertExerciseToJson(Exercise exercise, int type){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("typePlan", type);

            jsonObject.put("nome", exercise.nome);

            if(type == 3){//Musculacao
                jsonObject.put("musculoAgonista", exercise.musculoAgonista);
                jsonObject.put("series", muscSeries);
                jsonObject.put("carga", muscCarga);
                jsonObject.put("repeticoes", muscReps);
                jsonObject.put("intervalo", muscIntervalo);
                jsonObject.put("obs", "");

            }else if(type == 2){//Cardio
                jsonObject.put("tempo", cardioTempo);
                jsonObject.put("velocidade", cardioValocidade);
                jsonObject.put("inclinacaoNivel", cardioInclinacao);
                jsonObject.put("FCT", cardioFCT);
                jsonObject.put("obs", "");

            }else if(type == 4){
                jsonObject.put("series", alongSeries);
                jsonObject.put("tempo", alongTempo);
                jsonObject.put("obs", "");

            }else if(type == 1){//Treino Funcional
                jsonObject.put("series", tfSeries);
                jsonObject.put("carga", tfCarga);
                jsonObject.put("repeticoes", tfReps);
                jsonObject.put("intervalo", tfIntervalo);
                jsonObject.put("tempo", tfDuracao);
                jsonObject.put("obs", "");
            }

            // id_along carries idGrupoMuscular, which is null for cardio exercises; numeroMaq is
            // empty except for weight training.
            jsonObject.put("especificacao", exercise.esp);

            jsonObject.put("id", exercise.id);
            jsonObject.put("id_along", exercise.idGrupoMuscular);
            jsonObject.put("numeroMaq", exercise.numMaq);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }


    /**
     * Enables the edit-parameters icon only while at least one visible exercise is ticked. That
     * screen receives the current fifteen parameter strings as arguments.
     */
    private void setEditButton(){
        int i = 0;

        for(Exercise exercise : itemsFiltered){
            if(exercise.add){
                i++;
            }
        }

        // With nothing ticked the icon turns grey and its listener is removed, so taps do nothing.
        if(i == 0){
            imageViewEditParams.setImageResource(R.drawable.editar_grey);
            imageViewEditParams.setOnClickListener(null);
        }else {
            imageViewEditParams.setImageResource(R.drawable.editar_new);
            imageViewEditParams.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new VirtualGymEditExercisesParams();

                    Bundle args = new Bundle();
                    args.putString("tfSeries", tfSeries);
                    args.putString("tfCarga", tfCarga);
                    args.putString("tfDuracao", tfDuracao);
                    args.putString("tfReps", tfReps);
                    args.putString("tfIntervalo", tfIntervalo);
                    args.putString("cardioTempo", cardioTempo);
                    args.putString("cardioValocidade", cardioValocidade);
                    args.putString("cardioInclinacao", cardioInclinacao);
                    args.putString("cardioFCT", cardioFCT);
                    args.putString("muscCarga", muscCarga);
                    args.putString("muscSeries", muscSeries);
                    args.putString("muscReps", muscReps);
                    args.putString("muscIntervalo", muscIntervalo);
                    args.putString("alongTempo", alongTempo);
                    args.putString("alongSeries", alongSeries);
                    fragment.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.edit_exercises_params_label), false,fragment);
                }
            });
        }
    }

    /**
     * One catalogue entry. type holds the category name, which the adapter uses to choose images,
     * and add holds the tick state that the apply button reads.
     */
    public class Exercise {
        public String hora,
                prof,
                id,
                nome,
                gasto_calorico,
                localAtividade,
                lotacaoTotal,
                esp,
                idGrupoMuscular,
                musculoAgonista,
                type,
                numMaq;
        /**
         * idGruposPlanoTreino stays 0 until the parser sets it to the category number 1 to 4;
         * favourite updates and the cardio skip in filterAdapter depend on it.
         */
        public Integer duracao, diaSemana, idGruposPlanoTreino = 0;
        public Boolean favorite = false, add, filter = true;

        //TreinoFuncional || Musculacao || Alongamentos
        public Exercise(String type, String id, String nome, String esp, String idGrupoMuscular, String musculoAgonista){
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.idGrupoMuscular = idGrupoMuscular;
            this.musculoAgonista = musculoAgonista;
            this.add = false;
            numMaq = "";
        }

        //Cardio
        public Exercise(String type, String id, String nome, String esp){
            this.type = type;
            this.id = id;
            this.nome = nome;
            this.esp = esp;
            this.musculoAgonista = "";
            this.add = false;
            numMaq = "";
        }

        /**
         * Form with schedule details (time, teacher, weekday, duration, place, capacity); it does
         * not set numMaq or musculoAgonista.
         */
        public Exercise(String type, String id, String nome, String hora, String prof, Integer diaSemana, Integer duracao, String gasto_calorico,
                        String localAtividade, String lotacaoTotal){

            this.type = type;
            this.id = id;
            this.nome = nome;
            this.hora = hora;
            this.prof = prof;
            this.diaSemana = diaSemana;
            this.duracao = duracao;
            this.add = false;
            this.gasto_calorico = gasto_calorico;
            this.localAtividade = localAtividade;
            this.lotacaoTotal = lotacaoTotal;
        }

        public void setNumMaq(String numMaq){
            this.numMaq = numMaq;
        }

        public void setAdd(Boolean add){
            this.add = add;
        }
    }

    /**
     * Caches the row's image, favourite icon, name and checkbox so binding does not look them up
     * again.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View                        vi;
        ImageView                   imageViewExercise, imageViewFav;
        TextView                    textViewExercise;
        CheckBox                    checkBox;


        public ViewHolderFilters(View v) {
            super(v);
            vi       =  v;
            imageViewFav = (ImageView)v.findViewById(R.id.imageViewFav);
            imageViewExercise   = (ImageView)v.findViewById(R.id.imageViewExercise);
            textViewExercise = (TextView)v.findViewById(R.id.textViewExercise);
            checkBox = (CheckBox) v.findViewById(R.id.checkBox);
        }

    }


    /**
     * Shows a snapshot of the list it was built with; both inner lists are copies, so later
     * changes to the fragment's itemsFiltered do not reach it.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        List<Exercise> items, itemsFiltered;
        LinearLayoutManager linearLayoutManager;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Exercise> exercises) {

            this.linearLayoutManager = linearLayoutManager;

            items = new ArrayList<>();
            this.items.addAll(exercises);

            itemsFiltered = new ArrayList<>();
            this.itemsFiltered.addAll(exercises);

        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(mainActivity.getApplicationContext()).inflate(R.layout.add_exercise_tp_row, parent, false);
            return new ViewHolderFilters(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolderFilters holder, int position) {
            final Exercise item = itemsFiltered.get(position);

            holder.textViewExercise.setText(item.nome);

            String url;
            int picRes;

            // The image file name is the exercise id, and the category picks both the image folder
            // and the fallback drawable shown while loading or on error.
            String numMaq = item.id;
            if(item.type.equals("Cardio")){
                url = "https://images.fitness-cdn.example/exercises/cardioFitness/" + numMaq + ".png";
                picRes = R.drawable.no_cardio;
            }else if(item.type.equals("Musculação")){
                url = "https://images.fitness-cdn.example/exercises/musculacao/" + numMaq + ".png";
                picRes = R.drawable.no_musculacao;
            }else if(item.type.equals("Alongamentos")){
                url = "https://images.fitness-cdn.example/exercises/alongamentos/" + numMaq + ".png";
                picRes = R.drawable.no_alongamento;
            }else if(item.type.equals("Treino Funcional")){
                url = "https://images.fitness-cdn.example/exercises/treinoFuncional/" + numMaq + ".png";
                picRes = R.drawable.no_funcional;
            }else {
                url = "";
                picRes = R.drawable.no_exercise;
            }

            // Both memory policies are applied, so the image is neither read from nor stored in
            // Picasso's memory cache.
            Picasso.get()
                    .load(url)
                    .error(picRes)
                    .placeholder(picRes)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_STORE)
                    .into(holder.imageViewExercise);

            // The checkbox only mirrors item.add. Toggling happens through the row click, which
            // flips the flag, updates the box and refreshes the edit icon.
            holder.checkBox.setChecked(item.add);
            holder.checkBox.setOnCheckedChangeListener(null);

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    item.setAdd(!item.add);
                    holder.checkBox.setChecked(item.add);
                    setEditButton();
                }
            };
            holder.vi.setOnClickListener(onClickListener);



            if(item.favorite){
                holder.imageViewFav.setImageResource(R.drawable.fav_black);
            }else{
                holder.imageViewFav.setImageResource(R.drawable.fav_grey);
            }

            // Sends the opposite of the current favourite state, 0 to unset and 1 to set, with the
            // category number and member number. The local flag and icon change only after the
            // server returns 1; a failed call leaves both as they were.
            holder.imageViewFav.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", item.idGruposPlanoTreino);
                        jsonObject.put("fav", item.favorite ? 0 : 1);
                        jsonObject.put("fk_numSocio", prefs.getString("numSocio", "0"));
                        jsonObject.put("id", item.id);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    StringEntity entity = new StringEntity(jsonObject.toString(), "UTF-8");
                    RestClient.currentToken = mainActivity.getSharedPreferences(
                            "com.virtualgym", Context.MODE_PRIVATE).getString("accessToken",
                            "accessToken");
                    RestClient.postJson(mainActivity.getApplicationContext(), Constants.BASE_URL, "api.php?method=updateExerciseFavByClient", entity, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                            String responseString = "";
                            try {
                                responseString = new String(response,"UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int success = Integer.parseInt(jsonObject.getString("successUpdateExerciseFavByClient"));
                                if(success == 1){
                                    // The flip happens when the response arrives, so two quick
                                    // taps send the same requested value twice.
                                    item.favorite = item.favorite ? false : true;
                                    if(item.favorite){
                                        holder.imageViewFav.setImageResource(R.drawable.fav_black);
                                    }else{
                                        holder.imageViewFav.setImageResource(R.drawable.fav_grey);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                        }
                    });
                }
            });

        }

        @Override
        public int getItemCount() {
            // Counts the adapter's own copy, which stays the same until filterAdapter installs a
            // new adapter.
            return itemsFiltered.size();
        }
    }

    @Override
    public void onTokenChange(Integer accessToken) {
        if (accessToken == 1) {
            if (requestToReload != null && requestToReload == 1)
                getAllExercises();
            requestToReload = null;
        } else {
            ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();
            mainActivity.getSharedPreferences("com.virtualgym",
                    Context.MODE_PRIVATE).edit().remove("password").apply();
            Intent restartAppIntent = new Intent(mainActivity.getApplicationContext(), VirtualGymMainLoginActivity.class);
            restartAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainActivity.finish();
            startActivity(restartAppIntent);
        }
    }
}
