/*
 * Shows a member's goals as a list, split into module tabs and into two goal types, and lets the
 * member open history, add a goal or message a manager. onCreateView binds the views, starts
 * loadLastGoals and installs the type radio listener. When the server answers, each goal becomes a
 * ListViewItem in items and each distinct module id goes into arrayModulos. setupAdapter then
 * turns those ids into tab labels. Binding the active tab calls callCustomGoals, which builds the
 * list adapter for that module; checkIfHasGoals then picks the list view or the empty view. The
 * tab label activeGoal, the module currentIdModulos and the type fk_idTipoMetas are shared by the
 * tabs, the radio buttons and the navigation buttons.
 */
package com.belvidex.village.goals;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymGoalsActivity extends Fragment implements TokenObserver {

    MainActivity mainActivity;
    Typeface bold;
    Typeface reg;
    /**
     * Member number read from preferences in onCreateView and sent as the only request parameter
     * of loadLastGoals; it is empty if nothing is stored.
     */
    private String numSocio;
    private View rootView;
    private ListView listGoalsListView;
    /**
     * Every goal from the last successful load, across all modules and both types; it is replaced
     * on each load and is the source for callCustomGoals and checkIfHasGoals.
     */
    private List<ListViewItem> items;
    /**
     * Goals of the selected module only, of both types, handed to the list adapter; type filtering
     * happens inside the adapter through filter.
     */
    private List<ListViewItem> itemsFiltered;
    /**
     * Distinct module ids seen in the response, in order of first appearance until setupAdapter
     * sorts them.
     */
    private ArrayList<Integer> arrayModulos;
    private CustomListViewGoalsAdapter adapter;
    /**
     * Module id of the first goal in the response.
     */
    private String idModulos = "";
    private RadioGroup radioButtonReference;
    private RadioButton radioButtonProf;
    private RadioButton radioButtonMeu;
    ImageView imageViewHistory;
    ImageView imageViewAdd;
    RelativeLayout relativeLayoutNoGoal;
    TextView textViewGoalsStatus;
    TextView textViewNoGoals;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private int fk_idTipoMetas = 1; //1 metas do prof, 2 metas do meu
    /**
     * Module of the selected tab; it picks the manager for the notification button and is passed
     * to the history and insert screens.
     */
    private int currentIdModulos = 1;
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;
    /**
     * Label of the selected tab. It keeps its value across reloads, so setupAdapter only sets a
     * default when it is still empty.
     */
    String activeGoal = "";
    Button buttonSendNotification;
    /**
     * Raw JSON text of the goals array from the last load, passed on to the insert screen and to
     * the list adapter.
     */
    String getClientGoalsMobile;



    RecyclerView recyclerViewFilterGoals;
    CustomHorizontalFilterAdapter customHorizontalFilterAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.goals_data, container, false);
        mainActivity = (MainActivity) getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        setHasOptionsMenu(true);
        SharedPreferences preferences = mainActivity.getSharedPreferences(
                "com.virtualgym", Context.MODE_PRIVATE);

        // Both this value and the access token come from the same private preferences file.
        numSocio = preferences.getString("numSocio", "");

        // Views must be bound before loadLastGoals and configRadio, because both use the fields
        // set here.
        importarAssets(rootView);
        loadLastGoals();
        configRadio();
        setHasOptionsMenu(true);


        // The recipient depends on the selected module. If manager key 3 exists, modules 1 to 3
        // use it; if key 2 exists, module 4 uses it. Otherwise manager key 0 is used. Example:
        // with module 4 selected and only keys 0 and 3 present, the second test fails and key 0 is
        // chosen. If no key matches, both values stay empty strings.
        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String clientManager = "";
                String clientManagerNum = "";

                if (LoginUtilities.allManagers.containsKey(3) && (currentIdModulos == 1 || currentIdModulos == 2 || currentIdModulos == 3)) {

                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(3);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);


                } else if (LoginUtilities.allManagers.containsKey(2) && currentIdModulos == 4) {

                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(2);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);

                } else if (LoginUtilities.allManagers.containsKey(0)) {
                    LoginUtilities.Manager manager = LoginUtilities.allManagers.get(0);
                    clientManager = manager.nickname;
                    clientManagerNum = String.valueOf(manager.fk_numFuncionario);

                }

                Fragment newFragment = new VirtualGymSendNewNotificationFragment();
                Bundle args = new Bundle();
                args.putString("clientManager", clientManager);
                args.putString("clientManagerNum", clientManagerNum);
                // The recipient is fixed to the chosen manager.
                args.putBoolean("changeDest", false);


                newFragment.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, newFragment);
            }
        });

        return rootView;
    }

    /**
     * Switching goal type restyles the two buttons, stores the type in fk_idTipoMetas, refilters
     * the existing adapter and re-runs the empty check for the current module. The add button is
     * visible only for type 2.
     */
    public void configRadio() {
        radioButtonReference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {


            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The adapter exists only after the first callCustomGoals, so a switch made before
                // the goals load has no effect and the old type stays.
                if (adapter == null) {
                    return;
                }

                if (checkedId == R.id.radioButtonProf) { // do professor ...
                    radioButtonProf.setTypeface(bold);
                    radioButtonProf.setTextColor(Color.parseColor("#ffffff"));

                    radioButtonMeu.setTypeface(reg);
                    radioButtonMeu.setTextColor(Color.parseColor("#969696"));

                    fk_idTipoMetas = 1;


                    adapter.filter(fk_idTipoMetas, true);
                    imageViewAdd.setVisibility(View.GONE);

                    checkIfHasGoals(String.valueOf(currentIdModulos));


                } else if (checkedId == R.id.radioButtonMeu) {  // do meu ...

                    radioButtonProf.setTypeface(reg);
                    radioButtonProf.setTextColor(Color.parseColor("#969696"));

                    radioButtonMeu.setTypeface(bold);
                    radioButtonMeu.setTextColor(Color.parseColor("#ffffff"));

                    fk_idTipoMetas = 2;


                    adapter.filter(fk_idTipoMetas, true);
                    imageViewAdd.setVisibility(View.VISIBLE);

                    checkIfHasGoals(String.valueOf(currentIdModulos));
                }


            }


        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the two fonts that the radio buttons use and binds every view field. It also wires the
     * history and add buttons, which read currentIdModulos and fk_idTipoMetas at click time rather
     * than at binding time.
     */
    public void importarAssets(View view) {

        bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
        reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);


        listGoalsListView = (ListView) view.findViewById(R.id.listGoalsListView);
        radioButtonReference = (RadioGroup) view.findViewById(R.id.radioButtonReference);
        radioButtonProf = (RadioButton) view.findViewById(R.id.radioButtonProf);
        radioButtonMeu = (RadioButton) view.findViewById(R.id.radioButtonMeu);
        imageViewHistory = (ImageView) view.findViewById(R.id.imageViewHistory);
        imageViewAdd = (ImageView) view.findViewById(R.id.imageViewAdd);
        relativeLayoutNoGoal = (RelativeLayout) view.findViewById(R.id.relativeLayoutNoGoal);
        buttonSendNotification = (Button) view.findViewById(R.id.buttonSendNotification);
        textViewGoalsStatus = (TextView) view.findViewById(R.id.textViewGoalsStatus);
        recyclerViewFilterGoals = (RecyclerView) view.findViewById(R.id.recyclerViewFilterGoals);
        textViewNoGoals = (TextView) view.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.no_goals_label);

        imageViewHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment newFragment = new VirtualGymGoalsHistoryActivity();

                Bundle args = new Bundle();
                args.putInt("idModulos", currentIdModulos);
                args.putInt("fk_idTipoMetas", fk_idTipoMetas);
                newFragment.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.goals_history_title), false, newFragment);
            }
        });

        imageViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment newFragment = new VirtualGymInsertGoalActivity();

                Bundle args = new Bundle();
                args.putString("getClientGoalsMobile", getClientGoalsMobile);
                args.putInt("currentIdModulos", currentIdModulos);
                newFragment.setArguments(args);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.title_Metas), false, newFragment);
            }
        });
    }

    /**
     * Builds the tab labels from the sorted module ids, so tabs always appear in ascending module
     * order. Ids other than 1 to 4 get no tab. Example: arrayModulos [3, 1] sorts to [1, 3].
     * activeGoal becomes the tab 1 label if it was empty. The loop leaves currentIdModulos at 3,
     * but binding the active tab 1 row then calls callCustomGoals("1") and resets it to 1.
     */
    private void setupAdapter() {

        ArrayList<String> filterItems = new ArrayList<>();

        // This sorts the field in place, so the later sort in onSuccess finds it already ordered.
        Collections.sort(arrayModulos);

        for (Integer modulo : arrayModulos) {
            if (modulo == 1) {
                if(activeGoal.equals("")){
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab1); //tab1 default
                }
                currentIdModulos = 1;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab1));
            } else if (modulo == 2) {
                if(activeGoal.equals("")){
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab2);
                }
                currentIdModulos = 2;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab2));
            } else if (modulo == 3) {
                if(activeGoal.equals("")){
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab3);
                }
                currentIdModulos = 3;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab3));
            } else if (modulo == 4) {
                if(activeGoal.equals("")){
                    activeGoal = mainActivity.getSafeString(R.string.goals_tab4);
                }
                currentIdModulos = 4;
                filterItems.add(mainActivity.getSafeString(R.string.goals_tab4));
            }
        }


        // The layout manager is also handed to the filter adapter, which uses it to scroll a
        // clicked tab that sits at the edge of the visible range.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false);
        customHorizontalFilterAdapter = new CustomHorizontalFilterAdapter(linearLayoutManager, filterItems);
        recyclerViewFilterGoals.setAdapter(customHorizontalFilterAdapter);
        recyclerViewFilterGoals.setLayoutManager(linearLayoutManager);

    }

    /**
     * Shows a one-button dialog; the null listener means the button only closes it.
     */
    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(mainActivity, title, message)
                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * Requests all goals of the member. The response takes one of four paths. A non-2xx status
     * starts a token refresh that reloads through onTokenChange. A success flag of 0 shows a
     * no-goals dialog. A flag of 1 builds items and the tabs. A parse error shows a load-failed
     * dialog. A network failure offers a retry.
     */
    public void loadLastGoals() {


        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);

        // The token is refreshed from preferences before every request; when none is stored, the
        // literal default string is sent instead.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGoals.php?method=getClientGoalsOfClientAndProfMobile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String obj = "";
                try {
                    obj = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }

                // Both lists are replaced before parsing, so an error or empty response leaves
                // them empty, not holding stale goals.
                items = new ArrayList<>();
                arrayModulos = new ArrayList<>();

                try {

                    JSONObject responseJSON = new JSONObject(obj);


                    // A body-level status outside 200 to 299 is treated as an expired token. This
                    // fragment registers for the refresh result and returns without hiding the
                    // progress dialog, which it passes to generateAccessToken.
                    if (responseJSON.has("status") && (responseJSON.getInt("status") < 200 || responseJSON.getInt("status") > 299)) {

                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGoalsActivity.this);
                        requestToReload = 1; //load last goals
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;


                    }
                } catch (JSONException e) {
                    // If the body is not JSON at all, the same parse fails again below and the
                    // load-failed dialog is shown.
                    e.printStackTrace();
                }


                try {
                    JSONObject response_json = new JSONObject(obj);
                    // The flag arrives as a string and is parsed, so "0" and "1" are the two
                    // values handled.
                    if (Integer.parseInt(response_json.getString("successGetClientGoalsMobile")) == 0) {   // sem metas
                        customProgres.hideProgress();
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.no_goals_dialog_message));


                    } else if (Integer.parseInt(response_json.getString("successGetClientGoalsMobile")) == 1) { //success
                        JSONObject responseGoals = new JSONObject(obj);
                        JSONArray getClientGoalsArray = responseGoals.getJSONArray("getClientGoalsMobile");

                        getClientGoalsMobile = getClientGoalsArray.toString();
                        boolean done = false;


                        for (int i = 0; i < getClientGoalsArray.length(); i++) {
                            JSONObject json_data = getClientGoalsArray.getJSONObject(i);
                            String nomeMeta = json_data.getString("nomeMeta");
                            String idMeta = json_data.getString("idMetas");
                            String nomeModulo = json_data.getString("nomeModulo");


                            // Only the first goal sets idModulos; done stops later goals from
                            // overwriting it.
                            if (!done) { // guardar o módulo da primeira meta
                                idModulos = json_data.getString("fk_idModulos");
                                done = true;
                            }

                            int fk_idModulos = Integer.parseInt(json_data.getString("fk_idModulos"));
                            String dataCriacao = json_data.getString("dataCriacao");
                            String dataInicio = json_data.getString("dataInicio");
                            String dataLimite = json_data.getString("dataLimite");

                            String valor = json_data.getString("valorMeta");
                            String abreviatura = json_data.getString("abreviatura");
                            String status = json_data.getString("statusMeta");
                            String fk_idStatusMetas = json_data.getString("fk_idStatusMetas");
                            String periodicidade = json_data.getString("periocidade");
                            String criterioComparacao = json_data.getString("criterioComparacao");
                            String nomeProf = json_data.getString("nickname");
                            String diffDays = json_data.getString("diffDays");
                            String simbolo = json_data.getString("simbolo");
                            String dataConclusao = json_data.getString("dataConclusao");
                            String diffDaysFinishGoal = json_data.getString("diffDaysFinishGoal");
                            String diffDaysInitGoal = json_data.getString("diffDaysInitGoal");
                            // Kept as the text "null" when the key is absent, matching how a JSON
                            // null reads through getString.
                            String valorAtualCliente = "null";
                            if (json_data.has("valorAtualCliente")) {
                                valorAtualCliente = json_data.getString("valorAtualCliente");
                            }

                            // contains keeps each module id once, however many goals share it.
                            if (!arrayModulos.contains(fk_idModulos)) {
                                arrayModulos.add(fk_idModulos);
                            }

                            int fk_idTipoMetas = json_data.getInt("fk_idTipoMetas");
                            // The four ids below are optional; a missing or non-numeric value
                            // leaves them at 0 instead of aborting the whole load.
                            int idMetasClientes = 0;
                            try {
                                idMetasClientes = json_data.getInt("idMetasClientes");
                            } catch (Exception e) {
                            }

                            int fk_idCriterioComparacao = 0;
                            try {
                                fk_idCriterioComparacao = json_data.getInt("fk_idCriterioComparacao");
                            } catch (Exception e) {

                            }

                            int fk_idPeriodicidade = 0;
                            try {
                                fk_idPeriodicidade = json_data.getInt("fk_idPeriodicidade");
                            } catch (Exception e) {

                            }

                            int fk_idUnidadeMetas = 0;
                            try {
                                fk_idUnidadeMetas = json_data.getInt("fk_idUnidadeMetas");
                            } catch (Exception e) {

                            }

                            items.add(new ListViewItem(idMeta, nomeMeta, nomeModulo, String.valueOf(fk_idModulos), dataCriacao, dataInicio, dataLimite, valor, abreviatura, status, fk_idStatusMetas, periodicidade, criterioComparacao, nomeProf, diffDays, valorAtualCliente, simbolo, dataConclusao, diffDaysFinishGoal, diffDaysInitGoal, fk_idTipoMetas, idMetasClientes, fk_idCriterioComparacao, fk_idPeriodicidade, fk_idUnidadeMetas));

                        }
                        // The tab adapter is rebuilt; binding its active row is what fills the
                        // goal list.
                        setupAdapter();
                        Collections.sort(arrayModulos);
                        customProgres.hideProgress();

                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();

                    showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.not_possibel_to_load_alert_dialog));

                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {


                customProgres.hideProgress();
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(mainActivity.getSafeString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(mainActivity.getSafeString(R.string.server_comunication_error_message));
                builder.setCancelable(false);
                builder.setPositiveButton(mainActivity.getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retrying repeats the whole request, including showing the progress
                        // dialog again.
                        loadLastGoals();

                    }
                });

                builder.setNegativeButton(mainActivity.getSafeString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog warning = builder.create();

                // Any exception from show is swallowed, so a failed dialog display does not crash
                // the callback.
                try {
                    warning.show();
                } catch (Exception e2) {
                }
            }
        });
    }


    /**
     * Holds one tab row and its label view.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View view;
        TextView textViewDesc;

        public ViewHolderFilters(final View view) {
            super(view);
            this.view = view;
            textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
        }
    }


    /**
     * Horizontal tab strip for the modules. Its items are the label strings, and selection is by
     * equality with activeGoal.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<String> filterItems;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, List<String> filterItems) {
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = filterItems;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup viewGroup, int position) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.multimedia_horizontal_filter_item_3, viewGroup, false);
            return new ViewHolderFilters(view);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {
            final String item = filterItems.get(position);
            holder.textViewDesc.setText(item);

            // Fonts are loaded again on every bind instead of using the fragment's bold and reg
            // fields.
            Typeface bold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface reg = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);


            if (item.equals(activeGoal)) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(bold);
                holder.textViewDesc.setTextColor(Color.BLACK);

                if (item.equals(mainActivity.getSafeString(R.string.goals_tab1))) {
                    callCustomGoals("1");
                    currentIdModulos = 1;

                } else if (item.equals(mainActivity.getSafeString(R.string.goals_tab2))) {
                    callCustomGoals("2");
                    currentIdModulos = 2;
                } else if (item.equals(mainActivity.getSafeString(R.string.goals_tab3))) {
                    callCustomGoals("3");
                    currentIdModulos = 3;
                } else if (item.equals(mainActivity.getSafeString(R.string.goals_tab4))) {
                    callCustomGoals("4");
                    currentIdModulos = 4;
                }

            } else {
                holder.textViewDesc.setBackgroundResource(R.drawable.de_active_category_background);
                holder.textViewDesc.setTypeface(reg);
                holder.textViewDesc.setTextColor(Color.rgb(180, 180, 180));
            }

            holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);

            // A click on an already active tab does nothing. Otherwise the new label is stored and
            // notifyDataSetChanged rebinds every row, which loads the new module through the bind
            // above.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!item.equals(activeGoal)) {
                        activeGoal = item;
                        notifyDataSetChanged();

                        // A tab that is only partly visible at the left edge is scrolled to the
                        // start; one at the right edge is scrolled to an offset of 1 pixel.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPosition(position);
                        } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            });


        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }


    /**
     * Keeps the goals whose module equals the given id and gives them to a new list adapter along
     * with the current goal type and this fragment. It then refreshes the empty or list view. Both
     * ids are compared as integers, so "01" and "1" match.
     */
    public void callCustomGoals(String modulo) {
        itemsFiltered = new ArrayList<>();

        for (ListViewItem item : items) {
            if (Integer.parseInt(item.fk_idModulos) == Integer.parseInt(modulo)) {
                itemsFiltered.add(item);
            }
        }

        adapter = new CustomListViewGoalsAdapter(mainActivity, itemsFiltered, fk_idTipoMetas, this, getClientGoalsMobile);
        listGoalsListView.setAdapter(adapter);

        checkIfHasGoals(modulo);


    }


    /**
     * Counts goals in the module that have a value other than "null" and match the selected type.
     * Example: module 2 with one type 1 goal whose value is "null" and one type 2 goal counts 0
     * while type 1 is selected, so the empty view shows. The message button shows only for type 1,
     * since type 2 goals are added by the member through the add button.
     */
    private void checkIfHasGoals(String modulo) {
        int count = 0;
        for (ListViewItem item : items) {
            if (Integer.parseInt(item.fk_idModulos) == Integer.parseInt(modulo) && !item.valor.equals("null") && item.fk_idTipoMetas == fk_idTipoMetas) {
                count++;
            }
        }

        if (count == 0) {
            listGoalsListView.setVisibility(View.GONE);
            textViewGoalsStatus.setVisibility(View.GONE);
            relativeLayoutNoGoal.setVisibility(View.VISIBLE);

            if (fk_idTipoMetas == 1) {
                buttonSendNotification.setVisibility(View.VISIBLE);

            } else {
                buttonSendNotification.setVisibility(View.GONE);
            }

        } else {
            listGoalsListView.setVisibility(View.VISIBLE);
            textViewGoalsStatus.setVisibility(View.VISIBLE);

            relativeLayoutNoGoal.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the status text above the list; checkIfHasGoals controls its visibility.
     */
    public void setTextViewGoalsStatus(String status) {
        textViewGoalsStatus.setText(status);
    }

    /**
     * The data argument is ignored; any call simply reloads all goals.
     */
    public void sendData(String data) {
        loadLastGoals();
    }

    /**
     * Receives the outcome of the refresh started in loadLastGoals: 1 reloads the goals, and any
     * other value logs the user out.
     */
    @Override
    public void onTokenChange(Integer request) {
        if (request == 1) { // atualizado token com sucesso!!
            loadLastGoals();
        } else { // erro ao atualizar token, fazer logout

            mainActivity.logout();
        }
    }


    /**
     * One goal row as read from the response. Ids used for filtering are kept as strings or ints
     * as they arrive, and colapsed starts as true for every new item.
     */
    public class ListViewItem {
        public String idMeta;
        public String nomeMeta;
        public String nomeModulo;
        public String fk_idModulos;
        public String dataInicio;
        public String dataCriacao;
        public String dataLimite;
        public String valor;
        public String abreviatura;
        public String status;
        public String fk_idStatusMetas;
        public String periodicidade;
        public String criterioComparacao;
        public String nomeProf;
        public String diffDays;
        public String valorAtualCliente;
        public String criterioComparacaoSimbolo;
        public String dataConclusao;
        public String diffDaysFinishGoal;
        public String diffDaysInitGoal;
        public int fk_idTipoMetas;
        public int idMetasClientes = 0;
        public int fk_idCriterioComparacao = 0;
        public int fk_idPeriodicidade = 0;
        public int fk_idUnidadeMetas = 0;
        public boolean colapsed = true;




        /**
         * The criterioComparacaoSimbolo parameter receives the response's "simbolo" field; the
         * argument order must match the single call in onSuccess, where many parameters share the
         * String type.
         */
        public ListViewItem(String idMeta, String nomeMeta, String nomeModulo, String fk_idModulos, String dataCriacao, String dataInicio, String dataLimite, String valor, String abreviatura, String status, String fk_idStatusMetas, String periodicidade, String criterioComparacao, String nomeProf, String diffDays, String valorAtualCliente, String criterioComparacaoSimbolo, String dataConclusao, String diffDaysFinishGoal, String diffDaysInitGoal, int fk_idTipoMetas, int idMetasClientes, int fk_idCriterioComparacao, int fk_idPeriodicidade, int fk_idUnidadeMetas) {
            this.idMeta = idMeta;
            this.nomeMeta = nomeMeta;
            this.nomeModulo = nomeModulo;
            this.fk_idModulos = fk_idModulos;
            this.dataInicio = dataInicio;
            this.dataCriacao = dataCriacao;
            this.dataLimite = dataLimite;
            this.valor = valor;
            this.abreviatura = abreviatura;
            this.status = status;
            this.fk_idStatusMetas = fk_idStatusMetas;
            this.periodicidade = periodicidade;
            this.criterioComparacao = criterioComparacao;
            this.nomeProf = nomeProf;
            this.diffDays = diffDays;
            this.valorAtualCliente = valorAtualCliente;
            this.criterioComparacaoSimbolo = criterioComparacaoSimbolo;
            this.dataConclusao = dataConclusao;
            this.diffDaysFinishGoal = diffDaysFinishGoal;
            this.diffDaysInitGoal = diffDaysInitGoal;
            this.fk_idTipoMetas = fk_idTipoMetas;
            this.idMetasClientes = idMetasClientes;
            this.fk_idCriterioComparacao = fk_idCriterioComparacao;
            this.fk_idPeriodicidade = fk_idPeriodicidade;
            this.fk_idUnidadeMetas = fk_idUnidadeMetas;
        }


    }


    /**
     * Converts the given value by the screen density, rounding to nearest with +0.5 before
     * truncation. Example: 10 at density 1.5 gives 15.5, which becomes 15; at density 2.0 it gives
     * 20.5, which becomes 20.
     */
    protected int dp2px(int pixel) {
        float scale = getResources().getDisplayMetrics().density;
        int padding_in_px = (int) (pixel * scale + 0.5f);
        return padding_in_px;
    }


}
