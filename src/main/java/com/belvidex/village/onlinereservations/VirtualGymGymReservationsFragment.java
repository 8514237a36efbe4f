/*
 * Shows one day at a time of bookable gym time blocks for one reservation type, lets the member
 * open a block to book it or open one of their own bookings to change or remove it, and shows live
 * gym occupancy when the server sends it. Creating the view first loads the calendar configuration
 * and the gym filter. After that, a WeekViewLoader asks for each day, and a day that is not cached
 * yet triggers getData. getData turns the server's blocks and the member's reservations into
 * events, caches them in events and eventsFiltered under a year-and-day-of-year key, and refreshes
 * the view through checkIfComplete. Each request whose JSON status falls outside 200–299 records
 * which call to repeat in requestToReload, then waits for onTokenChange to replay it once a new
 * access token exists. The caches, chosen gym and scroll position live in fields, so a view
 * rebuilt after visiting another screen can reuse them instead of asking the server again.
 */
package com.belvidex.village.onlinereservations;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.alamkanak.weekview.CustomWeekViewGymReservations;
import com.alamkanak.weekview.DateTimeInterpreter;
import com.alamkanak.weekview.Reservation;
import com.alamkanak.weekview.WeekViewEvent;
import com.alamkanak.weekview.WeekViewLoader;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.belvidex.village.R;
import com.belvidex.village.filters.Filter;
import com.belvidex.village.filters.FilterArrayList;
import com.belvidex.village.filters.FilterItem;
import com.belvidex.village.filters.VirtualGymFiltersFragment;
import com.belvidex.village.library.Constants;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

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
 * Implements TokenObserver so that a request the server rejected can be replayed after a new
 * access token is generated; the fragment registers itself inside each response handler that
 * detects such a rejection.
 */
public class VirtualGymGymReservationsFragment extends Fragment implements TokenObserver {

    private final static int TYPE_DAY_VIEW = 1;
    private final static int TYPE_THREE_DAY_VIEW = 2;
    private final static int TYPE_WEEK_VIEW = 3;

    /**
     * The values 0, 1 and 2 serve as loop starts, as the target of the countdown in
     * checkIfComplete, as the first two request codes for onTokenChange, and as the modoReserva
     * values sent by deleteReservation.
     */
    private static final int ZERO_X = 0;
    private static final int ONE_X = 1;
    private static final int TWO_X = 2;

    /**
     * Occupancy fraction from the configuration at which a block stops counting as available.
     * getData compares each block's occupied share against it, and the live-occupancy dialog
     * receives it too.
     */
    float calPercentage;

    /**
     * Filled from each getRoomBlocks response. maxLotation is the fallback capacity for a block
     * without its own total and the capacity given to own reservations. inicioReserva and
     * fimReserva are minute offsets from a reservation's start that getMessage shows as the
     * confirmation window, and periodDuration is passed to every block's Reservation.
     */
    int maxLotation=0;
    int inicioReserva=0;
    int fimReserva=0;
    int periodDuration=0;
    /**
     * Number of days, counted from today, for which onLoad fetches blocks; the default of 7 is
     * overwritten by setCalendarConfigurations.
     */
    int nDaysVisibleToClient = 7;

    private int mWeekViewType = TYPE_DAY_VIEW;
    /**
     * Day last given to the loader when it computed a period index. The previous and next buttons
     * step from it, and onLoad only shows a day's server message when that day is this one.
     */
    Calendar currentDay;
    /**
     * First visible hour, saved on every touch, so a rebuilt view scrolls back to where the member
     * left it instead of to the current hour.
     */
    public Double currentScroledHour;

    /**
     * Live occupancy values filled by setUpLiveLotations and handed unchanged to the
     * live-occupancy dialog together with calPercentage.
     */
    Integer lotacaoTempoReal = null;//Can only have value if online LiveLotations
    Integer lotacaoMaximaTempoReal = null;//Can only have value if online LiveLotations
    Date lastUpdateDateDate = null;
    int asPercentage = 0;
    int hideTotal = 0;

    private int idTiposReserva = 0;
    private String descricaoTiposReserva = "";

    /**
     * Reservation duration options, kept as three parallel lists where one index gives the option
     * id, its minutes and its label. They are filled from the first successful getData for a gym
     * and passed to the booking screen.
     */
    private ArrayList<Integer> idOpcoesReservaList;
    private ArrayList<Integer> durationsList;
    private ArrayList<String> opcoesDuracaoList;

    /**
     * Day caches keyed by the year followed by the day of year without padding, for example
     * "202445" for day 45 of 2024. onLoad returns the eventsFiltered entry, and removing a key
     * makes the next load of that day fetch it again.
     */
    private HashMap<String,List<WeekViewEvent>> events;
    private HashMap<String,List<WeekViewEvent>> eventsFiltered;
    /**
     * Server title and message per day. onLoad shows the message once, when that day is the
     * displayed one, and then removes it from eventsMessage.
     */
    private HashMap<String,String> eventsMessage;
    private HashMap<String,String> eventstitle;
    /**
     * The member's reservations from every loaded day, used to cut blocks around them. Each
     * getData appends to it, and it is only emptied by a gym change, a deletion, update and
     * updateAux.
     */
    private ArrayList<Reservation> ownReservations;

    private CustomWeekViewGymReservations mWeekView;

    private RelativeLayout mainContent;
    private LinearLayout linearLayoutEmpty;
    private ImageView imageViewIcon;
    private TextView textViewDescricao;
    private ImageView previousButton;
    private ImageView nextButton;
    private TextView textViewCurrentDay;

    /**
     * Shared progress dialog that each request shows before going to the network.
     */
    private LayoutUtilities.CustomProgressDialog customProgres;
    private SharedPreferences prefs;
    /**
     * Formatters for request dates, displayed dates, server timestamps and clock times.
     * importAssets creates them without an explicit locale.
     */
    SimpleDateFormat simpleDateFormatDate;
    SimpleDateFormat simpleDateFormatDateDisplay;
    SimpleDateFormat simpleDateFormatDataBase;
    SimpleDateFormat simpleDateFormatHour;

    /**
     * The configuration response, kept so setCalendarConfigurations can reapply labels and
     * thresholds when the view is rebuilt without a new request.
     */
    JSONObject jsonResponse;

    Button buttomGymName;
    MainActivity mainActivity;

    /**
     * Block or own reservation last opened by onEventClick; update uses its start day to drop that
     * day's cache.
     */
    Reservation choosenReservation;

    private TextView textView0;
    private TextView textView1;
    private TextView textView2;
    private TextView textView3;
    /**
     * Legend labels for own reservations and for low, medium and high occupancy, read from the
     * configuration and shown in the four legend text views.
     */
    String gym_reservation_state_0;
    String gym_reservation_state_1;
    String gym_reservation_state_2;
    String gym_reservation_state_3;

    private Subject mAccessTokenUtilities;
    String numSocio;

    /**
     * Spacer whose height configWeekView sets to the week view's header text height.
     */
    private View viewCorrectLayout;
    /**
     * Last error text, which showErrorLayout(null) reuses when the view is rebuilt.
     */
    String savedMessage;

    /**
     * Display options taken from the fragment arguments and copied onto the week view in
     * configWeekView.
     */
    private int percentagem = 0;
    private int esconderLotacaoCinza = 0;
    private ImageView imageViewCheckLiveLotation;

    /**
     * Defaults that hold until the first getRoomBlocks response replaces them. To build the
     * bookable window, limiteMinutosPreReservas is subtracted from the current time and
     * limiteHorasPreReservas is added to it.
     */
    int limiteMinutosPreReservas = -60;
    int limiteHorasPreReservas = 72;

