/*
 * Reacts to the gallery's media-changed broadcast by building a PhotosViewModel on the application
 * context and asking it to rescan media; any other action is only logged.
 */
package com.dalvefen.companion.photos;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MediaChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.e("MediaChangedReceiver", "got bcast: " + intent.getAction());
        if ("com.dalvefen.hud.gallery.MEDIA_CHANGED".equals(intent.getAction())) {
            PhotosViewModel model = new PhotosViewModel((Application) context.getApplicationContext());
            model.scanMedia(context);
        }
    }
}
