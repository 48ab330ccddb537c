/*
 * Fetches one store app's icon and hands it to whatever IconTarget is attached. The constructor
 * first tries AppIconCache, keyed by "app_store", the package name and the version code; on a
 * miss, a worker thread downloads the icon bytes, decodes them, saves the raw bytes to the cache
 * and then posts delivery to the main looper. A target may attach before or after loading
 * finishes: attach applies an icon that is already present, and otherwise the posted delivery
 * applies it. Delivery detaches the target afterwards, whether or not an icon was obtained.
 */
package com.dalvefen.companion.apps.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.dalvefen.companion.appmanager.AppIconCache;
import com.dalvefen.companion.apps.store.api.AppInfo;

class AppIconLoader {
    private AppInfo app;
    private Context context;
    private Drawable icon;
    private IconTarget target;

    AppIconLoader(Context context, AppInfo app) {
        // Only the application context is kept, so the worker thread holds no reference to the
        // context that was passed in.
        this.context = context.getApplicationContext();
        this.app = app;
        loadIcon();
    }

    private void applyIcon() {
        if (icon != null && target != null)
            target.setIcon(icon);

        detach();
    }

    private void loadIcon() {
        icon = AppIconCache.loadIcon(
            context,
            "app_store",
            app.getPackageName(),
            app.getAppVersionCode()
        );
        // On a cache hit in the constructor no target is attached yet, so this applyIcon only runs
        // detach, which returns at once; the icon is shown later when attach() finds it set.
        if (icon != null) {
            applyIcon();
            return;
        }

        new Thread() {
            private void applyIconOnMainThread() {
                applyIcon();
            }

            @Override
            public void run() {
                try {
                    byte[] bytes = ApiClient.getInstance(context).downloadBytes(app.getIcon());
                    // A null download or a failed decode leaves icon null, so the delivery below
                    // only detaches the target and the row keeps its placeholder.
                    if (bytes != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        if (bitmap != null) {
                            icon = new BitmapDrawable(context.getResources(), bitmap);
                            AppIconCache.saveIcon(
                                context,
                                "app_store",
                                app.getPackageName(),
                                app.getAppVersionCode(),
                                bytes
                            );
                        }
                    }
                }
                catch (Exception e) {}
                // Posted even after an exception, which the empty catch swallows, so every load
                // ends by detaching its target. Running applyIcon on the main looper keeps
                // setIcon's view update on the UI thread.
                new Handler(Looper.getMainLooper()).post(() -> applyIconOnMainThread() );
            }
        }.start();
    }

    /**
     * Any previous target is released first, and the new target learns its loader through
     * setLoader. For example, a cached icon is applied here at once, while a pending download
     * applies it later from the posted callback.
     */
    void attach(IconTarget target) {
        detach();
        this.target = target;
        target.setLoader(this);

        if (icon != null)
            applyIcon();
    }

    /**
     * Clears the link in both directions. With no target attached this does nothing, so it can be
     * called repeatedly.
     */
    void detach() {
        if (target == null)
            return;

        target.setLoader(null);
        target = null;
    }

    /**
     * Implemented by the view that shows the icon: setLoader records which loader currently feeds
     * it, or null once detached, and setIcon receives the decoded drawable.
     */
    interface IconTarget {
        void setLoader(AppIconLoader loader);

        void setIcon(Drawable icon);
    }
}
