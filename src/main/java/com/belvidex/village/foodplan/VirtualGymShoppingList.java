/*
 * Android fragment that shows a member's shopping list for a meal plan and lets them reset every
 * item to not bought. onCreateView inflates the layout, binds the views, reads the member number
 * from shared preferences and an optional plan id from the arguments, then starts the load. The
 * load sends a GET request, fills the header views from the evaluation entries and builds
 * ListViewItem rows for the adapter. The clear icon sends a bought-status reset and then reloads.
 * If the server reports a non-2xx status, the fragment registers with the token utility, and
 * onTokenChange either retries the load or logs out.
 */
package com.belvidex.village.foodplan;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymShoppingList extends Fragment implements TokenObserver {

    /**
     * Static, so it is shared by every instance. It is reset on each onCreateView and set when the
     * clear icon is tapped. The back button reads it to decide what result to pass to
     * closeCurrentFragment.
     */
    static boolean update = false;
    /**
     * Rebuilt from scratch on every load, so rows from an earlier response never carry over.
     */
    private List<ListViewItem> items;

    MainActivity mainActivity;
    /**
     * Assigned only when a response reports a status outside 200 to 299. It holds the token
     * utility this fragment registers with as an observer.
     */
    private Subject mAccessTokenUtilities;
    private Integer requestToReload = null;

    private ListView listViewShopping;
    private CustomListViewShoppingListNewAdapter adapter;

    private String numSocio;
    /**
     * Starts as "0" on each successful load and ends as the id of the last evaluation entry. It
     * stays "0" when the evaluation array is empty.
     */
    private String idPlanoAlimentarSuplementacao;

    private LayoutUtilities.CustomProgressDialog customProgres;

    private TextView textViewEvaluationDate;
    private TextView textViewEvaluationDescription;
    private TextView textViewEvaluator;
    private TextView cargoPlanoAlimentar;
    ImageView imageViewClear;

    /**
     * Must run right after inflation and before any request, because the response callbacks write
     * straight into these views.
     */
    public void importarAssets(View v) {
        cargoPlanoAlimentar = (TextView) v.findViewById(R.id.cargoPlanoAlimentar);
        textViewEvaluationDate = (TextView) v.findViewById(R.id.textViewEvaluationDate);
        textViewEvaluationDescription = (TextView) v.findViewById(R.id.textViewEvaluationDescription);
        listViewShopping = (ListView) v.findViewById(R.id.shoppingListView);
        textViewEvaluator = (TextView) v.findViewById(R.id.textViewEvaluator);
        imageViewClear = (ImageView) v.findViewById(R.id.imageViewClear);
    }

    /**V*******************************************************************************************
     * ON CREATE METHOD
     ********************************************************************************************/

    int idPlanoAlimentar;
    /**
     * Order matters here: views and the member number must be set before the first load, whose
     * callbacks use them.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        // A newly created view starts out as not modified, even though the flag is static and may
        // still be true from an earlier instance.
        update = false;
        View v = inflater.inflate(R.layout.shopping_list, container, false);
        mainActivity = (MainActivity) getActivity();
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        importarAssets(v);

        //Sharedpreferences
        final SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", 0);

        //Variables
        numSocio = sharedPreferences.getString("numSocio","");

        //Init
        if(getArguments() != null) {
            // Without arguments, or without the key, the field keeps 0, and the load request then
            // leaves idPlanoAlimentar out.
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar",0);
        }

        // The request is asynchronous, so installing the listeners below after it is safe; no
        // callback can run before this method returns.
        getShoppingListOfClientMealPlanMobileNewVersion();

        imageViewClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request, so back navigation reports "update" even if the reset
                // later fails.
                update = true;
                customProgres.showProgress(mainActivity,mainActivity.getSafeString(R.string.wait_progress_dialog_message),true);

                RequestParams params = new RequestParams();
                // An empty or non-numeric stored member number makes Integer.parseInt throw
                // NumberFormatException here, before any request is sent.
                params.put("numSocio", Integer.parseInt(sharedPreferences.getString("numSocio","")));
                // comprado 0 marks the plan's items as not bought; the reload then shows them
                // unchecked.
                params.put("comprado", 0);
                params.put("fk_idPlanoAlimentar", idPlanoAlimentar);

                RestClient.get("apiNutritionMonthlyPlan.php?method=updateBuyStatusShoppingList", params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        String responseString = "";
                        try {
                            // UTF-8 is always available, so the catch does not fire in practice.
                            // If it did, the empty string would fail JSON parsing and reach the
                            // no-communication alert.
                            responseString = new String(response, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            JSONObject obj = new JSONObject(responseString);
                            // A missing key throws JSONException, which hides the progress dialog
                            // and shows the no-communication alert.
                            Integer successUpdateBuyStatus = Integer.valueOf(obj.getInt("successUpdateBuyStatusShoppingList"));
                            if (successUpdateBuyStatus == 1) {
                                // The reload shows the progress dialog again and hides it when its
                                // own response arrives, so it is not hidden here.
                                getShoppingListOfClientMealPlanMobileNewVersion();
                            } else {
                                customProgres.hideProgress();
                            }
                            // A title and message from the server are shown whatever the success
                            // value was.
                            if (obj.has("title") && obj.has("message")) {
                                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity,obj.getString("title"),obj.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4),null);
                                customDialog.showDialog();
                            }
                        } catch (JSONException e) {
                            customProgres.hideProgress();
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                        }
                    }
                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        customProgres.hideProgress();
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }
                });
            }
        });

        mainActivity.setGoBackButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes "update" only if the clear icon was tapped since this view was created;
                // otherwise it passes null.
                mainActivity.closeCurrentFragment(update ? "update" : null, null);
            }
        });

        return v;
    }


    /**
     * One row of the list; selected mirrors the server's comprado flag.
     */
    public class ListViewItem {
        public int fk_idAlimentos;
        public String nomeAlimento;
        public String local;
        public String quantidade;
        public String abreviatura;
        public Boolean selected = false;
        public ListViewItem (int fk_idAlimentos, String nomeAlimento, String local, String quantidade,  String abreviatura, Boolean selected) {
            this.fk_idAlimentos = fk_idAlimentos;
            this.nomeAlimento = nomeAlimento;
            this.local = local;
            this.quantidade = quantidade;
            this.abreviatura = abreviatura;
            this.selected = selected;
        }
    }

    /**V*******************************************************************************************
     * GET SHOPPING LIST OF CLIENT MEAL PLAN MOBILE NEW VERSION
     ********************************************************************************************/
    private void getShoppingListOfClientMealPlanMobileNewVersion(){
        // Cleared before the request so the field never holds rows from a previous plan while
        // loading.
        items = new ArrayList<ListViewItem>();

        customProgres.showProgress(mainActivity,mainActivity.getSafeString(R.string.wait_progress_dialog_message),true);

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // 0 is treated as no plan chosen, so the parameter is omitted.
        if(idPlanoAlimentar != 0) {
            params.put("idPlanoAlimentar", idPlanoAlimentar);
        }

        // The stored token is copied into RestClient's static field before each request. The
        // literal "accessToken" is used when none is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", 0).getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getShoppingListOfClientMealPlanMobileNewVersion", params, new AsyncHttpResponseHandler()
        {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject endpointResponse = new JSONObject(responseString);
                    // A body with a status such as 401 starts token regeneration and returns
                    // without hiding the progress dialog; the dialog is handed to
                    // generateAccessToken instead. A body with no status key skips this check.
                    if (endpointResponse.has("status") && (endpointResponse.getInt("status") < 200 || endpointResponse.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        // Registering lets onTokenChange run the load again once a new token
                        // exists.
                        mAccessTokenUtilities.registerObserver(VirtualGymShoppingList.this);
                        requestToReload = 1; // GENERATE NEW TOKEN REQUEST
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException exception) {
                    // A parse failure is only logged here. The second parse below fails the same
                    // way and hides the progress dialog.
                    exception.printStackTrace();
                }

                try {
                    JSONObject obj = new JSONObject(responseString);
                    // The flag is read as a string and parsed. A value other than 0 or 1 runs
                    // neither branch, leaving the dialog shown and the list unchanged.
                    if(Integer.parseInt(obj.getString("successGetShoppingListOfClientMealPlanMobileNewVersion")) == 0){
                        customProgres.hideProgress();
                    }else if(Integer.parseInt(obj.getString("successGetShoppingListOfClientMealPlanMobileNewVersion")) == 1){

                        JSONArray getLastFoodPlanEvaluation = new JSONObject(responseString).getJSONArray("getLastFoodPlanEvaluation");
                        idPlanoAlimentarSuplementacao = "0";
                        // Every entry overwrites the same header views, so the last entry in the
                        // array is the one displayed.
                        for (int i=0; i<getLastFoodPlanEvaluation.length();i++)
                        {
                            JSONObject e = getLastFoodPlanEvaluation.getJSONObject(i);
                            // Converts a server timestamp in yyyy-MM-dd HH:mm:ss form into
                            // dd-MM-yyyy, dropping the time of day.
                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy");
                            Date d = null;
                            try {
                                d = sdf1.parse(e.getString("dateRegisto"));
                            } catch (ParseException ex) {
                                ex.printStackTrace();
                            }
                            String data = sdf2.format(d);
                            idPlanoAlimentarSuplementacao = e.getString("id");
                            textViewEvaluationDate.setText(data);
                            textViewEvaluationDescription.setText(e.getString("descricao"));
                            textViewEvaluator.setText(e.getString("nickname"));

                            // Set once per entry, so the label is untouched when the evaluation
                            // array is empty.
                            cargoPlanoAlimentar.setText(R.string.label_nutricionista);
                        }

                        // Hide Progress Dialog
                        customProgres.hideProgress();

                        // Reset again here, so only this response's rows reach the adapter.
                        items = new ArrayList<>();
                        JSONArray getShoppingListOfClientMealPlanMobile = new JSONObject(responseString).getJSONArray("getShoppingListOfClientMealPlanMobile");
                        for (int i=0; i<getShoppingListOfClientMealPlanMobile.length();i++) {
                            JSONObject e = getShoppingListOfClientMealPlanMobile.getJSONObject(i);
                            int fk_idAlimentos = e.getInt("fk_idAlimentos");
                            String nomeAlimento = e.getString("nome");
                            String local = e.getString("local");
                            String quantidade = e.getString("quantidade");
                            String abreviatura = e.getString("abreviatura");
                            // Only a comprado value of exactly 1 counts as bought; 0 or any other
                            // number gives false.
                            Boolean selected = (e.getInt("comprado")==1)?true:false;
                            items.add(new ListViewItem(fk_idAlimentos,nomeAlimento,local,quantidade,abreviatura,selected));
                        }

                        // A new adapter is built on every load and given the plan id along with
                        // the rows.
                        adapter = new CustomListViewShoppingListNewAdapter(mainActivity, items, idPlanoAlimentar);
                        listViewShopping.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    // Missing or malformed keys only hide the dialog; unlike a network failure, no
                    // alert is shown.
                    customProgres.hideProgress();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Transport-level failures, such as no connection or an error status from the HTTP
                // client, end here with a generic alert.
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**V*******************************************************************************************
     * SHOW AN ALERTDIALOG WITH A INSERTED MESSAGE
     ********************************************************************************************/
    public void showAlertDialogMessage(String my_title, String my_message) {
        // Used by both request flows. It shows a single-button dialog whose button label comes
        // from a string resource and which has no click listener.
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, my_title, my_message).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
        customDialog.showDialog();
    }

    /**V*******************************************************************************************
     * ON TOKEN CHANGE METHOD
     ********************************************************************************************/
    @Override
    public void onTokenChange(Integer value) {
        // 1 means a new token was obtained, so the shopping list request is repeated; any other
        // value ends the session through logout.
        if(value.intValue() == 1){
            getShoppingListOfClientMealPlanMobileNewVersion();
        } else {
            mainActivity.logout();
        }
    }

}
