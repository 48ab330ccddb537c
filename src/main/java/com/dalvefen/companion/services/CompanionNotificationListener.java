/*
 * Listens to the phone's notifications, forwards those of enabled apps to the HUD home app as
 * NotificationIntent messages, and tells it to clear the ones that are removed. onBind builds the
 * receivers and the overlay thread, then onListenerConnected resets the caches and registers the
 * receivers, so the two must run in that order; onListenerDisconnected unregisters them. Ongoing
 * notifications are cached by key so that reposts send only the extras that changed. The receivers
 * call back into this service through NotificationAccess to look up, forget or cancel
 * notifications.
 */
package com.dalvefen.companion.services;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.InitData;
import com.dalvefen.companion.adapters.AppListAdapter;
import com.dalvefen.companion.apps.NotificationIntent;
import com.dalvefen.companion.connection.overlay.OverlayMessenger;
import com.dalvefen.companion.notifications.NotificationAccess;
import com.dalvefen.companion.receivers.ClearNotificationReceiver;
import com.dalvefen.companion.receivers.IconListReceiver;
import com.dalvefen.companion.receivers.NotificationActionReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CompanionNotificationListener extends NotificationListenerService implements NotificationAccess {
    /**
     * Last full extras of each ongoing notification, by notification key; merged with each repost
     * and emptied whenever the connection is down.
     */
    private HashMap<String, NotificationIntent> activeNotifications;
    private HashMap<String, HashMap<String, String>> senderColors;

    private BroadcastReceiver actionReceiver;
    private BroadcastReceiver clearReceiver;
    private BroadcastReceiver iconListReceiver;
    private HandlerThread overlayThread;

    /**
     * Build of the connected device, read in onListenerConnected; it decides whether the icon list
     * receiver is used and is passed to every NotificationIntent as its cutoff.
     */
    private long deviceBuild = -1;

    /**
     * Reduces an ongoing notification to its changed extras. The first post of a key is cached and
     * returned whole. On later posts, each extra equal to the cached one is removed, except
     * notif_key and notif_id, and the rest are written into the cache: with a cached title A and
     * text B, a repost with title A and text C keeps only text C. If just three extras remain,
     * null is returned and nothing is sent. A key mapped to null is returned unchanged and not
     * cached.
     */
    private NotificationIntent mergeExtras(NotificationIntent data) {
        boolean contains;
        String key = data.getStringExtra("notif_key");
        contains = activeNotifications.containsKey(key);
        NotificationIntent cached = activeNotifications.get(key);
        if (!contains) {
            activeNotifications.put(key, data);
        } else {
            if (cached != null) {
                Bundle cachedExtras = cached.getExtras();
                Bundle suppliedExtras = data.getExtras();
                List<String> extrasToRemove = new ArrayList<>();

                for (String k : Objects.requireNonNull(suppliedExtras).keySet()) {
                    Object oldValue = Objects.requireNonNull(cachedExtras).get(k);
                    Object newValue = suppliedExtras.get(k);

                    if (oldValue == null && newValue == null) {
                        continue;
                    }

                    if (Objects.equals(cachedExtras.get(k), suppliedExtras.get(k))) {
                        if (!k.equals("notif_key") && !k.equals("notif_id")) {
                            extrasToRemove.add(k);
                        }
                    }

                    // Icons are byte arrays, which Objects.equals compares by identity, so their
                    // contents are compared instead.
                    if (k.equals("icon_large") || k.equals("icon_small")) {
                        if (Arrays.equals((byte[]) oldValue, (byte[]) newValue)) {
                            extrasToRemove.add(k);
                        }
                    }
                }

                for (String extraToRemove : extrasToRemove) {
                    data.removeExtra(extraToRemove);
                }
                cached.putExtras(Objects.requireNonNull(data.getExtras()));
                if (data.getExtras().size() == 3) {
                    data = null;
                } else {
                    activeNotifications.remove(key);
                    activeNotifications.put(key, cached);
                }
            }
        }

        return data;
    }

    /**
     * Non-ongoing notifications are always sent in full and their cache entry is dropped; the
     * sender color map returned by the intent replaces the field so it carries over to later
     * posts.
     */
    private NotificationIntent buildNotificationIntent(StatusBarNotification sbn) {
        NotificationIntent notificationIntent = new NotificationIntent();
        notificationIntent.setCutoffTime(deviceBuild);
        notificationIntent.setSenderColors(senderColors);
        notificationIntent.populateFromNotification(getApplication(), sbn);
        senderColors = notificationIntent.getSenderColors();

        if (notificationIntent.isOngoing()) {
            notificationIntent = mergeExtras(notificationIntent);
        } else {
            activeNotifications.remove(sbn.getKey());
        }

        return notificationIntent;
    }

    private void sendIconList() {
        Intent iconList = new Intent("com.dalvefen.hud.home.APP_ICON_LIST");
        iconList.setPackage("com.dalvefen.hud.home");
        AppManagerClient.getInstance(getApplicationContext()).sendIntent(iconList);
    }

    @Override
    public void cancelActiveNotification(String key) {
        cancelNotification(key);
    }

    @Override
    public void forgetNotification(String key) {
        activeNotifications.remove(key);
    }

    @Override
    public StatusBarNotification[] findActiveNotifications(String[] keys) {
        // Null or empty keys mean all active notifications.
        return keys == null || keys.length == 0 ? getActiveNotifications() : getActiveNotifications(keys);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Receivers are built here so they already exist when onListenerConnected registers them;
        // overlay messages are handled on their own thread, one for the service's life.
        if (overlayThread == null) {
            // Created once; later binds reuse its looper for a fresh OverlayMessenger, and
            // onDestroy quits it.
            overlayThread = new HandlerThread(OverlayMessenger.class.getSimpleName());
            overlayThread.start();
        }
        OverlayMessenger handler = new OverlayMessenger(overlayThread.getLooper(), getApplicationContext());

        actionReceiver = new NotificationActionReceiver(this, handler);
        clearReceiver = new ClearNotificationReceiver(this);
        iconListReceiver = new IconListReceiver();

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (overlayThread != null) {
            overlayThread.quitSafely();
        }
    }

    @Override
    public void onListenerConnected() {
        activeNotifications = new HashMap<>();
        senderColors = new HashMap<>();
        deviceBuild = InitData.getBuild(this);

        registerReceiver(clearReceiver,
                new IntentFilter("com.dalvefen.hud.home.CLEAR_NOTIFICATION"), RECEIVER_NOT_EXPORTED);
        registerReceiver(actionReceiver,
                new IntentFilter("com.dalvefen.hud.home.NOTIFICATION_ACTION"), RECEIVER_NOT_EXPORTED);
        // Only devices newer than ICON_CACHE_BUILD use the icon list; registration comes before
        // the request, so a reply broadcast with this action can be received.
        if (deviceBuild > NotificationIntent.ICON_CACHE_BUILD) {
            registerReceiver(iconListReceiver,
                    new IntentFilter("com.dalvefen.hud.home.APP_ICON_LIST"), RECEIVER_NOT_EXPORTED);
            sendIconList();
        }
    }

    @Override
    public void onListenerDisconnected() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when registration was skipped; that exception is ignored.
        try {
            unregisterReceiver(clearReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        try {
            unregisterReceiver(actionReceiver);
        } catch (IllegalArgumentException ignored) {

        }
        if (deviceBuild > NotificationIntent.ICON_CACHE_BUILD) {
            try {
                unregisterReceiver(iconListReceiver);
            } catch (IllegalArgumentException ignored) {

            }
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        // While disconnected the cache is emptied, so after reconnecting, ongoing notifications
        // are sent in full again.
        if (!AppManagerClient.getInstance(getApplicationContext()).isConnected()) {
            activeNotifications.clear();
        } else if (sbn != null && AppListAdapter.isAppEnabled(this, sbn.getPackageName())) {
            NotificationIntent data = buildNotificationIntent(sbn);
            if (data != null) {
                data.setPackage("com.dalvefen.hud.home");
                AppManagerClient.getInstance(getApplicationContext()).sendIntent(data);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        if (sbn == null) {
            return;
        }
        // Both caches drop the key before the clear is sent, so a later post with the same key
        // starts fresh.
        activeNotifications.remove(sbn.getKey());
        senderColors.remove(sbn.getKey());

        // Tell the HUD home app to clear the removed notification as well
        if (AppListAdapter.isAppEnabled(this, sbn.getPackageName())) {
            Intent result = new Intent("com.dalvefen.hud.home.CLEAR_NOTIFICATION");
            result.setPackage("com.dalvefen.hud.home");
            result.putExtra("notif_key", sbn.getKey());
            AppManagerClient.getInstance(this).sendIntent(result);
        }
    }
}
