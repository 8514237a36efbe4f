/*
 * A small stand-in for the month calendar library's CalendarAdapter (com.azurechen.fcalendar),
 * written from the app's calls: the month that a FlexibleCalendar shows (the one of the Calendar it
 * is made with), as a list of cells from the first day of the week, blank (null) before day 1.
 */
package com.azurechen.fcalendar.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarAdapter {

    private final Context mContext;
    private final Calendar mMonth;
    private final List<Day> mItems = new ArrayList<>();

    public CalendarAdapter(Context context, Calendar cal) {
        mContext = context;
        mMonth = (Calendar) cal.clone();
        mMonth.set(Calendar.DAY_OF_MONTH, 1);
        refresh();
    }

    public Context getContext() {
        return mContext;
    }

    public int getYear() {
        return mMonth.get(Calendar.YEAR);
    }

    public int getMonth() {
        return mMonth.get(Calendar.MONTH);
    }

    public int getCount() {
        return mItems.size();
    }

    public Day getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Moves to the month that is the given number of months away.
     */
    public void addMonths(int months) {
        mMonth.add(Calendar.MONTH, months);
        refresh();
    }

    private void refresh() {
        mItems.clear();
        int blanks = (mMonth.get(Calendar.DAY_OF_WEEK) - mMonth.getFirstDayOfWeek() + 7) % 7;
        for (int i = 0; i < blanks; i++) {
            mItems.add(null);
        }
        int days = mMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            mItems.add(new Day(getYear(), getMonth(), day));
        }
    }
}
