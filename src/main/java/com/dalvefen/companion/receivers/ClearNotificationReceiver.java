/*
 * Acts on the clear broadcast from the HUD home app by cancelling notifications through
 * NotificationAccess. With a notif_key extra only that notification is cancelled; without one,
 * every active notification from an enabled app is cancelled. Ongoing notifications are first
 * dropped from the listener's cache with forgetNotification, so their next post is treated as new
 * rather than merged.
 */
package com.dalvefen.companion.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.dalvefen.companion.adapters.AppListAdapter;
import com.dalvefen.companion.notifications.NotificationAccess;

public class ClearNotificationReceiver extends BroadcastReceiver {

    /**
     * Supplies the lookup, cache removal and cancel calls; the listener service passes itself
     * here.
     */
    private NotificationAccess notificationController;

    public ClearNotificationReceiver(NotificationAccess access) {
        notificationController = access;
    }

    @Override
    public void onReceive(Context context, Intent data) {
        if ("com.dalvefen.hud.home.CLEAR_NOTIFICATION".equals(data.getAction())) {
            String key = data.getStringExtra("notif_key");

            if (key != null) {
                // A single-key lookup; the loop only drops the cache entry for ongoing matches,
                // and the cancel below runs even when nothing matched.
                StatusBarNotification[] notifications =
                        notificationController.findActiveNotifications(new String[]{key});
                for (StatusBarNotification statusBarNotification : notifications) {
                    if (statusBarNotification.isOngoing()) {
                        notificationController.forgetNotification(key);
                    }
                }

                notificationController.cancelActiveNotification(key);
            } else {
                // Clear all notifications

                StatusBarNotification[] notifications = notificationController.findActiveNotifications(null);
                for (StatusBarNotification notification: notifications) {
                    if (AppListAdapter.isAppEnabled(context, notification.getPackageName())) {

                        if (notification.isOngoing()) {
                            notificationController.forgetNotification(notification.getKey());
                        }

                        notificationController.cancelActiveNotification(notification.getKey());
                    }
                }
            }
        }
    }
}
