/*
 * A small stand-in for the gym reservations week view of com.alamkanak.weekview (the app used a
 * changed copy of the library), written from the app's calls in the gym reservations screen.
 *
 * It is CustomWeekView with, on each event, a square icon area at its right end: a tap there calls
 * onImageEventClick (a cross marks it on the member's own reservations, state 0), a tap elsewhere
 * onEventClick. The label of a room block adds its occupancy, taken places over capacity, or a
 * percentage when percentagem is 1; esconderLotacaoCinza 1 hides it on the greyed blocks (state
 * -1). getHeaderTextHeight gives the height of the header row, for the screen to line up with.
 */
package com.alamkanak.weekview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

public class CustomWeekViewGymReservations extends CustomWeekView {

    public interface EventClickListener extends CustomWeekView.EventClickListener {
        void onImageEventClick(WeekViewEvent event, RectF eventRect);
    }

    /** 1: a block's occupancy shows as a percentage of its capacity. */
    public int percentagem;
    /** 1: the greyed blocks (state -1, outside the booking window) show no occupancy. */
    public int esconderLotacaoCinza;

    private final float mIconSize;
    private final Paint mIconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CustomWeekViewGymReservations(Context context) {
        this(context, null);
    }

    public CustomWeekViewGymReservations(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIconSize = 28 * getResources().getDisplayMetrics().density;
        mIconPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public int getHeaderTextHeight() {
        return (int) Math.ceil(getHeaderHeight());
    }

    private RectF getIconRect(RectF eventRect) {
        float side = Math.min(mIconSize, Math.min(eventRect.height(), eventRect.width() / 2));
        return new RectF(eventRect.right - side, eventRect.top, eventRect.right, eventRect.top + side);
    }

    @Override
    protected String getEventLabel(WeekViewEvent event) {
        String label = super.getEventLabel(event);
        Reservation reservation = event.getReservation();
        if (reservation == null || reservation.state == 0
                || (esconderLotacaoCinza == 1 && reservation.state == -1)) {
            return label;
        }
        String occupancy;
        if (percentagem == 1 && reservation.maxReservations > 0) {
            occupancy = Math.round(100f * reservation.nReservations / reservation.maxReservations) + "%";
        } else {
            occupancy = reservation.nReservations + "/" + reservation.maxReservations;
        }
        return label == null || label.length() == 0 ? occupancy : label + " " + occupancy;
    }

    @Override
    protected void drawEvent(Canvas canvas, EventRect eventRect) {
        super.drawEvent(canvas, eventRect);
        Reservation reservation = eventRect.event.getReservation();
        if (reservation != null && reservation.state == 0) {
            RectF icon = getIconRect(eventRect.rect);
            float inset = icon.width() / 4;
            mIconPaint.setColor(getTextColorOn(eventRect.event.getColor()));
            canvas.drawLine(icon.left + inset, icon.top + inset, icon.right - inset, icon.bottom - inset, mIconPaint);
            canvas.drawLine(icon.left + inset, icon.bottom - inset, icon.right - inset, icon.top + inset, mIconPaint);
        }
    }

    @Override
    protected void onEventTapped(EventRect eventRect, float x, float y) {
        if (mEventClickListener instanceof EventClickListener && getIconRect(eventRect.rect).contains(x, y)) {
            ((EventClickListener) mEventClickListener).onImageEventClick(eventRect.event, eventRect.rect);
        } else {
            super.onEventTapped(eventRect, x, y);
        }
    }
}
