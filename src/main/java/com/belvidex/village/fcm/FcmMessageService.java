/*
 * Turns each Firebase Cloud Messaging data message into either a forced logout or a system
 * notification. onMessageReceived decodes Title and Message in place through LayoutUtilities, then
 * checks Type and logout; when both match, it hands the map to logout and stops. Otherwise it
 * posts a notification whose tap opens MainActivity if its static instance is set, or the login
 * activity if not, carrying the whole data map as a JSON string.
 */
package com.belvidex.village.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.belvidex.village.R;
import com.belvidex.village.library.LayoutUtilities;
import com.belvidex.village.library.ListaPlanoTreino;
import com.belvidex.village.login.VirtualGymMainLoginActivity;
import com.belvidex.village.navigationdrawer.MainActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FcmMessageService extends FirebaseMessagingService {

    /**
     * Assigned in onCreate to this service; being static, it is shared across instances of the
     * class.
     */
    private static Context appContext;
    private NotificationManager mNotificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
    }

    /**
     * Ends the session by dropping the ListaPlanoTreino singleton, deleting only the saved
     * password from the com.virtualgym preferences and reopening the login screen. NEW_TASK is
     * needed because a service has no task of its own, and CLEAR_TASK removes the old back stack.
     */
    public void logout(Map<String, String> data, boolean hasMessage) {
        ListaPlanoTreino.getSingletonInstance().removeSingletonInstance();

        SharedPreferences prefs;
        prefs =
                getSharedPreferences(
                        "com.virtualgym",
                        Context.MODE_PRIVATE);
        prefs.edit().remove("password").apply();

        Intent intent = new Intent(getApplicationContext(), VirtualGymMainLoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (hasMessage) {
            if (!data.get("Message").equals("null")) {
                intent.putExtra("logoutMessage", data.get("Message"));
            }
        }
        startActivity(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Title and Message are replaced in the same map, so the log, the JSON extra and the
        // notification text all see decoded values.
        Map<String, String> data = remoteMessage.getData();
        if (data.containsKey("Title")) {
            data.put("Title", LayoutUtilities.decodeFromNonLossyAscii(data.get("Title")));
        }
        if (data.containsKey("Message")) {
            data.put("Message", LayoutUtilities.decodeFromNonLossyAscii(data.get("Message")));
        }
        for (String key : data.keySet()) {
            Log.d("FCM", key + ": " + data.get(key));
        }
        if (data != null) {
            try {
                // Logout needs Type -1 and logout 1 together. A missing or non-numeric value makes
                // parseInt throw, the exception is ignored, and the message is shown as an
                // ordinary notification.
                if (Integer.parseInt(data.get("Type")) == -1 && Integer.parseInt(data.get("logout")) == 1) {
                    logout(data, true);
                    return;
                }
            } catch (Exception e) {
                // do nothing
            }

            // Keeps the low 28 bits of the clock, giving a non-negative id from 0 to 268435455, so
            // messages in different milliseconds get separate notifications instead of replacing
            // each other.
            int notificationId = (int) (System.currentTimeMillis() & 0xfffffff);

            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Notification channels exist only from API 26; creating the same channel id on later
            // messages does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.notification_channel);
                String description = getString(R.string.notification_channel);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationChannel mChannel = new NotificationChannel("my_channel_01", name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.RED);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                mChannel.setShowBadge(true);
                mNotificationManager.createNotificationChannel(mChannel);
            }

            Bitmap largeIconPic = BitmapFactory
                    .decodeResource(this.getResources(), R.drawable.logo_gym);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getBaseContext(), "my_channel_01");

            mBuilder.setAutoCancel(true);
            mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
            mBuilder.setLargeIcon(largeIconPic);


            Intent notificationIntent;
            if (MainActivity.instance != null) {
                notificationIntent = new Intent(this, MainActivity.class);
            } else {
                notificationIntent = new Intent(this, VirtualGymMainLoginActivity.class);

            }
            // Every data entry is copied into one JSON object so the opened activity receives the
            // full payload under notificationObject.
            JSONObject myObject = new JSONObject();
            for (String key : data.keySet()) {
                Log.d("FCM", key + ": " + data.get(key));
                try {
                    myObject.put(key, data.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            notificationIntent.putExtra("notificationObject", myObject.toString());
            NotificationCompat.Style notificationStyle;
            // The expanded view shows the full Message under Title, with the fcm_2 text formatted
            // with the Professor value as its summary.
            notificationStyle =
                    new NotificationCompat.BigTextStyle()
                            .bigText(data.get("Message"))
                            .setBigContentTitle(data.get("Title"))
                            .setSummaryText(String.format(getString(R.string.fcm_2), data.get("Professor")));
            mBuilder.setStyle(notificationStyle);

            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity is reused
            // and any activities above it are removed.
            notificationIntent
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            try {
                // notificationId doubles as the request code, so each notification keeps its own
                // PendingIntent and extras.
                PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(contentIntent);
                mNotificationManager.notify(notificationId, mBuilder.build());
            } catch (Exception e) {
                // From API 31 a PendingIntent must state its mutability, so the first call throws
                // there and this retry passes FLAG_MUTABLE. On older versions a failure leaves the
                // notification unposted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId,
                                notificationIntent, PendingIntent.FLAG_MUTABLE);
                        mBuilder.setContentIntent(contentIntent);
                        mNotificationManager.notify(notificationId, mBuilder.build());
                    } catch (Exception ex) {
                        // do nothing
                    }
                }
            }
        }
    }
}
