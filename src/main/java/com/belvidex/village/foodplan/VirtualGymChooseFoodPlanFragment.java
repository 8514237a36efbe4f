/*
 * Loads a client's food plan history (active and expired plans) from the nutrition API and shows
 * each group as a horizontal card list, with a "see all" card once a group holds more than five
 * plans. onCreateView binds the views, then calls getHistoricalOfFoodPlanByClient. A successful
 * response fills the active and expired lists, gives each new plan id a cycling background
 * drawable, and calls setLayout, which builds one section per non-empty list through createView
 * and CustomHorizontalAdapter. If the response carries a status outside 200–299, the fragment
 * registers as a TokenObserver and asks for a new access token. onTokenChange then either repeats
 * the request or logs the user out.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as a TokenObserver so that AccessTokenUtilities can call it back after a token refresh
 * started by a rejected request.
 */
public class VirtualGymChooseFoodPlanFragment extends Fragment implements TokenObserver {

    /**
     * Set to the most recently created instance at the end of onCreateView, so other code can
     * reach the live fragment through this static field.
     */
    public static VirtualGymChooseFoodPlanFragment virtualGymChooseFoodPlanFragment;
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    SharedPreferences prefs;
    LinearLayout linearLayoutMainContent;
    RelativeLayout relativeLayoutNoGoal;
    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;
    /**
     * Each list is filled only while it is still null, so a later successful load keeps the plans
     * already held and just rebuilds the layout from them.
     */
    public ArrayList<FoodPlanInfo> active, expired;
    Button buttonSendNotification;
    /**
     * Holds 1 while a token refresh is pending for the history request, and null otherwise.
     * onTokenChange reads it to decide whether to repeat the request.
     */
    private Integer requestToReload = null;
    /**
     * Last background index handed out, cycling 1 to 9. It starts at 0 for every new fragment
     * instance, so the first new plan id gets index 1.
     */
    int lastImg = 0;
    /**
     * Keeps the token subject the fragment registered with; it is assigned only when a response
     * status forces a refresh.
     */
    private Subject mAccessTokenUtilities;

