/*
 * Turns a broadcast carrying a "text" extra into a high-priority notification that shows the text.
 * Tapping the notification opens ReceiveDataActivity. Its two action buttons broadcast to
 * ShareDataActionReceiver and CopyDataActionReceiver. Each of these three intents carries the text
 * under the key "data". A missing or empty text posts nothing.
 */
package com.dalvefen.companion.receivedata;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.dalvefen.companion.R;
import com.dalvefen.companion.connection.NotificationChannelHelper;

public class SendDataReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String data = intent.getStringExtra("text");

        // TextUtils.isEmpty is true for both null and "", so neither case reaches the notification
        // code.
        if (!TextUtils.isEmpty(data)) {
            // The builder uses the value returned by createDefaultChannel as its channel id.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, NotificationChannelHelper.createDefaultChannel(context));
            notificationBuilder.setColor(context.getColor(R.color.teal_200));
            notificationBuilder.setSmallIcon(R.drawable.ic_stat_receive);
            notificationBuilder.setContentTitle(context.getString(R.string.textReceived));
            notificationBuilder.setContentText(data);

            // The plain content text is shown on one line; BigTextStyle shows the whole text when
            // the notification is expanded.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(data));

            // Auto-cancel removes the notification once the user taps its content.
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);

            Intent dataIntent = new Intent(context, ReceiveDataActivity.class);
            dataIntent.putExtra("data", data);
            // NEW_TASK is needed because the activity is started from a broadcast context rather
            // than from an activity.
            dataIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 is reused on every broadcast, so FLAG_UPDATE_CURRENT replaces the
            // extras of a matching PendingIntent and a tap opens the newest text instead of an
            // older one.
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, dataIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // The share and copy intents target different components, so they do not match each
            // other as PendingIntents even though both use request code 0.
            Intent shareIntent = new Intent(context, ShareDataActionReceiver.class);
            shareIntent.putExtra("data", data);
            notificationBuilder.addAction(
                    R.drawable.ic_menu_share,
                    context.getString(R.string.textRecvShare),
                    PendingIntent.getBroadcast(context, 0, shareIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            Intent copyIntent = new Intent(context, CopyDataActionReceiver.class);
            copyIntent.putExtra("data", data);
            notificationBuilder.addAction(
                    R.drawable.ic_menu_copy,
                    context.getString(R.string.textRecvCopy),
                    PendingIntent.getBroadcast(context, 0, copyIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 3 makes each new text replace the previous notification instead of
            // adding another.
            notificationManager.notify(3, notificationBuilder.build());
        }
    }
}