    /**
     * Bookable window. A block starting at or before preReservationStart, or at or after
     * preReservationEnd, is drawn grey with state -1, and onEventClick ignores it.
     */
    Calendar preReservationStart;
    Calendar preReservationEnd;

    private ImageView imageViewFilter;
    /**
     * Filters from the configuration response. gym is the filter with id 1, and its selected
     * option decides idGinasio, which the day-block and live-occupancy requests send.
     */
    private ArrayList<Filter> filterArrayList;
    Filter gym;
    int idGinasio = 0;

    /**
     * Stays false until the configuration is applied; until then onLoad returns empty days without
     * requesting them.
     */
    boolean configsDone = false;

    /**
     * Connects the week view to the day caches: it turns a date into a numeric period index and
     * returns the events for an index in that form.
     */
    WeekViewLoader mWeekViewLoader = new WeekViewLoader() {
        @Override
        public double toWeekViewPeriodIndex(java.util.Calendar instance) {

            // Builds a Locale from the stored language preference: "pt_PT" splits into language pt
            // and country PT, and a value without an underscore becomes a locale with a language
            // only.
            String language = prefs.getString("choosenLang","pt_PT");
            String[] splited = language.split("_");
            Locale locale;
            if (splited.length == 2) {
                locale = new Locale(splited[0], splited[1]);
            } else {
                locale = new Locale(splited[0]);
            }

            // Header label made of the weekday abbreviation cut to three letters, then ".," and
            // the day and month. For example, an English Monday on 5 March gives "Mon., 05/03".
            SimpleDateFormat sdf = new SimpleDateFormat("EEE", locale);
            String currentDateandTime = sdf.format(instance.getTime());
            if(currentDateandTime.length()>3){
                currentDateandTime = currentDateandTime.substring(0,3);
            }
            currentDateandTime += ".,";
            SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM", locale);
            String currentDateandTime2 = sdf2.format(instance.getTime());
            textViewCurrentDay.setText(currentDateandTime+" "+currentDateandTime2);
            // Other code relies on this side effect: the day-step buttons and the message check in
            // onLoad read currentDay.
            currentDay = instance;
            // Period index is the year, "000" and the day of the year
            int day = instance.get(Calendar.DAY_OF_YEAR);
            // For example, day 45 of 2024 gives the text "202400045", which parses to the int
            // 202400045.
            String datePeriod = ""+instance.get(Calendar.YEAR)+"000"+day;

            return Integer.parseInt(datePeriod);
        }
        @Override
        public List<? extends WeekViewEvent> onLoad(int day) {
            // Decodes an index in the form built above. The first four digits are the year, and
            // removing the year text leaves the padded day, so 202400045 gives year 2024 and
            // "00045", which parses as day 45.
            String dayString = String.valueOf(day);
            int year = Integer.parseInt(dayString.substring(0, 4));
            String dayrest = dayString.replace(""+year,"");
            int dayIndex = Integer.parseInt(dayrest);

            // This sets the default locale of the whole process on every load, so any formatter
            // created afterwards without an explicit locale, such as the one in interpretDate,
            // uses pt-PT.
            Locale.setDefault(new Locale("pt", "PT"));

            List<WeekViewEvent> events;
            // Before the configuration is applied every day is empty; getCalendarConfigurations
            // refreshes the view once configsDone is set.
            if (configsDone) {
                if (eventsFiltered.containsKey(""+year+dayIndex)) {
                    events = eventsFiltered.get(""+year+dayIndex);

                    // A day's server message pops up only while that day is the displayed one, and
                    // removing it afterwards makes it show once.
                    int dayToCompare = currentDay.get(Calendar.DAY_OF_YEAR);
                    int yearToCompare = currentDay.get(Calendar.YEAR);

                    if (eventsMessage.containsKey(""+year+dayIndex)
                            && year==yearToCompare && dayIndex==dayToCompare) {
                        String title = "";
                        if(eventstitle.containsKey(""+year+dayIndex))
                            title = eventstitle.get(""+year+dayIndex);
                        showAlertDialogMessage(title, eventsMessage.get(""+year+dayIndex));
                        eventsMessage.remove(""+year+dayIndex);
                    }
                } else {
                    // For an uncached day an empty list is returned at once. For a day inside the
                    // visible window, getData fetches it in the background and later calls
                    // notifyDatasetChanged through checkIfComplete.
                    events = new ArrayList<WeekViewEvent>();
                    Calendar today = Calendar.getInstance();
                    Calendar maxCalendarData = Calendar.getInstance();
                    // The day is compared against the current moment and against the same moment
                    // nDaysVisibleToClient minus one days ahead; a day outside that range stays
                    // empty and no request is made.
                    maxCalendarData.add(Calendar.DAY_OF_MONTH,nDaysVisibleToClient-1);
                    Calendar calendarToChek = Calendar.getInstance();
                    calendarToChek.set(Calendar.YEAR,year);
                    calendarToChek.set(Calendar.DAY_OF_YEAR,dayIndex);
                    if (calendarToChek.before(today)||calendarToChek.after(maxCalendarData)) {
                        events = new ArrayList<WeekViewEvent>();
                    } else {
                        getData(year, dayIndex);
                    }

                }
            } else {
                events = new ArrayList<WeekViewEvent>();
            }

            return events;
        }
    };

