/*
 * Shows the signed-in member's appointments as a month calendar or as an endless dated list, with
 * both loaded from one paged or date-ranged REST call. getAllAppointments sends the member number,
 * the selected filters and either a month range or a page window, then fills a month cache or a
 * page list. It then hands that data to updateEvents or updateEvents2, which build RecyclerView
 * adapters of Item rows. Month and year cursors, paging counters and the isLoadingMoreItems flag
 * are shared by the calendar callbacks, the scroll listeners and the response handler. They decide
 * when to fetch more and when to only redraw. The rows open different detail screens by item type,
 * and an error status in a response triggers a token renewal followed by a repeat of the load.
 */
package com.belvidex.village.schedule;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.Adapter;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;
import com.azurechen.fcalendar.widget.FlexibleCalendar;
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
import com.belvidex.village.library.MenuTitles;
import com.belvidex.village.library.RestClient;
import com.belvidex.village.library.tokenObserver.AccessTokenUtilities;
import com.belvidex.village.library.tokenObserver.Subject;
import com.belvidex.village.library.tokenObserver.TokenObserver;
import com.belvidex.village.navigationdrawer.MainActivity;
import com.belvidex.village.navigationdrawer.Updatable;
import com.belvidex.village.onlinereservations.VirtualGroupClassesDetailsFragment;
import com.belvidex.village.onlinereservations.VirtualGymReserveGymReservation;
import com.belvidex.village.ptavailability.VirtualGymCheckPtAvailability;
import com.belvidex.village.trainningplan.VirtualGymTrainningPlanResumeFragment;

import cz.msebera.android.httpclient.Header;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment also receives callbacks from outside: a token renewal result through onTokenChange,
 * a refresh through update, and filter activation through filter.
 */
public class VirtualGymScheduleFragment extends Fragment implements TokenObserver, Filtrable, Updatable {

	MainActivity mainActivity;
	private Subject mAccessTokenUtilities;
	private SimpleDateFormat simpleDateFormatHourDataBase, simpleDateFormatDateTimeDataBase, simpleDateFormatDateDataBase, 
	simpleDateFormatHourDisplay, simpleDateFormatDateDisplay, simpleDateFormatMonthDisplay, simpleDateFormatDisplayDate,
	simpleDateFormatDisplayYear;
	LinearLayoutManager linearLayoutManager2;
	private FlexibleCalendar viewCalendar;
	/**
	 * Calendar-mode cache that holds every item fetched for the months loaded so far; it is
	 * recreated only on a reload or on the first dated load.
	 */
	private ArrayList<Item> arrayOfAppointments;
	/**
	 * List-mode items in page order; it stays null until the list view first asks for data, and
	 * setListView uses that null to trigger the first page load.
	 */
	private ArrayList<Item> arrayOfAppointments2;
	private RecyclerView listOfAppointments, listOfAppointments2;
	private TextView textViewNoEvent, textViewMonth;
	private ImageView imageViewList, imageViewCalendar, imageViewColapse, imageViewFilter, imageViewFilterAtive, imageViewNoEvent;
	private LinearLayout linearLayoutDays, linearLayoutNoEvents;
	private LayoutUtilities.CustomProgressDialog customProgres;
	/**
	 * Map from a date-like key to tag values; loadMounthEvents splits each key on space and dash,
	 * so keys must start with yyyy-MM-dd.
	 */
	private HashMap<String, ArrayList<Integer>> arrayOfEvents;
	/**
	 * Keys built as year digits followed by the 0-based month digits, marking months whose data is
	 * already in the cache so that a month change can skip the network.
	 */
	private ArrayList<Integer> loadedMounthOnMounthChange = new ArrayList<>();
	/**
	 * Keyed by 1-based month and then year; loadMounthEvents returns early when a month and year
	 * pair is present here.
	 */
	private HashMap<Integer, HashMap<Integer, Boolean>>  loadMounth = new HashMap<Integer, HashMap<Integer, Boolean>>();
	/**
	 * A value of -1 means no month has been chosen yet; getFirstDayOfMonth then replaces both with
	 * today's month and year.
	 */
	int currentMounth = -1, currentYear = -1;
	private float x1, x2;
	boolean colapsed = false;
	View rootView;
	/**
	 * Each initializer copies the previous field, so all six start as true.
	 */
	private Boolean filtroMarc = true, filtroPlanos = filtroMarc, filtroAulas = filtroPlanos, filtroPT = filtroAulas, 
			filtroEntrances = filtroPT, filtroKioske = filtroEntrances;

	SharedPreferences prefs;
	private ArrayList<Filter> filterArrayList, filterArrayList2;
	
	boolean calendarView = false, listView = false;
	ArrayList<Calendar> trainningDays;
	/**
	 * Static, so it is shared by every instance of this fragment and survives a re-creation of the
	 * view.
	 */
	static boolean firstTime = true;

	CustomAdapter adapter2;
	
	/**
	 * Set to true until the first response with success code 1 arrives, so the server is asked for
	 * the filter definitions only once per fragment instance.
	 */
	boolean getFilters = true;
	
	/**
	 * The server page window is pageOffset = (page - 1) * pageSize; page stays null until the
	 * first list request.
	 */
	int pageSize = 25;
	int pageOffset;
	Integer page;
	/**
	 * Set to true while a request is in flight; both scroll listeners check it so that a fling
	 * does not start a second overlapping load.
	 */
	boolean isLoadingMoreItems = false;
	/**
	 * Set to true when a list page comes back empty; it blocks further bottom-of-list fetches
	 * until a reload resets it.
	 */
	boolean lastPage = false;

	/**
	 * Built by setUpFilters from the server response; date is the id 7 filter and is offered only
	 * in list mode.
	 */
	Filter filterTrainPlan, filterGroupClasses, filterPTSession, filterOtherReservation, filterTasks, filterEntrance, date;

	/**
	 * Must run before any other method, because the formats and view references set up here are
	 * used by every later step.
	 */
	public void importarAssets(View rootView) {
		this.rootView = rootView;
		customProgres = LayoutUtilities.CustomProgressDialog.getInstance();

		// The database patterns parse and build server values such as yyyy-MM-dd; the display
		// patterns only format text for the screen.
		simpleDateFormatDateTimeDataBase = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
		simpleDateFormatDateDisplay = new SimpleDateFormat("dd-MM-yyyy");
		simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
		simpleDateFormatHourDisplay = new SimpleDateFormat("HH:mm");
		simpleDateFormatMonthDisplay = new SimpleDateFormat("MMM yyyy");
		simpleDateFormatDisplayDate = new SimpleDateFormat("dd MMMM");
		simpleDateFormatDisplayYear = new SimpleDateFormat("yyyy");

		viewCalendar = (FlexibleCalendar) rootView.findViewById(R.id.calendar);
		listOfAppointments = (RecyclerView) rootView.findViewById(R.id.listOfAppointments);
		listOfAppointments2 = (RecyclerView) rootView.findViewById(R.id.listOfAppointments2);
		textViewNoEvent = (TextView) rootView.findViewById(R.id.textViewNoEvent);
		textViewMonth = (TextView) rootView.findViewById(R.id.textViewMonth);
		imageViewColapse = (ImageView) rootView.findViewById(R.id.imageViewColapse);
		linearLayoutDays = (LinearLayout) rootView.findViewById(R.id.linearLayoutDays);
		imageViewCalendar = (ImageView) rootView.findViewById(R.id.imageViewCalendar);
		imageViewList = (ImageView) rootView.findViewById(R.id.imageViewList);
		imageViewFilter = (ImageView) rootView.findViewById(R.id.imageViewFilter);
		imageViewFilterAtive = (ImageView) rootView.findViewById(R.id.imageViewFilterAtive);
		imageViewNoEvent = (ImageView) rootView.findViewById(R.id.imageViewNoEvent);
		linearLayoutNoEvents = (LinearLayout) rootView.findViewById(R.id.linearLayoutNoEvents);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.schedule_layout, container, false);

