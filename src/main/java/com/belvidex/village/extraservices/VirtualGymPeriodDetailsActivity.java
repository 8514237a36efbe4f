/*
 * Shows a list of personal-training payments or sessions, either as loose or reserved sessions or
 * as a dated period, and lets the user filter the list and book sessions. onCreateView reads the
 * arguments to pick the mode, importarAssets binds the views, and init fills the header and takes
 * the list from a singleton store before setUpAdapter builds the adapter. setUpAdapter also builds
 * a single filter from the static JSON held by VirtualGymPTInfoActivity, and filter() applies its
 * first three options to the adapter. insertReservationOfPt posts a booking and, on success, asks
 * VirtualGymPTInfoActivity to reload data for this fragment, which update() also does.
 */
package com.belvidex.village.extraservices;

import android.app.ProgressDialog;
import android.content.Context;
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
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymPeriodDetailsActivity extends Fragment implements Filtrable, Updatable {

    MainActivity mainActivity;
    private View rootView;

    /**
     * Chooses the mode: true for loose or reserved sessions, false for a dated period.
     * onCreateView sets it false only when arguments exist without the fk_idTipoPeriodoReserva
     * key.
     */
    Boolean sessoesSoltas = true;

    private ArrayList<PtPayment> payments;

    private TextView textViewPeriod, textViewPeriodEnd;

    private ListView listViewPayments;

    ImageView imageViewDateSeparator;

    /**
     * The filter with id 3, assigned in setUpAdapter only if the loaded filter JSON contains that
     * id; filter() reads its options.
     */
    Filter state;

    private CustomListPaymentsAdapter adapter;

    private ArrayList<Filter> filterArrayList;

    /**
     * Parses the period dates that arrive as arguments, so dataInicial and dataFinal are expected
     * as year-month-day text.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Display format for the period header; it shows the same date day-first.
     */
    private SimpleDateFormat dateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * Formats the optional session timestamp sent in the reservation request.
     */
    private SimpleDateFormat dateFormat3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Parsed in init only in period mode, so it stays null in loose mode; the adapter receives it
     * and setUpAdapter compares it with the current time.
     */
    Date dataInitialDate;

    Date dataFinalDate;

    Integer idClientesPeriodosSessoes = 0;

    String dataInicial = "", dataFinal = "";

    /**
     * Null selects the loose-session list; a value selects reserved sessions of that type.
     */
    Integer fk_idTipoPeriodoReserva = null;

    private ImageView imageViewFilter, imageViewFilterAtive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pt_payments_info, container, false);

        mainActivity = (MainActivity) getActivity();

        Bundle bundle = getArguments();
        sessoesSoltas = true;

        // With no arguments at all, the defaults hold: loose mode with a null type, so init shows
        // loose reservations.
        if (bundle != null) {
            if (bundle.containsKey("fk_idTipoPeriodoReserva")) {
                fk_idTipoPeriodoReserva = bundle.getInt("fk_idTipoPeriodoReserva");
                sessoesSoltas = true;
            }  else {
                // Period mode needs the period id and both date strings, and init parses the dates
                // from them.
                idClientesPeriodosSessoes = bundle.getInt("idClientesPeriodosSessoes");
                dataInicial = bundle.getString("dataInicial");
                dataFinal = bundle.getString("dataFinal");
                sessoesSoltas = false;
            }
        }

        // import assets from the layout view
        importarAssets(rootView);

        // init data
        init();

        return rootView;
    }

    /**
     * Runs after importarAssets, because it writes into the bound views. It fills the header and
     * picks payments according to sessoesSoltas before building the adapter.
     */
    public void init() {

        // sessões soltas
        if (sessoesSoltas) {
            // A null type loads every loose reservation. Otherwise getOtherReservations receives
            // the type id to choose the reserved sessions it returns.
            if (fk_idTipoPeriodoReserva == null)
            {
                textViewPeriod.setText(mainActivity.getSafeString(R.string.sessoes_soltas_label));

                payments = ListLooseReservations.getSingletonInstance().getLooseReservations();
            }
            else
            {
                textViewPeriod.setText(mainActivity.getSafeString(R.string.sessoes_reservadas_label));

                payments = ListLooseReservations.getSingletonInstance().getOtherReservations(fk_idTipoPeriodoReserva);
            }

            // Only one label is shown in this mode, so the end date, the separator and the filter
            // icon are hidden.
            imageViewDateSeparator.setVisibility(View.GONE);
            textViewPeriodEnd.setVisibility(View.GONE);

            imageViewFilter.setVisibility(View.GONE);

        } else {
            // Reformats both dates for display. If parsing fails, the raw strings are shown
            // instead, and any date not yet parsed stays null.
            try {
                dataInitialDate = dateFormat.parse(dataInicial);
                String dataInicial2 = dateFormat2.format(dataInitialDate);
                dataFinalDate = dateFormat.parse(dataFinal);
                String dataFinal2 = dateFormat2.format(dataFinalDate);

                textViewPeriod.setText(dataInicial2);
                textViewPeriodEnd.setText(dataFinal2);

            } catch (ParseException e) {
                textViewPeriod.setText(dataInicial);
                textViewPeriodEnd.setText(dataFinal);
            }

            // The payments of a period come from the ListPayments singleton, keyed by the period
            // id taken from the arguments.
            payments = ListPayments.getSingletonInstance().getPayments(idClientesPeriodosSessoes);
        }

        // set up adapter
        setUpAdapter();
    }

    /**
     * Returns at once while the shared filter JSON has not been loaded, so no adapter is built on
     * that call.
     */
    public void setUpAdapter() {
        // check if filters have been loaded
        if (VirtualGymPTInfoActivity.filters == null)
            return;

        // The filter list is built once per fragment instance; later calls skip to rebuilding the
        // adapter over the current payments.
        if(filterArrayList == null) {
            filterArrayList = new ArrayList<>();

            for (int i = 0; i < VirtualGymPTInfoActivity.filters.length(); i++) {
                try {
                    JSONObject jsonObject = VirtualGymPTInfoActivity.filters.getJSONObject(i);
                    JSONArray jsonArray = jsonObject.getJSONArray("listOptions");

                    int idFiltro = jsonObject.getInt("id");

                    // Only the filter whose id is 3 is kept, so state and filterArrayList hold at
                    // most that one filter.
                    if(idFiltro != 3)
                        continue;

                    ArrayList<FilterItem> filterItems = new ArrayList<>();

                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObjectFilter = jsonArray.getJSONObject(j);

                        FilterItem filterItem = new FilterItem(jsonObjectFilter.getInt("id"), jsonObjectFilter.getString("desc"), jsonObjectFilter.getBoolean("selected"));
                        filterItems.add(filterItem);
                    }

                    if(idFiltro == 3) {
                        state = new Filter(idFiltro, jsonObject.getString("desc"), jsonObject.getInt("type"), filterItems, jsonObject.getInt("order"));
                        filterArrayList.add(state);
                    }

                } catch (JSONException e) {
                    // A malformed filter entry is logged and skipped, and the loop goes on to the
                    // next entry.
                    e.printStackTrace();
                }
            }

            // Collections.sort uses the natural ordering of Filter, which here follows the order
            // value passed to its constructor.
            Collections.sort(filterArrayList);

            // Wraps the list so it can be passed as a Serializable argument to the filters screen.
            final FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);

            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Fragment fragment = new VirtualGymFiltersFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("filterArrayList", filterArrayList);
                        fragment.setArguments(bundle);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);

                    } catch (Exception e) {
                    }
                }
            });
        }

        // The two flags mark a period that has ended (now after the final date) or not yet begun
        // (now before the initial date). In loose mode, && stops before the dates are read, so
        // both flags are false even though the dates are null.
        try {
            // setup adapter for the list of payments
            adapter = new CustomListPaymentsAdapter(mainActivity, payments, sessoesSoltas, dataInitialDate, this, (!sessoesSoltas && new Date().after(dataFinalDate)), (!sessoesSoltas && new Date().before(dataInitialDate)));
            listViewPayments.setAdapter(adapter);
        } catch (Exception e) {
        }
    }

    public void importarAssets(View rootView) {
        imageViewDateSeparator = rootView.findViewById(R.id.imageViewDateSeparator);
        textViewPeriod = rootView.findViewById(R.id.textViewPeriod);
        textViewPeriodEnd = rootView.findViewById(R.id.textViewPeriodEnd);
        listViewPayments = rootView.findViewById(R.id.listViewPayments);
        imageViewFilter = rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = rootView.findViewById(R.id.imageViewFilterAtive);

        // The active-filter badge starts hidden; only filter() shows it.
        imageViewFilterAtive.setVisibility(View.GONE);
    }

    @Override
    public void filter() {
        Boolean active = false;

        // The filter counts as active when any option's selected flag differs from its
        // selectedOriginal value.
        for(FilterItem filterItem: state.filterItems) {
            if(filterItem.selected != filterItem.selectedOriginal)
                active = true;
        }

        if(active)
            imageViewFilterAtive.setVisibility(View.VISIBLE);
        else
            imageViewFilterAtive.setVisibility(View.GONE);

        // The first three options are passed by position, so the filter needs at least three items
        // in the order the adapter expects.
        adapter.filter(state.filterItems.get(0).selected, state.filterItems.get(1).selected, state.filterItems.get(2).selected);
    }

    public void insertReservationOfPt(Integer duracao, Integer idPagamento, Date dataSessao) {

        // The member number and the client manager number are read from the "com.virtualgym"
        // preferences; a missing key yields an empty string.
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        final ProgressDialog pDialog = ProgressDialog.show(mainActivity, "", mainActivity.getSafeString(R.string.wait_progress_dialog_message));

        // Add your data
        JSONObject jsonParams = new JSONObject();
        StringEntity requestParams = null;
        try {
            String numSocio = prefs.getString("numSocio", "");
            String numeroFuncionario = prefs.getString("numGestorCliente", "");

            jsonParams.put("fk_numSocio", numSocio);
            jsonParams.put("fk_numFuncionario", numeroFuncionario);
            jsonParams.put("duracao", duracao);
            jsonParams.put("idPagamento", idPagamento);

            // The session time is optional, and the key is sent only when a date is given.
            if (dataSessao != null) {
                jsonParams.put("dataSessao", dateFormat3.format(dataSessao));
            }

            requestParams = new StringEntity(jsonParams.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The stored access token is copied into RestClient before each request.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPTServices.php?method=addReservationOfPt", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                String strJson = "";
                try {
                    strJson = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                try {
                    int successAddReservationOfPt = 0;

                    JSONObject json = new JSONObject(strJson);

                    // The alert uses the server's title and message when both are present, the
                    // message alone if only it is present, and otherwise a generic
                    // no-communication text.
                    if
                            (new JSONObject(strJson).has("title") && new JSONObject(strJson).has("message"))
                        LayoutUtilities.showAlertDialogMessage(mainActivity, new JSONObject(strJson).getString("title"), new JSONObject(strJson).getString("message"));
                    else if (new JSONObject(strJson).has("message"))
                        LayoutUtilities.showAlertDialogMessage(mainActivity, "", new JSONObject(strJson).getString("message"));
                    else {
                        LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    }

                    // The success flag is read as a string and then parsed. A value of 1 makes the
                    // info activity reload payment data for this fragment.
                    successAddReservationOfPt = Integer.parseInt(json.getString("successAddReservationOfPt"));

                    if (successAddReservationOfPt == 1) {
                        try {
                            VirtualGymPTInfoActivity.virtualGymPTInfoActivity.getClientPaymentsData(VirtualGymPeriodDetailsActivity.this);
                        } catch (Exception e) {
                        }
                    }

                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks the success flag, lands here, so a
                    // generic alert follows the server's alert.
                    e.printStackTrace();
                    pDialog.dismiss();
                    LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                }
                pDialog.dismiss();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failure shows the generic no-communication alert and closes the
                // progress dialog.
                LayoutUtilities.showAlertDialogMessage(mainActivity, mainActivity.getSafeString(R.string.no_comunication),mainActivity.getSafeString(R.string.no_comunication_message));
                pDialog.dismiss();
            }
        });
    }

    /**
     * Passes the duration and payment id of the chosen item together with the period dates. In
     * loose mode the dates are the empty-string defaults.
     */
    public void goToConfirmSession(PtPayment ptPayment) {
        Fragment fragment = new VirtualGymConfirmSession();

        Bundle bundle = new Bundle();
        bundle.putInt("duracao", ptPayment.duracao);
        bundle.putInt("idPagamentoSessoes", ptPayment.idPagamentoSessoes);
        bundle.putString("dataInicial", dataInicial);
        bundle.putString("dataFinal", dataFinal);
        fragment.setArguments(bundle);

        mainActivity.changeFragment(mainActivity.getSafeString(R.string.confirmar_sess_o), false, fragment);
    }

    @Override
    public void update() {
        // Updatable hook: it asks the info activity to fetch client payments again, passing this
        // fragment as the one to update.
        VirtualGymPTInfoActivity.virtualGymPTInfoActivity.getClientPaymentsData(this);
    }
}
