/*
 * Shows a form for creating or editing a client's goal. It loads goal types, value
 * representations, comparison criteria and periods from the goals API, builds one row per choice
 * inside linearLayoutMainContent, and posts the chosen values back as JSON. onCreateView reads
 * optional arguments describing an existing goal, then getGoalsConfigurations fetches the lists,
 * its JSONObject overload parses them and configLayout builds the rows, whose adapters hold the
 * selected ids. The period cycle, both date pickers and updateFinal share inicio, fim,
 * choosenPeriod and choosenPeriodIndex to derive the end date, which save validates before sending
 * a create or update request. When either response reports a status outside 200-299 in its body,
 * the fragment registers as a TokenObserver and waits for onTokenChange.
 */
package com.belvidex.village.goals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can call onTokenChange after a token refresh
 * that either request started when it saw a non-2xx status.
 */
public class VirtualGymInsertGoalActivity extends Fragment implements TokenObserver {
    MainActivity mainActivity;
    LayoutInflater inflater;
    LinearLayout linearLayoutMainContent;
    SharedPreferences prefs;
    /**
     * Client goals passed in as a JSON string argument; while goals are parsed, each entry's
     * idMetas and valorAtualCliente supply the current value shown for a goal type, so it is
     * iterated for every goal that passes the module filter.
     */
    JSONArray getClientGoalsMobile;

    /**
     * The three adapters are assigned in setRecyclerView. Their choosenItem fields hold the
     * selected item ids that save reads, and they stay null until configLayout has run.
     */
    CustomHorizontalAdapter goalTypeAdapter;
    CustomHorizontalAdapter getValuesRepresentationAdapter;
    CustomHorizontalAdapter getCompareCriteriaAdapter;
    /**
     * Rebuilt from scratch on every configuration response; items keep the server order.
     */
    ArrayList<Item>  getGoals;
    ArrayList<Item>  getValuesRepresentation;
    ArrayList<Item>  getCompareCriteria;
    /**
     * Indexed by choosenPeriodIndex, so its order decides the order of the period cycle.
     */
    ArrayList<Item> getPeriod;
    TextView textViewCurrentAbvLabel;
    TextView textViewCurrentValLabel;
    TextView textViewCurrentVal;
    TextView textViewDateIni;
    TextView textViewDateFim;
    TextView textViewLabelPeriod;
    TextView editTextPeriod2;
    ImageView imageViewChangePeriod;
    TextView textViewClear;
    TextView textViewValueAbv;

    EditText editTextValor;
    EditText editTextPeriod;
    ImageView imageViewClose;
    private LayoutUtilities.CustomProgressDialog customProgres;
    Button buttonApply;
    /**
     * Format for the dates placed in the request body; the display format below is also used to
     * parse the dataInicio and dataLimite arguments, so those arguments must be in dd-MM-yyyy
     * form.
     */
    SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");
    SimpleDateFormat simpleDateFormatDisplayShort = new SimpleDateFormat("dd-MM-yyyy");
    SimpleDateFormat simpleDateFormatDisplayLong = new SimpleDateFormat("EEEE, d 'de' MMMM 'de' yyyy");
    private Subject mAccessTokenUtilities;
    /**
     * Marks which request is waiting for a token refresh: 1 for the configuration fetch, 2 for the
     * save, null when nothing is waiting.
     */
    private Integer requestToReload = null;

    /**
     * Chooses the update endpoint in save; it comes only from the "edit" argument, separately from
     * idMetasClientes.
     */
    Boolean edit = false;
    /**
     * Sent as idMetasClientes in the update payload only.
     */
    Integer idMetasClientes;
    String valorMeta ,dataInicio, dataLimite;
    /**
     * Values of an existing goal; each stays null when its argument is absent, and null means
     * nothing is preselected in the matching row.
     */
    Integer fk_idUnidadeMetas, fk_idPeriodicidade, fk_idMetas, fk_idCriterioComparacao;
    /**
     * Module filter for goal types: 0 keeps every goal, any other value keeps only goals whose
     * fk_idModulos equals it.
     */
    int currentIdModulos = 0;
    /**
     * Current value of the selected goal type, set when a goal item is bound or clicked; save uses
     * it as the base for percentage goals.
     */
    Integer lastRegist;
    /**
     * Unit of the selected goal type, sent as fk_idUnidadeMetas; it stays 0 if no goal item was
     * ever selected or preselected.
     */
    Integer idUnidadeMetas = 0;

    /**
     * Start and end of the goal period; null until parsed from the arguments or picked, and fim
     * may be derived by updateFinal.
     */
    Date inicio;
    Date fim;

