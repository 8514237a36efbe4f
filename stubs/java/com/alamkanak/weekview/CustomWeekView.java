/*
 * A small stand-in for the week view widget of com.alamkanak.weekview (the app used a changed copy
 * of it), written from the app's calls; the trainer availability screen shows it, and
 * CustomWeekViewGymReservations builds on it.
 *
 * It draws, on a plain Canvas, a header with one column a day, the hour lines of the day and the
 * events of the visible days as coloured rectangles with their names; events that overlap share
 * the day's width side by side. The events come from the WeekViewLoader: for the visible days and
 * the day before and after them, the view asks the loader for each day's period index and then for
 * the events of each period (notifyDatasetChanged and goToDate load them again). A vertical drag
 * scrolls the hours; a tap inside an event's rectangle calls the EventClickListener.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomWeekView extends View {

    public interface EventClickListener {
        void onEventClick(WeekViewEvent event, RectF eventRect);
    }

    /**
     * An event and the rectangle it takes on the screen.
     */
    protected static class EventRect {
        final WeekViewEvent event;
        final RectF rect;

        EventRect(WeekViewEvent event, RectF rect) {
            this.event = event;
            this.rect = rect;
        }
    }

    private static final long MINUTE = 60 * 1000;
    private static final long DAY_MINUTES = 24 * 60;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mEventTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mEventPaint = new Paint();
    private final Paint mLinePaint = new Paint();
    private final Paint mHeaderPaint = new Paint();

    private WeekViewLoader mWeekViewLoader;
    private DateTimeInterpreter mDateTimeInterpreter;
    protected EventClickListener mEventClickListener;
    private List<WeekViewEvent> mEvents = new ArrayList<>();

    private Calendar mFirstVisibleDay;
    private int mNumberOfVisibleDays = 3;
    private int mColumnGap;
    /**
     * The hour height is fixed at 60 dp here, unlike the library, where a pinch zoom changes the
     * height of an hour.
     */
    private final float mHourHeight;
    protected final float mPadding;
    /** Pixels of the hour grid scrolled above its top. */
    private float mScrollY;

    private final int mTouchSlop;
    private float mDownX, mDownY, mLastY;
    private boolean mDragging;

    private boolean mLoadPosted;
    private final Runnable mLoadRunnable = new Runnable() {
        @Override
        public void run() {
            loadEvents();
        }
    };

    public CustomWeekView(Context context) {
        this(context, null);
    }

    public CustomWeekView(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        mPadding = 4 * metrics.density;
        mHourHeight = 60 * metrics.density;
        mColumnGap = (int) (8 * metrics.density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTextPaint.setColor(Color.DKGRAY);
        float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, metrics);
        mTextPaint.setTextSize(textSize);
        mEventTextPaint.setTextSize(textSize);
        mLinePaint.setColor(Color.rgb(220, 220, 220));
        mHeaderPaint.setColor(Color.rgb(245, 245, 245));
        mFirstVisibleDay = startOfDay(Calendar.getInstance());
    }

    public void setWeekViewLoader(WeekViewLoader weekViewLoader) {
        mWeekViewLoader = weekViewLoader;
        scheduleLoad();
    }

    public void setDateTimeInterpreter(DateTimeInterpreter dateTimeInterpreter) {
        mDateTimeInterpreter = dateTimeInterpreter;
        invalidate();
    }

    public void setOnEventClickListener(EventClickListener listener) {
        mEventClickListener = listener;
    }

    public void setNumberOfVisibleDays(int numberOfVisibleDays) {
        if (numberOfVisibleDays != mNumberOfVisibleDays) {
            mNumberOfVisibleDays = numberOfVisibleDays;
            scheduleLoad();
            invalidate();
        }
    }

    public void setColumnGap(int columnGap) {
        mColumnGap = columnGap;
        invalidate();
    }

    public void setTextSize(int textSize) {
        mTextPaint.setTextSize(textSize);
        invalidate();
    }

    public void setEventTextSize(int eventTextSize) {
        mEventTextPaint.setTextSize(eventTextSize);
        invalidate();
    }

    /**
     * Shows the given day as the first visible one and loads its events.
     */
    public void goToDate(Calendar date) {
        mFirstVisibleDay = startOfDay(date);
        scheduleLoad();
        invalidate();
    }

    /**
     * Scrolls so that the given hour (8.5 is 08:30) is at the top of the grid.
     */
    public void goToHour(double hour) {
        mScrollY = (float) (hour * mHourHeight);
        clampScroll();
        invalidate();
    }

    public double getFirstVisibleHour() {
        return mScrollY / mHourHeight;
    }

    /**
     * Asks the loader again for the events of the shown periods.
     */
    public void notifyDatasetChanged() {
        scheduleLoad();
        invalidate();
    }

    /**
     * Several calls in a row (a setter, then goToDate, then notifyDatasetChanged) give a single
     * load, run after them on the main thread.
     */
    private void scheduleLoad() {
        if (!mLoadPosted) {
            mLoadPosted = true;
            post(mLoadRunnable);
        }
    }

    /**
     * Unlike the library, which loads the period before, the period of the first visible day and
     * the period after, this asks the loader only for the periods of the days from one before to
     * one after the visible days. The result is not cached, so every scheduled load asks the
     * loader again.
     */
    private void loadEvents() {
        mLoadPosted = false;
        if (mWeekViewLoader == null) {
            return;
        }
        // The day before and the day after the visible ones are loaded too. The first visible day
        // is asked last, so that the loader's own idea of the current day ends on it.
        List<Calendar> days = new ArrayList<>();
        days.add(dayAfterFirst(-1));
        for (int i = mNumberOfVisibleDays; i >= 0; i--) {
            days.add(dayAfterFirst(i));
        }
        List<Integer> periods = new ArrayList<>();
        for (Calendar day : days) {
            int period = (int) mWeekViewLoader.toWeekViewPeriodIndex(day);
            if (!periods.contains(period)) {
                periods.add(period);
            }
        }
        // The first visible day's period is loaded first.
        Collections.reverse(periods);
        List<WeekViewEvent> events = new ArrayList<>();
        for (int period : periods) {
            List<? extends WeekViewEvent> loaded = mWeekViewLoader.onLoad(period);
            if (loaded != null) {
                events.addAll(loaded);
            }
        }
        mEvents = events;
        invalidate();
    }

    private Calendar dayAfterFirst(int days) {
        Calendar day = (Calendar) mFirstVisibleDay.clone();
        day.add(Calendar.DATE, days);
        return day;
    }

    private static Calendar startOfDay(Calendar date) {
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private DateTimeInterpreter getDateTimeInterpreter() {
        if (mDateTimeInterpreter == null) {
            mDateTimeInterpreter = new DateTimeInterpreter() {
                @Override
                public String interpretDate(Calendar date) {
                    return new SimpleDateFormat("EEE d/M").format(date.getTime());
                }

                @Override
                public String interpretTime(int hour) {
                    return (hour < 10 ? "0" : "") + hour + ":00";
                }
            };
        }
        return mDateTimeInterpreter;
    }

    protected float getHeaderHeight() {
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        return fm.descent - fm.ascent + 2 * mPadding;
    }

    private float getTimeColumnWidth() {
        return mTextPaint.measureText("00:00") + 2 * mPadding;
    }

    private float getDayWidth() {
        return (getWidth() - getTimeColumnWidth() - mColumnGap * mNumberOfVisibleDays) / mNumberOfVisibleDays;
    }

    private float getDayLeft(int dayIndex) {
        return getTimeColumnWidth() + mColumnGap / 2f + dayIndex * (getDayWidth() + mColumnGap);
    }

    private void clampScroll() {
        if (getHeight() > 0) {
            float max = Math.max(0, 24 * mHourHeight - (getHeight() - getHeaderHeight()));
            mScrollY = Math.min(mScrollY, max);
        }
        mScrollY = Math.max(0, mScrollY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clampScroll();
    }

    /**
     * Lays out the events of the visible days. Events that overlap, directly or through others,
     * form a group whose members share the day's width: each goes to the first column that is free
     * at its start.
     */
    protected List<EventRect> getEventRects() {
        List<EventRect> rects = new ArrayList<>();
        float dayWidth = getDayWidth();
        float gridTop = getHeaderHeight() - mScrollY;
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            Calendar day = dayAfterFirst(i);
            List<WeekViewEvent> dayEvents = new ArrayList<>();
            for (WeekViewEvent event : mEvents) {
                Calendar start = event.getStartTime();
                if (start.get(Calendar.YEAR) == day.get(Calendar.YEAR)
                        && start.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) {
                    dayEvents.add(event);
                }
            }
            Collections.sort(dayEvents, new Comparator<WeekViewEvent>() {
                @Override
                public int compare(WeekViewEvent e1, WeekViewEvent e2) {
                    int byStart = e1.getStartTime().compareTo(e2.getStartTime());
                    return byStart != 0 ? byStart : e1.getEndTime().compareTo(e2.getEndTime());
                }
            });

            long dayStart = day.getTimeInMillis();
            float left = getDayLeft(i);
            int first = 0;
            while (first < dayEvents.size()) {
                List<Long> columnEnds = new ArrayList<>();
                List<Integer> columns = new ArrayList<>();
                long groupEnd = dayEvents.get(first).getEndTime().getTimeInMillis();
                int next = first;
                while (next < dayEvents.size()
                        && (next == first || dayEvents.get(next).getStartTime().getTimeInMillis() < groupEnd)) {
                    WeekViewEvent event = dayEvents.get(next);
                    long start = event.getStartTime().getTimeInMillis();
                    long end = event.getEndTime().getTimeInMillis();
                    int column = 0;
                    while (column < columnEnds.size() && columnEnds.get(column) > start) {
                        column++;
                    }
                    if (column == columnEnds.size()) {
                        columnEnds.add(end);
                    } else {
                        columnEnds.set(column, end);
                    }
                    columns.add(column);
                    groupEnd = Math.max(groupEnd, end);
                    next++;
                }
                float columnWidth = dayWidth / columnEnds.size();
                for (int k = first; k < next; k++) {
                    WeekViewEvent event = dayEvents.get(k);
                    float startMinutes = (event.getStartTime().getTimeInMillis() - dayStart) / (float) MINUTE;
                    // An event that runs past midnight is cut at the end of its start day and does
                    // not appear on the next day, unlike the library, which splits such an event
                    // into one piece per day.
                    float endMinutes = Math.min(DAY_MINUTES, (event.getEndTime().getTimeInMillis() - dayStart) / (float) MINUTE);
                    float eventLeft = left + columns.get(k - first) * columnWidth;
                    RectF rect = new RectF(eventLeft, gridTop + startMinutes / 60 * mHourHeight,
                            eventLeft + columnWidth - 1, gridTop + endMinutes / 60 * mHourHeight);
                    rects.add(new EventRect(event, rect));
                }
                first = next;
            }
        }
        return rects;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.WHITE);
        float headerHeight = getHeaderHeight();
        float timeColumnWidth = getTimeColumnWidth();
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();

        for (int hour = 0; hour <= 24; hour++) {
            float y = headerHeight + hour * mHourHeight - mScrollY;
            if (y < headerHeight || y > getHeight()) {
                continue;
            }
            canvas.drawLine(timeColumnWidth, y, getWidth(), y, mLinePaint);
            if (hour < 24) {
                canvas.drawText(getDateTimeInterpreter().interpretTime(hour), mPadding, y - fm.ascent, mTextPaint);
            }
        }

        canvas.save();
        canvas.clipRect(timeColumnWidth, headerHeight, getWidth(), getHeight());
        for (EventRect eventRect : getEventRects()) {
            canvas.save();
            canvas.clipRect(eventRect.rect);
            drawEvent(canvas, eventRect);
            canvas.restore();
        }
        canvas.restore();

        canvas.drawRect(0, 0, getWidth(), headerHeight, mHeaderPaint);
        for (int i = 0; i < mNumberOfVisibleDays; i++) {
            String date = getDateTimeInterpreter().interpretDate(dayAfterFirst(i));
            canvas.drawText(date, getDayLeft(i) + mPadding, mPadding - fm.ascent, mTextPaint);
        }
    }

    /**
     * Draws one event: its rectangle in its colour and its label in a colour that reads on it.
     */
    protected void drawEvent(Canvas canvas, EventRect eventRect) {
        int color = eventRect.event.getColor();
        // A colour of 0 is drawn as it is, giving a fully transparent block, unlike the library,
        // which draws such an event in its default event colour.
        mEventPaint.setColor(color);
        canvas.drawRect(eventRect.rect, mEventPaint);
        String label = getEventLabel(eventRect.event);
        if (label != null && label.length() > 0) {
            mEventTextPaint.setColor(getTextColorOn(color));
            canvas.drawText(label, eventRect.rect.left + mPadding,
                    eventRect.rect.top + mPadding - mEventTextPaint.getFontMetrics().ascent, mEventTextPaint);
        }
    }

    protected String getEventLabel(WeekViewEvent event) {
        return event.getName();
    }

    protected static int getTextColorOn(int color) {
        if (Color.alpha(color) < 128) {
            return Color.DKGRAY;
        }
        int luminance = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * Only a vertical drag and a tap are handled, unlike the library, which also scrolls sideways
     * between days with drags and flings, zooms the hours with a pinch, and reports long presses
     * on events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mLastY = mDownY;
                mDragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    mScrollY += mLastY - event.getY();
                    clampScroll();
                    invalidate();
                }
                mLastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (!mDragging && Math.abs(event.getX() - mDownX) <= mTouchSlop
                        && Math.abs(event.getY() - mDownY) <= mTouchSlop) {
                    performClick();
                    onTap(event.getX(), event.getY());
                }
                mDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void onTap(float x, float y) {
        if (y < getHeaderHeight()) {
            return;
        }
        List<EventRect> rects = getEventRects();
        // The last drawn is on top.
        for (int i = rects.size() - 1; i >= 0; i--) {
            if (rects.get(i).rect.contains(x, y)) {
                onEventTapped(rects.get(i), x, y);
                return;
            }
        }
    }

    protected void onEventTapped(EventRect eventRect, float x, float y) {
        if (mEventClickListener != null) {
            mEventClickListener.onEventClick(eventRect.event, eventRect.rect);
        }
    }
}
