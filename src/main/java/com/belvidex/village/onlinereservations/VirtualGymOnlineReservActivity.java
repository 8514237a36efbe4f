/*
 * Loads the reservation types for the gym saved in preferences from a REST endpoint and shows them
 * as a horizontal tab strip, optionally led by a group-classes tab with id 0. The selected tab's
 * content is hosted below the strip as a child fragment. Control runs from onCreateView through
 * importAssets to getBlocksReservationTypes. On success the response fills dinamicFilterItems and
 * the label settings, and configTabLayout then builds the adapter and calls changeFragment. A tab
 * click updates the adapter's activeID and activeFilter and calls changeFragment again, while
 * filter and update forward to the child found by the active id's tag. A response status outside
 * 200–299 asks for a new access token, and onTokenChange then either repeats the request or logs
 * out.
 */
package com.belvidex.village.onlinereservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.Updatable;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymOnlineReservActivity extends Fragment implements TokenObserver, Filtrable, Updatable {

    /**
     * Assigned in onCreateView and used by nearly every other method, so nothing here should run
     * before the view is created.
     */
    MainActivity mainActivity;
    SharedPreferences prefs;

    LinearLayout linearLayoutEmpty;
    ImageView imageViewIcon;
    TextView textViewDescricao;

    RecyclerView listViewFilterCategories;
    CustomHorizontalFilterAdapter customAdapterFilter;
    /**
     * Holds only the types sent by the server; the adapter copies them after the optional classes
     * tab.
     */
    ArrayList<Filter> dinamicFilterItems;
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Defaults kept when the response lacks these keys; the adapter constructor reads both when
     * deciding whether to add the classes tab.
     */
    String groupClassesMobileLabel = "Aulas de Grupo";
    Boolean showClassesMobileLabel = true;

    private Subject mAccessTokenUtilities;
    /**
     * Set to 1 while the types request waits for a fresh token; onTokenChange reads it and then
     * clears it.
     */
    private Integer requestToReload = null;

    /**
     * Static, so the time of the last tab switch is shared by every instance of this fragment.
     */
    public static Calendar lastFragmentChange;
    /**
     * Rebuilt on every changeFragment call, even when an existing tagged child is reused instead.
     */
    public Fragment newFragment;

    public void importAssets(View v) {
        // This preference file also supplies the gym id, the access token and the one-shot reload
        // tab id read later.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        linearLayoutEmpty = (LinearLayout) v.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) v.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) v.findViewById(R.id.textViewDescricao);
        listViewFilterCategories = (RecyclerView) v.findViewById(R.id.listViewFilterCategories);
        // A shared progress dialog; within this class it is hidden only on error paths and on the
        // empty-panel path.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.online_reservs_layout, container, false);

        mainActivity = ((MainActivity) getActivity());
        setHasOptionsMenu(true);

        // Must follow the mainActivity assignment, because importAssets reads preferences through
        // it.
        importAssets(v);

        // Starts the request on every view creation; the tabs are built only when the response
        // arrives.
        this.getBlocksReservationTypes();

        return v;
    }

    private void getBlocksReservationTypes(){
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Reset on each call, so a repeat after a token refresh does not add the types twice.
        dinamicFilterItems = new ArrayList<>();

        RequestParams params = new RequestParams();
        // With no saved gym the request is sent with fk_idGinasio=2.
        params.put("fk_idGinasio", prefs.getInt("preDefinedGymForReserves", 2));

        // The stored token is copied into RestClient's static field before the call; the literal
        // fallback is used when no token is stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", mainActivity.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiCalendarAndSchedule.php?method=getBlocksReservationTypes", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                String responseString = "";
                try {
                    // If decoding failed, responseString would stay empty, and the second parse
                    // below would fail into the generic no-communication alert.
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject responseJSON = new JSONObject(responseString);

                    // A "status" field such as 401 is treated as a need for a new token: this
                    // fragment registers as observer, marks request 1 for reload and stops before
                    // reading any types.
                    if (responseJSON.has("status") && (responseJSON.getInt("status") < 200 || responseJSON.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymOnlineReservActivity.this);
                        requestToReload = 1;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    // A body that is not JSON lands here silently; the next block parses it again,
                    // fails, and shows the alert.
                    e.printStackTrace();
                }

                try {
                    JSONObject responseJSON = new JSONObject(responseString);

                    // A missing success key throws JSONException, which is handled by the generic
                    // alert below.
                    Integer successResponse = Integer.valueOf(responseJSON.getInt("successGetBlocksReservationTypes"));
                    if (successResponse == 1) {
                        JSONArray blocksreservationTypes = new JSONArray();
                        // Without the array the loop runs zero times, leaving only the classes tab
                        // or the empty panel.
                        if(responseJSON.has("getBlocksReservationTypes")){
                            blocksreservationTypes = responseJSON.getJSONArray("getBlocksReservationTypes");
                        }

                        for(int i = 0; i < blocksreservationTypes.length(); i++){
                            JSONObject journal = blocksreservationTypes.getJSONObject(i);

                            // A type lacking any of these four fields throws and aborts the loop.
                            // Types already parsed stay in the list, but configTabLayout is not
                            // reached.
                            Filter aux = new Filter(journal.getInt("idTiposReserva"), journal.getString("descricao"));
                            aux.percentagem = journal.getInt("percentagem");
                            aux.esconderLotacaoCinza = journal.getInt("esconderLotacaoCinza");

                            dinamicFilterItems.add(aux);
                        }

                        if(responseJSON.has("groupClassesMobileLabel")){
                            groupClassesMobileLabel = responseJSON.getString("groupClassesMobileLabel");
                        }
                        if(responseJSON.has("showClassesMobileLabel")){
                            // Only the exact string "1" keeps the classes tab; "0" or "true" both
                            // hide it.
                            showClassesMobileLabel = responseJSON.getString("showClassesMobileLabel").equals("1");
                        }

                        // Called after both label fields are read, because the adapter constructor
                        // depends on them.
                        configTabLayout();

                    } else {
                        // Both title and message must be present; if either is missing, the
                        // exception path shows the generic alert instead.
                        showAlertDialogMessage(responseJSON.getString("title"), responseJSON.getString("message"));
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // Network or HTTP failure: the same generic alert is shown and the dialog is
                // closed.
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }


    public void configTabLayout() {
        // The same manager is handed to the adapter, which uses it to scroll clicked edge tabs
        // into view.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);

        // The constructor also picks the initial active tab and removes the stored reload
        // preference.
        customAdapterFilter = new CustomHorizontalFilterAdapter(layoutManager);
        // With no tab at all there is nothing to open, so the empty panel shows instead.
        if (customAdapterFilter.filterItems.isEmpty()) {
            customProgres.hideProgress();
            textViewDescricao.setText(R.string.no_content_label);
            linearLayoutEmpty.setVisibility(View.VISIBLE);
            return;
        }
        listViewFilterCategories.setAdapter(customAdapterFilter);

        listViewFilterCategories.setLayoutManager(layoutManager);
        final LinearLayoutManager finalLayoutManager = layoutManager;
        //para fixar a largura das abas
        listViewFilterCategories.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Runs once after the first layout. If the last tab is fully visible, every tab
                // fits, so each gets an equal minimum width, e.g. 1080 px / 3 tabs = 360 px. If
                // the tabs do not fit, they keep their natural width and the strip scrolls.
                if (finalLayoutManager.findLastCompletelyVisibleItemPosition() == customAdapterFilter.filterItems.size() - 1) {
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                    int wCustom = displaymetrics.widthPixels / customAdapterFilter.filterItems.size();
                    customAdapterFilter.wCustom = wCustom;
                    customAdapterFilter.notifyDataSetChanged();

                }
                // Removed inside the callback so the width is computed only on the first layout
                // pass.
                listViewFilterCategories.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        if(dinamicFilterItems != null) {
            // With no server types, at most the classes tab exists, so the strip is hidden while
            // its content is still opened below.
            if(dinamicFilterItems.size() == 0){
                listViewFilterCategories.setVisibility(View.GONE);
            }
        }else{
            listViewFilterCategories.setVisibility(View.GONE);
        }

        // Opens the content for the tab chosen in the adapter constructor.
        changeFragment();
    }


    public void changeFragment() {

        try {

            lastFragmentChange = Calendar.getInstance();
            int activeID = customAdapterFilter.activeID;
            Filter activeFilter = customAdapterFilter.activeFilter;

            // Id 0 opens the classes list; any other id opens the reservations fragment,
            // configured for that type.
            if(activeID == 0){
                newFragment = new VirtualGymListClassesActivity();
                // The bottom menu reference is static and may be null, so its background is
                // changed only when it exists.
                if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                    MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
                }
            } else {
                newFragment = new VirtualGymGymReservationsFragment();
                Bundle args = new Bundle();
                // The child reads the type id, label and both flags from these arguments.
                args.putInt("idTiposReserva", activeID);
                args.putString("descricaoTiposReserva", activeFilter.descricao);
                args.putInt("percentagem", activeFilter.percentagem);
                args.putInt("esconderLotacaoCinza", activeFilter.esconderLotacaoCinza);
                newFragment.setArguments(args);

                if (MainBottomMenuFragment.mainBottomMenuFragment != null) {
                    MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
                }
            }

            FragmentManager fm2 = getChildFragmentManager();
            FragmentTransaction transaction2 = fm2.beginTransaction();

            // Children are tagged with their tab id as a string, so returning to a tab can find
            // the earlier instance, which is kept on the back stack.
            Fragment fragmentFound = fm2.findFragmentByTag(String.valueOf(activeID));
            if (fragmentFound == null) {
                // Not found, add a new one
                transaction2.replace(R.id.content, newFragment, String.valueOf(activeID)).addToBackStack(String.valueOf(activeID));
                transaction2.commit();
            } else {


                //caso seja a lista de aulas ir às aulas e atualizar as aulas
                try{
                    VirtualGymListClassesActivity listClassesCalendar = ((VirtualGymListClassesActivity) fragmentFound);
                    // Reloads the classes for the gym id held by that child.
                    listClassesCalendar.getAllClasses(String.valueOf(listClassesCalendar.idGinasio));
                } catch (Exception e){
                    //Se não for, o cast falha e não faz nada
                }


                //caso seja o fragmento é de uma reserva callendar view
                try{
                    VirtualGymGymReservationsFragment reservationCallendar = ((VirtualGymGymReservationsFragment) fragmentFound);
                    reservationCallendar.updateAux();
                } catch (Exception e){
                    //Se não for, o cast falha e não faz nada
                }

                // Re-inserting the found instance keeps its state; the newFragment built above is
                // not used on this path.
                transaction2.replace(R.id.content, fragmentFound, String.valueOf(activeID)).addToBackStack(String.valueOf(activeID));
                transaction2.commit();
            }


        } catch (Exception e) {
        }
        // Usage is reported after every switch, including the first one and switches that threw.
        mainActivity.sendUsageDateToServer();
    }



    @Override
    public void filter() {
        // Forwards to the child tagged with the active id, choosing its type by whether the id is
        // 0.
        int activeID = customAdapterFilter.activeID;
        Fragment activeFragment = getChildFragmentManager().findFragmentByTag(String.valueOf(activeID));
        if(activeID == 0){
            ((VirtualGymListClassesActivity) activeFragment).filter();
        } else {
            ((VirtualGymGymReservationsFragment) activeFragment).filter();
        }
    }

    @Override
    public void update() {
        try {
            int activeID = customAdapterFilter.activeID;
            Fragment activeFragment = getChildFragmentManager().findFragmentByTag(String.valueOf(activeID));
            // Only reservation tabs are forwarded; the classes tab ignores update, and any
            // exception is swallowed.
            if(activeID > 0){
                ((VirtualGymGymReservationsFragment) activeFragment).update();
            }
        }catch (Exception e){}
    }



    //ALERTS

    public void showAlertDialogMessage(String title, String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mainActivity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {}
        });
        alertDialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = alertDialogBuilder.create();
        // The dialog is built but shown only while the activity is alive and this fragment is
        // attached, since network callbacks can arrive after the user has left.
        if (mainActivity != null && !mainActivity.isFinishing() && getActivity() != null) {
            alertDialog.show();
        }
    }


    //da interface TokenObserver para obter o accessToken atualizado
    @Override
    public void onTokenChange(Integer generateRefreshToken) {
        // A value of 1 means a new token was created; any other value logs the user out.
        if (generateRefreshToken == 1) { //o accessToken foi gerado com sucesso
            if (requestToReload != null) {
                // Request 1 is the only pending request used here, and it repeats the types
                // request with the new token.
                if (requestToReload == 1) {
                    getBlocksReservationTypes();
                }
            }

            // Cleared so that a later token change does not repeat the request.
            requestToReload = null;
        } else { //logout do utilizador
            mainActivity.logout();
        }
    }

    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        /**
         * Id of the selected tab; it decides the highlight and which child changeFragment opens.
         */
        int activeID;
        Filter activeFilter;
        ArrayList<Filter> filterItems;
        /**
         * Stays 0 until the global layout listener computes an equal share, so binds before that
         * use natural widths.
         */
        int wCustom = 0;
        LinearLayoutManager linearLayoutManager;

        /**
         * If the classes tab is hidden and the server sent no types, activeID stays 0 and
         * activeFilter null. The
         * stored preference "idTiposReservaForReload" overrides the first tab once and is removed
         * right away, so later rebuilds start from the first tab again.
         */
        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager) {
            this.linearLayoutManager = linearLayoutManager;

            filterItems = new ArrayList<>();

            // The classes tab always comes first, so it is the default selection whenever it is
            // shown.
            if(showClassesMobileLabel)
                filterItems.add(new Filter(0, groupClassesMobileLabel));


            filterItems.addAll(dinamicFilterItems);

            if (!filterItems.isEmpty()) {
                activeID = filterItems.get(0).id;
                activeFilter = filterItems.get(0);
            }

            for(Filter aux : filterItems){
                // The default of 0 matches the classes tab, so without a stored value the
                // selection is unchanged. For example, a stored value of 7 with tabs 0, 5 and 7
                // selects tab 7.
                if(aux.id == prefs.getInt("idTiposReservaForReload", 0)){
                    activeID = aux.id;
                    activeFilter = aux;
                }
            }
            prefs.edit().remove("idTiposReservaForReload").apply();

        }

        @Override
        public ViewHolderFilters onCreateViewHolder(final ViewGroup parent, final int viewType) {
            // Inflated against the parent for its layout params, but not attached, as RecyclerView
            // requires.
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.multimedia_horizontal_filter_item, parent, false);
            ViewHolderFilters viewHolderFilters = new ViewHolderFilters(v);

            return viewHolderFilters;
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters viewHolderFilters, int position) {

            final Filter item = filterItems.get(position);
            viewHolderFilters.textViewDesc.setText(item.descricao);

            // Applied only once wCustom is set, after the rebind triggered by the layout listener.
            if (wCustom > 0) {
                viewHolderFilters.vi.setMinimumWidth(wCustom);
            }
            Typeface fontBold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface fontRegular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

            // The selected tab is bold at 14dip in black on the active background; the others are
            // regular at 13dip in grey on a transparent background.
            if (item.id == activeID) {
                viewHolderFilters.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                viewHolderFilters.textViewDesc.setTypeface(fontBold);
                viewHolderFilters.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);
                viewHolderFilters.textViewDesc.setTextColor(Color.rgb(0, 0, 0));
            } else {
                viewHolderFilters.textViewDesc.setBackgroundResource(R.color.transparent_event);
                viewHolderFilters.textViewDesc.setTypeface(fontRegular);
                viewHolderFilters.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                viewHolderFilters.textViewDesc.setTextColor(Color.rgb(180, 180, 180));
            }


            viewHolderFilters.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicking the tab that is already active does nothing. changeFragment runs
                    // first so the content switches, and the rebind then moves the highlight.
                    if (activeID != item.id) {
                        activeID  = item.id;
                        activeFilter = item;
                        changeFragment();
                        notifyDataSetChanged();

                        // When the clicked tab sits at the first or last visible slot, the strip
                        // scrolls so that tab comes into view.
                        if(linearLayoutManager.findFirstVisibleItemPosition() == position){
                            linearLayoutManager.scrollToPosition(position);
                        } else if(linearLayoutManager.findLastVisibleItemPosition() == position){
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            }); //fecha View.OnClickListener
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    //classe filtros
    class Filter {
        /**
         * The server's reservation type id, or 0 for the classes tab. percentagem and
         * esconderLotacaoCinza are set only for server types and stay 0 for the classes tab.
         */
        int id;
        String descricao;
        int percentagem;
        int esconderLotacaoCinza;

        Filter(int id, String descricao) {
            this.id = id;
            this.descricao = descricao;
        }
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        TextView textViewDesc;
        View vi;

        public ViewHolderFilters(View view) {
            super(view);

            // The whole item view receives the click listener and the minimum width; textViewDesc
            // carries only the text styling.
            this.vi = view;
            textViewDesc = (TextView) view.findViewById(R.id.textViewDesc);
        }
    }
}