    /**
     * Ids of goals already turned into items, so a goal listed twice in the response is shown
     * once.
     */
    ArrayList<Integer> addedModulo = new ArrayList<>();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // importarAssets must run before the arguments are read because the idMetasClientes branch
        // changes the label of buttonApply, which importarAssets looks up.
        View root = inflater.inflate(R.layout.goals_data_new, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(root);

        // Every key is optional; a goal created from scratch can arrive with no arguments at all.
        if(getArguments() != null){
            try {
                // A malformed JSON string only prints the stack trace and leaves
                // getClientGoalsMobile null.
                if(getArguments().containsKey("getClientGoalsMobile"))
                    getClientGoalsMobile = new JSONArray(getArguments().getString("getClientGoalsMobile"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The presence of idMetasClientes alone switches the button label to the apply-changes
            // text.
            if(getArguments().containsKey("idMetasClientes")) {
                idMetasClientes = getArguments().getInt("idMetasClientes");
                buttonApply.setText(R.string.apply_changes_label);
            }

            if(getArguments().containsKey("valorMeta"))
                valorMeta = getArguments().getString("valorMeta");
            if(getArguments().containsKey("fk_idUnidadeMetas"))
                fk_idUnidadeMetas = getArguments().getInt("fk_idUnidadeMetas");
            if(getArguments().containsKey("fk_idPeriodicidade"))
                fk_idPeriodicidade = getArguments().getInt("fk_idPeriodicidade");
            if(getArguments().containsKey("fk_idMetas"))
                fk_idMetas = getArguments().getInt("fk_idMetas");
            if(getArguments().containsKey("fk_idCriterioComparacao"))
                fk_idCriterioComparacao = getArguments().getInt("fk_idCriterioComparacao");
            if(getArguments().containsKey("dataLimite"))
                dataLimite = getArguments().getString("dataLimite");
            if(getArguments().containsKey("dataInicio"))
                dataInicio = getArguments().getString("dataInicio");
            if(getArguments().containsKey("edit"))
                edit = getArguments().getBoolean("edit");
            if(getArguments().containsKey("currentIdModulos"))
                currentIdModulos = getArguments().getInt("currentIdModulos");
        }

        // The fetch starts only after all argument fields are set, because configLayout, reached
        // from its response, reads them to preselect items and prefill the value and dates.
        getGoalsConfigurations();
        return root;
    }

    private void importarAssets(View root){
        // Shared progress dialog, shown while either request runs and passed on to the token
        // refresh.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        inflater = LayoutInflater.from(mainActivity);
        this.linearLayoutMainContent = root.findViewById(R.id.linearLayoutMainContent);

        buttonApply = root.findViewById(R.id.buttonApply);
        textViewClear = root.findViewById(R.id.textViewClear);
        imageViewClose = root.findViewById(R.id.imageViewClose);

        // Clears the user's choices: every adapter loses both its current and its initial
        // selection, and the value and date texts are emptied.
        textViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Before the configuration response arrives the adapters do not exist, so clearing
                // then does nothing.
                if(goalTypeAdapter == null) return;
                // choosenItemInitial is reset as well, because a bind that still saw it would
                // select that item again.
                goalTypeAdapter.choosenItem =-1;
                goalTypeAdapter.choosenItemInitial =-1;
                goalTypeAdapter.notifyDataSetChanged();
                getValuesRepresentationAdapter.choosenItem =-1;
                getValuesRepresentationAdapter.choosenItemInitial =-1;
                getValuesRepresentationAdapter.notifyDataSetChanged();
                getCompareCriteriaAdapter.choosenItem =-1;
                getCompareCriteriaAdapter.choosenItemInitial =-1;
                getCompareCriteriaAdapter.notifyDataSetChanged();
                // Emptying the value fires the value field's TextWatcher, which calls
                // activateButton.
                editTextValor.setText("");
                // Only the texts are emptied; inicio, fim and the period choice keep their values,
                // so save still sees them.
                textViewDateIni.setText("");
                textViewDateFim.setText("");

                // Sets the label to the lighter colour; updateFinal and item clicks set it back to
                // the darker one whenever there is something to clear.
                textViewClear.setTextColor(Color.parseColor("#D2D2D2"));
            }
        });

        imageViewClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without a result, unlike a successful save, which passes "{}".
                mainActivity.closeCurrentFragment(null, null);
            }
        });
    }

    /**
     * Fetches goal types, units, representations, criteria and periods, and hands a successful
     * response to the JSONObject overload.
     */
    public void getGoalsConfigurations(){
        customProgres.showProgress(mainActivity,  mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();

        // The token is read from the same preferences file before every request; when none is
        // stored the literal default string is sent.
        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGoals.php?method=getGoalsConfigurations", params ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    // If decoding fails, response stays empty and the JSON parsing below throws,
                    // which ends in the communication dialog.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject res = new JSONObject(response);
                    if(res.has("status")) {
                        // The status is read from the response body, not the HTTP code: a body
                        // with status 401 takes the refresh path, while a body without "status"
                        // goes straight to the success check.
                        if (res.getInt("status") < 200 || res.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            // Registration precedes generateAccessToken so that the refresh result
                            // reaches onTokenChange, where flag 1 repeats this fetch.
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertGoalActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // Returns without hiding the progress dialog here; the dialog was
                            // handed to generateAccessToken.
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject res = new JSONObject(response);
                    // A response without successGetGoalsConfigurations throws JSONException and
                    // shows the communication dialog; any value other than 1 shows the server's
                    // message, or a generic text when there is none.
                    if(Integer.valueOf(res.getInt("successGetGoalsConfigurations")) == 1) {
                        getGoalsConfigurations(res);
                    }else {
                        if(res.has("message")){
                            new LayoutUtilities.CustomDialog(mainActivity, "", res.getString("message"))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }else{
                            new LayoutUtilities.CustomDialog(mainActivity, "", mainActivity.getSafeString(R.string.goals_activity_4))
                                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                                    .showDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
                // Reached after every outcome of the two blocks above except the refresh path.
                customProgres.hideProgress();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * One selectable entry of a row. id is what the adapters store in choosenItem; abv, lastValue
     * and unidade are filled only for goal types and keep their defaults in the other lists.
     */
    private class Item{
        int id;
        String desc;
        String abv = "";
        String lastValue = "";
        int unidade;

        public Item(int id, String desc) {
            this.id = id;
            this.desc = desc;
        }

        public Item(int id, String desc, int unidade) {
            this.id = id;
            this.desc = desc;
            this.unidade = unidade;
        }
    }
    /**
     * Turns the configuration response into the four item lists and then builds the form. Missing
     * list keys become empty lists, while a missing field inside an entry throws JSONException to
     * the caller.
     */
    private void getGoalsConfigurations(JSONObject res) throws JSONException {
        getGoals = new ArrayList<>();
        // Reset together with getGoals so a repeated response does not treat every goal as already
        // added.
        addedModulo = new ArrayList<>();
        JSONArray getGoalsJSON;
        if(res.has("getGoals"))
            getGoalsJSON = res.getJSONArray("getGoals");
        else
            getGoalsJSON = new JSONArray();


        for (int i =0; i< getGoalsJSON.length(); i++){
            JSONObject temp = getGoalsJSON.getJSONObject(i);
            // Keeps a goal when the module filter allows it and its id was not added yet: with
            // currentIdModulos 3, entries (idMetas 7, module 3), (7, 3) and (8, 2) yield only the
            // first goal 7.
            if((currentIdModulos == 0 || temp.getInt("fk_idModulos") == currentIdModulos) &&
                    !addedModulo.contains(temp.getInt("idMetas"))){
                // getInt(0) throws when "unidades" is empty, which aborts parsing and shows the
                // communication dialog.
                Item item = new Item(temp.getInt("idMetas"), temp.getString("descricao"), temp.getJSONArray("unidades").getInt(0)); // only the first unit is used
                JSONArray getUnities = new JSONArray();
                if(res.has("getGoalsUnits"))
                    getUnities = res.getJSONArray("getGoalsUnits");
                // Takes the abbreviation of the first unit whose id matches; with no match abv
                // stays "", and a JSON null arrives as the text "null", which the label code
                // checks for.
                for (int a = 0; a< getUnities.length(); a++){
                    JSONObject temp2 = getUnities.getJSONObject(a);
                    if(item.unidade == temp2.getInt("idUnidadeMetas")){
                        item.abv = temp2.getString("abreviatura");
                        break;
                    }
                }

                // Goals the client has no record for show "0" as their current value.
                item.lastValue = "0";
                for (int a = 0; a< getClientGoalsMobile.length(); a++){
                    JSONObject temp2 = getClientGoalsMobile.getJSONObject(a);
                    if(item.id == temp2.getInt("idMetas")) {
                        item.lastValue = temp2.getString("valorAtualCliente");
                        break;
                    }
                }

                getGoals.add(item);
                addedModulo.add(temp.getInt("idMetas"));
            }
        }

        getValuesRepresentation = new ArrayList<>();
        JSONArray getValuesRepresentationJSON;
        if(res.has("getValuesRepresentation"))
            getValuesRepresentationJSON = res.getJSONArray("getValuesRepresentation");
        else
            getValuesRepresentationJSON = new JSONArray();

        // Representations, criteria and periods need only an id and a description.
        for (int i =0; i< getValuesRepresentationJSON.length(); i++){
            JSONObject temp = getValuesRepresentationJSON.getJSONObject(i);
            getValuesRepresentation.add(new Item(temp.getInt("idRepresentacaoValores"), temp.getString("descricao")));
        }

        getCompareCriteria = new ArrayList<>();
        JSONArray getCompareCriteriaJSON;
        if(res.has("getCompareCriteria"))
            getCompareCriteriaJSON = res.getJSONArray("getCompareCriteria");
        else
            getCompareCriteriaJSON = new JSONArray();

        for (int i =0; i< getCompareCriteriaJSON.length(); i++){
            JSONObject temp = getCompareCriteriaJSON.getJSONObject(i);
            getCompareCriteria.add(new Item(temp.getInt("idCriterioComparacao"), temp.getString("descricao")));
        }

        getPeriod = new ArrayList<>();
        JSONArray getPeriodJSON;
        if(res.has("getPeriod"))
            getPeriodJSON = res.getJSONArray("getPeriod");
        else
            getPeriodJSON = new JSONArray();

        for (int i =0; i< getPeriodJSON.length(); i++){
            JSONObject temp = getPeriodJSON.getJSONObject(i);
            getPeriod.add(new Item(temp.getInt("idPeriodicidade"), temp.getString("descricao")));
        }

        // Called last so that every list exists when the rows and adapters are built.
        configLayout();
    }

    /**
     * Apply has no click listener until this runs, so the button reacts only after the first edit
     * or selection; each call replaces the listener, so repeated calls still give one save per
     * click.
     */
    private void activateButton(){
        buttonApply.setBackgroundResource(R.drawable.custom_buttom_background);
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }


    /**
     * Rebuilds the whole form from the lists and the argument fields.
     */
    private void configLayout(){
        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        // Removing the old rows keeps a repeated configuration load from stacking duplicate rows.
        linearLayoutMainContent.removeAllViews();

        // Dates are parsed only when start, end and periodicity were all passed; a failed parse
        // prints the stack trace and leaves the fields as they were.
        if(dataInicio != null && dataLimite != null && fk_idPeriodicidade != null){
            try {
                this.inicio = simpleDateFormatDisplayShort.parse(dataInicio);
                this.fim = simpleDateFormatDisplayShort.parse(dataLimite);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Row order matters: the goal row also shows the current-value labels, the value row
        // creates textViewValueAbv and editTextValor, and the date row is built last because it
        // creates textViewDateFim, which updateFinal writes.
        createHorizontalListView(mainActivity.getSafeString(R.string.goals_label), getGoals, "goalTypeAdapter", true, false);
        createHorizontalListView(mainActivity.getSafeString(R.string.goals_representations_label), getValuesRepresentation, "getValuesRepresentationAdapter");
        createValueView(mainActivity.getSafeString(R.string.value_label));
        createHorizontalListView(mainActivity.getSafeString(R.string.validation_label), getCompareCriteria, "getCompareCriteriaAdapter");
        // "getPeriodAdapter" matches no branch of setRecyclerView, so this row's list gets no
        // adapter; periods are chosen through the cycle button of the date row.
        createHorizontalListView(mainActivity.getSafeString(R.string.date_label), getPeriod, "getPeriodAdapter", false, true);
        // Passes an empty title, so the date row has no heading text.
        createDatesView("");
    }

    /**
     * Plain list row: no current-value labels and no per-item text field.
     */
    private void createHorizontalListView(String title, ArrayList<Item> listItems, String name){
        Boolean aux = false;
        createHorizontalListView(title, listItems, name, aux, aux);
    }
    /**
     * Every row inflates the same layout, which holds a list, a date section and a value section;
     * only the list is shown here.
     */
    private void createHorizontalListView(String title, ArrayList<Item> listItems, String name, Boolean isDragable, Boolean isStatic){
        View v;
        v= inflater.inflate(R.layout.goals_data_new_row, null);
        TextView textView = v.findViewById(R.id.textViewTypeName);
        RecyclerView listViewFilterCategories  = v.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutDates = v.findViewById(R.id.linearLayoutDates);
        LinearLayout linearLayoutValues = v.findViewById(R.id.linearLayoutValues);

        listViewFilterCategories.setVisibility(View.VISIBLE);
        linearLayoutDates.setVisibility(View.GONE);
        linearLayoutValues.setVisibility(View.GONE);

        textView.setText(title);
        setRecyclerView(listViewFilterCategories, listItems, name, isDragable, isStatic);

        // The current-value labels are stored in fields because the goal adapter writes them on
        // bind and click; only the goal row shows them.
        if(isDragable){
            textViewCurrentValLabel = v.findViewById(R.id.textViewCurrentValLabel);
            textViewCurrentVal = v.findViewById(R.id.textViewCurrentVal);
            textViewCurrentAbvLabel = v.findViewById(R.id.textViewCurrentAbvLabel);

            textViewCurrentValLabel.setVisibility(View.VISIBLE);
            textViewCurrentVal.setVisibility(View.VISIBLE);
            textViewCurrentAbvLabel.setVisibility(View.VISIBLE);
        }
        linearLayoutMainContent.addView(v);
    }

    /**
     * Creates the adapter named by name, stores it in its field and applies the preselection taken
     * from the arguments.
     */
    private void setRecyclerView(RecyclerView listViewFilterCategories, ArrayList<Item> items, String name, Boolean isDragable, Boolean isStatic){
        LinearLayoutManager horizontalLayoutManagaer  = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);

        CustomHorizontalAdapter rv = null;
        if(name.equals("goalTypeAdapter")){
            rv =  new CustomHorizontalAdapter(horizontalLayoutManagaer, items, isDragable, isStatic);
            goalTypeAdapter = rv;
            // Setting both fields highlights the stored goal at once; choosenItemInitial also
            // makes the first bind fill the unit and current-value labels.
            if(fk_idMetas != null)
                rv.choosenItemInitial = rv.choosenItem = fk_idMetas;
        }
        else if(name.equals("getValuesRepresentationAdapter")){
            rv =  new CustomHorizontalAdapter(horizontalLayoutManagaer, items, isDragable, isStatic);
            getValuesRepresentationAdapter = rv;
            // Only the initial selection is set, and it is the first representation's id
            // regardless of the stored unit: with a first id of 1, the first bind selects 1. An
            // empty representation list throws here.
            if(fk_idUnidadeMetas != null)
                rv.choosenItemInitial = items.get(0).id;
        }
        else if(name.equals("getCompareCriteriaAdapter")){
            rv =  new CustomHorizontalAdapter(horizontalLayoutManagaer, items, isDragable, isStatic);
            getCompareCriteriaAdapter = rv;
            if(fk_idCriterioComparacao != null)
                rv.choosenItemInitial = rv.choosenItem = fk_idCriterioComparacao;
        }

        // Names that match no branch reach this line with rv null, leaving the list without an
        // adapter.
        listViewFilterCategories.setAdapter(rv);
        listViewFilterCategories.setLayoutManager(horizontalLayoutManagaer);
    }

    /**
     * Builds the row where the target number is typed, next to the unit or percent label that
     * updateABVLabel and the goal adapter fill.
     */
    private void createValueView(String title){
        View v;
        v= inflater.inflate(R.layout.goals_data_new_row, null);
        TextView textView = v.findViewById(R.id.textViewTypeName);
        RecyclerView listViewFilterCategories  = v.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutDates = v.findViewById(R.id.linearLayoutDates);
        LinearLayout linearLayoutValues = v.findViewById(R.id.linearLayoutValues);

        listViewFilterCategories.setVisibility(View.GONE);
        linearLayoutDates.setVisibility(View.GONE);
        linearLayoutValues.setVisibility(View.VISIBLE);

        textView.setText(title);
        textViewValueAbv = v.findViewById(R.id.textViewValueAbv);
        editTextValor = v.findViewById(R.id.editTextValor);

        // The stored value is set before the watcher is attached, so prefilling does not enable
        // Apply.
        if(valorMeta != null)
            editTextValor.setText(valorMeta);

        editTextValor.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any change enables Apply, including clearing the field.
                activateButton();
            }
        });
        linearLayoutMainContent.addView(v);
    }

    /**
     * Builds the row with the start date, the period cycle and the end date, and wires the pickers
     * that feed inicio and fim.
     */
    private void createDatesView(String title){
        View v;
        v= inflater.inflate(R.layout.goals_data_new_row, null);
        TextView textView = v.findViewById(R.id.textViewTypeName);
        RecyclerView listViewFilterCategories  = v.findViewById(R.id.listViewFilterCategories);
        LinearLayout linearLayoutDates = v.findViewById(R.id.linearLayoutDates);
        LinearLayout linearLayoutValues = v.findViewById(R.id.linearLayoutValues);

        textView.setText(title);

        listViewFilterCategories.setVisibility(View.GONE);
        linearLayoutDates.setVisibility(View.VISIBLE);
        linearLayoutValues.setVisibility(View.GONE);


        textViewDateIni = v.findViewById(R.id.textViewDateIni);
        textViewDateFim = v.findViewById(R.id.textViewDateFim);
        textViewLabelPeriod = v.findViewById(R.id.textViewLabelPeriod);
        editTextPeriod = v.findViewById(R.id.editTextPeriod);
        editTextPeriod2 = v.findViewById(R.id.editTextPeriod2);
        imageViewChangePeriod = v.findViewById(R.id.imageViewChangePeriod);

        // Tapping the start date opens the start-date picker.
        textViewDateIni.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePicker();
            }
        });

        // Picker for an explicit end date; editTextPeriod2 is visible only while
        // choosenPeriodIndex is -1.
        editTextPeriod2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v2) {
                final View dialogView = View.inflate(mainActivity, R.layout.date_time_picker, null);
                final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();

                Button buttonDate = dialogView.findViewById(R.id.buttonDate);
                Button buttonHour = dialogView.findViewById(R.id.buttonHour);
                final DatePicker date_picker = dialogView.findViewById(R.id.date_picker);
                TimePicker time_picker = dialogView.findViewById(R.id.time_picker);
                LinearLayout linearLayoutMode = dialogView.findViewById(R.id.linearLayoutChooseMode);

                date_picker.setVisibility(View.VISIBLE);
                buttonDate.setVisibility(View.GONE);
                buttonHour.setVisibility(View.GONE);
                time_picker.setVisibility(View.GONE);
                linearLayoutMode.setVisibility(View.GONE);
                time_picker.setIs24HourView(true);

                // Set minimum date from today
                date_picker.setMinDate(new Date().getTime());

                // The picker opens on the start date when there is one, else on the platform
                // default.
                if(inicio != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(inicio);
                    date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
                }

                dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Builds a local date at midnight from the picked year, month and day.
                        Calendar calendar = new GregorianCalendar(
                                date_picker.getYear(),
                                date_picker.getMonth(),
                                date_picker.getDayOfMonth());
                        // fim is set directly; the updateFinal call below, in the -1 state, copies
                        // it into textViewDateFim.
                        fim = calendar.getTime();

                        editTextPeriod2.setText(simpleDateFormatDisplayShort.format(fim));
                        updateFinal();
                        alertDialog.dismiss();
                    }
                });

                alertDialog.setView(dialogView);
                alertDialog.show();
            }
        });
        // The row starts in the explicit end-date state, matching choosenPeriodIndex -1.
        textViewLabelPeriod.setText(R.string.date_label_2);
        editTextPeriod.setHint("- / - / -");
        editTextPeriod.setEnabled(false);

        // Each tap moves to the next period in getPeriod; after the last one it returns to the
        // explicit end-date state.
        imageViewChangePeriod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text typed into editTextPeriod becomes choosenPeriod, the count of period units
                // added to the start date.
                editTextPeriod.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        choosenPeriod = s.toString();

                        updateFinal();
                        activateButton();
                    }
                });

                // With period ids 1, 2, 3, 4, 5 the taps give indices 0, 1, 2, then 3 is skipped
                // to 4, then 5 equals the size and becomes -1.
                choosenPeriodIndex++;
                if(choosenPeriodIndex == getPeriod.size())
                    choosenPeriodIndex = -1;

                // period 4 is skipped
                if(choosenPeriodIndex != -1 && getPeriod.get(choosenPeriodIndex).id == 4)
                    choosenPeriodIndex++;

                editTextPeriod.setVisibility(View.VISIBLE);
                // Emptying the field runs the watcher, which stores "" in choosenPeriod; the next
                // lines then reset it to "0".
                editTextPeriod.setText("");

                textViewDateFim.setText("");
                choosenPeriod  = "0";
                // Back to the explicit end date: the count field is disabled and hidden and the
                // date field shown again.
                if(choosenPeriodIndex == -1){
                    textViewLabelPeriod.setText(R.string.date_label_2);
                    editTextPeriod.setHint("- / - / -");
                    editTextPeriod.setEnabled(false);
                    editTextPeriod.setVisibility(View.GONE);
                    editTextPeriod2.setVisibility(View.VISIBLE);
                }else {
                    if (getPeriod.get(choosenPeriodIndex).id == 5 ) { // period 5 has no end date
                        editTextPeriod.setVisibility(View.GONE);
                    }
                    // The period's description becomes the label of the count field.
                    textViewLabelPeriod.setText(getPeriod.get(choosenPeriodIndex).desc);
                    editTextPeriod.setHint("-");
                    editTextPeriod.setEnabled(true);
                    editTextPeriod.setVisibility(View.VISIBLE);
                    editTextPeriod2.setVisibility(View.GONE);
                }
                // With choosenPeriod "0" the end is the start plus zero units, so for ids 1 to 3
                // textViewDateFim shows the start date until a count is typed.
                updateFinal();
            }
        });

        linearLayoutMainContent.addView(v);
        // Shows the stored start date when an existing goal was passed in.
        if(inicio != null)
            textViewDateIni.setText(simpleDateFormatDisplayShort.format(inicio));
    }
    //  region date picker

    public void showDateTimePicker() {
        // Opens the start-date picker; picking a date stores inicio, recomputes the end and
        // enables Apply.
        final View dialogView = View.inflate(mainActivity, R.layout.date_time_picker, null);
        final AlertDialog alertDialog = new AlertDialog.Builder(mainActivity).create();


        Button buttonDate = dialogView.findViewById(R.id.buttonDate);
        Button buttonHour = dialogView.findViewById(R.id.buttonHour);
        final DatePicker date_picker = dialogView.findViewById(R.id.date_picker);
        TimePicker time_picker = dialogView.findViewById(R.id.time_picker);
        LinearLayout linearLayoutMode = dialogView.findViewById(R.id.linearLayoutChooseMode);

        date_picker.setVisibility(View.VISIBLE);
        buttonDate.setVisibility(View.GONE);
        buttonHour.setVisibility(View.GONE);
        time_picker.setVisibility(View.GONE);
        linearLayoutMode.setVisibility(View.GONE);
        time_picker.setIs24HourView(true);

        // Set minimum date from today
        date_picker.setMinDate(new Date().getTime());

        // Opens on the current start date when one is set.
        if(inicio != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(inicio);
            date_picker.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);
        }

        dialogView.findViewById(R.id.date_time_set).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = new GregorianCalendar(
                        date_picker.getYear(),
                        date_picker.getMonth(),
                        date_picker.getDayOfMonth());
                // A new start shifts a derived end: with period id 3 and count 2, the end becomes
                // the new start plus two months.
                inicio = calendar.getTime();
                if(inicio != null) {
                    textViewDateIni.setText(simpleDateFormatDisplayShort.format(inicio));
                }
                updateFinal();
                alertDialog.dismiss();
                // Enables Apply after every start-date pick.
                activateButton();
            }
        });

        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    // endregion

    String choosenPeriod = "0";
    /**
     * choosenPeriodIndex -1 means the end date is picked directly; any other value indexes
     * getPeriod. choosenPeriod is the typed count, "0" by default.
     */
    int choosenPeriodIndex = -1;
    /**
     * Derives the end date from inicio and the chosen period and shows it; it is called from the
     * pickers, the period cycle and the period text fields.
     */
    private void updateFinal(){
        textViewClear.setTextColor(Color.parseColor("#6E6E6E"));

        // In the explicit state it only shows the picked end date.
        if(choosenPeriodIndex == -1 && fim != null){
            textViewDateFim.setText(simpleDateFormatDisplayShort.format(fim));

            return;
        }

        if(choosenPeriodIndex == -1) return;

        // Period id 5 has no end date, so its end label is hidden.
        if(getPeriod.get(choosenPeriodIndex).id == 5) {
            textViewDateFim.setVisibility(View.GONE);
        }else {
            textViewDateFim.setVisibility(View.VISIBLE);
        }

        // An empty count waits for input and keeps the previous fim.
        if(choosenPeriod.equals("")) return;

        // Without a start nothing can be derived, and fim keeps its old value.
        if(inicio == null)  return;

        int periodicity = getPeriod.get(choosenPeriodIndex).id;
        int num = 0;
        String type = "";
        // Period ids 1 to 5 map to day, week, month, year and class; any other id leaves type
        // empty and ends at the default branch.
        switch (periodicity){
            case 1:
                type = "DATE_DAY";
                break;
            case 2:
                type = "DATE_WEEK";
                break;
            case 3:
                type = "DATE_MONTH";
                break;

            case 4:
                type = "DATE_YEAR";
                break;

            case 5:
                type = "DATE_CLASS";
                break;
        }

        // days holds the Calendar field to add to, not a count of days.
        int days = 0;
        switch (type){
            case "DATE_MONTH":
                days = Calendar.MONTH;
            break;
            case "DATE_DAY":
                //Add directly days:
                days = Calendar.DATE;
                break;
            case "DATE_WEEK":
                days = Calendar.DATE;

                break;

            case "DATE_YEAR":
                days = Calendar.YEAR;
                break;

            case "DATE_CLASS":
                // For a class period the end equals the start and the end label is left unchanged.
                fim = inicio;
                return;

            default:
                return;
        }

        // A count that is not an integer, such as "2.5", keeps num at 0, so the end equals the
        // start.
        try{
            num = Integer.parseInt(this.choosenPeriod);
        }catch (Exception e){
        }

        // Weeks are added as days: a count of 3 adds 21 days.
        if(type.equals("DATE_WEEK"))
            num = num*7;

        Calendar c = Calendar.getInstance();
        c.setTime(inicio);
        // Calendar.add rolls over larger fields, so adding 1 month to the 31st of a month moves to
        // the last day of a shorter next month.
        c.add(days, num);

        fim = c.getTime();
        textViewDateFim.setText(simpleDateFormatDisplayShort.format(c.getTime()));
    }

    /**
     * Sets the unit label of the value field from the selected goal type and the selected
     * representation.
     */
    private void updateABVLabel(){
        Item goalTypeItem = null;
        for (Item item: getGoals){
            if(item.id == goalTypeAdapter.choosenItem){
                goalTypeItem = item;
                break;
            }
        }

        // Nothing changes when no goal item is selected.
        if(goalTypeItem == null)
            return;

        // A JSON null unit abbreviation arrives as the text "null" and is shown as an empty label.
        if(goalTypeItem.abv.equals("null")){
            textViewValueAbv.setText("");
        }else{
            try{
                // Representation 1 shows the goal's unit and any other shows "%"; when the
                // representation adapter does not exist yet, the exception path shows the unit.
                if(getValuesRepresentationAdapter.choosenItem == 1)
                    textViewValueAbv.setText(goalTypeItem.abv);
                else
                    textViewValueAbv.setText("%");
            }catch (Exception e){
                textViewValueAbv.setText(goalTypeItem.abv);
            }
        }
    }


    /**
     * Horizontal list of selectable items; selection is by item id, and the optional per-item text
     * field feeds updateFinal.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<Item> items;
        /**
         * Id of the selected item, not its position; -1 means none.
         */
        int choosenItem = -1;
        /**
         * Preselected id, applied once by the first bind of that item and then reset to -1.
         */
        int choosenItemInitial = -1;
        boolean goalAdapter;
        boolean showEditText;

        /**
         * choosenValue is the text of the selected item's field; period, when not -1, is written
         * into that field on the next matching bind.
         */
        String choosenValue = "";
        int period = -1;

        /**
         * hasValueLabel makes this the goal adapter, which writes the unit and current-value
         * labels; showEditText shows a text field on each item.
         */
        public CustomHorizontalAdapter(LinearLayoutManager linearLayoutManager, List<Item> items, Boolean hasValueLabel, Boolean showEditText) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
            this.goalAdapter = hasValueLabel;
            this.showEditText = showEditText;
        }

        @NonNull
        @Override
        public ViewHolderFilters onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.goals_data_new_block, parent, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, int position) {
            final Item currentModule = items.get(position);

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.cardViewMain.getLayoutParams();

            // Outer items get a wider margin on the list edge: the first has 20dp left and 5dp
            // right, the last 5dp left and 20dp right, the others 5dp on both sides; a one-item
            // list takes the first case.
            if(position == 0){
                lp.setMargins( LayoutUtilities.dp2px(mainActivity, 20), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
            }else if(position == items.size()-1){
                lp.setMargins( LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 20), 0);
            }else{
                lp.setMargins( LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
            }
            holder.cardViewMain.setLayoutParams(lp);
            if(currentModule.desc.equals("")){
                holder.textViewObjective.setVisibility(View.GONE);
            }else{
                holder.textViewObjective.setVisibility(View.VISIBLE);
                holder.textViewObjective.setText(currentModule.desc);
            }

            // The item is highlighted when it is the selected or the preselected one.
            if(currentModule.id == choosenItem || currentModule.id == choosenItemInitial){
                holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_4);
                holder.textViewObjective.setTextColor(Color.WHITE);
            }else{
                holder.relativeLayoutMainContent.setBackgroundResource(R.drawable.backgroud_plan_5);
                holder.textViewObjective.setTextColor(Color.BLACK);
            }

            // Applying the preselection fills the same labels a click would and then clears
            // choosenItemInitial, so later binds do not undo the user's choice.
            if(currentModule.id == choosenItemInitial){
                choosenItem = currentModule.id;
                if(goalAdapter){
                    if(currentModule.abv.equals("null")){
                        textViewValueAbv.setText("");
                    }else {
                        try{
                            if(getValuesRepresentationAdapter.choosenItem == 1)
                                textViewValueAbv.setText(currentModule.abv);
                            else
                                textViewValueAbv.setText("%");
                        }catch (Exception e){
                            textViewValueAbv.setText(currentModule.abv);
                        }
                    }

                    idUnidadeMetas = currentModule.unidade;

                    try{
                        // A current value that is not an integer, such as "12.5", makes lastRegist
                        // 0.
                        lastRegist = Integer.valueOf(currentModule.lastValue);
                    }catch (Exception e){
                        lastRegist = 0;
                    }
                    textViewCurrentVal.setText(currentModule.lastValue);
                    if(currentModule.abv.equals("null")){
                        textViewCurrentAbvLabel.setText("");
                    }else {
                        textViewCurrentAbvLabel.setText(currentModule.abv);
                    }
                }

                if(showEditText){
                    choosenValue = "";
                    updateFinal();
                }
                // Reset here so the preselection counts only once.
                choosenItemInitial = -1;
            }

            // Select the item on click
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View cardVie) {
                    textViewClear.setTextColor(Color.parseColor("#6E6E6E"));

                    // Tapping the selected item again changes nothing but still enables Apply.
                    if(choosenItem != currentModule.id){
                        choosenItem = currentModule.id;
                        // The selection changes before updateABVLabel runs because it reads
                        // choosenItem.
                        updateABVLabel();
                        if(goalAdapter){
                            idUnidadeMetas = currentModule.unidade;
                            try{
                                lastRegist = Integer.valueOf(currentModule.lastValue);
                            }catch (Exception e){
                                lastRegist = 0;
                            }
                            textViewCurrentVal.setText(currentModule.lastValue);
                            if(currentModule.abv.equals("null")){
                                textViewCurrentAbvLabel.setText("");
                            }else {
                                textViewCurrentAbvLabel.setText(currentModule.abv);
                            }
                        }
                        if(showEditText){
                            choosenValue = "";

                            updateFinal();

                        }

                        // Rebinding every item moves the highlight from the old item to the new
                        // one.
                        notifyDataSetChanged();
                    }
                    activateButton();
                }
            });

            // Focusing an item's text field selects that item too, the same as tapping it.
            holder.editTextValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus && choosenItem != currentModule.id){
                        choosenItem = currentModule.id;

                        if(showEditText){
                            choosenValue = "";
                            updateFinal();
                        }
                        notifyDataSetChanged();
                    }
                }
            });





            // Item id 5 gets no text field, matching the period that has no count.
            if(showEditText){
                if(currentModule.id == 5){
                    holder.editTextValue.setVisibility(View.GONE);
                }else {
                    holder.editTextValue.setVisibility(View.VISIBLE);
                }
                // The selected item gets the stored value, the focus and the soft keyboard; the
                // others are emptied.
                if(choosenItem == currentModule.id){
                    holder.editTextValue.setText(choosenValue);
                    holder.editTextValue.requestFocus();

                    InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(holder.editTextValue,InputMethodManager.SHOW_IMPLICIT);
                }else{
                    holder.editTextValue.setText("");
                }

                holder.editTextValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Empty text is ignored, so clearing the field keeps the previous
                        // choosenValue.
                        if (!s.toString().equals("")) {
                            choosenValue = s.toString();
                            updateFinal();
                        }
                    }
                });

                // The pending period value is written once into the selected item and then
                // cleared.
                if(period != -1 && (currentModule.id == choosenItem || currentModule.id == choosenItemInitial)) {
                    holder.editTextValue.setText(String.valueOf(period));
                    period = -1;
                }
            }else{
                holder.editTextValue.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    /**
     * Holds the views of one item and makes its card transparent and flat.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewObjective;
        RelativeLayout relativeLayoutMainContent;
        CardView cardViewMain;
        EditText editTextValue;

        View itemView;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            this.itemView = itemView;
            textViewObjective = itemView.findViewById(R.id.textViewObjective);
            cardViewMain = this.itemView.findViewById(R.id.cardViewMain);
            relativeLayoutMainContent = this.itemView.findViewById(R.id.relativeLayoutMainContent);
            editTextValue = this.itemView.findViewById(R.id.editTextValue);
            // Colour 0 is fully transparent, so only the inner layout's background shows the
            // highlight.
            cardViewMain.setCardBackgroundColor(0);
            cardViewMain.setCardElevation(0);
        }
    }

    /**
     * Validates the form, converts the entered value and posts a create or update request; a
     * response with success 1 closes the fragment.
     */
    public void save(){
        // With no period chosen, the stored period is used when there is one, else the first
        // period; an empty period list throws here.
        if(choosenPeriodIndex == -1 && fk_idPeriodicidade != null)
            for (int i = 0; i < getPeriod.size(); i++)
                if(getPeriod.get(i).id == fk_idPeriodicidade) choosenPeriodIndex = i;
        if(choosenPeriodIndex == -1)
            choosenPeriodIndex = 0;
        // Period 5 needs no end date; every other period needs a start, an end, a value, a goal
        // type, a representation and a comparison criterion before anything is sent.
        if(inicio == null || (fim == null && getPeriod.get(choosenPeriodIndex).id != 5) || editTextValor.getText().length() == 0 || goalTypeAdapter.choosenItem == -1 || getValuesRepresentationAdapter.choosenItem == -1 || getCompareCriteriaAdapter.choosenItem == -1){
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.atention), mainActivity.getSafeString(R.string.insert_goal_7))
                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                    .showDialog();
            return;
        }

        // A value that is not an integer, such as "12.5", becomes 0 and is accepted; line breaks
        // are removed before parsing.
        int goalValue = 0;
        try {
            goalValue = Integer.parseInt(editTextValor.getText().toString().replace("\n", ""));
        }catch (Exception e){

        }
        // Negative values are rejected with a dialog before any request starts.
        if(goalValue < 0){
            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.insert_goal_8), mainActivity.getSafeString(R.string.insert_goal_9))
                    .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                    .showDialog();
            return;
        }
        customProgres.showProgress(mainActivity,  mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        String url = "";
        String keyReturn = "";
        int periodicity = 0;
        // Representation 2 treats the value as a percentage of lastRegist, with integer division:
        // current 80 and entry 25 give 20, current 7 and entry 10 give 0; when lastRegist is null
        // the exception path sends 0.
        if(getValuesRepresentationAdapter.choosenItem == 2 ){
            try{

                goalValue =(lastRegist * goalValue)/100;
            }catch (Exception e){
                goalValue = 0;
            }
        }

        JSONObject json = new JSONObject();
        try{
            if(choosenPeriodIndex != -1){
                periodicity = getPeriod.get(choosenPeriodIndex).id;
            }else{
                periodicity = getPeriod.get(0).id;
            }
            // Both payloads carry the same goal fields; the update adds idMetasClientes, the
            // create adds the member number read from preferences, or "" when none is stored.
            if(edit) {
                url = "apiGoals.php?method=updateClientGoalByClient";
                keyReturn = "successUpdateClientGoal";

                json.put("dataInicio", simpleDateFormatDataBase.format(inicio));
                // dataLimite is left out when there is no end date or the periodicity is 5.
                if(fim != null && periodicity != 5)
                    json.put("dataLimite", simpleDateFormatDataBase.format(fim));

                json.put("fk_idCriterioComparacao",  getCompareCriteriaAdapter.choosenItem);
                json.put("fk_idMetas",  goalTypeAdapter.choosenItem);
                json.put("fk_idPeriodicidade",  periodicity);
                json.put("fk_idUnidadeMetas",  idUnidadeMetas);
                json.put("valorMeta",  goalValue);

                json.put("idMetasClientes",  idMetasClientes);
            }else {
                url = "apiGoals.php?method=createClientGoalByClient";
                keyReturn = "successCreateClientGoal";

                json.put("dataInicio", simpleDateFormatDataBase.format(inicio));
                if(fim != null && periodicity != 5)
                    json.put("dataLimite", simpleDateFormatDataBase.format(fim));
                json.put("fk_idCriterioComparacao",  getCompareCriteriaAdapter.choosenItem);
                json.put("fk_idMetas",  goalTypeAdapter.choosenItem);
                json.put("fk_idPeriodicidade",  periodicity);
                json.put("fk_idUnidadeMetas",  idUnidadeMetas);
                json.put("fk_numSocio", prefs.getString("numSocio", ""));
                json.put("valorMeta",  goalValue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The key is copied into a final local so the response handler can read it.
        final String finalKeyReturn = keyReturn;

        // The JSON is sent as a UTF-8 body with the token read fresh from preferences.
        StringEntity entity = new StringEntity(json.toString(), "UTF-8");
        RestClient.currentToken = this.mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, url, entity ,new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject res = new JSONObject(response);
                    if(res.has("status")) {
                        // Same status check as the configuration fetch; it sets flag 2, but
                        // onTokenChange acts only on flag 1, so after the refresh the goal is not
                        // sent again by itself.
                        if (res.getInt("status") < 200 || res.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymInsertGoalActivity.this);
                            requestToReload = 2;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject res = new JSONObject(response);
                    // The success flag, title and message are all required; a missing one or a
                    // non-numeric flag leads to the communication dialog.
                    int success = Integer.parseInt(res.getString(finalKeyReturn));
                    String message_title = res.getString("title");
                    String message = res.getString("message");
                    // The server's message is shown for success and failure alike.
                    new LayoutUtilities.CustomDialog(mainActivity, message_title, message)
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();

                    if(success == 1){
                        // Passes "{}" when closing, unlike the close button, which passes null.
                        mainActivity.closeCurrentFragment("{}", null);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                            .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                            .showDialog();
                }
                customProgres.hideProgress();
            }
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message))
                        .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null)
                        .showDialog();
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Called by AccessTokenUtilities after a refresh; status 1 means a new token was obtained.
     */
    @Override
    public void onTokenChange(Integer status) {
        if(status == 1){
            if(requestToReload != null){
                if(requestToReload == 1) {
                    // Only the configuration fetch is repeated.
                    getGoalsConfigurations();
                }
            }
            // Cleared after every successful refresh, whichever request set it.
            requestToReload = null;
        }else{
            // Any other status logs the user out.
            mainActivity.logout();
        }
    }
}
