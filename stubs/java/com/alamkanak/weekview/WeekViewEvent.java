/*
 * A small stand-in for the week view library's WeekViewEvent (com.alamkanak.weekview), written
 * from the app's calls: a named, coloured block of time that CustomWeekView draws, carrying the
 * app's Reservation that the screens read back when it is tapped.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

public class WeekViewEvent {

    private long mId;
    private String mName;
    private Calendar mStartTime;
    private Calendar mEndTime;
    private int mColor;
    private Reservation mReservation;

    public WeekViewEvent(long id, String name, Calendar startTime, Calendar endTime) {
        this.mId = id;
        this.mName = name;
        this.mStartTime = startTime;
        this.mEndTime = endTime;
    }

    public Calendar getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Calendar startTime) {
        this.mStartTime = startTime;
    }

    public Calendar getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Calendar endTime) {
        this.mEndTime = endTime;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        this.mColor = color;
    }

    public Reservation getReservation() {
        return mReservation;
    }

    public void setReservation(Reservation reservation) {
        this.mReservation = reservation;
    }

    /**
     * An event is all-day when it starts at midnight and lasts at least a whole day.
     */
    public boolean isAllDay() {
        return mStartTime.get(Calendar.HOUR_OF_DAY) == 0 && mStartTime.get(Calendar.MINUTE) == 0
                && mStartTime.get(Calendar.SECOND) == 0
                && mEndTime.getTimeInMillis() - mStartTime.getTimeInMillis() >= 24L * 60 * 60 * 1000;
    }
}
