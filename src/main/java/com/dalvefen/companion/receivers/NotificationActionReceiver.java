/*
 * Runs a notification's action when the HUD home app asks for it. The notification is found by
 * notif_key, the PendingIntent is picked by action_index, and any reply text is packed into a
 * RemoteInput results intent; both go in a bundle that is shown through OverlayMessenger. When no
 * active notification matches the key, the HUD home app is told to clear it instead.
 */
package com.dalvefen.companion.receivers;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.connection.overlay.OverlayMessenger;
import com.dalvefen.companion.notifications.NotificationAccess;

import java.util.Objects;

public class NotificationActionReceiver extends BroadcastReceiver {
    private NotificationAccess notificationController;
    private OverlayMessenger overlayHandler;

    public NotificationActionReceiver(NotificationAccess controller, OverlayMessenger overlayMessenger) {
        notificationController = controller;
        overlayHandler = overlayMessenger;
    }

    @Override
    public void onReceive(Context context, Intent data) {
        if ("com.dalvefen.hud.home.NOTIFICATION_ACTION".equals(data.getAction())) {
            // Throws NullPointerException when the broadcast carries no extras at all.
            String key = Objects.requireNonNull(data.getExtras()).getString("notif_key");

            StatusBarNotification[] notifications = notificationController.findActiveNotifications(new String[] {key});
            // An empty result means the notification is no longer active on this phone.
            if (notifications.length > 0) {
                Bundle execution = new Bundle();

                for (StatusBarNotification notification : notifications) {
                    PendingIntent action;
                    Notification notif = notification.getNotification();
                    // Index -1 selects the content intent and 0 or more selects a button in
                    // notif.actions; a missing extra defaults to -2, which gives no PendingIntent.
                    // For example, index 1 on a notification with two buttons picks the second
                    // button.
                    int i = data.getIntExtra("action_index", -2);
                    if (i == -1) {
                        action = notif.contentIntent;
                    } else if (i >= 0) {
                        Notification.Action[] noifActions;
                        if ((noifActions = notif.actions) != null && i < noifActions.length) {
                            action = noifActions[i].actionIntent;

                            RemoteInput[] remoteInputs = noifActions[i].getRemoteInputs();
                            if (remoteInputs != null) {
                                for (RemoteInput remoteInput : remoteInputs) {
                                    // Only a free-form input whose result key equals the
                                    // result_key extra takes the remote_data text; the results
                                    // intent is stored under its own key beside the PendingIntent.
                                    if (remoteInput.getResultKey().equals(data.getStringExtra("result_key")) && remoteInput.getAllowFreeFormInput()) {
                                        Bundle results = remoteInput.getExtras();
                                        results.putCharSequence(remoteInput.getResultKey(), data.getStringExtra("remote_data"));
                                        Intent intent = new Intent();
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        RemoteInput.addResultsToIntent(remoteInputs, intent, results);
                                        execution.putParcelable("com.dalvefen.extra.results_intent", intent);
                                    }
                                }
                            }
                        } else {
                            action = null;
                        }
                    } else {
                        action = null;
                    }

                    if (action != null) {
                        execution.putParcelable("com.dalvefen.extra.pending_intent", action);
                    }

                    // Below Android Q the overlay is shown directly; from Q on it is only posted
                    // to the overlay handler thread, and only when the app may draw overlays,
                    // otherwise nothing is shown.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        OverlayMessenger.show(context, execution);
                    } else if (Settings.canDrawOverlays(context)) {
                        overlayHandler.obtainMessage(0, execution).sendToTarget();
                    }
                }
            } else {
                // No matching notification: ask the HUD home app to clear it
                Intent result = new Intent("com.dalvefen.hud.home.CLEAR_NOTIFICATION");
                result.setPackage("com.dalvefen.hud.home");
                result.putExtra("notif_key", key);
                AppManagerClient.getInstance(context).sendIntent(result);
            }
        }
    }
}
