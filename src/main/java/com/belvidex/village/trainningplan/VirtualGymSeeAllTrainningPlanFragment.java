/*
 * Shows a client's training plans in a paged list with active and expired sections, per-row
 * expand, open, edit, clone and delete actions, and a multi-select delete mode. Plans come from a
 * JSON array in the arguments, used as page one, or from getHistoricalOfTrainingPlanByClient 25 at
 * a time. setAdapter appends each page's actives, then its expired plans, to allItems, which the
 * adapter renders, and a scroll listener fetches the next page once the last row shows. Deletes
 * send comma-joined ids to deleteTrainingPlanByClient and drop them from every list on success.
 * importarAssets must run before the rest.
 */
package com.belvidex.village.trainningplan;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.TrainingPlanInfo;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.LoginUtilities;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the fragment with the list of user training plans
 *
 */
public class VirtualGymSeeAllTrainningPlanFragment extends Fragment implements TokenObserver {

    /**
     * The shadow, cancel, select-all and apply views belong to delete mode: toogleDelete makes
     * them visible when the mode turns on and gone when it turns off, moving the add and delete
     * icons the other way.
     */
    View viewShadow;
    TextView textViewCancelDelete, textViewSelectAll;
    Button buttonApply;
    /**
     * imageViewAdd opens the create screen for a new plan, and imageViewDelete switches delete
     * mode on; both listeners are attached in setAdapter, so they do nothing before the first page
     * is shown.
     */
    ImageView imageViewAdd, imageViewDelete;
    RecyclerView recyclerView;
    /**
     * Created once, on the first setAdapter call, over allItems; later pages only notify it,
     * because it renders that same list object.
     */
    CustomAdapter adapter;
    /**
     * Running counter used by setAdapter to number every loaded plan in descending order; it is
     * recomputed from the list sizes on each call, so its leftover value is never read.
     */
    int aux;
    // The active training plane list
    List<TrainingPlanInfo> actives;
    // The expired training plane list
    List<TrainingPlanInfo> expired;
    // The identifier of the type of plan
    int idTipoPlanoTreino;
    // Auxiliary attribute to iterate the images that are on the folder drawable
    int nextImg = 1;
    // The simple data of the desired format for database
    SimpleDateFormat simpleDateFormatDataBase;
    // If it is the last (initially false)
    Boolean lastPage = false;
    // The instance of the CustomProgressDialog
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * The "com.virtualgym" preferences, read for numSocio and accessToken before each load
     * request.
     */
    private SharedPreferences prefs;

    /**
     * Read and then cleared in onTokenChange after a successful token change.
     */
    private Integer requestToReload = null;
    private Subject mAccessTokenUtilities;

    /**
     * Null until the first request; getAllTrainingPlanInfo turns null into 1 and otherwise adds
     * one, and a failed request takes one back so the same page is asked for again.
     */
    Integer page;
    /**
     * Both the number of rows requested and the end test: a reply with fewer rows than this sets
     * lastPage. With 25, page 3 starts at offset 50.
     */
    int pageSize = 25;
    /**
     * Zero-based index of the first row requested, derived from page and pageSize just before each
     * request.
     */
    int pageOffset;
    /**
     * Non-null together with adapter once the list has been set up; setAdapter uses that pair to
     * choose between notifying and creating.
     */
    LinearLayoutManager linearLayoutManager;
    /**
     * True from the start of a page request until its callback finishes, so the scroll listener
     * does not start a second request for the same page while one is pending.
     */
    boolean isLoadingMoreItems = false;
    LinearLayout linearLayoutApply;
    /**
     * Every plan loaded so far, page after page, each page's active plans ahead of its expired
     * ones. The adapter holds this exact list, so appending here and notifying is what shows a new
     * page.
     */
    ArrayList<TrainingPlanInfo> allItems = new ArrayList<>();

    // Main activity reference
    MainActivity mainActivity;

    /**
     * Whether delete mode is on; onBindViewHolder reads it to show or hide each row's checkbox.
     */
    private boolean showToDelete = false;
    /**
     * Current state of the select-all toggle; each tap flips it and copies it into every loaded
     * plan's checkedForDelete.
     */
    private boolean selectedAllState = false;

    /**
     * Imports the views and utilities used by the fragment
     *
     * @param rootView The view
     */
    public void importarAssets(View rootView) {
        // Shared progress dialog instance, shown by the load and delete requests and hidden in
        // their callbacks.
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        // Needs mainActivity to be set already; onCreateView assigns it before calling this
        // method.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // Year-month-day pattern used to parse each plan's inicio and fim, both when splitting
        // argument plans and when colouring rows in the adapter.
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd");

        // The views looked up here are all children of the inflated fragment layout and are kept
        // for the listeners set in setAdapter and toogleDelete.
        recyclerView = rootView.findViewById(R.id.recyclerView);
        imageViewDelete = rootView.findViewById(R.id.imageViewDelete);
        imageViewAdd = rootView.findViewById(R.id.imageViewAdd);

        textViewCancelDelete = rootView.findViewById(R.id.textViewCancelDelete);
        textViewSelectAll = rootView.findViewById(R.id.textViewSelectAll);

        linearLayoutApply = rootView.findViewById(R.id.linearLayoutApply);
        viewShadow = rootView.findViewById(R.id.viewShadow);
        buttonApply = rootView.findViewById(R.id.buttonApply);
    }

