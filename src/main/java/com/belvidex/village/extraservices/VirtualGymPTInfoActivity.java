/*
 * Shows a member's personal-training periods, payments and reservations, grouped by reservation
 * type and loaded by one REST call. onCreateView binds the views and starts getClientPaymentsData.
 * Its response handler rebuilds the period map and refills the payment and loose-reservation
 * singletons, then calls configChooseTypeButton and configLayout. selectedIndex picks the current
 * reservation type, and configLooseReservation and setAdapter read reservationTypesIds at that
 * index, so the type lists must be loaded before either runs. filter() narrows the adapter by the
 * current filter selections. A bad server status is retried through onTokenChange once a new token
 * has been generated.
 */
package com.belvidex.village.extraservices;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.LayoutRes.OnSwipeTouchListener;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a TokenObserver it is told about token refreshes in onTokenChange, and as a Filtrable it
 * exposes filter() to narrow the period list by the current filter selections.
 */
public class VirtualGymPTInfoActivity extends Fragment implements TokenObserver,Filtrable {

    private static final int MIN_YEAR = 2016;
    private static final int MAX_YEAR = 2030;
    /**
     * Raw filter definitions from the last successful response; being static, they outlive this
     * fragment and are shared by any other instance.
     */
    public static JSONArray filters;
    MainActivity mainActivity;
    private ListView listViewPeriods;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private SharedPreferences prefs;
    private String numSocio;
    private TextView textViewVagas;
    private TextView textViewState;
    private RelativeLayout linearLayoutLooseReservations;
    private RelativeLayout relativeLayoutNoGoal;
    private ImageView  imageViewLooseReservationArrow;
    private ImageView imageViewFilter;
    private ImageView imageViewFilterAtive;
    private ImageButton imageViewInfo;
    private CustomListPeriodsAdapter adapter;
    private LinearLayout linearLayoutMain,linearLayoutOptions;
    /**
     * Periods of the latest load keyed by idClientesPeriodosSessoes; payments look up their period
     * here to update counters and build date labels.
     */
    private HashMap<Integer,PtPeriod> periods;
    private TextView textViewTabTitle;
    /**
     * Parallel lists: index i of the descriptions matches index i of the ids, and selectedIndex
     * points into both.
     */
    private ArrayList<String> reservationTypesDescs;
    private ArrayList<Integer> reservationTypesIds;
    /**
     * Set to 1 when the server reports a non-2xx status; onTokenChange reloads only while it is
     * non-null.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;
    private TextView textViewNoGoals;
    private Button buttonSendNotification;
    /**
     * Index of the reservation type tab being shown; it is null until the first
     * configChooseTypeButton sets it to 0, and it is kept across reloads.
     */
    Integer selectedIndex = null;
    LayoutInflater inflater;
    /**
     * Assigned in onCreateView to the fragment being shown, giving static access to the current
     * instance.
     */
    public static VirtualGymPTInfoActivity virtualGymPTInfoActivity;
    private View rootView;
    private ArrayList<Filter> filterArrayList;
    /**
     * Indicator bars built one per reservation type, in the same order as reservationTypesDescs,
     * so changeSpinnerText can mark the bar at selectedIndex.
     */
    private ArrayList<ImageView> allImageViewTabs = new ArrayList<>();

    /**
     * Filters with ids 1 and 2 from the server definitions; filter() reads the first two items of
     * actives and the filterResult text of date.
     */
    Filter actives;
    Filter date;

    /**
     * Binds every view used later; it must run before getClientPaymentsData because the response
     * handler writes into these views.
     */
    private void importarAssets(View rootView){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        listViewPeriods = (ListView) rootView.findViewById(R.id.listViewPeriods);
        textViewVagas = (TextView) rootView.findViewById(R.id.textViewVagas);
        textViewState = (TextView) rootView.findViewById(R.id.textViewState);
        linearLayoutLooseReservations = (RelativeLayout) rootView.findViewById(R.id.linearLayoutLooseReservations);
        imageViewLooseReservationArrow = (ImageView) rootView.findViewById(R.id.imageViewLooseReservationArrow);
        imageViewInfo = (ImageButton) rootView.findViewById(R.id.imageViewInfo);
        textViewTabTitle = (TextView) rootView.findViewById(R.id.textViewTabTitle);
        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        linearLayoutOptions = (LinearLayout) rootView.findViewById(R.id.linearLayoutOptions);
        linearLayoutMain = (LinearLayout) rootView.findViewById(R.id.linearLayoutMain);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);

        imageViewInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dialog with only a confirm label and no further actions, explaining the loose
                // sessions count.
                LayoutUtilities.CustomDialog dialogConfirmation = new LayoutUtilities.CustomDialog(
                        mainActivity, mainActivity.getSafeString(R.string.info_label),
                        mainActivity.getSafeString(R.string.loose_sessions_explanation),
                        mainActivity.getSafeString(R.string.Compreendi_label), null, null, null);
                dialogConfirmation.showDialog();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pt_periods_info, container,
                false);
        mainActivity = (MainActivity) getActivity();
        setHasOptionsMenu(true);
        // Same preference file the access token is read from in getClientPaymentsData; an empty
        // member number is sent as is when none is stored.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        numSocio = prefs.getString("numSocio","");
        importarAssets(rootView);
        getClientPaymentsData();
        virtualGymPTInfoActivity = this;
        return rootView;
    }

    /**
     * Plain reload with no details screen to refresh afterwards; pull-down, the retry dialog and
     * token refresh all use it.
     */
    public void getClientPaymentsData(){
        getClientPaymentsData(null);
    }

    /**
     * When a details fragment is passed, its init() runs after a successful load, once the shared
     * lists have been refilled.
     */
    public void getClientPaymentsData(final VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        // A new map on each call, so periods from an earlier load never remain.
        periods = new HashMap<>();
        // Both singletons are removed and then fetched again before the request is sent, and the
        // handler fills the instances fetched here.
        ListPayments.removeSingletonInstance();
        ListPayments listPayments = ListPayments.getSingletonInstance();

        ListLooseReservations.removeSingletonInstance();
        ListLooseReservations listLooseReservations = ListLooseReservations.getSingletonInstance();

        RequestParams rp = new RequestParams();
        rp.put("fk_numSocio",numSocio);
        rp.put("newVersion", 1);
        SharedPreferences pref = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Falls back to the literal string accessToken when no token is stored.
        RestClient.currentToken = pref.getString("accessToken", "accessToken");
        RestClient.get("apiPTServices.php?method=getClientPaymentsDataMobile", rp, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Starts empty so that a failed decode leads to a JSONException below, which shows
                // the failure dialog.
                String responseString= "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    // This first parse only checks the server's own status field; a JSON error
                    // here is printed, and the second parse below decides the outcome.
                    JSONObject json = new JSONObject(responseString);
                    if (json.has("status")) {
                        // Any status outside 200 to 299, such as 401, is treated as a token
                        // problem. The fragment registers for token changes, marks a reload and
                        // asks for a new token, then returns without reading any data.
                        if (json.getInt("status") < 200 || json.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymPTInfoActivity.this);
                            requestToReload = 1;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, (LayoutUtilities.CustomProgressDialog) null);
                            return;
                        }
                    }
                } catch(JSONException e1){
                    e1.printStackTrace();
                };

                try {
                    JSONObject json = new JSONObject(responseString);
                    // Any value other than 1 shows the retry dialog; a missing key throws and
                    // reaches the same dialog through the catch.
                    Integer successGetClientPaymentsData = Integer.valueOf(json.getInt("successGetClientPaymentsData"));
                    if(successGetClientPaymentsData == 1){
                        if(json.has("filters")) {
                            filters = json.getJSONArray("filters");
                        }

                        // New lists on every load, so types the server no longer returns disappear
                        // from the tabs.
                        reservationTypesIds = new ArrayList<>();
                        reservationTypesDescs = new ArrayList<>();

                        JSONArray typeOfReservation = new JSONArray();
                        if(json.has("typeOfReservation")){
                            typeOfReservation = json.getJSONArray("typeOfReservation");
                        }

                        // Each type's id and description are added at the same position, which
                        // keeps both lists aligned.
                        for(int i = 0 ; i < typeOfReservation.length() ; i++){
                            JSONObject typeOfReservationJson = typeOfReservation.getJSONObject(i);
                            reservationTypesIds.add(typeOfReservationJson.getInt("idTipoPeriodoReserva"));
                            reservationTypesDescs.add(typeOfReservationJson.getString("descricao"));
                        }
                        // receive clients periods for pt sessions
                        JSONArray clientPeriods = new JSONArray();
                        if(json.has("clientPeriods")){
                            clientPeriods = json.getJSONArray("clientPeriods");
                        }

                        // Each period is stored under its id in the map and registered with
                        // listPayments before any payment is added. A repeated id replaces the map
                        // entry but is registered again.
                        for(int i = 0 ; i < clientPeriods.length() ; i++){

                            JSONObject clientPeriodJson = clientPeriods.getJSONObject(i);
                            Integer idClientesPeriodosSessoes = clientPeriodJson.getInt("idClientesPeriodosSessoes");

                            periods.put(idClientesPeriodosSessoes, new PtPeriod(idClientesPeriodosSessoes, clientPeriodJson.getString("dataInicial"), clientPeriodJson.getString("dataFinal"), clientPeriodJson.getInt("active"),
                                                clientPeriodJson.getInt("fk_idTipoPeriodoReserva"), clientPeriodJson.getInt("numTotalPagamentos")));
                            listPayments.addPeriod(clientPeriodJson.getInt("idClientesPeriodosSessoes"));
                        }
                        // receive clients payments for pt sessions
                        JSONArray clientPayments = new JSONArray();
                        if(json.has("clientPayments")){
                            clientPayments = json.getJSONArray("clientPayments");
                        }
                        for(int i = 0 ; i < clientPayments.length() ; i++){
                            String state;
                            String previousPeriod = null,actualPeriod = null;
                            JSONObject clientPaymentJson = clientPayments.getJSONObject(i);
                            Integer fk_idClientesPeriodosSessoes = clientPaymentJson.getInt("fk_idClientesPeriodosSessoes");
                            Integer idPagamentoSessoes = clientPaymentJson.getInt("idPagamentoSessoes");
                            Integer duracao = clientPaymentJson.getInt("duracao");
                            Integer numFuncionarioAtribuidorSessao = clientPaymentJson.getInt("numFuncionarioAtribuidorSessao");
                            String dataRegistoSessao = clientPaymentJson.getString("dataRegisto");
                            // Per-period counters: an inactive payment counts only in
                            // totalInactive, a reserved one (fk_idReservasSessoesPT above 0)
                            // counts in both totalReservations and totalSessions, and any other
                            // counts in totalSessions. Example: one inactive, one reserved and one
                            // free payment on the same period give totalInactive 1,
                            // totalReservations 1 and totalSessions 2.
                            if (clientPaymentJson.getInt("active") == 0) {
                                state = mainActivity.getSafeString(R.string.inativated);
                                PtPeriod ptPeriod = periods.get(fk_idClientesPeriodosSessoes);
                                ptPeriod.totalInactive++;
                            } else if (clientPaymentJson.getInt("fk_idReservasSessoesPT") > 0) {
                                state = mainActivity.getSafeString(R.string.reserved);
                                PtPeriod ptPeriod = periods.get(fk_idClientesPeriodosSessoes);
                                ptPeriod.totalReservations++;
                                ptPeriod.totalSessions++;
                            } else {
                                state = mainActivity.getSafeString(R.string.not_reserved);
                                PtPeriod ptPeriod = periods.get(fk_idClientesPeriodosSessoes);
                                ptPeriod.totalSessions++;
                            }
                            String dataDaSessao = clientPaymentJson.getString("dataSessao");
                            String dataInactivacao = clientPaymentJson.getString("dataInativacao");
                            String nickNameFuncionario = clientPaymentJson.getString("nicknameFuncSessao");
                            Integer numFuncionarioSessao;
                            // getString turns a JSON null into the text null, which is mapped to 0
                            // here.
                            if (clientPaymentJson.getString("numFuncionarioSessao").equals("null")) {
                                numFuncionarioSessao = 0;
                            } else {
                                numFuncionarioSessao = clientPaymentJson.getInt("numFuncionarioSessao");
                            }
                            // A non-zero periodoAnterior links the payment to an earlier period,
                            // so it is added twice. It goes once to that earlier period, tagged 1
                            // with the current period's range, and once to its own period, tagged
                            // 2 with the earlier period's range. Without a link it is added once,
                            // tagged 0.
                            if(clientPaymentJson.getInt("periodoAnterior")!=0){
                                // Dates arrive as yyyy-MM-dd and are shown as dd-MM-yyyy, so each
                                // range reads start / end in day-month-year order.
                                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd");
                                SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy");

                                try {
                                    // A ParseException leaves any label not yet assigned at null.
                                    // actualPeriod is set first, so a bad date in the earlier
                                    // period still keeps the formatted current range.
                                    actualPeriod = outputFormat.format(inputFormat.parse(periods.get(fk_idClientesPeriodosSessoes).dataInicial)) +
                                            " / " +
                                            outputFormat.format(inputFormat.parse(periods.get(fk_idClientesPeriodosSessoes).dataFinal));
                                    previousPeriod = outputFormat.format(inputFormat.parse(periods.get(clientPaymentJson.getInt("periodoAnterior")).dataInicial)) +
                                            " / " +
                                            outputFormat.format(inputFormat.parse(periods.get(clientPaymentJson.getInt("periodoAnterior")).dataFinal));
                                } catch (ParseException e1){

                                }
                                // unparsable dates are shown as received
                                if(actualPeriod == null){
                                    actualPeriod = periods.get(fk_idClientesPeriodosSessoes).dataInicial +
                                            " / " +
                                            periods.get(fk_idClientesPeriodosSessoes).dataFinal;
                                }
                                if(previousPeriod == null){
                                    previousPeriod = periods.get(clientPaymentJson.getInt("periodoAnterior")).dataInicial +
                                                     " - " +
                                                     periods.get(clientPaymentJson.getInt("periodoAnterior")).dataFinal;
                                }
                                listPayments.addPayment(clientPaymentJson.getInt("periodoAnterior"),new PtPayment(idPagamentoSessoes, clientPaymentJson.getInt("periodoAnterior"), duracao, numFuncionarioAtribuidorSessao, dataRegistoSessao, state, dataDaSessao, numFuncionarioSessao, nickNameFuncionario, dataInactivacao,1,null,actualPeriod));
                                listPayments.addPayment(fk_idClientesPeriodosSessoes,new PtPayment(idPagamentoSessoes, fk_idClientesPeriodosSessoes, duracao, numFuncionarioAtribuidorSessao, dataRegistoSessao, state, dataDaSessao, numFuncionarioSessao, nickNameFuncionario, dataInactivacao, 2,previousPeriod, null));
                            }else{
                                listPayments.addPayment(fk_idClientesPeriodosSessoes,new PtPayment(idPagamentoSessoes, fk_idClientesPeriodosSessoes, duracao, numFuncionarioAtribuidorSessao, dataRegistoSessao, state, dataDaSessao, numFuncionarioSessao, nickNameFuncionario, dataInactivacao,0,null,null));
                            }
                        }
                        // receive loose reservations for pt sessions
                        JSONArray looseReservations = new JSONArray();
                        if(json.has("looseReservations")){
                            looseReservations = json.getJSONArray("looseReservations");
                        }
                        // Loose reservations are built with the reserved state fixed and go into
                        // one flat list.
                        for(int i = 0 ; i < looseReservations.length() ; i++){
                            PtPayment ptPayment;
                            JSONObject looseReservationJson = looseReservations.getJSONObject(i);
                            ptPayment = new PtPayment(looseReservationJson.getInt("duracao"), looseReservationJson.getInt("fk_numFuncionarioAtribuidor"), looseReservationJson.getInt("fk_numFuncionario"), mainActivity.getSafeString(R.string.reserved), looseReservationJson.getString("nickname"), looseReservationJson.getString("dataSessao"));
                            listLooseReservations.addLooseReservation(ptPayment);
                        }

                        JSONArray otherReservation = new JSONArray();
                        if(json.has("otherReservation")){
                            otherReservation = json.getJSONArray("otherReservation");
                        }
                        for(int i = 0 ; i < otherReservation.length() ; i++){
                            PtPayment ptPayment;
                            JSONObject otherReservationJson = otherReservation.getJSONObject(i);
                            // Other reservations are grouped by idTipoPeriodoReserva, which
                            // configLooseReservation later reads back using the selected type id;
                            // a text null for fk_numFuncionario becomes 0.
                            ptPayment = new PtPayment(otherReservationJson.getString("descricaoOpcaoReserva"), otherReservationJson.getInt("fk_numFuncionarioAtribuidor"), otherReservationJson.getString("fk_numFuncionario").equals("null")? 0 : otherReservationJson.getInt("fk_numFuncionario"), mainActivity.getSafeString(R.string.reserved), otherReservationJson.getString("nickname"), otherReservationJson.getString("data_reserva"));
                            listLooseReservations.addOtherReservation(otherReservationJson.getInt("idTipoPeriodoReserva"), ptPayment);
                        }

                        // With no reservation types there is no tab to select, so the empty-state
                        // message replaces the main layout and configLayout never reads an empty
                        // list.
                        if(reservationTypesIds.isEmpty()){
                            linearLayoutMain.setVisibility(View.GONE);
                            relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                            textViewNoGoals.setText(R.string.no_sercices);
                            buttonSendNotification.setVisibility(View.GONE);
                        } else {
                            linearLayoutMain.setVisibility(View.VISIBLE);
                            relativeLayoutNoGoal.setVisibility(View.GONE);
                            configChooseTypeButton();
                            configLayout();
                        }
                        if(virtualGymPeriodDetailsActivity != null){
                            virtualGymPeriodDetailsActivity.init();
                        }
                    } else{
                        showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.request_not_completed));
                    }

                    // Runs after both the success and the failure branch. When none of these three
                    // keys is present, the empty-state layout is shown, even over a layout set up
                    // above.
                    if(!json.has("clientPayments") && !json.has("clientOtherPayments") && !json.has("looseReservations")) {
                        linearLayoutMain.setVisibility(View.GONE);
                        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                        textViewNoGoals.setText(R.string.no_sercices);
                        buttonSendNotification.setVisibility(View.GONE);

                    }

                } catch(JSONException e)
                {
                    showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.request_not_completed));
                }
                // Reached after success and after a JSON error; the early return for a bad status
                // skips it.
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A network or HTTP failure hides the progress indicator and offers a retry
                // through the same dialog.
                customProgres.hideProgress();
                showAlertDialogGetFailure(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.server_comunication_error_message));
            }

        });
    }

    /**
     * Builds the type selector, one bar per type plus swipe navigation, only when there are at
     * least two types. On the first call the tab title is set even when there is a single type.
     */
    public void  configChooseTypeButton()
    {
        if(selectedIndex == null){
            selectedIndex = 0;
            changeSpinnerText();
        }
        // The inflater parameter of onCreateView is not kept, so this field is filled lazily from
        // mainActivity.
        if(inflater == null){
            inflater = LayoutInflater.from(mainActivity);
        };
        if(reservationTypesDescs.size() > 1) {
            // Clearing both the container and the bar list keeps them the same length as the type
            // list on each reload.
            linearLayoutOptions.removeAllViews();
            allImageViewTabs.clear();
            int i = 0;
            for (final String personalTrainner : reservationTypesDescs) {
                // Copy of the loop counter for the click listener to capture, since i keeps
                // changing.
                final int finalIindex = i;
                View viewChild = inflater.inflate(R.layout.image_view_aux,null);
                ImageView imageView = (ImageView)viewChild.findViewById(R.id.imageView);
                if (i == selectedIndex) {
                    imageView.setImageResource(R.drawable.bar_selected);
                } else {
                    imageView.setImageResource(R.drawable.bar_unselected);
                }
                allImageViewTabs.add(imageView);
                viewChild.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedIndex = finalIindex;
                        changeSpinnerText();
                        configLayout();
                    }
                });
                linearLayoutOptions.addView(viewChild);
                i++;
            }

            // Swipes wrap around. With three types, swiping right from index 0 gives -1 and moves
            // to 2, and swiping left from 2 gives 3 and moves to 0.
            OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mainActivity){
                public void onSwipeRight() {
                    selectedIndex--;
                    if (selectedIndex < 0) {
                        selectedIndex = reservationTypesDescs.size() - 1;
                    }
                    changeSpinnerText();
                    configLayout();
                }

                public void onSwipeLeft() {
                    selectedIndex++;
                    if (selectedIndex > reservationTypesDescs.size() - 1) {
                        selectedIndex = 0;
                    }
                    changeSpinnerText();
                    configLayout();
                }

                // Pull-down reloads only while the list shows its first row, so a downward swipe
                // further down the list does not reload.
                public void onSwipeBottom(){
                    if(listViewPeriods.getFirstVisiblePosition() == 0){
                        getClientPaymentsData();
                    }
                }
            };
            // Set on both the root and the list so swipes are caught over the list as well as over
            // the rest of the screen.
            rootView.setOnTouchListener(onSwipeTouchListener);
            listViewPeriods.setOnTouchListener(onSwipeTouchListener);
        }

    }

    /**
     * Marks the bar at selectedIndex and shows that type's description as the title. On the first
     * load the bar list is still empty, so only the title changes here and the bars are marked as
     * they are built.
     */
    public void changeSpinnerText(){
        for(int i = 0 ; i<allImageViewTabs.size() ; i++){
            ImageView imageView = allImageViewTabs.get(i);
            if(i == selectedIndex) {
                imageView.setImageResource(R.drawable.bar_selected);
            } else {
                imageView.setImageResource(R.drawable.bar_unselected);
            }
        }
        textViewTabTitle.setText(reservationTypesDescs.get(selectedIndex));
    }

    /**
     * Converts density-independent pixels to pixels, rounding to the nearest: 3 dp at density 1.5
     * gives 4.5, plus 0.5 is 5.0, cast to 5.
     */
    protected int dp2px(int dp) {
        int px = (int) (dp * mainActivity.getResources().getDisplayMetrics().density + 0.5f);
        return px;
    }


    public void configLayout(){


        // Filters are built once per fragment instance, on the first call where the static
        // definitions exist. Later reloads and tab changes go straight to the reservation count
        // and the list.
        if(filterArrayList == null && filters != null){
            filterArrayList = new ArrayList<>();
            for (int i = 0 ; i<filters.length() ; i++) {

                try {
                    JSONObject filterObject = filters.getJSONObject(i);
                    JSONArray listOptionsArray = filterObject.getJSONArray("listOptions");

                    int filterId = filterObject.getInt("id");
                    // Only definitions with id 1 or 2 are used; each keeps its option items with
                    // their id, text and selected flag.
                    if (filterId == 1 || filterId == 2) {
                        ArrayList<FilterItem> filterItems = new ArrayList<>();
                        for(int j = 0 ; j<listOptionsArray.length() ; j++){
                            JSONObject listOptionsObject = listOptionsArray.getJSONObject(j);
                            filterItems.add(new FilterItem(listOptionsObject.getInt("id"),
                                    listOptionsObject.getString("desc"),
                                    listOptionsObject.getBoolean("selected")));
                        }

                        if(filterId == 1) {
                            Filter filter = new Filter(filterId,
                                    filterObject.getString("desc"),
                                    filterObject.getInt("type"),
                                    filterItems,
                                    filterObject.getInt("order"));
                            actives = filter;
                            filterArrayList.add(filter);
                        }else if(filterId == 2){
                            Filter filter = new Filter(filterId,
                                    filterObject.getString("desc"),
                                    filterObject.getInt("type"),
                                    filterItems,
                                    filterObject.getInt("order"));
                            date = filter;
                            filterArrayList.add(filter);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Sorted by Filter's own ordering before being wrapped for the filters screen.
            Collections.sort(filterArrayList);
            final FilterArrayList finallist = new FilterArrayList(filterArrayList);

            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        Fragment fragment = new VirtualGymFiltersFragment();

                        Bundle args = new Bundle();

                        // The list is stored in the arguments as a Serializable, so the filters
                        // fragment receives it through its Bundle.
                        args.putSerializable("filterArrayList", finallist);
                        fragment.setArguments(args);

                        // Any exception while opening the filters screen is swallowed, and the tap
                        // then has no effect.
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel),Boolean.valueOf(false),fragment);
                    } catch (Exception e)
                    {
                    }
                }
            });
        }
        configLooseReservation();
        setAdapter();
    }

    public void configLooseReservation(){

        // This is the id of the selected type, not its index. Type id 1 is shown as loose sessions
        // with the info button, and any other id as reserved sessions of that type.
        final int finalIndex = reservationTypesIds.get(selectedIndex);

            if (finalIndex == 1) {

                textViewState.setText(R.string.sessoes_soltas_label);
                imageViewInfo.setVisibility(View.VISIBLE);

                List<PtPayment> looseReservationsList = ListLooseReservations.getSingletonInstance().getLooseReservations();
                // The count shown is the list size. Only a non-empty list makes the row tappable,
                // and an empty one clears the listener so an earlier one does not linger.
                textViewVagas.setText(String.valueOf(looseReservationsList.size()));
                if(looseReservationsList.size() > 0) {
                    imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                    linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VirtualGymPeriodDetailsActivity virtualGymPeriodDetailsActivity = new VirtualGymPeriodDetailsActivity();
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), Boolean.valueOf(false), virtualGymPeriodDetailsActivity);
                        }
                    });
                } else{
                    linearLayoutLooseReservations.setOnClickListener(null);
                    imageViewLooseReservationArrow.setVisibility(View.INVISIBLE);
                }

            } else {

                textViewState.setText(R.string.sessoes_reservadas_label);
                imageViewInfo.setVisibility(View.INVISIBLE);

                // May be null when the server returned no reservations of this type, which then
                // counts as 0.
                List<PtPayment> otherLooseReservationsList = ListLooseReservations.getSingletonInstance().getOtherReservations(finalIndex);
                int totalOtherLooseReservation = 0;
                if(otherLooseReservationsList != null){
                    textViewVagas.setText(String.valueOf(otherLooseReservationsList.size()));
                    totalOtherLooseReservation = otherLooseReservationsList.size();
                }else{
                    textViewVagas.setText(String.valueOf(0));
                }
                if(totalOtherLooseReservation > 0) {
                    imageViewLooseReservationArrow.setVisibility(View.VISIBLE);
                    linearLayoutLooseReservations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Fragment fragment = new VirtualGymPeriodDetailsActivity();
                            Bundle args = new Bundle();
                            // The details screen receives the selected type id under
                            // fk_idTipoPeriodoReserva.
                            args.putInt("fk_idTipoPeriodoReserva",finalIndex);
                            fragment.setArguments(args);
                            mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), Boolean.valueOf(false), fragment);
                        }
                    });
                } else{
                    linearLayoutLooseReservations.setOnClickListener(null);
                    imageViewLooseReservationArrow.setVisibility(View.INVISIBLE);
                }

            }
    }

    public void setAdapter(){
        // Lists only periods of the selected type, in PtPeriod's natural order. Example: with type
        // ids 1 and 3 and tab index 1 selected, only periods whose fk_idTipoPeriodoReserva is 3
        // are listed.
        int fk_idTipoPeriodoReserva = reservationTypesIds.get(selectedIndex);

        ArrayList<PtPeriod> items = new ArrayList<PtPeriod>(periods.values());
        final ArrayList<PtPeriod> itemsFiltered = new ArrayList<>();
        for(PtPeriod p : items){
            if(p.fk_idTipoPeriodoReserva == fk_idTipoPeriodoReserva){
                itemsFiltered.add(p);
            }
        }

        Collections.sort(itemsFiltered);
        adapter = new CustomListPeriodsAdapter(mainActivity, itemsFiltered );
        listViewPeriods.setAdapter(adapter);
        // Only type 1 rows open a details screen, which is passed the period id and its raw start
        // and end dates; for other types the listener is cleared.
        if(fk_idTipoPeriodoReserva == 1) {
            listViewPeriods.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Fragment fragment = new VirtualGymPeriodDetailsActivity();
                    Bundle args = new Bundle();
                    args.putInt("idClientesPeriodosSessoes", itemsFiltered.get(position).idClientesPeriodosSessoes);
                    args.putString("dataInicial", itemsFiltered.get(position).dataInicial);
                    args.putString("dataFinal",itemsFiltered.get(position).dataFinal);
                    fragment.setArguments(args);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.period_details), Boolean.valueOf(false), fragment);
                }
            });
        } else {
            listViewPeriods.setOnItemClickListener(null);
        }

    }

    private void showAlertDialogGetFailure(String title, String message) {

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mainActivity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Not cancelable, so the user must answer. Yes starts a plain reload and no only closes
        // the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(mainActivity.getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                getClientPaymentsData();
            }
        });

        alertDialog.setNegativeButton(mainActivity.getSafeString(R.string.no), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog2 = alertDialog.create();
        // An exception from show() is swallowed and no dialog appears.
        try {
            alertDialog2.show();
        } catch (Exception e){
        }
    }

    @Override
    public void filter() {
        // Expects actives to hold at least two options, read as active and inactive; configLayout
        // must have built both filters before this runs.
        boolean checkActive = actives.filterItems.get(0).selected;
        boolean checkInactive = actives.filterItems.get(1).selected;
        // The indicator shows when either status box is ticked or a date is set.
        imageViewFilterAtive.setVisibility(checkActive || checkInactive || (date.filterResult!=null && !date.filterResult.equals(""))?View.VISIBLE:View.GONE);
        if(checkActive || checkInactive){

        } else{
            // Ticking neither box means no status filter, so both states are shown.
            checkActive = true;
            checkInactive = true;
        }

        if (date.filterResult == null || date.filterResult.equals("")) {
            adapter.filter(checkActive, checkInactive);
        }else {
            // format: dateFilter=1?yyyy-MM-dd##...
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            try {
                // Strips the prefix, keeps the text before the first ##, and passes month and
                // year. Calendar months count from 0, hence the +1, so March becomes 3. Any
                // failure, an unparsable date included, falls back to filtering by state only.
                String dataString = date.filterResult.replace("dateFilter=1?", "").split("##")[0];
                Calendar cal = Calendar.getInstance();
                cal.setTime(fmt.parse(dataString));
                adapter.filter(checkActive, checkInactive, cal.get(Calendar.MONTH) + 1,
                        (cal.get(Calendar.YEAR))
                );
            } catch (Exception e){
                adapter.filter(checkActive, checkInactive);
            }
        }
        // After filtering, the bottom menu fragment is told to change its layout background
        // through its static instance.
        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
    }

    @Override
    public void onTokenChange(Integer state) {
        // State 1 reloads only if a reload was pending from a bad status, then clears the pending
        // mark; any other state logs out.
        if(state == 1) {
            if(requestToReload != null){
                getClientPaymentsData();
            }
            requestToReload = null;
        } else{
            // Force log out
            mainActivity.logout();
        }
    }
}
