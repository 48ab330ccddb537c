package com.dalvefen.companion.apps.store;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.a_2;
import androidx.lifecycle.p;

import com.dalvefen.companion.apps.store.api.AppInfo;

import java.util.Collections;
import java.util.List;

abstract class AppsViewModel extends a_2 {
    private p<Boolean> loading = new p<>();
    private p<List<AppInfo>> apps = new p<>();
    /**
     * Losing connectivity clears the list to null. Any other connectivity change triggers a
     * reload.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                apps.q(null);
            else
                loadApps();
        }
    };

    AppsViewModel(Application application) {
        super(application);

        // Registered in the constructor and unregistered in d(). The two must stay paired.
        application.registerReceiver(
            connectivityReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );

        loadApps();
    }

    private boolean isLoading() {
        // A loading value that was never set counts as not loading.
        return loading.i() != null && loading.i();
    }

    @Override
    protected void d() {
        f().unregisterReceiver(connectivityReceiver);
    }

    protected abstract List<AppInfo> fetchApps();

    public AppInfo findAppById(String id) {
        if (id == null)
            return null;

        List<AppInfo> apps = this.apps.i();
        if (apps == null)
            return null;

        for (AppInfo app : apps) {
            if (id.equals(app.getPackageName()))
                return app;
        }

        return null;
    }

    public LiveData<List<AppInfo>> getApps() {
        return apps;
    }

    public LiveData<Boolean> getLoading() {
        return loading;
    }

    public final void loadApps() {
        // Only one fetch runs at a time. loading is set before the thread starts, so a repeat call
        // in between also returns.
        if (isLoading())
            return;

        loading.q(true);
        new Thread() {
            @Override
            public void run() {
                // fetchApps runs on this background thread. It must return a mutable list of
                // Comparable AppInfo, because it is sorted in place.
                List<AppInfo> apps = fetchApps();
                Collections.sort(apps);
                AppsViewModel.this.apps.o(apps);
                loading.o(false);
            }
        }.start();
    }
}