    /**
     * On create view (Inflates the contained layout)
     *
     * @param inflater           LayoutInflater inflater
     * @param container          ViewGroup container
     * @param savedInstanceState Bundle savedInstanceState
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.see_all_trainning_plan, container, false);
        // The main activity reference
        mainActivity = (MainActivity) getActivity();
        // Must come after the activity assignment, because importarAssets reads preferences
        // through mainActivity.
        importarAssets(rootView);

        // With arguments present, the plans are parsed from the "trainingPlanInfoList" JSON
        // string; if that key is missing the empty default makes the JSONArray constructor throw,
        // the catch below runs, and the lists stay null so a request is made instead.
        if (getArguments() != null) {
            try {
                JSONArray jsonArray = new JSONArray(getArguments().getString("trainingPlanInfoList", ""));
                if (!jsonArray.equals("")) {
                    // The lists are only created once the array has parsed, so a null pair later
                    // on means no usable argument data.
                    actives = new ArrayList<>();
                    expired = new ArrayList<>();
                    TrainingPlanInfo trainingPlanInfo;
                    // For each current or recent training period, add to the respective list
                    JSONObject jo;
                    for (int i = 0; i < jsonArray.length(); i++) {
                        jo = jsonArray.getJSONObject(i);
                        // Every key read here is required: a missing one throws JSONException,
                        // which ends the whole loop and keeps only the plans added before it. Here
                        // "lido" is read as a JSON boolean.
                        trainingPlanInfo = new TrainingPlanInfo(jo.getInt("id_planoTreino"), jo.getInt("idTipoPlanoTreino"), jo.getString("professor"), jo.getInt("numEsquema"), jo.getString("objectivo"), jo.getInt("idObjetivo"), jo.getString("inicio"), jo.getString("fim"), jo.getInt("frequencia"), jo.getInt("peso"), jo.getInt("altura"), jo.getString("metodoTreino"), jo.getString("modoAplicacao"), jo.getString("tipoTrabalhoMuscular"), jo.getString("intensidade"), jo.getString("observacoes"), jo.getBoolean("lido"));
                        // descricaoTipoPlano is optional and is set only when the object carries
                        // it.
                        if (jo.has("descricaoTipoPlano"))
                            trainingPlanInfo.descricaoTipoPlano = jo.getString("descricaoTipoPlano");
                        // Each plan overwrites the type id, but the argument value read after the
                        // loop replaces it anyway.
                        idTipoPlanoTreino = jo.getInt("idTipoPlanoTreino");
                        // Current or recent
                        try {
                            // A plan is active only when the current instant lies strictly between
                            // its parsed start and end, both at midnight. A plan starting today
                            // counts as active, since now is after that midnight; a plan ending
                            // today counts as expired, since now is already past the end's
                            // midnight.
                            Date startDate = simpleDateFormatDataBase.parse(trainingPlanInfo.inicio);
                            Date endDate = simpleDateFormatDataBase.parse(trainingPlanInfo.fim);
                            Date now = new Date();
                            // If current, add to the list of current plans, otherwise, add to the expired plan list
                            if (now.after(startDate) && now.before(endDate)) {
                                actives.add(trainingPlanInfo);
                            } else {
                                expired.add(trainingPlanInfo);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The argument value wins over any type read from the plans; it is 0 when the key is
            // absent.
            idTipoPlanoTreino = getArguments().getInt("idTipoPlanoTreino", 0);
        }
        // Only plan type 2 makes the options row visible; for other types the row keeps the
        // visibility it has in the layout.
        if (idTipoPlanoTreino == 2)
            rootView.findViewById(R.id.relativeLayoutOptions).setVisibility(View.VISIBLE);

        // If the training periods are null do the request
        if (actives == null && expired == null) {
            // No argument lists means nothing to show yet, so the first page is fetched from the
            // server.
            getAllTrainingPlanInfo();
        } else {
            // The list from the arguments stands for the first page, so scrolling to its end
            // loads page two.
            page = 1;
            // Fill the training periods
            setAdapter();
        }
        // The view is returned right away; when a request was started, the list fills in later
        // from its callback.
        return rootView;
    }

    /**
     * Loads the next page into fresh actives and expired lists, so those two lists hold only the
     * latest page while allItems keeps growing. nextImg is reset so the image cycle starts over
     * with each page.
     */
    public void getAllTrainingPlanInfo() {
        nextImg = 1;
        // The current training period list
        actives = new ArrayList<>();
        // The expired training period list
        expired = new ArrayList<>();

        // Shown before the request and hidden at the start of either callback.
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Already a request
        isLoadingMoreItems = true;

        // First call gives page 1, each later call the next page; the arguments path sets 1
        // beforehand, so its first scroll load asks for page 2.
        if (page == null) {
            page = 1;
        } else {
            page++;
        }

        // Page 2 with 25 rows per page gives offset 25, so the server skips the first 25 plans.
        pageOffset = (page - 1) * pageSize;

        // The parameters to insert in the request
        RequestParams params = new RequestParams();
        // numSocio must be stored as a numeric string, since it is parsed to an int here before
        // being sent.
        params.put("numSocio", Integer.parseInt(prefs.getString("numSocio", "")));
        params.put("fk_idTipoPlanoTreino", idTipoPlanoTreino);
        params.put("pageOffset", pageOffset);
        params.put("pageSize", pageSize);
        // The asynchronous request to get the training periods
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        // The callbacks below run later; this method returns as soon as the request is started.
        RestClient.get("api.php?method=getHistoricalOfTrainingPlanByClient", params, new AsyncHttpResponseHandler() {
            // When the call returns with success
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Hidden first, so the dialog is gone before any error message is shown.
                customProgres.hideProgress();

                String response = "";
                try {
                    // If decoding fails, response stays empty and the JSONObject constructor below
                    // throws, which leads to the generic error dialog.
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // The response
                    JSONObject json = new JSONObject(response);
                    // A missing success key throws JSONException and reaches the generic error
                    // dialog in the catch.
                    Integer successGetHistoricalOfTrainingPlan = json.getInt("successGetHistoricalOfTrainingPlan");
                    if (successGetHistoricalOfTrainingPlan == 1) {
                        Integer currentObjectivesLoaded = 0;
                        // The JSONArray
                        JSONArray jsonArray = new JSONArray();
                        // A success reply without the array counts as an empty page: length 0 is
                        // below pageSize, so lastPage is set and setAdapter still runs.
                        if (json.has("getHistoricalOfTrainingPlan")) {
                            jsonArray = json.getJSONArray("getHistoricalOfTrainingPlan");
                        }
                        // A reply of 25 rows leaves lastPage false and 7 rows sets it. If the
                        // final page holds exactly 25, one more request is made, returns no rows
                        // and then sets it.
                        if (jsonArray.length() < pageSize) {
                            lastPage = true;
                        }
                        // For each training period
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jo = jsonArray.getJSONObject(i);
                            // The server sends the text "null" for plans without a professor, and
                            // those get the label "Meu" instead.
                            String professor = jo.getString("Professor");
                            if (professor.equals("null"))
                                professor = "Meu";
                            // Unlike the argument path, "lido" arrives here as an int, and only
                            // the value 1 counts as read.
                            TrainingPlanInfo trainingPlanInfo = new TrainingPlanInfo(jo.getInt("id_planoTreino"), jo.getInt("fk_idTipoPlanoTreino"), professor, jo.getInt("numEsquema"), jo.getString("objectivo"), jo.getInt("idObjetivo"), jo.getString("inicio"), jo.getString("fim"), jo.getInt("frequencia"), jo.getInt("peso"), jo.getInt("altura"), jo.getString("metodoTreino"), jo.getString("modoAplicacao"), jo.getString("tipoTrabalhoMuscular"), jo.getString("intensidade"), jo.getString("observacoes"), (jo.getInt("lido") == 1));
                            // editado and expirado are set only when present, and only the value 1
                            // makes them true.
                            if (jo.has("editado"))
                                trainingPlanInfo.editado = jo.getInt("editado") == 1;
                            if (jo.has("expirado"))
                                trainingPlanInfo.expirado = jo.getInt("expirado") == 1;
                            if (jo.has("descricaoTipoPlano"))
                                trainingPlanInfo.descricaoTipoPlano = jo.getString("descricaoTipoPlano");
                            // getIdentifier looks up a drawable named "tp" plus the counter and
                            // returns 0 when no such drawable exists.
                            trainingPlanInfo.imgResource = mainActivity.getResources().getIdentifier("tp" + nextImg, "drawable", mainActivity.getPackageName());
                            // For the next plan, next image
                            nextImg++;
                            // The counter cycles from 1 to 23: plan n of a page gets image ((n -
                            // 1) mod 23) + 1, so the 30th plan gets tp7.
                            if (nextImg > 23)
                                nextImg = 1;
                            if (jo.has("linkImg"))
                                trainingPlanInfo.linkImg = jo.getString("linkImg");

                            // If not expired add to the current list, otherwise to the expired list
                            if (!trainingPlanInfo.expirado) {
                                actives.add(trainingPlanInfo);
                            } else {
                                expired.add(trainingPlanInfo);
                            }
                        }
                        // Fill recycler view
                        setAdapter();
                    } else if (json.has("title") && json.has("message")) {
                        // Notification that is exibhited
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, json.getString("title"), json.getString("message"));
                        // Negative button is displayed
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        // Show notification
                        customDialog.showDialog();
                    } else {
                        // Notification that is exibhited
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3));
                        // Negative button is displayed
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        // Show notification
                        customDialog.showDialog();
                    }
                } catch (JSONException e) {
                    // Malformed JSON or a missing required key lands here; plans parsed before the
                    // error are in actives or expired but are not appended to allItems.
                    e.printStackTrace();
                    // Notification that is exibhited
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_2), mainActivity.getSafeString(R.string.trainning_history_3));
                    // Negative button is displayed
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                    // Show notification
                    customDialog.showDialog();
                }

                // Cleared only after the page has been appended, so the scroll events caused by
                // the refresh cannot start another request too early.
                isLoadingMoreItems = false;
            }

            // When the call return fails
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // Failure shows no rows and takes the page number back: a failed page 3 leaves
                // page at 2, so the next scroll asks for 3 again; a failed first request leaves 0,
                // which the next call raises to 1.
                customProgres.hideProgress();
                page--;
                isLoadingMoreItems = false;
                // Notification that is exibhited
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                // Negative button is displayed
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                // Show notification
                customDialog.showDialog();
            }
        });
    }

    /**
     * Merges the latest page into allItems and wires the list's listeners; it is called once per
     * loaded page and re-attaches all button listeners every time.
     */
    private void setAdapter() {
        // Every item is renumbered, not only the new ones. With 25 plans already loaded and a page
        // of 10, aux starts at 35: the first plan gets position 35 and the last gets 1.
        aux = allItems.size() + actives.size() + expired.size();
        // exp copies the section each plan was placed in, and the adapter uses it to choose the
        // section header.
        for (TrainingPlanInfo t : actives) {
            t.exp = false;
        }
        for (TrainingPlanInfo t : expired) {
            t.exp = true;
        }
        allItems.addAll(actives);
        allItems.addAll(expired);
        for (TrainingPlanInfo t : allItems) {
            t.position = aux;
            aux--;
        }
        // Once the adapter exists it already points at allItems, so notifying is enough to show
        // the appended page.
        if (linearLayoutManager != null && adapter != null) {
            adapter.notifyDataSetChanged();
            // The creation of layout manager and repective adapter
        } else {
            // The linear layout manager
            linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);
            // The adapter keeps a reference to allItems, not a copy, which is why later pages only
            // need a notify.
            adapter = new CustomAdapter(linearLayoutManager, allItems);
            // The set adapter for the new layout manager
            recyclerView.setAdapter(adapter);
            // The new layout manager
            recyclerView.setLayoutManager(linearLayoutManager);

            // Infinite scrolling: the listener reads the layout manager's visible range after
            // every scroll step.
            recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    // The visible count is last minus first visible position plus one, so with
                    // rows 20 to 25 showing it is 6.
                    super.onScrolled(recyclerView, dx, dy);

                    // Obtain the number of the first visible item
                    int firstVisibleItemPos = linearLayoutManager.findFirstVisibleItemPosition();
                    // The number of visible items
                    int visibleItemCount = linearLayoutManager.findLastVisibleItemPosition() - firstVisibleItemPos + 1;
                    // The total of items in the list
                    int itemCount = linearLayoutManager.getItemCount();

                    // If the first visible item is the first one in the list
                    if (firstVisibleItemPos == 0 && visibleItemCount == 0) {

                        // if the last item is visible
                    } else if (firstVisibleItemPos + visibleItemCount == itemCount) {
                        // The next page loads when the last row is visible: first visible 20, 6
                        // visible and 26 items gives 26, equal to the count. The guard stops a
                        // second request while one is pending or after the final page.
                        if (!isLoadingMoreItems && !lastPage) {
                            getAllTrainingPlanInfo();
                        }
                    }
                }
            });
        }

        // The numEsquema sent to the create screen is the size of actives plus expired, the lists
        // of the most recently loaded page, plus one.
        imageViewAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragmentCreate = new VirtualGymCreateTrainningPlanFragment();
                Bundle bundleCreate = new Bundle();
                bundleCreate.putInt("numEsquema", (actives.size() + expired.size()) + 1);
                fragmentCreate.setArguments(bundleCreate);
                mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, fragmentCreate);
            }
        });

        // The delete icon and the cancel text both call the same toggle, so each tap switches
        // delete mode on or off.
        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toogleDelete();
            }
        });

        textViewCancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toogleDelete();
            }
        });

        textViewSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label shows the action the next tap will perform, switching between removing
                // the selection and selecting all.
                selectedAllState = !selectedAllState;
                if (selectedAllState) {
                    textViewSelectAll.setText(mainActivity.getSafeString(R.string.remove_selected));
                } else {
                    textViewSelectAll.setText(mainActivity.getSafeString(R.string.select_all_label));
                }

                // Every item loaded so far is marked, from all the pages.
                for (TrainingPlanInfo t : allItems) {
                    // The checkboxes are not touched directly; the flag is stored on the items and
                    // the notify below rebinds every visible row from it.
                    t.checkedForDelete = selectedAllState;
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Sets the bottom menu's background for normal mode; toogleDelete switches it to the other
        // state while delete mode is on.
        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);

        // Apply only sends checked plans. If none is checked the request still goes out, with an
        // empty id list.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collects the checked items of all the pages loaded and sends them to the server
                // in a single delete request.
                ArrayList<TrainingPlanInfo> itemsToDelete = new ArrayList<>();
                for (TrainingPlanInfo t : allItems) {
                    if (t.checkedForDelete) {
                        itemsToDelete.add(t);
                    }
                }
                // The list form of deletePlan does the request and removes the plans from every
                // list only after the server confirms.
                deletePlan(itemsToDelete);
            }
        });
    }

    /**
     * Flips delete mode. The add and delete icons become INVISIBLE and keep their space, while the
     * delete-mode views go GONE when it ends.
     */
    private void toogleDelete() {
        showToDelete = !showToDelete;
        if (showToDelete) {
            imageViewDelete.setVisibility(View.INVISIBLE);
            imageViewAdd.setVisibility(View.INVISIBLE);
            textViewCancelDelete.setVisibility(View.VISIBLE);
            textViewSelectAll.setVisibility(View.VISIBLE);
            linearLayoutApply.setVisibility(View.VISIBLE);
            viewShadow.setVisibility(View.VISIBLE);
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        } else {
            imageViewDelete.setVisibility(View.VISIBLE);
            imageViewAdd.setVisibility(View.VISIBLE);
            textViewCancelDelete.setVisibility(View.GONE);
            textViewSelectAll.setVisibility(View.GONE);
            linearLayoutApply.setVisibility(View.GONE);
            viewShadow.setVisibility(View.GONE);
            MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);
        }


        // Rebinding every row is what shows or hides the checkboxes. The adapter is non-null here
        // because the listeners that call this method are attached in setAdapter after it is
        // created.
        adapter.notifyDataSetChanged();
    }

    /**
     * The chosen plan is stored in the static LoginUtilities field before the activity closes its
     * fragments and reloads the training plan screen, so it is already set when that screen is
     * rebuilt.
     */
    private void openTrainingPlan(TrainingPlanInfo trainingPlanInfo) {
        LoginUtilities.lastOpenPlan = trainingPlanInfo;
        mainActivity.closeAllFragmentsAndReload(MenuTitles.title_Plano_Treino, MenuTitles.title_Plano_Treino);
    }

    /**
     * Holds the looked-up views of one plan row so binding does not search the layout again; the
     * holders are recycled across plans.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        private TrainingPlanInfo item;
        RelativeLayout relativeLayoutNewPlan,
                relativeLayoutSecondContent,
                relativeLayoutFourthContent,
                relativeLayoutMain;
        TextView
                textViewExtraLabel,
                textViewState,
                textViewPlanNumber,
                textViewPlanObjective,
                textViewDatesIni,
                textViewDatesFin,
                textViewProfs,
                textViewShowPlan,
                textViewShowPlan2,
                textViewDelete,
                textViewEdit,
                textViewClone;

        View viewVerticalLabel,
                viewVerticalSeparator,
                viewVerticalSeparator4,
                itemRootView;

        /**
         * Shown only in delete mode; its state is mirrored into the bound plan's checkedForDelete.
         */
        CheckBox checkBoxDelete;

        ImageView imageViewShowPlan,
                imageViewShowPlan2,
                imageViewDelete,
                imageViewEdit,
                imageViewClone,
                imageViewArrowDate;

        /**
         * All lookups happen once per inflated row, in this constructor.
         */
        public ViewHolder(View itemView) {
            super(itemView);

            // The item root view
            itemRootView = itemView;
            // Main view-content of plan
            relativeLayoutMain = itemView.findViewById(R.id.relativeLayoutMain);
            // New label view-content
            relativeLayoutNewPlan = itemView.findViewById(R.id.relativeLayoutNewPlan);
            // First expandable side
            relativeLayoutFourthContent = itemView.findViewById(R.id.relativeLayoutFourthContent);
            // Second expandable side
            relativeLayoutSecondContent = itemView.findViewById(R.id.relativeLayoutSecondContent);

            viewVerticalLabel = itemView.findViewById(R.id.viewVerticalLabel);

            textViewExtraLabel = itemView.findViewById(R.id.textViewExtraLabel);
            textViewState = itemView.findViewById(R.id.textViewState);

            viewVerticalSeparator4 = itemView.findViewById(R.id.viewVerticalSeparator4);

            // First text view
            textViewPlanNumber = itemView.findViewById(R.id.textViewPlanNumber);
            // Vertical separator
            viewVerticalSeparator = itemView.findViewById(R.id.viewVerticalSeparator);
            // Second text view
            textViewPlanObjective = itemView.findViewById(R.id.textViewPlanObjective);
            // Third text view
            textViewDatesIni = itemView.findViewById(R.id.textViewDatesIni);
            // Fourth text view
            textViewDatesFin = itemView.findViewById(R.id.textViewDatesFin);
            // Fifth text view
            textViewProfs = itemView.findViewById(R.id.textViewProfs);

            //Six Textview
            textViewShowPlan = itemView.findViewById(R.id.textViewShowPlan);
            textViewShowPlan2 = itemView.findViewById(R.id.textViewShowPlan2);

            // Check button for deletion
            checkBoxDelete = itemView.findViewById(R.id.checkBoxDelete);

            imageViewArrowDate = itemView.findViewById(R.id.imageViewArrowDate);
            // Show plan
            imageViewShowPlan = itemView.findViewById(R.id.imageViewShowPlan);
            // Show plan
            imageViewShowPlan2 = itemView.findViewById(R.id.imageViewShowPlan2);
            // Delete plan
            imageViewDelete = itemView.findViewById(R.id.imageViewDelete);
            textViewDelete = itemView.findViewById(R.id.textViewDelete);
            imageViewEdit = itemView.findViewById(R.id.imageViewEdit);
            textViewEdit = itemView.findViewById(R.id.textViewEdit);
            imageViewClone = itemView.findViewById(R.id.imageViewClone);
            textViewClone = itemView.findViewById(R.id.textViewClone);
        }
    }

    /**
     * Binds allItems to rows. It tracks one expanded row and places the active and expired section
     * headers, choosing colours and a status badge from each plan's dates and flags.
     */
    class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Position of the single expanded row, or -1 when none is open; tapping a row sets or
         * clears it.
         */
        int openPosition = -1;
        LinearLayoutManager linearLayoutManager;
        ArrayList<TrainingPlanInfo> items;
        /**
         * Set when the first active or expired plan is bound and never reset, so each header is
         * placed only once; the item's own insert flag then keeps the header on that plan when it
         * is bound again.
         */
        boolean activeLabel = false;
        boolean deActiveLabel = false;

        public CustomAdapter(LinearLayoutManager linearLayoutManager, ArrayList<TrainingPlanInfo> items) {
            this.linearLayoutManager = linearLayoutManager;
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Every row uses the same item layout; the adapter has a single view type.
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.see_all_trainning_plan_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {

            // Instanciates a plan of training by a record of the list
            final TrainingPlanInfo item = items.get(position);

            // && binds tighter than ||, so this reads (no active header yet and plan active) or
            // plan already carries the header. The first active plan bound sets both flags; when
            // it is bound again, its own flag shows the header, while other active plans get none.
            if (!activeLabel && !item.exp || item.insertActiveLabel) {
                // First active plan, first position
                holder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.active_plans));
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                activeLabel = true;
                item.insertActiveLabel = true;
            } else if (!deActiveLabel && item.exp || item.insertDeActiveLabel) {
                holder.textViewExtraLabel.setVisibility(View.VISIBLE);
                holder.textViewExtraLabel.setText(mainActivity.getSafeString(R.string.de_active_plans));
                deActiveLabel = true;
                item.insertDeActiveLabel = true;
            } else {
                // Needed because holders are recycled: a holder that showed a header for another
                // plan must hide it here.
                holder.textViewExtraLabel.setVisibility(View.GONE);
            }

            // Type 2 plans expand into the fourth content panel and all other types into the
            // second, and this reference decides which panel the tap listener checks.
            final RelativeLayout relativeLayout = item.idTipoPlanoTreino == 2 ? holder.relativeLayoutFourthContent : holder.relativeLayoutSecondContent;

            // Only the row at openPosition shows its panel, so opening another row closes the
            // previous one on the next rebind.
            if (position == openPosition) {
                relativeLayout.setVisibility(View.VISIBLE);
            } else {
                relativeLayout.setVisibility(View.GONE);
            }

            // Training start and end date

            try {
                // If either date fails to parse, everything in this block is skipped for this
                // bind: the tap, show, delete, edit and clone listeners and the row colours.
                Date startDate = simpleDateFormatDataBase.parse(item.inicio);
                Date endDate = simpleDateFormatDataBase.parse(item.fim);
                Date now = new Date();

                // The tap checks the panel's current visibility, then records or clears the
                // position; notifying all rows is what closes any other open row.
                holder.relativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (relativeLayout.getVisibility() == View.VISIBLE) {
                            openPosition = -1;
                            notifyDataSetChanged();
                        } else {
                            openPosition = position;
                            notifyDataSetChanged();
                        }
                    }
                });

                // One listener is shared by the four show-plan views, so they all open the same
                // plan.
                View.OnClickListener onClickListenerShowPlan = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The current plan
                        openTrainingPlan(item);
                    }
                };

                holder.textViewShowPlan.setOnClickListener(onClickListenerShowPlan);
                holder.imageViewShowPlan.setOnClickListener(onClickListenerShowPlan);
                holder.textViewShowPlan2.setOnClickListener(onClickListenerShowPlan);
                holder.imageViewShowPlan2.setOnClickListener(onClickListenerShowPlan);

                // Deleting from the row sends a one-plan request at once, with no confirmation
                // step.
                holder.textViewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deletePlan(item);
                    }
                });
                holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deletePlan(item);
                    }
                });

                // Edit and clone pass the same plan fields; only the flag differs, "edit" here and
                // "prevData" in the clone listener.
                View.OnClickListener onClickListenerEdit = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // New create fragment
                        Fragment fragmentCreate = new VirtualGymCreateTrainningPlanFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("numEsquema", item.numEsquema);
                        bundle.putInt("id_planoTreino", item.id_planoTreino);
                        bundle.putString("objectivo", item.objectivo);
                        bundle.putInt("fk_idObjectivo", item.fk_idObjectivo);
                        bundle.putString("start", item.inicio);
                        bundle.putString("end", item.fim);
                        bundle.putString("obs", item.observacoes);
                        bundle.putBoolean("edit", true);
                        fragmentCreate.setArguments(bundle);

                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, fragmentCreate);
                    }
                };
                holder.imageViewEdit.setOnClickListener(onClickListenerEdit);
                holder.textViewEdit.setOnClickListener(onClickListenerEdit);

                // Clone passes the same fields as edit but marks them with "prevData" instead of
                // "edit".
                View.OnClickListener onClickListenerClone = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // New create fragment
                        Fragment fragmentCreate = new VirtualGymCreateTrainningPlanFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("numEsquema", item.numEsquema);
                        bundle.putInt("id_planoTreino", item.id_planoTreino);
                        bundle.putString("objectivo", item.objectivo);
                        bundle.putInt("fk_idObjectivo", item.fk_idObjectivo);
                        bundle.putString("start", item.inicio);
                        bundle.putString("end", item.fim);
                        bundle.putString("obs", item.observacoes);
                        bundle.putBoolean("prevData", true);
                        fragmentCreate.setArguments(bundle);

                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.create_train_plan_title), false, fragmentCreate);
                    }
                };
                holder.imageViewClone.setOnClickListener(onClickListenerClone);
                holder.textViewClone.setOnClickListener(onClickListenerClone);

                // Current plan
                if (now.after(startDate) && now.before(endDate)) {
                    holder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_trainning, null));
                    relativeLayout.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_trainning, null));
                    holder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_letter_trainning, null));
                    holder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_letter_trainning, null));
                    holder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewProfs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));

                    holder.textViewClone.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewDelete.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));

                    holder.textViewShowPlan2.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.textViewEdit.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_color_letter_trainning, null));
                    holder.imageViewArrowDate.setImageResource(R.drawable.arrow_date_black);
                    // Previous plans
                } else {
                    holder.relativeLayoutMain.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_training, null));
                    relativeLayout.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.black_color_training, null));
                    holder.textViewPlanNumber.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewPlanObjective.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewDatesIni.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewDatesFin.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewProfs.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));

                    holder.textViewClone.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewShowPlan.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewDelete.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));

                    holder.textViewShowPlan2.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.textViewEdit.setTextColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.white_color_letter_trainning, null));
                    holder.imageViewArrowDate.setImageResource(R.drawable.arrow_date);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // New plan that has the student not yet accessed

            try {
                // The dates are parsed again for the status badge, and a parse failure here skips
                // only the badge.
                Date inicio = simpleDateFormatDataBase.parse(item.inicio);
                Date fim = simpleDateFormatDataBase.parse(item.fim);
                Date hoje = new Date();

                // Current training plan
                if (item.id_planoTreino == VirtualGymChooseTrainnigPlanFragment.currentPlanId) {
                    holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                    // For each layout in the view holder, change the background color
                    for (int j = 0; j < holder.relativeLayoutNewPlan.getChildCount(); j++) {
                        try {
                            ImageView child = (ImageView) holder.relativeLayoutNewPlan.getChildAt(j);
                            if (child.getId() == R.id.imageViewNewPlanImg) {
                                child.setImageResource(R.drawable.icon_play_white);
                            } else {
                                // The non-icon children, the vertical label and the state text all
                                // use the same colour, so the badge reads as one block.
                                child.setBackgroundColor(Color.parseColor("#00C873"));
                            }
                        } catch (Exception e) {

                        }
                    }
                    // Vertical line
                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#00C873"));

                    holder.textViewState.setVisibility(View.VISIBLE);
                    holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
                    holder.textViewState.setText(R.string.current_plan_label);
                    holder.textViewState.setTextColor(Color.parseColor("#00C873"));
                } else if (hoje.after(inicio) && hoje.before(fim) && !item.lido && !item.editado) {
                    holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                    // For each layout in the view holder, change the background color
                    for (int j = 0; j < holder.relativeLayoutNewPlan.getChildCount(); j++) {
                        try {
                            ImageView child = (ImageView) holder.relativeLayoutNewPlan.getChildAt(j);
                            if (child.getId() == R.id.imageViewNewPlanImg) {
                                child.setImageResource(R.drawable.icon_new_tp);
                            } else {
                                child.setBackgroundColor(Color.parseColor("#D42042"));
                            }
                        } catch (Exception e) {

                        }
                    }
                    // Vertical line
                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#D42042"));

                    holder.textViewState.setVisibility(View.VISIBLE);
                    holder.viewVerticalSeparator4.setVisibility(View.VISIBLE);
                    holder.textViewState.setText(R.string.new_plan_label);
                    holder.textViewState.setTextColor(Color.parseColor("#D42042"));
                } else if (hoje.after(inicio) && hoje.before(fim) && !item.lido && item.editado) {
                    holder.relativeLayoutNewPlan.setVisibility(View.VISIBLE);
                    // For each layout in the view holder, change the background color
                    for (int j = 0; j < holder.relativeLayoutNewPlan.getChildCount(); j++) {
                        try {
                            ImageView child = (ImageView) holder.relativeLayoutNewPlan.getChildAt(j);
                            if (child.getId() == R.id.imageViewNewPlanImg) {
                                child.setImageResource(R.drawable.icon_edited_tp);
                            } else {
                                child.setBackgroundColor(Color.parseColor("#F8BC09"));
                            }
                        } catch (Exception e) {

                        }
                    }
                    // Vertical line
                    holder.viewVerticalLabel.setBackgroundColor(Color.parseColor("#F8BC09"));

                    holder.textViewState.setVisibility(View.VISIBLE);
                    holder.textViewState.setText(R.string.edited_plan_label);
                    holder.textViewState.setTextColor(Color.parseColor("#F8BC09"));
                } else {
                    holder.relativeLayoutNewPlan.setVisibility(View.GONE);
                    // Vertical line
                    holder.viewVerticalLabel.setBackgroundColor(ResourcesCompat.getColor(mainActivity.getResources(), R.color.grey_status_plan, null));

                    holder.textViewState.setVisibility(View.GONE);
                    holder.viewVerticalSeparator4.setVisibility(View.GONE);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Information of training plan
            holder.textViewPlanNumber.setText(String.valueOf(item.numEsquema));
            // These texts are set outside the date try blocks, so they appear even when the dates
            // fail to parse.
            holder.textViewPlanObjective.setText(item.objectivo);
            holder.textViewDatesIni.setText(item.inicio);
            holder.textViewDatesFin.setText(item.fim);
            holder.textViewProfs.setText(item.professor);

            // Rebinding every row on each mode change is what makes all checkboxes appear or
            // disappear together.
            if (showToDelete) {
                holder.checkBoxDelete.setVisibility(View.VISIBLE);
            } else {
                holder.checkBoxDelete.setVisibility(View.GONE);
            }

            // The listener is removed before setChecked, so restoring the state of a recycled
            // holder cannot write into the plan that holder showed before.
            holder.checkBoxDelete.setOnCheckedChangeListener(null);
            holder.checkBoxDelete.setChecked(item.checkedForDelete);

            // Attached after the state is restored, so only user taps update this plan's flag.
            holder.checkBoxDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    item.checkedForDelete = b;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts every plan loaded so far across all pages, since items is the shared allItems
            // list.
            return items.size();
        }
    }

    @Override
    public void onTokenChange(Integer status) {
        // Status 1 clears any pending reload request; any other status logs the user out through
        // the activity.
        if (status == 1) {
            if (requestToReload != null) {
                switch (requestToReload) {
                    case 1:
                        break;
                }
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Delete the training plan
     */
    private void deletePlan(TrainingPlanInfo trainingPlanInfo) {
        // Wraps a single plan in a list so that row deletes and the multi-select apply button use
        // the same request path.
        ArrayList<TrainingPlanInfo> itemsToDelete = new ArrayList<>();
        itemsToDelete.add(trainingPlanInfo);
        deletePlan(itemsToDelete);
    }

    /**
     * Delete the training plan
     */
    private void deletePlan(final List<TrainingPlanInfo> itemsToDelete) {
        // Show progress dialog
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Here numSocio is sent as the stored string, without parsing it to an int as the load
        // request does.
        RequestParams params = new RequestParams();
        params.put("numSocio", prefs.getString("numSocio", ""));
        StringBuilder trainingPlans = new StringBuilder();

        // The ids are joined with commas and no trailing separator: plans 12, 40 and 7 give
        // "12,40,7".
        for (TrainingPlanInfo t : itemsToDelete) {
            if (trainingPlans.length() == 0) {
                trainingPlans.append(t.id_planoTreino);
            } else {
                trainingPlans.append(",").append(t.id_planoTreino);
            }
        }

        params.put("id_planoTreino", trainingPlans.toString());
        // The preferences
        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        // The asynchronous request to delete training plan
        RestClient.currentToken = prefs.getString("accessToken", "accessToken");
        // The callbacks run later; until then the plans stay in every list.
        RestClient.get("api.php?method=deleteTrainingPlanByClient", params, new AsyncHttpResponseHandler() {
            // When the call return with success
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // If decoding fails, response stays empty and parsing it below throws, which shows
                // the error dialog from the catch.
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    // The response
                    JSONObject json = new JSONObject(response);

                    // Code 1 means the plans were deleted; code 2 and every other value leave the
                    // lists unchanged and show different message texts.
                    Integer successDeleteTrainingPlan = json.getInt("successDeleteTrainingPlan");
                    if (successDeleteTrainingPlan == 1) {
                        // These are the same instances held in allItems, so each is found there
                        // and removed; actives and expired only contain those from the latest
                        // page.
                        for (TrainingPlanInfo t : itemsToDelete) {
                            actives.remove(t);
                            expired.remove(t);
                            allItems.remove(t);
                        }
                        // Refreshes the rows so the removed plans vanish; the remaining plans keep
                        // their earlier position numbers.
                        adapter.notifyDataSetChanged();
                        // Show the notification
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_6));

                        // The negative button is displayed
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        // Show the notification
                        customDialog.showDialog();
                    } else if (successDeleteTrainingPlan == 2) {
                        // Show the notification
                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_7));

                        // The negative button is displayed
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);

                        // Show the notification
                        customDialog.showDialog();
                    } else {
                        // Show the notification

                        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_8));

                        // The negative button is displayed
                        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        // Show the notification
                        customDialog.showDialog();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Show the notification
                    LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_9));

                    // The negative button is displayed
                    customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);

                    // Show the notification
                    customDialog.showDialog();
                }
                // Hidden at the end of the success path, so the progress stays up until the result
                // dialog has been created.
                customProgres.hideProgress();
            }

            // When the call return with failure
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable e) {
                // Show the notification
                LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.trainning_history_5), mainActivity.getSafeString(R.string.trainning_history_10));

                // The negative button is displayed
                customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);

                // Show the notification
                customDialog.showDialog();
                // On failure the lists are left as they were, so the checked plans stay selected
                // for another try.
                customProgres.hideProgress();
            }
        });
    }
}
