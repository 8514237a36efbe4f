/*
 * Loads one client's food plan history from a REST endpoint and lists it in a RecyclerView, with
 * active plans first and expired plans after them. onCreateView inflates the layout,
 * importarAssets binds the views and creates the preferences and date formats, and then
 * getHistoricalOfFoodPlanByClient sends the request. A successful response fills
 * trainingPlanInfoList once, and setLayout attaches a CustomAdapter that draws each row and adds a
 * section header above the first active and first expired row. If the response body carries a
 * status outside 200–299, the fragment registers as a token observer, sets requestToReload and
 * asks for a new access token. onTokenChange then re-sends the request or logs the user out.
 */
package com.belvidex.village.foodplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TokenObserver so AccessTokenUtilities can call onTokenChange after a token refresh
 * started from the response handler.
 */
public class VirtualGymSeeAllFoodPlanFragment extends Fragment implements TokenObserver {

    private LayoutUtilities.CustomProgressDialog customProgres;
    private SharedPreferences prefs;
    /**
     * Filled only on the first successful response, active plans followed by expired ones; the
     * null check means a later reload reuses the existing list instead of rebuilding it.
     */
    ArrayList<FoodPlanInfo> trainingPlanInfoList;
    /**
     * The database format parses stored values that include a time of day, and the display format
     * prints only the year, month and day part of the parsed value.
     */
    SimpleDateFormat simpleDateFormatDataBase, simpleDateFormatDisplay;
    /**
     * Set to 1 just before a token refresh is requested; onTokenChange re-sends the request only
     * while it holds 1 and then clears it, so each refresh triggers at most one reload.
     */
    private Integer requestToReload = null;

    //UI
    View viewShadow;
    RelativeLayout relativeLayoutOptions;
    RecyclerView recyclerView;
    MainActivity mainActivity;
    ImageView imageViewDelete;
    ImageView imageViewAdd;
    TextView textViewCancelDelete;
    TextView textViewSelectAll;
    LinearLayout linearLayoutApply;
    Button buttonApply;

    /**
     * Looks up every child view of one see_all_food_plan_item row once, so binding a recycled row
     * does not repeat the findViewById calls.
     */
    class ViewHolder extends RecyclerView.ViewHolder {

        View itemRoot;

        RelativeLayout relativeLayoutMain;
        RelativeLayout relativeLayoutNewPlan;
        RelativeLayout relativeLayoutFourthContent;
        RelativeLayout relativeLayoutSecondContent;
        View viewVerticalLabel;
        TextView textViewPlanNumber;
        View viewVerticalSeparator;
        TextView textViewPlanObjective;
        TextView textViewDatesIni;
        TextView textViewDatesFin;
        TextView textViewProfs;
        CheckBox checkBoxDelete;
        ImageView imageViewPlay;
        ImageView imageViewShowPlan;
        TextView textViewShowPlan;
        ImageView imageViewShowPlan2;
        TextView textViewShowPlan2;
        ImageView imageViewDelete;
        TextView textViewDelete;
        ImageView imageViewEdit;
        TextView textViewEdit;
        ImageView imageViewClone;
        TextView textViewClone;

        TextView textViewExtraLabel;

        private TrainingPlanInfo item;

        public ViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;

            relativeLayoutMain = itemRoot.findViewById(R.id.relativeLayoutMain);
            relativeLayoutNewPlan = itemRoot.findViewById(R.id.relativeLayoutNewPlan);
            relativeLayoutFourthContent = itemRoot.findViewById(R.id.relativeLayoutFourthContent);
            relativeLayoutSecondContent = itemRoot.findViewById(R.id.relativeLayoutSecondContent);
            viewVerticalLabel = itemRoot.findViewById(R.id.viewVerticalLabel);
            textViewPlanNumber = itemRoot.findViewById(R.id.textViewPlanNumber);
            viewVerticalSeparator = itemRoot.findViewById(R.id.viewVerticalSeparator);
            textViewPlanObjective = itemRoot.findViewById(R.id.textViewPlanObjective);
            textViewDatesIni = itemRoot.findViewById(R.id.textViewDatesIni);
            textViewDatesFin = itemRoot.findViewById(R.id.textViewDatesFin);
            textViewProfs = itemRoot.findViewById(R.id.textViewProfs);
            checkBoxDelete = itemRoot.findViewById(R.id.checkBoxDelete);
            imageViewPlay = itemRoot.findViewById(R.id.imageViewPlay);
            imageViewShowPlan = itemRoot.findViewById(R.id.imageViewShowPlan);
            textViewShowPlan = itemRoot.findViewById(R.id.textViewShowPlan);
            imageViewShowPlan2 = itemRoot.findViewById(R.id.imageViewShowPlan2);
            textViewShowPlan2 = itemRoot.findViewById(R.id.textViewShowPlan2);
            imageViewDelete = itemRoot.findViewById(R.id.imageViewDelete);
            textViewDelete = itemRoot.findViewById(R.id.textViewDelete);
            imageViewEdit = itemRoot.findViewById(R.id.imageViewEdit);
            textViewEdit = itemRoot.findViewById(R.id.textViewEdit);
            imageViewClone = itemRoot.findViewById(R.id.imageViewClone);
            textViewClone = itemRoot.findViewById(R.id.textViewClone);

