/*
 * Shows a member's group classes for the next seven days at one gym, and lets the member
 * pre-reserve a class, join or leave its waiting list and mark favourites through a REST API. On
 * first creation the fragment builds seven dates starting today and fetches the member's gyms with
 * the filter and order definitions. It then fetches classes and sorts each one into a bucket keyed
 * by its day offset from today, dropping classes that fall outside a holiday's hours, before
 * building a new list adapter. Day navigation, filters and ordering either refilter the adapter
 * locally or trigger another classes request. When a response body carries a status outside
 * 200–299, the fragment records the request as a numeric code, registers as a token observer and
 * asks for a new access token, and onTokenChange replays the recorded request. ClassesItem is the
 * parcelable record for one class, and HolidaysItem holds a holiday's date and opening hours.
 */
package com.belvidex.village.onlinereservations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.ConstantsNew;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Consts;
import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that owns the schedule state and every network call for it. It implements TokenObserver
 * so that onTokenChange can replay a request that needed a new access token. onCreateView keeps
 * the inflated view in rootView and returns that same view on later calls, so the fields below
 * persist for as long as this instance lives.
 */
public class VirtualGymListClassesActivity extends Fragment implements TokenObserver {
    private Button buttonSendNotification;
    /**
     * The seven dates from today onward. A TreeSet keeps them ascending, so toArray()[i] is the
     * date i days ahead and matches bucket key i in aulasDaSemana.
     */
    public TreeSet<Date> datasDisponiveis;
    /**
     * Classes per day, keyed "0" to "6" by days from today. revertArray recreates all seven keys,
     * so a lookup by String.valueOf(position) finds a list once it has run.
     */
    LinkedHashMap<String, ArrayList<ClassesItem>> aulasDaSemana;
    public String clientManager;
    private LinearLayout BarraPrincipal;
    public CustomRecyclerViewAdapter adapter;
    private ArrayList<String> arrayImagens;
    /**
     * Index of the day being shown, from 0 for today to 6. It indexes datasDisponiveis, selects
     * the adapter's day and sets the date sent with a reservation or waiting-list request.
     */
    private int position = 0;
    private boolean favoritos = false;
    SharedPreferences prefs;
    /**
     * Id of the gym whose classes are shown. The parsing loop in getAllGym overwrites it for each
     * row and then sets it from currentGymIndex.
     */
    int idGinasio = 0;
    MainActivity mainActivity;
    private String nomeGinasio = "";
    /**
     * Gym names and their ids at the same index, filled by getAllGym. filter() maps a chosen gym
     * id back to its name through this pairing.
     */
    private ArrayList<String> spinnerArray = new ArrayList<>();
    private ArrayList<Integer> spinnerArrayId = new ArrayList<>();
    /**
     * Distinct activity ids and names, kept at matching indexes and gathered from every classes
     * response. They are only ever appended to, so the classes filter lists every activity seen
     * since the fragment was created.
     */
    private ArrayList<Integer> classesId = new ArrayList<>();
    private ArrayList<String> classesDesc = new ArrayList<>();
    private ArrayList<HolidaysItem> arrayHolidays = new ArrayList<>();
    /**
     * Code of the request to replay after a token refresh: 1 gym list, 2 classes, 3
     * pre-reservation, 4 remove favourite, 5 add favourite. It is null when nothing is pending.
     */
    private Integer requestToReload = null;
    /**
     * Arguments kept for the replayed request: the gym id for code 2 and the class for codes 3 to
     * 5.
     */
    private String idGinasioToReload = null;
    private ArrayList<ClassesItem> itemsToReload = null;
    private ClassesItem itemToReload = null;
    private Subject mAccessTokenUtilities;
    private String dataBloqueioPreReservasMobile;
    private int limiteDiasPreRes;
    /**
     * Filter selections passed to adapter.filter. configFilters builds them on its first run.
     */
    private ArrayList<Filter> filterArrayList;
    /**
     * Order options serialized into the body of each classes request. The list is null until
     * configOrder runs.
     */
    private ArrayList<Filter> orderArrayList;
    private String limiteMinutosPreReservasConsecutivas;
    private String numSocio;
    private ImageView imageViewOrder, imageViewFilter, imageViewFilterAtive, imageViewFilterAtive2;
    private ImageView imageViewUpdate;
    private TextView textViewDate;
    private ImageView nextButton, previousButton;
    private RelativeLayout relativeLayoutNoGoal;
    private TextView textViewNoGoals, textViewGymAtual;
    private LayoutUtilities.CustomProgressDialog customProgres;
    private ImageButton imageViewHideExpand;
    private RecyclerView listViewHistory;
    private RecyclerView listViewFilterCategories;
    /**
     * Index into spinnerArray and spinnerArrayId of the gym being shown. It keeps its previous
     * value, 0 at first, when no gym matches the stored preference.
     */
    int currentGymIndex = 0;
    VirtualGroupClassesDetailsFragment detailsFragment;
    ClassesItem itemToReloadOnDetails;
    SimpleDateFormat DATE_FORMAT_MES = new SimpleDateFormat("EEE', '");
    SimpleDateFormat DATE_FORMAT_ANO = new SimpleDateFormat("dd/MM");
    JSONArray filters = new JSONArray();
    JSONArray order = new JSONArray();
    LinearLayoutManager linearLayoutManager;
    /**
     * Waiting-list button texts handed to each new adapter. Every classes request resets them from
     * resources, and the server's waitingListLabels can replace them.
     */
    String leaveWaitingList, enterWaitingList, waitingListIn, waitingListOut;
    /**
     * Filters kept for direct access. configOrder builds hour, estudio, modalidade, prof and
     * duracao, and configFilters builds gym, fav, state and classes. filter() and
     * checkIfFilterActive1 read the latter group without null checks.
     */
    Filter gym, fav, state, classes, duracao, estudio, modalidade, prof, hour;
    /**
     * True until the first classes response has been handled. onCreateView uses it to choose
     * between building the screen and returning the cached view.
     */
    boolean firsTime = true;
    /**
     * Day offsets already requested since the last revertArray. The navigation methods do not
     * fetch a day listed here again, even when its bucket is empty.
     */
    ArrayList<Integer> loadedPosition = new ArrayList<>();
    View rootView;
    /**
     * Date of the last classes request in yyyy-MM-dd form. getAllClasses compares it with the
     * current date to detect that the day changed while the screen stayed open.
     */
    String today = null;
    /**
     * Becomes true once any loaded class has a nonzero online capacity and at least one live link.
     * Nothing in this class sets it back to false.
     */
    public boolean hasLiveClasses = false;
    /**
     * Which settings screen was opened last: 1 for filters, 2 for ordering, 0 for none. filter()
     * reads it to update the matching indicator and then resets it to 0.
     */
    private int openFilter = 0;

    /**
     * Server date and time from the last successful classes response, shared statically.
     */
    public static String currDateTime = "";

    /**
     * Binds the views from the inflated layout, picks the date formats and wires the collapse
     * toggle. onCreateView calls it before any request, so the progress dialog and views exist
     * when the first callbacks arrive.
     */
    public void importarAssets(View rootView) {

        // The formats use the login screen's locale when one is set and the device default
        // otherwise.
        if (VirtualGymMainLoginActivity.myLocale == null) {
            DATE_FORMAT_MES = new SimpleDateFormat("EEE', '");
            DATE_FORMAT_ANO = new SimpleDateFormat("dd/MM");
        } else {
            DATE_FORMAT_MES = new SimpleDateFormat("EEE', '", VirtualGymMainLoginActivity.myLocale);
            DATE_FORMAT_ANO = new SimpleDateFormat("dd/MM", VirtualGymMainLoginActivity.myLocale);
        }

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        //load ui elements
        BarraPrincipal = (LinearLayout) rootView.findViewById(R.id.BarraPrincipal);

        BarraPrincipal = (LinearLayout) rootView.findViewById(R.id.BarraPrincipal);

        imageViewUpdate = (ImageView) rootView.findViewById(R.id.imageViewUpdate);
        imageViewOrder = (ImageView) rootView.findViewById(R.id.imageViewOrder);

        textViewDate = (TextView) rootView.findViewById(R.id.textViewDate);
        listViewHistory = (RecyclerView) rootView.findViewById(R.id.listHistory);
        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        listViewFilterCategories = (RecyclerView) rootView.findViewById(R.id.listViewFilterCategories);
        textViewGymAtual = (TextView) rootView.findViewById(R.id.textViewGymAtual);
        LayoutUtilities.setLeftDrawable(mainActivity, textViewGymAtual, R.drawable.location_square, 50);
        imageViewHideExpand = (ImageButton) rootView.findViewById(R.id.imageViewHideExpand);
        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
        imageViewFilterAtive2 = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive2);
        relativeLayoutNoGoal = (RelativeLayout) rootView.findViewById(R.id.relativeLayoutNoGoal);
        textViewNoGoals = (TextView) rootView.findViewById(R.id.textViewNoGoals);
        buttonSendNotification = (Button) rootView.findViewById(R.id.buttonSendNotification);

