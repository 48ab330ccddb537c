/*
 * Keeps the headset's installed apps and pending installs in LiveData for the UI. The constructor
 * registers a connection listener and two non-exported receivers, then calls refreshApps, which
 * sends an ordered GET_APPS broadcast and rebuilds both lists from the reply through loadApps and
 * loadInstalls. installApp adds a PENDING entry, fetches a download URL on a worker thread and
 * asks the headset to install. INSTALL_PROGRESS broadcasts then update or drop that entry, and on
 * COMPLETE the version saved in pendingVersions is recorded with the repository. cancelInstall
 * sends CANCEL_INSTALL with CancelInstallCallback as the reply handler, and onCleared undoes the
 * constructor's registrations.
 */
package com.dalvefen.companion.apps;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.apps.store.AppRepository;
import com.dalvefen.companion.apps.store.AppSyncService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import connectivity.HudConnection;
import connectivity.HudDevice;
import connectivity.HudReplyReceiver;
import storeapi.DownloadResponse;
import storeapi.StoreApp;

/**
 * Model that holds lists of installed apps and pending installs.
 */
public class InstalledAppsViewModel extends AndroidViewModel {
    private static final String TAG = InstalledAppsViewModel.class.getSimpleName();

    /**
     * Used off the main thread to record install requests, installs and cancellations and to fetch
     * download info; public so CancelInstallThread can reach it through the callback's model.
     */
    public final AppRepository appStore;

    /**
     * Object used to display a pending install.
     */
    public static class InstallEntry {
        public String packageName;
        /**
         * Status string from the App Manager or this model; cancelInstall acts only on PAUSED and
         * DOWNLOADING, and CANCELING makes installReceiver ignore further events for the entry.
         */
        public String status;
        /**
         * Last progress reported by INSTALL_PROGRESS; 0 for new or reloaded entries and when the
         * extra is absent.
         */
        public float progress;

        /**
         * Private, so entries are created only by installApp and loadInstalls.
         */
        private InstallEntry (String packageName, String status) {
            this.packageName = packageName;
            this.status = status;
        }
    }

    /**
     * Object used to display an installed app.
     */
    public static class AppInfo implements Parcelable, Comparable {

        public String packageName;
        public String label;

        public int versionCode;
        String versionName;
        boolean system;
        boolean tintIcon;

        boolean launchable;

        /**
         * Sorts the home package first and all others by label ignoring case; e.g. "maps" against
         * "Camera" returns a positive value, so Camera comes first.
         */
        public int compareApps(AppInfo other){
            if(packageName.equals("com.dalvefen.hud.home")){
                return -1;
            }

            if(other.packageName.equals("com.dalvefen.hud.home")){
                return 1;
            }

            // label is never null for listed apps, since loadApps skips bundles without a name.
            return label.compareToIgnoreCase(other.label);
        }

        // used for sorting
        @Override
        public int compareTo(Object o) {
            // A non-AppInfo argument throws ClassCastException from the cast.
            return compareApps((AppInfo)o);
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof AppInfo)) {
                return false;
            }

