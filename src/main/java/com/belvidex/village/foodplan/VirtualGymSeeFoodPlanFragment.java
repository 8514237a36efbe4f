/*
 * Shows a food plan before it is started and lets the member start one of its plan types.
 * onCreateView reads idPlanoAlimentar and the serialized FoodPlanInfo from the arguments, fills
 * the header at once through setPlanInfo, then getMonthlyPlanMobile fetches the plan's types with
 * their meals and options. parsePlan builds planTypes; setTypes adds a tab per type and picks the
 * open type or the first one; changeType redraws the observations, meals and start button for the
 * selection, which it keeps in selectedType. The start button calls startPlan, which writes the
 * selection through mainActivity.setFoodPlan unless it is already open, then reloads the food plan
 * menu. A refused token starts a refresh, and onTokenChange repeats the request or logs the member
 * out.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
import com.belvidex.village.navigationdrawer.TitleAction;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A food plan's overview before it is started, opened from the food plan chooser with the
 * arguments "idPlanoAlimentar" and "foodPlanInfo". It shows the plan's data and, for each plan type
 * (for example training day and rest day), its meals and their options. The start button makes the
 * chosen type the open food plan and reloads the food plan menu, which then opens step 1 for it.
 */
public class VirtualGymSeeFoodPlanFragment extends Fragment implements TokenObserver, TitleAction {

    /**
     * Set in onCreateView from getActivity and used for every dialog, request, string lookup and
     * the final reload.
     */
    MainActivity mainActivity;
    private SharedPreferences prefs;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private Subject mAccessTokenUtilities;
    /**
     * 1 while a token refresh started here is pending, so onTokenChange repeats the request.
     */
    private Integer requestToReload = null;

    private SimpleDateFormat simpleDateFormatDataBase;
    private SimpleDateFormat simpleDateFormatDisplay;
    private SimpleDateFormat simpleDateFormatHourDataBase;
    private SimpleDateFormat simpleDateFormatHourDisplay;

    /**
     * Stays 0 without arguments; it is both the request parameter and the key for the plan image.
     */
    int idPlanoAlimentar = 0;
    /**
     * Can be null when the argument is missing; setPlanInfo and performTitleUpdate check for that.
     */
    FoodPlanInfo foodPlanInfo;

    private ImageView imageView;
    private TextView textViewPlanDescription, textViewDatesIni, textViewDatesFin, textViewProf, textViewDesc,
            textViewTypeObs, textViewNoMeals;
    private LinearLayout linearLayoutTypes, linearLayoutMeals, linearLayoutApply2;
    private Button buttonApply2;

    /**
     * Rebuilt by parsePlan on each successful answer; null until the first one.
     */
    private ArrayList<PlanType> planTypes;
    /**
     * Set by changeType; startPlan does nothing while it is null.
     */
    private PlanType selectedType;

    /**
     * One plan type (variant) of the food plan with its meals.
     */
    static class PlanType {
        int idTiposPlanoAlimentar;
        String descricao;
        String observacoes;
        /**
         * Filled by parsePlan in the server's order; changeType lists the meals in that order.
         */
        ArrayList<Meal> meals = new ArrayList<>();

        PlanType(int idTiposPlanoAlimentar, String descricao, String observacoes) {
            this.idTiposPlanoAlimentar = idTiposPlanoAlimentar;
            this.descricao = descricao;
            this.observacoes = observacoes;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.see_food_plan, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(rootView);
        if (getArguments() != null) {
            idPlanoAlimentar = getArguments().getInt("idPlanoAlimentar", 0);
            // getSerializable returns null when the key is absent.
            foodPlanInfo = (FoodPlanInfo) getArguments().getSerializable("foodPlanInfo");
        }
        // The header comes before the request so it is visible while the plan loads.
        setPlanInfo();
        getMonthlyPlanMobile();
        return rootView;
    }

    private void importarAssets(View v) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The plan dates come as "yyyy-MM-dd HH:mm:ss" and are shown as "yyyy-MM-dd", as in the
        // chooser; meal hours come as "HH:mm:ss".
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
        // Example: a meal hour "07:30:00" is shown as "07h30".
        simpleDateFormatHourDisplay = new SimpleDateFormat("HH'h'mm");

