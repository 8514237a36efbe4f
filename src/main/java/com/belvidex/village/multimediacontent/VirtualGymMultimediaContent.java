/*
 * Loads the member's available media content from the REST API, shows it in a vertical list, and
 * narrows it with a horizontal category bar, an optional subcategory bar, and favourite and seen
 * filters that are edited on a separate filters screen. getListOfMultimediaItems parses the
 * response into the item, type and category lists and builds the filter model once through
 * setFilters. setAdapter then wires up the content list and the category bar. Every later filter
 * change ends in CustomAdapter.individualFilter, which rebuilds the visible list from shared
 * fields: the active category IDs and the four favourite and seen flags. A non-2xx status in the
 * body queues a reload and asks for a new token; onTokenChange replays the reload or logs out.
 * Favourite toggles post to the API and restore the item's previous flag when the call does not
 * succeed.
 */
package com.belvidex.village.multimediacontent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.DatesUtilities;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MultimediaItem;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VirtualGymMultimediaContent extends Fragment implements  TokenObserver, Filtrable {
    /**
     * Codes of requests to repeat once a new access token arrives. The content fetch queues 1, and
     * onTokenChange replays the queue and then empties it.
     */
    private ArrayList<Integer> requestToReload = new ArrayList<Integer>();
    View rootView;
    MainActivity mainActivity;
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * Full, unfiltered item list from the latest fetch. Each fetch replaces it with a new empty
     * list before the request, and CustomAdapter copies it only when setAdapter builds a new
     * adapter.
     */
    private ArrayList<MultimediaItem> multimediaItems;
    private ArrayList<MultimediaItem.Filter> multimediaItemTypes;
    /**
     * Each category carries the IDs of its child categories. Categories that have children become
     * top-bar chips, and the child lists drive both the subcategory bar and the list filtering.
     */
    private ArrayList<MultimediaItem.Filter> multimediaItemCategories;
    SharedPreferences prefs;
    /**
     * Filter model built from the first successful response. Because it is never rebuilt, later
     * fetches keep whatever the user selected on the filters screen.
     */
    private ArrayList<Filter> allFilters2;
    CustomAdapter customAdapter;
    ImageView imageViewRemoveFilters;
    RecyclerView listViewContent;
    RecyclerView listViewFilterCategories;
    RecyclerView listViewFilterSubCategories;
    CustomHorizontalFilterAdapter customAdapterFilter;
    CustomHorizontalFilterAdapter customAdapterFilter2;
    TextView textViewSubCategory;
    /**
     * True only while a chip in the subcategory bar is chosen. individualFilter reads the
     * subcategory adapter's active ID only when this is set.
     */
    boolean subCategorySelected = false;
    /**
     * filter() and clearFilters reset each pair (favs/notFavs, vistos/notVistos) together, so at
     * most one flag of each pair is true.
     */
    boolean favsSelected = false;
    boolean notFavsSelected = false;
    boolean vistosSelected = false;
    boolean notVistosSelected = false;
    String favsLabel = "";
    String notFavsLabel = "";
    String vistosLabel = "";
    String notVistosLabel = "";
    TextView textViewRemoveFavs;
    TextView textViewRemoveVistos;
    /**
     * Raw "filters" array from the first successful response. Being non-null is what stops
     * setFilters from running again on reloads.
     */
    JSONArray filters;
    ImageView imageViewFilter;
    TextView textViewUniqueCatLabel;
    /**
     * Set in onCreateView to 45% of the display height in pixels, truncated; for example, 2000 px
     * gives 900.
     */
    int contentH;
    /**
     * Filter groups with IDs 1 (favs), 2 (states) and 3 (profs), assigned in setFilters. They stay
     * null until a response contains a group with the matching ID.
     */
    Filter favs;
    Filter profs;
    Filter states;
    RelativeLayout relativeLayoutNoGoal;
    Button buttonSendNotification;
    TextView textViewNoGoals;

    /**
     * Item whose ID matches the activity's pending idConteudosMedia during parsing. When set, the
     * details screen opens right after the list is built, and the field is reset to null
     * afterwards.
     */
    MultimediaItem multimediaItemNotification = null;
    private Subject mAccessTokenUtilities;

    /**
     * Binds the preferences and every view of rootView, so it needs rootView and mainActivity to
     * be set first. onCreateView calls it before the fetch, because the fetch reads prefs and
     * customProgres.
     */
    public void importarAssets(){
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        listViewContent = (RecyclerView) rootView.findViewById(R.id.listViewContent);
        listViewFilterCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterCategories);
        listViewFilterSubCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterSubCategories);
        imageViewRemoveFilters = (ImageView) rootView.findViewById(R.id.imageViewRemoveFilters);
        textViewSubCategory = (TextView) rootView.findViewById(R.id.textViewSubCategory);
        textViewRemoveFavs = (TextView) rootView.findViewById(R.id.textViewRemoveFavs);
        textViewRemoveVistos = (TextView) rootView.findViewById(R.id.textViewRemoveVistos);
        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        textViewUniqueCatLabel = (TextView) rootView.findViewById(R.id.textViewUniqueCatLabel);
        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);

        imageViewRemoveFilters.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilters();
            }
        });
    }

    /**
     * Unselects every option in every filter group, both the confirmed and the temporary
     * selection, and resets the four flags. It iterates allFilters2, so it relies on setFilters
     * having run.
     */
    private void clearFilters(){
        for (Filter f: allFilters2
             ) {
            for (FilterItem fi: f.filterItems
                 ) {
                fi.selected =false;
                fi.selectedTemporary=false;
            }
        }
        favsSelected=false;
        notFavsSelected=false;
        vistosSelected=false;
        notVistosSelected=false;
        // The order matters: changefilters shows the subcategory bar when no flag is set, and
        // changeSubCategory(false) then decides the bar's final visibility from the active top
        // category and refilters the list.
        changefilters();
        changeSubCategory(false,"");
    }


    /**
     * With selected true, it shows the chosen subcategory's label and the remove icon and hides
     * the subcategory bar. With false, it shows the bar only when a top category other than "all"
     * (ID 0) is active and its subcategory adapter has more than one chip. In both cases it then
     * refilters the content list.
     */
    private void changeSubCategory(Boolean selected, String desc){
        subCategorySelected = selected;
        textViewSubCategory.setText(desc);
        if(subCategorySelected){
            imageViewRemoveFilters.setVisibility(View.VISIBLE);
            textViewSubCategory.setVisibility(View.VISIBLE);
            listViewFilterSubCategories.setVisibility(View.INVISIBLE);
        }else{
            imageViewRemoveFilters.setVisibility(View.GONE);
            textViewSubCategory.setVisibility(View.GONE);
            if(customAdapterFilter.activeID == 0){
                listViewFilterSubCategories.setVisibility(View.INVISIBLE);
            }else{
                // With one chip or none there is nothing to choose between, so the bar stays
                // hidden; for example, a category with a single child gives a count of 1.
                if (customAdapterFilter2.getItemCount()<=1){
                    listViewFilterSubCategories.setVisibility(View.INVISIBLE);
                }else{
                    listViewFilterSubCategories.setVisibility(View.VISIBLE);
                }
            }
        }
        if(customAdapter!=null) {
            customAdapter.individualFilter();
        }
    }

    /**
     * Only updates chip visibility and labels, without refiltering. When any favourite or seen
     * flag is set, the subcategory bar is hidden and each active pair shows the label of its
     * chosen option; otherwise every removal chip is hidden.
     */
    private void changefilters(){
        if(favsSelected || notFavsSelected || vistosSelected || notVistosSelected) {
            listViewFilterSubCategories.setVisibility(View.INVISIBLE);
            imageViewRemoveFilters.setVisibility(View.VISIBLE);
            if(favsSelected || notFavsSelected) {
                textViewRemoveFavs.setVisibility(View.VISIBLE);
                // Only one of the pair can be true here, so the ternary picks the label of the
                // selected option.
                textViewRemoveFavs.setText(favsSelected ? favsLabel : notFavsLabel);
            }else{
                textViewRemoveFavs.setVisibility(View.GONE);
            }
            if (vistosSelected || notVistosSelected) {
                textViewRemoveVistos.setVisibility(View.VISIBLE);
                textViewRemoveVistos.setText(vistosSelected ? vistosLabel : notVistosLabel);
            }else{
                textViewRemoveVistos.setVisibility(View.GONE);
            }
        } else {
            listViewFilterSubCategories.setVisibility(View.VISIBLE);
            imageViewRemoveFilters.setVisibility(View.GONE);
            textViewRemoveFavs.setVisibility(View.GONE);
            textViewRemoveVistos.setVisibility(View.GONE);
        }
    }


    /**
     * Filtrable callback run after the filters screen changes the selections. It reads options 1
     * and 2 of the favs and states groups and copies their selected state and description. For
     * example, favs option 1 selected and option 2 not gives favsSelected true and notFavsSelected
     * false, and the chip shows option 1's desc.
     */
    @Override
    public void filter() {
        favsSelected=false;
        notFavsSelected=false;
        for (FilterItem fi : favs.filterItems) {
            if (fi.id == 1) {
                favsSelected = fi.selected;
                favsLabel = fi.desc;
            }
            if (fi.id == 2) {
                notFavsSelected = fi.selected;
                notFavsLabel = fi.desc;
            }
        }
        // Choosing both options allows every item, so the pair is cleared; individualFilter then
        // keeps every item for this pair through the third clause of its condition.
        if (favsSelected && notFavsSelected){
            favsSelected=false;
            notFavsSelected=false;
        }

        vistosSelected=false;
        notVistosSelected=false;
        for (FilterItem fi : states.filterItems) {
            if (fi.id == 1) {
                vistosSelected = fi.selected;
                vistosLabel = fi.desc;
            }
            if (fi.id == 2) {
                notVistosSelected = fi.selected;
                notVistosLabel = fi.desc;
            }
        }
        // Same rule as the favourites pair: seen and not-seen together means no restriction.
        if (vistosSelected && notVistosSelected){
            vistosSelected=false;
            notVistosSelected=false;
        }

        changefilters();
        if(customAdapter!=null) {
            customAdapter.individualFilter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order matters: the views are bound before anything reads them, and the fetch is
        // started last because its callback uses the views, the preferences and the progress
        // dialog.
        rootView = inflater.inflate(R.layout.multimedia_content, container, false);
        mainActivity =(MainActivity) this.getActivity();


        importarAssets();

        File externalStorage = new File(Environment.getExternalStorageDirectory(), "BelviDex - Village/MediaContent");
        if (!externalStorage.exists()) {
            externalStorage.mkdirs();
        }

        File externalThumbsStorage = new File(Environment.getExternalStorageDirectory(), "BelviDex - Village/MediaContent/Thumbs");
        if (!externalThumbsStorage.exists()) {
            externalThumbsStorage.mkdirs();
        }

        DisplayMetrics displayMetrics = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The display's pixel height is scaled by 0.45 and truncated toward zero by the int cast.
        contentH = (int)(displayMetrics.heightPixels*0.45);

        // onBindViewHolder appends one entry to each of these shared lists on every bind, so
        // clearing them here makes them start empty for this screen.
        ConstantsNew.isDownloadingList.clear();
        ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST.clear();

        // Passing true shows the progress dialog; it is hidden at the end of onSuccess or in
        // requestError.
        getListOfMultimediaItems(true);
        setHasOptionsMenu(true);

        return rootView;
    }


    /**
     * Resets the three lists and sends an asynchronous GET with the member number from the
     * preferences. Everything else happens in the response handler, so the lists are empty until
     * onSuccess fills them.
     */
    public void getListOfMultimediaItems(Boolean showLoadSpinner) {
        if (showLoadSpinner) {
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        }
        multimediaItems = new ArrayList<MultimediaItem>();
        multimediaItemTypes = new ArrayList<MultimediaItem.Filter>();
        multimediaItemCategories = new ArrayList<MultimediaItem.Filter>();

        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio",""));

        // The token is copied from the preferences into RestClient before each request; when none
        // is stored, the literal default "accessToken" is sent.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiMediaContent.php?method=getMediaContentAvailableByNumSocio", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                // If decoding fails, the string stays empty, and the JSON parsing below falls
                // through to the JSONException path.
                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                JSONObject response2;

                try {
                    response2 = new JSONObject(responseString);
                    // A body whose "status" is outside 200–299, for example 401, is treated as an
                    // expired token. The fragment registers as an observer, queues reload code 1
                    // and requests a new token, then returns without hiding the spinner. A body
                    // with no "status" key goes straight to normal parsing.
                    if (response2.has("status")) {
                        if (response2.getInt("status") < 200 || response2.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymMultimediaContent.this);
                            requestToReload.add(1);
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity,mainActivity, customProgres);
                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject response = new JSONObject(responseString);
                    // The call counts as successful only when this field equals 1; any other value
                    // shows the empty-content state.
                    int successCall = Integer.valueOf(response.getInt("successGetMediaContentAvailableByNumSocio"));
                    if (successCall == 1) {
                        // Filters are parsed only on the first successful response, so reloads do
                        // not overwrite the user's selections.
                        if(filters==null) {
                            filters = new JSONObject(responseString).getJSONArray("filters");
                            setFilters(filters);
                        }

                        JSONArray getMediaContentTypes = response.getJSONArray("getMediaContentTypes");
                        for (int i = 0; i < getMediaContentTypes.length(); i++) {
                            JSONObject object = getMediaContentTypes.getJSONObject(i);
                            MultimediaItem.Type t = new MultimediaItem.Type(object.getInt("idTiposMedia"), object.getString("descricao"));
                            t.setActive(true);
                            multimediaItemTypes.add(t);
                        }

                        JSONArray getMediaContentCategories = response.getJSONArray("getMediaContentCategories");
                        for (int i = 0; i < getMediaContentCategories.length(); i++) {
                            JSONObject object = getMediaContentCategories.getJSONObject(i);
                            List<Integer> filted = new ArrayList<Integer>();
                            // The child list arrives as a comma-separated string, or as the
                            // literal text "null" when there are no children. For example, "4,7,x"
                            // gives [4, 7], because any part that fails to parse is skipped.
                            // "null" gives an empty list, so the category gets no top-bar chip.
                            if (!object.getString("listIdCategoriasConteudoFilho").equals("null")) {
                                String stringList = object.getString("listIdCategoriasConteudoFilho");
                                String[] split = stringList.split(",");
                                for (String id : split) {
                                    try {
                                        filted.add(Integer.parseInt(id));
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            MultimediaItem.Category c = new MultimediaItem.Category(object.getInt("idCategoriasConteudo"), object.getString("descricao"), filted);
                            c.setActive(true);
                            multimediaItemCategories.add(c);
                        }

                        JSONArray getMediaContent = response.getJSONArray("getMediaContent");
                        // An empty content array takes the else branch and shows the empty-content
                        // state instead of building the list.
                        if (getMediaContent.length() != 0) {
                            for (int i = 0; i < getMediaContent.length(); i++) {
                                JSONObject object = getMediaContent.getJSONObject(i);
                                MultimediaItem multimediaItem = new MultimediaItem(object.getInt("idConteudosMedia"),
                                        object.getInt("fk_idTiposMedia"),
                                        object.getInt("fk_idCategoriasConteudo"),
                                        object.getString("descricao"),
                                        object.getString("descricaoLonga"),
                                        object.getString("descricaoTipoConteudo"),
                                        object.getString("dataInicio"),
                                        object.getString("link"),
                                        object.getString("linkThumbnail"),
                                        object.getInt("duracaoEmSegundos"),
                                        object.getString("nickname"),
                                        object.getInt("numFuncionario")
                                );
                                // Stored as an int; 1 shows the seen icon and banner in the row.
                                multimediaItem.visto = object.getInt("visto");
                                try{

                                    // Compares each item with the ID the activity holds as a
                                    // string. On a match, the item is kept and the activity's ID
                                    // is cleared, so the next fetch does not open the details
                                    // screen again; a string that does not parse is ignored.
                                    if(mainActivity.idConteudosMedia!=null){
                                        int idRead = Integer.parseInt(mainActivity.idConteudosMedia);
                                        if(object.getInt("idConteudosMedia") == idRead){
                                            multimediaItemNotification = multimediaItem;
                                            mainActivity.idConteudosMedia = null;
                                        }
                                    }

                                }catch (Exception e){

                                }
                                // The favourite flag is compared as the string "1"; any other
                                // value leaves the item's favourite state unchanged.
                                if(object.getString("favorito").equals("1")){
                                    multimediaItem.setFav(true);
                                }
                                multimediaItems.add(multimediaItem);
                            }

                            // Runs only after every item is parsed, because CustomAdapter copies
                            // multimediaItems in its constructor and the category bar reads
                            // multimediaItemCategories.
                            setAdapter();

                            if(multimediaItemNotification!=null){


                                String desc="";
                                String descSub = "";

                                // Builds the category path: the category with the item's own ID
                                // supplies descSub, and a category listing that ID among its
                                // children supplies desc. For example, an item in category 7 whose
                                // parent 3 lists 7 yields "desc > descSub"; without a parent, only
                                // descSub is used.
                                for( MultimediaItem.Filter f : multimediaItemCategories){
                                    try {
                                        MultimediaItem.Category c = (MultimediaItem.Category)f;
                                        if (c.idCategoriasConteudo == multimediaItemNotification.idCategoriasConteudo) {
                                            descSub = c.descricao;
                                        }else if (c.listIdCategoriasConteudoFilho.contains(multimediaItemNotification.idCategoriasConteudo)) {
                                            desc = c.descricao;
                                        }
                                    } catch (Exception e) {
                                    }
                                }

                                String categoria = "";
                                if (!desc.equals("")) {
                                    categoria = desc + " > " + descSub;
                                } else {
                                    categoria = descSub;
                                }

                                Fragment fragment = new VirtualGymMultimediaContentDetails();
                                Bundle b = new Bundle();
                                // Position 0 is passed because this screen is opened from a
                                // notification rather than from a row tap.
                                b.putInt("position", 0);
                                b.putSerializable("mediaItem", multimediaItemNotification);
                                b.putString("categoria", categoria);
                                fragment.setArguments(b);
                                mainActivity.changeFragment(mainActivity.getSafeString(R.string.detalhes_do_conteudo), false, fragment);
                            }
                            // Cleared here as well, so a later fetch without a match does not
                            // reopen the previous item.
                            multimediaItemNotification = null;

                        } else {
                            requestError(response.getString("title"), response.getString("message"));
                        }
                    } else {
                        requestError(response.getString("title"), response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    requestError(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                }
                try{
                    // Asks the activity to rebuild its options menu once loading is done; any
                    // exception is ignored.
                    mainActivity.invalidateOptionsMenu();
                }catch (Exception e){}
                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // Transport failures show the same empty-content state as a parse error;
                // requestError also hides the spinner.
                requestError(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
            }
        });
    }

    /**
     * Builds the filter groups only while allFilters2 is null. Groups with IDs other than 1, 2 or
     * 3 are skipped, and a group whose JSON fails to parse is skipped while the rest are still
     * built. The groups are then sorted by Filter's natural ordering, and the filter icon is wired
     * to open the filters screen with a FilterArrayList built from allFilters2.
     */
    private void setFilters( JSONArray filters){
        if(allFilters2 ==null) {
            allFilters2 = new ArrayList<>();

            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject filter = filters.getJSONObject(i);
                    JSONArray jsonArrayFilters = filter.getJSONArray("listOptions");
                    int filterId = filter.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int j = 0; j < jsonArrayFilters.length(); j++) {
                        JSONObject filterItemC = jsonArrayFilters.getJSONObject(j);
                        // Each option's initial selected state comes from the server, so a default
                        // selection is already in the model before filter() first runs.
                        FilterItem f = new FilterItem(filterItemC.getInt("id"), filterItemC.getString("desc"), filterItemC.getBoolean("selected"));
                        filterItems.add(f);
                    }

                    if (filterId == 1) {
                        favs = new Filter(filterId, filter.getString("desc"),
                                filter.getInt("type"), filterItems, filter.getInt("order"));
                        allFilters2.add(favs);
                    }
                    if (filterId == 2) {
                        states = new Filter(filterId, filter.getString("desc"),
                                filter.getInt("type"), filterItems, filter.getInt("order"));
                        allFilters2.add(states);
                    }

                    if (filterId == 3) {
                        profs = new Filter(filterId, filter.getString("desc"),
                                filter.getInt("type"), filterItems, filter.getInt("order"));
                        allFilters2.add(profs);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(allFilters2);
            FilterArrayList filterArrayList = new FilterArrayList(allFilters2);

            // The click listener is attached only here, so the filter icon does nothing until the
            // first successful response has arrived.
            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        Fragment f = new VirtualGymFiltersFragment();
                        Bundle b = new Bundle();
                        b.putSerializable("filterArrayList", filterArrayList);
                        f.setArguments(b);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, f);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Puts the screen into its empty state: it hides the spinner, the content list and the filter
     * icon, and shows the no-content panel with a fixed label and without the send-notification
     * button.
     */
    public void requestError(String title, String msg) {
        customProgres.hideProgress();
        listViewContent.setVisibility(View.GONE);
        imageViewFilter.setVisibility(View.GONE);

        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
        buttonSendNotification.setVisibility(View.GONE);
        textViewNoGoals.setText(R.string.no_content_label);


    }

    /**
     * Creates the content adapter, attaches a scroll listener that reloads on a fling at the top,
     * and builds the top category bar. It then lays out the filter icon and the list depending on
     * whether the bar has real choices, and auto-selects the category when there is only one.
     */
    private void setAdapter() {
        customAdapter = new CustomAdapter();
        listViewContent.setAdapter(customAdapter);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
        listViewContent.setLayoutManager(layoutManager);

        try {
            // A fling at the top of the list reloads the content
            listViewContent.setOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // A reload needs three things at once: the first row is fully visible, the
                    // list is settling after a fling, and no spinner is showing. The last
                    // condition stops an ongoing load from being requested again.
                    int firstVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                    if (firstVisibleItemPosition == 0) {
                        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            if (!customProgres.isShowing()) {
                                getListOfMultimediaItems(true);
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }catch (Exception e){}
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL,false);
        customAdapterFilter = new CustomHorizontalFilterAdapter(0,linearLayoutManager);

        // Two chips or fewer means "all" plus at most one category, so the bar's chips are made
        // invisible and the single category name is shown as a plain label instead. For example,
        // ["all", "A"] shows "A" from index 1, and a bar holding only "all" shows that chip's
        // text.
        if (customAdapterFilter.filterItems.size()<=2){
            customAdapterFilter.setInvisible = true;


            RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) imageViewFilter.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams2 =(RelativeLayout.LayoutParams) listViewContent.getLayoutParams();

            // With the bar hidden, the filter icon loses its BELOW rule and gets a 15 dp top
            // margin, and the list is placed directly under the category bar's space with a 10 dp
            // margin.
            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.topMargin = LayoutUtilities.dp2px(mainActivity, 15);

            imageViewFilter.setLayoutParams(layoutParams);//causes layout update

            layoutParams2.removeRule(RelativeLayout.BELOW);
            layoutParams2.addRule(RelativeLayout.BELOW,R.id.listViewFilterCategories);
            layoutParams2.topMargin = LayoutUtilities.dp2px(mainActivity, 10);

            listViewContent.setLayoutParams(layoutParams2);//causes layout update

            textViewUniqueCatLabel.setVisibility(View.VISIBLE);
            if (customAdapterFilter.filterItems.size()==2) {
                textViewUniqueCatLabel.setText(customAdapterFilter.filterItems.get(1).getDescricao());
            }else if (customAdapterFilter.filterItems.size()==1){
                textViewUniqueCatLabel.setText(customAdapterFilter.filterItems.get(0).getDescricao());
            }

        }else{
            // With real choices, the filter icon sits under the category bar and the list sits
            // under horizontalScrollView.
            customAdapterFilter.setInvisible = false;

            RelativeLayout.LayoutParams layoutParams =(RelativeLayout.LayoutParams) imageViewFilter.getLayoutParams();
            RelativeLayout.LayoutParams layoutParams2 =(RelativeLayout.LayoutParams) listViewContent.getLayoutParams();

            layoutParams.removeRule(RelativeLayout.BELOW);
            layoutParams.addRule(RelativeLayout.BELOW,R.id.listViewFilterCategories);
            layoutParams.topMargin = LayoutUtilities.dp2px(mainActivity, 10);
            imageViewFilter.setLayoutParams(layoutParams);//causes layout update

            layoutParams2.removeRule(RelativeLayout.BELOW);
            layoutParams2.addRule(RelativeLayout.BELOW,R.id.horizontalScrollView);
            layoutParams2.topMargin = LayoutUtilities.dp2px(mainActivity, 0);
            listViewContent.setLayoutParams(layoutParams2);//causes layout update

            textViewUniqueCatLabel.setVisibility(View.GONE);

        }


        listViewFilterCategories.setAdapter(customAdapterFilter);
        listViewFilterCategories.setLayoutManager(linearLayoutManager);

        // Runs once, because it removes itself after the first layout pass. If the last chip is
        // fully visible, every chip fits, so each gets a minimum width of screen width divided by
        // chip count; for example, 1080 px over 4 chips gives 270 px. It then clicks the
        // remembered second chip when the bar has exactly two chips.
        ViewTreeObserver vto = listViewFilterCategories.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                if(linearLayoutManager.findLastCompletelyVisibleItemPosition() == (customAdapterFilter.filterItems.size()-1)) {
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    mainActivity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    int width = displayMetrics.widthPixels;
                    customAdapterFilter.wCustom = width/customAdapterFilter.filterItems.size();
                    customAdapterFilter.notifyDataSetChanged();
                }

                if(customAdapterFilter.viewToClick!=null){
                    // The click runs changeItem as if the user had tapped the only real category,
                    // and clearing the field afterwards keeps it from firing again.
                    customAdapterFilter.viewToClick.performClick();
                    customAdapterFilter.viewToClick = null;
                }
                ViewTreeObserver obs = listViewFilterCategories.getViewTreeObserver();

                obs.removeOnGlobalLayoutListener(this);
            }
        });








    }

    /**
     * Shows multimediaItemsFilterd, a filtered copy of multimediaItems, which individualFilter
     * rebuilds on every filter change.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {
        ArrayList<MultimediaItem> multimediaItemsFilterd = new ArrayList<>();
        public CustomAdapter() {
            multimediaItemsFilterd.addAll(multimediaItems);
            // Starts with no category restriction, applying only the current favourite and seen
            // flags to the full list.
            individualFilter(0,0);
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View vi = LayoutInflater.from(mainActivity)
                    .inflate(R.layout.multimedia_content_item, viewGroup, false);
            return new ViewHolder(vi);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int index) {
            final int position = index;
            // Positions refer to the filtered list, so the position passed to the details screen
            // is the index in the current filtered order.
            final MultimediaItem item = multimediaItemsFilterd.get(position);

            // Grows the shared download-state lists by one entry on each bind; onCreateView clears
            // them.
            ConstantsNew.isDownloadingList.add(false);
            ConstantsNew.DOWNLOAD_MEDIA_TO_CACHE_TASK_ARRAY_LIST.add(null);
            holder.textViewNome.setText(item.descricao+" - ");
            holder.textViewProfs.setText(item.nickname);
            holder.imageViewVisto.setVisibility(item.visto==1?View.VISIBLE:View.GONE);
            holder.relativeLayoutNewPlan.setVisibility(item.visto==1?View.VISIBLE:View.GONE);
            holder.textViewDuration.setVisibility(View.GONE);

            // Media type IDs 1 to 4 choose the type icon (image, video, pdf, audio).
            if(item.getIdTiposMedia()==1){
                holder.imageViewType.setImageResource(R.drawable.image_new);
            }else if(item.getIdTiposMedia()==2){
                holder.imageViewType.setImageResource(R.drawable.video_new);
            }else if(item.getIdTiposMedia()==3){
                holder.imageViewType.setImageResource(R.drawable.pdf_new);
            }else if(item.getIdTiposMedia()==4){
                holder.imageViewType.setImageResource(R.drawable.audio_new);
            }


            // Splits the seconds into zero-padded minutes and seconds: 125 s gives m = 2 and s =
            // 5, shown as "02:05", and 3725 s gives "62:05", because minutes are not folded into
            // hours. Zero or negative durations hide the field.
            if(item.duracaoEmSegundos>0) {
                Integer m = item.duracaoEmSegundos / 60;
                Integer s = item.duracaoEmSegundos - (m * 60);
                String min = ""+(m<10?"0"+m:m);
                String seg = ""+(s<10?"0"+s:s);
                holder.textViewDuration.setText(String.format("%s:%s",min,seg));
                holder.textViewDuration.setVisibility(View.VISIBLE);
            }else{
                holder.textViewDuration.setVisibility(View.GONE);
            }

            String desc="";
            String descSub = "";

            // Same path lookup as the notification case; the row shows only its own category,
            // while the full path goes to the details screen.
            for( MultimediaItem.Filter f : multimediaItemCategories){
                try {
                    MultimediaItem.Category c = (MultimediaItem.Category)f;
                    if (c.idCategoriasConteudo == item.idCategoriasConteudo) {
                        descSub = c.descricao;
                    }else if (c.listIdCategoriasConteudoFilho.contains(item.idCategoriasConteudo)) {
                        desc = c.descricao;
                    }
                } catch (Exception e) {
                }
            }

            String categoria = "";
            if (desc.equals("")) {
                categoria = descSub;
            } else {
                categoria = desc + " > " + descSub;
            }
            holder.textViewCategoria.setText(descSub);
            try {
                // Formatted through DatesUtilities; if that throws, the raw date string is shown.
                holder.textViewData.setText(DatesUtilities.convertDateToExt2(item.dataRegisto));
            }catch(Exception e){
                holder.textViewData.setText(item.dataRegisto);
            }

            if(item.isFav()){
                holder.imageViewAddRemoveFavs.setImageResource(R.drawable.fav_black);
            }else{
                holder.imageViewAddRemoveFavs.setImageResource(R.drawable.fav_grey);
            }


            holder.imageViewAddRemoveFavs.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The flag is flipped before the request is sent. On failure, addToFavs
                    // restores false and removeFromFavs restores true through revertFavs.
                    item.setFav(!item.isFav());
                    if (item.isFav()) {
                        addToFavs(mainActivity, item.idConteudosMedia, holder.imageViewAddRemoveFavs,item,customAdapter);
                        holder.imageViewAddRemoveFavs.setImageResource(R.drawable.fav_grey);
                    } else {
                        removeFromFavs(mainActivity, item.idConteudosMedia, holder.imageViewAddRemoveFavs,item,customAdapter);
                        holder.imageViewAddRemoveFavs.setImageResource(R.drawable.fav_grey);
                    }
                }
            });
            // Applying both memory policies skips reading from and writing to Picasso's memory
            // cache, so each bind loads the thumbnail again.
            Picasso.get().load(item.getLinkThumbnail()).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.itemImageViewThumb);

            final String finalCategoria = categoria;
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new VirtualGymMultimediaContentDetails();
                    Bundle b = new Bundle();
                    b.putInt("position", position);
                    b.putSerializable("mediaItem", item);
                    b.putString("categoria", finalCategoria);
                    fragment.setArguments(b);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.detalhes_do_conteudo), false, fragment);
                }
            });

        }

        @Override
        public int getItemCount() {
            return multimediaItemsFilterd.size();
        }

        /**
         * Uses the top bar's active ID, and the subcategory bar's active ID only while a
         * subcategory is selected; any missing value stays 0, which means no restriction.
         */
        public void individualFilter(){
            int i1 = 0;
            int i2 = 0;
            if(customAdapterFilter!=null) {
                i1 = customAdapterFilter.activeID;
            }
            if(customAdapterFilter2!=null && subCategorySelected) {
                i2 = customAdapterFilter2.activeID;
            }
            individualFilter(i1,i2);
        }

        /**
         * Filters in two stages. First by category: main 0 keeps everything; a main ID with child
         * 0 keeps items whose category is one of main's children; a child ID keeps items in
         * exactly that category. For example, main 3 with children [4, 7] keeps items in 4 or 7
         * but not items filed directly under 3. If no category has the main ID, list stays null
         * and nothing is kept. Second, the favourite and seen flags are applied.
         */
        public void individualFilter(int main,int child) {
            multimediaItemsFilterd.clear();
            List<Integer> list = null;
            ArrayList<MultimediaItem> tempoList = new ArrayList<>();
            if (main==0){
                tempoList.addAll(multimediaItems);
            }else{
                    if (child==0){
                        for (MultimediaItem.Filter f: multimediaItemCategories
                        ) {
                            if (f.getId() == main) {
                                list = f.getListIdFilho();
                                break;
                            }
                        }
                        if (list!=null) {
                            for (MultimediaItem item : multimediaItems) {
                                if (list.contains(item.idCategoriasConteudo)) {
                                    tempoList.add(item);
                                }
                            }
                        }
                    }else {

                        for (MultimediaItem item : multimediaItems) {
                            if (item.idCategoriasConteudo == child) {
                                tempoList.add(item);
                            }
                        }
                    }

            }

            for (MultimediaItem item : tempoList) {
                boolean energy = true;
                boolean exp = true;
                // An item passes the favourites check when it matches the chosen option or when
                // neither option is chosen.
                if((favsSelected && item.isFav()) || (notFavsSelected && !item.isFav()) || (!favsSelected && !notFavsSelected)){
                    energy = true;
                }else{
                    energy=false;
                }
                // With vistosSelected it keeps the items seen (visto 1, as the seen icon in
                // onBindViewHolder), and with notVistosSelected those not seen yet.
                if((vistosSelected && item.visto!=0) || (notVistosSelected && item.visto==0) || (!vistosSelected && !notVistosSelected)){
                    exp = true;
                }else{
                    exp=false;
                }
                if(energy && exp) {
                    multimediaItemsFilterd.add(item);
                }
            }
            // The whole list is redrawn, because items can both appear and disappear.
            notifyDataSetChanged();
        }

    }

    /**
     * Posts {numSocio, fk_idConteudosMedia} as JSON to addContentToFavs. A success field of 1
     * refreshes the adapter; any other result shows a toast and calls revertFavs(false) to undo
     * the flip made before the call. v may be the row's ImageButton or a MenuItem, and revertFavs
     * handles either.
     */
    public static void addToFavs(final Activity activity,
                                            final int idConteudosMedia,Object v,MultimediaItem m,CustomAdapter customAdapter){
        final SharedPreferences prefs = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        JSONObject bodyParams = new JSONObject();
        StringEntity entity = null;
        try {
            bodyParams.put("numSocio", prefs.getString("numSocio", ""));
            bodyParams.put("fk_idConteudosMedia", idConteudosMedia);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        entity = new StringEntity(bodyParams.toString(), "UTF-8");
        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL,"apiMediaContent.php?method=addContentToFavs",entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject response = new JSONObject(responseString);
                    // The success field is read as a string and parsed, so a non-numeric value
                    // throws and takes the catch path, which shows a toast and reverts.
                    int successCall = Integer.parseInt(response.getString("successAddContentToFavs"));
                    if (successCall == 1) {
                        if(customAdapter!=null) {
                            customAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(activity,response.getString("message"),Toast.LENGTH_SHORT).show();
                        revertFavs(false,v,m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity,R.string.multimedia_content_1,Toast.LENGTH_SHORT).show();
                    revertFavs(false,v,m);
                }
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // A transport failure reverts the flag without showing a toast.
                revertFavs(false,v,m);
            }
        });
    }

    /**
     * Mirror of addToFavs for removeContentFromFavs: on any failure it restores the favourite
     * state to true.
     */
    public static void removeFromFavs(final Activity activity,
                                    final int idConteudosMedia,Object v,MultimediaItem m,CustomAdapter customAdapter){
        final SharedPreferences prefs = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        JSONObject bodyParams = new JSONObject();
        StringEntity entity = null;
        try {
            bodyParams.put("numSocio", prefs.getString("numSocio", ""));
            bodyParams.put("fk_idConteudosMedia", idConteudosMedia);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        entity = new StringEntity(bodyParams.toString(), "UTF-8");
        RestClient.currentToken = activity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        // Posts the same body shape as addToFavs, so the server identifies the member and the
        // content item the same way.
        RestClient.postJson(activity.getApplicationContext(), Constants.BASE_URL,"apiMediaContent.php?method=removeContentFromFavs",entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String responseString = "";
                try {
                    responseString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject response = new JSONObject(responseString);
                    int successCall = Integer.parseInt(response.getString("successRemoveContentFromFavs"));
                    if (successCall == 1) {
                        if(customAdapter!=null) {
                            customAdapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(activity,response.getString("message"),Toast.LENGTH_SHORT).show();
                        revertFavs(true,v,m);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(activity,R.string.multimedia_content_2,Toast.LENGTH_SHORT).show();
                    revertFavs(true,v,m);
                }
            }
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] errorResponse, Throwable e) {
                // Unlike addToFavs, a transport failure here also shows a toast before reverting.
                Toast.makeText(activity,R.string.multimedia_content_2,Toast.LENGTH_SHORT).show();
                revertFavs(true,v,m);
            }
        });
    }

    /**
     * Sets the item's flag first, then tries to update v as an ImageButton and then as a MenuItem.
     * The cast that does not match throws and is swallowed, so only the matching kind gets its
     * icon changed.
     */
    public static void revertFavs(boolean isFav,Object v,MultimediaItem m){
        m.setFav(isFav);
        try {
            ImageButton b = (ImageButton) v;
            if (isFav) {
                b.setImageResource(R.drawable.favorite_bar_button);
            } else {
                b.setImageResource(R.drawable.not_favorite_bar_button);
            }
        }catch (Exception e){

        }
        try {
            MenuItem b = (MenuItem) v;
            if (isFav) {
                b.setIcon(R.drawable.favorite_bar_button);
            } else {
                b.setIcon(R.drawable.not_favorite_bar_button);
            }
        }catch (Exception e){

        }
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View vi;
        ImageView itemImageViewThumb;
        TextView textViewCategoria;
        ImageView imageViewVisto;
        ImageButton imageViewAddRemoveFavs;
        TextView textViewNome;
        TextView textViewData;
        ImageView imageViewType;
        TextView textViewDuration;
        CardView cardView;
        ImageView imageViewHolder;
        TextView textViewProfs;
        RelativeLayout relativeLayoutNewPlan;

        /**
         * Looks up each row view once per created holder; the left drawables for the date and
         * duration are set here with a 10 dp size, not on every bind.
         */
        public ViewHolder(View itemView){
            super(itemView);
            vi=itemView;
            itemImageViewThumb =(ImageView) vi.findViewById(R.id.itemImageViewThumb);
            imageViewHolder =(ImageView) vi.findViewById(R.id.imageViewHolder);
            imageViewVisto =(ImageView) vi.findViewById(R.id.imageViewVisto);
            imageViewAddRemoveFavs =(ImageButton) vi.findViewById(R.id.imageViewAddRemoveFavs);
            textViewNome =(TextView) vi.findViewById(R.id.textViewNome);
            textViewCategoria =(TextView) vi.findViewById(R.id.textViewCategoria);
            textViewData =(TextView) vi.findViewById(R.id.textViewData);
            cardView =(CardView) vi.findViewById(R.id.cardView);
            imageViewType =(ImageView) vi.findViewById(R.id.imageViewType);
            relativeLayoutNewPlan=(RelativeLayout) vi.findViewById(R.id.relativeLayoutNewPlan);
            textViewDuration =(TextView) vi.findViewById(R.id.textViewDuration);
            textViewProfs = vi.findViewById(R.id.textViewProfs);
            LayoutUtilities.setLeftDrawable(mainActivity,textViewData,R.drawable.evento_schedule,LayoutUtilities.dp2px(mainActivity, 10));
            LayoutUtilities.setLeftDrawable(mainActivity,textViewDuration,R.drawable.class_hour,LayoutUtilities.dp2px(mainActivity, 10));

        }
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {
        View vi;
        TextView textViewDesc;

        /**
         * The same holder serves both chip layouts, so each layout has to provide textViewDesc.
         */
        public ViewHolderFilters(View itemView){
            super(itemView);
            vi=itemView;
            textViewDesc =(TextView) vi.findViewById(R.id.textViewDesc);

        }
    }

    /**
     * With type 0, it builds the top bar: an "all" chip with ID 0, then every category that has
     * children. With a type greater than 0, type is a category ID and the bar holds the categories
     * listed as that category's children, in multimediaItemCategories order. For example,
     * categories 3 (children [4, 7]), 4 and 7 give the top bar [all, 3], and type 3 gives [4, 7].
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {
        ArrayList<MultimediaItem.Filter> filterItems;
        int type;
        LinearLayoutManager linearLayoutManager;

        /**
         * ID of the selected chip. In the top bar, 0 is "all"; in a subcategory bar, 0 means no
         * chip has been tapped yet.
         */
        int activeID =0;
        /**
         * Minimum chip width set by setAdapter's layout listener; 0 keeps each chip's natural
         * width.
         */
        int wCustom = 0;
        /**
         * Hides every chip while keeping its space, used when the top bar has no real choice.
         */
        boolean setInvisible = false;
        /**
         * Remembers the second chip when there are exactly two, so setAdapter can auto-select it
         * after the first layout.
         */
        View viewToClick = null;

        public CustomHorizontalFilterAdapter(int type,LinearLayoutManager linearLayoutManager) {
            this.type=type;
            this.linearLayoutManager=linearLayoutManager;
            filterItems = new ArrayList<>();
            List<Integer> list = null;
            if(type==0){
                // The "all" chip is a synthetic category with ID 0 and no child list.
                filterItems.add(new MultimediaItem.Category(0,mainActivity.getSafeString(R.string.AllDays),null));
            }
            for (MultimediaItem.Filter f: multimediaItemCategories
                 ) {
                if(type==0 && f.getListIdFilho().size()>0) {
                    filterItems.add(f);
                }else if(f.getId() == type) {
                    list = f.getListIdFilho();
                }
            }
            if (list!=null) {
                // This second pass keeps the order of multimediaItemCategories, not the order of
                // the parent's child list.
                for (MultimediaItem.Filter f : multimediaItemCategories) {
                    if (list.contains(f.getId())) {
                        filterItems.add(f);
                    }
                }
            }
        }



        @NonNull
        @Override
        public ViewHolderFilters onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Subcategory bars use their own item layout.
            View vi = type>0?LayoutInflater.from(mainActivity)
                    .inflate(R.layout.multimedia_horizontal_filter_item2, viewGroup, false):
                    LayoutInflater.from(mainActivity)
                            .inflate(R.layout.multimedia_horizontal_filter_item, viewGroup, false);
            return new ViewHolderFilters(vi);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolderFilters holder, final int index) {
            final int position = index;
            final MultimediaItem.Filter item = filterItems.get(position);
            holder.textViewDesc.setText(item.getDescricao());
            // Applied on every bind so that recycled views follow the current setInvisible value.
            holder.vi.setVisibility(setInvisible?View.INVISIBLE:View.VISIBLE);
            if(filterItems.size()==2 && position==1){
                viewToClick = holder.vi;
            }
            if(wCustom>0){
                holder.vi.setMinimumWidth(wCustom);
            }
            // Subcategory chips always get the inactive style; the chosen subcategory is instead
            // shown through the label set by changeSubCategory.
            if (type>0){
                holder.textViewDesc.setBackgroundResource(R.drawable.background_grey_circle3);
                Typeface typeface = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
                holder.textViewDesc.setTypeface(typeface);
                holder.textViewDesc.setTextColor(ResourcesCompat.getColor(getResources(), R.color.de_active_color, null));
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            }else{
                // In the top bar, only the chip matching activeID gets the bold active style;
                // notifyDataSetChanged in changeItem restyles the others.
                if(item.getId()==activeID) {
                    holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                    Typeface typeface = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
                    holder.textViewDesc.setTypeface(typeface);
                    holder.textViewDesc.setTextColor(ResourcesCompat.getColor(getResources(), R.color.active_color, null));
                    holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,14);

                }else{
                    holder.textViewDesc.setBackgroundResource(Color.parseColor("#00000000"));
                    Typeface typeface = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);
                    holder.textViewDesc.setTypeface(typeface);
                    holder.textViewDesc.setTextColor(ResourcesCompat.getColor(getResources(), R.color.de_active_color, null));
                    holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
            }
            }

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeItem(item,holder,position);
                }
            });

        }

        /**
         * For a top-bar tap, it first clears all filters, then builds the subcategory bar for the
         * chosen category and decides whether that bar is visible. clearFilters runs while
         * activeID still holds the previous chip, so the visibility set right after overrides what
         * clearFilters chose. The active ID and styles are then updated, and the list is
         * refiltered, either directly or through changeSubCategory for a subcategory tap.
         */
        public void changeItem(final MultimediaItem.Filter item,final ViewHolderFilters holder,final int position){
            try{
            if (type==0){
                clearFilters();
                if (item.getId()==0){
                    listViewFilterSubCategories.setVisibility(View.INVISIBLE);
                }else {
                    final LinearLayoutManager linearLayoutManager2 = new LinearLayoutManager(mainActivity, RecyclerView.HORIZONTAL, false);
                    customAdapterFilter2 = new CustomHorizontalFilterAdapter(item.getId(), linearLayoutManager2);
                    // A subcategory bar with one chip or none is hidden, and the list layout is
                    // left as it is.
                    if (customAdapterFilter2.getItemCount() <= 1) {
                        listViewFilterSubCategories.setVisibility(View.INVISIBLE);
                    }else{
                        listViewFilterSubCategories.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams2 =(RelativeLayout.LayoutParams) listViewContent.getLayoutParams();

                        layoutParams2.removeRule(RelativeLayout.BELOW);
                        layoutParams2.addRule(RelativeLayout.BELOW,R.id.horizontalScrollView);
                        layoutParams2.topMargin = LayoutUtilities.dp2px(mainActivity, 0);

                        listViewContent.setLayoutParams(layoutParams2);//causes layout update
                    }
                    listViewFilterSubCategories.setAdapter(customAdapterFilter2);
                    listViewFilterSubCategories.setLayoutManager(linearLayoutManager2);

                }
            }

            activeID = item.getId();
            notifyDataSetChanged();

            // Top-bar taps and a zero ID refilter right away. A subcategory tap goes through
            // changeSubCategory(true), which sets subCategorySelected so that individualFilter
            // uses this chip's ID as the child.
            if((type==0 || activeID==0) ) {
                customAdapter.individualFilter();
            }else{
                changeSubCategory(true,item.getDescricao());
            }

                // Measures the chip with unspecified size specs, then scrolls so that a chip at
                // the edge of the bar comes into view: the first visible position scrolls to
                // itself, and the last visible position uses an offset of 1. Any exception in
                // changeItem is swallowed.
                holder.vi.measure(0,0);

                if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                    linearLayoutManager.scrollToPosition(position);
                } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                    linearLayoutManager.scrollToPositionWithOffset(position, 1);
                }
        } catch (Exception e) {
        }
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * Status 1 means the token was renewed: every queued code 1 triggers a fresh content fetch, so
     * two queued entries give two fetches, and the queue is then emptied. Any other status logs
     * the user out, and the queue is left as it is.
     */
    @Override
    public void onTokenChange(Integer status) {
        if(status == 1) {
            if (requestToReload.size() > 0) {
                for (Integer i : requestToReload) {
                    if (i.equals(1)) {
                        getListOfMultimediaItems(true);
                    }
                }
            }
            requestToReload.clear();
        }else{
            mainActivity.logout();
        }
    }

}