            AppInfo other = (AppInfo)obj;
            // The same package at another version is not equal, and removeApp's indexOf relies on
            // this match.
            return (packageName != null && other.packageName != null && packageName.equals(other.packageName) && versionCode == other.versionCode);
        }

        @Override
        public int hashCode() {
            // Hashes the package name joined with the version, e.g. "com.x" and 3 hash "com.x3";
            // with no package name it falls back to identity, and equals never matches such an
            // object anyway.
            return packageName != null ? (packageName + versionCode).hashCode() : super.hashCode();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order here must match createFromParcel read for read; booleans are written
            // as 1 or 0.
            dest.writeString(packageName);
            dest.writeString(label);
            dest.writeInt(versionCode);
            dest.writeString(versionName);
            dest.writeInt(system ? 1 : 0);
            dest.writeInt(tintIcon ? 1 : 0);
            dest.writeInt(launchable ? 1 : 0);
        }

        public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
            @Override
            public AppInfo createFromParcel(Parcel source) {
                AppInfo info = new AppInfo();
                info.packageName = source.readString();
                info.label = source.readString();
                info.versionCode = source.readInt();
                info.versionName = source.readString();
                // Any value other than 1 reads back as false.
                info.system = source.readInt() == 1;
                info.tintIcon = source.readInt() == 1;
                info.launchable = source.readInt() == 1;
                return info;
            }

            @Override
            public AppInfo[] newArray(int size) {
                return new AppInfo[size];
            }
        };
    }

    /** List of installed apps. This is null if it hasn't been loaded yet. */
    private final MutableLiveData<List<AppInfo>> apps = new MutableLiveData<>();

    /** Whether the app list is currently being loaded. */
    private final MutableLiveData<Boolean> loading = new MutableLiveData<>();

    /** List of pending installs; copy on write, as installApp's worker thread removes a failed one. */
    private final List<InstallEntry> installs = new CopyOnWriteArrayList<>();

    /** Emits the package name of the pending install that changed, or {@code null} when the whole list is reloaded. */
    private final MutableLiveData<String> pendingPackage = new MutableLiveData<>();

    /** Version codes of installs in progress, keyed by package name; written on worker threads. */
    private final Map<String, Integer> pendingVersions = Collections.synchronizedMap(new HashMap<>());

    /** Listener for connection changes to the headset. */
    private final HudConnection.Listener installListener = new HudConnection.Listener() {
        @Override
        public void onConnected(HudDevice connection) {
            // reload apps on connection
            refreshApps();
        }

        // Resets the app list to null, the not-loaded state; pending installs are kept.
        @Override
        public void onDisconnected(HudDevice connection) {
            apps.setValue(null);
        }
    };

    /** Receiver that handles package installation events. */
    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String packageName = intent.getStringExtra("package");
            String status = intent.getStringExtra("status");
            // A missing progress extra reads as 0.
            float progress = intent.getFloatExtra("progress", 0);

            if ("COMPLETE".equals(status)) {
                // The version is removed before the entry lookup, so the install is recorded even
                // for an unknown or canceling entry, and only once per installApp call because a
                // second COMPLETE finds nothing.
                Integer version = pendingVersions.remove(packageName);

                if (version != null) {
                    // add an install event for the completed install
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            try {
                                // Runs on its own thread rather than the receiver's; an
                                // IOException is only logged and not retried.
                                appStore.recordInstall(packageName, version, true);
                            } catch (IOException e) {
                                Log.e(TAG, "Exception occurred", e);
                            }
                        }
                    };
                    thread.start();
                }
            }

            InstallEntry entry = findInstall(packageName);

            if (entry == null) {
                // just ignore the event if we don't know about it
                return;
            }

            // The entry keeps CANCELING until CancelInstallCallback removes it or resets it to
            // PENDING.
            if ("CANCELING".equals(entry.status)) {
                // ignore intermediate messages while we're canceling
                return;
            }

            // The entry is not removed here; refreshApps reloads the installs list from the App
            // Manager's reply, which replaces it.
            if ("COMPLETE".equals(status)) {
                refreshApps();
            } else if ("FAILED".equals(status)) {
                // A failed install is dropped without recording anything with the repository.
                installs.remove(entry);
            } else {
                // update the install status
                entry.status = status;
                entry.progress = progress;
            }

            // setValue rather than postValue, since a receiver registered without a handler runs
            // on the main thread.
            pendingPackage.setValue(packageName);
        }
    };

    /** Receiver that just refreshes the app model anytime that the installed apps change */
    private final BroadcastReceiver appsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skipped by refreshApps while a load is already in flight.
            refreshApps();
        }
    };

    /**
     * Receivers are registered on the Application context, so they stay active until onCleared
     * unregisters them.
     */
    public InstalledAppsViewModel(Application application, AppRepository repository) {
        super(application);

        appStore = repository;

        // watch for connections to the headset
        HudConnection.get(application).addListener(installListener);

        // watch for package installation events
        ContextCompat.registerReceiver(application, installReceiver, new IntentFilter("com.dalvefen.apps.action.INSTALL_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // watch for app installs and uninstalls and refresh the list of apps when they occur
        ContextCompat.registerReceiver(application, appsChangedReceiver, new IntentFilter("com.dalvefen.apps.action.APPS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        // load immediately
        refreshApps();
    }

    /**
     * Lets CancelInstallThread log under the same tag.
     */
    static String getTag() {
        return TAG;
    }

    /**
     * Returns the list itself, not a copy; CancelInstallCallback removes its entry through it.
     */
    List<InstallEntry> getInstalls() {
        return installs;
    }

    /**
     * Mutable so CancelInstallCallback can post the changed package name.
     */
    MutableLiveData<String> getPendingPackageOf() {
        return pendingPackage;
    }

    /**
     * A loading value that was never set counts as not loading.
     */
    private boolean isLoading() {
        Boolean loading = this.loading.getValue();
        return loading != null && loading;
    }

    public LiveData getApps() {
        return apps;
    }

    public LiveData getLoading() {
        return loading;
    }

    /**
     * Maps each key of the reply bundle, a package name, to an entry with that key's status
     * string; a null bundle leaves the list empty.
     */
    private void loadInstalls(Bundle installs) {
        // Cleared first, so installs missing from the reply, such as finished ones, disappear.
        this.installs.clear();

        if (installs != null) {
            Set<String> packageNames = installs.keySet();

            for (String packageName : packageNames) {
                String status = installs.getString(packageName);
                this.installs.add(new InstallEntry(packageName, status));
            }
        }

        pendingPackage.setValue(null);
    }

    /**
     * Non-Bundle items and bundles lacking a package or name are skipped; absent ints and booleans
     * read as 0 and false.
     */
    private void loadApps(Parcelable[] results) {
        // no app list was received
        if (results == null) {
            apps.setValue(null);
            return;
        }

        List<AppInfo> list = new ArrayList<>();

        for (Parcelable result : results) {
            if (!(result instanceof Bundle)) {
                continue;
            }

            Bundle bundle = (Bundle)result;
            AppInfo info = new AppInfo();
            info.packageName = bundle.getString("package");
            info.label = bundle.getString("name");

            if (info.packageName == null || info.label == null) {
                continue;
            }

            info.versionCode = bundle.getInt("versionCode");
            info.versionName = bundle.getString("versionName");
            info.system = bundle.getBoolean("system");
            info.tintIcon = bundle.getBoolean("tintIcon");
            info.launchable = bundle.getBoolean("launchable");

            list.add(info);
        }

        // Uses compareTo, so the home package leads and the rest follow by label.
        Collections.sort(list);

        apps.setValue(list);

        // The sorted list is also handed to AppSyncService.
        AppSyncService.updateInstalledApps(getApplication(), list);
    }

    /**
     * Ignores a null package or one already pending; otherwise the entry is added and published on
     * the calling thread, which must be the main thread for setValue, and the network work runs on
     * a worker thread.
     */
    public void installApp(StoreApp entry) {
        if (entry.getPackageName() == null) {
            // invalid
            return;
        }

        if (findInstall(entry.getPackageName()) != null) {
            // already being installed
            return;
        }

        // add an entry to the pending/active installation list

        InstallEntry install = new InstallEntry(entry.getPackageName(), "PENDING");
        installs.add(install);

        pendingPackage.setValue(entry.getPackageName());

        Thread thread = new Thread() {
            // Posted to the main looper below, because Toast.makeText needs a looper thread and
            // this worker has none.
            private void showToast() {
                android.widget.Toast.makeText(getApplication(), 2132017514, android.widget.Toast.LENGTH_LONG).show();
            }

            @Override
            public void run() {
                try {
                    long appId = entry.getAppId();
                    int version = entry.getVersionCode();
                    boolean versionOverride = false;

                    // An override replaces both the app id used for the download and the version
                    // stored for completion; e.g. app id 10 at version 3 with an override of id 12
                    // at version 5 downloads app 12 and stores 5.
                    if (entry.getVersionOverride() != null) {
                        versionOverride = true;
                        appId = entry.getVersionOverride().getAppId();
                        version = entry.getVersionOverride().getVersionCode();
                    }

                    // Recorded with the base app id, not the override's; if this throws, no
                    // download is attempted and the failure path below runs.
                    appStore.recordInstallRequest(versionOverride, entry.getInstallInfo(), entry.getAppId());

                    DownloadResponse response = appStore.getDownloadInfo(appId);

                    // Only a success status with a non-empty URL reaches the install broadcast;
                    // every other outcome, exceptions included, falls through to the failure path.
                    if (response.getStatus().isSuccess()) {
                        String url = response.getData().getUrl();

                        if (!TextUtils.isEmpty(url)) {
                            // Stored before the broadcast, so a COMPLETE event, matched by package
                            // name in installReceiver, finds the version to record.
                            pendingVersions.put(entry.getPackageName(), version);

                            Intent intent = new Intent("com.dalvefen.apps.action.INSTALL_APP");
                            intent.setPackage("com.dalvefen.hud.appmanager");
                            intent.putExtra("package", entry.getPackageName());
                            intent.putExtra("url", url);

                            // No reply receiver is passed, so progress arrives only through
                            // INSTALL_PROGRESS broadcasts.
                            HudConnection.get(getApplication()).sendBroadcast(intent);

                            // Returning here skips the failure cleanup below.
                            return;
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Exception occurred", ex);
                }

                // failed to get the APK url
                InstallEntry install = findInstall(entry.getPackageName());

                // Looked up again and removed only if still present, since a reload on the main
                // thread may have replaced the list; postValue because this runs on the worker
                // thread.
                if (install != null) {
                    installs.remove(install);
                    pendingPackage.postValue(entry.getPackageName());
                    new android.os.Handler(android.os.Looper.getMainLooper()).post(this::showToast);
                }
            }
        };
        thread.start();
    }

    /**
     * One GET_APPS request at a time: loading stays true until the reply, and calls made meanwhile
     * are dropped rather than queued.
     */
    void refreshApps() {
        if (isLoading()) {
            // load canceled, already loading
            return;
        }

        HudConnection appManager = HudConnection.get(getApplication());
        HudDevice connection = appManager.getDevice();

        if (connection == null || !appManager.isConnected(connection)) {
            // forget old list when app is disconnected
            loading.setValue(false);
            apps.setValue(null);
            return;
        }

        Intent intent = new Intent("com.dalvefen.apps.action.GET_APPS");
        intent.setPackage("com.dalvefen.hud.appmanager");
        // Lets the broadcast reach the App Manager even if that package is in the stopped state.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        loading.setValue(true);

        appManager.sendOrderedBroadcast(connection, intent, new HudReplyReceiver() {
            @Override
            public void onReceive(Context context, Intent resultIntent) {
                // Cleared before the null check, so a failed reply still lets the next refresh
                // run.
                loading.setValue(false);

                Bundle data = getResultExtras(true);

                if (data == null) {
                    // failed
                    return;
                }

                // load apps list
                loadApps(data.getParcelableArray("apps"));

                // load installs list
                loadInstalls(data.getBundle("installs"));
            }
        });
    }

    /**
     * Removes the app matching by package and version from the current list in place and re-emits
     * that same list; nothing happens when no list is loaded or the app is absent.
     */
    void removeApp(AppInfo app) {
        List<AppInfo> currentApps = apps.getValue();

        if (currentApps == null) {
            return;
        }

        int index = currentApps.indexOf(app);

        if (index >= 0) {
            currentApps.remove(index);
            apps.setValue(currentApps);
        }
    }

    @Override
    protected void onCleared() {
        // Each registration made in the constructor is undone here, receivers on the same
        // Application context they were registered with.
        HudConnection.get(getApplication()).removeListener(installListener);
        getApplication().unregisterReceiver(installReceiver);
        getApplication().unregisterReceiver(appsChangedReceiver);
    }

    public void cancelInstall(StoreApp entry) {
        if (entry == null || entry.getPackageName() == null) {
            // invalid
            return;
        }

        InstallEntry install = findInstall(entry.getPackageName());

        if (install == null) {
            // not found
            return;
        }

        // Statuses other than PAUSED and DOWNLOADING, including PENDING and CANCELING, fall
        // through untouched, so a repeat call while canceling sends nothing.
        switch (install.status)
        {
            case "PAUSED":
            case "DOWNLOADING":
                // Set before sending, so installReceiver ignores progress events until
                // CancelInstallCallback settles the entry.
                install.status = "CANCELING";
                pendingPackage.postValue(entry.getPackageName());

                // send the cancel request to the App Manager
                Intent intent = new Intent("com.dalvefen.apps.action.CANCEL_INSTALL");
                intent.setPackage("com.dalvefen.hud.appmanager");
                intent.putExtra("package", entry.getPackageName());

                HudConnection appManager = HudConnection.get(getApplication());
                // CancelInstallCallback handles the reply: on result code 1 it drops the entry and
                // reports the cancellation through CancelInstallThread, otherwise it resets the
                // entry to PENDING.
                appManager.sendOrderedBroadcast(appManager.getDevice(), intent, new CancelInstallCallback(this, install, entry));

                break;
        }
    }

    /**
     * Linear search returning the first app with this package name; null for a null name or when
     * no list is loaded.
     */
    public AppInfo findApp(String packageName) {
        if (packageName == null) {
            return null;
        }

        List<AppInfo> apps = this.apps.getValue();

        if (apps == null) {
            return null;
        }

        for (AppInfo info : apps) {
            if (packageName.equals(info.packageName)) {
                return info;
            }
        }

        return null;
    }

    /**
     * Iterates a copy-on-write snapshot, so a concurrent removal on installApp's worker thread
     * does not throw; returns the first match or null.
     */
    public InstallEntry findInstall(String packageName) {
        if (packageName != null) {
            for (InstallEntry entry : installs) {
                if (packageName.equals(entry.packageName)) {
                    return entry;
                }
            }
        }

        return null;
    }

    /**
     * Read-only view of the same LiveData that getPendingPackageOf exposes as mutable.
     */
    public LiveData getPendingPackage() {
        return pendingPackage;
    }
}
