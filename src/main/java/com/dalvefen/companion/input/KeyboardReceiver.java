/*
 * Keeps a notification in step with keyboard broadcasts. A broadcast is handled only if the
 * AppManagerClient verifies it and its sending package starts with the keyboard prefix;
 * START_INPUT then posts the notification and END_INPUT cancels it. Both use notification id 1, so
 * a repeated START_INPUT replaces the one already shown. A static timestamp drops broadcasts older
 * than the last one accepted. resetState clears that timestamp together with KeyboardFragment's
 * own and removes the notification.
 */
package com.dalvefen.companion.input;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;

import app.device.connection.manager.AppManagerClient;

import com.dalvefen.companion.R;
import com.dalvefen.companion.activities.MainActivity;
import com.dalvefen.companion.connection.DeviceModel;
import com.dalvefen.companion.connection.NotificationChannelHelper;

/**
 * Receiver that shows or clears the keyboard notification in
 * response to keyboard broadcasts.
 */
public class KeyboardReceiver extends BroadcastReceiver {

    /**
     * A value of -1 means nothing has been accepted yet, which lets the next broadcast through
     * whatever its timestamp.
     */
    private static long lastTimestamp = -1;

    /**
     * Lets a broadcast with a lower timestamp than any seen before be accepted again by both the
     * fragment and this receiver, and removes any notification left showing.
     */
    public static void resetState(Context c) {
        KeyboardFragment.resetTimestamp();
        lastTimestamp = -1;
        clearNotification(c);
    }

    private static void clearNotification(Context c) {
        NotificationManagerCompat.from(c).cancel(1);
    }

    // show the notification with its direct-reply action buttons
    static void showNotification(Context c) {
        String notificationChannelId =
                NotificationChannelHelper.createDefaultChannel(c);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(c, notificationChannelId);

        // Tapping the notification opens MainActivity with the "input" extra set to true;
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-activity
        // context, here the application context.
        Intent intent = new Intent(c, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("input", true);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls and
        // updates its extras instead of creating another.
        PendingIntent p = PendingIntent.getActivity(c, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.ic_blade_linked);
        builder.setContentTitle(c.getString(R.string.keyboard_notification_title,
                DeviceModel.getDisplayName(c)));
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory(NotificationCompat.CATEGORY_SERVICE);
        builder.setContentIntent(p);

        // On API 24 and above two actions are added: an open-app action that reuses the tap
        // intent, and a direct-reply action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.addAction(new NotificationCompat.Action.Builder(R.drawable.ic_blade_linked,
                    c.getString(R.string.keyboard_open_app_label), p).build());

            // notification-based text input requires SDK 24 or higher
            // Create the RemoteInput specifying this key
            String replyLabel = c.getString(R.string.keyboard_enter_text_label);
            // The typed reply is stored in the result bundle under "key_text_reply", so the
            // receiving side must read it with the same key.
            RemoteInput.Builder remoteInputBuilder = new RemoteInput.Builder("key_text_reply");
            remoteInputBuilder.setLabel(replyLabel);
            RemoteInput remoteInput = remoteInputBuilder.build();

            // Create PendingIntent for BroadcastReceiver
            Intent i = new Intent(c, KeyboardInputReceiver.class);
            // The reply is delivered as a broadcast to KeyboardInputReceiver.
            PendingIntent replyPendingIntent =
                    PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Action.Builder textRemoteInputAction = new NotificationCompat.Action.Builder(R.drawable.ic_keyboard,
                    replyLabel, replyPendingIntent);
            textRemoteInputAction.addRemoteInput(remoteInput);

            builder.addAction(textRemoteInputAction.build());
        }

        Notification notification = builder.build();
        NotificationManagerCompat.from(c).notify(1, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // make sure this intent came from a dalvefen keyboard
        AppManagerClient client = AppManagerClient.getInstance(context);
        String originator = intent.getStringExtra("com.dalvefen.connectivity.extra.SENDING_PACKAGE");
        if (!client.verify(intent) || originator == null ||
                !originator.startsWith("com.dalvefen.keyboard.")) {
            Log.e("KeyboardReceiver", "keyboard intent verification failed.");
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            Log.e("KeyboardReceiver", "no action!");
            return;
        }

        // drop broadcasts older than the last one handled
        long t = intent.getLongExtra("timestamp", -1);
        // For example, after a broadcast with timestamp 500, one with 400 is dropped and another
        // with 500 passes. A broadcast without the extra reads as -1 and is dropped as well.
        if ((t < lastTimestamp) && (lastTimestamp != -1)) {
            Log.d("KeyboardReceiver", "dropping " + action + ", out of order!");
            return;
        }
        // The timestamp is stored before the action is checked, so a verified broadcast with an
        // unknown action still advances it.
        lastTimestamp = t;

        switch (action) {
            case "com.dalvefen.keyboard.START_INPUT":
                showNotification(context.getApplicationContext());
                break;

            case "com.dalvefen.keyboard.END_INPUT":
                clearNotification(context.getApplicationContext());
                break;

            default:
                break;
        }
    }
}
