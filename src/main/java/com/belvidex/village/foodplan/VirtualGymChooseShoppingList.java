/*
 * Fetches the member's food plans that have shopping lists, shows them as cards in a RecyclerView,
 * and opens a plan's shopping list when a card is tapped. onCreateView binds the views and then
 * calls getFoodPlansWithShoppingList, which clears the shared items list and sends a GET with the
 * stored member number and token. On a good response it fills items from the JSON and attaches a
 * fresh CustomAdapter through setLayout; the adapter reads items directly and adds section
 * headings as rows are bound. When the server reports a non-2xx status, the fragment registers as
 * a token observer, and onTokenChange either repeats the load or logs out. update() also repeats
 * the load, and an empty result shows a view with a button that starts a message to the manager.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.Updatable;
import com.belvidex.village.notifications.VirtualGymSendNewNotificationFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymChooseShoppingList  extends Fragment implements TokenObserver, Updatable {

    /**
     * Set in onCreateView and used by every callback below for strings, dialogs, preferences and
     * navigation.
     */
    MainActivity mainActivity;
    SharedPreferences prefs;

    RecyclerView recyclerView;
    Button buttonSendNotification;
    RelativeLayout relativeLayoutNoGoal;
    /**
     * Replaced by a new list at the start of each load; the adapter reads this field rather than a
     * copy, so replacing it changes what the adapter reports.
     */
    ArrayList<Item> items;
    TextView textViewNoGoals;

    /**
     * Set to 1 only when a load stopped to renew the token; onTokenChange reads it to decide
     * whether to load again, then clears it.
     */
    private Integer requestToReload = null;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private Subject mAccessTokenUtilities;

    /**
     * Needs mainActivity to be set first, because the preferences are read through it.
     */
    public void importarAssets(View rootView)
    {
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);

        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);

        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.no_shopping_list);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.choose_shopping_list, container, false);
        // Must run before importarAssets and the load, since both use mainActivity.
        mainActivity = (MainActivity) this.getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        importarAssets(rootView);

        // The load starts as soon as the view is built; its callbacks use the views found in
        // importarAssets.
        getFoodPlansWithShoppingList();

        return rootView;
    }

    private void getFoodPlansWithShoppingList(){

        // The new empty list is in place before the notify, so an adapter from an earlier load
        // reports zero rows while the request runs.
        items = new ArrayList<Item>();
        if (recyclerView.getAdapter() != null) recyclerView.getAdapter().notifyDataSetChanged();

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();

        // Precondition: numSocio is stored as a decimal integer string; parseInt throws
        // NumberFormatException otherwise, including when the key is absent and the empty default
        // is parsed.
        params.put("numSocio",Integer.parseInt(prefs.getString("numSocio","")));

        // The token is kept in a static field on RestClient; with none stored, the literal default
        // is sent and the server's status answer leads to renewal below.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getFoodPlansWithShoppingList", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        // Hidden before any parsing, so every exit path below leaves the dialog
                        // closed.
                        customProgres.hideProgress();

                        String responseString = "";
                        try {
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }
                        try {
                            JSONObject jsonObj = new JSONObject(responseString);
                            // A non-2xx status means the access token must be renewed before reloading
                            if(jsonObj.has("status")){
                                if(jsonObj.getInt("status") < 200 || jsonObj.getInt("status") > 299){

                                    // The observer is registered before renewal starts, so the
                                    // token result reaches onTokenChange on this fragment, and
                                    // requestToReload marks that the load must be repeated.
                                    mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                                    mAccessTokenUtilities.registerObserver(VirtualGymChooseShoppingList .this);
                                    requestToReload = 1;
                                    ((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);

                                    // Returning here skips the parse below, so neither the empty
                                    // view nor the error dialog appears while the token is
                                    // renewed.
                                    return;

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        try {
                            // The text is parsed a second time; if it is not JSON, the first catch
                            // only prints, while this one shows the communication dialog.
                            JSONObject jsonObj = new JSONObject(responseString);

                            // getInt throws JSONException when the flag is missing, which also
                            // ends in the communication dialog.
                            int success = Integer.valueOf(jsonObj.getInt("successGetFoodPlansWithShoppingList"));

                            if(success == 1){
                                if (jsonObj.has("getFoodPlansWithShoppingList")) {
                                    JSONArray array = jsonObj.getJSONArray("getFoodPlansWithShoppingList");

                                    // Each element must carry all ten keys with the right types; a
                                    // missing one throws, stops the loop with the rows added so
                                    // far, skips setLayout and shows the communication dialog.
                                    for(int i=0;i<array.length();i++){
                                        JSONObject object = array.getJSONObject(i);

                                        items.add(new Item(object.getInt("idPlanoAlimentar"), object.getString("descricao"),
                                                object.getString("dateRegisto"), object.getString("dataUltimaAlteracaoCompra"),
                                                object.getString("nickname"), object.getInt("atual"),
                                                object.getInt("comprados"), object.getInt("total"),
                                                object.getString("perc"), object.getInt("expired")));
                                    }

                                    // The adapter is only attached when the array is present; an
                                    // earlier list is emptied when each load starts.
                                    setLayout();
                                }
                            }

                            // The empty view is shown when no plans arrive, and hidden again when
                            // a later load finds some.
                            if(items.size() == 0) {
                                relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                                // The listener is set again on each empty load, replacing the
                                // earlier one.
                                buttonSendNotification.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {

                                        String clientManager = "";
                                        String clientManagerNum = "";

                                        // Prefer the manager with key 2, fall back to key 0
                                        if (LoginUtilities.allManagers.containsKey(2)) {
                                            LoginUtilities.Manager m = LoginUtilities.allManagers.get(2);
                                            clientManager = m.nickname;
                                            clientManagerNum = String.valueOf(m.fk_numFuncionario);
                                        } else if (LoginUtilities.allManagers.containsKey(0)) {
                                            LoginUtilities.Manager m = LoginUtilities.allManagers.get(0);
                                            clientManager = m.nickname;
                                            clientManagerNum = String.valueOf(m.fk_numFuncionario);
                                        }

                                        // Opens the new-message screen with the chosen manager
                                        // prefilled; both values stay empty strings when neither
                                        // key is present.
                                        Fragment fragment = new VirtualGymSendNewNotificationFragment();

                                        Bundle bundle = new Bundle();
                                        bundle.putString("clientManager", clientManager);
                                        bundle.putString("clientManagerNum", clientManagerNum);
                                        bundle.putBoolean("changeDest", false);
                                        fragment.setArguments(bundle);

                                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
                                    }
                                });
                            } else {
                                relativeLayoutNoGoal.setVisibility(View.GONE);
                            }

                            // A server-supplied dialog is shown whether or not any plans came
                            // back.
                            if(jsonObj.has("title") && jsonObj.has("message")) {
                                new LayoutUtilities.CustomDialog(
                                        mainActivity,
                                        jsonObj.getString("title"),
                                        jsonObj.getString("message")
                                ).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Also reached when any expected key is missing or has the wrong type,
                            // not only when the body is not JSON.
                            new LayoutUtilities.CustomDialog(
                                    mainActivity,
                                    mainActivity.getSafeString(R.string.no_comunication),
                                    mainActivity.getSafeString(R.string.no_comunication_message)
                            ).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        // Network and HTTP errors show only this dialog; no token renewal is tried
                        // here, and the list stays empty from the start of the load.
                        customProgres.hideProgress();
                        new LayoutUtilities.CustomDialog(
                                mainActivity,
                                mainActivity.getSafeString(R.string.no_comunication),
                                mainActivity.getSafeString(R.string.no_comunication_message)
                        ).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                    }
                }
        );
    }

    /**
     * One card's data, taken from one array element; mainLabel stays null until the adapter gives
     * this item a section heading.
     */
    class Item {

        String mainLabel, descricao, dateRegisto, dataUltimaAlteracao, nickname, perc;
        int idPlanoAlimentar, atual, comprados, total, expired;

        public Item(int idPlanoAlimentar, String descricao, String dateRegisto,
                    String dataUltimaAlteracao, String nickname, int atual, int comprados,
                    int total, String perc, int expired) {

            this.idPlanoAlimentar = idPlanoAlimentar;
            this.descricao = descricao;
            this.dateRegisto = dateRegisto;
            this.dataUltimaAlteracao = dataUltimaAlteracao;
            this.nickname = nickname;
            this.atual = atual;
            this.comprados = comprados;
            this.total = total;
            this.perc = perc;
            this.expired = expired;
        }
    }

    /**
     * The heading flags live in the adapter, so each heading is placed once per adapter; setLayout
     * builds a new adapter on each successful load, which resets them.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        LinearLayoutManager linearLayoutManager;

        SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;

        Boolean mainLabel1Added = false, mainLabel2Added = false, mainLabel3Added = false;

        public CustomAdapter(LinearLayoutManager llm) {

            linearLayoutManager = llm;

            // Converts server timestamps to a day-month-year display form, dropping the time; if
            // parsing fails, the raw text is shown instead.
            simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            simpleDateFormatDisplay = new SimpleDateFormat("dd-MM-yyyy");
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View itemLayoutView = LayoutInflater.from(mainActivity)
                    .inflate(R.layout.choose_shopping_list_item, parent, false);

            return new ViewHolder(itemLayoutView);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            // The position indexes the fragment's current items list, the same list getItemCount
            // sizes.
            final Item item = items.get(position);

            viewHolder.textViewDescricao.setText(item.descricao);

            try {
                viewHolder.textViewDataRegisto.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dateRegisto)));
            } catch (ParseException e) {
                viewHolder.textViewDataRegisto.setText(item.dateRegisto);
            }

            viewHolder.textViewProf.setText(String.format("%s%s",mainActivity.getSafeString(R.string.label_nutricionista), item.nickname));

            try {
                viewHolder.textViewDataAlteracao.setText(mainActivity.getSafeString(R.string.last_update_label) + " " + simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataUltimaAlteracao)));
            } catch (ParseException e) {
                viewHolder.textViewDataAlteracao.setText(mainActivity.getSafeString(R.string.last_update_label) + " " + item.dataUltimaAlteracao);
            }

            // org.json's getString returns the text "null" for a JSON null; such a row is made
            // invisible and 1 pixel high so it takes almost no space, even though the fallback
            // above already set its raw text.
            viewHolder.textViewDataAlteracao.setVisibility(item.dataUltimaAlteracao.equals("null")? View.INVISIBLE:View.VISIBLE);
            ViewGroup.LayoutParams params = viewHolder.textViewDataAlteracao.getLayoutParams();
            params.height = item.dataUltimaAlteracao.equals("null")?1:ViewGroup.LayoutParams.WRAP_CONTENT;

            viewHolder.textViewDataAlteracao.setLayoutParams(params);
            // The percentage block is hidden until at least one item has been bought.
            viewHolder.relativeLayoutPerc.setVisibility(item.comprados == 0 ? View.GONE : View.VISIBLE);
            viewHolder.textViewPerc.setText(item.perc);

            // Example: comprados 3 of total 8 gives 0.375 × 100 = 37.5, cast to 37, which falls in
            // the yellow band; with total 0 and nothing bought the result is NaN, cast to 0.
            int progressBarVal = (int) ((float) item.comprados / (float) item.total * 100f);

            viewHolder.progressBar.setProgress(progressBarVal);
            // Bands: up to 30 is grey, 31 to 70 is yellow, above 70 is green; the same thresholds
            // pick the text colour below.
            Drawable progressDrawable = getResources().getDrawable(progressBarVal <= 30 ? R.drawable.progress_bar_style_grey : progressBarVal <= 70 ? R.drawable.progress_bar_style_yellow : R.drawable.progress_bar_style_green);
            viewHolder.progressBar.setProgressDrawable(progressDrawable);

            viewHolder.textViewPerc.setTextColor(Color.parseColor(progressBarVal <= 30 ? "#D2d2d2" : progressBarVal <= 70 ? "#FAD20F" : "#00C873"));

            // Headings are placed in bind order: the first item with atual above 0 gets the
            // current-list heading, then the first unexpired item gets the active heading, then
            // the first expired item gets the inactive heading. Example: rows (atual 1,
            // unexpired), (atual 0, unexpired), (expired) get the three headings in turn. Because
            // of the else-if order, the first row takes only the current heading. The label stored
            // on the item makes a rebound row show its heading again, and every other row hides
            // the title.
            if (!mainLabel1Added && item.atual > 0) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                item.mainLabel = mainActivity.getSafeString(R.string.current_list_buy_label);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
                mainLabel1Added = true;
            } else if (!mainLabel2Added && item.expired == 0) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                item.mainLabel = mainActivity.getSafeString(R.string.active_plans);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
                mainLabel2Added = true;
            } else if (!mainLabel3Added && item.expired == 1) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                item.mainLabel = mainActivity.getSafeString(R.string.de_active_plans);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
                mainLabel3Added = true;
            } else if (item.mainLabel != null) {
                viewHolder.textViewMainTitle.setVisibility(View.VISIBLE);
                viewHolder.textViewMainTitle.setText(item.mainLabel);
            } else {
                viewHolder.textViewMainTitle.setVisibility(View.GONE);
            }

            // A tap opens the shopping list for this card's plan id.
            viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new VirtualGymShoppingList();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("idPlanoAlimentar", item.idPlanoAlimentar);
                    fragment.setArguments(bundle);

                    mainActivity.changeFragment(MenuTitles.title_Lista_Compras, false, fragment);
                }
            });

            // Expired plans get another background, white text and another arrow; the padding is
            // set again after the background so the drawable's own padding, if it has any, does
            // not replace it.
            viewHolder.relativeLayoutMain.setBackgroundResource(item.expired == 0?R.drawable.shadow_border_14:R.drawable.shadow_border_6);
            viewHolder.relativeLayoutMain.setPadding(LayoutUtilities.dp2px(mainActivity,20), LayoutUtilities.dp2px(mainActivity,13), LayoutUtilities.dp2px(mainActivity,20), LayoutUtilities.dp2px(mainActivity,13) );

            viewHolder.textViewDescricao.setTextColor(item.expired == 0?Color.BLACK:Color.WHITE);
            viewHolder.textViewDataRegisto.setTextColor(item.expired == 0?Color.BLACK:Color.WHITE);
            viewHolder.textViewProf.setTextColor(item.expired == 0?Color.BLACK:Color.WHITE);
            viewHolder.textViewDataAlteracao.setTextColor(item.expired == 0?Color.BLACK:Color.WHITE);
            viewHolder.imageViewArrow.setImageResource(item.expired == 0?R.drawable.seta_agenda_next_60:R.drawable.arrow_see_more);
        }

        @Override
        public int getItemCount() {
            // Reads the field on each call, so the count follows whichever list the latest load
            // installed.
            return items.size();
        }
    }

    /**
     * Looks up the card's child views once per inflated row, so binding only sets their contents.
     */
    class ViewHolder extends RecyclerView.ViewHolder  {

        View vi;
        TextView textViewDescricao, textViewDataRegisto, textViewProf, textViewDataAlteracao, textViewMainTitle, textViewPerc;
        RelativeLayout relativeLayoutPerc, relativeLayoutMain;
        ProgressBar progressBar;
        ImageView imageViewArrow;

        public ViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            vi = itemLayoutView;
            textViewDescricao = (TextView) itemLayoutView.findViewById(R.id.textViewDescricao);
            textViewDataRegisto = (TextView)itemLayoutView.findViewById(R.id.textViewDataRegisto);
            textViewProf = (TextView)itemLayoutView.findViewById(R.id.textViewProf);
            textViewDataAlteracao = (TextView)itemLayoutView.findViewById(R.id.textViewDataAlteracao);
            textViewMainTitle = (TextView)itemLayoutView.findViewById(R.id.textViewMainTitle);
            relativeLayoutPerc = (RelativeLayout) itemLayoutView.findViewById(R.id.relativeLayoutPerc);
            textViewPerc = (TextView)itemLayoutView.findViewById(R.id.textViewPerc);
            progressBar = (ProgressBar) itemLayoutView.findViewById(R.id.progressBar);
            relativeLayoutMain = (RelativeLayout) itemLayoutView.findViewById(R.id.relativeLayoutMain);
            imageViewArrow = (ImageView) itemLayoutView.findViewById(R.id.imageViewArrow);
        }
    }

    /**
     * Builds a new vertical layout manager and adapter on each successful load, which also clears
     * the adapter's heading flags.
     */
    private void setLayout(){

        LinearLayoutManager llm = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
        CustomAdapter adapter = new CustomAdapter(llm);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(llm);
    }

    @Override
    public void update() {

        getFoodPlansWithShoppingList();
    }

    @Override
    public void onTokenChange(Integer result) {

        if (result == 1) {
            if(requestToReload != null && requestToReload == 1) {
                getFoodPlansWithShoppingList();
            }
            // Cleared even when nothing was waiting, so a later token change does not start a
            // second load.
            requestToReload = null;

        } else {
            mainActivity.logout();
        }
    }
}
