/*
 * Holds the connected device's installed app list and the state of store installs, and shares them
 * with screens through LiveData. refresh asks the app manager for the apps and pending installs,
 * with one request out at a time; it runs on creation, on connect and on apps-changed broadcasts,
 * and a disconnect clears the list. installApp records a PENDING state and then, on a worker
 * thread, asks the store API for a download link and sends the install intent. INSTALL_PROGRESS
 * broadcasts update or drop that state, and COMPLETE also reports the installed version to the
 * API. Install changes are signalled through installChangedPackage with the package name, or with
 * null after a full reload.
 */
package com.dalvefen.companion.appmanager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.device.connection.manager.AppManagerClient;
import app.device.connection.manager.AppManagerResultCallback;
import app.device.connection.manager.AppManagerSession;

import com.dalvefen.companion.R;
import com.dalvefen.companion.apps.store.ApiClient;
import com.dalvefen.companion.apps.store.AppSyncService;
import com.dalvefen.companion.apps.store.api.AppDetailResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsViewModel extends AndroidViewModel
{
    /**
     * Equality and hash use only the package name and version code, so one package at two versions
     * gives two distinct keys. Sorting puts the one hard-coded package first and orders the rest
     * by label, ignoring case.
     */
    public static class AppInfo implements Parcelable, Comparable<AppInfo>
    {
        public String packageName;
        public String label;
        public int versionCode;

        String versionName;

        boolean system;
        boolean tintIcon;
        boolean launchable;

        public static final Parcelable.Creator<AppInfo> CREATOR =
                new Parcelable.Creator<AppInfo>() {
                    @Override
                    public AppInfo createFromParcel(Parcel source) {
                        // Fields are read in the same order writeToParcel writes them, and
                        // booleans travel as the ints 1 or 0.
                        AppInfo appInfo = new AppInfo();
                        appInfo.packageName = source.readString();
                        appInfo.label = source.readString();
                        appInfo.versionCode = source.readInt();
                        appInfo.versionName = source.readString();
                        appInfo.system = source.readInt() == 1;
                        appInfo.tintIcon = source.readInt() == 1;
                        appInfo.launchable = source.readInt() == 1;
                        return appInfo;
                    }

                    @Override
                    public AppInfo[] newArray(int size) {
                        return new AppInfo[size];
                    }
                };


        @Override
        public int compareTo(AppInfo appInfo)
        {
            if (packageName.equals("com.dalvefen.hud.home")) return -1;
            if (appInfo.packageName.equals("com.dalvefen.hud.home")) return 1;

            // Example: labels "beta" and "Alpha" sort Alpha first, then beta, while the hard-coded
            // package comes before both.
            return label.compareToIgnoreCase(appInfo.label);
        }


        @Override
        public boolean equals(@Nullable Object obj)
        {
            if (!(obj instanceof AppInfo)) return false;
            AppInfo appInfo = (AppInfo) obj;
            return packageName != null && appInfo.packageName != null &&
                   packageName.equals(appInfo.packageName) &&
                   versionCode == appInfo.versionCode;
        }


        @Override
        public int hashCode()
        {
            // Built the same way equals compares: package "a.b" at version 7 hashes the string
            // "a.b7". Falls back to the identity hash when packageName is null.
            return packageName != null ?
                   (packageName + versionCode).hashCode() :
                   super.hashCode();
        }


        @Override
        public int describeContents() {
            return 0;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(packageName);
            dest.writeString(label);
            dest.writeInt(versionCode);
            dest.writeString(versionName);
            dest.writeInt(system ? 1 : 0);
            dest.writeInt(tintIcon ? 1 : 0);
            dest.writeInt(launchable ? 1 : 0);
        }
    }

    // Currently installing app info
    public static class InstallState
    {
        public String packageName;
        /**
         * Takes values such as PENDING, DOWNLOADING, PAUSED or CANCELING, set here or copied from
         * progress broadcasts.
         */
        public String status;
        /**
         * Copied from progress broadcasts, and 0 until the first one arrives.
         */
        public float progress;


        private InstallState(String packageName, String status)
        {
            this.packageName = packageName;
            this.status = status;
        }
    }


    /**
     * True only while a GET_APPS request is out; refresh reads it so that requests do not overlap.
     */
    private final MutableLiveData<Boolean> loading =
            new MutableLiveData<>();

    /**
     * Null while disconnected, or when a reply carries no app array.
     */
    private final MutableLiveData<List<AppInfo>> apps =
            new MutableLiveData<>();

    // Copy on write: installApp's worker thread drops a failed install while the main thread walks
    // and edits the list.
    private final List<InstallState> installs =
            new CopyOnWriteArrayList<>();

    /**
     * Holds the package whose install state changed last, or null after handleInstalls has
     * reloaded all states.
     */
    private final MutableLiveData<String> installChangedPackage =
            new MutableLiveData<>();

    /**
     * Version code chosen when an install was requested, per package. It is consumed by the
     * COMPLETE broadcast to report the install. Synchronized: installApp's worker thread writes it
     * while the main thread reads it.
     */
    private final Map<String, Integer> pendingInstallVersions =
            Collections.synchronizedMap(new HashMap<>());

    private final AppManagerClient.ConnectionListenerAdapter connectionListener =
            new AppManagerClient.ConnectionListenerAdapter() {
                @Override
                public void onDisconnected(AppManagerSession session) {
                    // With the list cleared, open app detail screens find no installed app and
                    // close.
                    apps.setValue(null);
                }


                @Override
                public void onConnected(AppManagerSession session) {
                    refresh();
                }
            };


    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String packageName =
                    intent.getStringExtra("package");

            String status =
                    intent.getStringExtra("status");

            float progress =
                    intent.getFloatExtra("progress", 0.0f);

            if ("COMPLETE".equals(status))
            {
                // remove and not get, so a repeated COMPLETE for the same package reports the
                // install only once, and only for installs started through installApp.
                final Integer versionCode = pendingInstallVersions.remove(packageName);

                if (versionCode != null) {
                    // setInstallStatus can throw IOException and runs on its own thread. A failure
                    // is printed and never retried.
                    new Thread() {
                        @Override
                        public void run() {
                            ApiClient iotClient = ApiClient.getInstance(context);
                            try {
                                iotClient.setInstallStatus(packageName, versionCode, true);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            }

            InstallState state = findInstallState(packageName);
            if (state == null) return;

            // While a cancel is in flight, progress broadcasts for the package are ignored until
            // the cancel result sets the state.
            if ("CANCELING".equals(state.status)) return;

            if ("COMPLETE".equals(status)) {
                // The state is not removed here, because the refresh reply replaces the whole
                // install list.
                refresh();
            } else if ("FAILED".equals(status)) {
                installs.remove(state);
            } else {
                // Any other status, such as DOWNLOADING or PAUSED, is copied into the state
                // together with its progress.
                state.status = status;
                state.progress = progress;
            }

            installChangedPackage.setValue(packageName);
        }
    };


    private final BroadcastReceiver appsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };


    public AppsViewModel(@NonNull Application application)
    {
        super(application);

        AppManagerClient manager =
                AppManagerClient.getInstance(application);
        manager.addListener(connectionListener);

        // Registered on the application and not on an activity, so broadcasts keep arriving for
        // the life of the view model until onCleared unregisters both receivers.
        application.registerReceiver(
                installReceiver, new IntentFilter(
                        "com.dalvefen.apps.action.INSTALL_PROGRESS"));

        application.registerReceiver(
                appsChangedReceiver, new IntentFilter(
                        "com.dalvefen.apps.action.APPS_CHANGED"));

        // When no session is connected yet, this leaves the list null and loading false, and
        // onConnected refreshes later.
        refresh();
    }


    /**
     * Makes sure the app list is handed to AppSyncService once per view model, on the first list
     * that parses.
     */
    private boolean syncedWithService;
    private boolean isLoadingApps()
    {
        Boolean loading = this.loading.getValue();
        return loading != null && loading;
    }


    private void handleInstalls(Bundle bundle)
    {
        // The reply replaces all install states, including states that installApp or cancelInstall
        // created locally.
        installs.clear();

        if (bundle != null) {
            for (String key : bundle.keySet()) {
                // Each key is a package name and its string value is the status; progress starts
                // at 0.
                String value = bundle.getString(key);
                installs.add(new InstallState(key, value));
            }
        }

        installChangedPackage.setValue(null);
    }


    private void parseAppList(Parcelable[] appParcels)
    {
        if (appParcels == null) {
            apps.setValue(null);
            return;
        }

        ArrayList<AppInfo> appList = new ArrayList<>();

        for (Parcelable parcel : appParcels) {
            // Entries that are not bundles, or that lack a package or a name, are skipped. A
            // missing versionCode reads as 0 and missing flags read as false.
            if (!(parcel instanceof Bundle)) continue;

            Bundle bundle = (Bundle) parcel;
            AppInfo appInfo = new AppInfo();
            appInfo.packageName = bundle.getString("package");
            if (appInfo.packageName == null) continue;

            appInfo.label = bundle.getString("name");
            if (appInfo.label == null) continue;
            appInfo.versionCode = bundle.getInt("versionCode");
            appInfo.versionName = bundle.getString("versionName");
            appInfo.system = bundle.getBoolean("system");
            appInfo.tintIcon = bundle.getBoolean("tintIcon");
            appInfo.launchable = bundle.getBoolean("launchable");
            appList.add(appInfo);
        }

        // Orders by AppInfo.compareTo, so the hard-coded package comes first.
        Collections.sort(appList);
        apps.setValue(appList);

        if (!syncedWithService) {
            AppSyncService.startSync(getApplication(), appList);
            syncedWithService = true;
        }
    }


    @Override
    protected void onCleared()
    {
        AppManagerClient.getInstance(
                getApplication()).removeListener(connectionListener);

        getApplication().unregisterReceiver(installReceiver);
        getApplication().unregisterReceiver(appsChangedReceiver);
    }


    public void cancelInstall(final com.dalvefen.companion.apps.store.api.AppInfo storeApp)
    {
        if (storeApp == null || storeApp.getPackageName() == null) return;

        final InstallState state =
                findInstallState(storeApp.getPackageName());
        if (state == null) return;

        // Only a PAUSED or DOWNLOADING install can be cancelled; PENDING, CANCELING and any other
        // status return without sending a request.
        switch (state.status) {
            case "PAUSED":
            case "DOWNLOADING":
                break;

            default: return;
        }

        // Marked before sending, so progress broadcasts for this package are ignored until the
        // result arrives. postValue notifies observers later on the main thread.
        state.status = "CANCELING";
        installChangedPackage.postValue(
                storeApp.getPackageName());

        Intent intent = new Intent("com.dalvefen.apps.action.CANCEL_INSTALL");
        intent.setPackage("com.dalvefen.hud.appmanager");
        intent.putExtra("package", storeApp.getPackageName());

        final AppManagerClient manager =
                AppManagerClient.getInstance(getApplication());

        manager.sendRequest(manager.getSession(), intent, new AppManagerResultCallback() {
            @Override
            public void onResult(Context context, Intent intent) {
                // On success the state is dropped at once, and the store API is told the package
                // is not installed.
                if (getResultCode() == 1) {
                    installs.remove(state);
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                ApiClient.getInstance(getApplication())
                                        .setUninstallStatus(storeApp.getPackageName(),
                                                            storeApp.getAppVersionCode());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                } else {
                    // A failed cancel resets the status to PENDING, and the next progress
                    // broadcast sets the real status again.
                    state.status = "PENDING";
                }

                installChangedPackage.postValue(
                        storeApp.getPackageName());
            }
        });
    }


    public AppInfo findInstalledApp(String packageName)
    {
        // Matches by package name only, so it finds the entry whatever its version code.
        if (packageName == null) return null;
        List<AppInfo> appList = apps.getValue();
        if (appList == null) return null;

        for (AppInfo info : appList) {
            if (packageName.equals(info.packageName)) return info;
        }

        return null;
    }


    public InstallState findInstallState(String packageName)
    {
        if (packageName == null) return null;

        for (InstallState state : installs) {
            if (packageName.equals(state.packageName)) return state;
        }

        return null;
    }


    public LiveData<String> getInstallChanges()
    {
        return installChangedPackage;
    }


    public LiveData<List<AppInfo>> getApps()
    {
        return apps;
    }


    public LiveData<Boolean> getLoading()
    {
        return loading;
    }


    public void installApp(final com.dalvefen.companion.apps.store.api.AppInfo storeApp)
    {
        if (storeApp.getPackageName() == null) return;
        // A package that already has an install state is skipped, so a second tap does not start a
        // second request.
        if (findInstallState(storeApp.getPackageName()) != null) return;

        final InstallState state = new InstallState(
                storeApp.getPackageName(),
                "PENDING");

        // Added before the thread starts, so the status view shows PENDING at once and a repeated
        // call is refused.
        installs.add(state);
        installChangedPackage.setValue(
                storeApp.getPackageName());

        new Thread() {
            private void showFailure() {
                Toast.makeText(getApplication(),
                               R.string.msg_install_failed,
                               Toast.LENGTH_LONG).show();
            }


            @Override
            public void run() {
                try {
                    ApiClient iotClient = ApiClient.getInstance(getApplication());
                    // Defaults to the store entry's own version. When a latest version is listed,
                    // its id and code are used for the download link and for the COMPLETE report.
                    long appVersionId = storeApp.getAppVersionId();
                    int appVersionCode = storeApp.getAppVersionCode();
                    boolean isLatest = false;

                    if (storeApp.getLatestVersion() != null) {
                        isLatest = true;
                        appVersionId = storeApp.getLatestVersion().getAppVersionId();
                        appVersionCode = storeApp.getLatestVersion().getAppVersionCode();
                    }

                    iotClient.requestInstall(
                            isLatest,
                            storeApp.isLocked(),
                            storeApp.getAppVersionId());

                    AppDetailResponse link = iotClient.getDownloadLink(appVersionId);

                    if (link.getOperationResult().isSuccess()) {
                        String downloadUrl = link.getApplication().getDownloadUrl();
                        if (!TextUtils.isEmpty(downloadUrl)) {
                            // Stored before the intent is sent, so the COMPLETE broadcast can find
                            // the version to report.
                            pendingInstallVersions.put(storeApp.getPackageName(), appVersionCode);

                            // If the submission was successful, send the install request
                            Intent intent = new Intent("com.dalvefen.apps.action.INSTALL_APP");
                            intent.setPackage("com.dalvefen.hud.appmanager");
                            intent.putExtra("package", storeApp.getPackageName());
                            intent.putExtra("url", downloadUrl);

                            AppManagerClient.getInstance(getApplication()).sendIntent(intent);
                            return;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from a null response, falls through to the
                    // cleanup below.
                    e.printStackTrace();
                }

                // If any part of the request fails, remove the install
                // back from the list and show error message
                InstallState state =
                        findInstallState(storeApp.getPackageName());

                if (state != null) {
                    installs.remove(state);
                    // postValue because this runs on the worker thread; the toast is posted to the
                    // main looper for the same reason.
                    installChangedPackage.postValue(
                            storeApp.getPackageName());
                    new Handler(Looper.getMainLooper()).post(this::showFailure);
                }
            }
        }.start();
    }


    void refresh()
    {
        if (isLoadingApps()) return;

        AppManagerClient manager = AppManagerClient.getInstance(getApplication());
        AppManagerSession session = manager.getSession();

        if (session == null || !manager.isConnected()) {
            // Without a session the list is cleared, and loading is reset so the refresh that
            // follows a connect is not skipped.
            loading.setValue(false);
            apps.setValue(null);
            return;
        }

        Intent intent = new Intent("com.dalvefen.apps.action.GET_APPS");
        intent.setPackage("com.dalvefen.hud.appmanager");
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);

        // Set before sending, so an apps-changed broadcast that arrives in the meantime does not
        // start another request.
        loading.setValue(true);
        boolean sent = manager.sendRequest(
                session, intent, new AppManagerResultCallback() {
                    @Override
                    public void onResult(Context context, Intent intent) {
                        loading.setValue(false);
                        // A reply without an apps array sets the list to null, and one without
                        // installs clears every install state.
                        parseAppList(getResultExtras(true).getParcelableArray("apps"));
                        handleInstalls(getResultExtras(true).getBundle("installs"));
                    }
                });
        // Not sent: no reply will clear loading, so clear it here to let the next refresh run.
        if (!sent) loading.setValue(false);
    }


    void removeApp(AppInfo appInfo)
    {
        List<AppInfo> appList = apps.getValue();
        if (appList == null) return;

        // indexOf uses AppInfo.equals, so both package and version must match. The list is edited
        // in place and then republished to observers.
        int index = appList.indexOf(appInfo);
        if (index >= 0)
        {
            appList.remove(index);
            apps.setValue(appList);
        }
    }
}