    /**
     * Handles taps on events. A tap on a free block or on an own reservation opens the booking
     * screen with the duration options and the start of the slot, and a tap on the image of an own
     * reservation offers to remove it.
     */
    CustomWeekViewGymReservations.EventClickListener mEventClickListener = new CustomWeekViewGymReservations.EventClickListener() {
        @Override
        public void onEventClick(WeekViewEvent event, RectF eventRect) {
            Reservation r = event.getReservation();
            String message = getMessage(r);
            String title = String.format(mainActivity.getSafeString(R.string.reservation_fragment_5), descricaoTiposReserva);

            String buttonLabel = mainActivity.getSafeString(R.string.reservation_fragment_6);
            String buttonNeutral = mainActivity.getSafeString(R.string.reservation_fragment_7);

            // Grey blocks outside the bookable window (-1) and full blocks (3) do nothing when
            // tapped.
            if(r.state==-1||r.state==3){
                return;
            }

            // getData builds own reservations with 0 where blocks carry their occupancy state, so
            // own reservations take the else branch. That branch also passes the reservation's
            // duration, id and definitive flag to the booking screen.
            if(r.state!=0){
                //There is no reservation
                choosenReservation = r;//Guardar set a escolhida

                // The booking screen receives the slot start as a "yyyy-MM-dd HH:mm:ss" string,
                // built with the server-timestamp formatter.
                String dateSelectedForReservation = simpleDateFormatDataBase.format(r.start.getTime());

                Fragment fragment = new VirtualGymReserveGymReservation();
                Bundle args = new Bundle();
                args.putIntegerArrayList("idOpcoesReservaList", idOpcoesReservaList);
                args.putIntegerArrayList("durationsList", durationsList);
                args.putStringArrayList("opcoesDuracaoList", opcoesDuracaoList);
                args.putString("data_reserva",dateSelectedForReservation);
                args.putInt("fk_idGinasio",idGinasio);
                args.putInt("fk_idTiposReserva",idTiposReserva);
                args.putInt("fk_idTiposReserva",idTiposReserva);
                args.putString("descricaoTiposReserva",descricaoTiposReserva);


                fragment.setArguments(args);
                // This fragment is replaced but keeps its fields, so on return onCreateView reuses
                // the caches and update can drop the day of choosenReservation.
                mainActivity.changeFragment(MenuTitles.title_Mapa_de_Aulas, false, fragment);
            }else {
                //Select if delete or check reservation
                choosenReservation = r;//Guardar set a escolhida

                String dateSelectedForReservation = simpleDateFormatDataBase.format(r.start.getTime());

                Fragment fragment = new VirtualGymReserveGymReservation();
                Bundle args = new Bundle();
                args.putIntegerArrayList("idOpcoesReservaList", idOpcoesReservaList);
                args.putIntegerArrayList("durationsList", durationsList);
                args.putStringArrayList("opcoesDuracaoList", opcoesDuracaoList);
                args.putString("data_reserva",dateSelectedForReservation);
                args.putInt("fk_idGinasio",idGinasio);
                args.putInt("fk_idTiposReserva",idTiposReserva);
                args.putInt("duration",r.duration);
                args.putInt("id",r.id);
                args.putBoolean("definitive",r.definitive);
                args.putString("descricaoTiposReserva",descricaoTiposReserva);

                fragment.setArguments(args);
                mainActivity.changeFragment(MenuTitles.title_Mapa_de_Aulas, false, fragment);
            }
        }

        @Override
        public void onImageEventClick(WeekViewEvent event, RectF eventRect) {

            // A tap on the image of a free block behaves like a tap on the block itself. Only own
            // reservations (state 0) get the dialog, whose remove button calls deleteReservation
            // and whose cancel button just closes it.
            final Reservation r = event.getReservation();

            String message = getMessage(r);

            String title = mainActivity.getSafeString(R.string.reservation_fragment_5);
            title = String.format(title, descricaoTiposReserva);

            String buttonLabel = mainActivity.getSafeString(R.string.reservation_fragment_6);
            String removeLabe = mainActivity.getSafeString(R.string.remove_label);

            if(r.state!=0){
                onEventClick(event,eventRect);
            }else {

                final LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);

                ArrayList<String> labels = new ArrayList<>();
                ArrayList<Integer> layouts = new ArrayList<>();
                ArrayList<View.OnClickListener> listeners = new ArrayList<>();
                labels.add(removeLabe);
                layouts.add(R.drawable.solid_button_background_black);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteReservation(r);
                        dialog.hideDialog();
                    }
                });

                labels.add(mainActivity.getSafeString(R.string.cancel));
                layouts.add(R.drawable.solid_button_background_red);
                listeners.add(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.hideDialog();
                    }
                });

                // The label, background and listener lists are parallel: index 0 is the remove
                // button and index 1 the cancel button.
                dialog._construct(mainActivity, title,
                        message, null, null, null, null, 0,
                        labels, layouts, listeners);

                dialog.showDialog();
            }
        }
    };
    /**
     * idInt is a running event id that grows across every day loaded. n is the countdown used by
     * checkIfComplete. choosenIndex picks which duration option getMessage adds to a block's
     * start, and it starts at 0.
     */
    Integer idInt = 0;
    int n = TWO_X;
    int choosenIndex = 0;

    /**
     * Swaps the calendar for the empty-state layout. A null message reuses the last saved one, so
     * a rebuilt view shows the same error again.
     */
    private void showErrorLayout(String message) {
        mainContent.setVisibility(View.GONE);
        linearLayoutEmpty.setVisibility(View.VISIBLE);
        imageViewIcon.setImageResource(R.drawable.no_regist);

        if (message != null) {
            textViewDescricao.setText(message);
            savedMessage = message;
        } else {
            if (savedMessage != null) {
                textViewDescricao.setText(savedMessage);
            }
        }
    }

    /**
     * Binds the views and creates the preferences and the date formatters. It must run before
     * configWeekView and before any request, because both use these fields.
     */
    private void importAssets(View rootView) {
        customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

        previousButton = (ImageView) rootView.findViewById(R.id.previousButton);
        nextButton = (ImageView) rootView.findViewById(R.id.nextButton);
        imageViewCheckLiveLotation = (ImageView) rootView.findViewById(R.id.imageViewCheckLiveLotation);

        mWeekView = (CustomWeekViewGymReservations) rootView.findViewById(R.id.weekView);

        textView0 = (TextView) rootView.findViewById(R.id.textView0);
        textView1 = (TextView) rootView.findViewById(R.id.textView1);
        textView2 = (TextView) rootView.findViewById(R.id.textView2);
        textView3 = (TextView) rootView.findViewById(R.id.textView3);

        viewCorrectLayout = rootView.findViewById(R.id.viewCorrectLayout);
        textViewCurrentDay = (TextView) rootView.findViewById(R.id.textViewCurrentDay);

        // This preferences file supplies the member number, the language, the preferred gym and
        // the access token read later in this class.
        prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
        simpleDateFormatDate = new SimpleDateFormat("yyyy-MM-dd");
        simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
        simpleDateFormatDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormatHour = new SimpleDateFormat("HH:mm");

        mainContent = (RelativeLayout) rootView.findViewById(R.id.mainContent);
        linearLayoutEmpty = (LinearLayout) rootView.findViewById(R.id.linearLayoutEmpty);
        imageViewIcon = (ImageView) rootView.findViewById(R.id.imageViewIcon);
        textViewDescricao = (TextView) rootView.findViewById(R.id.textViewDescricao);

        imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);

        // Day stepping calls goToDate one day before or after currentDay, and the loader updates
        // currentDay when the new day is shown. Calendar.add rolls over months, so previous from 1
        // March goes to the last day of February.
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                java.util.Calendar myCal = java.util.Calendar.getInstance();
                myCal.setTime(currentDay.getTime());
                myCal.add(java.util.Calendar.DATE, -1);

                mWeekView.goToDate(myCal);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                java.util.Calendar myCal = java.util.Calendar.getInstance();
                myCal.setTime(currentDay.getTime());
                myCal.add(java.util.Calendar.DATE, 1);

                mWeekView.goToDate(myCal);
            }
        });
    }

    /**
     * Builds the view and then does one of two things: it requests the configuration, or, when an
     * earlier view already loaded the gym filter, it reapplies that filter from the stored fields.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.gym_reservation_layout, container, false);

        // The day buttons stay hidden until a configuration is in place; each path that sets
        // configsDone also shows them.
        rootView.findViewById(R.id.previousButton).setVisibility(View.INVISIBLE);
        rootView.findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);

        mainActivity = ((MainActivity) getActivity());

        // Arguments are read only the first time; a rebuilt view keeps the reservation type and
        // display options already held in the fields.
        if (idTiposReserva == 0) {
            idTiposReserva = getArguments().getInt("idTiposReserva");
            descricaoTiposReserva = getArguments().getString("descricaoTiposReserva");
            percentagem = getArguments().getInt("percentagem");
            esconderLotacaoCinza = getArguments().getInt("esconderLotacaoCinza");
        }

        // Titles and messages start empty with each new view. The event caches survive unless one
        // of them is missing.
        eventstitle = new HashMap<>();
        eventsMessage = new HashMap<>();

        if (events == null || eventsFiltered == null || ownReservations == null|| idOpcoesReservaList == null) {
            events = new HashMap<>();
            eventsFiltered = new HashMap<>();
            ownReservations = new ArrayList<>();

            idOpcoesReservaList = new ArrayList<>();
            durationsList = new ArrayList<>();
            opcoesDuracaoList = new ArrayList<>();
        }

        importAssets(rootView);
        // Member number from preferences, or empty when none is stored.
        numSocio = prefs.getString("numSocio", "");

        // With no gym filter yet, the configuration is requested. With a filter, the stored
        // response is reused, and checkGym empties the caches when a different gym is now
        // selected.
        if (gym == null) {
            getCalendarConfigurations();
        } else {

            // A gym filter with no options shows the empty-state layout with the saved message,
            // while the calendar is still marked configured.
            if(gym.filterItems.size()!=0){

                setFilters();
                // setCalendarConfigurations reads the stored jsonResponse. A missing key is only
                // logged, and the calendar is still marked configured.
                try {
                    setCalendarConfigurations();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                configsDone = true;

                checkGym();

                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);

            }else{
                showErrorLayout(null);
                configsDone = true;
                previousButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            }
        }

        // Runs after importAssets and after any configuration step; it attaches the loader and
        // restores the day and hour.
        configWeekView();

        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Adopts the first selected gym option whose id differs from idGinasio. It then empties every
     * cache and the duration options, so the next loads request the new gym. When the selection
     * already matches, nothing changes.
     */
    private void checkGym(){

        if(gym==null){
            return;
        }

        for (FilterItem filterItem : gym.filterItems) {
            if (filterItem.selected&&idGinasio!=filterItem.id) {
                idGinasio = filterItem.id;//ID to be used in calendars

                events.clear();
                eventsFiltered.clear();
                idOpcoesReservaList.clear();
                durationsList.clear();
                opcoesDuracaoList.clear();
                ownReservations.clear();
                mWeekView.notifyDatasetChanged();
                break;
            }
        }
    }

    /**
     * Requests the configuration for this reservation type and member, builds the gym filter,
     * applies labels and thresholds, and marks the calendar ready so the loader starts fetching
     * days.
     */
    public void getCalendarConfigurations() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        RequestParams params = new RequestParams();
        params.put("numSocio",prefs.getString("numSocio",""));
        params.put("idTiposReserva",idTiposReserva);

        // The token is reread from preferences before each request, so a token renewed before
        // onTokenChange replays a call is the one sent. "accessToken" is the fallback when none is
        // stored.
        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getAllCalendarConfigurationsForClientApp", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response ="";
                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The body's own status field, not the HTTP status code, decides whether the
                    // token is renewed. Request code 1 makes onTokenChange call this method again.
                    if (jsonObject.has("status") && ((Integer) jsonObject.getInt("status") < 200 || (Integer) jsonObject.getInt("status") > 299)) {

                        // observar os tokenObserver
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                        requestToReload = ONE_X;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Integer successGetAllCalendarConfigurationsForClientApp = jsonObject.getInt("successGetAllCalendarConfigurationsForClientApp");

                    // Preferred gym from preferences, or 0 when none is stored; the gym filter
                    // option with this id is marked selected.
                    idGinasio = prefs.getInt("preDefinedGymForReserves",0);

                    if(successGetAllCalendarConfigurationsForClientApp==1){
                        final JSONArray jsonArray = new JSONArray();
                        // Without filters the filter icon is hidden and gym stays null, so each
                        // new view asks for the configuration again.
                        if (!jsonObject.has("filters")) {
                            imageViewFilter.setVisibility(View.INVISIBLE);
                        } else {
                            //CODE TO ALLOW USER USE FILTER
                            filterArrayList = new ArrayList<>();

                            imageViewFilter.setVisibility(View.VISIBLE);
                            JSONArray filtersJSONArray = jsonObject.getJSONArray("filters");
                            for (int i = ZERO_X; i < filtersJSONArray.length(); i++) {
                                // A malformed filter is skipped, the others are still read
                                try {
                                    JSONObject jsonObjectFilter = filtersJSONArray.getJSONObject(i);
                                    JSONArray listoOptionsJSONArray = jsonObjectFilter.getJSONArray("listOptions");

                                    int id=jsonObjectFilter.getInt("id");

                                    // Only the filter with id 1 is kept, as the gym filter; the
                                    // other filters are read and skipped.
                                    if (id == 1) {
                                        ArrayList<FilterItem> filterItems = new ArrayList<>();

                                        for (int j = ZERO_X; j < listoOptionsJSONArray.length(); j++) {
                                            boolean selected = false;
                                            JSONObject jsonObjectItem = listoOptionsJSONArray.getJSONObject(j);

                                            if (jsonObjectItem.getInt("id")==idGinasio){
                                                selected = true;
                                            }

                                            FilterItem filterItem = new FilterItem(jsonObjectItem.getInt("id"),
                                                    jsonObjectItem.getString("desc"),
                                                    selected);
                                            filterItems.add(filterItem);
                                        }
                                        gym = new Filter(id,
                                                jsonObjectFilter.getString("desc"),
                                                jsonObjectFilter.getInt("type"),
                                                filterItems,
                                                jsonObjectFilter.getInt("order"));
                                        gym.isReservesGymFilter = true;

                                        filterArrayList.add(gym);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setFilters();
                        }

                        // Rebuilds the options menu now that the filters are known.
                        mainActivity.invalidateOptionsMenu();

                        // Stored before setCalendarConfigurations because that method reads the
                        // field, and kept so a rebuilt view can reapply it.
                        jsonResponse = jsonObject;
                        setCalendarConfigurations();

                        // Setting configsDone and refreshing the view lets the loader start
                        // requesting days.
                        configsDone = true;
                        mWeekView.notifyDatasetChanged();
                        previousButton.setVisibility(View.VISIBLE);
                        nextButton.setVisibility(View.VISIBLE);

                    }else{
                        // A response without success shows the server's message in the empty-state
                        // layout.
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showErrorLayout(message);
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorLayout(mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showErrorLayout(mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Sorts the filters by their own ordering and makes the filter icon open the filter screen
     * with the sorted list wrapped as a serializable argument. Before any filter has been read it
     * does nothing.
     */
    public void setFilters(){
        if (filterArrayList == null) {
            return;
        }
        Collections.sort(filterArrayList);
        final FilterArrayList filterArrayListObject = new FilterArrayList(filterArrayList);

        imageViewFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Fragment fragment = new VirtualGymFiltersFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("filterArrayList", filterArrayListObject);
                    fragment.setArguments(args);

                    mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
                }catch (Exception e){

                }
            }
        });
    }

    /**
     * Applies the window size, legend labels and occupancy threshold from jsonResponse. It throws
     * JSONException at the first missing key, so any fields set before that key keep their new
     * values.
     */
    public void setCalendarConfigurations() throws JSONException {

        nDaysVisibleToClient = jsonResponse.getInt("nDaysVisibleToClient");

        gym_reservation_state_0 = jsonResponse.getString("myReservesLabel");
        gym_reservation_state_1 = jsonResponse.getString("lowLabel");
        gym_reservation_state_2 = jsonResponse.getString("mediumLabel");
        gym_reservation_state_3 = jsonResponse.getString("highLabel");

        textView0.setText(gym_reservation_state_0);
        textView1.setText(gym_reservation_state_1);
        textView2.setText(gym_reservation_state_2);
        textView3.setText(gym_reservation_state_3);

        // calPercentage arrives as a string and is parsed, so "0.5" gives 0.5f; a non-numeric
        // string throws NumberFormatException.
        calPercentage = Float.parseFloat(jsonResponse.getString("calPercentage"));
    }

    /**
     * Fetches the current occupancy for idGinasio and shows it in a dialog, whether or not the
     * server sent live values.
     */
    public void updateLiveLotations() {

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RequestParams params = new RequestParams();
        params.put("fk_idGinasio", idGinasio);

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get("apiCalendarAndSchedule.php?method=getLiveGymLotation", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response = "";
                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("status") && ((Integer) jsonObject.getInt("status") < 200 || (Integer) jsonObject.getInt("status") > 299)) {

                        // observar os tokenObserver
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                        // Request code 2 makes onTokenChange call this method again.
                        requestToReload = TWO_X;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Integer successGetLiveGymLotation = jsonObject.getInt("successGetLiveGymLotation");

                    if (successGetLiveGymLotation == 1) {
                        setUpLiveLotations(jsonObject, true);
                    } else {
                        // Without success the live fields are reset and the icon is hidden, yet
                        // the dialog below still opens with whatever the fields hold.
                        setUpLiveLotations(new JSONObject(), false);
                    }

                    LayoutUtilities.CustomLiveLotationDialog customLiveLotationDialog =
                            new LayoutUtilities.CustomLiveLotationDialog(mainActivity, lotacaoTempoReal,
                                    lotacaoMaximaTempoReal, asPercentage, hideTotal, lastUpdateDateDate, calPercentage);
                    customLiveLotationDialog.showDialog();

                    // Hides the progress dialog 100 ms later, after the occupancy dialog has been
                    // shown.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            customProgres.hideProgress();
                        }
                    }, 100);
                } catch (JSONException e) {
                    e.printStackTrace();
                    try {
                        setUpLiveLotations(new JSONObject(), false);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                customProgres.hideProgress();
                try {
                    setUpLiveLotations(new JSONObject(), false);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        });
    }

    /**
     * Connects the loader and the click listener to a week view showing one day, applies sizes
     * converted for the device, and restores the last day and hour.
     */
    public void configWeekView() {
        mWeekView.setWeekViewLoader(mWeekViewLoader);
        mWeekView.setOnEventClickListener(mEventClickListener);
        mWeekView.setNumberOfVisibleDays(1);
        mWeekView.percentagem = percentagem;
        mWeekView.esconderLotacaoCinza = esconderLotacaoCinza;

        // The 8 dp gap and the 12 sp text are converted to pixels for this screen's density.
        mWeekView.setColumnGap((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        mWeekView.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,12 , getResources().getDisplayMetrics()));
        mWeekView.setEventTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,12 , getResources().getDisplayMetrics()));

        // Current hour of the day, used when no scroll position was saved.
        Double date = Double.valueOf(new Date().getHours());

        if(currentDay!=null){
            mWeekView.goToDate(currentDay);
        }

        if(currentScroledHour==null){
            mWeekView.goToHour(date);
        }else{
            mWeekView.goToHour(currentScroledHour);
        }

        // Returning false leaves the touch for the week view to handle, so scrolling still works;
        // the listener only records the first visible hour.
        mWeekView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                currentScroledHour = mWeekView.getFirstVisibleHour();

                return false;
            }
        });

        setupDateTimeInterpreter(false, 1);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewCorrectLayout.getLayoutParams();
        params.height=mWeekView.getHeaderTextHeight();
        viewCorrectLayout.requestLayout();
    }

    /**
     * Formats headers as the full weekday name, a comma and the day/month in the current default
     * locale. Hour labels always have two digits: 9 gives "09:00" and 14 gives "14:00".
     */
    private void setupDateTimeInterpreter(final boolean shortDate, final int index) {
        mWeekView.setDateTimeInterpreter(new DateTimeInterpreter() {
            @Override
            public String interpretDate(Calendar date) {

                SimpleDateFormat weekdayNameFormat = new SimpleDateFormat("EEEE','dd/MM");
                return weekdayNameFormat.format(date.getTime());
            }

            @Override
            public String interpretTime(int hour) {
                if(hour>9){
                    return hour + ":00";
                }else {
                    return "0"+hour + ":00";
                }
            }
        });
    }

    /**
     * Requests one day's blocks and the member's reservations and turns them into events, with
     * blocks trimmed or split around own reservations and coloured by occupancy. It caches the
     * result under the day's key and refreshes the view.
     */
    public void getData(final int year, final int day) {

        final String yearDay = "" + year + day;

        // The day's lists are emptied in place rather than removed, so while the request runs the
        // view sees an empty day and onLoad finds the key and does not request the day again.
        if (events.containsKey(yearDay)) {
            events.get(yearDay).clear();
        }
        if (eventsFiltered.containsKey(yearDay)) {
            eventsFiltered.get(yearDay).clear();
        }

        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String firstDateToSend = "";

        // Builds a date from the given year and day of year and sends that single date as both the
        // start and the end of the range.
        java.util.Calendar calendar = java.util.GregorianCalendar.getInstance();
        calendar.set(java.util.Calendar.DAY_OF_YEAR, day);
        calendar.set(java.util.Calendar.YEAR, year);
        firstDateToSend = simpleDateFormatDate.format(calendar.getTime());

        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
        String path = "apiCalendarAndSchedule.php?method=getRoomBlocksToClientApp";

        RequestParams params = new RequestParams();
        params.put("fk_idGinasio", idGinasio);
        params.put("numSocio", prefs.getString("numSocio", ""));
        params.put("dataInicio", firstDateToSend);
        params.put("dataFim", firstDateToSend);
        params.put("dataFim", firstDateToSend);
        params.put("fk_idTiposReserva",idTiposReserva);

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.get(path, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                String response ="";
                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("status") && ((Integer) jsonObject.getInt("status") < 200 || (Integer) jsonObject.getInt("status") > 299)) {

                        // observar os tokenObserver
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                        // Request code 3, together with the saved year and day, lets onTokenChange
                        // fetch the same day again.
                        requestToReload = 3;

                        yearToReload = year;
                        dayToReload = day;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    Integer successGetRoomBlocks = jsonObject.getInt("successGetRoomBlocks");

                    if (successGetRoomBlocks==1) {

                        // A non-empty message is stored with its title, taken from "title", else
                        // "titulo", else empty, for onLoad to show once.
                        if(jsonObject.has("message")&&!jsonObject.getString("message").equals("")){
                            if(jsonObject.has("title")){
                                eventstitle.put(yearDay,jsonObject.getString("title"));
                            }else if(jsonObject.has("titulo")){
                                eventstitle.put(yearDay,jsonObject.getString("titulo"));
                            }else{
                                eventstitle.put(yearDay,"");
                            }
                            eventsMessage.put(yearDay,jsonObject.getString("message"));
                        }

                        // Each day's response overwrites these values, so the settings of the last
                        // loaded day apply to every day.
                        maxLotation = jsonObject.getInt("maxLotation");
                        inicioReserva = jsonObject.getInt("inicioReserva");
                        fimReserva = jsonObject.getInt("fimReserva");
                        periodDuration = jsonObject.getInt("periodDuration");

                        limiteMinutosPreReservas = jsonObject.getInt("limiteMinutosPreReservas");
                        // With limiteMinutosPreReservas at 60 the window starts one hour ago, and
                        // at -60 it starts one hour from now. A limiteHorasPreReservas of 72 ends
                        // the window three days from now.
                        preReservationStart = Calendar.getInstance();
                        preReservationStart.add(Calendar.MINUTE,-limiteMinutosPreReservas);

                        limiteHorasPreReservas = jsonObject.getInt("limiteHorasPreReservas");
                        preReservationEnd = Calendar.getInstance();
                        preReservationEnd.add(Calendar.HOUR,limiteHorasPreReservas);

                        // Each day's response can switch the live-occupancy icon on or off.
                        setUpLiveLotations(jsonObject, true);

                        // Duration options are read only while the lists are empty, which means
                        // once per gym until checkGym clears them.
                        if (idOpcoesReservaList.size() == 0) {
                            JSONArray opcoesReservaArray = new JSONArray();
                            if(jsonObject.has("opcoesReserva"))
                                opcoesReservaArray = jsonObject.getJSONArray("opcoesReserva");

                            for (int opcoesReservaArrayIndex = 0;opcoesReservaArrayIndex<opcoesReservaArray.length();opcoesReservaArrayIndex++) {
                                JSONObject jsonObjectAux = opcoesReservaArray.getJSONObject(opcoesReservaArrayIndex);
                                idOpcoesReservaList.add(jsonObjectAux.getInt("idOpcoesReserva"));
                                durationsList.add(jsonObjectAux.getInt("parametroValidacao"));
                                opcoesDuracaoList.add(jsonObjectAux.getString("descricao"));
                            }
                        }

                        // Own pre-reservations and reservations are added before the blocks, so
                        // ownReservations already holds this day's entries when the blocks below
                        // are cut.
                        List<WeekViewEvent> eventsAux = new ArrayList<WeekViewEvent>();

                        JSONArray clientPreReservations = new JSONArray();
                        if (jsonObject.has("clientPreReservations"))
                            clientPreReservations = jsonObject.getJSONArray("clientPreReservations");

                        for (int i = 0; i < clientPreReservations.length(); i++) {

                            JSONObject currentBlock = clientPreReservations.getJSONObject(i);

                            idInt++;

                            Integer ocuppation = null;
                            ocuppation = currentBlock.getInt("id");

                            Date start = null;
                            Date end = null;

                            try {
                                start = sdf.parse(currentBlock.getString("data_reserva"));
                                end = sdf.parse(currentBlock.getString("dataFimReserva"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(start!=null&&end!=null){

                                // Length in whole minutes from the millisecond difference: 10:00
                                // to 10:45 is 2,700,000 ms, which gives 45 and the event title
                                // "45'".
                                int durationInMinutes = (int) ((end.getTime() - start.getTime()) / ((long)1000 * 60));

                                GregorianCalendar aux = new java.util.GregorianCalendar();
                                aux.setTime(start);
                                GregorianCalendar aux2 = new GregorianCalendar();
                                aux2.setTime(end);

                                //Adding graphic reservation segments
                                Reservation reservation = new Reservation(aux,aux2, durationInMinutes, 0,maxLotation,0);
                                // Entries from clientPreReservations are not definitive, which
                                // makes deleteReservation send modoReserva 1 and makes getMessage
                                // add the confirmation window.
                                reservation.definitive=false;
                                reservation.id=ocuppation;

                                ownReservations.add(reservation);

                                WeekViewEvent event = new WeekViewEvent(idInt, durationInMinutes+"'", aux, aux2);
                                event.setReservation(reservation);
                                event.setColor(ContextCompat.getColor(mainActivity, R.color.gym_reservation_state_0));
                                eventsAux.add(event);
                            }
                        }

                        JSONArray clientReservations = new JSONArray();
                        if (jsonObject.has("clientReservations"))
                            clientReservations = jsonObject.getJSONArray("clientReservations");

                        for (int i = 0; i < clientReservations.length(); i++) {

                            JSONObject currentBlock = clientReservations.getJSONObject(i);

                            idInt++;

                            Integer ocuppation = null;
                            ocuppation = currentBlock.getInt("id");

                            Date start = null;
                            Date end = null;

                            try {
                                start = sdf.parse(currentBlock.getString("data_reserva"));
                                end = sdf.parse(currentBlock.getString("dataFimReserva"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(start!=null&&end!=null){

                                int durationInMinutes = (int) ((end.getTime() - start.getTime()) / ((long)1000 * 60));

                                GregorianCalendar aux = new java.util.GregorianCalendar();
                                aux.setTime(start);
                                GregorianCalendar aux2 = new GregorianCalendar();
                                aux2.setTime(end);

                                //Adding graphic reservation segments
                                Reservation reservation = new Reservation(aux,aux2, durationInMinutes, 0,maxLotation,0);
                                // Entries from clientReservations are definitive, so
                                // deleteReservation sends modoReserva 2 for them.
                                reservation.definitive=true;
                                reservation.id=ocuppation;

                                ownReservations.add(reservation);

                                WeekViewEvent event = new WeekViewEvent(idInt, durationInMinutes+"'", aux, aux2);
                                event.setReservation(reservation);
                                event.setColor(ContextCompat.getColor(mainActivity, R.color.gym_reservation_state_0));
                                eventsAux.add(event);
                            }

                        }

                        JSONArray eventoJsonArray = new JSONArray();
                        if (jsonObject.has("getRoomBlocks"))
                            eventoJsonArray = jsonObject.getJSONArray("getRoomBlocks");

                        for (int i = 0; i < eventoJsonArray.length(); i++) {

                            JSONObject currentBlock = eventoJsonArray.getJSONObject(i);

                            // Capacity of the block, which falls back to maxLotation when
                            // lotacaoTotalBloco is missing or not an integer.
                            int contadorOcuppation = maxLotation;

                            try{
                                contadorOcuppation = currentBlock.getInt("lotacaoTotalBloco");
                            }catch (Exception e){
                            }

                            idInt++;

                            Integer ocuppation = null;
                            ocuppation = currentBlock.getInt("totalReservations");

                            Date start = null;
                            Date end = null;

                            try {
                                start = sdf.parse(currentBlock.getString("start"));
                                end = sdf.parse(currentBlock.getString("end"));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            if(start!=null&&end!=null){

                                GregorianCalendar aux = new GregorianCalendar();
                                aux.setTime(start);
                                GregorianCalendar aux2 = new GregorianCalendar();
                                aux2.setTime(end);

                                // Becomes false when an own reservation equals the block or
                                // overlaps it in a way the trimming cases do not cover; the block
                                // is then not drawn, and only the own reservation shows.
                                boolean divideEventInTwoByPreReservations = true;

                                GregorianCalendar startEvent2 = null;
                                GregorianCalendar endEvent2 = null;

                                // Trim or split the block around the client's own reservations
                                for (Reservation reservation : ownReservations) {

                                    // Each case compares the block's original start and end with
                                    // one reservation, and only aux, aux2 and the second piece
                                    // move; bounds equal to the reservation's hide the block.
                                    if(start.equals(reservation.start.getTime())&&end.equals(reservation.end.getTime())){
                                        divideEventInTwoByPreReservations = false;
                                    }else if ((end.after(reservation.end.getTime())&&start.equals(reservation.start.getTime()))
                                            ||(end.after(reservation.end.getTime())&&start.before(reservation.end.getTime())&&start.after(reservation.start.getTime()))) {
                                        // The reservation covers the start of the block, so the
                                        // block now starts where the reservation ends: block
                                        // 10:00–11:00 with reservation 10:00–10:30 leaves
                                        // 10:30–11:00.
                                        aux.setTime(reservation.end.getTime());
                                    }else if ((start.before(reservation.start.getTime())&&end.equals(reservation.end.getTime()))
                                            ||(start.before(reservation.start.getTime())&&end.before(reservation.end.getTime())&&end.after(reservation.start.getTime()))) {
                                        // The reservation covers the end of the block: block
                                        // 10:00–11:00 with reservation 10:30–11:00 leaves
                                        // 10:00–10:30.
                                        aux2.setTime(reservation.start.getTime());
                                    }else if (start.before(reservation.start.getTime())&&end.after(reservation.end.getTime())) {
                                        // The reservation lies strictly inside the block, so the
                                        // block is split: block 10:00–11:00 with reservation
                                        // 10:15–10:30 gives 10:00–10:15 here and 10:30–11:00 as
                                        // the second event.
                                        aux2.setTime(reservation.start.getTime());

                                        startEvent2 = new java.util.GregorianCalendar();
                                        startEvent2.setTime(start);
                                        endEvent2 = new java.util.GregorianCalendar();
                                        endEvent2.setTime(end);

                                        startEvent2.setTime(reservation.end.getTime());
                                    }else if (start.equals(reservation.start.getTime())||end.equals(reservation.end.getTime())
                                            ||(start.after(reservation.start.getTime())&&start.before(reservation.end.getTime()))
                                            ||(end.after(reservation.start.getTime())&&end.before(reservation.end.getTime()))) {
                                        // The remaining overlaps, such as a block lying inside a
                                        // longer reservation or sharing only one bound with it,
                                        // hide the block.
                                        divideEventInTwoByPreReservations = false;
                                    }
                                }

                                if (divideEventInTwoByPreReservations){

                                    // Occupied share as a float: 6 of 20 is 0.3, which with
                                    // calPercentage 0.5 is state 1; 15 of 20 (0.75) is state 2;
                                    // and 20 of 20 is state 3, full. A zero capacity gives
                                    // Infinity or NaN, and both fail the first two tests and land
                                    // in state 3.
                                    float percentage = ((float) ocuppation/contadorOcuppation);

                                    int color =  R.color.conflict_event;

                                    //Setting color
                                    int state = 2;
                                    if(percentage>=0&&percentage<calPercentage){
                                        color =  R.color.available_event;
                                        state = 1;
                                    }else if(percentage>=calPercentage&&percentage<1){
                                        color =  R.color.conflict_event;
                                        state = 2;
                                    }else{
                                        color =  R.color.gym_reservation_state_3;
                                        state = 3;
                                    }

                                    //Adding graphic reservation segments
                                    Reservation reservation = new Reservation(aux,aux2, periodDuration, ocuppation,contadorOcuppation,state);

                                    WeekViewEvent event = new WeekViewEvent(idInt, "", aux, aux2);
                                    event.setReservation(reservation);
                                    event.setColor(ContextCompat.getColor(mainActivity, color));

                                    // The block's start, after any trimming, must lie strictly
                                    // inside the bookable window; otherwise the block turns grey
                                    // and gets state -1, which onEventClick ignores.
                                    if (!aux.after(preReservationStart)
                                            ||!aux.before(preReservationEnd)) {
                                        reservation.state=-1;
                                        event.setColor((Color.parseColor("#d2d2d2")));
                                    }

                                    eventsAux.add(event);

                                    // The second piece shares the block's id, occupancy and state,
                                    // and gets its own window check against its own start.
                                    if(startEvent2!=null) {
                                        //Auxiliary Event
                                        Reservation reservation2 = new Reservation(startEvent2,endEvent2, periodDuration, ocuppation, contadorOcuppation,state);

                                        WeekViewEvent event2 = new WeekViewEvent(idInt, "", startEvent2, endEvent2);
                                        event2.setReservation(reservation2);
                                        event2.setColor(ContextCompat.getColor(mainActivity, color));

                                        if (!startEvent2.after(preReservationStart)
                                                ||!startEvent2.before(preReservationEnd)) {
                                            reservation2.state=-1;
                                            event2.setColor((Color.parseColor("#d2d2d2")));
                                        }

                                        eventsAux.add(event2);
                                    }
                                }
                            }
                        }

                        // Replaces the day's list with the new events and copies them into
                        // eventsFiltered, which also schedules the refresh.
                        events.put(yearDay, eventsAux);
                        filterEvents(yearDay);
                    } else {
                        // A response without success shows the server's title and message in a
                        // dialog, and the day keeps the emptied lists.
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);
                        customProgres.hideProgress();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Sets lotacaoTempoReal to null first. When configLiveLotations is true and both live keys are
     * present, it reads every live value and shows an icon that fetches fresh values on tap.
     * Otherwise it hides the icon and leaves the other live fields as they were.
     */
    public void setUpLiveLotations(JSONObject jsonObject, boolean configLiveLotations) throws JSONException {

        lotacaoTempoReal = null;

        if (jsonObject.has("lotacaoTempoReal") && jsonObject.has("lotacaoMaximaTempoReal") && configLiveLotations) {
            lotacaoTempoReal = jsonObject.getInt("lotacaoTempoReal");
            lotacaoMaximaTempoReal = jsonObject.getInt("lotacaoMaximaTempoReal");
            asPercentage = jsonObject.getInt("asPercentage");
            hideTotal = jsonObject.getInt("hideTotal");
            try {
                // An unparseable timestamp leaves lastUpdateDateDate null instead of stopping the
                // rest of the setup.
                lastUpdateDateDate = simpleDateFormatDataBase.parse(jsonObject.getString("lastUpdateDate"));
            } catch (ParseException e){
                lastUpdateDateDate = null;
                e.printStackTrace();
            }
            imageViewCheckLiveLotation.setVisibility(View.VISIBLE);

            imageViewCheckLiveLotation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    updateLiveLotations();
                }
            });
        } else {
            imageViewCheckLiveLotation.setVisibility(View.GONE);
        }
    }

    /**
     * Puts a fresh list for the day into eventsFiltered, copies every event of the day into it
     * whether or not it is all-day, and then schedules the view refresh.
     */
    private void filterEvents(String yearDay) {
        eventsFiltered.put(yearDay, new ArrayList<WeekViewEvent>());

        for (WeekViewEvent weekViewEvent : events.get(yearDay)) {
            if (weekViewEvent.isAllDay()) {
                eventsFiltered.get(yearDay).add(weekViewEvent);
            } else {
                eventsFiltered.get(yearDay).add(weekViewEvent);
            }
        }

        checkIfComplete();
    }

    /**
     * Posts a task that counts n down and refreshes the view and hides the progress only when n
     * reaches zero. Because n starts at 2, the first posted task only lowers it to 1 and leaves
     * the dialog showing; from the second task on n stays at zero, and each task refreshes and
     * hides.
     */
    public void checkIfComplete() {
        // add current task to the Q
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if(n!=ZERO_X)
                    n--;
                if (n == ZERO_X) {
                    mWeekView.notifyDatasetChanged();
                    customProgres.hideProgress();
                }
            }
        });
    }

    /**
     * Builds the dialog text for a reservation. A free block gets its date and a start-to-end
     * range from the chosen duration option. An own reservation gets its kind, date and times,
     * plus the confirmation window when it is not definitive. Any exception gives an empty string.
     */
    public String getMessage(Reservation r) {
        try {
            if(r.state!=0){
                String dateToDisplay = simpleDateFormatDateDisplay.format(r.start.getTime());
                String startTimeToDisplay = simpleDateFormatHour.format(r.start.getTime());
                GregorianCalendar endDate = new GregorianCalendar();
                endDate.setTime(r.start.getTime());
                // The end time is the start plus the duration option at choosenIndex, so 10:00
                // plus 45 gives 10:45. With no options loaded the lookup throws, and the catch
                // returns an empty string.
                endDate.add(Calendar.MINUTE, durationsList.get(choosenIndex));
                String endTimeToDisplay = simpleDateFormatHour.format(endDate.getTime());

                return String.format(mainActivity.getSafeString(R.string.reservation_fragment_9), descricaoTiposReserva.toLowerCase(),dateToDisplay, startTimeToDisplay, endTimeToDisplay);
            }

            // For own reservations the confirmation window runs from the start plus inicioReserva
            // to the start plus fimReserva minutes, so a 10:00 start with -15 and 10 gives 09:45
            // to 10:10.
            GregorianCalendar startPreReserveDateToClearReserve = new java.util.GregorianCalendar();
            startPreReserveDateToClearReserve.setTime(r.start.getTime());
            startPreReserveDateToClearReserve.add(java.util.Calendar.MINUTE,inicioReserva);

            GregorianCalendar endPreReserveDateToClearReserve = new java.util.GregorianCalendar();
            endPreReserveDateToClearReserve.setTime(r.start.getTime());
            endPreReserveDateToClearReserve.add(java.util.Calendar.MINUTE,fimReserva);

            String dateToDisplay = simpleDateFormatDateDisplay.format(r.start.getTime());
            String startTimeToDisplay = simpleDateFormatHour.format(r.start.getTime());
            String endTimeToDisplay = simpleDateFormatHour.format(r.end.getTime());

            String dateToDisplayPreVymReserva = simpleDateFormatDateDisplay.format(startPreReserveDateToClearReserve.getTime());
            String startTimeToDisplayPreVymReserva = simpleDateFormatHour.format(startPreReserveDateToClearReserve.getTime());
            String endTimeToDisplayPreVymReserva = simpleDateFormatHour.format(endPreReserveDateToClearReserve.getTime());

            StringBuilder sb = new StringBuilder();

            // The text is joined from resource fragments. Only the version for a reservation that
            // is not definitive adds the confirmation window times.
            sb.append(mainActivity.getSafeString(R.string.reservation_fragment_10));
            if(r.definitive){
                sb.append(mainActivity.getSafeString(R.string.reservation_fragment_11));
            }else{
                sb.append(mainActivity.getSafeString(R.string.reservation_fragment_12));
            }
            sb.append(mainActivity.getSafeString(R.string.reservation_fragment_13));
            sb.append(dateToDisplay);
            sb.append(mainActivity.getSafeString(R.string.reservation_fragment_14));
            sb.append(startTimeToDisplay);
            sb.append(mainActivity.getSafeString(R.string.reservation_fragment_15));
            sb.append(endTimeToDisplay);
            if (r.definitive) {
                sb.append(mainActivity.getSafeString(R.string.reservation_fragment_16));
            }else{
                sb.append(mainActivity.getSafeString(R.string.reservation_fragment_17));
                sb.append(startTimeToDisplayPreVymReserva);
                sb.append(mainActivity.getSafeString(R.string.reservation_fragment_18));
                sb.append(endTimeToDisplayPreVymReserva);
            }

            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Sends a JSON body with the reservation id and modoReserva 2 for a definitive reservation or
     * 1 for a pre-reservation. On success it drops the reservation's day from both caches and
     * empties ownReservations, so that day is fetched again.
     */
    public void deleteReservation(final Reservation reservation) {

        JSONObject params = new JSONObject();

        try {

            JSONObject reservationData = new JSONObject();
            reservationData.put("id",reservation.id);
            params.put("reservationData",reservationData);

            if(reservation.definitive){
                params.put("modoReserva",TWO_X);
            }else{
                params.put("modoReserva",ONE_X);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        StringEntity entity = new StringEntity(params.toString(), "UTF-8");
        customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

        RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");

        RestClient.postJson(mainActivity, Constants.BASE_URL, "apiCalendarAndSchedule.php?method=deleteRoomReservation", entity, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                String response ="";
                try {
                    response = new String(bytes, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("status") && ((Integer) jsonObject.getInt("status") < 200 || (Integer) jsonObject.getInt("status") > 299)) {

                        // observar os tokenObserver
                        mAccessTokenUtilities = AccessTokenUtilities.getInstance();
                        mAccessTokenUtilities.registerObserver(VirtualGymGymReservationsFragment.this);
                        // Request code 5, together with the saved reservation, lets onTokenChange
                        // send the same deletion again.
                        requestToReload = 5;

                        reservationToReload = reservation;

                        ((AccessTokenUtilities) mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
                        return;
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The success flag is read as a string and parsed, so a non-numeric value
                    // lands in the catch and shows the communication error.
                    int successDeleteRoomReservation = Integer.parseInt(jsonObject.getString("successDeleteRoomReservation"));

                    if (successDeleteRoomReservation == 1) {

                        // Same key form as getData: the year followed by the day of year without
                        // padding.
                        String yearDay = "" + reservation.start.get(Calendar.YEAR) + reservation.start.get(Calendar.DAY_OF_YEAR);
                        events.remove(yearDay);
                        eventsFiltered.remove(yearDay);
                        ownReservations.clear();
                        mWeekView.notifyDatasetChanged();

                    } else {
                        String title = jsonObject.getString("title");
                        String message = jsonObject.getString("message");
                        showAlertDialogMessage(title, message);
                        customProgres.hideProgress();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                    customProgres.hideProgress();
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                showAlertDialogMessage(mainActivity.getSafeString(R.string.no_comunication), mainActivity.getSafeString(R.string.no_comunication_message));
                customProgres.hideProgress();
            }
        });
    }

    /**
     * Shows a dialog with the given title and message and one button labelled from
     * settings_fragment_4, which is given no listener of its own.
     */
    public void showAlertDialogMessage(String title, String message) {

        LayoutUtilities.CustomDialog dialog = new LayoutUtilities.CustomDialog(mainActivity, title, message);
        dialog.setNegativeLabel(mainActivity.getSafeString(R.string.settings_fragment_4), null);
        dialog.showDialog();
    }

    /**
     * Retry state for onTokenChange: the request code (1 configuration, 2 live occupancy, 3 day
     * blocks, 5 deletion) and the arguments that code needs.
     */
    private Integer requestToReload = null;
    private Integer yearToReload = null;
    private Integer dayToReload = null;
    private Reservation reservationToReload = null;

    /**
     * Replays the recorded request when the token renewal reports 1, and logs out otherwise. After
     * a success the code and its arguments are cleared, so a later token change does not repeat
     * the request.
     */
    @Override
    public void onTokenChange(final Integer success) {
        if (success == 1) {
            if (requestToReload != null) {
                if (requestToReload == ONE_X) {
                    getCalendarConfigurations();
                } else if (requestToReload == TWO_X) {
                    updateLiveLotations();
                } else if (requestToReload == 3 && yearToReload != null && dayToReload != null) {
                    getData(yearToReload, dayToReload);
                    yearToReload = null;
                    dayToReload = null;
                } else if (requestToReload == 5) {
                    if(reservationToReload!=null){
                        deleteReservation(reservationToReload);
                        reservationToReload = null;
                    }
                }
            }
            requestToReload = null;
        } else
            mainActivity.logout();
    }

    /**
     * Drops every cached day and own reservation and refreshes the view, so every day shown
     * afterwards is requested again.
     */
    void updateAux(){
        events.clear();
        eventsFiltered.clear();
        ownReservations.clear();
        mWeekView.notifyDatasetChanged();
    }

    /**
     * Drops only the day of the last opened reservation, so that day is loaded again; it does
     * nothing when no reservation was opened.
     */
    public void update(){

        if(choosenReservation!=null) {
            String yearDay = "" + choosenReservation.start.get(Calendar.YEAR) + choosenReservation.start.get(Calendar.DAY_OF_YEAR);
            events.remove(yearDay);
            eventsFiltered.remove(yearDay);
            ownReservations.clear();
            mWeekView.notifyDatasetChanged();
            choosenReservation=null;
        }
    }

    /**
     * Applies the current gym selection through checkGym, which empties the caches only when the
     * selected gym changed.
     */
    public void filter(){
        checkGym();
    }
}
