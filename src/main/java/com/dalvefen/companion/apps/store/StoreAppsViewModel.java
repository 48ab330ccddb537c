/*
 * Holds a store app list and a loading flag as LiveData; each subclass supplies fetchApps. Loading
 * starts in the constructor and starts again whenever a connectivity broadcast reports a
 * connection, while a broadcast reporting no connectivity clears the list to null. loadApps
 * ignores calls made while a load is running; otherwise it fetches on a new thread, sorts the list
 * by AppInfo's natural order, posts it, and then clears the flag. findAppById searches the current
 * list by package name.
 */
package com.dalvefen.companion.apps.store;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.apps.store.api.AppInfo;

import java.util.Collections;
import java.util.List;

abstract class StoreAppsViewModel extends AndroidViewModel {
    private MutableLiveData<Boolean> loading = new MutableLiveData<>();
    private MutableLiveData<List<AppInfo>> apps = new MutableLiveData<>();
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A receiver registered without a handler runs on the main thread, so setValue is
            // allowed here.
            if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                apps.setValue(null);
            else
                loadApps();
        }
    };

    StoreAppsViewModel(Application application) {
        super(application);

        // Registered in the constructor and unregistered in onCleared(). The two must stay paired.
        application.registerReceiver(
            connectivityReceiver,
            new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        );

        loadApps();
    }

    private boolean isLoading() {
        // A flag that was never set counts as not loading.
        return loading.getValue() != null && loading.getValue();
    }

    @Override
    protected void onCleared() {
        getApplication().unregisterReceiver(connectivityReceiver);
    }

    protected abstract List<AppInfo> fetchApps();

    public AppInfo findAppById(String id) {
        if (id == null)
            return null;

        // The local list shadows the field; it is the LiveData's current value and is null before
        // the first load completes.
        List<AppInfo> apps = this.apps.getValue();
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
        if (isLoading())
            return;

        // The flag is set synchronously, before the thread starts, so a second call made meanwhile
        // returns early. setValue requires that loadApps be called on the main thread.
        loading.setValue(true);
        new Thread() {
            @Override
            public void run() {
                List<AppInfo> apps = fetchApps();
                // fetchApps must return a non-null, modifiable list, because it is sorted in
                // place.
                Collections.sort(apps);
                // The worker thread must use postValue. The list is posted before the flag is
                // cleared.
                StoreAppsViewModel.this.apps.postValue(apps);
                loading.postValue(false);
            }
        }.start();
    }
}
