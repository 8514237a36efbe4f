/*
 * Shows the member's conversations and alerts as a paged RecyclerView, loaded from a JSON POST
 * endpoint that takes search text, type, date, archive and read-status filters.
 * getAllNotifications builds the request and parses each row into a Notification in notificacoes.
 * setAdapter then copies those rows into notificacoesFiltered, which CustomAdapter draws. Swipe
 * buttons and a delete mode send archive, read-status and delete requests, and each updates the
 * shared lists or reloads them. A response body whose status is outside 200–299 starts a token
 * refresh, and requestToReload tells onTokenChange which call to repeat. The static firstTime flag
 * keeps the update methods from loading before onCreateView has run once.
 */
package com.belvidex.village.notifications;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.LayoutRes.SwipeHelper;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.navigationdrawer.Updatable;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays three roles at once: it observes the token, so onTokenChange can replay a failed call. It
 * is a filter target, so filter() restarts paging from page one. It is updatable, so update()
 * reloads every page already shown.
 */
public class VirtualGymListNotificationsFragment extends Fragment implements TokenObserver, Filtrable, Updatable {

    MainActivity mainActivity;

    public static boolean showDialog = true;

    RecyclerView listNotifications;

    /**
     * Holds every row loaded so far, across pages, in server order. filter() sets it to null, a
     * reload replaces it with an empty list, and each page load appends to it.
     */
    private ArrayList<Notification> notificacoes;
    /**
     * This is the list that the adapter and the swipe buttons index into. updateAdapterArray
     * refills it as a full copy of notificacoes, so a position means the same row in both lists.
     */
    private ArrayList<Notification> notificacoesFiltered;

    CustomAdapter adapter;

    LayoutUtilities.CustomDialog dialog;

    SharedPreferences prefs;

    RelativeLayout relativeLayoutNoGoal;
    View viewShadow;

    LinearLayout linearLayoutApply;
    Button buttonApply;
    ProgressBar progressBarAddMoreItems;
    ImageView imageViewFilter;
    ImageView imageViewFilterAtive;
    ImageView imageViewDelete;
    ImageView imageViewSearch;
    EditText editTextSearch;
    EditText editTextSearch2;
    ImageView imageViewClearText;
    TextView textViewCancelDelete;
    TextView textViewCancelSelectAll;
    ImageView imageViewAddNew;

    private String numSocio;

    VirtualGymSendNewNotificationFragment virtualGymSendNewNotificationFragment;
    /**
     * onCreateView assigns the current instance here, so this public static field exposes the live
     * screen outside the class.
     */
    public static VirtualGymListNotificationsFragment virtualGymListNotificationsFragment;

    public String clientManager;

    private LayoutUtilities.CustomProgressDialog customProgres;

    /**
     * Records which request to repeat after a token refresh: 1 for the list load, 4 for a
     * read-status change, and null when nothing is pending. onTokenChange clears it after
     * replaying.
     */
    private Integer requestToReload = null;

    private Subject mAccessTokenUtilities;

    /**
     * Together with statusToReload, keeps the arguments of a changeReadedStatus call that hit an
     * expired token, so onTokenChange can send it again unchanged.
     */
    private Notification itemToReload;
    Integer statusToReload;
    /**
     * Counts the pages loaded so far. It is null before the first load and after filter(); the
     * next non-reload load turns null into 1, and a reload multiplies it by pageSize to fetch
     * everything again.
     */
    Integer page;

    LinearLayoutManager layoutManager;

    /**
     * Rows requested per page. A response shorter than this marks lastPage, so a page of exactly
     * 25 rows still allows one more request.
     */
    int pageSize = 25;
    int pageOffset;
    int totalPages = 1;

    boolean lastPage = false;
    /**
     * True while a list request is outstanding. Both scroll triggers check it, so a fast scroll
     * cannot start a second overlapping load.
     */
    boolean isLoadingMoreItems = false;

    /**
     * Raw manager array from the last response that included one. It stays null until then, and
     * the add-new button opens the composer only when it is set.
     */
    JSONArray allClientManager;

    /**
     * True when at least one manager entry exists beyond the placeholder at index 0 of descList.
     * It is recomputed on every successful or failed parse.
     */
    private boolean hasManagers = true;

    /**
     * Filter definitions as sent by the server. setFilters turns them into Filter objects only
     * once, while options is still null.
     */
    JSONArray filters = new JSONArray();
    private ArrayList<Filter> filterArrayList;
    /**
     * These four fields are picked by filter id. The selected items of id 1 become
     * notificationTypes, id 2's filterResult carries the date range, and ids 3 and 4 set the
     * archive and read-status flags in getAllNotifications.
     */
    private Filter options;
    private Filter date;
    private Filter archived;
    private Filter state;

    /**
     * The JSON key that search text is sent under: "subject" or "numOrName" once chosen in
     * selecteSearchType, empty before. setSearchHint also uses it to choose the hint.
     */
    String textSearchType = "";

    /**
     * Managers from the latest response, keyed by employee number. It is rebuilt on every load, so
     * duplicate rows for one employee merge into a single entry.
     */
    HashMap<Integer, Recipient> recipientList;
    /**
     * Parallel to idList, index for index. Index 0 is a prompt label with id 0, and every later
     * index is a manager shown as "nickname - (area)".
     */
    ArrayList<String> descList;
    ArrayList<Integer> idList;

    //Variaveis para apagar multiplas conversas
    int nToDelete;
    /**
     * nToDelete counts delete requests still waiting for an answer, and reaching zero triggers the
     * reload. nWithStatusUnRead counts the unread conversations actually deleted, so the unread
     * badge is lowered once at the end.
     */
    int nWithStatusUnRead;

    Integer scrollState = 0;

    /**
     * getAllNotifications resets these and then sets them from the selections in filters 3 and 4.
     * Archiving reads them again to decide whether a changed row still belongs in the list.
     */
    boolean archivedBol;
    boolean lidas;
    boolean naoLidas;
    boolean nonArchivedBol;
    boolean searchClicked = false;

    /**
     * Instance flag. The scroll listener and swipe controller are installed only on the first
     * setAdapter call, so a reload does not stack extra listeners.
     */
    boolean isFirstTime = true;

    ItemTouchHelper itemTouchhelper;

    /**
     * Binds the views and wires the delete-mode, select-all, confirm and compose buttons, so it
     * must run before any code touches these fields, as onCreateView does. The delete listeners
     * write to adapter, which exists only after the first successful load; the enter-delete
     * handler swallows any exception.
     */
    public void importarAssets(View view) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        // The same preferences file is read again for numSocio and the access token, so every
        // request here uses one store.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        listNotifications = view.findViewById(R.id.listNotifications);
        progressBarAddMoreItems = view.findViewById(R.id.progressBarAddMoreItems);
        imageViewFilter = view.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = view.findViewById(R.id.imageViewFilterAtive);
        imageViewDelete = view.findViewById(R.id.imageViewDelete);
        imageViewSearch = view.findViewById(R.id.imageViewSearch);
        editTextSearch = view.findViewById(R.id.editTextSearch);
        editTextSearch2 = view.findViewById(R.id.editTextSearch2);
        imageViewAddNew = view.findViewById(R.id.imageViewAddNew);
        viewShadow = view.findViewById(R.id.viewShadow);
        textViewCancelDelete = view.findViewById(R.id.textViewCancelDelete);
        relativeLayoutNoGoal = view.findViewById(R.id.relativeLayoutNoGoal);
        textViewCancelSelectAll = view.findViewById(R.id.textViewCancelSelectAll);
        imageViewClearText = view.findViewById(R.id.imageViewClearText);
        linearLayoutApply = view.findViewById(R.id.linearLayoutApply);
        view.findViewById(R.id.buttonSendNotification).setVisibility(View.GONE);
        TextView textViewNoGoals = view.findViewById(R.id.textViewNoGoals);
        textViewNoGoals.setText(R.string.not_notification_label);

        buttonApply = view.findViewById(R.id.buttonApply);

        Rect r = new Rect();
        view.getWindowVisibleDisplayFrame(r);
        int height = r.bottom;

