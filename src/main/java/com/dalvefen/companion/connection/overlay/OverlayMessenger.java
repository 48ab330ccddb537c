package com.dalvefen.companion.connection.overlay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

/**
 * Fires a notification's PendingIntent for the glasses. From API 29 an app in the background may
 * start an activity only while it shows a window, so the intent is sent from behind a one-pixel
 * overlay window (needs the overlay permission). Message 0 carries the Bundle to send; the window is
 * shown on the main thread.
 */
public class OverlayMessenger extends Handler {
    private final Context context;

    public OverlayMessenger(Looper looper, Context context) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 0 && msg.obj instanceof Bundle) {
            show(context, (Bundle) msg.obj);
        }
    }

    /**
     * Sends "com.dalvefen.extra.pending_intent", filled in with "com.dalvefen.extra.results_intent"
     * (the RemoteInput reply) when there is one.
     */
    public static void show(Context context, Bundle execution) {
        // the overlay window belongs to the main thread, as the app's other windows
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> show(context, execution));
            return;
        }
        PendingIntent pendingIntent = execution.getParcelable("com.dalvefen.extra.pending_intent");
        Intent results = execution.getParcelable("com.dalvefen.extra.results_intent");
        if (pendingIntent == null) {
            return;
        }
        WindowManager windowManager = null;
        View overlay = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            overlay = new View(context);
            windowManager.addView(overlay, new WindowManager.LayoutParams(1, 1,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT));
        }
        try {
            pendingIntent.send(context, 0, results);
        } catch (PendingIntent.CanceledException e) {
            Log.w("OverlayMessenger", "notification intent was cancelled", e);
        } finally {
            if (overlay != null) {
                windowManager.removeView(overlay);
            }
        }
    }
}
