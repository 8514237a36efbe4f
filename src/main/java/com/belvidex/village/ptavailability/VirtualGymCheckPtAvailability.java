/*
 * Shows a single day of staff availability as bookable slots for a member, and lets the member
 * open a free slot or one of their own reservations. A start-up request loads booking limits, task
 * types and gyms. After that, each day the calendar asks for is fetched for the active task, gym
 * and employee, cut into slots for each duration, and cached under a per-day key. filterEvents
 * rebuilds the displayed list from that cache for a window of three durations and adds the
 * member's own accepted and pending reservations. Changing the task, employee, filters or duration
 * window clears or refilters the shared maps and lists, then asks the calendar to reload.
 */
package com.belvidex.village.ptavailability;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alamkanak.weekview.CustomWeekView;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.Filtrable;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.filters.VirtualGymFiltersSeeAllFragment;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.MainBottomMenuFragment;
import com.belvidex.village.schedule.VirtualGymScheduleDetailFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment that also receives filter changes through filter(). Most of its state lives in maps
 * keyed by year and day-of-year text. Several lists are public static; onCreateView replaces each
 * of them with a new instance every time the view is built.
 */
public class VirtualGymCheckPtAvailability extends Fragment implements Filtrable {

    MainActivity mainActivity;
    /**
     * Read from shared preferences in onCreateView, with "" as the default. Several methods
     * compare it through Integer.parseInt, so those paths need it to hold a decimal integer; any
     * other value makes parseInt throw NumberFormatException.
     */
    private String numSocio;
    private SharedPreferences prefs;
    private TextView textViewDate, textViewProfChoosen;
    /**
     * Both maps use the key "" + year + day-of-year, so day 45 of year YYYY gives "YYYY45". events
     * keeps every slot and blank built from a server reply. eventsFiltered holds the list the
     * calendar is handed for that key, rebuilt by filterEvents.
     */
    private HashMap<String, List<WeekViewEvent>> events, eventsFiltered;
    /**
     * Reservations from each day's reply, under the same key as events. getEmployeeAvailability
     * clears and refills the list for its key. filterEvents sorts it by start and overlays the
     * member's own entries.
     */
    private HashMap<String, List<Reservation>> reservationsPerWeek;
    /**
     * Blank events grouped by the id of the reservation they were cut around. createBlank adds to
     * this map only when it is given a conflict id. checkForConcorrentBlankEvents reads it so that
     * a second overlapping blank for the same id is not created.
     */
    private HashMap<Integer, List<WeekViewEvent>> blankEvents;
    private HashMap<Calendar, Integer> allDayEvents;
    /**
     * Holds each availability block that is not wholly in the past, as a Reservation keyed by
     * idHorarioFuncionarios. It is replaced in onCreateView and emptied by clearDataSets.
     */
    public static HashMap<Integer, Reservation> disp;
    /**
     * configurationComplete turns true once the start-up reply contains at least one task; onLoad
     * fetches only after that. durationsComplete turns true after the first availability reply and
     * is reset by clearDataSets.
     */
    private Boolean configurationComplete = false, durationsComplete = false;
    /**
     * configWeekView sets all three to the device's current time. The start-up reply's limits then
     * overwrite them: todayAtMN becomes the server day with hour, minute and millisecond cleared,
     * and the other two bound the start and end of bookable slots.
     */
    private Calendar todayAtMN, minDateToReserve, maxDateToReserve;
    /**
     * When set, filterEvents shows this text once in a dialog during its next full refresh, then
     * sets it back to null.
     */
    public static String messageDialogNotificacao;
    SimpleDateFormat simpleDateFormatDisplay, simpleDateFormatDataBase, simpleDateFormatHourDataBase, simpleDateFormatHour, simpleDateFormatDayToShow;
    private LayoutUtilities.CustomProgressDialog customProgres;
    /**
     * getEmployeeAvailability fills these lists, and only clearDataSets empties them. They
     * therefore hold reservations from every day loaded since the last clear. The slot builder and
     * countConcurrentEvent test overlaps against all of them, not just the current day.
     */
    public static List<Reservation> acceptedReservations, pendingReservations, pendingReservationsOfClient, rejectedReservations, canceledReservations;
    private CustomWeekView mWeekView;
    /**
     * lastID gives every WeekViewEvent created here a new id and is never reset.
     * nDaysVisibleToClient starts at 7 and modoPreReserva at 0 until the server limits replace
     * them.
     */
    private int lastID = 0, nDaysVisibleToClient = 7, modoPreReserva = 0;
    private ImageView previousButton, nextButton, previousButtonDurations, nextButtonDurations, imageViewDurationIcon, imageViewFilter,imageViewFilterAtive;
    /**
     * Task types from the start-up reply. They become the horizontal adapter's data, so the list
     * must be non-empty before configHorizontalTaskFilters runs.
     */
    private List<Filter> allTasks;
    /**
     * Sorted ascending by descInt, which holds minutes. An entry's index serves both as its place
     * in the visible duration window and as a millisecond offset added to event starts.
     */
    public static List<Filter> durations;
    /**
     * Filled only while the list is empty. If the reply names no employee, the first entry's id
     * becomes numFuncionario.
     */
    public static List<Filter> employees;
    public static List<Filter> gyms;
    private RelativeLayout relativeLayoutNoProf;
    private RecyclerView listViewFilterTasks;
    /**
     * The employee whose availability is requested, sent as text. It is null until the first
     * reply, a filter selection or a tap on an employee item sets it.
     */
    private String numFuncionario;
    /**
     * Gym id sent with requests. It is null until the start-up reply or filter() sets it.
     * getEmployeeAvailability and startDetailsActivity expect it to be set, and
     * startDetailsActivity unboxes it through putInt.
     */
    private Integer fk_idGinasio;
    CustomHorizontalFilterAdapter customAdapterFilterForTasks;
    /**
     * Lets setDurationIcons run once per data set without being forced; clearDataSets sets it back
     * to true. The local firstTime inside the slot loop of getEmployeeAvailability is a separate
     * variable.
     */
    private boolean firstTime = true;
    /**
     * True makes the next availability request ask the server for filter data. It goes false after
     * that request and back to true in clearDataSets.
     */
    private boolean getFilters = true;
    /**
     * Countdown that importAssets and clearDataSets set to 2. Each filterEvents call lowers it
     * until it reaches 0, and only then refreshes the calendar and hides progress. So after a
     * reset, the first filterEvents call only fills the cache, and every call after the second
     * refreshes.
     */
    int n;
    /**
     * funcs is the employee filter (id 2) and gym is the gym filter (id 1). setFilters builds
     * both; filter() and the employee label's click listener read them.
     */
    com.belvidex.village.filters.Filter funcs;
    com.belvidex.village.filters.Filter gym;

    private ArrayList<com.belvidex.village.filters.Filter> filterArrayList;

    /**
     * The reservation to open directly, taken from the "idReservation" argument. After the
     * availability reply finds and opens it, it goes back to 0. taskDesc holds the active task's
     * label, set when the adapter binds the active item and passed to the schedule detail screen.
     */
    int idReservation = 0;
    String taskDesc = "";

    /**
     * Small value holder used for tasks, gyms, durations and employees. idFiltro is the id sent
     * to, or compared with, server data; descInt orders entries; descString is the label;
     * extraCond is an optional extra value, tiposHorario for tasks. For every kind built in this
     * class, idFiltro and descInt come from the same JSON field.
     */
    public static class Filter implements Comparable<Filter> {
        public Integer descInt;
        public String descString;
        String extraCond;
        public int idFiltro;

        Filter(int idFiltro, int descInt, String descString) {
            this.idFiltro = idFiltro;
            this.descInt = descInt;
            this.descString = descString;
        }

        Filter(int idFiltro, int descInt, String descString, String extraCond) {
            this.idFiltro = idFiltro;
            this.descInt = descInt;
            this.descString = descString;
            this.extraCond = extraCond;
        }

        /**
         * Orders by descInt ascending; equal values compare as 0.
         */
        @Override
        public int compareTo(Filter filter) {
            return Integer.compare(descInt, filter.descInt);
        }
    }

    /**
     * Looks up views, creates the date formats, opens prefs and attaches the navigation listeners.
     * It must run before prefs, the formats or the views are used, since this is where they are
     * assigned; onCreateView calls it before reading numSocio.
     */
    private void importAssets(View view) {

        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();
        mWeekView = (CustomWeekView) view.findViewById(R.id.weekView);
        relativeLayoutNoProf = view.findViewById(R.id.relativeLayoutNoProf);
        textViewDate = (TextView) view.findViewById(R.id.textViewDate);
        listViewFilterTasks = view.findViewById(R.id.listViewFilterTasks);
        previousButton = view.findViewById(R.id.previousButton);

        imageViewFilter = view.findViewById(R.id.imageViewFilter);
        imageViewFilterAtive = view.findViewById(R.id.imageViewFilterAtive);

        nextButton = view.findViewById(R.id.nextButton);
        previousButtonDurations = view.findViewById(R.id.previousButtonDurations);
        nextButtonDurations = view.findViewById(R.id.nextButtonDurations);
        imageViewDurationIcon = view.findViewById(R.id.imageViewDurationIcon);
        textViewProfChoosen = view.findViewById(R.id.textViewProfChoosen);

        n = 2;
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);

