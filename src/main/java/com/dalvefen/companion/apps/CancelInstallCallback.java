package com.dalvefen.companion.apps;

import android.content.Context;
import android.content.Intent;

import connectivity.HudReplyReceiver;
import storeapi.StoreApp;

/**
 * Handles the App Manager's reply to a cancel install request.
 */
class CancelInstallCallback extends HudReplyReceiver {
    final InstalledAppsViewModel model;
    final InstalledAppsViewModel.InstallEntry entry;
    final StoreApp request;

    CancelInstallCallback(InstalledAppsViewModel model, InstalledAppsViewModel.InstallEntry entry, StoreApp request) {
        this.model = model;
        this.entry = entry;
        this.request = request;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Result code 1 means the cancel was accepted. Any other code returns the entry to
        // PENDING, which cancelInstall will not cancel until a progress event changes the status
        // again.
        if (getResultCode() == 1) {
            model.getInstalls().remove(entry);

            // report the canceled install to the app store
            Thread thread = new CancelInstallThread(this);
            thread.start();
        } else {
            // reset status
            entry.status = "PENDING";
        }

        // Notified in both cases so the entry redraws or disappears.
        model.getPendingPackageOf().postValue(request.getPackageName());
    }
}
