/*
 * Loads the signed-in user's owned and shared store apps and publishes the sorted, distinct
 * categories of those apps as LiveData. A forever observer on the session's login state, added in
 * the constructor and removed in onCleared, calls reload on every login change. loadInBackground
 * registers the device first, then merges owned apps with any shared apps not already present. If
 * registration fails it posts an error toast to the main looper, clears the session and publishes
 * an empty list.
 */
package com.dalvefen.companion.apps.store;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import appstore.ApiResult;
import appstore.StoreApp;

public class AllAppsViewModel extends ApplicationViewModel {
    private final AppRepository appRepo;
    private final AccountSession session;
    /**
     * Holds the list of category values built by publishApps, not the StoreApp list itself.
     */
    private final MutableLiveData apps = new MutableLiveData();

    private void showErrorToast() {
        Toast.makeText(getApplication(), 2132017513, Toast.LENGTH_LONG).show();
    }

    /**
     * The signedIn value is ignored, so signing in and signing out both trigger a reload.
     */
    private void onSessionChanged(Boolean signedIn) {
        reload();
    }

    // Publishes the sorted, distinct categories of all given apps
    private void publishApps(List<StoreApp> inapps) {
        // The TreeSet drops duplicates and keeps natural order, so apps with categories [Tools,
        // Games] and [Games] publish [Games, Tools].
        TreeSet apps = new TreeSet<>();

        for (StoreApp a: inapps) {
            apps.addAll(Arrays.asList(a.getCategories()));
        }

        this.apps.postValue(new ArrayList<>(apps));
    }

    /**
     * Kept in a field so onCleared removes the same observer instance that the constructor
     * registered.
     */
    private final Observer<Boolean> refreshObserver = this::onSessionChanged;

    public AllAppsViewModel(Application application, AppRepository appRepo, AccountSession session) {
        super(application);
        this.appRepo = appRepo;
        this.session = session;

        // observeForever has no lifecycle owner, so this observer stays active until it is removed
        // in onCleared.
        session.getLoginState().observeForever(refreshObserver);
    }

    @Override
    protected void onCleared() {
        session.getLoginState().removeObserver(refreshObserver);
    }

    @Override
    protected List<StoreApp> loadInBackground() {
        List<StoreApp> apps = new ArrayList<>();

        try {
            if (session.isSignedIn()) {
                // Always try to register the device first.

                if (appRepo.registerDevice().isSuccess()) {
                    // Get shared and owned apps

                    ApiResult<StoreApp[]> result;

                    result = appRepo.getOwnedApps();
                    if (result.getStatus().isSuccess()) {
                        apps.addAll(Arrays.asList(result.getData()));
                    }

                    result = appRepo.getSharedApps();
                    if (result.getStatus().isSuccess()) {
                        for (StoreApp a : result.getData()) {
                            // contains uses StoreApp.equals, so an app that is both owned and
                            // shared keeps its owned entry.
                            if (!apps.contains(a)) {
                                apps.add(a);
                            }
                        }
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(this::showErrorToast);

                    session.clearSession();

                    // Caught by the empty catch below, so control still reaches publishApps with
                    // the list still empty.
                    throw new IOException("could not register device");
                }

            }
        } catch (IOException e) {}

        // Runs on every path, including signed out and failed registration, so observers then
        // receive an empty category list.
        publishApps(apps);
        return apps;
    }

    public LiveData getApps() {
        return apps;
    }
}