        // The formats take the default locale at the moment they are created.
        // simpleDateFormatDataBase reads and writes server timestamps that include seconds.
        // simpleDateFormatDayToShow renders the header as the full weekday name, then a two-digit
        // day and month.
        simpleDateFormatDisplay = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");
        simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
        simpleDateFormatDayToShow = new SimpleDateFormat("EEEE, dd/MM");

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each arrow moves one day from currentDay, which mWeekViewLoader sets whenever
                // the calendar computes a period index. The click also rewrites the header,
                // because goToDate alone does not call setDate here.
                Calendar firstDateOfPreviousWeek = Calendar.getInstance();
                firstDateOfPreviousWeek.setTime(currentDay.getTime());
                firstDateOfPreviousWeek.add(Calendar.DATE, -1);
                mWeekView.goToDate(firstDateOfPreviousWeek);
                setDate(firstDateOfPreviousWeek);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar firstDateOfPreviousWeek = Calendar.getInstance();
                firstDateOfPreviousWeek.setTime(currentDay.getTime());
                firstDateOfPreviousWeek.add(Calendar.DATE, 1);
                mWeekView.goToDate(firstDateOfPreviousWeek);
                setDate(firstDateOfPreviousWeek);
            }
        });


        textViewProfChoosen.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Opens the see-all list only after setFilters has built the employee filter with
                // at least one option. The filter itself and a selectOnClick flag travel in the
                // arguments.
                if (funcs != null && funcs.filterItems != null && funcs.filterItems.size()>0) {
                    Fragment fragment = new VirtualGymFiltersSeeAllFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filter", funcs);
                    args.putBoolean("selectOnClick", true);
                    fragment.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.ver_tudo), false, fragment);
                }
            }
        });
    }

    private void setDate(Calendar date) {
        textViewDate.setText(simpleDateFormatDayToShow.format(date.getTime()));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pt_availability_calendar, container, false);
        mainActivity = (MainActivity) getActivity();
        events = new HashMap<>();
        eventsFiltered = new HashMap<>();
        blankEvents = new HashMap<>();
        reservationsPerWeek = new HashMap<>();
        acceptedReservations = new ArrayList<>();
        pendingReservations = new ArrayList<>();
        pendingReservationsOfClient = new ArrayList<>();
        rejectedReservations = new ArrayList<>();
        canceledReservations = new ArrayList<>();
        allDayEvents = new HashMap<>();
        durations = new ArrayList<>();
        employees = new ArrayList<>();
        disp = new HashMap<>();

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        importAssets(view);
        numSocio = prefs.getString("numSocio", "");
        configWeekView();
        if (getArguments() != null && getArguments().containsKey("idReservation")) {
            idReservation = getArguments().getInt("idReservation", 0);
        }
        getCalendarAvailabilityConfigurationsForClients();
        setHasOptionsMenu(true);

        // A title and message left on mainActivity are shown once here, then cleared so they do
        // not appear again.
        if (mainActivity.Title != null && mainActivity.Message != null) {
            showAlertDialogMessage(mainActivity.Title, mainActivity.Message, true);
            mainActivity.Title = null;
            mainActivity.Message = null;
        }
        return view;
    }

    /**
     * Shows one day per screen, converts gap and text sizes from dp and sp into pixels with the
     * display metrics, and scrolls to the current hour. The three Calendars begin at the device's
     * current time; the start-up reply replaces them later.
     */
    public void configWeekView() {

        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setOnEventClickListener(mEventClickListener);
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
        // Only the hour is used, so at 14:35 the calendar scrolls to hour 14.
        Double minHour = Double.valueOf(Calendar.getInstance().getTime().getHours());
        mWeekView.goToHour(minHour);
        setupDateTimeInterpreter(false, 1);
        todayAtMN = Calendar.getInstance();
        minDateToReserve = Calendar.getInstance();
        maxDateToReserve = Calendar.getInstance();
    }

    /**
     * interpretDate uses the full weekday name when nDays is 1 and the short form otherwise, then
     * appends day and month without leading zeros. With shortDate only the first character of the
     * weekday remains, so "Monday," becomes "M" before the day and month are added.
     */
    private void setupDateTimeInterpreter(final boolean shortDate, int nDays) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {

                // Sets the process-wide default locale from RestClient.lang, split on "_". For
                // example, "en_GB" gives language en and country GB. A value with no "_" makes
                // index 1 throw.
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
                SimpleDateFormat weekdayNameFormat, weekdayNameFormat2;
                if (nDays == 1) {
                    weekdayNameFormat = new SimpleDateFormat("EEEE','");
                    weekdayNameFormat2 = new SimpleDateFormat(" d/M");
                } else {
                    weekdayNameFormat = new SimpleDateFormat("EEE,");
                    weekdayNameFormat2 = new SimpleDateFormat(" d/M");
                }
                String weekday;
                weekday = weekdayNameFormat.format(date.getTime());
                if (shortDate) weekday = String.valueOf(weekday.charAt(0));
                return weekday + weekdayNameFormat2.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {

                // Pads single-digit hours to two digits: 7 gives "07:00", 14 gives "14:00".
                if (hour <= 9) {
                    return ("0" + hour + ":00");
                } else {
                    return (hour + ":00");
                }
            }
        });
    }

    /**
     * Loads the configuration that every later request depends on. The progress dialog stays up
     * after a successful reply that contains tasks; filterEvents hides it once day data is ready.
     */
    private void getCalendarAvailabilityConfigurationsForClients() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        final RequestParams params = new RequestParams();
        params.put("numSocio", numSocio);
        // The first call runs with fk_idGinasio still null, so the parameter is left out. Any
        // fk_idGinasio in the reply is stored below and sent with later requests.
        if (fk_idGinasio != null) {
            params.put("fk_idGinasio", fk_idGinasio);
        }

        // The token is re-read from prefs on every request; when none is stored, the literal text
        // "accessToken" is used instead.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTaskSugestions.php?method=getCalendarAvailabilityConfigurationsForClients", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    //----------------------Converter a String para Json-----------------------
                    JSONObject jsonObject = new JSONObject(responseString);
                    //------------------------Obter o estado do pedido -------------------------
                    Integer status = Integer.valueOf(jsonObject.getInt("successGetCalendarAvailabilityConfigurationsForClients"));
                    if (status == 1) {

                        // Kept for setFilters, which builds the gym filter from it.
                        if (jsonObject.has("filters")) {
                            filters1 = jsonObject.getJSONArray("filters");
                        }

                        // Each task uses fk_idTipoTarefa as both id and sort key, and tiposHorario
                        // as extraCond. Both values are sent with every availability request for
                        // the active task.
                        allTasks = new ArrayList<>();
                        JSONArray availableTasks = new JSONArray();
                        if (jsonObject.has("availableTasks")) {
                            availableTasks = jsonObject.getJSONArray("availableTasks");
                        }
                        for (int i = 0; i < availableTasks.length(); i++) {
                            JSONObject temp = availableTasks.getJSONObject(i);
                            allTasks.add(new Filter(temp.getInt("fk_idTipoTarefa"), temp.getInt("fk_idTipoTarefa"), temp.getString("descricao"), temp.getString("tiposHorario")));
                        }

                        if (jsonObject.has("fk_idGinasio")) {
                            fk_idGinasio = jsonObject.getInt("fk_idGinasio");
                        }
                        gyms = new ArrayList<>();

                        JSONArray allGyms = new JSONArray();
                        if (jsonObject.has("allGyms")) {
                            allGyms = jsonObject.getJSONArray("allGyms");
                        }
                        for (int i = 0; i < allGyms.length(); i++) {
                            JSONObject temp = allGyms.getJSONObject(i);
                            gyms.add(new Filter(temp.getInt("idGinasio"), temp.getInt("idGinasio"), temp.getString("descricao")));
                        }

                        // The earliest bookable start is the server time plus
                        // limiteMinutosPreReservas minutes; the latest bookable end is the server
                        // time plus limiteHorasPreReservas hours. For example, a server time of
                        // 10:00 with 60 and 48 allows slots starting at 11:00 or later and ending
                        // by 10:00 two days later. If the date fails to parse, the device-time
                        // values stay.
                        try {
                            if (jsonObject.has("limites")) {
                                JSONObject objLim = jsonObject.getJSONObject("limites");
                                Date tempData = simpleDateFormatDataBase.parse(objLim.getString("dataServidor"));
                                todayAtMN.setTime(tempData);
                                todayAtMN.set(Calendar.HOUR_OF_DAY, 0);
                                todayAtMN.set(Calendar.MINUTE, 0);
                                todayAtMN.set(Calendar.MILLISECOND, 0);
                                minDateToReserve.setTime(tempData);
                                minDateToReserve.add(Calendar.MINUTE, objLim.getInt("limiteMinutosPreReservas"));
                                maxDateToReserve.setTime(tempData);
                                maxDateToReserve.add(Calendar.HOUR_OF_DAY, objLim.getInt("limiteHorasPreReservas"));
                                nDaysVisibleToClient = objLim.getInt("maxVisibleDaysForClient");
                                modoPreReserva = objLim.getInt("modoPreReserva");
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        // The adapter constructor reads the first task, so it can only be built
                        // when tasks exist. With tasks, the calendar is asked to reload and the
                        // loader may start fetching. Without tasks, the progress dialog is hidden
                        // and no day is loaded.
                        if (availableTasks.length() != 0) {
                            configHorizontalTaskFilters();
                            mWeekView.notifyDatasetChanged();
                            configurationComplete = true;
                        } else {
                            customProgres.hideProgress();
                        }
                    } else {
                        // Any status other than 1 shows the title and message the server sent.
                        showAlertDialogMessage(jsonObject.getString("title"), jsonObject.getString("message"), true);
                        customProgres.hideProgress();
                    }

                } catch (JSONException e) {
                    // A reply that cannot be read as JSON is handled like an HTTP failure: the
                    // generic no-communication dialog appears and progress is hidden.
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), (mainActivity.getSafeString(R.string.no_comunication_message)), true);
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), (mainActivity.getSafeString(R.string.no_comunication_message)), true);
                customProgres.hideProgress();
            }

        });
    }


    /**
     * Fetches one day for the active task, gym and employee. It then turns each availability block
     * into slots for every duration, skipping time taken by accepted reservations or by the
     * member's own pending ones. Gaps become transparent blank events. The result goes into events
     * under the day key, and filterEvents and setFilters then update the view. The caller must
     * have configured the task adapter first, because the request reads its active filter.
     */
    public void getEmployeeAvailability(final int year, final int day) {

        if (!customProgres.isShowing())
            customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        // Builds the same day key as the loader, for example "YYYY45". Any lists already stored
        // under it are emptied in place before the request, so holders of those lists see them
        // empty until the reply is processed.
        String strWeekToGetAvailability = "" + year + day;
        if (events.containsKey(strWeekToGetAvailability)) {
            events.get(strWeekToGetAvailability).clear();
        }

        if (eventsFiltered.containsKey(strWeekToGetAvailability)) {
            eventsFiltered.get(strWeekToGetAvailability).clear();
        }

        // This local format shadows the field with the same pattern and is used inside the
        // callback.
        final SimpleDateFormat simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the date part of this Calendar is formatted, and inicio and fim are set to the same
        // value. Each request therefore covers exactly one day.
        Calendar currentDateShow = GregorianCalendar.getInstance();
        currentDateShow.set(Calendar.DAY_OF_YEAR, day);
        currentDateShow.set(Calendar.YEAR, year);

        final String inicio = simpleDateFormatDisplay.format(currentDateShow.getTime());

        final RequestParams params = new RequestParams();

        params.put("numSocio", numSocio);
        params.put("fk_idGinasio", fk_idGinasio);
        // customAdapterFilterForTasks exists only after a start-up reply with tasks, which
        // configurationComplete also marks. The loader checks that flag before calling here.
        params.put("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        params.put("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        params.put("inicio", inicio);
        params.put("fim", inicio);

        if (numFuncionario != null) {
            params.put("numFuncionario", numFuncionario);
        }
        // Sends 1 on the first request after a clear (getFilters still true, or durations not yet
        // loaded) and 0 on the requests after it.
        if (getFilters == false && durationsComplete) {
            params.put("getFilters", 0);
        } else {
            params.put("getFilters", 1);
        }
        getFilters = false;

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
        RestClient.get("apiTaskSugestions.php?method=getEmployeeAvailabilityForTaskAndClient", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                // The per-day reservation list is reused and cleared, so fetching the same day
                // again replaces its reservations rather than appending to them.
                String strWeekToGetAvailability = "" + year + day;
                if (!reservationsPerWeek.containsKey(strWeekToGetAvailability)) {
                    reservationsPerWeek.put(strWeekToGetAvailability, new ArrayList<Reservation>());
                }
                reservationsPerWeek.get(strWeekToGetAvailability).clear();

                String responseString = "";
                try {
                    responseString = new String(response, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    //----------------------Converter a String para Json-----------------------
                    JSONObject jsonObject = new JSONObject(responseString);
                    //------------------------Obter o estado do pedido --------------------------

                    Integer status = Integer.valueOf(jsonObject.getInt("successGetEmployeeAvailabilityForTaskAndClient"));
                    if (status == 1) {

                        // Kept for setFilters, which builds the employee filter from it.
                        if (jsonObject.has("filters")) {
                            filters2 = jsonObject.getJSONArray("filters");
                        }
                        List<WeekViewEvent> weekViewEvents = new ArrayList<>();
                        JSONArray durationsJSONArray = new JSONArray();
                        // Durations are read only while the list is empty, so the first reply
                        // after a clear defines them. Sorting by descInt puts them in ascending
                        // minutes; for example 60, 30, 45 become 30, 45, 60.
                        if (jsonObject.has("durations") && durations.isEmpty()) {
                            durationsJSONArray = jsonObject.getJSONArray("durations");
                        }
                        for (int i = 0; i < durationsJSONArray.length(); i++) {
                            JSONObject temp = durationsJSONArray.getJSONObject(i);
                            Filter filterToAdd = new Filter(temp.getInt("duracao"), temp.getInt("duracao"), temp.getString("descricao"));
                            durations.add(filterToAdd);
                        }
                        Collections.sort(durations);

                        JSONArray jSONArrayEmployees = new JSONArray();
                        if (jsonObject.has("getEmployees") && employees.isEmpty()) {
                            jSONArrayEmployees = jsonObject.getJSONArray("getEmployees");
                        }
                        for (int i = 0; i < jSONArrayEmployees.length(); i++) {
                            JSONObject temp = jSONArrayEmployees.getJSONObject(i);
                            employees.add(new Filter(temp.getInt("numFuncionario"), temp.getInt("numFuncionario"), temp.getString("nickname")));
                        }

                        durationsComplete = true;
                        // The JSON text "null" means no employee was named. In that case the first
                        // employee's id is used, or "0" when the list is empty.
                        if (!jsonObject.getString("numFuncionario").equals("null")) {
                            numFuncionario = jsonObject.getString("numFuncionario");
                        } else {
                            if (!employees.isEmpty()) {
                                numFuncionario = String.valueOf(employees.get(0).idFiltro);
                            } else {
                                numFuncionario = "0";
                            }
                        }

                        JSONArray sugestions = new JSONArray();
                        if (jsonObject.has("reservations")) {
                            sugestions = jsonObject.getJSONArray("reservations");
                        }

                        // Each reservation ends duracao minutes after dataInicio; a start of 10:00
                        // with 45 ends at 10:45.
                        for (int i = 0; i < sugestions.length(); i++) {
                            JSONObject item = sugestions.getJSONObject(i);
                            Date initDate = simpleDateFormatDataBase.parse(item.getString("dataInicio"));
                            Date initDateOriginal = null;
                            if (!item.getString("dataOriginal").equals("null")) {
                                initDateOriginal = simpleDateFormatDataBase.parse(item.getString("dataOriginal"));
                            }
                            Date activationDate = simpleDateFormatDataBase.parse(item.getString("dataAtivacao"));
                            int idDuration = item.getInt("idDuracao");
                            int duration = item.getInt("duracao");
                            int state = item.getInt("state");
                            int id = item.getInt("id");
                            int numSocio = item.getInt("fk_numSocio");
                            int employeeNumber = item.getInt("fk_numFuncionario");
                            String nickName = item.getString("nickname");

                            Calendar startTime = Calendar.getInstance();
                            startTime.setTime(initDate);
                            Calendar activationTime = Calendar.getInstance();
                            activationTime.setTime(activationDate);
                            Calendar endTime = Calendar.getInstance();
                            endTime.setTime(initDate);
                            endTime.add(Calendar.MINUTE, duration);
                            Reservation reservation = new Reservation(id, activationTime, startTime, endTime, idDuration, duration, state, numSocio, employeeNumber);

                            // When this is the reservation named in the arguments, the current
                            // fragment is closed and the reservation's details open. Passing id as
                            // the second argument puts it under "idReservation". Resetting to 0
                            // stops later replies from opening it again.
                            if (idReservation == reservation.idReservation) {
                                mainActivity.closeCurrentFragment(null, null);
                                idReservation = 0;
                                startDetailsActivity(reservation, id);
                            }
                            // Both fields must be something other than the text "null". A parse
                            // failure leaves them unset, because the catch is empty.
                            if (!item.getString("fk_idTarefas").equals("null") && !item.getString("fk_idStatusTarefa").equals("null")) {
                                try {
                                    reservation.idTarefas = Integer.parseInt(item.getString("fk_idTarefas"));
                                    reservation.statusTarefas = Integer.parseInt(item.getString("fk_idStatusTarefa"));
                                } catch (Exception e) {
                                }
                            }
                            // For state -4 with an original date, the original start and end are
                            // kept, using the same duration; showConfirmedMessage formats them.
                            if (initDateOriginal != null && state == -4) {
                                Calendar startTimeOriginal = Calendar.getInstance();
                                startTimeOriginal.setTime(initDateOriginal);
                                Calendar endTimeOriginal = Calendar.getInstance();
                                endTimeOriginal.setTime(initDateOriginal);
                                endTimeOriginal.add(Calendar.MINUTE, duration);
                                reservation.startOriginal = startTimeOriginal;
                                reservation.endOriginal = endTimeOriginal;
                            }

                            reservation.nickname = nickName;
                            if (item.has("fk_idTarefas") && !item.getString("fk_idTarefas").equals("null")) {
                                reservation.fk_idTarefas = item.getInt("fk_idTarefas");
                            }

                            // States 1 and -4 count as accepted. State 2 counts as pending, and
                            // also goes into pendingReservationsOfClient when fk_numSocio matches
                            // this member. The member's own state 3 goes into
                            // rejectedReservations, and their own state 4 into no list. Every
                            // reservation lands in the per-day list regardless of state.
                            if (state == 1 || state == -4) {
                                acceptedReservations.add(reservation);
                            } else if (state == 2) {
                                pendingReservations.add(reservation);
                                if (Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == reservation.fk_numSocio) {
                                    pendingReservationsOfClient.add(reservation);
                                }
                            } else if (state == 4 && Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == reservation.fk_numSocio) {
                            } else if (state == 3 && Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == reservation.fk_numSocio) {
                                rejectedReservations.add(reservation);
                            }
                            reservationsPerWeek.get(strWeekToGetAvailability).add(reservation);
                        }

                        JSONArray jSONArrayFeriados = new JSONArray();
                        if (jsonObject.has("getAvailability")) {
                            jSONArrayFeriados = jsonObject.getJSONArray("getAvailability");
                        }
                        for (int i = 0; i < jSONArrayFeriados.length(); i++) {
                            JSONObject jsonObjectAvailability = jSONArrayFeriados.getJSONObject(i);
                            String supaEventStart = jsonObjectAvailability.getString("start");
                            String supaEventEnd = jsonObjectAvailability.getString("end");
                            Integer idHorarioFuncionarios = jsonObjectAvailability.getInt("idHorarioFuncionarios");

                            Calendar availabilityStart = Calendar.getInstance();
                            Date startDateToEventTime = simpleDateFormatDataBase.parse(supaEventStart);
                            Date partialDate = simpleDateFormatDataBase.parse(supaEventStart);
                            availabilityStart.setTime(startDateToEventTime);

                            Calendar endDateEventTime = Calendar.getInstance();
                            endDateEventTime.setTime(simpleDateFormatDataBase.parse(supaEventEnd));

                            // A block is skipped only when both its start and its end fall before
                            // todayAtMN; a block that crosses midnight into the current day is
                            // still processed.
                            boolean eventHasAllPelotonRemoved = (availabilityStart.before(todayAtMN) && endDateEventTime.before(todayAtMN));
                            if (eventHasAllPelotonRemoved == false) {

                                // The position of the current duration in the sorted list. It is
                                // added as milliseconds to event starts for that duration.
                                // filterEvents uses the same index for reservations, so events of
                                // one duration get the same offset whichever path created them.
                                int diffIndex = 0;
                                // Each block is walked once per duration, starting at the block
                                // start. Example, block 09:00 to 10:00: with 30 minutes, slots
                                // 09:00 and 09:30 are created and nothing is left over. With 45
                                // minutes, slot 09:00 to 09:45 is created and the remaining 09:45
                                // to 10:00 becomes a trailing blank.
                                for (Filter filter : durations) {

                                    startDateToEventTime = simpleDateFormatDataBase.parse(supaEventStart);
                                    Calendar cal2 = Calendar.getInstance();
                                    cal2.setTime(startDateToEventTime);
                                    Calendar cal2Temp = Calendar.getInstance();
                                    cal2Temp.setTime(startDateToEventTime);
                                    cal2Temp.add(Calendar.MINUTE, filter.descInt);
                                    boolean firstTime = true;
                                    // The loop condition tests the end of the slot from the
                                    // previous pass, not the next one. One last pass can therefore
                                    // build a slot that runs past the block end. The check before
                                    // an event is created rejects that slot, and the loop stops.
                                    // For example, 30 minutes in 09:00 to 10:00 tries 10:00 to
                                    // 10:30, adds nothing, and exits.
                                    while (!endDateEventTime.before(cal2Temp)) {

                                        cal2 = Calendar.getInstance();
                                        cal2.setTime(startDateToEventTime);
                                        cal2Temp = Calendar.getInstance();
                                        cal2Temp.setTime(startDateToEventTime);
                                        cal2Temp.add(Calendar.MINUTE, filter.descInt);
                                        boolean concurrentWithAcceptedEvent = false;
                                        Calendar takenSlotStart = null;
                                        Calendar takenSlotEnd = null;
                                        // The first accepted reservation that overlaps the slot
                                        // ends the search: walking resumes at its end, and
                                        // partialDate keeps its start for the blank before it. Two
                                        // intervals that only touch do not overlap here. A slot of
                                        // 10:00 to 10:30 against a reservation of 10:30 to 11:00
                                        // matches none of the five clauses.
                                        for (Reservation reservationAccepted : acceptedReservations) {
                                            Calendar iniDate = reservationAccepted.start;
                                            Calendar finDate = reservationAccepted.end;
                                            if ((iniDate.before(cal2) && finDate.after(cal2)) || (iniDate.before(cal2Temp) && finDate.after(cal2Temp)) || (cal2.before(iniDate) && cal2Temp.after(iniDate)) || (cal2.before(finDate) && cal2Temp.after(finDate)) || iniDate.equals(cal2) && finDate.equals(cal2Temp)) {
                                                //-----------EXISTE EVENTO QUE OCUPA
                                                concurrentWithAcceptedEvent = true;
                                            }
                                            if (concurrentWithAcceptedEvent) {
                                                //------------Registos alterados para corrigir os valores
                                                startDateToEventTime = finDate.getTime();
                                                partialDate = iniDate.getTime();
                                                // When the overlapping reservation belongs to a
                                                // different duration, its bounds are kept as a taken
                                                // slot so the gaps around same-duration reservations
                                                // inside it can be filled below.
                                                if (filter.idFiltro != reservationAccepted.idDuration) {
                                                    takenSlotStart = Calendar.getInstance();
                                                    takenSlotStart.setTime(iniDate.getTime());
                                                    takenSlotEnd = Calendar.getInstance();
                                                    takenSlotEnd.setTime(finDate.getTime());
                                                }
                                                break;
                                            }
                                        }

                                        // Every accepted reservation of this duration that
                                        // overlaps the taken slot leaves blanks for the parts of
                                        // the slot before and after it. For example, a taken slot
                                        // of 10:00 to 11:00 around 10:15 to 10:45 leaves blanks
                                        // 10:00 to 10:15 and 10:45 to 11:00. The reservation's id
                                        // is the conflict id, so the same blanks rebuilt on later
                                        // passes are dropped.
                                        if (takenSlotStart != null) {
                                            for (Reservation reservationPending : acceptedReservations) {
                                                if (filter.idFiltro == reservationPending.idDuration) {
                                                    Calendar iniDate = reservationPending.start;
                                                    Calendar finDate = reservationPending.end;
                                                    boolean takenEventConcurrent = false;
                                                    if (iniDate.before(takenSlotStart) && finDate.after(takenSlotStart) || (iniDate.before(takenSlotEnd) && finDate.after(takenSlotEnd)) || (takenSlotStart.before(iniDate) && takenSlotEnd.after(iniDate)) || (takenSlotStart.before(finDate) && takenSlotEnd.after(finDate)) || iniDate.equals(takenSlotStart) && finDate.equals(takenSlotEnd)) {
                                                        takenEventConcurrent = true;
                                                    }
                                                    if (takenEventConcurrent) {
                                                        Calendar takenSlotTempStart = Calendar.getInstance();
                                                        takenSlotTempStart.setTime(takenSlotStart.getTime());
                                                        Calendar takenSlotTempEnd = Calendar.getInstance();
                                                        takenSlotTempEnd.setTime(iniDate.getTime());
                                                        WeekViewEvent blankEventToAdd = createBlank(takenSlotTempStart, takenSlotTempEnd, false, diffIndex, reservationPending.idReservation, filter.descInt);
                                                        if (blankEventToAdd != null) {
                                                            weekViewEvents.add(blankEventToAdd);
                                                        }
                                                        takenSlotTempStart = Calendar.getInstance();
                                                        takenSlotTempStart.setTime(finDate.getTime());
                                                        takenSlotTempEnd = Calendar.getInstance();
                                                        takenSlotTempEnd.setTime(takenSlotEnd.getTime());
                                                        blankEventToAdd = createBlank(takenSlotTempStart, takenSlotTempEnd, false, diffIndex, reservationPending.idReservation, filter.descInt);
                                                        if (blankEventToAdd != null) {
                                                            weekViewEvents.add(blankEventToAdd);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // The member's own pending reservations of this duration
                                        // block the slot just as accepted ones do: walking resumes
                                        // at their end, and a blank covers the gap before them.
                                        boolean concurrentWithPendingEventOfClient = false;
                                        //---------------Verificação de eventos dos clientes
                                        for (Reservation reservationPending : pendingReservationsOfClient) {
                                            if (reservationPending.idDuration != filter.idFiltro) {
                                                continue;
                                            }
                                            Calendar iniDate = reservationPending.start;
                                            Calendar finDate = reservationPending.end;
                                            if ((iniDate.before(cal2) && finDate.after(cal2)) || (iniDate.before(cal2Temp) && finDate.after(cal2Temp)) || (cal2.before(iniDate) && cal2Temp.after(iniDate)) || cal2.before(finDate) && cal2Temp.after(finDate) || iniDate.equals(cal2) && finDate.equals(cal2Temp)) {
                                                concurrentWithPendingEventOfClient = true;
                                            }
                                            if (concurrentWithPendingEventOfClient) {
                                                //------------Registos alterados para corrigir os valores
                                                startDateToEventTime = finDate.getTime();
                                                partialDate = iniDate.getTime();
                                                break;
                                            }
                                        }

                                        // Counts pending reservations from other members that
                                        // overlap the slot; passing false leaves out the member's
                                        // own.
                                        int concurrentWithCount = countConcurrentEvent(cal2, cal2Temp, false, null, null);
                                        // An event is created only when the slot ends inside the
                                        // block and clashes with neither an accepted reservation
                                        // nor the member's own pending one. The displayed start is
                                        // shifted by diffIndex milliseconds, while the reservation
                                        // keeps the exact start.
                                        if ((endDateEventTime.after(cal2Temp) || endDateEventTime.equals(cal2Temp))
                                                && !concurrentWithAcceptedEvent && !concurrentWithPendingEventOfClient) {
                                            Calendar cal22 = Calendar.getInstance();
                                            cal22.setTime(cal2.getTime());
                                            cal22.add(Calendar.MILLISECOND, diffIndex);
                                            WeekViewEvent weekViewEvent = new WeekViewEvent(lastID++, "", cal22, cal2Temp);
                                            Reservation reservation = new Reservation(cal2, cal2Temp, filter.descInt, 0, filter.idFiltro);
                                            reservation.setFrequency(String.valueOf(concurrentWithCount));

                                            // A slot that other members have requested is drawn in
                                            // the conflict colour and named by the count, such as
                                            // "2". A free slot is named by its minutes followed by
                                            // an apostrophe, such as "30'".
                                            if (concurrentWithCount > 0) {
                                                weekViewEvent.setColor(ContextCompat.getColor(mainActivity, R.color.conflict_event));
                                                weekViewEvent.setName(String.valueOf(concurrentWithCount));
                                            } else {
                                                weekViewEvent.setColor(ContextCompat.getColor(mainActivity, R.color.available_event));
                                                weekViewEvent.setName(reservation.duration + "'");
                                            }

                                            // A slot with no competing requests that starts before
                                            // minDateToReserve or ends after maxDateToReserve gets
                                            // state -3 and the past colour. With a minimum of
                                            // 11:00, a 10:30 slot is marked this way, while a slot
                                            // with competing requests keeps its conflict look.
                                            if ((cal2.before(minDateToReserve) || cal2Temp.after(maxDateToReserve)) && concurrentWithCount == 0) {
                                                reservation.state = -3;
                                                weekViewEvent.setColor(ContextCompat.getColor(mainActivity, R.color.past_event));
                                            }
                                            weekViewEvent.setReservation(reservation);
                                            weekViewEvents.add(weekViewEvent);
                                            // Walking continues from the end of the slot just
                                            // created.
                                            startDateToEventTime = cal2Temp.getTime();
                                        }
                                        // On a clash, cal2Temp is reused as the end of a blank
                                        // that runs from the slot start to the start of the
                                        // conflicting reservation. The first pass of a duration
                                        // passes firstTime, which keeps even a zero-length blank
                                        // and doubles its offset.
                                        if (concurrentWithPendingEventOfClient) {
                                            cal2Temp.setTime(partialDate);
                                            WeekViewEvent blankEventToAdd = createBlank(cal2, cal2Temp, firstTime, diffIndex, null, filter.descInt);
                                            if (blankEventToAdd != null) {
                                                weekViewEvents.add(blankEventToAdd);
                                            }
                                        }

                                        if (concurrentWithAcceptedEvent) {
                                            cal2Temp.setTime(partialDate);
                                            WeekViewEvent blankEventToAdd = createBlank(cal2, cal2Temp, firstTime, diffIndex, null, filter.descInt);
                                            if (blankEventToAdd != null) {
                                                weekViewEvents.add(blankEventToAdd);
                                            }
                                        }

                                        firstTime = false;
                                    }

                                    // After the walk, the stretch from the last resume point to
                                    // the block end becomes a blank unless the two coincide.
                                    cal2.setTime(startDateToEventTime);
                                    if (!cal2.equals(endDateEventTime)) {
                                        WeekViewEvent blankEventToAdd = createBlank(cal2, endDateEventTime, firstTime, diffIndex, null, filter.descInt);
                                        if (blankEventToAdd != null) {
                                            weekViewEvents.add(blankEventToAdd);
                                        }
                                    }
                                    diffIndex++;

                                }
                                Reservation reservationDay = new Reservation(idHorarioFuncionarios, availabilityStart, endDateEventTime, 0, 9999);
                                disp.put(idHorarioFuncionarios, reservationDay);
                            }
                        }
                        //----------Passar eventos criados anteriormente-----------

                        Calendar supportDate = Calendar.getInstance();
                        supportDate.set(Calendar.YEAR, year);
                        supportDate.set(Calendar.DAY_OF_YEAR, day);
                        supportDate.set(Calendar.HOUR, 0);
                        supportDate.set(Calendar.MINUTE, 0);
                        supportDate.set(Calendar.SECOND, 0);

                        // The unfiltered list is stored before filterEvents reads it. setFilters
                        // comes after, because it needs filters2 from this reply.
                        events.put(strWeekToGetAvailability, weekViewEvents);
                        filterEvents(strWeekToGetAvailability);
                        setFilters();

                    } else {
                        if (jsonObject.has("message")) {
                            // A rejected status shows the server's message when there is one,
                            // otherwise the generic no-communication text.
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.check_pt_avail_2), jsonObject.getString("message"), false);
                        } else {
                            showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), (mainActivity.getSafeString(R.string.no_comunication_message)), false);
                        }
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), (mainActivity.getSafeString(R.string.no_comunication_message)), false);
                    customProgres.hideProgress();
                } catch (ParseException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), (mainActivity.getSafeString(R.string.no_comunication_message)), false);
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), (mainActivity.getSafeString(R.string.no_comunication_message)), false);
                customProgres.hideProgress();
            }

        });
    }

    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {

        // The period index is the year, then "000", then the day of the year
        @Override
        public double toWeekViewPeriodIndex(Calendar instance) {
            // Besides computing the index, this keeps the header and currentDay in step with
            // whatever day the calendar is on; the arrow buttons depend on currentDay.
            setDate(instance);
            currentDay = instance;
            int day = (instance.get(Calendar.DAY_OF_YEAR));
            int year = instance.get(Calendar.YEAR);
            // Day 7 of year YYYY builds the text "YYYY0007"; onLoad later splits that number back
            // into year and day.
            return Integer.parseInt(year + "000" + day);
        }

        @Override
        public List<? extends WeekViewEvent> onLoad(int periodIndex) {
            String periodIndexString = String.valueOf(periodIndex);

            int year = Integer.parseInt(periodIndexString.substring(0, 4));
            // The first four digits give the year. Removing that year text from the index leaves
            // the day with leading zeros, for example "0007", which parses to 7.
            int day = Integer.parseInt(periodIndexString.replace("" + year, ""));
            try {
                Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
            } catch (Exception e) {
            }
            if (eventsFiltered.containsKey(year + "" + day)) {
                return eventsFiltered.get(year + "" + day);
            } else {
                List<WeekViewEvent> mNewEvents = new ArrayList<>();
                Calendar minDateToView = Calendar.getInstance();
                Calendar maxDateToView = Calendar.getInstance();
                // With the default of 7, the fetch window runs from the current time to six days
                // ahead.
                maxDateToView.add(Calendar.DATE, nDaysVisibleToClient - 1);

                Calendar weekDateToView = Calendar.getInstance();
                weekDateToView.set(Calendar.YEAR, year);
                weekDateToView.set(Calendar.DAY_OF_YEAR, day);

                boolean isInPastWeeksOrFarAhead = weekDateToView.before(minDateToView) || weekDateToView.after(maxDateToView);
                if (!isInPastWeeksOrFarAhead && configurationComplete) {
                    getEmployeeAvailability(year, day);
                    return mNewEvents;
                } else {
                    mNewEvents = new ArrayList<>();
                    if (durationsComplete) {
                        Calendar supportDate = Calendar.getInstance();
                        supportDate.set(Calendar.YEAR, year);
                        supportDate.set(Calendar.DAY_OF_YEAR, day);
                        supportDate.set(Calendar.HOUR, 0);
                        supportDate.set(Calendar.MINUTE, 0);
                        supportDate.set(Calendar.SECOND, 0);
                        List<WeekViewEvent> weekViewEvents = new ArrayList<>();
                        events.put(year + "" + day, weekViewEvents);
                        filterEvents(year + "" + day);
                    }
                    return mNewEvents;
                }
            }
        }

    };

    CustomWeekView.EventClickListener mEventClickListener = new CustomWeekView.EventClickListener() {

        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {

            // State -2 marks one of the member's own pending entries, possibly merged from several
            // reservations; the tap lets chooseReservationToOpen pick the matching reservation.
            if (event.getReservation().state == -2) {
                chooseReservationToOpen(event.getReservation().start, event.getReservation().end, event.getReservation().idDuration);
            } else if (event.getReservation().state == 1 ||
                    event.getReservation().state == -1 ||
                    event.getReservation().state == -3 ||
                    event.getReservation().state == -4) {

                // With modoPreReserva 1, an accepted reservation opens the suggestion screen.
                // Otherwise states 1, -1, -3 and -4 open the schedule detail screen with the task
                // label, nickname, start date, time, duration and task ids.
                if (modoPreReserva == 1 && event.getReservation().state == 1) {
                    startDetailsActivity(event.getReservation());
                } else {

                    Fragment fragment = new VirtualGymScheduleDetailFragment();
                    Bundle args = new Bundle();

                    args.putString("label1", taskDesc);
                    args.putString("label2", event.getReservation().nickname);
                    args.putString("data", simpleDateFormatDisplay.format(event.getReservation().start.getTime()));
                    args.putString("hour", simpleDateFormatHourDataBase.format(event.getReservation().start.getTime()));
                    args.putString("duration", event.getReservation().duration + "'");
                    args.putInt("id", event.getReservation().idTarefas);
                    args.putInt("idStatus", event.getReservation().statusTarefas);

                    fragment.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.events_details), false, fragment);
                }
            } else {
                // Every other state, such as 0 for a free slot, opens the suggestion screen for
                // that slot.
                startDetailsActivity(event.getReservation());
            }
        }
    };

    /**
     * filters1 comes from the start-up reply and filters2 from the latest availability reply. Both
     * stay empty arrays until those replies arrive.
     */
    JSONArray filters1 = new JSONArray(), filters2 = new JSONArray();

    /**
     * Shifts the duration window by one and refilters every cached day. No bounds check is done
     * here; setDurationIcons removes the click listener of whichever arrow has reached the end of
     * the list.
     */
    public void goToNextDurations() {
        minDurationIndex++;
        maxDurationIndex++;
        setDurationIcons(true);
        filterAllDays();
    }

    public void goToPrevDurations() {
        minDurationIndex--;
        maxDurationIndex--;
        setDurationIcons(true);
        filterAllDays();
    }

    /**
     * The visible durations are positions minDurationIndex to maxDurationIndex, inclusive, three
     * at a time. With four durations, the window 0 to 2 moves to 1 to 3 on the next arrow, and
     * then the next arrow stops responding.
     */
    int minDurationIndex = 0, maxDurationIndex = 2, maxVisibleDurations = 3;

    private void setDurationIcons() {
        setDurationIcons(false);
    }

    /**
     * Runs once per data set unless forced, and only when durations exist. With more than three
     * durations it shows the duration icon, and sets each arrow's image and listener from where
     * the window sits. With three or fewer, all three controls are hidden because every duration
     * fits.
     */
    private void setDurationIcons(Boolean force) {

        if ((firstTime || force) && durations.size() != 0) {
            if (durations.size() > maxVisibleDurations) {
                imageViewDurationIcon.setVisibility(View.VISIBLE);
                // At the last duration the next arrow shows arrow_see_more and its listener is
                // removed; the previous arrow behaves the same way at position 0.
                if (maxDurationIndex == durations.size() - 1) {
                    nextButtonDurations.setVisibility(View.VISIBLE);
                    nextButtonDurations.setImageResource(R.drawable.arrow_see_more);
                    nextButtonDurations.setOnClickListener(null);
                }
                if (minDurationIndex > 0) {
                    previousButtonDurations.setVisibility(View.VISIBLE);
                    previousButtonDurations.setImageResource(R.drawable.direita_60);
                    previousButtonDurations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setEnabled(false);
                            goToPrevDurations();
                            v.setEnabled(true);
                        }
                    });
                }
                if (minDurationIndex == 0) {
                    previousButtonDurations.setVisibility(View.VISIBLE);
                    previousButtonDurations.setImageResource(R.drawable.arrow_see_more);
                    previousButtonDurations.setOnClickListener(null);
                }
                if (maxDurationIndex < durations.size() - 1) {
                    nextButtonDurations.setVisibility(View.VISIBLE);
                    nextButtonDurations.setImageResource(R.drawable.direita_60);
                    nextButtonDurations.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            v.setEnabled(false);
                            goToNextDurations();
                            v.setEnabled(true);
                        }
                    });
                }
            } else {
                nextButtonDurations.setVisibility(View.INVISIBLE);
                previousButtonDurations.setVisibility(View.INVISIBLE);
                imageViewDurationIcon.setVisibility(View.INVISIBLE);
            }
            firstTime = false;
        }

    }

    /**
     * Refilters every day held in events. Each call also lowers n, so after a reset the calendar
     * refreshes once the countdown reaches 0.
     */
    public void filterAllDays() {
        for (String key : events.keySet()) {
            filterEvents(key);
        }
    }

    /**
     * Replaces the no-professional layout with the chosen name, underlined, and puts an icon of 15
     * dp on its left.
     */
    private void setSelectedProf(String activProf) {
        relativeLayoutNoProf.setVisibility(View.GONE);
        textViewProfChoosen.setVisibility(View.VISIBLE);
        textViewProfChoosen.setText(Html.fromHtml("<u>" + activProf + "</u>"));
        LayoutUtilities.setLeftDrawable(mainActivity, textViewProfChoosen, R.drawable.profissional_110, LayoutUtilities.dp2px(mainActivity,15));
    }

    /**
     * Builds the gym filter (id 1) from filters1 and the employee filter (id 2) from filters2,
     * ignoring any other ids. It stores them in gym and funcs and wires the filter icon to open
     * the filters screen with both. A JSON error skips only the entry that caused it.
     */
    private void setFilters() {

        ArrayList<com.belvidex.village.filters.Filter> filterArrayList = new ArrayList<>();
        for (int i = 0; i < filters1.length(); i++) {
            try {

                JSONObject jsonfilters = filters1.getJSONObject(i);
					JSONArray jsonfilterItems = jsonfilters.getJSONArray("listOptions");
					int filterItemId = jsonfilters.getInt("id");

					if (filterItemId ==1){
						ArrayList<FilterItem> filterItemList = new ArrayList<>();
						for (int j = 0; j < jsonfilterItems.length(); j++) {
							JSONObject jsonFilterItem = jsonfilterItems.getJSONObject(j);
							Integer id = jsonFilterItem.getInt("id");
							String desc = jsonFilterItem.getString("desc");
							Boolean selected = jsonFilterItem.getBoolean("selected");
							filterItemList.add(new FilterItem(id, desc, selected));
						}
						com.belvidex.village.filters.Filter filter = null;
						if (filterItemId ==1){
							filter = new com.belvidex.village.filters.Filter(filterItemId, jsonfilters.getString("desc"), jsonfilters.getInt("type"), filterItemList, jsonfilters.getInt("order"));
                            this.gym = filter;
							filterArrayList.add(filter);
						}

				}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
      // The no-professional layout is the default. Each option selected in the employee filter
      // then replaces it with that name, so the last selected option is the one shown.
      relativeLayoutNoProf.setVisibility(View.VISIBLE);
        textViewProfChoosen.setVisibility(View.GONE);
   

        for (int i = 0; i < filters2.length(); i++) {
            try {

                JSONObject jsonfilters = filters2.getJSONObject(i);
                JSONArray jsonfilterItems = jsonfilters.getJSONArray("listOptions");
                int filterItemId = jsonfilters.getInt("id");


				if (filterItemId ==2){
					ArrayList<FilterItem> filterItemList = new ArrayList<>();
					for (int j = 0; j < jsonfilterItems.length(); j++) {
						JSONObject jsonFilterItem = jsonfilterItems.getJSONObject(j);
						Integer id = jsonFilterItem.getInt("id");
						String desc = jsonFilterItem.getString("desc");
						Boolean selected = jsonFilterItem.getBoolean("selected");
						filterItemList.add(new FilterItem(id, desc, selected));

                        if (jsonFilterItem.getBoolean("selected")){
                          setSelectedProf(jsonFilterItem.getString("desc"));
                        }
					}
					com.belvidex.village.filters.Filter filter = null;
					if (filterItemId ==2) {
                        filter = new com.belvidex.village.filters.Filter(filterItemId, jsonfilters.getString("desc"), jsonfilters.getInt("type"), filterItemList, jsonfilters.getInt("order"));
                        this.funcs = filter;
						filterArrayList.add(filter);
					}

				}
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Sorted with the ordering of the filters package's own Filter class before being wrapped.
        Collections.sort(filterArrayList);

        FilterArrayList filterArrayList2 = new FilterArrayList(filterArrayList);
        // The listener captures the wrapper built during this call. An exception while opening the
        // filters screen is swallowed.
        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Fragment fragment = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayList2);
                    fragment.setArguments(args);
                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                }catch (Exception e) {
                }
            }
        });

        this.filterArrayList = filterArrayList;
    }

    /**
     * Counts pending reservations that overlap the interval, using the same open-interval test as
     * the slot builder. The member's own reservations are skipped unless countThisClient is true.
     * When a list is given, overlapping reservations with the given duration id are added to it.
     * If countThisClient is true, only the member's own are added, while the count still includes
     * everyone's.
     */
    public int countConcurrentEvent(Calendar initDate, Calendar endDate, Boolean countThisClient, List<Reservation> listOfReservations, Integer duration) {
        int countConcurrent = 0;

        for (Reservation reservation : pendingReservations) {
            if (Integer.parseInt(VirtualGymCheckPtAvailability.this.numSocio) == reservation.fk_numSocio && !countThisClient) {
                continue;
            }
            boolean concurrentWithPendingEvent = false;
            Calendar iniDate = reservation.start;
            Calendar finDate = reservation.end;

            if ((iniDate.before(initDate) && finDate.after(initDate)) || (iniDate.before(endDate) && finDate.after(endDate)) || (initDate.before(iniDate) && endDate.after(iniDate)) || (initDate.before(finDate) && endDate.after(finDate)) || iniDate.equals(initDate) && finDate.equals(endDate)) {
                concurrentWithPendingEvent = true;
            }
            if (concurrentWithPendingEvent) {
                countConcurrent++;

                if (listOfReservations != null) {
                    if (countThisClient && (reservation.fk_numSocio != Integer.parseInt(numSocio))) {
                        continue;
                    }
                    if (reservation.idDuration == duration || duration == null) {
                        listOfReservations.add(reservation);
                    }
                }
            }
        }
        return countConcurrent;
    }

    /**
     * Looks for one of the member's own state -2 events with the same duration id that overlaps
     * the pending reservation. If found, the event is widened to cover both. For example, an event
     * at 10:00 to 10:30 and a reservation at 10:15 to 10:45 merge into 10:00 to 10:45 with
     * duration 45, and nReservations goes up by one. Returns null when there is nothing to merge.
     */
    public WeekViewEvent checkIfExistsOwnConcurrentEvent(Reservation pendingReservation, ArrayList<WeekViewEvent> weekViewEvents) {
        Calendar initDate = Calendar.getInstance();
        initDate.setTime(pendingReservation.start.getTime());
        Calendar endDate = Calendar.getInstance();
        endDate.setTime(pendingReservation.end.getTime());
        int intervalRatio = 0;
        boolean durationFound = false;
        // intervalRatio becomes the index of the reservation's duration, or 0 when that duration
        // is missing. It offsets the displayed start in the same way diffIndex does.
        for (Filter filter : durations) {
            if (pendingReservation.idDuration == filter.idFiltro) {
                durationFound = true;
                break;
            }
            intervalRatio++;
        }
        if (!durationFound) {
            intervalRatio = 0;
        }

        for (WeekViewEvent weekViewEvent : weekViewEvents) {

            if (weekViewEvent.getReservation().fk_numSocio != Integer.parseInt(numSocio) || weekViewEvent.getReservation().state != -2 || weekViewEvent.getReservation().idDuration != pendingReservation.idDuration) {
                continue;
            }
            boolean concurrentWithPendingEvent = false;
            Calendar iniDate = Calendar.getInstance();
            iniDate.setTime(weekViewEvent.getReservation().start.getTime());
            Calendar finDate = Calendar.getInstance();
            finDate.setTime(weekViewEvent.getReservation().end.getTime());
            if ((iniDate.before(initDate) && finDate.after(initDate)) || (iniDate.before(endDate) && finDate.after(endDate)) || (initDate.before(iniDate) && endDate.after(iniDate)) || (initDate.before(finDate) && endDate.after(finDate)) || iniDate.equals(initDate) && finDate.equals(endDate)) {
                concurrentWithPendingEvent = true;
            }
            if (concurrentWithPendingEvent) {

                Calendar eventStart = Calendar.getInstance();
                if (initDate.before(iniDate)) {
                    eventStart.setTime(initDate.getTime());
                } else {
                    eventStart.setTime(iniDate.getTime());
                }
                Calendar eventStartWithRatio = Calendar.getInstance();
                if (initDate.before(iniDate)) {
                    eventStartWithRatio.setTime(initDate.getTime());
                } else {
                    eventStartWithRatio.setTime(iniDate.getTime());
                }
                eventStartWithRatio.add(Calendar.MILLISECOND, intervalRatio);

                Calendar eventEnd = Calendar.getInstance();
                if (endDate.after(finDate)) {
                    eventEnd.setTime(endDate.getTime());
                } else {
                    eventEnd.setTime(finDate.getTime());
                }

                // Whole minutes between the merged start and end, computed by integer division of
                // the millisecond difference.
                int duration = (int) ((eventEnd.getTime().getTime() - eventStart.getTime().getTime()) / (60 * 1000));
                weekViewEvent.setStartTime(eventStartWithRatio);
                weekViewEvent.setEndTime(eventEnd);
                weekViewEvent.getReservation().start = eventStart;
                weekViewEvent.getReservation().end = eventEnd;
                weekViewEvent.getReservation().duration = duration;
                weekViewEvent.getReservation().nReservations = weekViewEvent.getReservation().nReservations + 1;
                return weekViewEvent;
            }
        }
        return null;
    }

    /**
     * Returns the index in durations of the reservation's duration when that index lies inside the
     * visible window, or null otherwise. It first pulls maxDurationIndex down to the last index
     * and keeps the change: with two durations it becomes 1, and with none it becomes -1, so
     * nothing matches.
     */
    public Integer getDurationIDOfReservation(Reservation reservation) {

        if (maxDurationIndex > durations.size() - 1) {
            maxDurationIndex = durations.size() - 1;
        }
        for (int position = minDurationIndex; position <= maxDurationIndex; position++) {
            Filter filter = durations.get(position);
            if (reservation.idDuration == filter.idFiltro) {
                return position;
            }
        }
        return null;
    }


    /**
     * Rebuilds the displayed list for one day key. From events it keeps items whose duration is
     * inside the window and that are all-day or in states 0, -1 or -3. It then adds the member's
     * accepted and pending reservations, merging overlapping pending ones. The key must already
     * exist in events, because events.get(week) is iterated directly.
     */
    private void filterEvents(String week) {
        eventsFiltered.put(week, new ArrayList<WeekViewEvent>());
        for (WeekViewEvent event : events.get(week)) {
            Integer positionDuration = getDurationIDOfReservation(event.getReservation());
            if (positionDuration != null) {
                if (event.isAllDay()) {
                    eventsFiltered.get(week).add(event);
                } else {
                    boolean available = event.getReservation().state == 0 || event.getReservation().state == -1 || event.getReservation().state == -3;
                    if (available) {
                        eventsFiltered.get(week).add(event);
                    }
                }
            }
        }

        // The merge step below may change events in this copy. They are the same objects held in
        // events, so those changes persist between refilters.
        ArrayList<WeekViewEvent> ownEvents = new ArrayList<>(eventsFiltered.get(week));

        if (!reservationsPerWeek.containsKey(week)) {
            reservationsPerWeek.put(week, new ArrayList<Reservation>());
        }
        Collections.sort(reservationsPerWeek.get(week), Reservation.orderByStart);
        for (Reservation reservation : reservationsPerWeek.get(week)) {
            Integer positionDuration = getDurationIDOfReservation(reservation);
            if (positionDuration != null) {
                WeekViewEvent weekViewEvent = null;
                // The member's accepted reservations (states 1 and -4) are drawn in the available
                // colour, named by minutes and shifted by their duration's position in
                // milliseconds.
                if ((reservation.fk_numSocio == Integer.parseInt(numSocio)) && (reservation.state == 1 || reservation.state == -4)) {
                    Calendar initDate = Calendar.getInstance();
                    initDate.setTime(reservation.start.getTime());
                    initDate.add(Calendar.MILLISECOND, positionDuration);
                    Calendar endDate = Calendar.getInstance();
                    endDate.setTime(reservation.end.getTime());
                    weekViewEvent = new WeekViewEvent(lastID++, reservation.duration + "'", initDate, endDate);
                    weekViewEvent.setColor(ContextCompat.getColor(mainActivity, R.color.available_event));
                }

                // A pending reservation of the member's either merges into an overlapping state -2
                // event already in the list or becomes a new one. The new event carries a fresh
                // Reservation in state -2 and is drawn in the own-pending colour. After a merge,
                // the event is renamed with the total count of overlapping pending requests.
                if (reservation.fk_numSocio == Integer.parseInt(numSocio) && reservation.state == 2) {
                    WeekViewEvent weekViewEventConcurent = checkIfExistsOwnConcurrentEvent(reservation, ownEvents);
                    if (weekViewEventConcurent == null) {
                        Calendar initDate = Calendar.getInstance();
                        initDate.setTime(reservation.start.getTime());
                        initDate.add(Calendar.MILLISECOND, positionDuration);
                        weekViewEvent = new WeekViewEvent(lastID++, reservation.duration + "'", initDate, reservation.end);
                        Reservation reservation1 = new Reservation(reservation.start, reservation.end, reservation.duration, -2, reservation.idDuration);
                        reservation1.fk_numSocio = reservation.fk_numSocio;
                        weekViewEvent.setReservation(reservation1);
                        weekViewEvent.setColor(ContextCompat.getColor(mainActivity, R.color.own_pending_event));
                    } else {
                        String frequencyTitle = String.valueOf(countConcurrentEvent(weekViewEventConcurent.getReservation().start, weekViewEventConcurent.getReservation().end, true, null, null));
                        weekViewEventConcurent.getReservation().setFrequency(frequencyTitle);
                        weekViewEventConcurent.setName(frequencyTitle);
                    }
                }

                if (weekViewEvent != null) {
                    if (reservation.fk_numSocio == Integer.parseInt(numSocio) && (reservation.state == 1 || reservation.state == -4)) {
                        weekViewEvent.setReservation(reservation);
                    }
                    // The count here includes the member's own pending requests. Accepted
                    // reservations store it as their frequency but keep their minutes as the name.
                    String frequencyTitle = String.valueOf(countConcurrentEvent(weekViewEvent.getReservation().start, weekViewEvent.getReservation().end, true, null, null));
                    weekViewEvent.getReservation().setFrequency(frequencyTitle);
                    if (reservation.state != 1 && reservation.state != -4) {
                        weekViewEvent.setName(frequencyTitle);
                    }
                    ownEvents.add(weekViewEvent);
                }
            }
        }

        eventsFiltered.put(week, ownEvents);

        // Stops at 0, so after the second call following a reset, every call refreshes the
        // calendar, shows any queued message and hides progress.
        if (n != 0)
            n--;
        if (n == 0) {

            setDurationIcons();
            mWeekView.notifyDatasetChanged();
            if (messageDialogNotificacao != null) {
                showAlertDialogMessage("", messageDialogNotificacao, false);
                messageDialogNotificacao = null;
            }

            customProgres.hideProgress();
        }
    }

    /**
     * Creates a transparent state -1 event over the gap, rounded down to whole minutes. A gap
     * under one minute is skipped unless firstBlank is set. The start Calendar passed in is
     * shifted in place: by diff milliseconds, or by twice diff when firstBlank is set. For
     * example, diff 2 with firstBlank moves it by 4 ms. With a conflict id, an overlapping blank
     * already stored under that id causes null, and the new blank is stored under it.
     */
    public WeekViewEvent createBlank(Calendar initTemp, Calendar endTemp, boolean firstBlank, int diff, Integer conflictID, Integer idDuration) {
        int duration = (int) ((endTemp.getTime().getTime() - initTemp.getTime().getTime()) / (60 * 1000));
        if (duration < 1 && !firstBlank) {
            return null;
        }

        if (firstBlank) {
            initTemp.add(Calendar.MILLISECOND, diff);
        }
        initTemp.add(Calendar.MILLISECOND, diff);
        if (conflictID != null) {
            if (checkForConcorrentBlankEvents(initTemp, endTemp, conflictID))
                return null;
        } else {
            if (checkForConcorrentBlankEvents(initTemp, endTemp, 0))
                return null;
        }

        WeekViewEvent weekViewEvent = null;
        weekViewEvent = new WeekViewEvent(lastID++, "", initTemp, endTemp);
        weekViewEvent.setColor(ContextCompat.getColor(mainActivity, R.color.transparent_event));
        weekViewEvent.setReservation(new Reservation(initTemp, endTemp, 0, -1, idDuration));
        if (conflictID != null) {
            if (!blankEvents.containsKey(conflictID)) {
                blankEvents.put(conflictID, new ArrayList<WeekViewEvent>());
            }
            blankEvents.get(conflictID).add(weekViewEvent);
        }
        return weekViewEvent;
    }

    /**
     * Returns true only when idTarefas is not 0 and a blank stored under it overlaps the interval.
     * A call with 0 always returns false, so blanks without a conflict id are never rejected here.
     */
    public boolean checkForConcorrentBlankEvents(Calendar start, Calendar end, int idTarefas) {
        if (idTarefas != 0) {
            if (!blankEvents.containsKey(idTarefas)) {
                return false;
            }
            for (WeekViewEvent weekViewEvent : blankEvents.get(idTarefas)) {
                boolean eventTaken = false;
                if ((start.before(weekViewEvent.getStartTime()) && end.after(weekViewEvent.getStartTime())) || (start.before(weekViewEvent.getEndTime()) && end.after(weekViewEvent.getEndTime())) || (weekViewEvent.getStartTime().before(start) && weekViewEvent.getEndTime().after(start)) || (weekViewEvent.getStartTime().before(end) && weekViewEvent.getEndTime().after(end)) || start.equals(weekViewEvent.getStartTime()) && end.equals(weekViewEvent.getEndTime())) {
                    eventTaken = true;
                }
                if (eventTaken) {
                    return true;
                }
            }
        }
        return false;
    }


    public void configHorizontalTaskFilters() {

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, LinearLayoutManager.HORIZONTAL, false);
        // The adapter makes the first task active as soon as it is built, and availability
        // requests read that task.
        customAdapterFilterForTasks = new CustomHorizontalFilterAdapter(linearLayoutManager, allTasks, 1);
        listViewFilterTasks.setAdapter(customAdapterFilterForTasks);
        listViewFilterTasks.setLayoutManager(linearLayoutManager);
    }


    /**
     * State 1 shows the confirmation text. State -4 shows the original start and end as HH:mm when
     * startOriginal was stored, otherwise a fixed message. Any other state shows nothing.
     */
    public void showConfirmedMessage(Reservation reservation) {
        String msg = null;
        if (reservation.state == 1) {
            msg = mainActivity.getSafeString(R.string.check_pt_avail_4);
            showAlertDialogMessage(mainActivity.getSafeString(R.string.check_pt_avail_3), msg, true);
        } else if (reservation.state == -4) {
            if (reservation.startOriginal != null) {
                msg = String.format(mainActivity.getSafeString(R.string.check_pt_avail_5), simpleDateFormatHour.format(reservation.startOriginal.getTime()), simpleDateFormatHour.format(reservation.endOriginal.getTime()));
            } else {
                msg = mainActivity.getSafeString(R.string.check_pt_avail_6);
            }
            showAlertDialogMessage(mainActivity.getSafeString(R.string.check_pt_avail_7), msg, true);
        }
    }

    private void showAlertDialogMessage(String title, String msg, boolean confirmedMsg) {
        // One dialog with a single button; the button's label comes from a string resource, and it
        // has no click action.
        new LayoutUtilities.CustomDialog(mainActivity, title, msg).setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null).showDialog();
    }


    /**
     * Collects the member's own pending reservations of this duration that overlap the tapped
     * interval, then opens the suggestion screen for the interval using the first one's duration
     * and id. When nothing matches, get(0) throws, the catch ends the method, and nothing opens.
     */
    private void chooseReservationToOpen(Calendar initTemp, Calendar endTemp, int idDuration) {
        try {
            List<Reservation> reservations = new ArrayList<>();
            List<String> listItems = new ArrayList<>();
            listItems.add(mainActivity.getSafeString(R.string.check_pt_avail_8));
            countConcurrentEvent(initTemp, endTemp, true, reservations, idDuration);
            for (Reservation reservation : reservations) {
                listItems.add(String.format(mainActivity.getSafeString(R.string.check_pt_avail_11), simpleDateFormatHour.format(reservation.start.getTime()), simpleDateFormatHour.format(reservation.end.getTime())));
            }
            Reservation reservation = new Reservation(initTemp, endTemp, reservations.get(0).duration, 0, reservations.get(0).idDuration);
            startDetailsActivity(reservation, reservations.get(0).idReservation);
        } catch (Exception e) {

        }
    }

    private void startDetailsActivity(Reservation reservation) {
        startDetailsActivity(reservation, null);
    }

    /**
     * Passes the slot start, employee, duration, gym, active task and frequency to the suggestion
     * screen. Despite its name, the second argument is a reservation id; when present it goes
     * under "idReservation" together with fk_idStatusSugestaoTarefa set to 2.
     */
    private void startDetailsActivity(Reservation reservation, Integer idStatus) {
        Fragment fragment = new VirtualGymListOfSugestionsActivity();
        Bundle args = new Bundle();
        Date tempData = reservation.start.getTime();
        String supaEventStart = simpleDateFormatDataBase.format(tempData);
        args.putString("dataInicio", supaEventStart);
        args.putString("fk_numFuncionario", numFuncionario);
        args.putInt("idDuration", reservation.idDuration);
        args.putInt("duracao", reservation.duration);
        args.putInt("fk_idGinasio", fk_idGinasio);
        args.putInt("fk_idTipoTarefa", customAdapterFilterForTasks.activeFilter.idFiltro);
        args.putString("tiposHorario", customAdapterFilterForTasks.activeFilter.extraCond);
        args.putString("freq", reservation.getFrequency());
        if (idStatus != null) {
            args.putInt("idReservation", idStatus);
            args.putInt("fk_idStatusSugestaoTarefa", 2);
        }
        fragment.setArguments(args);
        mainActivity.changeFragment(mainActivity.getSafeString(R.string.sugest), false, fragment);
    }

    /**
     * Empties every cache and reservation list, and resets the countdown, the icon flag and the
     * filter request flag, so the next loads start from scratch. configurationComplete, allTasks,
     * numFuncionario, fk_idGinasio and lastID are left unchanged.
     */
    public void clearDataSets() {

        previousButtonDurations.setVisibility(View.INVISIBLE);
        nextButtonDurations.setVisibility(View.INVISIBLE);

        events.clear();
        eventsFiltered.clear();
        blankEvents.clear();
        reservationsPerWeek.clear();
        acceptedReservations.clear();
        pendingReservations.clear();
        pendingReservationsOfClient.clear();
        rejectedReservations.clear();
        canceledReservations.clear();
        disp.clear();
        durations.clear();
        allDayEvents.clear();
        employees.clear();
        getFilters = true;
        n = 2;
        firstTime = true;
        durationsComplete = false;
    }

    /**
     * Clears all data and asks the calendar to reload; the month argument is not read.
     */
    public void sendData(String month) {
        clearDataSets();
        mWeekView.notifyDatasetChanged();
    }

    class ViewHolderFilters extends RecyclerView.ViewHolder {

        public TextView textViewDesc;

        View vi;

        public ViewHolderFilters(View itemView) {
            super(itemView);
            vi = itemView;
            textViewDesc = (TextView) vi.findViewById(R.id.textViewDesc);
        }
    }

    /**
     * Horizontal list of task filters. action 1 treats a tap as a task change; action 2 treats it
     * as an employee change and also updates numFuncionario.
     */
    class CustomHorizontalFilterAdapter extends RecyclerView.Adapter<ViewHolderFilters> {

        LinearLayoutManager linearLayoutManager;
        List<Filter> filterItems;
        public int activeID, action;
        public Filter activeFilter;

        public CustomHorizontalFilterAdapter(LinearLayoutManager linearLayoutManager, List<Filter> filterItems, int action) {
            this.linearLayoutManager = linearLayoutManager;
            this.filterItems = filterItems;
            this.action = action;
            // The list must be non-empty, because the first item becomes active immediately.
            activeFilter = filterItems.get(0);
            activeID = activeFilter.idFiltro;
        }

        @Override
        public ViewHolderFilters onCreateViewHolder(ViewGroup viewGroup, int type) {
            View view = LayoutInflater.from(mainActivity).inflate(R.layout.multimedia_horizontal_filter_item, viewGroup, false);
            ViewHolderFilters viewHolderDisciplines = new ViewHolderFilters(view);
            return viewHolderDisciplines;
        }

        @Override
        public void onBindViewHolder(ViewHolderFilters holder, final int position) {


            final Filter item = filterItems.get(position);
            holder.textViewDesc.setText(item.descString);

            Typeface typeFaceBold = ResourcesCompat.getFont(mainActivity, R.font.inter_bold);
            Typeface typeFaceNormal = ResourcesCompat.getFont(mainActivity, R.font.inter_regular);

            // Only the active item sets taskDesc, so the label follows whichever item was bound as
            // active most recently.
            if (item.idFiltro == activeID) {
                holder.textViewDesc.setBackgroundResource(R.drawable.active_category_background);
                holder.textViewDesc.setTypeface(typeFaceBold);
                holder.textViewDesc.setTextColor(Color.BLACK);
                taskDesc = item.descString;
            } else {
                holder.textViewDesc.setBackgroundResource(R.drawable.de_active_category_background);
                holder.textViewDesc.setTypeface(typeFaceNormal);
                holder.textViewDesc.setTextColor(Color.rgb(180, 180, 180));
            }

            // action 1 uses 14 dip text; any other action uses 40 raw pixels.
            if (action == 1) {
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            } else {
                holder.textViewDesc.setTextSize(TypedValue.COMPLEX_UNIT_PX, 40);
            }

            holder.vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the item that is already active does nothing. Any other tap resets
                    // the duration window to 0 to 2, clears all data and reloads, so the new task
                    // or employee is fetched from scratch.
                    if (activeID != item.idFiltro) {
                        activeID = item.idFiltro;
                        activeFilter = item;
                        if (action == 1) {
                            minDurationIndex = 0;
                            maxDurationIndex = 2;
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        } else if (action == 2) {
                            numFuncionario = String.valueOf(item.idFiltro);
                            minDurationIndex = 0;
                            maxDurationIndex = 2;
                            clearDataSets();
                            mWeekView.notifyDatasetChanged();
                        }
                        notifyDataSetChanged();

                        // When the tapped item sits at the first or last visible position, the
                        // list scrolls so the item stays in view.
                        if (linearLayoutManager.findFirstVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPosition(position);
                        } else if (linearLayoutManager.findLastVisibleItemPosition() == position) {
                            linearLayoutManager.scrollToPositionWithOffset(position, 1);
                        }
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return filterItems.size();
        }
    }

    /**
     * Set by mWeekViewLoader whenever the calendar computes a period index; the day arrows step
     * from it.
     */
    Calendar currentDay;

    @Override
    public void filter() {

        MainBottomMenuFragment.mainBottomMenuFragment.changeLinearLayoutMainBackground(false);
        boolean isFilterActive = false;
        for (FilterItem option: this.gym.filterItems) {
            if (option.selected != option.selectedOriginal){
                isFilterActive = true;
            }
            if (option.selected){
                fk_idGinasio = option.id;
            }
        }

        try {
            for (FilterItem option: this.funcs.filterItems) {
                if (option.selected != option.selectedOriginal){
                    isFilterActive = true;
                }
                if (option.selected){
                    numFuncionario = String.valueOf(option.id);
                }

            }
        }catch (Exception E){}
        Log.d("RESTCLIENT", "filter: "+isFilterActive);
        imageViewFilterAtive.setVisibility(isFilterActive?View.VISIBLE :View.GONE);
        Locale.setDefault(new Locale(RestClient.lang.split("_")[0], RestClient.lang.split("_")[1]));
        minDurationIndex = 0;
        maxDurationIndex = 2;
        clearDataSets();
        mWeekView.notifyDatasetChanged();
    }
}
