package com.dalvefen.companion.apps;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

/**
 * A phone notification as the intent sent to the glasses' home app: the notification's key, id,
 * post time, app, texts, icons (PNG) and actions (title and reply key of each) as extras.
 */
public class NotificationIntent extends Intent {
    /** Glasses built after this time (seconds) keep the app icons they were sent, see APP_ICON_LIST. */
    public static final long ICON_CACHE_BUILD = 1542038382L;
    private static final String[] senderPalette = {"#E53935", "#1E88E5", "#43A047", "#FB8C00", "#8E24AA", "#00897B"};

    private long cutoffTime = -1;
    private HashMap<String, HashMap<String, String>> senderColors = new HashMap<>();
    private boolean ongoing;

    public NotificationIntent() {
        super("com.dalvefen.hud.home.NOTIFICATION");
    }

    /** The build time of the glasses' software; it tells whether they keep an app icon cache. */
    public void setCutoffTime(long cutoffTime) {
        this.cutoffTime = cutoffTime;
    }

    /** Per notification key: the colour given to each message sender, kept between posts. */
    public void setSenderColors(HashMap<String, HashMap<String, String>> senderColors) {
        this.senderColors = senderColors != null ? senderColors : new HashMap<>();
    }

    public HashMap<String, HashMap<String, String>> getSenderColors() {
        return senderColors;
    }

    public boolean isOngoing() {
        return ongoing;
    }

    /** The packages whose icon the glasses already hold (see IconListReceiver). */
    public static SharedPreferences getCachePrefs(Context context) {
        return context.getSharedPreferences("icon_cache", Context.MODE_PRIVATE);
    }

    public void populateFromNotification(Context context, StatusBarNotification sbn) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        String pkg = sbn.getPackageName();
        ongoing = sbn.isOngoing();

        putExtra("notif_key", sbn.getKey());
        putExtra("notif_id", sbn.getId());
        putExtra("notif_time", sbn.getPostTime());
        putExtra("package", pkg);
        putExtra("ongoing", ongoing);
        putText("title", extras.getCharSequence(Notification.EXTRA_TITLE));
        putText("text", extras.getCharSequence(Notification.EXTRA_TEXT));
        putText("sub_text", extras.getCharSequence(Notification.EXTRA_SUB_TEXT));
        putText("big_text", extras.getCharSequence(Notification.EXTRA_BIG_TEXT));

        PackageManager pm = context.getPackageManager();
        try {
            putExtra("app_name", pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString());
            // Glasses with an icon cache get an app's icon once; older ones with every notification.
            SharedPreferences cache = getCachePrefs(context);
            if (cutoffTime <= ICON_CACHE_BUILD || !cache.getBoolean(pkg, false)) {
                putPng("app_icon", toPng(pm.getApplicationIcon(pkg)));
                cache.edit().putBoolean(pkg, true).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("NotificationIntent", "unknown package " + pkg);
        }

        // Absent values are left out, so that an unchanged ongoing notification has nothing to send.
        putPng("icon_small", iconPng(context, notification.getSmallIcon()));
        putPng("icon_large", iconPng(context, notification.getLargeIcon()));

        // The last message's sender of a conversation, with a colour that stays the same for
        // that sender in this conversation.
        Parcelable[] messages = extras.getParcelableArray(Notification.EXTRA_MESSAGES);
        if (messages != null && messages.length > 0) {
            CharSequence sender = ((Bundle) messages[messages.length - 1]).getCharSequence("sender");
            if (sender != null) {
                HashMap<String, String> colors = senderColors.get(sbn.getKey());
                if (colors == null) {
                    colors = new HashMap<>();
                    senderColors.put(sbn.getKey(), colors);
                }
                String color = colors.get(sender.toString());
                if (color == null) {
                    color = senderPalette[colors.size() % senderPalette.length];
                    colors.put(sender.toString(), color);
                }
                putExtra("sender", sender.toString());
                putExtra("sender_color", color);
            }
        }

        // The glasses answer with NOTIFICATION_ACTION: action_index, and result_key for a reply.
        Notification.Action[] actions = notification.actions;
        int count = actions == null ? 0 : actions.length;
        putExtra("action_count", count);
        for (int i = 0; i < count; i++) {
            putText("action_title_" + i, actions[i].title);
            android.app.RemoteInput[] inputs = actions[i].getRemoteInputs();
            if (inputs != null) {
                for (android.app.RemoteInput input : inputs) {
                    if (input.getAllowFreeFormInput()) {
                        putExtra("action_result_key_" + i, input.getResultKey());
                    }
                }
            }
        }
    }

    private void putText(String key, CharSequence text) {
        if (text != null) {
            putExtra(key, text.toString());
        }
    }

    private void putPng(String key, byte[] png) {
        if (png != null) {
            putExtra(key, png);
        }
    }

    private static byte[] iconPng(Context context, Icon icon) {
        if (icon == null) {
            return null;
        }
        try {
            return toPng(icon.loadDrawable(context));
        } catch (RuntimeException e) {
            // an icon of another package that cannot be loaded here
            return null;
        }
    }

    private static byte[] toPng(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        Bitmap bitmap;
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
