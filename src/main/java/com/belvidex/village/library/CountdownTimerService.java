/*
 * Runs a countdown as a foreground service and reports it through local broadcasts on the
 * TIME_INFO action. Callers set the static fields (name, seconds, label) before starting the
 * service. onStartCommand either handles the notification's STOP action or replaces any running
 * CounterClass and posts the ongoing notification. Each tick writes the remaining seconds back
 * into the static field, refreshes the notification and broadcasts that number as the "VALUE"
 * extra. Finishing or destruction broadcasts "STOPPED", and canceledOnStart decides whether a stop
 * broadcast carries that extra.
 */
package com.belvidex.village.library;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belvidex.village.R;

import java.util.concurrent.TimeUnit;

public class CountdownTimerService extends Service {

    public static String nomeExercicio;
    public static Integer seconds;
    public static String label;
    public static String idExercicio;
    public static String idGrupo;

    String NOTIFICATION_CHANNEL_ID = "Timer";
    String channelName = "Timer Service";
    NotificationChannel chan = null;

    PendingIntent pStopSelf;
    Intent stopSelf;
    //significa que o temporizador foi parado no onStart e é necessario set como false o broadcast no onDestroy
    public static Boolean canceledOnStart = false;

    String ACTION_STOP_SERVICE = "STOP";
    private static NotificationManager manager;

    public static final String TIME_INFO = "time_info";


    private CounterClass timer;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Starting again cancels the earlier timer and replaces it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        //If you press the STOP button on the notification.
        if (ACTION_STOP_SERVICE.equals(intent.getAction())) {
            // The STOP branch runs only when this instance already has a timer; otherwise
            // execution falls through and a new countdown starts as for a normal request.
            if (timer != null) {
                Intent i = new Intent(TIME_INFO);
                //diz se foi parado quando o tempo terminou ou por click no STOP
                if(!canceledOnStart)
                    i.putExtra("VALUE", "STOPPED");
                // Resetting the flag before stopSelf means the broadcast that onDestroy sends
                // afterwards carries "STOPPED".
                canceledOnStart = false;
                LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(i);

                stopSelf();
                timer.cancel();
                return START_NOT_STICKY;

            }
        }


        //to create the stop action for the notification to ensable stop the service
        stopSelf = new Intent(this, CountdownTimerService.class);
        stopSelf.setAction(ACTION_STOP_SERVICE);

        // FLAG_IMMUTABLE exists only from API 23, so older releases use FLAG_CANCEL_CURRENT, which
        // replaces any earlier PendingIntent with request code 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_IMMUTABLE);
        else
            pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_CANCEL_CURRENT);


        // With no duration set, the countdown lasts one second. onFinish can also clear seconds to
        // null, so a start after a finished run without setting it again lands here.
        if (seconds == null)
            seconds = 1;

        // Cancelling first keeps two timers from ticking and broadcasting at once. Example:
        // seconds = 30 gives a 30,000 ms timer with 1,000 ms steps.
        if (timer != null)
            timer.cancel();
        timer = new CounterClass(seconds * 1000, 1000);
        // Start the counter
        timer.start();


        // Notification channels exist only from API 26, so older releases post without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);

            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);
        }

        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_gcm_small)
                .setContentTitle(nomeExercicio)
                .setContentText(String.format(getString(R.string.CountdownTimerService_1), label, seconds))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(Notification.CATEGORY_SERVICE)
                .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf)
                .build();

        // Id 101 is reused by every tick and by onFinish, so they replace this notification rather
        // than adding new ones.
        startForeground(101, notification);
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Every destroy cancels the timer and sends a TIME_INFO broadcast, including the destroy
        // that follows stopSelf in the STOP branch, so one stop can produce two broadcasts.
        if(timer!=null)
            timer.cancel();
        super.onDestroy();
        Intent i = new Intent(TIME_INFO);
        //diz se foi parado quando o tempo terminou ou por click no STOP
        if(!canceledOnStart)
            i.putExtra("VALUE", "STOPPED");
        canceledOnStart = false;
        LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(i);
    }



    public class CounterClass extends CountDownTimer {


        public CounterClass(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // toSeconds truncates, so 29,990 ms remaining becomes "29". The value is also stored
            // in seconds, so a restart resumes from the remaining time unless the caller sets
            // seconds again.
            String hms = String.valueOf(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished));

            Intent i = new Intent(TIME_INFO);
            seconds = Integer.parseInt(hms);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_1), label, Integer.parseInt(hms)))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf)
                    .build();

            startForeground(101, notification);
            i.putExtra("VALUE", hms);

            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(i);// Intent tells the Activity about the tick
        }

        @Override
        public void onFinish() {
            Intent i = new Intent(TIME_INFO);
            i.putExtra("VALUE", "STOPPED");
            LocalBroadcastManager.getInstance(CountdownTimerService.this).sendBroadcast(i);

            Notification notification = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_gcm_small)
                    .setContentTitle(nomeExercicio)
                    .setContentText(String.format(getString(R.string.CountdownTimerService_3), label))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .addAction(R.drawable.stop, getString(R.string.CountdownTimerService_2), pStopSelf)
                    .build();

            startForeground(101, notification);

            // The static fields are cleared only when a Vibrator service is returned, together
            // with the one-second vibration.
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null) {
                vibrator.vibrate(1000);
                seconds = null;
                nomeExercicio = null;
                label = null;
                idExercicio = null;
            }
        }
    }


}