        imageView = v.findViewById(R.id.imageView);
        textViewPlanDescription = v.findViewById(R.id.textViewPlanDescription);
        textViewDatesIni = v.findViewById(R.id.textViewDatesIni);
        textViewDatesFin = v.findViewById(R.id.textViewDatesFin);
        textViewProf = v.findViewById(R.id.textViewProf);
        textViewDesc = v.findViewById(R.id.textViewDesc);
        textViewTypeObs = v.findViewById(R.id.textViewTypeObs);
        textViewNoMeals = v.findViewById(R.id.textViewNoMeals);
        linearLayoutTypes = v.findViewById(R.id.linearLayoutTypes);
        linearLayoutMeals = v.findViewById(R.id.linearLayoutMeals);
        linearLayoutApply2 = v.findViewById(R.id.linearLayoutApply2);
        buttonApply2 = v.findViewById(R.id.buttonApply2);

        // The listener is set once; whether a type is chosen is checked inside startPlan.
        buttonApply2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlan();
            }
        });
    }

    /**
     * The header comes from the chooser's FoodPlanInfo, so it shows before the plan is loaded.
     */
    private void setPlanInfo() {
        // FoodPlanInfo.img maps plan ids to drawable resources; a plan without an entry gets
        // foodplanimage.
        if (FoodPlanInfo.img.containsKey(idPlanoAlimentar))
            imageView.setImageResource(FoodPlanInfo.img.get(idPlanoAlimentar));
        else
            imageView.setImageResource(R.drawable.foodplanimage);

        // Without FoodPlanInfo only the image is set, and the texts keep their layout values.
        if (foodPlanInfo == null)
            return;
        textViewPlanDescription.setText(foodPlanInfo.descricao);
        textViewDatesIni.setText(formatDate(foodPlanInfo.dataInicio));
        textViewDatesFin.setText(formatDate(foodPlanInfo.dataFim));
        // The label and the nickname are joined with no separator added between them.
        textViewProf.setText(String.format("%s%s", mainActivity.getSafeString(R.string.label_nutricionista), foodPlanInfo.nickname));
        // The observations are hidden when null, the text "null", or only spaces and newlines, for
        // example " \n "; otherwise they may be rendered as HTML.
        if (foodPlanInfo.obs == null || foodPlanInfo.obs.equals("null") || foodPlanInfo.obs.replace(" ", "").replace("\n", "").equals("")) {
            textViewDesc.setVisibility(View.GONE);
        } else {
            textViewDesc.setVisibility(View.VISIBLE);
            LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewDesc, foodPlanInfo.obs);
        }
    }

    /**
     * A date that does not parse is shown as the server sent it.
     */
    private String formatDate(String date) {
        try {
            // Only the date part of the stored timestamp is kept; null or text in another format
            // throws and the raw value is returned.
            return simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(date));
        } catch (Exception e) {
            return date;
        }
    }

    private String formatHour(String hour) {
        try {
            // A value without seconds, such as "07:30", does not match "HH:mm:ss" and is shown as
            // sent.
            return simpleDateFormatHourDisplay.format(simpleDateFormatHourDataBase.parse(hour));
        } catch (Exception e) {
            return hour;
        }
    }

    /**
     * Asks for the plan with no plan type, so the answer holds every type of the plan.
     */
    private void getMonthlyPlanMobile() {
        // The progress stays up until a handler outcome hides it or the token generator takes it
        // over.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        // Only the plan id is sent, with no plan type.
        params.put("idPlanoAlimentar", idPlanoAlimentar);

        // Token read from prefs on each call, so a repeated request uses the token stored at that
        // moment.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        RestClient.get("apiNutritionMonthlyPlan.php?method=getMonthlyPlanMobileNewVersion", params, new AsyncHttpResponseHandler() {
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
                    JSONObject object = new JSONObject(response);

                    // A status outside 200..299 means the token was refused: a new one is asked
                    // for and onTokenChange repeats the request.
                    if (object.has("status")) {
                        if (object.getInt("status") < 200 || object.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSeeFoodPlanFragment.this);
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
                    // A missing flag, or a missing required key inside parsePlan, throws
                    // JSONException and shows the no-communication message.
                    if (object.getInt("successGetMonthlyPlanMobile") == 1) {
                        parsePlan(object);
                        // setTypes needs planTypes, so it runs only after parsePlan returns
                        // without throwing.
                        setTypes();
                    } else {
                        if (object.has("title") && object.has("message"))
                            showAlertDialogMessage(object.getString("title"), object.getString("message"));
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

    private void parsePlan(JSONObject object) throws JSONException {
        // A new list each time, so a repeated request replaces the types instead of adding to
        // them.
        planTypes = new ArrayList<>();
        // Missing lists count as empty at every level (types, meals and options), so a plan with
        // no types shows the no-meals text.
        JSONArray plan = object.has("getPlanMeal") ? object.getJSONArray("getPlanMeal") : new JSONArray();
        for (int i = 0; i < plan.length(); i++) {
            JSONObject planObject = plan.getJSONObject(i);
            // A type needs idTiposPlanoAlimentar and descricao; observacoes defaults to "".
            PlanType planType = new PlanType(planObject.getInt("idTiposPlanoAlimentar"), planObject.getString("descricao"), planObject.optString("observacoes", ""));

            JSONArray jsonArrMeal = planObject.has("refeicao") ? planObject.getJSONArray("refeicao") : new JSONArray();
            for (int j = 0; j < jsonArrMeal.length(); j++) {
                JSONObject jsonObjMeal = jsonArrMeal.getJSONObject(j);
                // A meal needs its id, name, start hour and end hour; a missing one aborts the
                // whole parse.
                Meal meal = new Meal(jsonObjMeal.getInt("fk_idRefeicoesPlanoAlimentarMensal"), jsonObjMeal.getString("nomeRefeicao"), jsonObjMeal.getString("horaInicio"), jsonObjMeal.getString("horaFim"));

                JSONArray jsonArrMealOptions = jsonObjMeal.has("opcoes") ? jsonObjMeal.getJSONArray("opcoes") : new JSONArray();
                for (int k = 0; k < jsonArrMealOptions.length(); k++) {
                    JSONObject jsonObjMealOptions = jsonArrMealOptions.getJSONObject(k);
                    // An option needs its id and name; opcaoPrincipal defaults to 0, observacoes
                    // and textoLivre default to "".
                    meal.mealOptions.add(new MealOption(jsonObjMealOptions.getInt("idOpcoesRefeicoes"), jsonObjMealOptions.getString("nomeOpcao"),
                            jsonObjMealOptions.optInt("opcaoPrincipal", 0), jsonObjMealOptions.optString("observacoes", ""), jsonObjMealOptions.optString("textoLivre", "")));
                }
                planType.meals.add(meal);
            }
            planTypes.add(planType);
        }
    }

    /**
     * One tab per plan type. The type that is open is chosen first; otherwise the first one.
     */
    private void setTypes() {
        // Old tabs are removed so a repeated load does not duplicate them.
        linearLayoutTypes.removeAllViews();
        PlanType toSelect = null;
        for (final PlanType planType : planTypes) {
            // The tab layout's root must be a TextView, because of this cast and the one in
            // changeType.
            TextView tab = (TextView) LayoutInflater.from(mainActivity).inflate(R.layout.see_food_plan_type, linearLayoutTypes, false);
            tab.setText(planType.descricao);
            // The tag holds the PlanType itself, so changeType finds the selected tab by identity.
            tab.setTag(planType);
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    changeType(planType);
                }
            });
            linearLayoutTypes.addView(tab);
            // If several types match the open plan, the last matching one is selected.
            if (isOpenType(planType))
                toSelect = planType;
        }
        // A plan with a single type needs no selector.
        linearLayoutTypes.setVisibility(planTypes.size() > 1 ? View.VISIBLE : View.GONE);

        // Falls back to the first type when none of them is the open one.
        if (toSelect == null && !planTypes.isEmpty())
            toSelect = planTypes.get(0);
        // With no types at all, nothing is selected: the no-meals text shows and the start button
        // is hidden.
        if (toSelect != null) {
            changeType(toSelect);
        } else {
            textViewNoMeals.setVisibility(View.VISIBLE);
            linearLayoutApply2.setVisibility(View.GONE);
        }
    }

    /**
     * True only when both stored ids are set and match; for example, with open plan 5 and type 2,
     * type 2 of plan 5 matches but type 2 of plan 6 does not.
     */
    private boolean isOpenType(PlanType planType) {
        return LoginUtilities.idTiposPlanoAlimentar != null && LoginUtilities.idTiposPlanoAlimentar == planType.idTiposPlanoAlimentar
                && LoginUtilities.fk_idPlanoAlimentar != null && LoginUtilities.fk_idPlanoAlimentar == idPlanoAlimentar;
    }

    private void changeType(PlanType planType) {
        selectedType = planType;
        for (int i = 0; i < linearLayoutTypes.getChildCount(); i++) {
            TextView tab = (TextView) linearLayoutTypes.getChildAt(i);
            // Tabs are compared by the PlanType they hold, not by their text, so two types with
            // the same name stay distinct.
            boolean selected = tab.getTag() == planType;
            tab.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
            // The selected tab is dark with white bold text; the others are light with dark normal
            // text.
            tab.setBackgroundColor(selected ? Color.parseColor("#3C3C3C") : Color.parseColor("#E6E6E6"));
            tab.setTextColor(selected ? Color.WHITE : Color.parseColor("#3C3C3C"));
        }

        // Unlike setPlanInfo, trim removes all surrounding whitespace, tabs included.
        if (planType.observacoes == null || planType.observacoes.equals("null") || planType.observacoes.trim().equals("")) {
            textViewTypeObs.setVisibility(View.GONE);
        } else {
            textViewTypeObs.setVisibility(View.VISIBLE);
            LayoutUtilities.setTextViewTextAndCheckIfHTML(textViewTypeObs, planType.observacoes);
        }

        // The meal list is rebuilt for each type change.
        linearLayoutMeals.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mainActivity);
        for (Meal meal : planType.meals) {
            View row = inflater.inflate(R.layout.see_food_plan_meal, linearLayoutMeals, false);
            ((TextView) row.findViewById(R.id.textViewMealName)).setText(meal.descricao);
            ((TextView) row.findViewById(R.id.textViewMealHours)).setText(formatHour(meal.horaInicio) + " - " + formatHour(meal.horaFim));
            // Options are joined one per line with a bullet, for example "• A" and "• B"; a meal
            // without options hides this text.
            StringBuilder options = new StringBuilder();
            for (MealOption mealOption : meal.mealOptions) {
                if (options.length() > 0)
                    options.append("\n");
                options.append("• ").append(mealOption.descricao);
            }
            TextView textViewMealOptions = row.findViewById(R.id.textViewMealOptions);
            textViewMealOptions.setText(options.toString());
            textViewMealOptions.setVisibility(options.length() > 0 ? View.VISIBLE : View.GONE);
            linearLayoutMeals.addView(row);
        }
        // The no-meals text shows only for a type with no meals.
        textViewNoMeals.setVisibility(planType.meals.isEmpty() ? View.VISIBLE : View.GONE);

        // The start button shows for any selected type, even one without meals.
        linearLayoutApply2.setVisibility(View.VISIBLE);
        // The button text tells whether this type is the food plan already open.
        buttonApply2.setText(isOpenType(planType) ? R.string.iniciar_plano_alimentar_2 : R.string.iniciar_plano_alimentar);
    }

    /**
     * The chosen type becomes the open food plan, with no session and no meal option yet, so the
     * food plan menu opens step 1 for it.
     */
    private void startPlan() {
        // Nothing happens before the plan is loaded or when it has no types.
        if (selectedType == null)
            return;
        // The type already open keeps its session and option, so the menu goes back to them.
        if (!isOpenType(selectedType))
            mainActivity.setFoodPlan(0, selectedType.idTiposPlanoAlimentar, 0, idPlanoAlimentar, "", "");
        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Alimentar, MenuTitles.title_Plano_Alimentar);
    }

    private void showAlertDialogMessage(String title, String message) {
        new LayoutUtilities.CustomDialog(mainActivity, title, message)
                .setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }

    /**
     * The chooser opens this screen with an empty title, so the plan's description is shown.
     */
    @Override
    public void performTitleUpdate(TextView actionBarTitle, View notificationBell) {
        // Without a description the title keeps its current text; the title icon and the
        // notification bell are removed either way.
        if (foodPlanInfo != null && foodPlanInfo.descricao != null)
            actionBarTitle.setText(foodPlanInfo.descricao);
        actionBarTitle.setCompoundDrawables(null, null, null, null);
        notificationBell.setVisibility(View.GONE);
    }

    /**
     * Tapping the title does nothing on this screen.
     */
    @Override
    public void performTitleAction() {
    }

    @Override
    public void onTokenChange(Integer isGenerated) {
        // 1 means a new token was generated; the plan is requested again only if this screen
        // started the refresh. Any other value logs the member out.
        if (isGenerated == 1) {
            if (requestToReload != null && requestToReload == 1)
                getMonthlyPlanMobile();
            // Reset whether or not the request ran, so later token changes from elsewhere do not
            // reload this screen.
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }
}
