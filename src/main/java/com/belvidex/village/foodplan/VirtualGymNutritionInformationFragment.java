/*
 * Loads and lists the nutrient values of a food, a recipe or a food inside a recipe, for one meal
 * option. onCreateView reads the ids and the description from the arguments, shows the name at
 * once and calls getFoodMealInformationsElementMobile, which sends a GET with the member number,
 * the non-zero ids and the option id. A successful answer is parsed into nutritionInfoArrayList,
 * and setLayout rebuilds one row per entry from that list. A JSON status outside 200..299 starts a
 * token refresh; onTokenChange repeats the request when a token is generated, and otherwise logs
 * the member out.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The nutrition facts of a food, supplement or recipe of a meal option, opened from the food plan's
 * step 2. Arguments: "fk_idAlimentos" and/or "fk_idReceitas", "idOpcoesRefeicoes" and "descricao".
 * Each nutrient is shown per 100, per portion and for the quantity of the option.
 */
public class VirtualGymNutritionInformationFragment extends Fragment implements TokenObserver {

    /**
     * Set in onCreateView from getActivity and used for every dialog, string lookup and request.
     */
    MainActivity mainActivity;
    private SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private Subject mAccessTokenUtilities;
    /**
     * 1 while a token refresh started here is pending, so onTokenChange repeats the request.
     */
    private Integer requestToReload = null;

    /**
     * 0 means the id was not given; that id is then left out of the request.
     */
    private int fk_idAlimentos = 0;
    private int fk_idReceitas = 0;
    private int idOpcoesRefeicoes = 0;
    /**
     * Shown as the screen's heading before the request starts.
     */
    private String descricao = "";

    private TextView textViewName;
    private TextView textViewNoInfo;
    private LinearLayout linearLayoutNutritionInfo;

