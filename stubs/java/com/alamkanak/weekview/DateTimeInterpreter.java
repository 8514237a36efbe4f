/*
 * A small stand-in for the week view library's DateTimeInterpreter (com.alamkanak.weekview),
 * written from the app's calls: the screens give it to CustomWeekView to turn a day into the
 * header text of its column and an hour into the label of its line.
 */
package com.alamkanak.weekview;

import java.util.Calendar;

public interface DateTimeInterpreter {

    String interpretDate(Calendar date);

    String interpretTime(int hour);
}
