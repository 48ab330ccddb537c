/*
 * Declares operations on active status bar notifications, each looked up by its string key.
 */
package com.dalvefen.companion.notifications;

import android.service.notification.StatusBarNotification;

public interface NotificationAccess {
    void cancelActiveNotification(String key);
    StatusBarNotification[] findActiveNotifications(String[] keys);
    void forgetNotification(String key);
}