		mainActivity = (MainActivity) getActivity();
		importarAssets(rootView);
		Calendar calendar = Calendar.getInstance();

		// The same preferences file supplies the member number and the access token for every
		// request.
		prefs = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE);
		
		// When a message points at an appointment, its stored date moves the calendar to that
		// month, so the first load fetches the month that holds the appointment.
		if (mainActivity.messageToReadAppointments != null) {
			String date = prefs.getString("messageToReadAppointments_" + mainActivity.messageToReadAppointments, "");
			Date myDate = null;
			try {
				// A missing preference gives an empty string, which fails to parse; myDate then
				// stays null and the calendar opens on the current month.
				myDate = simpleDateFormatDateDataBase.parse(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (myDate != null) {
				calendar.setTime(myDate);
				currentMounth = calendar.get(Calendar.MONTH);
				currentYear = calendar.get(Calendar.YEAR);
			}
		}

		// The adapter starts at the calendar value, which is today or the message's month when the
		// block above moved it.
		CalendarAdapter adapter = new CalendarAdapter(mainActivity, calendar);
		viewCalendar.setAdapter(adapter);

		// The first load is dated and not a reload, so the month caches are created here.
		getAllAppointments(false, false);

		firstTime = false;
		setLayout();

		return rootView;
	}

	@Override
	public void update() {
		// In calendar mode the loaded-month list is cleared and the caches are rebuilt for the
		// current month; in list mode the list restarts from page 1.
		if (calendarView) {
			loadedMounthOnMounthChange.clear();
			getAllAppointments(false, true);
		} else if (listView) {
			getAllAppointments(true, true);
		}
	}

	private void setLayout() {
		viewCalendar.setCalendarListener(new FlexibleCalendar.CalendarListener() {
			public void onDaySelect() {
			}

			@Override
			public void onItemClick(View view) {
				Day day = viewCalendar.getSelectedDay();
				// Builds the yyyy-MM-dd key that updateAdapter compares with each item's data
				// field; Day months are 0-based, so month 2 and day 5 become "-03-" and "05".
				String select = day.getYear() + "-";
				select += ((int) (day.getMonth()) + 1 < 10?
						"0" + ((int) (day.getMonth()) + 1) + "-":
							((int) (day.getMonth()) + 1) + "-");
				select += ((int) (day.getDay()) < 10?
						("0" + ((int) day.getDay())):
							((int) day.getDay()) + "");

				updateAdapter(select);
			}

			@Override
			public void onDataUpdate() {
				// Uses the same key building as onItemClick, so a data refresh redraws the rows
				// for the day that is still selected.
				Day day = viewCalendar.getSelectedDay();
				String select = day.getYear() + "-";
				select += ((int) (day.getMonth()) + 1 < 10?
						"0" + ((int) (day.getMonth()) + 1) + "-":
							((int) (day.getMonth()) + 1) + "-");
				select += ((int) (day.getDay()) < 10?
						("0" + ((int) day.getDay())):
							((int) day.getDay()) + "");

				updateAdapter(select);
			}

			@Override
			public void onMonthChange() {
				// Moves the selection to a day far outside the displayed month, so no day of the
				// new month stays highlighted.
				viewCalendar.select(new Day(1900,1,1));
				customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);
				Integer month = viewCalendar.getMonth();
				// The month is shifted to 1-based here because loadMounthEvents compares it with
				// the month digits in the event keys.
				month = month + 1;
				Integer year = viewCalendar.getYear();
				setMonth();

				currentMounth = viewCalendar.getMonth();
				currentYear = viewCalendar.getYear();

				// For year Y, month index 0 gives the digits of Y followed by 0 and month index 11
				// gives Y followed by 11; the key matches the one getAllAppointments adds.
				Integer idMonthYear = Integer.parseInt(viewCalendar.getYear() + "" + viewCalendar.getMonth());
				// A month already in the cache only redraws its tags; an unseen month starts a
				// dated load that adds to the existing cache, because reloadAll is false.
				if (loadedMounthOnMounthChange.contains(idMonthYear)) {
					loadMounthEvents(month, year);
					customProgres.hideProgress();
				} else {
					customProgres.hideProgress();
					getAllAppointments(false, false);
				}
			}

			@Override
			public void onWeekChange(int position) {
			}
		});

		// Selects today's day number within the month the calendar is showing.
		String todayDay = (String) DateFormat.format("dd", Calendar.getInstance().getTime());
		viewCalendar.select(new Day(viewCalendar.getYear(), viewCalendar.getMonth(), Integer.parseInt(todayDay)));

		setCalendarView();
		imageViewList.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// List mode drops the swipe listeners, so horizontal swipes no longer change the
				// month.
				listOfAppointments.setOnTouchListener(null);
				viewCalendar.setOnTouchListener(null);
				rootView.setOnTouchListener(null);
				setListView();
				textViewNoEvent.setVisibility(View.GONE);
				textViewMonth.setVisibility(View.INVISIBLE);
				imageViewColapse.setVisibility(View.INVISIBLE);
			}
		});

		imageViewCalendar.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// A right swipe goes to the previous month and a left swipe to the next one; the
				// same listener is attached to the list, the calendar and the root view, so a
				// swipe anywhere changes the month.
				OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mainActivity){
					@Override
					public void onSwipeRight() {
						viewCalendar.prevMonth();
					}

					@Override
					public void onSwipeLeft() {
						viewCalendar.nextMonth();
					}
				};
				listOfAppointments.setOnTouchListener(onSwipeTouchListener);
				viewCalendar.setOnTouchListener(onSwipeTouchListener);
				rootView.setOnTouchListener(onSwipeTouchListener);
				setCalendarView();
				textViewMonth.setVisibility(View.VISIBLE);
				imageViewColapse.setVisibility(View.VISIBLE);
			}
		});
	}

	private void setCalendarView() {
		calendarView = true;
		listView = false;
		imageViewCalendar.setBackgroundResource(R.drawable.schedule_button_background);
		imageViewList.setBackgroundResource(R.color.transparent_event);
		linearLayoutDays.setVisibility(View.VISIBLE);
		viewCalendar.setVisibility(View.VISIBLE);

		imageViewColapse.setEnabled(true);
		listOfAppointments.setVisibility(View.VISIBLE);
		listOfAppointments2.setVisibility(View.GONE);

		// Reapplies the stored collapsed state, so the calendar returns in the shape it had before
		// the switch to list mode.
		if (colapsed) {
			viewCalendar.collapse(500); 
			imageViewColapse.setBackgroundResource(R.drawable.schedule_button_background);
		} else {
			viewCalendar.expand(500); 
			imageViewColapse.setBackgroundResource(R.color.transparent_event);
		}
		// Each tap flips the collapsed state and animates with the same 500 duration used above;
		// the button background marks the collapsed state.
		imageViewColapse.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				colapsed = !colapsed;
				if (colapsed) {
					viewCalendar.collapse(500); 
					imageViewColapse.setBackgroundResource(R.drawable.schedule_button_background);
				} else {
					viewCalendar.expand(500); 
					imageViewColapse.setBackgroundResource(R.color.transparent_event);
				}
			}
		});
		imageViewColapse.setImageResource(R.drawable.colapsar_calendario);
	}

	private void setListView() {
		calendarView = false;
		listView = true;
		imageViewList.setBackgroundResource(R.drawable.schedule_button_background);
		imageViewCalendar.setBackgroundResource(R.color.transparent_event);
		linearLayoutDays.setVisibility(View.GONE);
		viewCalendar.setVisibility(View.GONE);

		listOfAppointments.setVisibility(View.GONE);
		listOfAppointments2.setVisibility(View.VISIBLE);

		imageViewColapse.setEnabled(false);
		imageViewColapse.setBackgroundResource(R.color.transparent_event);

		// Only the first switch into list mode fetches a page; later switches show the list
		// already held.
		if (arrayOfAppointments2 == null) {
			getAllAppointments(true, false);
		}

		imageViewColapse.setOnClickListener(null);
		imageViewColapse.setImageResource(R.drawable.colapsar_agenda_disable);
	}

	private void setMonth() {
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, viewCalendar.getYear());
		calendar.set(Calendar.MONTH, viewCalendar.getMonth()); 

		// Upper-cases the first character and lower-cases the rest of the formatted "MMM yyyy"
		// text before it is shown.
		String month_name = simpleDateFormatMonthDisplay.format(calendar.getTime());
		month_name = month_name.substring(0, 1).toUpperCase() + month_name.substring(1).toLowerCase();
		textViewMonth.setText(month_name);
	}


	/*
	 * 1 - Agenda
	 * 2 - Group Classes
	 * 3 - Train plan
	 * 4 - PTSessions
	 * 5 - Entrances
	 */
	public void getAllAppointments(final boolean withoutDate, Boolean reloadAll){
		// This flag is cleared at the end of the success path and in onFailure.
		isLoadingMoreItems = true;
		// The month caches are reset only for dated loads, either when reloadAll is true or on the
		// first dated load when both caches are still null.
		if (!withoutDate && ((arrayOfEvents == null && arrayOfAppointments == null) || reloadAll)) {
			arrayOfEvents = new HashMap<String, ArrayList<Integer>>();
			arrayOfAppointments = new ArrayList<Item>();
		} 
		// A list reload drops all pages, goes back to page 1 with offset 0 and re-enables paging.
		if (withoutDate && reloadAll) {
			lastPage = false;
			arrayOfAppointments2 = new ArrayList<Item>();
			page = 1;
			pageOffset = (page - 1) * pageSize;
		} else if (withoutDate) {
			if (arrayOfAppointments2 == null) {
				arrayOfAppointments2 = new ArrayList<Item>();
			}

			// The first list call uses page 1 and each later call uses the next page, so page 3
			// gives offset (3 - 1) * 25 = 50.
			if (page == null) {
				page = 1;
			} else {
				page = page + 1;
			}
			
			pageOffset = (page - 1) * pageSize;
		} 

		customProgres.showProgress(mainActivity, mainActivity.getSafeString(R.string.wait_progress_dialog_message), true);

		// getFirstDayOfMonth runs first and writes today's month and year into currentMounth and
		// currentYear when they are -1. getLastDayOfMonth and the key on the next lines then read
		// real values, not -1.
		final String dateInicio = getFirstDayOfMonth(currentYear, currentMounth);
		final String dateFim = getLastDayOfMonth(currentYear, currentMounth);

		loadedMounthOnMounthChange.add(Integer.parseInt(currentYear + "" + currentMounth ));

		setMonth();

		RequestParams params = new RequestParams();
		// An empty member number is sent when none is stored.
		params.put("fk_numSocio", prefs.getString("numSocio", ""));

		if (!withoutDate) {
			params.put("dataInicio", dateInicio);
			params.put("dataFim", dateFim);
		} else {
			// The date filter result is read after removing the "dateFilter=1?" prefix and
			// splitting on "##": "dateFilter=1?A##B" sends A as the start and B as the end. If the
			// filter is unset or has no "##", the exception is swallowed and no range is sent.
			if (!calendarView && listView) {
				try {
					params.put("dataInicio", date.filterResult.replace("dateFilter=1?", "").split("##")[0]);
					params.put("dataFim", date.filterResult.replace("dateFilter=1?", "").split("##")[1]);
				} catch (Exception e) {}
			}
			
			params.put("pageOffset", pageOffset);
			params.put("pageSize", pageSize);
		} 

		// Asks the server to include the filter definitions in this response.
		if (getFilters) {
			params.put("getFilters", 1);
		}

		// Before filters exist, all six category ids are requested; afterwards only filters with
		// showFilter set are sent, in the list's sorted order.
		if (filterArrayList == null) {
			params.put("filter", "3,2,4,6,5,1");
		} else {
			ArrayList<String> filter = new ArrayList<String>();
			JSONObject selected = new JSONObject();
					
			for (Filter f : filterArrayList) {
				
				if (f.showFilter) {
					ArrayList<String> filterItemObject = new ArrayList<String>();
					filter.add(f.id + "");
					
					for (FilterItem fI : f.filterItems) {
						if (fI.selected) {
							// Option ids above 1000000 are sent as their quoted description
							// instead of the id, so an option with description X is sent as "X"
							// with quotes.
							if (fI.id > 1000000) {
								filterItemObject.add("\"" + fI.desc + "\"");
							} else {
								filterItemObject.add(fI.id + "");
							}
							
						}
					}
					
					if (!filterItemObject.isEmpty()) {
						try {
							
							// Maps each filter id to its selected options as one comma-joined
							// string, e.g. filter 2 with options 7 and 9 becomes "2":"7,9";
							// filters with no selection are left out.
							selected.put(String.valueOf(f.id), TextUtils.join(",", filterItemObject));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
			params.put("filter", TextUtils.join(",", filter));
			params.put("filterIds", selected);
		}

		// Falls back to the literal "accessToken" when no token is stored.
		RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
		RestClient.get("apiTasks.php?method=getAllAppointmentsByClientByPageOrDate", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				String text = "";
				try {
					// The body is decoded as UTF-8; if decoding fails, text stays empty and both
					// JSON parses below fail.
					text = new String(arg2, "UTF-8");
				} catch (UnsupportedEncodingException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(text);
					// A status outside 200–299 starts a token renewal and registers this fragment
					// as observer; onTokenChange then repeats the load or logs out.
					if (json.has("status")) {
						if ((json.getInt("status") < 200) || (json.getInt("status") > 299)) {
							mAccessTokenUtilities = AccessTokenUtilities.getInstance();
							mAccessTokenUtilities.registerObserver(VirtualGymScheduleFragment.this);
							((AccessTokenUtilities)mAccessTokenUtilities).generateAccessToken(mainActivity, mainActivity, customProgres);
							return;
						}
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				try {
					JSONObject json = new JSONObject(text);

					// The success flag arrives as a string: "0" only hides the progress dialog,
					// "1" processes the data, and any other value leaves the dialog shown.
					if (Integer.parseInt(json.getString("successGetAllAppointmentsByClientByPageOrDate")) == 0) {
						customProgres.hideProgress();
					} else if (Integer.parseInt(json.getString("successGetAllAppointmentsByClientByPageOrDate")) == 1) {
						try {
							// Filters are built from the first successful response only, and the
							// flag is cleared only after setUpFilters returns without an
							// exception.
							if (getFilters) {
								setUpFilters(new JSONObject(text));
								getFilters = false;
							}

							JSONArray jsonAppointments = new JSONArray();
							if (new JSONObject(text).has("getAllAppointmentsByClientByPageOrDate")) {
								jsonAppointments = new JSONObject(text).getJSONArray("getAllAppointmentsByClientByPageOrDate");
							}
							
							// An empty list page marks the end of the list. lastPage is reset when
							// the list is reloaded; until then, scrolling to the bottom stops
							// fetching more pages.
							if (withoutDate && jsonAppointments.length() == 0) {
								lastPage = true;
							}

							ArrayList<Calendar> trainningDays = new ArrayList<Calendar>();
							for (int i = 0 ; i < jsonAppointments.length(); i++) {
								JSONObject jsonObject = jsonAppointments.getJSONObject(i);

								// JSON nulls come back from getString as the text "null", and each
								// one is turned into a Java null; an empty color string also
								// becomes null.
								Item item = new Item(jsonObject.getInt("type"),
										jsonObject.getInt("id"),
										jsonObject.getInt("idStatus"),
										!jsonObject.getString("label1").equals("null")?jsonObject.getString("label1"):null,
										!jsonObject.getString("label2").equals("null")?jsonObject.getString("label2"):null,
										!jsonObject.getString("label3").equals("null")?jsonObject.getString("label3"):null,
										!jsonObject.getString("data").equals("null")?jsonObject.getString("data"):null,
										!jsonObject.getString("hora").equals("null")?jsonObject.getString("hora"):null,
										!jsonObject.getString("duracao").equals("null")?jsonObject.getString("duracao"):null,
										!jsonObject.getString("color").equals("")?jsonObject.getString("color"):null);

								// A pending message target opens its detail screen only if it is a
								// type 1 item with the same id. Every item of the page is checked;
								// the target is cleared after the loop.
								if (mainActivity.messageToReadAppointments != null && mainActivity.messageToReadAppointments.equals(String.valueOf(item.id)) && item.type == 1) {
									Fragment fragment = new VirtualGymScheduleDetailFragment();
									Bundle bundle = new Bundle();
									bundle.putString("label1", item.label1);
									bundle.putString("label2", item.label2);
									bundle.putString("data", item.data);
									bundle.putString("hour", item.hour);
									bundle.putString("duration", item.duration);
									bundle.putInt("id", item.id);
									bundle.putInt("idStatus", item.idStatus);
									fragment.setArguments(bundle);

									mainActivity.changeFragment(mainActivity.getSafeString(R.string.events_details), false, fragment);
								}

								// Dated loads add to the month cache and list loads add to the
								// page list, so repeated pages add to what is already there.
								if (!withoutDate) {
									arrayOfAppointments.add(item);
								} else {
									arrayOfAppointments2.add(item);
								}

								try {
									Calendar calendar = Calendar.getInstance();
									Date myDate;
									// Each item's yyyy-MM-dd date also marks its day on the
									// calendar; a date that does not parse is skipped only for the
									// marking.
									myDate = simpleDateFormatDateDataBase.parse(jsonObject.getString("data"));
									calendar.setTime(myDate);
									trainningDays.add(calendar);
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
							// The message target is cleared even when no matching item was on this
							// page, so it is used by one response only.
							mainActivity.messageToReadAppointments = null;
							viewCalendar.addTrainningDays(trainningDays);

							// Calendar mode redraws the selected day and list mode refreshes the
							// paged adapter.
							if (!withoutDate) {
								updateEvents();
							} else {
								updateEvents2();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						customProgres.hideProgress();

						// currentMounth is 0-based, so it is shifted to the 1-based month that
						// loadMounthEvents expects.
						if (currentMounth != -1 && currentYear != -1) {
							loadMounthEvents(currentMounth + 1, currentYear);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					customProgres.hideProgress();
				}
				// This flag is not reached on the token-renewal return above; a JSON error inside
				// the inner try still reaches it.
				isLoadingMoreItems = false;
			}

			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
				// A failed request only hides the progress dialog and clears the loading flag, so
				// the current rows stay on screen.
				customProgres.hideProgress();
				isLoadingMoreItems = false;
			}
		});

	}

	/**
	 * Rebuilds both filter lists from the "filters" array; a missing array throws to the caller,
	 * which leaves getFilters set, so filters are requested again on the next load.
	 */
	private void setUpFilters(JSONObject response) throws JSONException {
		filterArrayList = new ArrayList<Filter>();
		filterArrayList2 = new ArrayList<Filter>();
		JSONArray array = response.getJSONArray("filters");

		for (int i = 0; i < array.length(); i++) {
			// A malformed entry is skipped on its own, so the remaining filters still load.
			try {
				JSONObject object = array.getJSONObject(i);

				JSONArray array2 = object.getJSONArray("listOptions");
				int id = object.getInt("id");
				ArrayList<FilterItem> filterItems = new ArrayList<FilterItem>();

				for (int y = 0; y < array2.length(); y++) {
					JSONObject object2 = array2.getJSONObject(y);

					// Each option keeps the server's initial selected state, which
					// getAllAppointments later reads to build the filter parameters.
					FilterItem fI = new FilterItem(object2.getInt("id"),
							object2.getString("desc"),
							object2.getBoolean("selected"));

					filterItems.add(fI);
				}

				if (id == 3) {
					filterTrainPlan = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));
					filterArrayList.add(filterTrainPlan);
					filterArrayList2.add(filterTrainPlan);

				} else if (id == 2) {
					filterGroupClasses = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));
					filterArrayList.add(filterGroupClasses);
					filterArrayList2.add(filterGroupClasses);

				} else if (id == 4) {
					filterPTSession = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));
					filterArrayList.add(filterPTSession);
					filterArrayList2.add(filterPTSession);

				} else if (id == 6) {
					filterOtherReservation = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));
					filterArrayList.add(filterOtherReservation);
					filterArrayList2.add(filterOtherReservation);

				} else if (id == 1) {
					filterTasks = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));
					filterArrayList.add(filterTasks);
					filterArrayList2.add(filterTasks);

				} else if (id == 5) {
					filterEntrance = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));
					filterArrayList.add(filterEntrance);
					filterArrayList2.add(filterEntrance);
				} else if (id == 7) {
					// The date filter goes only to the list-mode list, so calendar requests never
					// carry a user date range.
					date = new Filter(id,
							object.getString("desc"),
							object.getInt("type"),
							filterItems,
							object.getInt("order"));

					filterArrayList2.add(date);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// Only the calendar list is sorted, using Filter's own ordering; the list-mode list keeps
		// the server order.
		Collections.sort(filterArrayList);
		final FilterArrayList f1 = new FilterArrayList(filterArrayList);
		final FilterArrayList f2 = new FilterArrayList(filterArrayList2);

		// The button opens the filter screen with the list for the current mode, as captured when
		// the filters were built.
		imageViewFilter.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				try {
					Fragment fragment = new VirtualGymFiltersFragment();
					Bundle bundle = new Bundle();
					// List mode gets the list that includes the date filter.
					if (!calendarView && listView) {
						bundle.putSerializable("filterArrayList", f2);
					} else {
						bundle.putSerializable("filterArrayList", f1);
					}

					bundle.putSerializable("canHideFilter", 1);
					fragment.setArguments(bundle);

					mainActivity.changeFragment(mainActivity.getSafeString(R.string.filtros_exercise_albel), false, fragment);
				} catch (Exception e) {}
			}
		});
	}

	/**
	 * Returns the first day of the given month as yyyy-MM-dd, with month 0-based. A -1 month or
	 * year is replaced with today's value and is also stored in currentMounth or currentYear,
	 * which later steps in getAllAppointments rely on.
	 */
	public String getFirstDayOfMonth(int year, int mounth) {
		Calendar calendar = Calendar.getInstance();
		if (mounth == -1) {
			mounth = calendar.get(Calendar.MONTH);
			currentMounth = mounth;
		}
		if (year == -1) {
			year = calendar.get(Calendar.YEAR);
			currentYear = year;
		}
		calendar.set(Calendar.DAY_OF_MONTH, 1);  
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DATE, -1);

		Calendar calendar2 = Calendar.getInstance();
		// Seconds through hours are zeroed, and the formatted result depends only on year, month
		// and day 1.
		calendar2.set(year, mounth, 1, 0, 0, 0);
		return simpleDateFormatDateDataBase.format(calendar2.getTime()) ;
	}

	/**
	 * Returns the last day of the given 0-based month as yyyy-MM-dd; unlike getFirstDayOfMonth, it
	 * does not write -1 replacements back into the fields.
	 */
	public String getLastDayOfMonth(int year, int mounth) {
		Calendar calendar = Calendar.getInstance();
		if (mounth == -1) {
			mounth = calendar.get(Calendar.MONTH);
		}
		if (year == -1) {
			year = calendar.get(Calendar.YEAR);
		}
		calendar.set(Calendar.YEAR, year);
		// Starting from day 1 means adding one month lands on the 1st of the next month, and
		// stepping back one day gives the last day of the target month.
		calendar.set(Calendar.DAY_OF_MONTH, 1);   
		calendar.set(Calendar.MONTH, mounth);
		calendar.add(Calendar.MONTH, 1);
		calendar.add(Calendar.DATE, -1);
		// For month index 1 in a non-leap year this gives 28, and for month index 0 it gives 31.
		int maxDays = calendar.get(Calendar.DAY_OF_MONTH);

		Calendar calendar2 = Calendar.getInstance();
		calendar2.set(year, mounth, maxDays, 0, 0, 0);
		return simpleDateFormatDateDataBase.format(calendar2.getTime()) ;
	}

	/**
	 * One schedule row as parsed from the server. It is sortable for display and can be passed in
	 * a Bundle to the group class details screen.
	 */
	public static class Item implements Comparable<Item>, Parcelable{
		Integer type = 0, id = 0, idStatus = 0;
		public String label1 = null, label2 = null;
		String label3 = null, data = null;
		public String hour = null, duration = null, cor = null;
		/**
		 * Flags set by the adapter when this row first shows a date or year header, so a rebind
		 * keeps the header on the same row.
		 */
		boolean addDate = false, addYear = false;
		public Item(Integer type, Integer id, Integer idStatus, String label1, String label2, String label3, String data, String hour, String duration, String cor){
			this.type = type;
			this.id = id;
			this.idStatus = idStatus;
			this.label1 = label1;
			this.label2 = label2;
			this.label3 = label3;
			this.data = data;
			this.hour = hour;
			this.duration = duration;
			this.cor = cor;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			if (type == null) {
				dest.writeByte((byte) (0));
			} else {
				dest.writeByte((byte) (1));
				dest.writeInt(type);
			}
			if (id == null) {
				dest.writeByte((byte) (0));
			} else {
				dest.writeByte((byte) (1));
				dest.writeInt(id);
			}
			if (idStatus == null) {
				dest.writeByte((byte) (0));
			} else {
				dest.writeByte((byte) (1));
				dest.writeInt(idStatus);
			}
			dest.writeString(label1);
			dest.writeString(label2);
			dest.writeString(label3);
			dest.writeString(data);
			dest.writeString(hour);
			dest.writeString(duration);
			dest.writeString(cor);
			dest.writeByte((byte) (addDate ? 1 : 0));
			dest.writeByte((byte) (addYear ? 1 : 0));
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Reads fields in the order writeToParcel wrote them, using the presence bytes to restore
		 * null Integers.
		 */
		protected Item(Parcel in) {
			if (in.readByte() == 0) {
				type = null;
			} else {
				type = in.readInt();
			}
			if (in.readByte() == 0) {
				id = null;
			} else {
				id = in.readInt();
			}
			if (in.readByte() == 0) {
				idStatus = null;
			} else {
				idStatus = in.readInt();
			}
			label1 = in.readString();
			label2 = in.readString();
			label3 = in.readString();
			data = in.readString();
			hour = in.readString();
			duration = in.readString();
			cor = in.readString();
			addDate = in.readByte() != 0;
			addYear = in.readByte() != 0;
		}

		/**
		 * Used by Parcel to rebuild Items, for example the Item put in the group class details
		 * bundle.
		 */
		public static final Creator<Item> CREATOR = new Creator<Item>() {
			@Override
			public Item createFromParcel(Parcel in) {
				return new Item(in);
			}

			@Override
			public Item[] newArray(int size) {
				return new Item[size];
			}
		};

		@Override
		public int compareTo(Item item2) {
			SimpleDateFormat simpleDateFormatHourDataBase = new SimpleDateFormat("HH:mm:ss");
			if (data == null || item2.data == null) {
				return 0;
			}
			try {
				Date date1 = simpleDateFormatHourDataBase.parse(data);
				Date date2 = simpleDateFormatHourDataBase.parse(item2.data);

				if (date1.before(date2)) {
					return -1;
				} else if (date1.equals(date2)) {
					return 0;
				} else {
					return 1;
				}

			} catch (ParseException e) {
			}

			return 0;
		}
	}

	/**
	 * Binds Items into schedule rows. It shows or hides date and year headers, sets labels, colors
	 * and icons, and sets the click action by item type.
	 */
	class CustomAdapter extends Adapter<ViewHolderFilters>{
		List<Item> items;
		/**
		 * Dates and years that already have a header in this adapter; a later row with the same
		 * value shows no header.
		 */
		List<String> dates = new ArrayList<String>(), years = new ArrayList<String>();
		LinearLayoutManager linearLayoutManager;
		/**
		 * true hides all date headers, which suits the single-day calendar list; the list view
		 * passes false.
		 */
		Boolean withoutDates = true;

		public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items){
			this.linearLayoutManager = linearLayoutManager;
			this.items = items;
		}

		public CustomAdapter(LinearLayoutManager linearLayoutManager, List<Item> items, Boolean withoutDates){
			this.linearLayoutManager = linearLayoutManager;
			this.items = items;
			this.withoutDates = withoutDates;
		}

		public void setItems(List<Item> items) {
			this.items = items;
		}

		@Override
		public ViewHolderFilters onCreateViewHolder(ViewGroup parent, int viewType) {
			View vi = LayoutInflater.from(mainActivity).inflate(R.layout.schedule_item_layout, parent, false);
			return new ViewHolderFilters(vi);
		}

		@Override
		public void onBindViewHolder(ViewHolderFilters holder, final int position) {
			final Item item = items.get(position);

			// Only the first row gets 20 pixels of top padding.
			holder.vi.setPadding(0, position == 0 ? 20 : 0, 0, 0);

			String year = "";
			String todayYear = "";
			try {
				// If data does not parse, year stays empty and the year header is never shown for
				// this row.
				year = simpleDateFormatDisplayYear.format(simpleDateFormatDateDataBase.parse(item.data));
				todayYear = simpleDateFormatDisplayYear.format(new Date());
			} catch (ParseException e) {}

			// A date header shows when the date has not been seen yet or when this row already
			// owns the header. Marking the row as owner keeps the header on it when the view is
			// rebound after scrolling.
			if (withoutDates) {
				holder.textViewDate.setVisibility(View.GONE);
				holder.linearLayoutYear.setVisibility(View.GONE);
			} else if (!dates.contains(item.data) || item.addDate) {
				holder.textViewDate.setVisibility(View.VISIBLE);
				try {
					holder.textViewDate.setText(simpleDateFormatDisplayDate.format(simpleDateFormatDateDataBase.parse(item.data)));
				} catch (ParseException e) {
					holder.textViewDate.setText(item.data);
				}
				item.addDate = true;
				dates.add(item.data);

				// The year header shows only for years other than the current one; within the
				// current year only day and month are shown.
				if ((!years.contains(year) || item.addYear) && !year.equals("") && !todayYear.equals(year)) {
					holder.linearLayoutYear.setVisibility(View.VISIBLE);
					holder.textViewYear.setText(year);
					item.addYear = true;
					years.add(year);
				} else {
					holder.linearLayoutYear.setVisibility(View.GONE);
				}
			} else {
				holder.textViewDate.setVisibility(View.GONE);
				holder.linearLayoutYear.setVisibility(View.GONE);
			}

			if (item.label1 != null) {
				holder.textViewLabel1.setText(item.label1);
				holder.textViewLabel1.setVisibility(View.VISIBLE);
			} else {
				holder.textViewLabel1.setVisibility(View.GONE);
			}
			if (item.label2 != null) {
				holder.textViewLabel2.setText(item.label2);
				holder.textViewLabel2.setVisibility(View.VISIBLE);
			} else {
				holder.textViewLabel2.setVisibility(View.GONE);
			}

			if (item.label3 != null) {
				String capitalizeWord = item.label3.substring(0, 1).toUpperCase() + item.label3.substring(1).toLowerCase();
				// Status 1 and 2 replace the label with fixed confirmed or rejected text and
				// color; any other status shows label3 capitalized, e.g. "PENDING" becomes
				// "Pending".
				if (item.idStatus == 1) {
					holder.textViewLabel3.setText(R.string.presence_confirmed_label);
					holder.textViewLabel3.setTextColor(Color.parseColor("#00C873"));
				} else if (item.idStatus == 2) {
					holder.textViewLabel3.setText(R.string.presence_rejected_label);
					holder.textViewLabel3.setTextColor(Color.parseColor("#DC5041"));
				} else {
					holder.textViewLabel3.setText(capitalizeWord);
					if (item.cor != null && !item.cor.equals("")) {
						try {
							// Parses the "rgb(r,g,b)" form, so "rgb(10,20,30)" gives red 10, green
							// 20, blue 30; a value that cannot be parsed leaves the text color
							// unchanged.
							String[] splittedColor = item.cor.replace("rgb(", "").replace(")", "").split(",");
							holder.textViewLabel3.setTextColor(Color.rgb(Integer.parseInt(splittedColor[0]),
									Integer.parseInt(splittedColor[1]),
									Integer.parseInt(splittedColor[2])));
						} catch (Exception e) {}
					}
				}

				holder.textViewLabel3.setVisibility(View.VISIBLE);
			} else {
				holder.textViewLabel3.setVisibility(View.GONE);
			}

			Date myDate = null;
			try {
				myDate = simpleDateFormatDateTimeDataBase.parse(item.data +  " " + item.hour);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// getLayoutParams returns the view's own params object, so parms2 and the parms
			// objects below are the same object, and heights set on one take effect with either
			// setLayoutParams call.
			RelativeLayout.LayoutParams parms2 = (RelativeLayout.LayoutParams)  holder.imageViewNext.getLayoutParams();
			parms2.height = LayoutUtilities.dp2px(mainActivity, 60);

			// Types 4 and 5 hide the arrow with zero width and remove any click listener left from
			// a reused row; type 5 also collapses its height to 0.
			if (item.type == 4 || item.type == 5) {
				//Entry club
				//Pt session
				holder.imageViewNext.setVisibility(View.INVISIBLE);
				if (item.type == 5) {
					parms2.height = LayoutUtilities.dp2px(mainActivity, 0);
				}
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams)  holder.imageViewNext.getLayoutParams();
				parms.width = 0;
				holder.imageViewNext.setLayoutParams(parms);
				holder.vi.setOnClickListener(null);
			} else {
				holder.imageViewNext.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams parms = (RelativeLayout.LayoutParams)  holder.imageViewNext.getLayoutParams();
				parms.width = LayoutUtilities.dp2px(mainActivity, 40);
				holder.imageViewNext.setLayoutParams(parms);
				if (item.type == 6) {
					holder.vi.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							String myDay = item.data;
							String myDayHour = item.hour;
							ArrayList<Integer> idOpcoesReservaList = new ArrayList<Integer>();
							idOpcoesReservaList.add(0);
							ArrayList<Integer> durationsList = new ArrayList<Integer>();
							// A missing duration defaults to "30'" on the item itself. The
							// apostrophe is stripped to get minutes, so "45'" gives 45.
							if (item.duration == null) {
								item.duration = "30'";
							}
							durationsList.add(Integer.parseInt(item.duration.replace("'", "")));
							ArrayList<String> opcoesDuracaoList = new ArrayList<String>();
							opcoesDuracaoList.add(item.duration);

							Fragment fragment = new VirtualGymReserveGymReservation();
							Bundle bundle = new Bundle();
							bundle.putIntegerArrayList("idOpcoesReservaList", idOpcoesReservaList);
							bundle.putIntegerArrayList("durationsList", durationsList);
							bundle.putStringArrayList("opcoesDuracaoList", opcoesDuracaoList);
							bundle.putString("data_reserva", myDay + " " + myDayHour);
							bundle.putInt("fk_idGinasio", 0);
							bundle.putInt("fk_idTiposReserva", 0);
							bundle.putInt("duration", Integer.parseInt(item.duration.replace("'", "")));
							bundle.putInt("id", item.id);
							bundle.putBoolean("definitive", true);
							bundle.putString("descricaoTiposReserva", item.label1);
							fragment.setArguments(bundle);

							mainActivity.changeFragment(MenuTitles.title_Mapa_de_Aulas, false,  fragment);
						}
					});
				}

				if (item.type == 3) {
					holder.vi.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							VirtualGymTrainningPlanResumeFragment.fromFinalize = false;

							Fragment fragment = new VirtualGymTrainningPlanResumeFragment();
							Bundle bundle = new Bundle();
							bundle.putInt("idClientesHistoricoTreinosAtividadesGrupo", item.id);
							// The plan letter is the first character of label1 after the plan
							// prefix from the string resource is removed.
							bundle.putChar("plano", item.label1.replace(mainActivity.getSafeString(R.string.plano_to_split), "").charAt(0));
							bundle.putString("observacoes","");
							bundle.putBoolean("insertUnFinishedExercises", true);
							bundle.putBoolean("hideFeito", true);
							fragment.setArguments(bundle);

							mainActivity.changeFragment(String.format(mainActivity.getSafeString(R.string.plano_format_resume_2), item.label1) , false,  fragment);
						}
					});
				}

				holder.imageViewNext.setLayoutParams(parms2);

				if (item.type == 1) {
					//When the appointment is not confirmed
					if (item.id > 1000000000) {
						holder.vi.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								Fragment fragment = new VirtualGymCheckPtAvailability();
								Bundle bundle = new Bundle();
								bundle.putInt("idReservation", item.id - 1000000000);
								fragment.setArguments(bundle);

								mainActivity.changeFragment(mainActivity.getSafeString(R.string.sugest), false,  fragment);
							}
						});
					} else {
						holder.vi.setOnClickListener(new OnClickListener() {
							public void onClick(View arg0) {
								Fragment fragment = new VirtualGymScheduleDetailFragment();
								Bundle bundle = new Bundle();
								bundle.putString("label1", item.label1);
								bundle.putString("label2", item.label2);
								bundle.putString("data", item.data);
								bundle.putString("hour", item.hour);
								bundle.putString("duration", item.duration);
								bundle.putInt("id", item.id);
								bundle.putInt("idStatus", item.idStatus);
								fragment.setArguments(bundle);

								mainActivity.changeFragment(mainActivity.getSafeString(R.string.events_details), false, fragment);
							}
						});
					}
				}

				if (item.type == 2) {
					holder.vi.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							RequestParams params = new RequestParams();
							params.put("dataAtividade", item.data);
							params.put("fk_idFuncionariosAtividadesGrupo", item.id);

							RestClient.currentToken = mainActivity.getSharedPreferences("com.virtualgym", Context.MODE_PRIVATE).getString("accessToken", "accessToken");
							// The click first fetches class info for the item's date and id and
							// only then opens the details screen; a "0" flag or a failure only
							// hides the dialog.
							RestClient.get("apiGroupClasses.php?method=getGroupClassInformationByDayAndId", params, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
									String text = "";
									try {
										text = new String(arg2, "UTF-8");
									} catch (UnsupportedEncodingException e1) {
										e1.printStackTrace();
									}
									try {
										JSONObject json = new JSONObject(text);
										if (Integer.parseInt(json.getString("successGetGroupClassInformationByDayAndId")) == 0) {
											customProgres.hideProgress();
										} else if (Integer.parseInt(json.getString("successGetGroupClassInformationByDayAndId")) == 1) {
											Fragment fragment = new VirtualGroupClassesDetailsFragment();
											Bundle bundle = new Bundle();
											// The Item is passed whole through its Parcelable
											// support, together with the raw info and reservesInfo
											// JSON text.
											bundle.putParcelable("item", item);
											bundle.putString("info", json.getJSONObject("info").toString());
											bundle.putString("reservesInfo", json.getJSONObject("reservesInfo").toString());
											fragment.setArguments(bundle);

											mainActivity.changeFragment(mainActivity.getSafeString(R.string.group_classes_details_label), false, fragment);
											customProgres.hideProgress();
										}

									} catch (JSONException e) {
										e.printStackTrace();
										customProgres.hideProgress();
									}
								}

								@Override
								public void onFailure(int arg0, Header[] arg1, byte[] arg2, Throwable arg3) {
									customProgres.hideProgress();
								}

							});

						}
					});
				}
			}

			// Durations missing the minute mark get one added, so "45" is shown as "45'".
			if (item.duration != null) {
				if (item.duration.contains("'")) {
					holder.textViewDuration.setText(item.duration);
				} else {
					holder.textViewDuration.setText(item.duration + "'");
				}
				holder.textViewDuration.setVisibility(View.VISIBLE);
			} else {
				holder.textViewDuration.setVisibility(View.GONE);
			}

			String hour = null;
			try {
				if (item.hour != null) {
					// Database hours like "09:30:00" are shown as "09:30"; a missing or unparsable
					// hour hides the field.
					Date date = simpleDateFormatHourDataBase.parse(item.hour);
					hour = simpleDateFormatHourDisplay.format(date);
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
			if (hour != null) {
				holder.textViewHour.setText(hour);
				holder.textViewHour.setVisibility(View.VISIBLE);
			} else {
				holder.textViewHour.setVisibility(View.GONE);
			}

			// Type 1 and any type outside 2–6 keep the default event icon.
			int icon = R.drawable.evento_schedule;
			if (item.type == 1) {
			} else if (item.type == 2) {
				icon = R.drawable.aula_grupo_schedule;
			} else if (item.type == 3) {
				icon = R.drawable.plano_treino_schedule;
			} else if (item.type == 4) {
				icon = R.drawable.sessao_pt_schedule;
			} else if (item.type == 5) {
				icon = R.drawable.entrada_clube_schedule;
			} else if (item.type == 6) {
				icon = R.drawable.other_schedule;
			}
			holder.imageView1.setImageResource(icon);

			// Unconfirmed suggestions get a marked background; every other row resets it, because
			// holders are reused.
			if (item.type == 1 && item.id > 1000000000) {
				holder.relativeLayoutMain.setBackgroundResource(R.drawable.not_confirmed);
			} else {
				holder.relativeLayoutMain.setBackgroundColor(0);
			}

			// validTime is true only when the item's date and hour parse and lie after the current
			// time.
			Boolean validTime = false;
			try {
				Date dateEventHour = simpleDateFormatDateTimeDataBase.parse(item.data +  " " + item.hour);
				if (dateEventHour.after(new Date())) {
					validTime = true;
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// A future type 1 item with status 3 gets the white arrow and the indicator dot.
			if (item.type == 1 && item.idStatus == 3 && validTime) {
				holder.imageViewNext.setImageResource(R.drawable.seta_branco);
				holder.imageViewball.setVisibility(View.VISIBLE);
			} else {
				holder.imageViewNext.setImageResource(R.drawable.direita_110);
				holder.imageViewball.setVisibility(View.GONE);
			}

			holder.cardView.setCardElevation(0);
		}

		@Override
		public int getItemCount() {
			return items.size();
		}
	}

	/**
	 * Holds the row's views so each bind does not repeat the findViewById lookups.
	 */
	class ViewHolderFilters extends RecyclerView.ViewHolder{
		View vi;
		RelativeLayout linearLayoutYear;
		TextView textViewLabel1, textViewLabel2, textViewLabel3, textViewHour, textViewDuration, textViewDate, textViewYear;
		ImageView imageViewball, imageView1, imageView2, imageViewNext;
		RelativeLayout relativeLayoutMain;
		CardView cardView;
		public ViewHolderFilters(View vi) {
			super(vi);
			this.vi = vi;
			this.imageViewball = (ImageView) vi.findViewById(R.id.imageViewball);
			this.imageView1 = (ImageView) vi.findViewById(R.id.imageView1);
			this.imageView2 = (ImageView) vi.findViewById(R.id.imageView2);
			this.imageViewNext = (ImageView) vi.findViewById(R.id.imageViewNext);
			this.textViewLabel1 = (TextView) vi.findViewById(R.id.textViewLabel1);
			this.textViewLabel2 = (TextView) vi.findViewById(R.id.textViewLabel2);
			this.textViewLabel3 = (TextView) vi.findViewById(R.id.textViewLabel3);
			this.textViewHour = (TextView) vi.findViewById(R.id.textViewHour);
			this.textViewDuration = (TextView) vi.findViewById(R.id.textViewDuration);
			this.textViewDate = (TextView) vi.findViewById(R.id.textViewDate);
			this.linearLayoutYear = (RelativeLayout) vi.findViewById(R.id.linearLayoutYear);
			this.textViewYear = (TextView) vi.findViewById(R.id.textViewYear);
			this.relativeLayoutMain = (RelativeLayout) vi.findViewById(R.id.relativeLayoutMain);
			this.cardView = (CardView) vi.findViewById(R.id.cardView);
		}
	}

	/**
	 * Sorts the month cache and then shows the rows for the calendar's selected day, using the
	 * same yyyy-MM-dd key the calendar listener builds.
	 */
	public void updateEvents() {
		try {
			if (arrayOfAppointments != null && arrayOfAppointments.size() > 0) {
				// Collections.sort is stable, so items that compare as equal keep the order the
				// server returned them in.
				Collections.sort(arrayOfAppointments);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		Day day = viewCalendar.getSelectedDay();
		String select = day.getYear() + "-";
		select += ((int) (day.getMonth()) + 1 < 10?
				"0" + ((int) (day.getMonth()) + 1) + "-":
					((int) (day.getMonth()) + 1) + "-");
		select += ((int) (day.getDay()) < 10?
				("0" + ((int) day.getDay())):
					((int) day.getDay()) + "");

		updateAdapter(select);
	}

	/**
	 * Shows only items whose data string equals the selected day key exactly. A new adapter is
	 * made on each call, so its date and year header lists start empty.
	 */
	private void updateAdapter(String select) {
		List<Item> items = new ArrayList<Item>();
		for (Item item: arrayOfAppointments) {
			if (item.data.equals(select)) {
				items.add(item);
			}
		}

		// An empty day shows the placeholder, and a downward swipe on it reloads the whole month.
		if (items.size() == 0) {
			listOfAppointments.setVisibility(View.GONE);
			textViewNoEvent.setVisibility(View.VISIBLE);
			imageViewNoEvent.setVisibility(View.VISIBLE);
			linearLayoutNoEvents.setVisibility(View.VISIBLE);

			OnSwipeTouchListener onSwipeTouchListener = new OnSwipeTouchListener(mainActivity){
				@Override
				public void onSwipeBottom() {
					loadedMounthOnMounthChange.clear();
					getAllAppointments(false, true);
				}
			};

			linearLayoutNoEvents.setOnTouchListener(onSwipeTouchListener);
		} else {
			listOfAppointments.setVisibility(View.VISIBLE);
			textViewNoEvent.setVisibility(View.GONE);
			imageViewNoEvent.setVisibility(View.GONE);
			linearLayoutNoEvents.setVisibility(View.GONE);
			final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
			final CustomAdapter adapter = new CustomAdapter(linearLayoutManager, items);
			listOfAppointments.setAdapter(adapter);
			listOfAppointments.setLayoutManager(linearLayoutManager);
			listOfAppointments.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);
					int indexTop = linearLayoutManager.findFirstCompletelyVisibleItemPosition();

					// A fling that settles with the first row fully visible counts as
					// pull-to-refresh and reloads the month unless a load is already running.
					if (indexTop == 0) {
						if (newState == RecyclerView.SCROLL_STATE_SETTLING && !isLoadingMoreItems) {
							loadedMounthOnMounthChange.clear();
							getAllAppointments(false, true);
						}
					}
				}
			});
		}
	}

	/**
	 * Shows the whole page list in list mode. The adapter is created once and then only given the
	 * new items, so the scroll position is kept as pages are added.
	 */
	private void updateEvents2() {
		try {
			if (arrayOfAppointments2 != null && arrayOfAppointments2.size() > 0) {
				Collections.sort(arrayOfAppointments2);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		List<Item> items = new ArrayList<Item>();
		for (Item item: arrayOfAppointments2) {
			items.add(item);
		}

		if (items.size() == 0) {
			listOfAppointments2.setVisibility(View.GONE);
			textViewNoEvent.setVisibility(View.VISIBLE);
		} else {
			listOfAppointments2.setVisibility(View.VISIBLE);
			textViewNoEvent.setVisibility(View.GONE);

			if (adapter2 == null) {
				linearLayoutManager2 = new LinearLayoutManager(mainActivity, RecyclerView.VERTICAL, false);
				adapter2 = new CustomAdapter(linearLayoutManager2, items, false);
				listOfAppointments2.setAdapter(adapter2);
				listOfAppointments2.setLayoutManager(linearLayoutManager2);
			} else {
				// Clearing the seen dates lets the date headers be worked out again for the new
				// item list on the next bind.
				adapter2.dates.clear();
				adapter2.setItems(items);
				adapter2.notifyDataSetChanged();
			}

			listOfAppointments2.setOnScrollListener(new RecyclerView.OnScrollListener() {
				@Override
				public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
					super.onScrolled(recyclerView, dx, dy);
					// The visible count is last minus first plus one, so rows 10 to 19 visible
					// give 10.
					int indexTop = linearLayoutManager2.findFirstVisibleItemPosition();
					int visibleItemCount = linearLayoutManager2.findLastVisibleItemPosition() - indexTop + 1;
					int totalItemCount = linearLayoutManager2.getItemCount();
					// Returns while nothing has been laid out yet, so that state does not count as
					// reaching the bottom.
					if (indexTop == 0 && visibleItemCount == 0) {
						return;
					}
					// With first row 40, 10 visible and 50 items, 40 + 10 = 50 means the bottom is
					// reached and the next page is fetched, unless a load is running or the last
					// page was already seen.
					if (indexTop + visibleItemCount == totalItemCount) {
						if (!isLoadingMoreItems && !lastPage) {
							getAllAppointments(true, false);
						}
					}
				}

				@Override
				public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
					super.onScrollStateChanged(recyclerView, newState);

					int indexTop = linearLayoutManager2.findFirstVisibleItemPosition();

					// A settling fling at the top of the list restarts it from page 1.
					if (indexTop == 0) {
						if (newState == RecyclerView.SCROLL_STATE_SETTLING && !isLoadingMoreItems) {
							getAllAppointments(true, true);
						}
					}
				}
			});
		}
	}


	/**
	 * Adds calendar tags for the events of one 1-based month and year, and then reloads the
	 * calendar's events in one step.
	 */
	private void loadMounthEvents(Integer setMounth, Integer setYear) {
		if (loadMounth.containsKey(setMounth)) {
			if (loadMounth.get(setMounth).containsKey(setYear)) {
				return;
			} else {
				loadMounth.put(setMounth, new HashMap<Integer, Boolean>());
				loadMounth.get(setMounth).put(setYear, true);
			}
		} 
		for (Map.Entry<String, ArrayList<Integer>> entry: arrayOfEvents.entrySet()) {
			// A key starting with yyyy-07-09 gives month 7 and day 9; the tag is placed at month
			// index 6, because the calendar counts months from 0.
			String splitedData = entry.getKey().split(" ")[0];
			String year = splitedData.split("-")[0];
			String mounth = splitedData.split("-")[1];
			String day = splitedData.split("-")[2].split(" ")[0];

			if (Integer.parseInt(mounth) == setMounth && Integer.parseInt(year) == setYear) {
				for (Integer i : entry.getValue()) {
					// A 0 in the day's list adds a tag holding only 0; any other value adds the
					// day's whole list.
					if (i == 0) {
						ArrayList<Integer> newList = new ArrayList<Integer>();
						newList.add(0);
						viewCalendar.addEventTagNoReload(Integer.parseInt(year), Integer.parseInt(mounth)-1, Integer.parseInt(day), new ArrayList<Integer>(newList));
					} else {
						viewCalendar.addEventTagNoReload(Integer.parseInt(year), Integer.parseInt(mounth)-1, Integer.parseInt(day), entry.getValue());
					}
				}
			}
		}

		// Allows the calendar to change again and redraws all tags added above without a reload
		// for each one.
		viewCalendar.canChangeCalendar = true;
		viewCalendar.reloadEvents();
	}

	@Override
	public void onTokenChange(Integer returnCode) {
		// A renewed token (1) repeats the load; any other result logs the user out.
		if (returnCode != 1) {
			mainActivity.logout();
		} else {
			update();
		}
	}

	/**
	 * Applying a filter marks it active. The agenda reloads with it once, from update(), which
	 * MainActivity calls when the filter screen closes and the agenda shows again.
	 */
	@Override
	public void filter() {
		imageViewFilterAtive.setVisibility(View.VISIBLE);
	}
}
