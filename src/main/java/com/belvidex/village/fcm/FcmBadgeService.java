package com.belvidex.village.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.belvidex.village.R;
import com.belvidex.village.login.VirtualGymLoginActivity;

public class FcmBadgeService {
    public static void showBadge(Context context, Integer unreadMessages) {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context,
                VirtualGymLoginActivity.class);
        // "-1" rather than a real message id, so the opened screen has no single message to read.
        notificationIntent.putExtra("messageToRead", "-1");
        notificationIntent
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Channels only exist from API 26; older versions ignore the channel id given to the
        // builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            // Recreating a channel with an existing id does not reset settings the user changed,
            // so calling this on every badge is harmless.
            NotificationChannel mChannel = new NotificationChannel("my_channel_02", "Notificações Clube 2", importance);
            mChannel.setDescription("Notificações Clube 2");
            mChannel.enableLights(false);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(false);
            // Has no effect while vibration is disabled on the line above.
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            mChannel.setShowBadge(true);
            mNotificationManager.createNotificationChannel(mChannel);
        }

        Bitmap largeIconPic = BitmapFactory
                .decodeResource(context.getResources(), R.drawable.logo_gym);
        // Must use the same id as the channel created above, or the post is dropped on API 26+.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "my_channel_02");

        mBuilder.setAutoCancel(true);
        mBuilder.setSmallIcon(R.drawable.ic_gcm_small);
        mBuilder.setLargeIcon(largeIconPic);
        // The text shows one more than the count passed in, while the badge number below uses the
        // value unchanged; a null count throws here on unboxing.
        mBuilder.setContentText("Tem um total de " + (unreadMessages + 1) + " mensagens por ler.");
        // Fixed request code 1 and notify id 1 mean each call replaces the previous badge
        // notification instead of stacking.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        mBuilder.setNumber(unreadMessages);
        mNotificationManager.notify(1, mBuilder.build());
    }
}