            textViewExtraLabel = itemRoot.findViewById(R.id.textViewExtraLabel);
        }
    }
    /**
     * Binds FoodPlanInfo entries to rows, numbering them in descending order and colouring them by
     * whether the plan has expired.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder>{

        LinearLayoutManager linearLayoutManager;
        ArrayList<FoodPlanInfo> items;
        /**
         * Adapter-wide flags recording whether the active and expired section headers have already
         * been placed; a new adapter from setLayout starts with both false.
         */
        boolean activeLabel = false;
        boolean deActiveLabel = false;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, ArrayList<FoodPlanInfo> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder( ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.see_all_food_plan_item, viewGroup,false);
            ViewHolder viewHolder = new ViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {

            final FoodPlanInfo item  = items.get(position);

            // The header goes on the first non-expired item bound, and the item is flagged so it
            // keeps the header when rebound. For the list [A1, A2, E1], A1 gets the active header.
            // A2 fails both tests and its header is hidden. E1 gets the expired header because
            // deActiveLabel is still false. Because the list puts active plans first, binding from
            // the top places each header on the first item of its group.
            if ((!activeLabel && !item.expired) || item.insertActiveLabel) {
                viewHolder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.active_plans));
                viewHolder.textViewExtraLabel.setVisibility(View.VISIBLE);
                activeLabel = true;
                item.insertActiveLabel = true;
            } else if ((!deActiveLabel && item.expired) || item.insertDeActiveLabel) {
                viewHolder.textViewExtraLabel.setVisibility(View.VISIBLE);
                viewHolder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.de_active_plans));
                deActiveLabel = true;
                item.insertDeActiveLabel = true;
            } else {
                // Hiding the label here is needed because a recycled row may still show a header
                // from a previous item.
                viewHolder.textViewExtraLabel.setVisibility(View.GONE);
            }

            // The number counts down from the list size, so with 3 items the positions 0, 1 and 2
            // show 3, 2 and 1.
            viewHolder.textViewPlanNumber.setText(String.valueOf(items.size()-position));
            viewHolder.relativeLayoutNewPlan.setVisibility(View.GONE);
            // The play icon is shown only for plans whose atual value is nonzero.
            viewHolder.imageViewPlay.setVisibility(item.atual != 0 ? View.VISIBLE : View.GONE);

            // If a date does not match the database pattern, the raw string from the server is
            // shown instead of a reformatted one.
            try {
                viewHolder.textViewDatesIni.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataInicio)));
            } catch (ParseException e) {
                viewHolder.textViewDatesIni.setText(item.dataInicio);
            }
            try {
                viewHolder.textViewDatesFin.setText(simpleDateFormatDisplay.format(simpleDateFormatDataBase.parse(item.dataFim)));
            } catch (ParseException e) {
                viewHolder.textViewDatesFin.setText(item.dataFim);
            }
            viewHolder.textViewPlanObjective.setText(item.descricao);
            viewHolder.textViewProfs.setText(item.nickname);

            // Both branches set the same set of views, so a recycled row never keeps the colours
            // of a plan with the other status. Active plans get a light background with dark text,
            // and expired plans get a dark background with white text.
            if (!item.expired) {
                viewHolder.viewVerticalLabel.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.green_status_plan, null));
                viewHolder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_trainning, null));
                viewHolder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_color_letter_trainning, null));
                viewHolder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(getResources(), R.color.black_color_letter_trainning, null));
                viewHolder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewProfs.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewClone.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewDelete.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewShowPlan2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
                viewHolder.textViewEdit.setTextColor(ResourcesCompat.getColor(getResources(), R.color.grey_color_letter_trainning, null));
            } else {
                viewHolder.viewVerticalLabel.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.grey_status_plan, null));
                viewHolder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(getResources(), R.color.black_color_training, null));
                viewHolder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewProfs.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewClone.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewDelete.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewShowPlan2.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
                viewHolder.textViewEdit.setTextColor(ResourcesCompat.getColor(getResources(), R.color.white_color_letter_trainning, null));
            }
        }
        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private Subject mAccessTokenUtilities;

    /**
     * Must run before getHistoricalOfFoodPlanByClient, because the request uses customProgres and
     * prefs created here.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // This preferences file supplies the numSocio and accessToken values that the request
        // reads later.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd");

        recyclerView = view.findViewById(R.id.recyclerView);
        imageViewDelete = view.findViewById(R.id.imageViewDelete);
        imageViewAdd = view.findViewById(R.id.imageViewAdd);
        textViewCancelDelete = view.findViewById(R.id.textViewCancelDelete);
        textViewSelectAll = view.findViewById(R.id.textViewSelectAll);
        linearLayoutApply = view.findViewById(R.id.linearLayoutApply);
        viewShadow = view.findViewById(R.id.viewShadow);
        buttonApply = view.findViewById(R.id.buttonApply);
        relativeLayoutOptions = view.findViewById(R.id.relativeLayoutOptions);
        // The options bar holding the delete, add and select controls starts hidden.
        relativeLayoutOptions.setVisibility(View.INVISIBLE);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The inflated layout must contain every id looked up in importarAssets.
        View view = inflater.inflate(R.layout.see_all_trainning_plan, container, false);
        // Assigned before importarAssets, which uses mainActivity to open the preferences.
        mainActivity = (MainActivity) getActivity();
        importarAssets(view);
        getHistoricalOfFoodPlanByClient();
        return view;
    }

    /**
     * Sends the history request and turns the JSON reply into the plan list, a token refresh, or
     * an error dialog. It is called from onCreateView and again from onTokenChange.
     */
    private void getHistoricalOfFoodPlanByClient() {

        // The progress dialog is hidden at the start of both onSuccess and onFailure, so it stays
        // up until the server answers.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        final RequestParams params = new RequestParams();
        // If numSocio is missing, the empty-string default makes Integer.parseInt throw
        // NumberFormatException before any request is sent.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("limit", 0);
        // The token is stored in RestClient's static field before the call, so this request uses
        // the most recent token saved in preferences.
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");

        RestClient.get("apiNutritionMonthlyPlan.php?method=getHistoricalOfFoodPlanByClient", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();
                String json = "";
                try {
                    json = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject response = new JSONObject(json);
                    if (response.has("status")) {
                        // non-2xx status: refresh the access token and retry once it changes
                        if ((response.getInt("status") < 200 || response.getInt("status") > 299)) {
                            // The observer is registered before the refresh starts, and
                            // requestToReload is set so onTokenChange knows to re-send this
                            // request. The return skips the data parsing below.
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymSeeAllFoodPlanFragment.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject response = new JSONObject(json);
                    // A missing success key throws JSONException, which is handled by the catch
                    // that shows the generic history error dialog.
                    int success = response.getInt("successGetHistoricalOfFoodPlanByClient");
                    if (success == 1) {
                        // After a token-refresh reload the list already exists, so only setLayout
                        // runs and the entries from the first load are shown again.
                        if (trainingPlanInfoList == null) {
                            trainingPlanInfoList = new ArrayList<>();

                            // Active plans are added before expired ones, and each entry's expired
                            // flag is set through the chained setExpired call. The adapter's
                            // header placement and colouring depend on both this order and the
                            // flag.
                            JSONArray activePlans = response.getJSONArray("active");
                            for (int i = 0 ; i < activePlans.length(); i++) {
                                JSONObject item = activePlans.getJSONObject(i);
                                trainingPlanInfoList.add(new FoodPlanInfo(item.getInt("idPlanoAlimentar")
                                                                        , item.getString("descricao")
                                                                        , item.getString("dataInicio")
                                                                        , item.getString("dataFim")
                                                                        , item.getString("nickname")
                                                                        , item.getString("observacoes")
                                                                        , item.getInt("atual")
                                                                        , item.getInt("lido")).setExpired(false));
                            }

                            JSONArray expiredPlans = response.getJSONArray("expired");
                            for (int i = 0 ; i < expiredPlans.length(); i++) {
                                JSONObject item = expiredPlans.getJSONObject(i);
                                trainingPlanInfoList.add(new FoodPlanInfo(item.getInt("idPlanoAlimentar")
                                        , item.getString("descricao")
                                        , item.getString("dataInicio")
                                        , item.getString("dataFim")
                                        , item.getString("nickname")
                                        , item.getString("observacoes")
                                        , item.getInt("atual")
                                        , item.getInt("lido")).setExpired(true));

                            }
                        }
                        setLayout();
                    } else {
                        if (response.has("title") && response.has("message")) {
                            new LayoutUtilities.CustomDialog(mainActivity, response.getString("title"), response.getString("message")).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        } else {
                            new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                customProgres.hideProgress();
                new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message)).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
            }
        });


    }

    /**
     * Each call creates a new adapter, so the header flags start again at false and are placed on
     * the first items bound.
     */
    private void setLayout() {
        LinearLayoutManager linearLayoutManager
                = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);

        CustomAdapter customAdapter
                = new CustomAdapter(linearLayoutManager, trainingPlanInfoList);
        recyclerView.setAdapter(customAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);
    }

    @Override
    public void onTokenChange(Integer i) {
        if (i == 1) {
            if (requestToReload != null && requestToReload == 1) {
                getHistoricalOfFoodPlanByClient();
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }
}