        // Enters delete mode. The flag on the adapter makes rows shrink their avatar and toggle
        // selection when tapped instead of opening a conversation. It also stops the scroll
        // listener from refreshing at the top.
        imageViewDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    //Ao clicar aqui para apagar, o campo do filtro fica invisivel
                    adapter.canMakeDeleteRequest = true;
                    editTextSearch.setVisibility(View.INVISIBLE);
                    imageViewSearch.setVisibility(View.INVISIBLE);
                    imageViewFilter.setVisibility(View.INVISIBLE);
                    imageViewFilterAtive.setVisibility(View.INVISIBLE);
                    imageViewDelete.setVisibility(View.INVISIBLE);
                    imageViewAddNew.setVisibility(View.INVISIBLE);
                    textViewCancelDelete.setVisibility(View.VISIBLE);
                    textViewCancelSelectAll.setVisibility(View.INVISIBLE);
                    viewShadow.setVisibility(View.VISIBLE);

                    linearLayoutApply.setVisibility(View.VISIBLE);

                    // Keeps the bottom menu's background in step with delete mode; the cancel
                    // handler passes true to undo it.
                    MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);

                    notifyDataSetChangedSafe();
                    mainActivity.changeTitle(mainActivity.getSafeString(R.string.delete_notification));
                } catch (Exception e) {
                }
            }
        });

        mainActivity.getTitleAux();
        // Leaves delete mode and restores the toolbar. The filter-active icon reappears only if
        // checkIfFilterActive still finds a changed filter. Clearing toDelete on every row means
        // the next delete mode starts with nothing selected.
        textViewCancelDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.canMakeDeleteRequest = false;

                editTextSearch.setVisibility(View.VISIBLE);
                imageViewSearch.setVisibility(View.VISIBLE);
                imageViewFilter.setVisibility(View.VISIBLE);
                imageViewFilterAtive.setVisibility(checkIfFilterActive() ? View.VISIBLE : View.GONE);
                imageViewDelete.setVisibility(View.VISIBLE);
                imageViewAddNew.setVisibility(View.VISIBLE);
                textViewCancelDelete.setVisibility(View.INVISIBLE);
                textViewCancelSelectAll.setVisibility(View.INVISIBLE);
                viewShadow.setVisibility(View.INVISIBLE);

                linearLayoutApply.setVisibility(View.GONE);

                MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(true);

                for (Notification n : notificacoesFiltered)
                    n.toDelete = false;

                notifyDataSetChangedSafe();

                mainActivity.changeTitle(MenuTitles.title_Notifications);
            }
        });

        textViewCancelSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles between select-all and deselect. Any label other than remove_selected
                // counts as select. Example: the label reads selecionar_tudo, so every row is
                // marked and the label becomes remove_selected; tapping again unmarks every row
                // and restores selecionar_tudo.
                Boolean isRemoveSelected = true;
                if (!textViewCancelSelectAll.getText().toString().equals(mainActivity.getSafeString(R.string.selecionar_tudo))) {
                    if (textViewCancelSelectAll.getText().toString().equals(mainActivity.getSafeString(R.string.remove_selected)))
                        isRemoveSelected = false;
                }

                textViewCancelSelectAll.setText(isRemoveSelected ? mainActivity.getSafeString(R.string.remove_selected) : mainActivity.getSafeString(R.string.selecionar_tudo));

                for (Notification n : notificacoesFiltered)
                    n.toDelete = isRemoveSelected;

                notifyDataSetChangedSafe();
            }
        });

        // Asks for confirmation in a two-button dialog whose labels, backgrounds and listeners are
        // matched by index: 0 confirms and 1 cancels.
        buttonApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ArrayList<String> labels = new ArrayList<>();
                labels.add(mainActivity.getSafeString(R.string.historic_by_parameter_6));
                labels.add(mainActivity.getSafeString(R.string.cancel));

                ArrayList<Integer> backgrounds = new ArrayList<>();
                backgrounds.add(R.drawable.solid_button_background_black);
                backgrounds.add(R.drawable.solid_button_background_red);

                ArrayList<View.OnClickListener> onClickListeners = new ArrayList<>();
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (adapter.canMakeDeleteRequest) {
                            nWithStatusUnRead = 0;
                            nToDelete = 0;

                            // Counts every selected row before any request goes out. Each response
                            // then decrements nToDelete, and whichever one brings it to zero runs
                            // the single reload.
                            for (Notification n : notificacoesFiltered)
                                if (n.toDelete)
                                    nToDelete++;

                            for (Notification n : notificacoesFiltered)
                                if (n.toDelete) {
                                    makeDeleteConversationRequest(n);
                                }
                        }

                        // Clicking cancel programmatically leaves delete mode and clears the
                        // selection marks at once, even though the delete responses arrive later.
                        textViewCancelDelete.performClick();
                        dialog.hideDialog();
                    }
                });
                onClickListeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (dialog != null)
                            dialog.hideDialog();
                    }
                });

                dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.eliminate_multiple_consersation_confirmation_dialog_title), mainActivity.getSafeString(R.string.eliminate_multiple_consersation_confirmation_dialog_message), labels, backgrounds, onClickListeners);
                dialog.showDialog();
            }
        });

        // Opens the composer with the manager list serialized as a string. Nothing happens until a
        // list response has supplied allClientManager.
        imageViewAddNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (allClientManager != null) {
                    Fragment fragment = new VirtualGymSendNewNotificationFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("allClientManager", allClientManager.toString());
                    bundle.putBoolean("fromNotifications", true);
                    fragment.setArguments(bundle);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.new_message_title), false, fragment);
                }
            }
        });

    }

    /**
     * Runs the setup in order: view binding, the search hint, the member number from preferences,
     * the static instance, then the first page load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.list_notifications_new, container, false);

        mainActivity = (MainActivity) getActivity();

        importarAssets(view);

        setSearchHint();

        clientManager = "";

        // numSocio identifies the member in every request here. It is read once per view creation
        // and defaults to an empty string.
        numSocio = prefs.getString("numSocio", "");

        virtualGymListNotificationsFragment = this;

        // page is still null here, so this requests page 1: limitOffset 0 and limitSize 25.
        getAllNotifications(false);

        // Cleared right after the request starts, not when it finishes. From now on the update
        // methods reload instead of doing nothing.
        firstTime = false;

        return view;
    }

    /**
     * Any value other than the two known types leaves the search box with an empty hint.
     */
    private void setSearchHint() {
        if (textSearchType.equals("subject"))
            editTextSearch.setHint(R.string.pesquisar_por_assunto);
        else if (textSearchType.equals("numOrName"))
            editTextSearch.setHint(R.string.pesquisar_por_nome);
        else
            editTextSearch.setHint("");
    }

    /**
     * Builds the Filter objects from the server's definitions on the first response only; once
     * options is set, later definitions are ignored and only the sort runs again.
     */
    private void setFilters() {

        if (filterArrayList == null)
            filterArrayList = new ArrayList<>();

        // A definition that fails to parse is skipped on its own, and the loop goes on with the
        // next index.
        if (options == null)
            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject filter = filters.getJSONObject(i);
                    JSONArray filterOptions = filter.getJSONArray("listOptions");

                    int filterId = filter.getInt("id");

                    ArrayList<FilterItem> filterOptionsAvailable = new ArrayList<>();
                    for (int j = 0; j < filterOptions.length(); j++) {
                        JSONObject obj = filterOptions.getJSONObject(j);

                        filterOptionsAvailable.add(new FilterItem(obj.getInt("id"), obj.getString("desc"), obj.getBoolean("selected")));
                    }

                    // The id decides which field keeps the filter; a definition with any other id
                    // is parsed but dropped.
                    if (filterId == 1) {
                        options = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), filterOptionsAvailable, filter.getInt("order"));
                        filterArrayList.add(options);
                    } else if (filterId == 2) {
                        date = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), filterOptionsAvailable, filter.getInt("order"));
                        filterArrayList.add(date);
                    } else if (filterId == 3) {
                        archived = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), filterOptionsAvailable, filter.getInt("order"));
                        filterArrayList.add(archived);
                    } else if (filterId == 4) {
                        state = new Filter(filterId, filter.getString("desc"), filter.getInt("type"), filterOptionsAvailable, filter.getInt("order"));
                        filterArrayList.add(state);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        // Sorting uses Filter's own ordering, presumably the "order" value passed to its
        // constructor.
        Collections.sort(filterArrayList);
    }

    /**
     * Moves focus from the search box to the hidden second field, which collapses the box through
     * its focus listener. It then reloads every loaded page once the first view creation is done.
     */
    @Override
    public void update() {
        editTextSearch.clearFocus();
        editTextSearch2.requestFocus();
        if (!firstTime) {
            getAllNotifications(true);
        }
    }

    /**
     * Behaves exactly like update().
     */
    public void update2() {
        editTextSearch.clearFocus();
        editTextSearch2.requestFocus();
        if (!firstTime) {
            getAllNotifications(true);
        }
    }

    Integer id_funcionarios_mensagensToCheck;

    /**
     * Also remembers a composer screen and a message id. The next reload passes the matching row's
     * details to that composer through processBundle.
     */
    public void update2(VirtualGymSendNewNotificationFragment virtualGymSendNewNotificationFragment, int id) {
        this.virtualGymSendNewNotificationFragment = virtualGymSendNewNotificationFragment;
        this.id_funcionarios_mensagensToCheck = id;
        editTextSearch.clearFocus();
        editTextSearch2.requestFocus();
        if (!firstTime) {
            getAllNotifications(true);
        }
    }

    /**
     * Restarts the list from page one with the current filters. Clearing notificacoes makes the
     * load start a fresh list, and clearing page makes it request offset 0.
     */
    @Override
    public void filter() {
        imageViewFilterAtive.setVisibility(checkIfFilterActive() ? View.VISIBLE : View.GONE);
        imageViewFilterAtive.setTag("tag");
        page = null;
        lastPage = false;
        notificacoes = null;
        getAllNotifications(false);
    }

    /**
     * Reports whether any filter differs from its server default: an item of filters 1, 3 or 4
     * whose selected flag differs from selectedOriginal, or a non-empty date filterResult. It
     * reads all four filter fields, so setFilters must have built them.
     */
    private boolean checkIfFilterActive() {
        boolean filterActive = false;

        for (FilterItem filterItem : options.filterItems) {
            if (filterItem.selectedOriginal != filterItem.selected) {
                filterActive = true;
            }
        }

        if (!filterActive) {
            for (FilterItem filterItem : archived.filterItems) {
                if (filterItem.selectedOriginal != filterItem.selected) {
                    filterActive = true;
                }
            }
        }

        if (!filterActive) {
            for (FilterItem filterItem : state.filterItems) {
                if (filterItem.selectedOriginal != filterItem.selected) {
                    filterActive = true;
                }
            }
        }

        // Returns early when an item already differs or when no date range is set; otherwise the
        // non-empty date range alone makes the filter active.
        if (filterActive || date.filterResult == null || date.filterResult.equals("")) {
            return filterActive;
        }

        return true;
    }

    /**
     * Static, so it outlives this instance. It starts true and onCreateView sets it to false after
     * the first load has started.
     */
    static boolean firstTime = true;

    /**
     * Builds the filter and paging JSON, posts it, and on success merges the manager list and
     * appends the parsed rows before calling setAdapter. reloadList true fetches every loaded page
     * again into a new list and a new adapter; false fetches only the next page and appends it.
     */
    private void getAllNotifications(boolean reloadList) {
        recipientList = new HashMap<>();

        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        isLoadingMoreItems = true;

        int left = listNotifications.getPaddingLeft();
        int right = listNotifications.getPaddingRight();

        // Dropping the adapter makes setAdapter create a new one and a new layout manager for the
        // new list.
        if (reloadList)
            adapter = null;

        // When appending, the list is disabled during the request and enabled again in every
        // response path.
        if (reloadList || notificacoes == null) {
            notificacoes = new ArrayList<>();
        } else {
            listNotifications.setEnabled(false);
        }
        progressBarAddMoreItems.setVisibility(View.VISIBLE);

        JSONObject requestValues = new JSONObject();
        JSONArray notificationTypes = new JSONArray();

        archivedBol = false;
        nonArchivedBol = false;
        lidas = false;
        naoLidas = false;

        try {

            // The search text is sent under the chosen type key, so the type controls which server
            // field is searched.
            if (editTextSearch.getText().toString().length() != 0)
                requestValues.put(textSearchType, editTextSearch.getText().toString());

            // Before any response has supplied filter definitions, the request asks for types 1, 2
            // and 4, non-archived only.
            if (this.filterArrayList == null) {
                notificationTypes.put(1);
                notificationTypes.put(2);
                notificationTypes.put(4);
                requestValues.put("notificationTypes", notificationTypes);
                requestValues.put("archived", "0");

            } else {
                // Collects every selected item of filter 1 as a type id, and turns the archive and
                // read selections into the four flags. Item 1 means archived or read and item 2
                // means not archived or unread.
                for (Filter f : this.filterArrayList) {
                    for (FilterItem fi : f.filterItems) {
                        if (f.id == 1 && fi.selected) {
                            notificationTypes.put(fi.id);
                        }

                        if ((f.id == 3 && fi.selected) && (fi.id == 1)) {
                            archivedBol = true;
                        } else if ((f.id == 3 && fi.selected) && (fi.id == 2)) {
                            nonArchivedBol = true;
                        }

                        if ((f.id == 4 && fi.selected) && (fi.id == 1)) {
                            lidas = true;
                        } else if ((f.id == 4 && fi.selected) && (fi.id == 2)) {
                            naoLidas = true;
                        }

                    }

                    if (f.id == 2 && !f.filterResult.equals("")) {
                        // The date filter result holds two values joined by "##" after a fixed
                        // prefix. Example: "dateFilter=1?A##B" sends dataInicio A and dataFim B;
                        // any other number of parts sends no dates.
                        String filterResult = f.filterResult.replace("dateFilter=1?", "");
                        String[] dates = filterResult.split("##");
                        if (dates.length == 2) {
                            JSONObject dates2 = new JSONObject();

                            dates2.put("dataFim", dates[1]);
                            dates2.put("dataInicio", dates[0]);

                            requestValues.put("dates", dates2);
                        }
                    }
                }

                // Selecting no type behaves like selecting all of them: every item id of filter 1
                // is sent.
                if (notificationTypes.length() == 0) {
                    for (Filter f : this.filterArrayList) {
                        for (FilterItem fi : f.filterItems) {
                            if (f.id == 1) {
                                notificationTypes.put(fi.id);
                            }
                        }
                    }
                }
                requestValues.put("notificationTypes", notificationTypes);

                // The archive key is sent only when exactly one of the two options is selected;
                // with both or neither selected the request has no archive restriction.
                if (archivedBol && !nonArchivedBol) {
                    requestValues.put("archived", "1");
                } else if (!archivedBol && nonArchivedBol) {
                    requestValues.put("archived", "0");
                }

                // Read status follows the same rule: "1" for read only, "0" for unread only, and
                // nothing when both or neither are selected.
                if (lidas && !naoLidas) {
                    requestValues.put("statusLeitura", "1");
                } else if (!lidas && naoLidas) {
                    requestValues.put("statusLeitura", "0");
                }

            }

            if (reloadList) {
                // A reload fetches everything shown so far in one request. Example: page 3 sends
                // offset 0 and size 75, and page stays 3.
                int sizePageToLoad = this.pageSize * page;
                requestValues.put("limitOffset", 0);
                requestValues.put("limitSize", sizePageToLoad);
            } else {
                // A new page advances the counter and offsets by whole pages. Example: page 2
                // becomes 3, so the offset is (3−1)×25 = 50 and the size is 25.
                if (page == null)
                    page = 1;
                else
                    page++;

                pageOffset = (page - 1) * pageSize;
                requestValues.put("limitOffset", pageOffset);
                requestValues.put("limitSize", pageSize);
            }


            requestValues.put("numSocio", numSocio);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity strEntity = null;

        strEntity = new StringEntity(requestValues.toString(), "UTF-8");

        // The stored token, or the literal default, is set on RestClient before every request in
        // this class.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=getAllClientNotificationsWithFilters", strEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String decodedString = "";
                try {
                    decodedString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject innerJson = new JSONObject(decodedString);
                    // The server reports an expired or rejected token through a status field in
                    // the body rather than the HTTP code. Registering as an observer and recording
                    // 1 makes onTokenChange repeat a full reload once a new token exists.
                    if (innerJson.has("status")) {
                        if (innerJson.getInt("status") < 200 || innerJson.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsFragment.this);

                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                            requestToReload = 1;

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    int position;

                    JSONObject jsono = new JSONObject(decodedString);

                    // The add-new button is shown only when the response carries a manager list,
                    // and hidden otherwise.
                    if (jsono.has("allClientManager")) {
                        imageViewAddNew.setVisibility(View.VISIBLE);
                        allClientManager = jsono.getJSONArray("allClientManager");

                        for (int i = 0; i < allClientManager.length(); i++) {
                            JSONObject auxO = (JSONObject) allClientManager.get(i);

                            Integer fk_numFuncionario = auxO.getInt("fk_numFuncionario");

                            // Merges duplicate employees. A later row for the same employee
                            // replaces the area only when its fk_idAreaResponsavel is 3; otherwise
                            // the first row kept stays unchanged.
                            if (recipientList.containsKey(fk_numFuncionario)) {
                                if (auxO.getInt("fk_idAreaResponsavel") == 3) {
                                    recipientList.get(fk_numFuncionario).fk_idAreaResponsavel = auxO.getInt("fk_idAreaResponsavel");
                                    recipientList.get(fk_numFuncionario).areaResponsabilidade = auxO.getString("areaResponsabilidade");
                                }
                            } else {
                                recipientList.put(fk_numFuncionario, new Recipient(fk_numFuncionario, auxO.getString("nickname"), auxO.getInt("fk_idAreaResponsavel"), auxO.getString("areaResponsabilidade")));
                            }
                        }
                    } else {
                        imageViewAddNew.setVisibility(View.INVISIBLE);
                    }

                    // Rebuilt from recipientList after every response. Iteration follows HashMap
                    // order, so the manager order is not tied to the server's order.
                    descList = new ArrayList<>();
                    idList = new ArrayList<>();

                    descList.add(mainActivity.getSafeString(R.string.choose_emp_dialog_title2));
                    idList.add(0);

                    for (Recipient r : recipientList.values()) {
                        descList.add(r.nickname + " - (" + r.areaResponsabilidade + ")");
                        idList.add(r.fk_numFuncionario);

                    }

                    if (descList.size() <= 1) {
                        hasManagers = false;
                    } else {
                        hasManagers = true;
                    }

                    // Asks the activity to rebuild its options menu, which lets hasManagers take
                    // effect.
                    if (mainActivity != null)
                        mainActivity.invalidateOptionsMenu();

                    // A zero here means the server returned no notifications. The code shows a
                    // dialog, resets the loading state itself and returns, because the shared
                    // cleanup at the end of onSuccess is skipped.
                    if (Integer.parseInt(jsono.getString("successGetAllNotificationsOfClient")) == 0) {
                        customProgres.hideProgress();

                        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_notifications_error_dialog_title), mainActivity.getSafeString(R.string.no_notifications_error_dialog_message));
                        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                        dialog.showDialog();
                        isLoadingMoreItems = false;
                        searchClicked = false;
                        progressBarAddMoreItems.setVisibility(View.GONE);
                        listNotifications.setEnabled(true);
                        listNotifications.setPadding(left, 0, right, 0);
                        return;
                    } else {

                        // The first response that carries filter definitions lets setFilters build
                        // them. Later definitions only replace the JSON, which setFilters no
                        // longer reads.
                        if (jsono.has("filters")) {
                            filters = jsono.getJSONArray("filters");
                        }

                        setFilters();

                        JSONObject root = new JSONObject(decodedString);
                        JSONArray posts = root.getJSONArray("getAllNotificationsOfClient");

                        SharedPreferences prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

                        // A short page, for example 12 rows out of 25, stops the scroll listener
                        // from asking for more.
                        if (posts.length() < pageSize)
                            lastPage = true;

                        for (int i = 0; i < posts.length(); i++) {
                            JSONObject obj = posts.getJSONObject(i);

                            // Any status other than "1", including the text "null", is treated as
                            // unread.
                            String currentStatusLeitura = obj.getString("statusLeitura").equals("1") ? "1" : "0";

                            // The code compares against the text "null" because org.json's
                            // getString returns "null" for a JSON null. A missing group id is
                            // stored as "0".
                            Notification notification = new Notification(obj.getString("id_funcionarios_mensagens"),
                                    obj.getString("fk_idGrupoNotificacoes").equals("null") ? "0" : obj.getString("fk_idGrupoNotificacoes"),
                                    obj.getString("data_registo"),
                                    obj.getString("numFuncionarioRemetente"),
                                    obj.getString("nicknameRemetente"),
                                    obj.getString("numFuncionarioDestino"),
                                    obj.getString("nicknameDestino"),
                                    obj.getString("numSocioRemetente"),
                                    obj.getString("nomeSocioRemetente"),
                                    obj.getString("numSocioDestino"),
                                    obj.getString("nomeSocioDestino"),
                                    currentStatusLeitura,
                                    obj.getString("fk_idFuncionarioMensagensAssunto"),
                                    obj.getString("assunto"),
                                    obj.getString("countMensagens"),
                                    obj.getInt("type"));

                            // When update2 supplied a composer and a message id, the row with that
                            // id sends its details to the composer, so the open conversation
                            // refreshes in place.
                            if (id_funcionarios_mensagensToCheck != null && virtualGymSendNewNotificationFragment != null)
                                if (id_funcionarios_mensagensToCheck.equals(obj.getInt("id_funcionarios_mensagens"))) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("fk_idFuncionarioMensagens", notification.id_funcionarios_mensagens);
                                    bundle.putString("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
                                    bundle.putString("fk_idGrupoNotificacoes", notification.fk_idGrupoNotificacoes);
                                    bundle.putInt("type", notification.type);
                                    bundle.putString("assunto", notification.assunto);
                                    bundle.putString("statusLeitura", notification.statusLeitura);

                                    String title;
                                    if (notification.numFuncionarioRemetente.equals("null")) {
                                        bundle.putString("nickname", notification.nicknameDestino);
                                        bundle.putString("clientManagerNum", notification.numFuncionarioDestino);

                                        title = notification.nicknameDestino;
                                    } else {
                                        bundle.putString("nickname", notification.nicknameRemetente);
                                        bundle.putString("clientManagerNum", notification.numFuncionarioRemetente);

                                        title = notification.nicknameRemetente;
                                    }

                                    bundle.putString("clientManager", clientManager);
                                    virtualGymSendNewNotificationFragment.processBundle(bundle, true);
                                }

                            // Both are cleared after the first row is handled, so only the first
                            // row returned by a response is compared with the id.
                            id_funcionarios_mensagensToCheck = null;
                            virtualGymSendNewNotificationFragment = null;

                            // A message id set on the activity, which the code treats as a message
                            // to open, opens that conversation directly when it appears among this
                            // response's rows; the id is then cleared after the first row, like
                            // the check above.
                            if (mainActivity.messageToRead != null)
                                if (mainActivity.messageToRead.equals(obj.getString("id_funcionarios_mensagens"))) {
                                    Fragment fragment = new VirtualGymSendNewNotificationFragment();
                                    Bundle bundle = new Bundle();
                                    bundle.putString("fk_idFuncionarioMensagens", notification.id_funcionarios_mensagens);
                                    bundle.putString("fk_idFuncionarioMensagensAssunto", notification.fk_idFuncionarioMensagensAssunto);
                                    bundle.putString("fk_idGrupoNotificacoes", notification.fk_idGrupoNotificacoes);
                                    bundle.putInt("type", notification.type);
                                    bundle.putString("assunto", notification.assunto);
                                    bundle.putString("statusLeitura", notification.statusLeitura);

                                    String title;
                                    if (notification.numFuncionarioRemetente.equals("null")) {
                                        bundle.putString("nickname", notification.nicknameDestino);
                                        bundle.putString("clientManagerNum", notification.numFuncionarioDestino);

                                        title = notification.nicknameDestino;
                                    } else {
                                        bundle.putString("nickname", notification.nicknameRemetente);
                                        bundle.putString("clientManagerNum", notification.numFuncionarioRemetente);

                                        title = notification.nicknameRemetente;
                                    }

                                    bundle.putString("clientManager", clientManager);
                                    fragment.setArguments(bundle);
                                    mainActivity.changeFragment(title, false, fragment);
                                }

                            mainActivity.messageToRead = null;

                            // Picks the list title. With no staff number on the destination side
                            // it shows the destination nickname, otherwise the sender nickname,
                            // and no staff number on either side gives a fixed alert label.
                            // Example: sender "Ana" with countMensagens "5" shows "Ana (5)", while
                            // "0" or "1" shows the name alone.
                            if (!notification.numFuncionarioRemetente.equals("null") || !notification.numFuncionarioDestino.equals("null")) {
                                //para o cliente
                                if (notification.numFuncionarioRemetente.equals("null") && !notification.numFuncionarioDestino.equals("null")) {
                                    if (notification.countMensagens.equals("0") || notification.countMensagens.equals("1"))
                                        notification.firstLineName = notification.nicknameDestino;
                                    else
                                        notification.firstLineName = notification.nicknameDestino + " (" + notification.countMensagens + ")";
                                    //para o gestor
                                } else {
                                    if (notification.countMensagens.equals("0") || notification.countMensagens.equals("1"))
                                        notification.firstLineName = notification.nicknameRemetente;
                                    else
                                        notification.firstLineName = notification.nicknameRemetente + " (" + notification.countMensagens + ")";
                                }
                            } else {
                                //ALERTAS
                                notification.firstLineName = "Example Gym";
                            }

                            // Rows default to not archived in the constructor, so only this flag
                            // marks them archived.
                            if (obj.getInt("archivedByClient") == 1)
                                notification.arquivada = 1; //1 arquivada

                            notificacoes.add(notification);

                            if (currentStatusLeitura.equals("0")) {
                                position = notificacoes.size();
                            }
                        }

                        // Copies the new rows into the adapter list and either installs a new
                        // adapter or notifies the existing one.
                        setAdapter();

                        customProgres.hideProgress();
                    }

                } catch (JSONException e) {
                    // A malformed body still updates hasManagers from whatever managers were
                    // parsed, then falls through to the shared cleanup.
                    if (descList != null)
                        if (descList.size() <= 1) {
                            hasManagers = false;
                        } else {
                            hasManagers = true;
                        }
                    if (mainActivity != null)
                        mainActivity.invalidateOptionsMenu();

                    customProgres.hideProgress();

                    e.printStackTrace();
                }

                // Shared cleanup for the normal and JSON-error paths: loading ends, the search
                // gate reopens, and the padding is restored with top and bottom set to 0.
                isLoadingMoreItems = false;
                searchClicked = false;

                customProgres.hideProgress();

                progressBarAddMoreItems.setVisibility(View.GONE);
                listNotifications.setEnabled(true);
                listNotifications.setPadding(left, 0, right, 0);
            }

            // A network or HTTP failure resets the same loading state and shows a no-connection
            // dialog. The rows already loaded stay, and page keeps its advanced value.
            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                isLoadingMoreItems = false;
                searchClicked = false;

                customProgres.hideProgress();

                progressBarAddMoreItems.setVisibility(View.GONE);
                listNotifications.setEnabled(true);
                listNotifications.setPadding(left, 0, right, 0);

                LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
                dialog.showDialog();
            }
        });
    }

    /**
     * Stops any fling first, so the list is not scrolling while its backing list is replaced.
     */
    private void updateAdapterArray() {
        listNotifications.stopScroll();

        if (notificacoesFiltered == null)
            notificacoesFiltered = new ArrayList<>();

        notificacoesFiltered.clear();
        notificacoesFiltered.addAll(notificacoes);
    }

    private void notifyDataSetChangedSafe() {
        updateAdapterArray();
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * Creates the adapter and layout manager when adapter is null, after the first load or a
     * reload; otherwise it only refreshes the rows. The empty-state view tracks whether any row is
     * left.
     */
    private void setAdapter() {
        if (adapter == null) {
            updateAdapterArray();

            adapter = new CustomAdapter();
            listNotifications.setAdapter(adapter);

            layoutManager = new LinearLayoutManager(mainActivity);
            listNotifications.setLayoutManager(layoutManager);
        } else
            notifyDataSetChangedSafe();

        relativeLayoutNoGoal.setVisibility(notificacoesFiltered.size() == 0 ? View.VISIBLE : View.GONE);

        if (isFirstTime) {
            listNotifications.setOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // Settling at the top of the list acts as a pull to refresh. It reloads every
                    // page, but not during a load or in delete mode.
                    if (layoutManager.findFirstVisibleItemPosition() == 0) {
                        if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                            if (!isLoadingMoreItems && adapter != null && !adapter.canMakeDeleteRequest) {
                                getAllNotifications(true);
                            }
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // Loads the next page once the last visible row is the final item. Example:
                    // rows 20 to 24 are visible, so 20+5 = 25 equals the total of 25 and page 2 is
                    // requested, unless a load is running or lastPage is set.
                    int visibleItems = layoutManager.findFirstVisibleItemPosition();
                    int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

                    int currentItems = lastVisibleItem - visibleItems + 1;
                    int totalItems = layoutManager.getItemCount();

                    //No 1. Load on start
                    if (visibleItems == 0 && currentItems == 0) ;
                    else {
                        //2. When scrolled
                        if (visibleItems + currentItems == totalItems) {
                            if (!isLoadingMoreItems && !lastPage) {
                                getAllNotifications(false);
                            }
                        }
                    }
                }
            });

            setSwipeController();

            isFirstTime = false;
        }

        // Clearing the search also forgets the search type and collapses the box. filter() then
        // reloads from page one with no search text.
        imageViewClearText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextSearch.setText("");

                colapseSearchBox();

                textSearchType = "";

                setSearchHint();
                hideKeyboard();
                editTextSearch.clearFocus();
                editTextSearch2.requestFocus();
                filter();
            }
        });

        // Key code 66 runs the search. searchClicked blocks repeats until the request finishes and
        // stays set, so the focus listener keeps the box expanded meanwhile.
        editTextSearch.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == 66 && !searchClicked) {
                    {
                        searchClicked = true;
                        hideKeyboard();
                        filter();
                        return true;
                    }
                }
                return false;
            }
        });

        //Setup texts changes managers
        editTextSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count, int before) {

            }

            // The clear button is visible only while the box holds text.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == 0)
                    imageViewClearText.setVisibility(View.GONE);
                else
                    imageViewClearText.setVisibility(View.VISIBLE);
            }
        });

        // Wraps the current Filter list when the adapter is set up. The filter icon passes that
        // wrapper to the filters screen in a bundle, which is how selections there can reach
        // filter().
        FilterArrayList filterArrayList = new FilterArrayList(this.filterArrayList);

        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Fragment f = new VirtualGymFiltersFragment();
                    Bundle bundle = new Bundle();

                    bundle.putSerializable("filterArrayList", filterArrayList);

                    f.setArguments(bundle);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, f);

                } catch (Exception e) {

                }
            }
        });

        // The box widens when it gains focus, or while a search is in flight, and shrinks
        // otherwise.
        editTextSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus || searchClicked) {
                    expandSearchBox();
                } else {
                    colapseSearchBox();
                }
            }
        });

    }

    /**
     * Stretches the search box up to the filter icon. If no search type has been chosen yet it
     * opens the type picker at once, and the search icon then reopens the picker.
     */
    private void expandSearchBox() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
        param.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        param.addRule(RelativeLayout.LEFT_OF, R.id.imageViewFilter);

        if (textSearchType.equals(""))
            selecteSearchType();
        else
            imageViewSearch.setImageResource(R.drawable.dropdown_down);

        imageViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selecteSearchType();
            }
        });

        editTextSearch.setLayoutParams(param);
    }

    /**
     * Shrinks the box back to 55dp. The search icon then toggles focus between the box and the
     * hidden second field instead of opening the picker.
     */
    private void colapseSearchBox() {
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) editTextSearch.getLayoutParams();
        param.width = LayoutUtilities.dp2px(mainActivity, 55);
        param.removeRule(RelativeLayout.LEFT_OF);

        imageViewSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty, focused box loses focus, which collapses it. In every other case the
                // box takes focus, which expands it.
                if (editTextSearch.hasFocus() && editTextSearch.getText().length() == 0) {
                    editTextSearch.clearFocus();
                    editTextSearch2.requestFocus();
                } else {
                    editTextSearch2.clearFocus();
                    editTextSearch.requestFocus();
                }
            }
        });

        imageViewSearch.setImageResource(R.drawable.pesquisa);

        editTextSearch.setLayoutParams(param);
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editTextSearch, InputMethodManager.SHOW_IMPLICIT);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editTextSearch.getWindowToken(), 0);
    }

    /**
     * Shows a bottom sheet whose titles, icons and listeners are matched by index. The arrow icon
     * points up while the sheet is open and down again when it is dismissed or a choice is made.
     */
    private void selecteSearchType() {
        imageViewSearch.setImageResource(R.drawable.dropdown_up);

        LayoutUtilities.CustomBottomDialog dialog = new LayoutUtilities.CustomBottomDialog(mainActivity);
        dialog.setOnDismissListner(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                imageViewSearch.setImageResource(R.drawable.dropdown_down);
            }
        });

        List<String> titles = new ArrayList<>();
        titles.add(mainActivity.getSafeString(R.string.pesquisar_por_assunto));
        titles.add(mainActivity.getSafeString(R.string.pesquisar_por_nome));

        List<Integer> icons = new ArrayList<>();
        icons.add(R.drawable.pesquisa_assunto);
        icons.add(R.drawable.pesquisa_nome);

        List<View.OnClickListener> clickListeners = new ArrayList<>();
        clickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textSearchType = "subject";

                setSearchHint();

                dialog.dismissDialog();

                imageViewSearch.setImageResource(R.drawable.dropdown_down);

                // Waits half a second before showing the keyboard, so the sheet is dismissed and
                // focus has settled first.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 500);
            }
        });
        clickListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textSearchType = "numOrName";

                setSearchHint();

                dialog.dismissDialog();

                imageViewSearch.setImageResource(R.drawable.dropdown_down);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showKeyboard();
                    }
                }, 500);
            }
        });

        dialog.setUPDialog(titles, icons, clickListeners);

        dialog.showDialog();
    }

    /**
     * Despite its name, it toggles either way: a read row is sent status 0 and any other row is
     * sent status 1.
     */
    private void markAsUnReaded(Notification item) {
        if (item.statusLeitura.equals("1")) {
            changeReadedStatus(item, 0);
        } else {
            changeReadedStatus(item, 1);
        }
    }

    /**
     * Sends the member as intervenient type 1, with the row's subject id, group and type. The
     * local row changes only after the server confirms, so a failure leaves it as it was.
     */
    private void changeReadedStatus(Notification item, int status) {
        String idIntervient = numSocio;
        int intervientType = 1;

        String fk_idFuncionarioMensagens = item.fk_idFuncionarioMensagensAssunto;
        Integer notificationType = item.type;

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject requestValues = new JSONObject();

        try {
            requestValues.put("fk_idFuncionarioMensagensAssunto", fk_idFuncionarioMensagens);
            requestValues.put("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);
            requestValues.put("intervenient", idIntervient);
            requestValues.put("intervenientType", intervientType);
            requestValues.put("notificationType", notificationType);
            requestValues.put("statusLeitura", status);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity strEntity = null;

        strEntity = new StringEntity(requestValues.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=setNotificationAsReaded", strEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String decodedString = "";
                try {
                    decodedString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject innerJson = new JSONObject(decodedString);
                    if (innerJson.has("status")) {
                        // Saves the item and status before the refresh starts, so onTokenChange
                        // can repeat this exact call.
                        if (innerJson.getInt("status") < 200 || innerJson.getInt("status") > 299) {
                            mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                            mAccessTokenUtilities.registerObserver(VirtualGymListNotificationsFragment.this);
                            requestToReload = 4;
                            itemToReload = item;
                            statusToReload = status;
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);

                            return;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {

                    JSONObject jsono = new JSONObject(decodedString);

                    Integer markedAsRead = jsono.getInt("successSetNotificationAsReaded");

                    // The unread badge in the bottom menu takes the count from the server when it
                    // is present; a count that is not a number is ignored.
                    if (jsono.has("numberUnreadNotifications")) {
                        try {
                            int numberUnreadNotifications = Integer.parseInt(jsono.getString("numberUnreadNotifications"));
                            MainBottomMenuFragment.mainBottomMenuFragment.numNotificacoes = String.valueOf(numberUnreadNotifications);
                            MainBottomMenuFragment.mainBottomMenuFragment.updateNumber();
                        } catch (Exception e) {
                        }
                    }

                    // Only a confirmed change updates the row's status, which changes its font and
                    // swipe label on the next redraw.
                    if (markedAsRead == 1) {
                        item.statusLeitura = String.valueOf(status);

                        notifyDataSetChangedSafe();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                customProgres.hideProgress();
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Deletes a whole conversation by subject through a GET request. Each call is one of the
     * nToDelete requests started by the confirm dialog, and the last one to finish reloads the
     * list.
     */
    private void makeDeleteConversationRequest(Notification item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("id_funcionarios_mensagens", item.id_funcionarios_mensagens);
        // A row without a subject sends "0" as the subject id.
        if (item.fk_idFuncionarioMensagensAssunto.equals("null"))
            params.put("fk_idFuncionarioMensagensAssunto", "0");
        else
            params.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);

        params.put("numSocio", numSocio);

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiUsers.php?method=deleteAllNotificationOfClientOrEmployeeBySubject", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                String decodedString = "";
                try {
                    decodedString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsono = new JSONObject(decodedString);

                    Integer deletedMessage;
                    deletedMessage = Integer.parseInt(jsono.getString("successDeleteAllNotificationOfClientOrEmployeeBySubject"));

                    // A refused delete shows a toast and returns without lowering nToDelete.
                    if (deletedMessage == 0) {
                        customProgres.hideProgress();

                        Toast.makeText(mainActivity, mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message) + "\n" + mainActivity.getSafeString(R.string.not_possivel_to_delete_conversation_toast_message2), Toast.LENGTH_LONG).show();

                        return;
                    }

                    try {
                        if (item.statusLeitura.equals("0"))
                            nWithStatusUnRead += 1;
                    } catch (Exception e) {
                    }

                    // Example: three rows are selected, two of them unread. The third successful
                    // answer takes nToDelete from 1 to 0, the badge drops by 2, and filter()
                    // reloads from page one.
                    nToDelete--;
                    if (nToDelete == 0) {
                        try {
                            if (nWithStatusUnRead > 0) {
                                // A badge value that is not a number throws, and the catch leaves
                                // the badge unchanged.
                                int msg = Integer.parseInt(MainBottomMenuFragment.mainBottomMenuFragment.numNotificacoes) - nWithStatusUnRead;
                                MainBottomMenuFragment.mainBottomMenuFragment.numNotificacoes = String.valueOf(msg);
                                MainBottomMenuFragment.mainBottomMenuFragment.updateNumber();
                            }
                        } catch (Exception e) {

                        }

                        filter();
                        customProgres.hideProgress();

                        Toast.makeText(mainActivity, R.string.success_delete_conversation, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A malformed answer still counts as finished, so the final reload happens,
                    // though without the badge update or the success toast.
                    nToDelete--;
                    if (nToDelete == 0) {
                        filter();
                        customProgres.hideProgress();
                    }
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseString, Throwable throwable) {
                // A failed request also counts down, so the last answer reloads the list whatever
                // happened to the others.
                nToDelete--;
                if (nToDelete == 0) {
                    filter();
                    customProgres.hideProgress();
                }
            }
        });
    }

    public void archiveConversation(Notification item) {
        makeArchiveConversationRequest(item);
    }

    /**
     * Flips the archive state of a row. After the server confirms, the row either stays with its
     * new state or leaves the list, depending on the current archive filter.
     */
    private void makeArchiveConversationRequest(Notification item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        String idFuncionario = numSocio;
        int intervientType = 1;

        Integer archived = 0;
        Integer notificationType = item.type;

        // The value sent is the opposite of the row's current state: 1 becomes 0 and 0 becomes 1.
        if (item.arquivada == 1) archived = 0;
        else archived = 1;

        JSONObject requestValues = new JSONObject();
        try {
            requestValues.put("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
            requestValues.put("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);
            requestValues.put("intervenient", idFuncionario);
            requestValues.put("intervenientType", intervientType);
            requestValues.put("notificationType", notificationType);
            requestValues.put("archived", archived);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity strEntity = null;

        strEntity = new StringEntity(requestValues.toString(), "UTF-8");

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        // Copied into a local variable, so the response handler can read the value it requested.
        Integer finalArquivada = archived;
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiPushNotifications.php?method=updateArchiveStatus", strEntity, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                customProgres.hideProgress();

                String decodedString = "";
                try {
                    decodedString = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {

                    JSONObject jsono = new JSONObject(decodedString);

                    int status;

                    status = Integer.parseInt(jsono.getString("successUpdateArchiveStatus"));
                    // This default text is shown when the response has no message of its own. A
                    // message from the server replaces it and is shown whatever the status.
                    String message = "N\u00e3o foi poss\u00edvel arquivar a conversa.\nPor favor tente novamente!";

                    if (jsono.has("message"))
                        message = jsono.getString("message");

                    Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();

                    // Removes the row when its new state is not selected in the archive filter.
                    // Example: with neither option selected, both flags are false, so archiving or
                    // unarchiving always removes the row until the next load.
                    if (status == 1) {
                        item.arquivada = finalArquivada;

                        if (item.arquivada == 1 && !archivedBol)
                            notificacoes.remove(item);
                        else if (item.arquivada == 0 && !nonArchivedBol)
                            notificacoes.remove(item);

                        notifyDataSetChangedSafe();
                    }
                } catch (Exception e) {
                    Toast.makeText(mainActivity, "N\u00e3o foi poss\u00edvel arquivar a conversa.\nPor favor tente novamente!", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();
                Toast.makeText(mainActivity, "N\u00e3o foi poss\u00edvel arquivar a conversa.\nPor favor tente novamente!", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds the two swipe buttons per row: read or unread, and archive or unarchive. The four
     * icons are decoded and scaled to 20dp once, then shared by every row.
     */
    private void setSwipeController() {
        try {
            if (itemTouchhelper != null)
                itemTouchhelper.attachToRecyclerView(null);

            Bitmap icon1 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arquivar_new);
            Bitmap scaled1 = Bitmap.createScaledBitmap(icon1, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            Bitmap icon2 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.arquivar_not);
            Bitmap scaled2 = Bitmap.createScaledBitmap(icon2, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            Bitmap icon3 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.por_ler);
            Bitmap scaled3 = Bitmap.createScaledBitmap(icon3, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            Bitmap icon4 = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ver_plano);
            Bitmap scaled4 = Bitmap.createScaledBitmap(icon4, LayoutUtilities.dp2px(mainActivity, 20), LayoutUtilities.dp2px(mainActivity, 20), false);

            SwipeHelper swipeHelper = new SwipeHelper(mainActivity, listNotifications) {
                @Override
                public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons, Integer position) {
                    try {
                        underlayButtons.add(new SwipeHelper.UnderlayButton(
                                notificacoesFiltered.get(position).statusLeitura.equals("1") ? mainActivity.getSafeString(R.string.not_Read_label) : mainActivity.getSafeString(R.string.Read_label),
                                notificacoesFiltered.get(position).statusLeitura.equals("1") ? scaled3 : scaled4,
                                ResourcesCompat.getColor(getResources(), R.color.hidden_button_color_2, null),
                                new SwipeHelper.UnderlayButtonClickListener() {
                                    @Override
                                    public void onClick(int pos) {
                                        try {
                                            markAsUnReaded(notificacoesFiltered.get(pos));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                        ));

                        underlayButtons.add(new SwipeHelper.UnderlayButton(
                                notificacoesFiltered.get(position).arquivada == 1 ? mainActivity.getSafeString(R.string.dearquive_label) : mainActivity.getSafeString(R.string.arquive_label),
                                notificacoesFiltered.get(position).arquivada == 1 ? scaled2 : scaled1,
                                ResourcesCompat.getColor(getResources(), R.color.hidden_button_color, null),
                                new SwipeHelper.UnderlayButtonClickListener() {
                                    @Override
                                    public void onClick(int pos) {
                                        try {
                                            archiveConversation(notificacoesFiltered.get(pos));
                                        } catch (Exception e) {
                                        }
                                    }
                                }
                        ));
                    } catch (Exception e) {
                    }
                }
            };
        } catch (Exception e) {
        }
    }

    /**
     * Status 1 means a new token is ready: the pending request is repeated once and then
     * forgotten. Any other status logs the user out.
     */
    @Override
    public void onTokenChange(Integer status) {
        if (status == 1) {
            if (requestToReload != null) {
                if (requestToReload == 1)
                    getAllNotifications(true);
                if (requestToReload == 4)
                    changeReadedStatus(itemToReload, statusToReload);

                requestToReload = null;
            }
        } else {
            mainActivity.logout();
        }
    }

    /**
     * Draws notificacoesFiltered. It reads and writes the fragment's lists directly, so it must be
     * replaced or notified whenever updateAdapterArray refills them.
     */
    public class CustomAdapter extends RecyclerView.Adapter<ViewHolder> {

        Context context = mainActivity;
        /**
         * Delete-mode flag. It changes the row layout and the tap behaviour, and it stops the
         * pull-to-refresh.
         */
        boolean canMakeDeleteRequest = false;

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(mainActivity).inflate(R.layout.item_list_notification_new, viewGroup, false);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            Notification item = notificacoesFiltered.get(position);

            Typeface type = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface regular = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

            // Unread rows use a bold 12dp black subject and show the message counter; read rows
            // use regular 11dp grey text and hide it.
            if (item.statusLeitura.equals("1")) {
                holder.textViewSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                holder.textViewSub.setTypeface(regular);
                holder.textViewSub.setTextColor(Color.parseColor("#6E6E6E"));
                holder.textViewNumberOfMessages.setVisibility(View.GONE);
            } else {
                holder.textViewSub.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
                holder.textViewSub.setTypeface(type);
                holder.textViewSub.setTextColor(Color.parseColor("#000000"));
                holder.textViewNumberOfMessages.setVisibility(View.VISIBLE);
            }

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
            RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) holder.relativeLayoutCardView.getLayoutParams();

            // In delete mode the avatar shrinks from 50dp to 34dp and the margins grow from 16/20
            // to 24/28dp. This leaves room for the selection mark, which appears only on marked
            // rows.
            if (canMakeDeleteRequest) {
                params.height = LayoutUtilities.dp2px(mainActivity, 34);
                params.width = LayoutUtilities.dp2px(mainActivity, 34);

                params2.height = LayoutUtilities.dp2px(mainActivity, 35);
                params2.width = LayoutUtilities.dp2px(mainActivity, 35);
                params2.topMargin = LayoutUtilities.dp2px(mainActivity, 24);
                params2.bottomMargin = LayoutUtilities.dp2px(mainActivity, 24);
                params2.leftMargin = LayoutUtilities.dp2px(mainActivity, 28);
                params2.rightMargin = LayoutUtilities.dp2px(mainActivity, 28);
            } else {
                params.height = LayoutUtilities.dp2px(mainActivity, 50);
                params.width = LayoutUtilities.dp2px(mainActivity, 50);

                params2.height = LayoutUtilities.dp2px(mainActivity, 51);
                params2.width = LayoutUtilities.dp2px(mainActivity, 51);
                params2.topMargin = LayoutUtilities.dp2px(mainActivity, 16);
                params2.bottomMargin = LayoutUtilities.dp2px(mainActivity, 16);
                params2.leftMargin = LayoutUtilities.dp2px(mainActivity, 20);
                params2.rightMargin = LayoutUtilities.dp2px(mainActivity, 20);
            }

            holder.cardView.setLayoutParams(params);
            holder.relativeLayoutCardView.setLayoutParams(params2);

            holder.cardView.setCardBackgroundColor(Color.TRANSPARENT);
            holder.cardView.setCardElevation(0);

            if (item.toDelete && canMakeDeleteRequest) {
                holder.imageViewExerciseFinalized.setVisibility(View.VISIBLE);
            } else {
                holder.imageViewExerciseFinalized.setVisibility(View.GONE);
            }

            // Picks the avatar. A real destination staff number shows that person's photo;
            // otherwise, a sender number of "null" or "0" shows the logo, and any other sender
            // number shows the sender's photo. The photos bypass Picasso's memory cache.
            if (!item.numFuncionarioDestino.equals("null") && !item.numFuncionarioDestino.equals("0")) {//se for para o cliente
                Picasso.get().load("https://cdn.example/images/users/employees/" + item.numFuncionarioDestino + ".jpg").
                        placeholder(R.drawable.userhome).error(R.drawable.userhome).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewProf);
            } else if (item.numFuncionarioRemetente.equals("null") || item.numFuncionarioRemetente.equals("0"))
                holder.imageViewProf.setImageResource(R.drawable.logo_white);
            else
                Picasso.get().load("https://cdn.example/images/users/employees/" + item.numFuncionarioRemetente + ".jpg").
                        placeholder(R.drawable.userhome).error(R.drawable.userhome).memoryPolicy(MemoryPolicy.NO_CACHE).memoryPolicy(MemoryPolicy.NO_STORE).into(holder.imageViewProf);

            holder.textViewProf.setText(item.firstLineName);

            // A row without a subject id shows the no-subject label instead of assunto.
            if (item.fk_idFuncionarioMensagensAssunto.equals("null"))
                holder.textViewSub.setText(R.string.nosubject);
            else
                holder.textViewSub.setText(LayoutUtilities.decodeFromNonLossyAscii(item.assunto));

            // Compares dates as dd/MM/yy text. Example: a row stamped the day before the device
            // date shows the yesterday label, and one from a week ago shows its date. A timestamp
            // that fails to parse leaves the date field as it was.
            SimpleDateFormat fromUser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yy");

            try {
                Date date = fromUser.parse(item.data_registo);

                Calendar today = Calendar.getInstance();

                Calendar yesterday = Calendar.getInstance();
                yesterday.add(Calendar.DATE, -1);

                Calendar beforeYesterday = Calendar.getInstance();
                beforeYesterday.add(Calendar.DATE, -2);

                if (myFormat.format(date).equals(myFormat.format(today.getTime()))) {
                    holder.itemTextViewData.setText(R.string.today_label);
                } else if (myFormat.format(date).equals(myFormat.format(yesterday.getTime()))) {
                    holder.itemTextViewData.setText(R.string.yesterday_label);
                } else if (myFormat.format(date).equals(myFormat.format(beforeYesterday.getTime()))) {
                    holder.itemTextViewData.setText(R.string.beforeyesterday_label);
                } else {
                    holder.itemTextViewData.setText(myFormat.format(date));
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Type 1 gets the conversation icon, types 2 and 3 the group icon, and 4 the alert
            // icon. Other types keep whatever icon the recycled view had.
            if (item.type == 1) {
                holder.imageViewNotificationType.setImageResource(R.drawable.conversa);
            } else if (item.type == 2 || item.type == 3) {
                holder.imageViewNotificationType.setImageResource(R.drawable.mensagem_grupo);
            } else if (item.type == 4) {
                holder.imageViewNotificationType.setImageResource(R.drawable.notificacao);
            }

            // In delete mode a tap toggles the row's mark. Otherwise it opens the conversation
            // with the same bundle layout as the automatic openings in getAllNotifications.
            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (canMakeDeleteRequest) {
                        item.toDelete = !(boolean) item.toDelete;
                        notifyDataSetChangedSafe();
                    } else {
                        Fragment messageFragment = new VirtualGymSendNewNotificationFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("fk_idFuncionarioMensagens", item.id_funcionarios_mensagens);
                        bundle.putString("fk_idFuncionarioMensagensAssunto", item.fk_idFuncionarioMensagensAssunto);
                        bundle.putString("fk_idGrupoNotificacoes", item.fk_idGrupoNotificacoes);
                        bundle.putInt("type", item.type);
                        bundle.putString("assunto", item.assunto);
                        bundle.putString("statusLeitura", item.statusLeitura);


                        String title;
                        if (item.numFuncionarioRemetente.equals("null")) {
                            bundle.putString("nickname", item.nicknameDestino);
                            bundle.putString("clientManagerNum", item.numFuncionarioDestino);

                            title = item.nicknameDestino;
                        } else {
                            bundle.putString("nickname", item.nicknameRemetente);
                            bundle.putString("clientManagerNum", item.numFuncionarioRemetente);

                            title = item.nicknameRemetente;
                        }

                        bundle.putString("clientManager", clientManager);
                        messageFragment.setArguments(bundle);
                        mainActivity.changeFragment(title, false, messageFragment);
                    }

                }
            });

        }

        @Override
        public int getItemCount() {
            return notificacoesFiltered.size();
        }
    }

    /**
     * Caches the row's views once per inflated layout, so binding does not look them up again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageViewProf, imageViewNotificationType;
        ImageView imageViewExerciseFinalized;
        TextView textViewProf;
        TextView textViewSub;
        TextView itemTextViewData;
        TextView textViewNumberOfMessages;
        View vi;

        CardView cardView;
        RelativeLayout relativeLayoutCardView;

        public ViewHolder(View v) {
            super(v);
            vi = v;
            this.imageViewProf = (ImageView) v.findViewById(R.id.imageViewProf);
            this.imageViewNotificationType = (ImageView) vi.findViewById(R.id.imageViewNotificationType);
            this.imageViewExerciseFinalized = (ImageView) vi.findViewById(R.id.imageViewExerciseFinalized);
            this.textViewProf = (TextView) vi.findViewById(R.id.textViewProf);
            this.textViewSub = (TextView) vi.findViewById(R.id.textViewSub);
            this.itemTextViewData = (TextView) vi.findViewById(R.id.itemTextViewData);
            this.cardView = vi.findViewById(R.id.cardView);
            this.relativeLayoutCardView = vi.findViewById(R.id.relativeLayoutCardView);
            this.textViewNumberOfMessages = vi.findViewById(R.id.textViewNumberOfMessages);
        }
    }

    /**
     * One list row. The text fields keep the server's strings as they are, including the text
     * "null" for missing values, which the code checks explicitly. arquivada starts at 0 and
     * toDelete starts at false.
     */
    public class Notification {
        public String fk_idGrupoNotificacoes;
        public String id_funcionarios_mensagens;
        public String data_registo;
        public String numFuncionarioRemetente;
        public String nicknameRemetente;
        public String numFuncionarioDestino;
        public String nicknameDestino;
        public String numSocioRemetente;
        public String nomeSocioRemetente;
        public String numSocioDestino;
        public String nomeSocioDestino;
        public String statusLeitura;
        public String fk_idFuncionarioMensagensAssunto;

        public String assunto;
        public String countMensagens;
        public Integer arquivada;
        public Integer type;
        public String firstLineName;
        /**
         * The delete-mode mark. Only the row tap and the select-all handler set it, and cancelling
         * delete mode clears it.
         */
        public Boolean toDelete = false;

        public Notification(String id_funcionarios_mensagens, String fk_idGrupoNotificacoes, String data_registo, String numFuncionarioRemetente, String nicknameRemetente, String numFuncionarioDestino, String nicknameDestino, String numSocioRemetente, String nomeSocioRemetente, String numSocioDestino, String nomeSocioDestino, String statusLeitura, String fk_idFuncionarioMensagensAssunto, String assunto, String countMensages, Integer type) {
            this.fk_idGrupoNotificacoes = fk_idGrupoNotificacoes;
            this.id_funcionarios_mensagens = id_funcionarios_mensagens;
            this.data_registo = data_registo;
            this.numFuncionarioRemetente = numFuncionarioRemetente;
            this.nicknameRemetente = nicknameRemetente;
            this.numFuncionarioDestino = numFuncionarioDestino;
            this.nicknameDestino = nicknameDestino;
            this.numSocioRemetente = numSocioRemetente;
            this.nomeSocioRemetente = nomeSocioRemetente;
            this.numSocioDestino = numSocioDestino;
            this.nomeSocioDestino = nomeSocioDestino;
            this.statusLeitura = statusLeitura;
            this.fk_idFuncionarioMensagensAssunto = fk_idFuncionarioMensagensAssunto;
            this.assunto = assunto;
            this.countMensagens = countMensages;
            this.arquivada = 0;
            this.type = type;
        }
    }

    /**
     * One manager entry, built from allClientManager rows. Its area fields can be overwritten when
     * a later row for the same employee has area 3.
     */
    class Recipient {
        Integer fk_numFuncionario;
        String nickname;
        Integer fk_idAreaResponsavel;
        String areaResponsabilidade;

        public Recipient(Integer fk_numFuncionario, String nickname, Integer fk_idAreaResponsavel, String areaResponsabilidade) {
            this.fk_numFuncionario = fk_numFuncionario;
            this.nickname = nickname;
            this.fk_idAreaResponsavel = fk_idAreaResponsavel;
            this.areaResponsabilidade = areaResponsabilidade;
        }
    }
}
