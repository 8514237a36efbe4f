/*
 * A small stand-in for the month calendar widget of com.azurechen.fcalendar (the app used a changed
 * copy of it), written from the app's calls in the schedule and the session booking screens.
 *
 * A vertical LinearLayout of week rows holding one TextView a day of the adapter's month (its tag
 * is the Day). Tapping a day between minDate and maxDate selects it and calls onDaySelect and
 * onItemClick; select(Day) selects a day from code (a day outside the shown month leaves no cell
 * marked). The selected day is filled, training days are shaded and bold, days with event tags get
 * a dot of each tag colour, days out of range are greyed. prevMonth and nextMonth move the month
 * (while canChangeCalendar) and call onMonthChange; collapse shows only the week of the selected
 * day, expand shows them all again; reloadEvents shows the tags added without reload and, while
 * the calendar is shown, calls onDataUpdate.
 */
package com.azurechen.fcalendar.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.azurechen.fcalendar.data.CalendarAdapter;
import com.azurechen.fcalendar.data.Day;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlexibleCalendar extends LinearLayout {

    public interface CalendarListener {
        void onDaySelect();

        void onItemClick(View v);

        void onDataUpdate();

        void onMonthChange();

        void onWeekChange(int position);
    }

    private static final int SELECTED_COLOR = Color.rgb(65, 140, 210);
    private static final int TRAINNING_COLOR = Color.rgb(221, 235, 247);
    private static final int OUT_OF_RANGE_COLOR = Color.rgb(190, 190, 190);
    private static final int DEFAULT_TAG_COLOR = Color.DKGRAY;

    /** While false, prevMonth and nextMonth do nothing. */
    public boolean canChangeCalendar = true;
    /** The first and the last day that a tap can select; null for no limit. */
    public Calendar minDate, maxDate;

    private CalendarAdapter mAdapter;
    private CalendarListener mListener;
    private Day mSelectedDay;
    private boolean mExpanded = true;
    private final Map<Integer, Set<Integer>> mEventTags = new HashMap<>();
    private final Set<Integer> mTrainningDays = new HashSet<>();
    private final List<TextView> mDayViews = new ArrayList<>();

    public FlexibleCalendar(Context context) {
        this(context, null);
    }

    public FlexibleCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        Calendar today = Calendar.getInstance();
        mSelectedDay = new Day(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
    }

    public void setAdapter(CalendarAdapter adapter) {
        mAdapter = adapter;
        buildMonth();
    }

    public void setCalendarListener(CalendarListener listener) {
        mListener = listener;
    }

    public Day getSelectedDay() {
        return mSelectedDay;
    }

    public int getYear() {
        return mAdapter.getYear();
    }

    public int getMonth() {
        return mAdapter.getMonth();
    }

    public void prevMonth() {
        changeMonth(-1);
    }

    public void nextMonth() {
        changeMonth(1);
    }

    private void changeMonth(int months) {
        if (!canChangeCalendar || mAdapter == null) {
            return;
        }
        mAdapter.addMonths(months);
        buildMonth();
        if (mListener != null) {
            mListener.onMonthChange();
        }
    }

    public void select(Day day) {
        mSelectedDay = day;
        refreshDays();
        showWeeks();
        if (mListener != null) {
            mListener.onDaySelect();
        }
    }

    /**
     * The duration is ignored by collapse and expand here: the week rows are hidden or shown at
     * once. The library animates the change over that many milliseconds.
     */
    public void collapse(int duration) {
        mExpanded = false;
        int week = showWeeks();
        if (mListener != null) {
            mListener.onWeekChange(week);
        }
    }

    public void expand(int duration) {
        mExpanded = true;
        showWeeks();
    }

    /**
     * Adds tags (colours; 0 for the default one) to a day; reloadEvents shows them.
     */
    public void addEventTagNoReload(int year, int month, int day, ArrayList<Integer> tagColors) {
        int key = key(year, month, day);
        if (!mEventTags.containsKey(key)) {
            mEventTags.put(key, new LinkedHashSet<Integer>());
        }
        mEventTags.get(key).addAll(tagColors);
    }

    public void reloadEvents() {
        refreshDays();
        if (mListener != null && getVisibility() == VISIBLE) {
            mListener.onDataUpdate();
        }
    }

    public void addTrainningDays(ArrayList<Calendar> trainningDays) {
        for (Calendar day : trainningDays) {
            mTrainningDays.add(key(day));
        }
        refreshDays();
    }

    private static int key(int year, int month, int day) {
        return year * 10000 + month * 100 + day;
    }

    private static int key(Calendar day) {
        return key(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private static int key(Day day) {
        return key(day.getYear(), day.getMonth(), day.getDay());
    }

    private boolean isInRange(Day day) {
        return (minDate == null || key(day) >= key(minDate)) && (maxDate == null || key(day) <= key(maxDate));
    }

    private void onDayClick(View view, Day day) {
        if (!isInRange(day)) {
            return;
        }
        mSelectedDay = day;
        refreshDays();
        if (mListener != null) {
            mListener.onDaySelect();
            mListener.onItemClick(view);
        }
    }

    /**
     * One row a week, one cell a day of the month; the cells before day 1 and after the last day
     * are blank.
     */
    private void buildMonth() {
        removeAllViews();
        mDayViews.clear();
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        LinearLayout week = null;
        int cells = (mAdapter.getCount() + 6) / 7 * 7;
        for (int i = 0; i < cells; i++) {
            if (i % 7 == 0) {
                week = new LinearLayout(getContext());
                week.setOrientation(HORIZONTAL);
                addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            TextView cell = new TextView(getContext());
            cell.setGravity(Gravity.CENTER);
            cell.setLines(2);
            cell.setPadding(0, padding, 0, padding);
            final Day day = i < mAdapter.getCount() ? mAdapter.getItem(i) : null;
            if (day != null) {
                cell.setTag(day);
                cell.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDayClick(v, day);
                    }
                });
                mDayViews.add(cell);
            }
            week.addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        refreshDays();
        showWeeks();
    }

    private void refreshDays() {
        for (TextView cell : mDayViews) {
            Day day = (Day) cell.getTag();
            SpannableStringBuilder text = new SpannableStringBuilder(String.valueOf(day.getDay()));
            Set<Integer> tags = mEventTags.get(key(day));
            if (tags != null && !tags.isEmpty()) {
                text.append("\n");
                for (Integer tag : tags) {
                    int start = text.length();
                    text.append("\u2022");
                    text.setSpan(new ForegroundColorSpan(tag == 0 ? DEFAULT_TAG_COLOR : tag), start, start + 1, 0);
                }
            }
            cell.setText(text);

            boolean trainning = mTrainningDays.contains(key(day));
            cell.setTypeface(null, trainning ? Typeface.BOLD : Typeface.NORMAL);
            if (mSelectedDay != null && key(mSelectedDay) == key(day)) {
                cell.setBackgroundColor(SELECTED_COLOR);
                cell.setTextColor(Color.WHITE);
            } else {
                cell.setBackgroundColor(trainning ? TRAINNING_COLOR : Color.TRANSPARENT);
                cell.setTextColor(isInRange(day) ? Color.BLACK : OUT_OF_RANGE_COLOR);
            }
        }
    }

    /**
     * Shows every week, or when collapsed only the week of the selected day (the first week when
     * that day is in another month). Returns the position of the week shown.
     */
    private int showWeeks() {
        int shown = 0;
        for (TextView cell : mDayViews) {
            if (mSelectedDay != null && key(mSelectedDay) == key((Day) cell.getTag())) {
                shown = indexOfChild((View) cell.getParent());
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(mExpanded || i == shown ? VISIBLE : GONE);
        }
        return shown;
    }
}
