package com.dalvefen.companion.notifications;

import android.service.notification.StatusBarNotification;

/**
 * Notification operations that an implementing class exposes to the rest of the app.
 */
public interface NotificationAccess {
    void cancelNotification2(String key);
    StatusBarNotification[] getActiveNotifications2(String[] strings);
    void postNotification(String text);
}
