/*
 * Registers the app's notification channel on Android 8.0 and later and returns its id. On older
 * releases nothing is registered and channelId keeps its initial value.
 */
package com.dalvefen.companion.connection;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;

public final class NotificationChannelHelper {
    public static String createDefaultChannel(Context context) {
        String channelId = "";

        // Create channel to show notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId  = "blade";
            String channelName  = "Dalvefen Blade";
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            // IMPORTANCE_LOW lets notifications appear without making a sound.
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            notificationChannel.setLightColor(Color.BLUE);
            // VISIBILITY_SECRET keeps these notifications off the lock screen.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);

            // Registering an existing id with the same values does nothing, so this can run on
            // every start.
            notificationManager.createNotificationChannel(notificationChannel);
        }

        return channelId;
    }
}