        // The toggle shows the category list and the gym label only when both are hidden. In any
        // other state it hides both, so a mixed state collapses on the first tap.
        imageViewHideExpand.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listViewFilterCategories.getVisibility() == View.GONE && textViewGymAtual.getVisibility() == View.GONE) {
                    listViewFilterCategories.setVisibility(View.VISIBLE);
                    textViewGymAtual.setVisibility(View.VISIBLE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_up);
                } else {
                    listViewFilterCategories.setVisibility(View.GONE);
                    textViewGymAtual.setVisibility(View.GONE);
                    imageViewHideExpand.setImageResource(R.drawable.icon_arrow_down);
                }
            }
        });
    }

    /**
     * Writes a label such as "Mon., 14/03" for the given date in the language stored under
     * choosenLang. Any exception is swallowed, so the label keeps its previous text.
     */
    private void setDateLabel(Date date) {
        try {
            String choosenLang = prefs.getString("choosenLang", "pt_PT");
            // Splitting on the underscore turns "pt_PT" into a language and a country. A value
            // without an underscore, such as "en", yields a Locale with only a language.
            String[] finalName = choosenLang.split("_");
            Locale choosenLocale;

            if (finalName.length == 2) {
                choosenLocale = new Locale(finalName[0], finalName[1]);
            } else {
                choosenLocale = new Locale(finalName[0]);
            }

            String formattedDate = new SimpleDateFormat("EEE", choosenLocale).format(date);

            // Day abbreviations longer than three characters are cut to three before the period is
            // added, so every label has the same shape.
            if (formattedDate.length() > 3) {
                formattedDate = formattedDate.substring(0, 3);
            }

            formattedDate += "., ";

            String dateYear = new SimpleDateFormat("dd/MM", choosenLocale).format(date);

            textViewDate.setText(formattedDate + dateYear);
        } catch (Exception e) {

        }
    }

    /**
     * Has two paths. On later calls it returns the view built the first time, after switching gym
     * if the preferred gym stored in preferences changed. On the first call it inflates the
     * layout, moves position to the day of a pending notification and starts the gym request.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.list_classes, container, false);
        mainActivity = (MainActivity) getActivity();
        linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.VERTICAL, false);

        // When the fragment is shown again, it reloads only if the value under
        // preDefinedGymForReserves differs from the gym shown, and only if that gym is in the
        // loaded list.
        if (!firsTime) {
            if (idGinasio != prefs.getInt("preDefinedGymForReserves", 0)) {
                for (int i = 0; i < spinnerArrayId.size(); i++) {
                    if (spinnerArrayId.get(i) == prefs.getInt("preDefinedGymForReserves", 0)) {
                        currentGymIndex = i;
                        idGinasio = spinnerArrayId.get(i);
                        prefs.edit().putInt("preDefinedGymForReserves", idGinasio).apply();
                        textViewGymAtual.setText(spinnerArray.get(currentGymIndex));
                        getAllClasses(String.valueOf(idGinasio));
                        break;
                    }
                }
            }
            // The cached view keeps its adapter and listeners, so nothing else is rebuilt on this
            // path.
            return this.rootView;
        } else {
            // prefs is first assigned on this path, and the reuse path above relies on it already
            // being set.
            prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
            clientManager = null;
            position = 0;

            // MainActivity carries a pending class notification in these three fields. When all
            // three are present, the list opens on that class's day instead of today, and the
            // post-load runnable later offers a dialog for the class.
            if (mainActivity != null && mainActivity.fk_idFuncionariosAtividadesGrupo != null && mainActivity.data_atividade != null && mainActivity.Message != null) {

                SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");
                SimpleDateFormat formato2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                try {
                    // Formatting today's date and parsing it back drops the time of day, which
                    // leaves midnight of today.
                    String dataParaExibir = formato.format(new Date());
                    Calendar dataParaExibirCal = Calendar.getInstance();
                    dataParaExibirCal.setTime(formato.parse(dataParaExibir));
                    dataParaExibirCal.set(Calendar.MILLISECOND, 0);
                    dataParaExibirCal.set(Calendar.SECOND, 0);
                    dataParaExibirCal.set(Calendar.MINUTE, 0);
                    dataParaExibirCal.set(Calendar.HOUR, 0);

                    Calendar dataActividadeCal = Calendar.getInstance();
                    dataActividadeCal.setTime(formato.parse(mainActivity.data_atividade));
                    dataActividadeCal.set(Calendar.MILLISECOND, 0);
                    dataActividadeCal.set(Calendar.SECOND, 0);
                    dataActividadeCal.set(Calendar.MINUTE, 0);
                    dataActividadeCal.set(Calendar.HOUR, 0);

                    // Whole-day offset between the pushed activity date and today, using
                    // 86,400,000 ms per day. For example, an activity two days ahead gives
                    // 172,800,000 / 86,400,000 = 2, so the week bar opens on the third slot. Both
                    // calendars are cleared to the same time fields first, so only the date part
                    // contributes. The division is rounded, for a day that a clock change made 23
                    // or 25 hours long. A class further ahead than the seven days opens the last of
                    // them, and one already past opens today.
                    position = (int) Math.round((dataActividadeCal.getTimeInMillis() - dataParaExibirCal.getTimeInMillis()) / 86400000.0);
                    if (position > 6) {
                        position = 6;
                    } else if (position < 0) {
                        position = 0;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // The order of these calls matters: importarAssets binds the progress dialog and views
            // that getAllGym uses, and numSocio must be read before getAllGym sends it.
            importarAssets(rootView);
            configBarraInicial();
            numSocio = prefs.getString("numSocio", "");
            favoritos = false;
            // The main bar stays hidden until getAllGym starts, which shows it.
            BarraPrincipal.setVisibility(View.GONE);
            getAllGym();

            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    previousButton();
                }
            });

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButton();
                }
            });

            this.rootView = rootView;
            return rootView;
        }
    }

    /**
     * Converts today's Calendar weekday to the server's scale, Monday 0 to Sunday 6. The -1
     * default applies only to a value outside Calendar's seven weekday constants.
     */
    private int getWeekDay() {
        Calendar c = Calendar.getInstance();

        switch (c.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * Moves one day back unless the list already shows today. A day that was never requested and
     * is still empty is fetched from the server. Otherwise the adapter is refiltered for that day,
     * and the filtered item count chooses between the list and the empty-state view.
     */
    private void previousButton() {

        // Navigation does nothing until revertArray has created the buckets.
        if (aulasDaSemana == null)
            return;

        // Leaving the last day restores the next arrow's normal image. The previous arrow switches
        // to its end image when today is reached.
        nextButton.setImageResource(R.drawable.seta_agenda_next_60);

        if (position != 0) {
            position--;

            if (position == 0) {
                previousButton.setImageResource(R.drawable.seta_agenda_prev_235);
            }

            // The fetch goes through getAllClasses(id, pos), which adds to the existing buckets
            // without resetting them, so days loaded earlier are kept.
            if (!loadedPosition.contains(position) && aulasDaSemana.get(String.valueOf(position)).size() == 0) {
                getAllClasses(String.valueOf(idGinasio), String.valueOf(position));
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime((Date) datasDisponiveis.toArray()[position]);
                int day = c.get(Calendar.DAY_OF_MONTH);

                try {
                    // The label uses the date at the same index as the bucket, since both are
                    // ordered by days from today.
                    setDateLabel((Date) datasDisponiveis.toArray()[position]);
                } catch (Exception e) {
                }
                if (adapter != null) {
                    // filter narrows the adapter's items to this day's bucket under the current
                    // filter selections. items then holds what the list shows, and its size
                    // decides which view is visible.
                    adapter.filter(position, filterArrayList);

                    if (adapter.items.size() > 0) {
                        relativeLayoutNoGoal.setVisibility(View.GONE);
                        buttonSendNotification.setVisibility(View.GONE);
                        listViewHistory.setVisibility(View.VISIBLE);
                    } else {
                        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                        buttonSendNotification.setVisibility(View.GONE);
                        listViewHistory.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Mirror of previousButton that moves one day forward. The last index is
     * datasDisponiveis.size() - 1, which is 6 after configBarraInicial.
     */
    private void nextButton() {

        if (aulasDaSemana == null)
            return;

        previousButton.setImageResource(R.drawable.seta_agenda_prev_60);

        if (position != datasDisponiveis.size() - 1) {
            position++;

            if (position == (datasDisponiveis.size() - 1)) {
                nextButton.setImageResource(R.drawable.seta_agenda_next_235);
            }

            // Going forward follows the same rule as going back: only a day that was never
            // requested and is empty is fetched, and any other day is refiltered locally.
            if (!loadedPosition.contains(position) && aulasDaSemana.get(String.valueOf(position)).size() == 0) {
                getAllClasses(String.valueOf(idGinasio), String.valueOf(position));
            } else {
                Calendar c = Calendar.getInstance();
                c.setTime((Date) datasDisponiveis.toArray()[position]);
                int day = c.get(Calendar.DAY_OF_MONTH);

                try {
                    setDateLabel((Date) datasDisponiveis.toArray()[position]);
                } catch (Exception e) {
                }
                if (adapter != null) {
                    adapter.filter(position, filterArrayList);

                    if (adapter.items.size() > 0) {
                        relativeLayoutNoGoal.setVisibility(View.GONE);
                        buttonSendNotification.setVisibility(View.GONE);
                        listViewHistory.setVisibility(View.VISIBLE);
                    } else {
                        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                        buttonSendNotification.setVisibility(View.GONE);
                        listViewHistory.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Jumps straight to day pos and scrolls the list to listItem. Its only caller is the
     * notification dialog, which the post-load runnable shows after it has built the adapter. It
     * leaves the arrow images unchanged.
     */
    private void goToDay(int pos, int listItem) {

        if (aulasDaSemana == null)
            return;

        position = pos;

        if (!loadedPosition.contains(position) && aulasDaSemana.get(String.valueOf(position)).size() == 0) {
            getAllClasses(String.valueOf(idGinasio), String.valueOf(position));
        } else {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) datasDisponiveis.toArray()[position]);
            int day = c.get(Calendar.DAY_OF_MONTH);

            try {
                setDateLabel((Date) datasDisponiveis.toArray()[position]);
            } catch (Exception e) {
            }
            adapter.filter(position, filterArrayList);
            // listItem is the matched item's index plus one, as computed in the post-load
            // runnable.
            listViewHistory.smoothScrollToPosition(listItem);
        }

    }

    /**
     * Rebuilds the seven dates: now, then six more, each one day after the last. Calendar.add
     * rolls over month ends, so starting on 30 January gives 30 and 31 January, then 1 to 5
     * February. Each date keeps the current time of day.
     */
    public void configBarraInicial() {

        Calendar calendar = Calendar.getInstance();
        datasDisponiveis = new TreeSet<Date>();

        datasDisponiveis.add(calendar.getTime());

        for (int i = 0; i < 6; i++) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            datasDisponiveis.add(calendar.getTime());
        }
    }

    /**
     * Loads the member's gyms together with the filter and order definitions, selects the
     * preferred gym and then requests its classes. Success code 0 only hides the progress dialog,
     * and a transport failure offers a retry dialog.
     */
    private void getAllGym() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        BarraPrincipal.setVisibility(View.VISIBLE);

        RequestParams params = new RequestParams();
        params.put("fk_numSocio", numSocio);
        params.put("newVersion", 2);

        // The token is read from preferences on every request, so a call replayed after a refresh
        // sends the token stored by that refresh.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiGroupClasses.php?method=getAllGymsOfClientProfile", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }


                try {
                    JSONObject object = new JSONObject(response);

                    // The body's status field is checked even though the HTTP call succeeded. Any
                    // value outside 200–299 starts a token refresh and ends this callback, and
                    // onTokenChange then calls getAllGym again for code 1.
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 1; //getAllGym
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    if (Integer.parseInt(object.getString("successGetAllGymsOfClientProfile")) == 0) {
                        customProgres.hideProgress();
                    } else if (Integer.parseInt(object.getString("successGetAllGymsOfClientProfile")) == 1) {

                        // Both definition arrays are optional. A missing one keeps its empty
                        // JSONArray, and an empty order array gives configOrder an empty list.
                        if (object.has("filters")) {
                            filters = object.getJSONArray("filters");
                        }

                        if (object.has("order")) {
                            order = object.getJSONArray("order");
                        }

                        configOrder();

                        JSONObject jsonRootObject = new JSONObject(response);
                        JSONArray jsonArray = jsonRootObject.getJSONArray("getAllGymsOfClientProfile");
                        // Each gym is appended to the name and id lists. idGinasio is overwritten
                        // for each row and set from currentGymIndex only after the loop. For
                        // example, ids 3, 7 and 9 with a preference of 7 give currentGymIndex 1
                        // and idGinasio 7.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObj = jsonArray.getJSONObject(i);
                            idGinasio = Integer.parseInt(jObj.getString("idGinasio"));
                            if (idGinasio == prefs.getInt("preDefinedGymForReserves", 0))
                                currentGymIndex = i;
                            nomeGinasio = jObj.getString("nomeGinasio");
                            spinnerArray.add(nomeGinasio);
                            spinnerArrayId.add(idGinasio);
                        }

                        idGinasio = spinnerArrayId.get(currentGymIndex);
                        textViewGymAtual.setText(spinnerArray.get(currentGymIndex));

                        getAllClasses(String.valueOf(idGinasio));
                    }
                } catch (JSONException e) {
                    customProgres.hideProgress();
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                customProgres.hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(mainActivity.getSafeString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(mainActivity.getSafeString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(mainActivity.getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Retrying repeats the gym list request.
                                getAllGym();
                            }
                        })
                        .setNegativeButton(mainActivity.getSafeString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                if (mainActivity != null && !mainActivity.isFinishing() && getActivity() != null)
                    alertDialog.show();
            }

        });
    }

    /**
     * Replaces the seven day buckets with empty lists in key order and forgets which days were
     * requested, so each day is fetched again when it is shown.
     */
    public void revertArray() {
        aulasDaSemana = new LinkedHashMap<>();

        aulasDaSemana.put("0", new ArrayList<ClassesItem>());
        aulasDaSemana.put("1", new ArrayList<ClassesItem>());
        aulasDaSemana.put("2", new ArrayList<ClassesItem>());
        aulasDaSemana.put("3", new ArrayList<ClassesItem>());
        aulasDaSemana.put("4", new ArrayList<ClassesItem>());
        aulasDaSemana.put("5", new ArrayList<ClassesItem>());
        aulasDaSemana.put("6", new ArrayList<ClassesItem>());

        loadedPosition.clear();
    }

    /**
     * Reloads the current gym while a details screen is open. After parsing, the class whose id
     * matches itemToReload is handed to detailsFragment.reload, and both references are cleared.
     * It uses idGinasioSaved, the gym id of the last classes request.
     */
    public void getAllClasses(VirtualGroupClassesDetailsFragment detailsFragment, ClassesItem itemToReload) {
        this.itemToReloadOnDetails = itemToReload;
        this.detailsFragment = detailsFragment;
        getAllClasses(idGinasioSaved);
    }

    /**
     * Gym id passed to the most recent getAllClasses(id, pos).
     */
    public String idGinasioSaved;

    /**
     * Full reload: clears every bucket, then requests the day at the current position.
     */
    public void getAllClasses(String id) {
        revertArray();
        getAllClasses(id, String.valueOf(position));
    }

    /**
     * Builds the classes request body from the order settings. Filter ids 1 to 5 choose the key,
     * and a selected option with id 1 or 2 sets that key to the option's id; a later selected
     * option overwrites an earlier one. For example, the hour filter with option 2 selected gives
     * {"hourOrder":2,"newVersion":"1"}. The string is saved in lastJson so filter() can tell
     * whether the ordering changed.
     */
    private StringEntity getOrderJson() {
        JSONObject object = new JSONObject();
        StringEntity entitty = null;
        try {
            for (Filter order : orderArrayList) {
                String key = "";
                if (order.id == 1) {
                    key = "hourOrder";
                } else if (order.id == 2) {
                    key = "estudioOrder";
                } else if (order.id == 3) {
                    key = "modalidadeOrder";
                } else if (order.id == 4) {
                    key = "profOrder";
                } else if (order.id == 5) {
                    key = "duracaoOrder";
                }
                for (FilterItem order1 : order.filterItems) {
                    if (order1.id == 1) {
                        if (order1.selected) {
                            object.put(key, 1);
                        }
                    } else if (order1.id == 2) {
                        if (order1.selected) {
                            object.put(key, 2);
                        }
                    }
                }
            }

            object.put("newVersion", "1");
            lastJson = object.toString();
            entitty = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entitty;
    }

    /**
     * Builds the same JSON as getOrderJson but returns it as a string and leaves lastJson alone.
     * Both methods walk the same list in the same way, so unchanged selections give an identical
     * string.
     */
    private String getOrderJsonHasString() {
        String order = "";
        JSONObject object = new JSONObject();
        try {
            for (Filter order1 : orderArrayList) {
                String key = "";
                if (order1.id == 1) {
                    key = "hourOrder";
                } else if (order1.id == 2) {
                    key = "estudioOrder";
                } else if (order1.id == 3) {
                    key = "modalidadeOrder";
                } else if (order1.id == 4) {
                    key = "profOrder";
                } else if (order1.id == 5) {
                    key = "duracaoOrder";
                }
                for (FilterItem order2 : order1.filterItems) {
                    if (order2.id == 1) {
                        if (order2.selected) {
                            object.put(key, 1);
                        }
                    } else if (order2.id == 2) {
                        if (order2.selected) {
                            object.put(key, 2);
                        }
                    }
                }
            }
            object.put("newVersion", "1");
            order = object.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return order;
    }

    /**
     * Requests the classes of gym id for the day pos days from today and fills the buckets. The
     * day is recorded in loadedPosition before the reply arrives, and the order JSON goes in the
     * body. Code 0 shows an empty state. Code 1 parses the classes, skips any outside holiday
     * hours and rebuilds the adapter on the next turn of the looper.
     */
    public void getAllClasses(final String id, final String pos) {

        idGinasioSaved = id;

        // Default waiting-list labels taken from resources. A successful response may replace them
        // with waitingListLabels.
        enterWaitingList = mainActivity.getSafeString(R.string.list_pt_reservations_6);
        leaveWaitingList = mainActivity.getSafeString(R.string.list_pt_reservations_7);
        waitingListIn = mainActivity.getSafeString(R.string.waiting_list_in);
        waitingListOut = mainActivity.getSafeString(R.string.waiting_list_out);

        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

        // A stored date that differs from today's means the screen stayed open across midnight, so
        // the buckets and the seven dates are rebuilt and offset 0 becomes the new today. position
        // itself is kept.
        if (today == null) {
            today = formato.format(new Date());
        } else if (!today.equals(formato.format(new Date()))) {
            today = formato.format(new Date());
            revertArray();
            configBarraInicial();
        }

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        arrayHolidays = new ArrayList<>();

        RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        params.put("idGinasio", id);

        Calendar c = Calendar.getInstance();
        // A pos of "3" becomes the date three days from now, sent as selectedDate in yyyy-MM-dd
        // form.
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(pos));

        SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
        params.put("selectedDate", sdf2.format(c.getTime()));

        // getGyms asks the server for the gym list as well while none has been loaded.
        if (spinnerArrayId.size() == 0) {
            params.put("getGyms", 1);
        }

        // The day is marked before the reply arrives, so the navigation methods treat a day whose
        // request failed as loaded. The failure dialog's retry goes through getAllClasses(id),
        // which clears every mark.
        loadedPosition.add(Integer.parseInt(pos));

        // The parameters travel in the query string, because the POST body carries the order JSON.
        String getUrl = "apiGroupClasses.php?method=getAllGroupClassesMap&" + params.toString();

        StringEntity jsonbody = getOrderJson();

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, getUrl, jsonbody, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                arrayImagens = new ArrayList<>();

                try {
                    JSONObject object = new JSONObject(response);

                    // Same token check as in getAllGym. The gym id is kept so onTokenChange can
                    // call getAllClasses(idGinasioToReload), which is a full reload at the current
                    // position.
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 2; //getAllClasses
                        idGinasioToReload = id;
                        if (mainActivity != null) {
                            ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        }
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    // Code 0 means there are no classes. A server message is shown with its title
                    // taken from "title", then "titulo", then a default. The date label and any
                    // existing adapter are refreshed, and the empty state is shown.
                    if (Integer.parseInt(object.getString("successGetAllGroupClassesMap")) == 0) {
                        customProgres.hideProgress();
                        if (object.has("message") && mainActivity != null) {
                            if (object.has("title"))
                                showAlertDialogMessage(object.getString("title"), object.getString("message"));
                            else if (object.has("titulo"))
                                showAlertDialogMessage(object.getString("titulo"), object.getString("message"));
                            else
                                showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        }

                        // Clamped so that the index into datasDisponiveis stays valid; a
                        // notification date in the past is already clamped where it is read.
                        if (position < 0) {
                            position = 0;
                        }

                        Calendar c = Calendar.getInstance();
                        c.setTime((Date) datasDisponiveis.toArray()[position]);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        try {
                            setDateLabel((Date) datasDisponiveis.toArray()[position]);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }

                        if (adapter != null) {
                            if (mainActivity != null) {
                                adapter.updateAdapter(mainActivity, aulasDaSemana, id);
                            }

                            adapter.filter(position, filterArrayList);
                        }

                        // This branch returns early, so it runs here the closing steps that the
                        // other paths reach after the try block.
                        firsTime = false;
                        configFilters();

                        idGinasioToReload = null;

                        relativeLayoutNoGoal.setVisibility(View.VISIBLE);
                        textViewNoGoals.setText(R.string.no_classes_label);
                        listViewHistory.setVisibility(View.GONE);
                        buttonSendNotification.setVisibility(View.GONE);

                        return;
                    } else if (Integer.parseInt(object.getString("successGetAllGroupClassesMap")) == 1) {

                        relativeLayoutNoGoal.setVisibility(View.GONE);
                        buttonSendNotification.setVisibility(View.GONE);

                        listViewHistory.setVisibility(View.VISIBLE);

                        currDateTime = object.getString("currDateTime");

                        BarraPrincipal.setVisibility(View.VISIBLE);
                        listViewHistory.setVisibility(View.VISIBLE);

                        // The reservation mode is stored globally. makePreReserve picks its
                        // success toast by it, and the notification dialog picks its positive
                        // button label by it.
                        ConstantsNew.modoPreReserva = object.getInt("modoPreReserva");

                        if (object.has("message") && mainActivity != null) {
                            if (object.has("title"))
                                showAlertDialogMessage(object.getString("title"), object.getString("message"));
                            else if (object.has("titulo"))
                                showAlertDialogMessage(object.getString("titulo"), object.getString("message"));
                            else
                                showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        }


                        // Server-supplied labels replace the resource defaults. All four keys must
                        // be present; a missing one throws into the outer JSONException handler,
                        // which hides the progress dialog and the main bar.
                        if (object.has("waitingListLabels")) {
                            JSONObject waitingListLabels = object.getJSONObject("waitingListLabels");

                            enterWaitingList = waitingListLabels.getString("enter");
                            leaveWaitingList = waitingListLabels.getString("leave");
                            waitingListIn = waitingListLabels.getString("in");
                            waitingListOut = waitingListLabels.getString("out");
                        }

                        if (position < 0) {
                            position = 0;
                        }

                        Calendar c = Calendar.getInstance();
                        c.setTime((Date) datasDisponiveis.toArray()[position]);
                        int day = c.get(Calendar.DAY_OF_MONTH);

                        try {
                            setDateLabel((Date) datasDisponiveis.toArray()[position]);
                        } catch (Exception e) {

                            e.printStackTrace();
                        }


                        // getString renders a JSON null as the text "null", which these checks
                        // test. Only the first matching branch runs. A null hour limit stores 168
                        // as limiteDiasPreRes. Otherwise a null minute limit stores -180.
                        // Otherwise a null consecutive limit gives "0". Only when none is null are
                        // all three read from the response. In the first three branches the other
                        // limits keep whatever values they had before.
                        if (object.getString("limiteHorasPreReservas").equals("null")) {
                            limiteDiasPreRes = 168;
                            dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
                            prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();
                        } else if (object.getString("limiteMinutosPreReservas").equals("null")) {
                            prefs.edit().putInt("limiteMinutosPreReservas", -180).apply();
                            dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
                        } else if (object.getString("limiteMinutosPreReservasConsecutivas").equals("null")) {
                            limiteMinutosPreReservasConsecutivas = "0";
                            dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
                        } else {
                            limiteDiasPreRes = object.getInt("limiteHorasPreReservas");
                            prefs.edit().putInt("limiteDiasPreRes", limiteDiasPreRes).apply();
                            prefs.edit().putInt("limiteMinutosPreReservas", object.getInt("limiteMinutosPreReservas")).apply();
                            dataBloqueioPreReservasMobile = object.getString("dataBloqueioPreReservasMobile");
                            limiteMinutosPreReservasConsecutivas = object.getString("limiteMinutosPreReservasConsecutivas");
                        }

                        // Holidays are optional. A missing or malformed array is swallowed and
                        // leaves arrayHolidays empty or partly filled, and the loop below checks
                        // only the holidays that were read.
                        try {

                            JSONObject jsonRootObject = new JSONObject(response);
                            JSONArray jsonArray = jsonRootObject.getJSONArray("getAllHolidaysInGym");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);

                                String diaFeriado = jObj.getString("dia");
                                String descricaoFeriado = jObj.getString("descricao");
                                String horaAbertura = jObj.getString("horaAbertura");
                                String horaEncerramento = jObj.getString("horaEncerramento");

                                HolidaysItem holidaysItem = new HolidaysItem(diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento);
                                arrayHolidays.add(holidaysItem);
                            }

                        } catch (JSONException e) {
                        }

                        JSONObject jsonRootObject = new JSONObject(response);
                        JSONArray jsonArray = jsonRootObject.getJSONArray("getAllGroupClassesMap");

                        // Each row becomes one ClassesItem placed in the bucket for its weekday.
                        // The activity lists, the live links and the image name list are updated
                        // along the way.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jObj = jsonArray.getJSONObject(i);

                            // Each activity id is collected once, with its name at the same index,
                            // for the classes filter that configFilters builds.
                            if (!classesId.contains(jObj.getInt("id_AtividadesGrupo"))) {
                                classesId.add(jObj.getInt("id_AtividadesGrupo"));
                                classesDesc.add(jObj.getString("nomeAtividade"));
                            }

                            // The teacher field is filled from "nickname" and the pre-reservation
                            // capacity from "lotacaoPreReservas", and both bitmaps start null. A
                            // missing key throws and sends the whole response to the outer
                            // handler.
                            ClassesItem classesItem = new ClassesItem(jObj.getString("id_funcionariosAtividadesGrupo"),
                                    jObj.getString("dia_semana"),
                                    jObj.getString("hora"),
                                    jObj.getString("localAtividade"),
                                    jObj.getString("nickname"),
                                    jObj.getString("nomeAtividade"),
                                    jObj.getString("duracao"),
                                    jObj.getString("nome_imagem"),
                                    jObj.getString("gasto_calorico"),
                                    jObj.getString("descricao_breve"),
                                    jObj.getString("descricao_longa"),
                                    jObj.getString("intensidadeAula"),
                                    jObj.getString("code"),
                                    jObj.getString("lotacaoPreReservas"),
                                    jObj.getString("data_atividade"),
                                    jObj.getString("dataRegistoReserva"),
                                    jObj.getString("totalPreReservas"),
                                    jObj.getString("favoritos"),
                                    jObj.getString("inicioPreReserva"),
                                    jObj.getString("inicioReserva"),
                                    jObj.getString("fimPreReserva"),
                                    jObj.getString("numFuncionario"),
                                    jObj.getString("lotacaoTotal"),
                                    dataBloqueioPreReservasMobile,
                                    limiteMinutosPreReservasConsecutivas,
                                    null, null,
                                    jObj.getBoolean("canPreReservateGroupClassNow"),
                                    jObj.getString("canPreReservateGroupClassNowMessage"),
                                    jObj.getInt("idPreReservasListaEspera"),
                                    jObj.getString("totalReservas"),
                                    jObj.getString("totalReservasOnline"), jObj.getInt("newOrder"));

                            // These keys are read inside one try block, so the first missing key
                            // stops the rest and the later fields keep their defaults. For
                            // example, without "fk_idPerfil", showAutoReserveButton is set, but
                            // fk_idPerfil stays 0 and both labels keep their defaults.
                            try {
                                classesItem.showAutoReserveButton = jObj.getInt("showAutoReserveButton");
                                classesItem.fk_idPerfil = jObj.getInt("fk_idPerfil");
                                classesItem.autoReserveButtonInLabel = jObj.getString("autoReserveButtonInLabel");
                                classesItem.autoReserveButtonOutLabel = jObj.getString("autoReserveButtonOutLabel");
                            } catch (Exception e) {

                            }

                            // Without this key the button stays shown, which is the field's
                            // default.
                            if (jObj.has("showWaitingListButton"))
                                classesItem.showWaitingListButton = jObj.getBoolean("showWaitingListButton");

                            classesItem.lotacaoTotalOnline = jObj.getString("lotacaoTotalOnline");
                            classesItem.id_AtividadesGrupo = jObj.getInt("id_AtividadesGrupo");

                            // A missing reservation id is stored as 0.
                            if (jObj.has("fk_idReservasAtividadeGrupo"))
                                classesItem.fk_idReservasAtividadeGrupo = jObj.getInt("fk_idReservasAtividadeGrupo");
                            else classesItem.fk_idReservasAtividadeGrupo = 0;

                            // Each key prefixed "platform##" with a non-empty value becomes a live
                            // link: the rest of the key is its description and the value is the
                            // link. For example, "platform##Studio" adds the description "Studio".
                            Iterator<String> keys = jObj.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();

                                String clientType = jObj.getString(key);

                                if (key.contains("platform##") && !clientType.equals("")) {
                                    classesItem.addLink(key.replace("platform##", ""), clientType);
                                }
                            }

                            // When a details screen asked for a reload, the matching class is
                            // passed to it and both references are cleared, so it is reloaded
                            // once. Any exception clears them as well.
                            try {
                                if (itemToReloadOnDetails != null && detailsFragment != null && classesItem.id_funcionariosAtividadesGrupo.equals(itemToReloadOnDetails.id_funcionariosAtividadesGrupo)) {
                                    detailsFragment.reload(classesItem);
                                    itemToReloadOnDetails = null;
                                    detailsFragment = null;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                itemToReloadOnDetails = null;
                                detailsFragment = null;
                            }

                            // An unreadable lotacaoTotalOnline is ignored and leaves
                            // hasLiveClasses as it was.
                            try {
                                if (Integer.parseInt(classesItem.lotacaoTotalOnline) != 0 && classesItem.liveLinks.size() != 0)
                                    hasLiveClasses = true;
                            } catch (Exception e) {

                            }

                            // Days from today until this class's weekday. Java's % keeps the sign
                            // of its left operand, so a negative result is shifted up by 7. For
                            // example, today Thursday (3) and a Tuesday class (1) give (1 - 3) % 7
                            // = -2, then 7 - 2 = 5, five days ahead. A class on today's weekday
                            // gets 0.
                            int start = (jObj.getInt("dia_semana") - getWeekDay()) % 7;

                            if (start < 0) {
                                start = 7 + start;
                            }

                            Calendar c1 = Calendar.getInstance();
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                            boolean ignorar = false;
                            SimpleDateFormat horaFormat = new SimpleDateFormat("HH:mm");

                            // skip the class when it falls outside a holiday's opening hours on the same weekday
                            for (HolidaysItem holidaysItem : arrayHolidays) {
                                // A holiday date that cannot be parsed falls back to now, so it is
                                // treated as falling on today's weekday.
                                Date feriado = new Date();

                                try {
                                    feriado = simpleDateFormat.parse(holidaysItem.getDiaFeriado());
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                c1.setTime(feriado);

                                // The holiday's date is reduced to the same days-from-today
                                // offset. A holiday therefore applies to classes on its weekday
                                // within the week shown, not to one exact date.
                                int start2 = (getWeekDay(c1.get(Calendar.DAY_OF_WEEK)) - getWeekDay()) % 7;

                                if (start2 < 0) {
                                    start2 = 7 + start2;
                                }

                                if (start2 == start) {
                                    Date ativDay = null;
                                    boolean error = false;
                                    try {
                                        ativDay = horaFormat.parse(classesItem.hora);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    Date aux2 = null;

                                    try {
                                        aux2 = horaFormat.parse(holidaysItem.getHoraAbertura());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        error = true;
                                    }

                                    // The end time is the start plus duracao minutes, formatted to
                                    // HH:mm and parsed back so it shares the closing time's base
                                    // date. For example, a class at 19:00 lasting 60 minutes ends
                                    // at 20:00; with holiday hours of 09:00–18:00 it ends after
                                    // closing and is dropped. A class that runs past midnight,
                                    // such as 23:30 for 60 minutes, ends at 00:30.
                                    Calendar temp = Calendar.getInstance();
                                    temp.setTime(ativDay);
                                    temp.add(Calendar.MINUTE, Integer.parseInt(classesItem.duracao));

                                    String to = horaFormat.format(temp.getTime());

                                    Date unkownDate = null;

                                    try {
                                        unkownDate = horaFormat.parse(to);
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }

                                    Date aux3 = null;

                                    try {
                                        aux3 = horaFormat.parse(holidaysItem.getHoraEncerramento());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        error = true;
                                    }

                                    // Failing to parse the holiday's opening or closing hour also
                                    // drops the class. The first holiday that rejects a class is
                                    // enough to drop it.
                                    if (error || ativDay.before(aux2) || unkownDate.after(aux3)) {
                                        ignorar = true;
                                        break;
                                    }
                                }
                            }

                            if (!ignorar) {

                                // "" + start gives one of the keys "0" to "6" that revertArray
                                // created.
                                aulasDaSemana.get("" + start).add(classesItem);
                            }

                            //adicionar ao arrayImagens

                            if (arrayImagens.size() > 0) {
                                boolean contains = false;
                                for (String imagem : arrayImagens) {
                                    if (imagem.equals(jObj.getString("nome_imagem"))) {
                                        contains = true;
                                    }
                                }
                                if (!contains) {
                                    arrayImagens.add(jObj.getString("nome_imagem"));
                                }
                            } else {
                                arrayImagens.add(jObj.getString("nome_imagem"));
                            }
                        }

                        // With no classes, the progress dialog is hidden and firsTime is cleared
                        // here. The runnable below still builds an adapter over the buckets.
                        if (jsonArray.length() == 0) {
                            customProgres.hideProgress();
                            BarraPrincipal.setVisibility(View.GONE);
                            listViewHistory.setVisibility(View.INVISIBLE);
                            firsTime = false;
                        }

                        BarraPrincipal.setVisibility(View.VISIBLE);
                        listViewHistory.setVisibility(View.VISIBLE);
                        BarraPrincipal.setVisibility(View.VISIBLE);
                        listViewHistory.setVisibility(View.VISIBLE);

                        try {
                            // Posting with no delay runs the adapter rebuild after this callback
                            // returns, on the looper of the thread that created the Handler.
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    customProgres.hideProgress();

                                    if (mainActivity != null) {
                                        // Every successful load builds a new adapter that holds
                                        // the shared buckets, the gym id and the waiting-list
                                        // labels.
                                        adapter = new CustomRecyclerViewAdapter(linearLayoutManager, mainActivity, aulasDaSemana, id, VirtualGymListClassesActivity.this, enterWaitingList, leaveWaitingList, waitingListIn, waitingListOut);
                                        listViewHistory.setAdapter(adapter);
                                        listViewHistory.setLayoutManager(linearLayoutManager);
                                    }

                                    adapter.filter(position, filterArrayList);
                                    setScrollListener();

                                    // A pending notification is handled once the list exists: the
                                    // class is looked up, the dialog is offered, and the three
                                    // MainActivity fields are cleared so the dialog appears only
                                    // once.
                                    if (mainActivity != null && mainActivity.fk_idFuncionariosAtividadesGrupo != null && mainActivity.data_atividade != null && mainActivity.Message != null) {

                                        SimpleDateFormat formato = new SimpleDateFormat("yyyy-MM-dd");

                                        try {
                                            Date aux = formato.parse(mainActivity.data_atividade);

                                            Calendar c = Calendar.getInstance();

                                            // Maps the notification's activity date to the server
                                            // weekday scale: DAY_OF_WEEK minus 2 gives Monday 0 …
                                            // Saturday 5. Sunday gives -1, which is replaced by 6
                                            // below. setFirstDayOfWeek does not change
                                            // DAY_OF_WEEK.
                                            c.setFirstDayOfWeek(Calendar.TUESDAY);
                                            c.setTime(aux);
                                            int dieOfTheWeek = c.get(Calendar.DAY_OF_WEEK) - 2;

                                            if (dieOfTheWeek < 0) {
                                                dieOfTheWeek = 6;
                                            }

                                            ArrayList<ClassesItem> itemsToAux = null;
                                            ClassesItem auxItem = null;
                                            int listItem = 0;
                                            int posi = 0;

                                            // Buckets are scanned in day order for the first class
                                            // that matches both the notified class id and its
                                            // weekday. posi stops at that bucket, and listItem
                                            // becomes the item's index plus one. With no match,
                                            // posi ends at 7 and auxItem stays null, so both
                                            // dialog buttons do nothing.
                                            for (posi = 0; posi < 7; posi++) {

                                                itemsToAux = aulasDaSemana.get(String.valueOf(posi));

                                                if (itemsToAux != null) {
                                                    for (int ii = 0; ii < itemsToAux.size(); ii++) {
                                                        ClassesItem item = itemsToAux.get(ii);

                                                        if (item.id_funcionariosAtividadesGrupo.equals(mainActivity.fk_idFuncionariosAtividadesGrupo) && item.dia_semana.equals(String.valueOf(dieOfTheWeek))) {
                                                            auxItem = item;
                                                            listItem = ii + 1;
                                                            break;
                                                        }
                                                    }
                                                }

                                                if (auxItem != null) {
                                                    break;
                                                }
                                            }

                                            showAlertDialogMessageReserve(mainActivity.Message, itemsToAux, auxItem, posi, listItem);
                                            mainActivity.Message = null;
                                            mainActivity.fk_idFuncionariosAtividadesGrupo = null;
                                            mainActivity.data_atividade = null;

                                            return;
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }, 0);
                        } catch (Exception e) {
                            customProgres.hideProgress();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();

                    customProgres.hideProgress();
                    BarraPrincipal.setVisibility(View.INVISIBLE);

                }

                // Every path that does not return early reaches this point, including a parse
                // error. It marks the first load as done, refreshes the filters and drops the
                // pending gym id.
                firsTime = false;
                configFilters();

                idGinasioToReload = null;
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable throwable) {

                customProgres.hideProgress();

                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(mainActivity.getSafeString(R.string.warning));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(mainActivity.getSafeString(R.string.server_comunication_error_message))
                        .setCancelable(false)
                        .setPositiveButton(mainActivity.getSafeString(R.string.yes), new DialogInterface.OnClickListener() {
                            // Retrying goes through getAllClasses(id), which clears the buckets
                            // and the load marks before requesting the current day again.
                            public void onClick(DialogInterface dialog, int which) {

                                //chamar de novo a chamada
                                getAllClasses(id);
                            }
                        })
                        .setNegativeButton(mainActivity.getSafeString(R.string.no), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                if (mainActivity != null && !mainActivity.isFinishing() && getActivity() != null)
                    alertDialog.show();

                idGinasioToReload = null;
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onPostProcessResponse(ResponseHandlerInterface instance, HttpResponse response) {
                super.onPostProcessResponse(instance, response);
            }
        });
    }

    /**
     * Order JSON of the last classes request, which filter() compares against the current
     * settings.
     */
    String lastJson;

    /**
     * Builds the order options once from the order array. Ids 1 to 5 become the hour, estudio,
     * modalidade, prof and duracao Filters, other ids are dropped, and a malformed entry is
     * skipped. Later calls reuse the list, sort it by the Filters' own ordering and rebind the
     * order button.
     */
    private void configOrder() {

        if (orderArrayList == null) {
            orderArrayList = new ArrayList<>();

            for (int i = 0; i < order.length(); i++) {
                try {
                    JSONObject obj = order.getJSONObject(i);
                    JSONArray listOptions = obj.getJSONArray("listOptions");
                    int id = obj.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int y = 0; y < listOptions.length(); y++) {
                        JSONObject aux = listOptions.getJSONObject(y);
                        filterItems.add(new FilterItem(aux.getInt("id"), aux.getString("desc"), aux.getBoolean("selected")));
                    }


                    if (id == 1) {
                        hour = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        orderArrayList.add(hour);
                    } else if (id == 2) {
                        estudio = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        orderArrayList.add(estudio);
                    } else if (id == 3) {
                        modalidade = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        orderArrayList.add(modalidade);
                    } else if (id == 4) {
                        prof = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        orderArrayList.add(prof);
                    } else if (id == 5) {
                        duracao = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        orderArrayList.add(duracao);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        Collections.sort(orderArrayList);

        // The order screen receives the list wrapped in a FilterArrayList through the fragment
        // arguments, with orderFilter set to 1. Setting openFilter to 2 tells filter() which
        // screen was open.
        final FilterArrayList orderArrayList2 = new FilterArrayList(orderArrayList);
        imageViewOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    openFilter = 2;
                    Fragment frag = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", orderArrayList2);
                    args.putInt("orderFilter", 1);
                    frag.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.order_filter_label), false, frag);
                } catch (Exception i) {

                }
            }
        });
    }

    /**
     * Set after the first run of configFilters; later runs only refresh the classes filter.
     */
    boolean filterConfigered = false;

    /**
     * The first run builds the fav, gym, classes and state Filters from the filter definitions and
     * binds the filter button. Later runs rebuild the classes options from the activities seen so
     * far and keep earlier selections. Every run rebinds the refresh button to reload the current
     * gym.
     */
    private void configFilters() {

        if (filterArrayList == null) {
            filterArrayList = new ArrayList<>();
        }

        if (!filterConfigered) {
            for (int i = 0; i < filters.length(); i++) {
                try {
                    JSONObject obj = filters.getJSONObject(i);
                    JSONArray listOptions = obj.getJSONArray("listOptions");
                    int id = obj.getInt("id");
                    ArrayList<FilterItem> filterItems = new ArrayList<>();
                    for (int y = 0; y < listOptions.length(); y++) {
                        JSONObject aux = listOptions.getJSONObject(y);
                        // In the gym filter (id 2) the server's selected flags are ignored, and
                        // only the gym being shown starts selected.
                        if (id == 2) {
                            filterItems.add(new FilterItem(aux.getInt("id"), aux.getString("desc"), (aux.getInt("id") == idGinasio) ? true : false));
                        } else {
                            filterItems.add(new FilterItem(aux.getInt("id"), aux.getString("desc"), aux.getBoolean("selected")));

                        }
                    }

                    if (id == 1) {
                        fav = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        filterArrayList.add(fav);
                    } else if (id == 4) {
                        state = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        filterArrayList.add(state);
                    } else if (id == 2) {
                        gym = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItems, obj.getInt("order"));
                        gym.isReservesGymFilter = true;
                        filterArrayList.add(gym);
                    } else if (id == 3) {
                        // The classes filter (id 3) ignores the server's options and lists the
                        // activities collected from classes responses, none of them selected.
                        ArrayList<FilterItem> filterItemsAux = new ArrayList<>();
                        for (int y = 0; y < classesId.size(); y++) {
                            int aux1 = classesId.get(y);
                            String aux2 = classesDesc.get(y);
                            filterItemsAux.add(new FilterItem(aux1, aux2, false));
                        }
                        classes = new Filter(id, obj.getString("desc"), obj.getInt("type"), filterItemsAux, obj.getInt("order"));
                        filterArrayList.add(classes);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            Collections.sort(filterArrayList);

            final FilterArrayList filterArrayList2 = new FilterArrayList(filterArrayList);

            imageViewFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        openFilter = 1;
                        Fragment frag = new VirtualGymFiltersFragment();
                        Bundle args = new Bundle();
                        args.putSerializable("filterArrayList", filterArrayList2);
                        frag.setArguments(args);
                        mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, frag);
                    } catch (Exception i) {

                    }
                }
            });
        } else {

            // Selections carry over by id. For example, with 12 selected and the activities now 12
            // and 15, the rebuilt options have 12 selected and 15 not.
            if (classes != null) {
                ArrayList<Integer> selectedClasses = classes.getAllSelectedIds();
                classes.filterItems.clear();

                for (int i = 0; i < classesId.size(); i++) {
                    int aux1 = classesId.get(i);
                    String aux2 = classesDesc.get(i);
                    FilterItem item = new FilterItem(aux1, aux2, false).setSelected(selectedClasses.contains(aux1));
                    classes.filterItems.add(item);
                }
            }
        }

        Collections.sort(filterArrayList);
        filterConfigered = true;
        imageViewUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getAllClasses(String.valueOf(idGinasio));
            }
        });
    }

    /**
     * Reports whether any option of the fav, gym, classes or state Filters differs from its
     * selectedOriginal flag. All four Filters must have been built by configFilters before this is
     * called.
     */
    private boolean checkIfFilterActive1() {
        boolean hasChange = false;
        for (FilterItem item : fav.filterItems) {
            if (item.selectedOriginal != item.selected) {
                hasChange = true;
            }
        }

        for (FilterItem item : gym.filterItems) {
            if (item.selectedOriginal != item.selected) {
                hasChange = true;
            }
        }

        for (FilterItem item : classes.filterItems) {
            if (item.selectedOriginal != item.selected) {
                hasChange = true;
            }
        }

        for (FilterItem item : state.filterItems) {
            if (item.selectedOriginal != item.selected) {
                hasChange = true;
            }
        }

        return hasChange;
    }

    /**
     * Applies the choices made on the filter or order screen. It updates the indicator for the
     * screen that was open and resets openFilter. If both the selected gym and the order JSON
     * match the last request, the adapter is only refiltered; otherwise the selected gym becomes
     * current and its classes are reloaded. For example, changing only the ordering gives a
     * different string and reloads the same gym.
     */
    public void filter() {
        if (openFilter == 1) {
            imageViewFilterAtive.setVisibility(checkIfFilterActive1() ? View.VISIBLE : View.GONE);
        } else if (openFilter == 2) {
            // The order indicator is shown after any visit to the order screen, whether or not the
            // ordering changed.
            imageViewFilterAtive2.setVisibility(View.VISIBLE);
        }

        openFilter = 0;

        int idgym = 0;

        // With several gyms selected the last one wins, and with none selected idgym stays 0.
        for (FilterItem filterItem : gym.filterItems) {
            if (filterItem.selected) {
                idgym = filterItem.id;
            }
        }

        if (idgym == idGinasio && getOrderJsonHasString().equals(lastJson)) {
            adapter.filter(position, filterArrayList);
        } else {
            idGinasio = idgym;
            textViewGymAtual.setText(spinnerArray.get(spinnerArrayId.indexOf(idgym)));
            getAllClasses(String.valueOf(idgym));
        }
    }


    /**
     * Shows a title and a message with a single button, labelled from settings_fragment_4, that
     * has no action.
     */
    private void showAlertDialogMessage(String title, String message) {
        LayoutUtilities.CustomDialog customDialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);
        customDialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
        customDialog.showDialog();
    }

    /**
     * Offers the notified class. The positive button, labelled according to the reservation mode,
     * jumps to the class's day and pre-reserves it; the negative button only jumps. Both buttons
     * do nothing when no matching class was found.
     */
    private void showAlertDialogMessageReserve(String message, final ArrayList<ClassesItem> aux1, final ClassesItem aux2, final int pos, final int listItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(message);
        builder.setPositiveButton(ConstantsNew.modoPreReserva == 1 ? R.string.list_pt_reservations_8 : R.string.list_pt_reservations_3, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (aux1 != null && aux2 != null) {
                    // goToDay has to run first, because makePreReserve takes its date from
                    // datasDisponiveis at position.
                    goToDay(pos, listItem);
                    makePreReserve(aux2, null);
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (aux1 != null && aux2 != null) {
                    goToDay(pos, listItem);
                }
            }
        });
        builder.setIcon(android.R.drawable.ic_dialog_alert);

        AlertDialog alertDialog = builder.create();
        if (mainActivity != null && !mainActivity.isFinishing() && getActivity() != null)
            alertDialog.show();

    }

    /**
     * Sends a pre-reservation for item on the day at position, so position must be the class's day
     * when this is called. The classes are reloaded before the result code is inspected. Codes 0,
     * 2, 3 and 4 show the server's message or a fallback specific to the code, code 1 shows a
     * toast chosen by modoPreReserva, and any other code shows a generic dialog.
     */
    public void makePreReserve(final ClassesItem item, final View view) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject object = new JSONObject();
        StringEntity entitty = null;
        try {
            object.put("fk_numSocio", numSocio);

            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat form2 = new SimpleDateFormat("yyyy-MM-dd HH");

            object.put("data_atividade", form.format(datasDisponiveis.toArray()[position]));
            // The client time is sent only to the hour, so 14:35 is sent as hour 14.
            object.put("clientDateTime", form2.format(Calendar.getInstance().getTime()));
            object.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            entitty = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addPreReservationOfClientToActivityGroupClasses", entitty, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                        // Both item and view are saved, and onTokenChange replays code 3 only when
                        // both are non-null.
                        requestToReload = 3; //makePreReserve
                        itemToReload = item;
                        viewToReload = view;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);

                    // The tapped view is re-enabled on any parsed response. view is null when the
                    // call comes from the notification dialog.
                    if (view != null)
                        view.setEnabled(true);

                    // The reload refreshes the shown counts for every outcome. This branch has no
                    // hideProgress call of its own; getAllClasses shows the progress dialog again
                    // and hides it when its response is handled.
                    getAllClasses(String.valueOf(idGinasio));

                    if (Integer.parseInt(object.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 0) {

                        if (object.has("message") && object.has("title")) {
                            showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        } else if (object.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message1) + item.nomeAtividade + ".\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message2));
                        }
                        adapter.notifyDataSetChanged();
                    } else if (Integer.parseInt(object.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 2) {

                        if (object.has("message") && object.has("title")) {
                            showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        } else if (object.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message3) + item.nomeAtividade + ".");
                        }
                        adapter.notifyDataSetChanged();
                    } else if (Integer.parseInt(object.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 3) {
                        if (object.has("message") && object.has("title")) {
                            showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        } else if (object.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message4) + item.nomeAtividade + ".\n\n" + mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message5));
                        }
                        adapter.notifyDataSetChanged();
                    } else if (Integer.parseInt(object.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 4) {
                        if (object.has("message") && object.has("title")) {
                            showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        } else if (object.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message6) + item.nomeAtividade + ".");
                        }
                        adapter.notifyDataSetChanged();
                    } else if (Integer.parseInt(object.getString("successAddPreReservationOfClientToActivityGroupClasses")) == 1) {
                        if (ConstantsNew.modoPreReserva == 0)
                            Toast.makeText(mainActivity.getBaseContext(), R.string.pre_reserve_sucess_toast, Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(mainActivity.getBaseContext(), R.string.reserve_sucess_toast, Toast.LENGTH_LONG).show();

                    } else if (object.has("message") && object.has("title")) {
                        showAlertDialogMessage(object.getString("title"), object.getString("message"));
                    } else if (object.has("message")) {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                    } else {
                        showAlertDialogMessage(mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_title), mainActivity.getSafeString(R.string.pre_reserve_failure_dialog_message7) + item.nomeAtividade + ".");
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                // On a transport failure the view is re-enabled and the list redrawn, without a
                // reload.
                showAlertDialogMessage(mainActivity.getSafeString(R.string.warning), mainActivity.getSafeString(R.string.pre_reserver_server_failure_message) + item.nomeAtividade + ".\n" + mainActivity.getSafeString(R.string.pre_reserver_server_failure_message2));
                customProgres.hideProgress();
                if (view != null)
                    view.setEnabled(true);

                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Puts the member on the waiting list for item on the day at position. Code 1 reloads the
     * classes, and any other code shows the server's title and message. A missing key or an
     * unreadable body shows the no-communication dialog. This request has no token refresh path.
     */
    public void addToWaitingList(final ClassesItem item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject object = new JSONObject();
        StringEntity entitty = null;
        try {
            object.put("fk_numSocio", numSocio);

            SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat form2 = new SimpleDateFormat("yyyy-MM-dd HH");

            object.put("data_atividade", form.format(datasDisponiveis.toArray()[position]));
            object.put("clientDateTime", form2.format(Calendar.getInstance().getTime()));
            object.put("idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);
            entitty = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addClientToWaitingListOfGroupClass", entitty, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject object = new JSONObject(response);

                    if (Integer.parseInt(object.getString("successAddClientToWaitingListOfGroupClass")) == 1) {
                        customProgres.hideProgress();
                        getAllClasses(String.valueOf(idGinasio));
                    } else {
                        showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        customProgres.hideProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Removes a waiting-list entry identified only by the item's idPreReservasListaEspera. Results
     * are handled as in addToWaitingList.
     */
    public void removeFromWaitingList(final ClassesItem item) {
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        JSONObject object = new JSONObject();
        StringEntity entitty = null;
        try {
            object.put("idPreReservasListaEspera", item.idPreReservasListaEspera);

            entitty = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=removeClientFromWaitingListOfGroupClass", entitty, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject object = new JSONObject(response);

                    if (Integer.parseInt(object.getString("successRemoveClientFromWaitingListOfGroupClass")) == 1) {
                        customProgres.hideProgress();
                        getAllClasses(String.valueOf(idGinasio));
                    } else {
                        showAlertDialogMessage(object.getString("title"), object.getString("message"));
                        customProgres.hideProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Asks the server to drop item from the favourites, without showing a progress dialog. On code
     * 0 or a transport failure, favoritos is set back to "1" and the list is redrawn. A success
     * changes nothing locally here.
     */
    public void removeFromFav(final ClassesItem item) {
        JSONObject object = new JSONObject();
        StringEntity entitty = null;
        try {
            object.put("fk_numSocio", numSocio);
            object.put("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);

            entitty = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=removeGroupClassFromFavorites", entitty, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 4; //removeFromFav
                        itemToReload = item;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);

                    if (Integer.parseInt(object.getString("successRemoveGroupClassFromFavorites")) == 0) {
                        if (object.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message1) + item.nomeAtividade + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message3));
                        }
                        item.favoritos = "1";
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message1) + item.nomeAtividade + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_remove_favorites_dialog_message3));
                item.favoritos = "1";
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Mirror of removeFromFav for adding a favourite: on code 0 or a transport failure, favoritos
     * is set back to "0".
     */
    public void add2Fav(final ClassesItem item) {
        JSONObject object = new JSONObject();
        StringEntity entitty = null;
        try {
            object.put("fk_numSocio", numSocio);
            object.put("fk_idFuncionariosAtividadesGrupo", item.id_funcionariosAtividadesGrupo);

            entitty = new StringEntity(object.toString(), Consts.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiGroupClasses.php?method=addGroupClassToFavorites", entitty, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String response = "";
                try {
                    response = new String(responseBody, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("status") && (object.getInt("status") < 200 || object.getInt("status") > 299)) {
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymListClassesActivity.this);
                        requestToReload = 5; //add2fav
                        itemToReload = item;
                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject object = new JSONObject(response);

                    if (Integer.parseInt(object.getString("successAddGroupClassToFavorites")) == 0) {
                        if (object.has("message")) {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.group_classes_dialog_title), object.getString("message"));
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message1) + item.nomeAtividade + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message3));
                        }
                        item.favoritos = "0";
                        adapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_title), mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message1) + item.nomeAtividade + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message2) + "\n" + mainActivity.getSafeString(R.string.failure_adding_favorites_dialog_message3));
                item.favoritos = "0";
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Observer callback for a token refresh. State 1 replays the request recorded in
     * requestToReload with its saved arguments and then clears the code; any other state logs the
     * member out. Only one pending request is held, so a later token failure overwrites an earlier
     * one.
     */
    @Override
    public void onTokenChange(Integer state) {
        if (state == 1) {
            if (requestToReload != null) {

                if (requestToReload == 1) {
                    getAllGym();
                }

                if (requestToReload == 2) {
                    if (idGinasioToReload != null) {
                        getAllClasses(idGinasioToReload);
                    }
                }

                if (requestToReload == 3) {
                    if (itemToReload != null && viewToReload != null) {
                        makePreReserve(itemToReload, viewToReload);
                        viewToReload = null;
                        itemToReload = null;
                    }
                }

                if (requestToReload == 4) {
                    if (itemToReload != null) {
                        removeFromFav(itemToReload);
                        itemToReload = null;
                    }
                }

                if (requestToReload == 5) {
                    if (itemToReload != null) {
                        add2Fav(itemToReload);
                        itemToReload = null;
                    }
                }
            }
            requestToReload = null;
        } else {
            mainActivity.logout();
        }
    }

    /**
     * View of the pending pre-reservation, passed back to makePreReserve when the request is
     * replayed.
     */
    View viewToReload;

    private void setScrollListener() {
    }

    /**
     * Same weekday mapping as getWeekDay(), applied to a given DAY_OF_WEEK value. The holiday
     * check uses it to place holiday dates.
     */
    private int getWeekDay(int ii) {
        switch (ii) {
            case Calendar.SUNDAY:
                return 6;
            case Calendar.MONDAY:
                return 0;
            case Calendar.TUESDAY:
                return 1;
            case Calendar.WEDNESDAY:
                return 2;
            case Calendar.THURSDAY:
                return 3;
            case Calendar.FRIDAY:
                return 4;
            case Calendar.SATURDAY:
                return 5;
            default:
                return -1;
        }
    }

    /**
     * A holiday's date in yyyy-MM-dd form and its opening and closing hours in HH:mm form, the
     * formats the classes loop parses them with.
     */
    public class HolidaysItem {
        String diaFeriado, descricaoFeriado, horaAbertura, horaEncerramento;

        HolidaysItem(String diaFeriado, String descricaoFeriado, String horaAbertura, String horaEncerramento) {
            this.diaFeriado = diaFeriado;
            this.descricaoFeriado = descricaoFeriado;
            this.horaAbertura = horaAbertura;
            this.horaEncerramento = horaEncerramento;
        }

        public String getDiaFeriado() {
            return diaFeriado;
        }

        public String getHoraAbertura() {
            return horaAbertura;
        }

        public String getHoraEncerramento() {
            return horaEncerramento;
        }
    }

    /**
     * One scheduled class from the classes API, made Parcelable so it can go into a Bundle. The
     * Parcel constructor must read fields in exactly the order writeToParcel writes them. A
     * nullable Integer is written as a presence byte followed by its value, and a Boolean as one
     * byte: 0 for null, 1 for true, 2 for false.
     */
    public static class ClassesItem implements Parcelable {

        /**
         * Rebuilds items through the Parcel constructor and sizes arrays for them.
         */
        public static final Creator<ClassesItem> CREATOR = new Creator<ClassesItem>() {
            @Override
            public ClassesItem createFromParcel(Parcel in) {
                return new ClassesItem(in);
            }

            @Override
            public ClassesItem[] newArray(int size) {
                return new ClassesItem[size];
            }
        };
        public String dia_semana, hora, localAtividade, professorResponsavel, nomeAtividade, duracao, nome_imagem, gasto_calorico, descricao_breve, descricao_longa, intensidadeAula, code, data_atividade, dataRegistoReserva, favoritos, fimPreReserva, inicioReserva, inicioPreReserva, numFuncionario, totalReservas, totalReservasOnline;
        Bitmap imagemProf;
        public String dataBloqueioPreReservasMobile;
        String limiteMinutosPreReservasConsecutivas;
        /**
         * Nullable ids, each written with a presence byte.
         */
        public Integer id_AtividadesGrupo, idPreReservasListaEspera, fk_idReservasAtividadeGrupo;
        public String lotacaoTotalPreReservas, lotacaoTotal, lotacaoTotalOnline, totalPreReservas;
        public Bitmap imagem;
        public String id_funcionariosAtividadesGrupo;
        public Boolean canPreReservateGroupClassNow;
        public String canPreReservateGroupClassNowMessage;
        /**
         * Defaults for items built by the list constructor, which does not set these fields. The
         * classes loop overwrites them when the response includes them.
         */
        public Boolean showWaitingListButton = true;
        Integer showAutoReserveButton = 0;
        Integer fk_idPerfil = 0;
        /**
         * Labels used when a response carries no auto-reserve labels.
         */
        String autoReserveButtonInLabel = "Entrar na Turma", autoReserveButtonOutLabel = "Sair da Turma";

        /**
         * Parallel lists that addLink keeps the same length: liveDescs at an index describes
         * liveLinks at the same index.
         */
        public ArrayList<String> liveLinks = new ArrayList<>();
        public ArrayList<String> liveDescs = new ArrayList<>();
        Integer newOrder;

        /**
         * Reads in the order writeToParcel writes, so a new field has to be added at the same
         * position in both methods.
         */
        protected ClassesItem(Parcel in) {
            id_funcionariosAtividadesGrupo = in.readString();
            dia_semana = in.readString();
            hora = in.readString();
            localAtividade = in.readString();
            professorResponsavel = in.readString();
            nomeAtividade = in.readString();
            duracao = in.readString();
            nome_imagem = in.readString();
            gasto_calorico = in.readString();
            descricao_breve = in.readString();
            descricao_longa = in.readString();
            intensidadeAula = in.readString();
            code = in.readString();
            data_atividade = in.readString();
            dataRegistoReserva = in.readString();
            favoritos = in.readString();
            fimPreReserva = in.readString();
            inicioReserva = in.readString();
            inicioPreReserva = in.readString();
            numFuncionario = in.readString();
            dataBloqueioPreReservasMobile = in.readString();
            limiteMinutosPreReservasConsecutivas = in.readString();
            imagem = in.readParcelable(Bitmap.class.getClassLoader());
            imagemProf = in.readParcelable(Bitmap.class.getClassLoader());
            // A 0 byte means the value was null and no int follows it.
            if (in.readByte() == 0) {
                id_AtividadesGrupo = null;
            } else {
                id_AtividadesGrupo = in.readInt();
            }
            if (in.readByte() == 0) {
                idPreReservasListaEspera = null;
            } else {
                idPreReservasListaEspera = in.readInt();
            }
            if (in.readByte() == 0) {
                fk_idReservasAtividadeGrupo = null;
            } else {
                fk_idReservasAtividadeGrupo = in.readInt();
            }
            byte tmpCanPreReservateGroupClassNow = in.readByte();
            // Decodes the three-state byte: 0 gives null, 1 gives true and any other value gives
            // false.
            canPreReservateGroupClassNow = tmpCanPreReservateGroupClassNow == 0 ? null : tmpCanPreReservateGroupClassNow == 1;
            byte tmpShowWaitingListButton = in.readByte();
            showWaitingListButton = tmpShowWaitingListButton == 0 ? null : tmpShowWaitingListButton == 1;
            canPreReservateGroupClassNowMessage = in.readString();
            liveLinks = in.createStringArrayList();
            liveDescs = in.createStringArrayList();

            lotacaoTotalPreReservas = in.readString();
            lotacaoTotal = in.readString();
            lotacaoTotalOnline = in.readString();
            totalPreReservas = in.readString();
            totalReservas = in.readString();
            totalReservasOnline = in.readString();

            if (in.readByte() == 0) {
                newOrder = null;
            } else {
                newOrder = in.readInt();
            }

            if (in.readByte() == 0) {
                showAutoReserveButton = null;
            } else {
                showAutoReserveButton = in.readInt();
            }

            if (in.readByte() == 0) {
                fk_idPerfil = null;
            } else {
                fk_idPerfil = in.readInt();
            }

            autoReserveButtonInLabel = in.readString();
            autoReserveButtonOutLabel = in.readString();
        }

        /**
         * Takes the fields the classes loop reads from each row. showWaitingListButton, the
         * auto-reserve fields, lotacaoTotalOnline, id_AtividadesGrupo and
         * fk_idReservasAtividadeGrupo are not parameters and are set afterwards.
         */
        ClassesItem(String id_funcionariosAtividadesGrupo, String dia_semana, String hora, String localAtividade, String professorResponsavel, String nomeAtividade, String duracao, String nome_imagem, String gasto_calorico, String descricao_breve, String descricao_longa, String intensidadeAula, String code, String lotacaoTotalPreReservas, String data_atividade, String dataRegistoReserva, String totalPreReservas, String favoritos, String inicioPreReserva, String inicioReserva, String fimPreReserva, String numFuncionario, String lotacaoTotal, String dataBloqueioPreReservasMobile, String limiteMinutosPreReservasConsecutivas, Bitmap imagem, Bitmap imagemProf, Boolean canPreReservateGroupClassNow, String canPreReservateGroupClassNowMessage, Integer idPreReservasListaEspera, String totalReservas, String totalReservasOnline, Integer newOrder) {
            this.id_funcionariosAtividadesGrupo = id_funcionariosAtividadesGrupo;
            this.dia_semana = dia_semana;
            this.hora = hora;
            this.localAtividade = localAtividade;
            this.professorResponsavel = professorResponsavel;
            this.nomeAtividade = nomeAtividade;
            this.duracao = duracao;
            this.nome_imagem = nome_imagem;
            this.gasto_calorico = gasto_calorico;
            this.descricao_breve = descricao_breve;
            this.descricao_longa = descricao_longa;
            this.intensidadeAula = intensidadeAula;
            this.code = code;
            this.lotacaoTotalPreReservas = lotacaoTotalPreReservas;
            this.data_atividade = data_atividade;
            this.dataRegistoReserva = dataRegistoReserva;
            this.totalPreReservas = totalPreReservas;
            this.favoritos = favoritos;
            this.inicioPreReserva = inicioPreReserva;
            this.inicioReserva = inicioReserva;
            this.fimPreReserva = fimPreReserva;
            this.numFuncionario = numFuncionario;
            this.lotacaoTotal = lotacaoTotal;
            this.dataBloqueioPreReservasMobile = dataBloqueioPreReservasMobile;
            this.limiteMinutosPreReservasConsecutivas = limiteMinutosPreReservasConsecutivas;
            this.imagem = imagem;
            this.imagemProf = imagemProf;
            this.canPreReservateGroupClassNow = canPreReservateGroupClassNow;
            this.canPreReservateGroupClassNowMessage = canPreReservateGroupClassNowMessage;
            this.idPreReservasListaEspera = idPreReservasListaEspera;
            this.totalReservas = totalReservas;
            this.totalReservasOnline = totalReservasOnline;
            this.newOrder = newOrder;
        }

        public void setDataRegistoReserva(String dataRegistoReserva) {
            this.dataRegistoReserva = dataRegistoReserva;
        }

        public void setImagem(Bitmap imagem) {
            this.imagem = imagem;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes in the order the Parcel constructor reads.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id_funcionariosAtividadesGrupo);
            dest.writeString(dia_semana);
            dest.writeString(hora);
            dest.writeString(localAtividade);
            dest.writeString(professorResponsavel);
            dest.writeString(nomeAtividade);
            dest.writeString(duracao);
            dest.writeString(nome_imagem);
            dest.writeString(gasto_calorico);
            dest.writeString(descricao_breve);
            dest.writeString(descricao_longa);
            dest.writeString(intensidadeAula);
            dest.writeString(code);
            dest.writeString(data_atividade);
            dest.writeString(dataRegistoReserva);
            dest.writeString(favoritos);
            dest.writeString(fimPreReserva);
            dest.writeString(inicioReserva);
            dest.writeString(inicioPreReserva);
            dest.writeString(numFuncionario);
            dest.writeString(dataBloqueioPreReservasMobile);
            dest.writeString(limiteMinutosPreReservasConsecutivas);
            dest.writeParcelable(imagem, flags);
            dest.writeParcelable(imagemProf, flags);
            if (id_AtividadesGrupo == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(id_AtividadesGrupo);
            }
            if (idPreReservasListaEspera == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(idPreReservasListaEspera);
            }
            if (fk_idReservasAtividadeGrupo == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(fk_idReservasAtividadeGrupo);
            }
            // Each Boolean becomes one byte: 0 for null, 1 for true, 2 for false.
            dest.writeByte((byte) (canPreReservateGroupClassNow == null ? 0 : canPreReservateGroupClassNow ? 1 : 2));
            dest.writeByte((byte) (showWaitingListButton == null ? 0 : showWaitingListButton ? 1 : 2));
            dest.writeString(canPreReservateGroupClassNowMessage);
            dest.writeStringList(liveLinks);
            dest.writeStringList(liveDescs);

            dest.writeString(lotacaoTotalPreReservas);
            dest.writeString(lotacaoTotal);
            dest.writeString(lotacaoTotalOnline);
            dest.writeString(totalPreReservas);
            dest.writeString(totalReservas);
            dest.writeString(totalReservasOnline);

            if (newOrder == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(newOrder);
            }

            if (showAutoReserveButton == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(showAutoReserveButton);
            }

            if (fk_idPerfil == null) {
                dest.writeByte((byte) 0);
            } else {
                dest.writeByte((byte) 1);
                dest.writeInt(fk_idPerfil);
            }

            dest.writeString(autoReserveButtonInLabel);
            dest.writeString(autoReserveButtonOutLabel);
        }

        /**
         * Appends a description and its link together, so both lists keep matching indexes.
         */
        public void addLink(String name, String value) {
            liveDescs.add(name);
            liveLinks.add(value);
        }
    }
}
