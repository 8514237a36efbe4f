/*
 * Starts CountdownTimerService under Robolectric with its static fields set, and records the VALUE
 * extra of every TIME_INFO local broadcast. Idling the main looper for four seconds lets one tick
 * a second run. The test then checks the sequence of values and that seconds is reset to null.
 */
package com.belvidex.village.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs on Robolectric's runner directly, without the app test base, so no server or log-in is
 * involved.
 */
@RunWith(RobolectricTestRunner.class)
public class CountdownTimerServiceTest {

    /** The rest timer counts the seconds down, a tick a second, then reports STOPPED and clears its state. */
    @Test
    public void countsDownEverySecondThenStops() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> values = new ArrayList<>();
        // The receiver is registered before the service starts, so the first value, the full
        // count, is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                values.add(intent.getStringExtra("VALUE"));
            }
        }, new IntentFilter(CountdownTimerService.TIME_INFO));

        // The service reads its input from static fields, so they are set before create(). seconds
        // is the number counted down from.
        CountdownTimerService.seconds = 3;
        CountdownTimerService.label = "Rest";
        CountdownTimerService.nomeExercicio = "Squat";
        Robolectric.buildService(CountdownTimerService.class, new Intent(context, CountdownTimerService.class))
                .create().startCommand(0, 1);
        // Four seconds cover the three ticks and the stop that follow a count of 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals("3", values.get(0));
        assertEquals("STOPPED", values.get(values.size() - 1));
        // With 3 seconds the values are 3, 2, 1, then STOPPED. The list is cut to four entries, so
        // its exact length is not fixed.
        assertEquals(List.of("3", "2", "1", "STOPPED"), values.subList(0, 4));
        assertNull(CountdownTimerService.seconds);
    }
}