    /**
     * Needs mainActivity to be set first, because it reads the shared preferences through it;
     * onCreateView keeps that order.
     */
    public void importarAssets(View rootView) {

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        linearLayoutMainContent = rootView.findViewById(R.id.linearLayoutMainContent);
        relativeLayoutNoGoal = rootView.findViewById(R.id.relativeLayoutNoGoal);
        buttonSendNotification = rootView.findViewById(R.id.buttonSendNotification);
        // Parses the server's date-time strings; simpleDateFormatDisplay then re-formats them as
        // date only for the cards.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd");

        buttonSendNotification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String nick = "";
                String nickfun = "";
                // Picks the manager stored under key 2 if there is one, else the one under key 0.
                // With neither, the nickname and number stay empty strings.
                if (LoginUtilities.allManagers.containsKey(2)) {
                    LoginUtilities.Manager t = LoginUtilities.allManagers.get(2);
                    nick = t.nickname;
                    nickfun = String.valueOf(t.fk_numFuncionario);
                } else if (LoginUtilities.allManagers.containsKey(0)) {
                    LoginUtilities.Manager t = LoginUtilities.allManagers.get(0);
                    nick = t.nickname;
                    nickfun = String.valueOf(t.fk_numFuncionario);
                }

                Fragment nextFrag = new VirtualGymSendNewNotificationFragment();
                Bundle bundle = new Bundle();
                bundle.putString("clientManager", nick);
                bundle.putString("clientManagerNum", nickfun);
                // With changeDest false, the next screen receives the manager chosen above as the
                // message recipient.
                bundle.putBoolean("changeDest", false);

                nextFrag.setArguments(bundle);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, nextFrag);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.choose_trainning_plan, container, false);
        mainActivity = (MainActivity) getActivity();
        importarAssets(rootView);
        // Runs right after importarAssets, because the request needs prefs and customProgres,
        // which importarAssets sets.
        getHistoricalOfFoodPlanByClient(true);

        virtualGymChooseFoodPlanFragment = this;

        return rootView;

    }

    /**
     * When showProgressBar is true, a progress dialog is shown. Every response path hides the
     * progress dialog before parsing or showing an error dialog.
     */
    public void getHistoricalOfFoodPlanByClient(final Boolean showProgressBar) {

        if (showProgressBar) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }
        RequestParams params = new RequestParams();
        // Precondition: prefs must hold a numeric numSocio; an absent or empty value makes
        // Integer.parseInt throw before any request is sent.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        // Asks the server for at most five plans; createView still supports longer lists by
        // trimming them to five plus a placeholder.
        params.put("limit", 5);
        // The token is copied into RestClient just before the call, so a token saved by an earlier
        // refresh is used here.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getHistoricalOfFoodPlanByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                customProgres.hideProgress();
                String jsonResp = "";
                try {
                    jsonResp = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // First pass only looks for an HTTP-like status field inside the body. A JSON
                // error here is swallowed, and the second parse below fails the same way and shows
                // the generic error dialog.
                try {
                    JSONObject jsonObject = new JSONObject(jsonResp);
                    if (jsonObject.has("status")) {
                        int status = jsonObject.getInt("status");
                        // For any status outside 200–299, such as 401, the fragment registers as
                        // an observer, marks the reload, starts a token refresh and returns.
                        // onTokenChange then repeats this request.
                        if (status < 200 || status > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymChooseFoodPlanFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(jsonResp);
                    // The success flag must equal 1; any other value falls to the warning dialog,
                    // which uses the server's title and message when both are present.
                    if (Integer.valueOf(jsonObject.getInt("successGetHistoricalOfFoodPlanByClient")) == 1) {
                        if (active == null) {
                            active = new ArrayList<>();
                            JSONArray jsonArr = jsonObject.getJSONArray("active");
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject obj = jsonArr.getJSONObject(i);
                                active.add(new FoodPlanInfo(obj.getInt("idPlanoAlimentar"), obj.getString("descricao"), obj.getString("dataInicio"), obj.getString("dataFim"), obj.getString("nickname"), obj.getString("observacoes"), obj.getInt("atual"), obj.getInt("lido")));
                                // A plan id already in the static FoodPlanInfo.img map keeps its
                                // drawable, so each plan shows the same image on later loads and
                                // in other screens. Only unseen ids advance lastImg: with lastImg
                                // at 9, the next new id wraps it to 1.
                                try {//para verificar a variavel lastImg ---sempre inicia igual a 0---
                                    if (!FoodPlanInfo.img.containsKey(obj.getInt("idPlanoAlimentar"))) {
                                        lastImg = lastImg + 1;
                                        if (lastImg > 9) {
                                            lastImg = 1;
                                        }
                                        // getIdentifier looks up a drawable named "pa_" plus the
                                        // index; any exception in this lookup is ignored, and the
                                        // plan is still added to the list without an image entry.
                                        int res = mainActivity.getResources().getIdentifier("pa_" + lastImg, "drawable", mainActivity.getPackageName());
                                        FoodPlanInfo.img.put(obj.getInt("idPlanoAlimentar"), res);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        if (expired == null) {
                            expired = new ArrayList<>();
                            JSONArray jsonArr = jsonObject.getJSONArray("expired");
                            for (int i = 0; i < jsonArr.length(); i++) {
                                JSONObject obj = jsonArr.getJSONObject(i);
                                expired.add(new FoodPlanInfo(obj.getInt("idPlanoAlimentar"), obj.getString("descricao"), obj.getString("dataInicio"), obj.getString("dataFim"), obj.getString("nickname"), obj.getString("observacoes"), obj.getInt("atual"), obj.getInt("lido")));
                                // The same image assignment as for active plans, sharing lastImg,
                                // so expired plans continue the cycle where the active ones
                                // stopped.
                                try {//para verificar a variavel lastImg ---sempre inicia igual a 0---
                                    if (!FoodPlanInfo.img.containsKey(obj.getInt("idPlanoAlimentar"))) {
                                        lastImg = lastImg + 1;
                                        if (lastImg > 9) {
                                            lastImg = 1;
                                        }
                                        int res = mainActivity.getResources().getIdentifier("pa_" + lastImg, "drawable", mainActivity.getPackageName());
                                        FoodPlanInfo.img.put(obj.getInt("idPlanoAlimentar"), res);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                        // Called only after both lists exist, because setLayout reads the size of
                        // each.
                        setLayout();
                    } else {
                        if (jsonObject.has("title") && jsonObject.has("message")) {
                            LayoutUtilities.CustomDialog dialogWarn = new LayoutUtilities.CustomDialog(mainActivity,
                                    jsonObject.getString("title"),
                                    jsonObject.getString("message"));
                            dialogWarn.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            LayoutUtilities.CustomDialog dialogWarn = new LayoutUtilities.CustomDialog(mainActivity,
                                    mainActivity.getSafeString(R.string.trainning_history_2),
                                    mainActivity.getSafeString(R.string.trainning_history_3));
                            dialogWarn.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    LayoutUtilities.CustomDialog dialogWarn = new LayoutUtilities.CustomDialog(mainActivity,
                            mainActivity.getSafeString(R.string.trainning_history_2),
                            mainActivity.getSafeString(R.string.trainning_history_3));
                    dialogWarn.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                customProgres.hideProgress();
                LayoutUtilities.CustomDialog dialogWarn = new LayoutUtilities.CustomDialog(mainActivity,
                        mainActivity.getSafeString(R.string.no_comunication),
                        mainActivity.getSafeString(R.string.no_comunication_message));
                dialogWarn.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });
    }

    /**
     * Rebuilds the content each time: removing all views first keeps sections from piling up when
     * the history is loaded again. Type 1 marks the active section, 2 the expired one.
     */
    private void setLayout() {
        linearLayoutMainContent.removeAllViews();

        if (active.size() > 0) {
            createView(mainActivity.getSafeString(R.string.active_plans), active, 1);
        }
        if (expired.size() > 0) {
            createView(mainActivity.getSafeString(R.string.de_active_plans), expired, 2);
        }
        // The empty-state layout shows only when both lists are empty and is hidden otherwise.
        relativeLayoutNoGoal.setVisibility(active.size() == 0 && expired.size() == 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds one titled section with its own horizontal RecyclerView and appends it to
     * linearLayoutMainContent, so sections appear in call order.
     */
    private void createView(String name, final ArrayList<FoodPlanInfo> data, final int type) {
        View viewCategory = LayoutInflater.from(mainActivity).inflate(R.layout.choose_trainning_plan_row, null);

        TextView textViewTypeName = viewCategory.findViewById(R.id.textViewTypeName);
        textViewTypeName.setText(name);

        TextView textViewSeeAll = viewCategory.findViewById(R.id.textViewSeeAll);
        // The "see all" link shows only for lists of six or more, the same case in which the
        // placeholder card is added below.
        textViewSeeAll.setVisibility(data.size() >= 6 ? View.VISIBLE : View.GONE);
        textViewSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VirtualGymSeeAllFoodPlanFragment nextFrag = new VirtualGymSeeAllFoodPlanFragment();
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.hist_food_plan_label), false, nextFrag);
            }
        });

        RecyclerView horizontalList = viewCategory.findViewById(R.id.listViewFilterCategories);
        List<FoodPlanInfo> auxData = new ArrayList<>();
        // at most five plans, plus a "see all" placeholder when there are more
        int min = data.size() > 5 ? 6 : data.size();
        for (int i = 0; i < min; i++) {
            if (i == 5) {
                auxData.add(new FoodPlanInfo());
            } else {
                auxData.add(data.get(i));
            }
        }

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        // The type passed here decides active or expired styling for every card in this section.
        CustomHorizontalAdapter gridHorizontalAdapter = new CustomHorizontalAdapter(linearLayoutManager, auxData, type);
        horizontalList.setAdapter(gridHorizontalAdapter);
        horizontalList.setLayoutManager(linearLayoutManager);
        linearLayoutMainContent.addView(viewCategory);
    }

    @Override
    public void onTokenChange(Integer newValue) {
        if (newValue == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1) {
                    getHistoricalOfFoodPlanByClient(true);
                }
            }
            requestToReload = null;
        } else {
            if (mainActivity != null) {
                mainActivity.logout();
            }
        }
    }

    /**
     * Caches the views of one choose_food_plan_block card so binding does not repeat findViewById
     * on recycled rows.
     */
    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        CardView cardViewMain;
        RelativeLayout relativeLayoutMainContent, relativeLayoutSecondContent, relativeLayoutThirdContent, relativeLayoutFourthContent, relativeLayoutNewPlan;
        ImageView imageViewBackground, imageViewBackgroundExpired, imageViewPlay, imageViewBackgroundBlack;
        TextView textViewObjective, textViewDatesIni, textViewDatesFin, textViewProf;

        public ViewHolderFilters(View v) {
            super(v);
            vi = v;
            cardViewMain = vi.findViewById(R.id.cardViewMain);
            relativeLayoutMainContent = vi.findViewById(R.id.relativeLayoutMainContent);
            relativeLayoutSecondContent = vi.findViewById(R.id.relativeLayoutSecondContent);
            relativeLayoutThirdContent = vi.findViewById(R.id.relativeLayoutThirdContent);
            relativeLayoutFourthContent = vi.findViewById(R.id.relativeLayoutFourthContent);
            relativeLayoutNewPlan = vi.findViewById(R.id.relativeLayoutNewPlan);
            imageViewBackground = vi.findViewById(R.id.imageViewBackground);
            imageViewBackgroundExpired = vi.findViewById(R.id.imageViewBackgroundExpired);
            imageViewPlay = vi.findViewById(R.id.imageViewPlay);
            imageViewBackgroundBlack = vi.findViewById(R.id.imageViewBackgroundBlack);
            textViewObjective = vi.findViewById(R.id.textViewObjective);
            textViewDatesIni = vi.findViewById(R.id.textViewDatesIni);
            textViewDatesFin = vi.findViewById(R.id.textViewDatesFin);
            textViewProf = vi.findViewById(R.id.textViewProf);
        }
    }

    /**
     * Shows a section's already trimmed list; a type of 1 styles cards as active, and any other
     * value styles them as expired.
     */
    class CustomHorizontalAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        LinearLayoutManager linearLayoutManager;
        List<FoodPlanInfo> items;
        int type;

        public CustomHorizontalAdapter(LinearLayoutManager linearLayout, List<FoodPlanInfo> itemsAux, int typeAux) {
            linearLayoutManager = linearLayout;
            items = itemsAux;
            type = typeAux;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater
                    .from(mainActivity)
                    .inflate(R.layout.choose_food_plan_block, viewGroup, false);
            return new ViewHolderFilters(v);
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters viewHolder, int i) {
            final FoodPlanInfo item = items.get(i);

            View view;
            // Margins go on the placeholder's own container or on the plan card, whichever this
            // row displays.
            if (item.idPlanoAlimentar == null) {
                view = viewHolder.relativeLayoutSecondContent;
            } else {
                view = viewHolder.cardViewMain;
            }
            // Outer items get 10dp on the screen-edge side and 5dp between cards. A single-item
            // list matches i == 0 first, so it gets 10dp left and 5dp right.
            if (i == 0) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.setMargins(LayoutUtilities.dp2px(mainActivity, 10), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                view.setLayoutParams(lp);
            } else if (i + 1 == getItemCount()) {//ultimo
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 10), 0);
                view.setLayoutParams(lp);
            } else {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
                lp.setMargins(LayoutUtilities.dp2px(mainActivity, 5), 0, LayoutUtilities.dp2px(mainActivity, 5), 0);
                view.setLayoutParams(lp);
            }

            // Every section is hidden first because holders are recycled; without this reset, a
            // view made visible for one item would stay visible when the holder is reused for
            // another.
            viewHolder.relativeLayoutFourthContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutThirdContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutSecondContent.setVisibility(View.GONE);
            viewHolder.relativeLayoutMainContent.setVisibility(View.GONE);
            // The play icon shows for any plan whose atual value is not 0.
            viewHolder.imageViewPlay.setVisibility(item.atual == 0 ? View.GONE : View.VISIBLE);
            viewHolder.relativeLayoutNewPlan.setVisibility(View.GONE);

            if (item.idPlanoAlimentar == null) {
                viewHolder.relativeLayoutSecondContent.setVisibility(View.VISIBLE);
                viewHolder.relativeLayoutSecondContent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        VirtualGymSeeAllFoodPlanFragment nextFrag = new VirtualGymSeeAllFoodPlanFragment();
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.hist_food_plan_label), false, nextFrag);
                    }
                });
            } else {
                viewHolder.relativeLayoutMainContent.setVisibility(View.VISIBLE);
                // Plans with no entry in the shared image map fall back to the generic food plan
                // image.
                if (FoodPlanInfo.img.containsKey(item.idPlanoAlimentar)) {
                    viewHolder.imageViewBackground.setImageResource(FoodPlanInfo.img.get(item.idPlanoAlimentar));
                } else {
                    viewHolder.imageViewBackground.setImageResource(R.drawable.foodplanimage);
                }
                if (type == 1) {
                    viewHolder.imageViewBackgroundExpired.setVisibility(View.GONE);
                    viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                    viewHolder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_2);
                } else {
                    viewHolder.imageViewBackgroundExpired.setVisibility(View.VISIBLE);
                    viewHolder.imageViewBackground.setVisibility(View.VISIBLE);
                    viewHolder.relativeLayoutNewPlan.setVisibility(View.GONE);
                    viewHolder.imageViewBackgroundBlack.setImageResource(R.drawable.overlay_exercise_img_4);
                }
                try {
                    // A server value with a time part is shown as its date part only; a string
                    // that does not match the database pattern is shown unchanged.
                    viewHolder.textViewDatesIni.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataInicio)));
                } catch (ParseException e) {
                    viewHolder.textViewDatesIni.setText(item.dataInicio);
                }
                try {
                    viewHolder.textViewDatesFin.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataFim)));
                } catch (ParseException e) {
                    viewHolder.textViewDatesFin.setText(item.dataFim);
                }

                viewHolder.textViewObjective.setText(item.descricao);
                viewHolder.textViewProf.setText(item.nickname);
            }

            // Tapping the row opens the plan detail screen, passing the plan id and the whole
            // FoodPlanInfo as a Serializable argument.
            viewHolder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment nextFrag;
                    nextFrag = new VirtualGymSeeFoodPlanFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("idPlanoAlimentar", item.idPlanoAlimentar);
                    bundle.putSerializable("foodPlanInfo", item);
                    nextFrag.setArguments(bundle);
                    mainActivity.changeFragment("", false, nextFrag);
                }
            });

            // Runs last, so the unread badge set here overrides the GONE set earlier for expired
            // cards: any plan whose lido value is not 1 shows the badge.
            if (item.lido == 1) {
                viewHolder.relativeLayoutNewPlan.setVisibility(View.GONE);
            } else {
                viewHolder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
