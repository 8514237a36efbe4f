/*
 * A small stand-in for the month calendar library's Day (com.azurechen.fcalendar), written from
 * the app's calls: a date, with the month counted from 0 as in java.util.Calendar.
 */
package com.azurechen.fcalendar.data;

public class Day {

    private final int mYear;
    private final int mMonth;
    private final int mDay;

    public Day(int year, int month, int day) {
        this.mYear = year;
        this.mMonth = month;
        this.mDay = day;
    }

    public int getYear() {
        return mYear;
    }

    public int getMonth() {
        return mMonth;
    }

    public int getDay() {
        return mDay;
    }
}