    /**
     * Replaced on each successful answer and read only by setLayout, so a repeated request does
     * not duplicate rows.
     */
    ArrayList<NutritionInfo> nutritionInfoArrayList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.nutrition_information, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(v);
        // Without arguments every id stays 0, and the request carries only numSocio and
        // idOpcoesRefeicoes as 0.
        if (getArguments() != null) {
            fk_idAlimentos = getArguments().getInt("fk_idAlimentos", 0);
            fk_idReceitas = getArguments().getInt("fk_idReceitas", 0);
            idOpcoesRefeicoes = getArguments().getInt("idOpcoesRefeicoes", 0);
            descricao = getArguments().getString("descricao", "");
        }
        textViewName.setText(descricao);
        // Runs after the views are bound and the heading is set, because the response handlers
        // write into those views.
        getFoodMealInformationsElementMobile();
        return v;
    }

    private void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        textViewName = v.findViewById(R.id.textViewName);
        textViewNoInfo = v.findViewById(R.id.textViewNoInfo);
        linearLayoutNutritionInfo = v.findViewById(R.id.linearLayoutNutritionInfo);
    }

    private void getFoodMealInformationsElementMobile() {
        // The progress stays up until a handler outcome hides it or the token generator takes it
        // over.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        // A food of a recipe sends both ids; a plain food or a recipe only its own.
        if (fk_idAlimentos != 0)
            params.put("fk_idAlimentos", fk_idAlimentos);
        if (fk_idReceitas != 0)
            params.put("fk_idReceitas", fk_idReceitas);
        // Sent even when it is 0, unlike the food and recipe ids.
        params.put("idOpcoesRefeicoes", idOpcoesRefeicoes);

        // Token read from prefs on each call, so a repeated request uses the token stored at that
        // moment.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get(ConstantsNew.GET_MEAL_MOBILE, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    // An undecodable body leaves response as "", and new JSONObject then throws
                    // into the JSONException catch.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // A status outside 200..299 means the token was refused: a new one is asked
                    // for and onTokenChange repeats the request.
                    if (jsonObject.has("status")) {
                        if (jsonObject.getInt("status") < 200 || jsonObject.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymNutritionInformationFragment.this);
                            // Set before generateAccessToken so that onTokenChange sees the
                            // pending request.
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            // The progress is not hidden here; it stays up while the token is
                            // generated.
                            return;
                        }
                    }

                    customProgres.hideProgress();
                    // The flag must be present and numeric; otherwise a JSONException shows the
                    // no-communication message.
                    if (jsonObject.getInt("successGetFoodMealInformationsElementMobile") == 1) {
                        // A missing list is treated as empty, so setLayout shows textViewNoInfo
                        // instead of rows.
                        JSONArray array = jsonObject.has("getFoodMealInformationsElementMobile") ? jsonObject.getJSONArray("getFoodMealInformationsElementMobile") : new JSONArray();
                        nutritionInfoArrayList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            // Only descricao is required; an entry without it aborts the whole
                            // list. Missing values become the text "null", shown later as "-", and
                            // a missing nivel counts as level 1.
                            nutritionInfoArrayList.add(new NutritionInfo(
                                    object.getString("descricao"),
                                    object.optString("abreviatura", ""),
                                    object.optString("valorPor100", "null"),
                                    object.optString("valorTotal", "null"),
                                    object.optString("valorPorcao", "null"),
                                    object.optString("tag", ""),
                                    object.optInt("nivel", 1),
                                    object.optString("unidade", "")));
                        }
                        setLayout();
                    } else {
                        if (jsonObject.has("title") && jsonObject.has("message"))
                            showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"));
                        else
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    customProgres.hideProgress();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * One row per nutrient; a nutrient of a higher level (for example "of which sugars" under
     * carbohydrates) is indented and not bold.
     */
    private void setLayout() {
        // Old rows are removed first, so a reload replaces the list instead of adding to it.
        linearLayoutNutritionInfo.removeAllViews();
        // The no-information text shows only for an empty list; with any rows it is hidden.
        textViewNoInfo.setVisibility(nutritionInfoArrayList.isEmpty() ? View.VISIBLE : View.GONE);
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        for (NutritionInfo info : nutritionInfoArrayList) {
            View row = inflater.inflate(R.layout.nutrition_information_row, linearLayoutNutritionInfo, false);
            TextView textViewDescricao = row.findViewById(R.id.textViewDescricao);
            // Level 1 is used when the level is null.
            int nivel = info.nivel == null ? 1 : info.nivel;
            // Example: "Energy" with unit "kcal" shows "Energy (kcal)"; an empty unit or the text
            // "null" leaves only the name.
            textViewDescricao.setText(info.unidade.equals("") || info.unidade.equals("null") ? info.descricao : info.descricao + " (" + info.unidade + ")");
            // 12 dp of indent per level above the first: level 1 gets 0, level 2 12 dp, level 3 24
            // dp; levels of 0 or below also get 0.
            textViewDescricao.setPadding(LayoutUtilities.dp2px(mainActivity, 12 * Math.max(0, nivel - 1)), 0, 0, 0);
            // Levels 1 and below are bold; deeper levels use the normal face.
            textViewDescricao.setTypeface(null, nivel <= 1 ? Typeface.BOLD : Typeface.NORMAL);
            ((TextView) row.findViewById(R.id.textViewValorPor100)).setText(formatValue(info.valorPor100));
            ((TextView) row.findViewById(R.id.textViewValorPorcao)).setText(formatValue(info.valorPorcao));
            ((TextView) row.findViewById(R.id.textViewValorTotal)).setText(formatValue(info.valorTotal));
            // Rows are added in the order the server sent them.
            linearLayoutNutritionInfo.addView(row);
        }
    }

    /**
     * Same rule as for stored text: null, "" and "null" are shown as "-"; any other value is shown
     * as sent.
     */
    private String formatValue(String value) {
        return (value == null || value.equals("") || value.equals("null")) ? "-" : value;
    }

    /**
     * A dialog with a single negative button labelled by settings_fragment_4 and no listener of
     * its own.
     */
    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(mainActivity, title, message)
                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    @Override
    public void onTokenChange(Integer isGenerated) {
        // 1 means a new token was generated; the request is repeated only if this screen started
        // the refresh. Any other value logs the member out.
        if (isGenerated == 1) {
            if (requestToReload != null && requestToReload == 1)
                getFoodMealInformationsElementMobile();
            // Reset whether or not the request ran, so later token changes from elsewhere do not
            // reload this screen.
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }
}
