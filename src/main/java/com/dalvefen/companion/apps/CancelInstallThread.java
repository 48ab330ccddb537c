/*
 * Reports a confirmed install cancellation to the app repository on a background thread, using the
 * package name and version code of the callback's request; an IOException is only logged.
 */
package com.dalvefen.companion.apps;

import android.util.Log;

import java.io.IOException;

class CancelInstallThread extends Thread {
    final CancelInstallCallback callback;

    CancelInstallThread (CancelInstallCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            callback.model.appStore.recordCanceledInstall(callback.request.getPackageName(), callback.request.getVersionCode());
        } catch(IOException e) {
            Log.e(InstalledAppsViewModel.getTag(), "Exception occurred", e);
        }
    }
}
