/*
 * Loads an installed app's icon once per app entry and hands it to whichever view callback is
 * attached. forApp keeps one loader per AppInfo in a static map, keyed by package name and version
 * code. startLoad first tries the disk cache; otherwise it asks the app manager over the current
 * session for the icon bytes, then decodes them and saves them to the cache. finishLoad removes
 * the loader from the map, passes the icon to the attached callback when both exist, and detaches
 * that callback. attach can also come after the load has ended, and then an icon already held is
 * delivered at once.
 */
package com.dalvefen.companion.appmanager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;

import java.util.HashMap;

public class AppIconLoader
{
    /**
     * Keyed by AppInfo equality, so two entries with the same package and version share one
     * loader. A loader stays in the map only while its load is pending.
     */
    private final static HashMap<AppsViewModel.AppInfo, AppIconLoader> loaders = new HashMap<>();


    private final Context appContext;
    private final AppsViewModel.AppInfo appInfo;
    private Drawable icon;
    private Callback callback;


    private AppIconLoader(Context context, AppsViewModel.AppInfo appInfo)
    {
        // Holding only the application context keeps a loader in the static map from retaining an
        // activity.
        this.appContext = context.getApplicationContext();
        this.appInfo = appInfo;
    }


    private void startLoad()
    {
        icon = AppIconCache.loadIcon(appContext, "installed",
                                     appInfo.packageName, appInfo.versionCode);

        if (icon != null) {
            finishLoad();
            return;
        }

        final AppManagerClient manager =
                AppManagerClient.getInstance(appContext);

        final Intent intent = new Intent("com.dalvefen.apps.action.GET_ICON");
        intent.setPackage("com.dalvefen.hud.appmanager");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        intent.putExtra("package", appInfo.packageName);

        boolean success = manager.sendRequest(
                manager.getSession(), intent, new AppManagerResultCallback() {
                    @Override
                    public void onResult(Context context, Intent intent) {
                        // A result code of 0 ends the load with no icon; icon stays null, so
                        // onIconLoaded is not called.
                        if (getResultCode() == 0) {
                            finishLoad();
                            return;
                        }

                        byte[] bytes =
                                getResultExtras(true).getByteArray("icon");

                        if (bytes == null) {
                            finishLoad();
                            return;
                        }

                        Bitmap bitmap =
                                BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                        if (bitmap == null) {
                            finishLoad();
                            return;
                        }

                        icon = new BitmapDrawable(context.getResources(), bitmap);

                        AppIconCache.saveIcon(context, "installed",
                                              appInfo.packageName, appInfo.versionCode, bytes);

                        finishLoad();
                    }
                });

        // When the request was not sent, no result arrives, so the load ends here with no icon.
        if (!success) finishLoad();
    }


    private void finishLoad()
    {
        loaders.remove(appInfo);
        // With no callback attached, the icon is kept in the field, and a later attach on this
        // same object delivers it.
        if (icon != null && callback != null) {
            callback.onIconLoaded(icon, appInfo.tintIcon);
        }
        detach();
    }


    public static AppIconLoader forApp(Context context,
                                       AppsViewModel.AppInfo appInfo)
    {
        AppIconLoader loader = loaders.get(appInfo);
        if (loader == null) {
            loader = new AppIconLoader(context, appInfo);
            loaders.put(appInfo, loader);
            // Started once in the map, so a load that ends at once removes it again.
            loader.startLoad();
        }

        return loader;
    }


    public void attach(Callback callback)
    {
        // Detaching first tells any earlier callback that it no longer owns this loader, so a
        // loader serves one callback at a time.
        detach();
        this.callback = callback;
        callback.onLoaderChanged(this);
        // If the load has already produced an icon, it is delivered now. finishLoad then removes
        // the map entry again and detaches the callback, which receives onLoaderChanged(null).
        if (icon != null) finishLoad();
    }


    public void detach()
    {
        if (callback == null) return;
        callback.onLoaderChanged(null);
        callback = null;
    }


    public interface Callback
    {
        void onLoaderChanged(AppIconLoader iconLoader);
        void onIconLoaded(Drawable icon, boolean tint);
    }
}
