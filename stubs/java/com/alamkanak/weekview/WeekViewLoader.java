/*
 * A small stand-in for the week view library's WeekViewLoader (com.alamkanak.weekview), written
 * from the app's calls: CustomWeekView asks it for the period index of a day, then for the events
 * of each period it shows.
 */
package com.alamkanak.weekview;

import java.util.Calendar;
import java.util.List;

public interface WeekViewLoader {

    double toWeekViewPeriodIndex(Calendar instance);

    List<? extends WeekViewEvent> onLoad(int periodIndex);
}
