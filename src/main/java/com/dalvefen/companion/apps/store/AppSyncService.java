/*
 * Runs as a JobIntentService to bring the store's record in line with the apps actually installed
 * on the device. startSync packs a snapshot of the installed apps into the work intent.
 * onHandleWork fetches the user's store apps and the built-in apps. It reports installed built-in
 * apps that the user's store list lacks, and reports store apps marked downloaded that are no
 * longer installed. A failed response or an IOException ends the pass quietly.
 */
package com.dalvefen.companion.apps.store;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.apps.store.api.AppListResponse;
import com.dalvefen.companion.apps.store.api.AppVersion;
import com.dalvefen.companion.appmanager.AppsViewModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AppSyncService extends JobIntentService {
    /**
     * Returns the first version whose code matches exactly, or null; there is no fallback to a
     * nearest version.
     */
    private static AppVersion findVersion(AppVersion[] versions, int appVersionCode) {
        for (AppVersion v : versions) {
            if (v.getAppVersionCode() == appVersionCode) {
                return v;
            }
        }
        return null;
    }

    /**
     * Linear search by package name; a null name matches nothing.
     */
    private static AppsViewModel.AppInfo findInstalledApp(List<AppsViewModel.AppInfo> appInfos, String packageName) {
        if (packageName == null) {
            return null;
        }
        for (AppsViewModel.AppInfo appInfo : appInfos) {
            if (packageName.equals(appInfo.packageName)) {
                return appInfo;
            }
        }
        return null;
    }

    private static AppInfo findStoreApp(AppInfo[] storeApps, String packageName) {
        if (packageName == null) {
            return null;
        }
        for (AppInfo storeApp : storeApps) {
            if (packageName.equals(storeApp.getPackageName())) {
                return storeApp;
            }
        }
        return null;
    }

    public static void startSync(Context context, ArrayList<AppsViewModel.AppInfo> installedApps) {
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("installed_apps", installedApps);
        // Every call uses job id 1, so all sync work is queued to this service under the same job
        // id.
        JobIntentService.enqueueWork(context, AppSyncService.class, 1, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        final ArrayList<AppsViewModel.AppInfo> installedApps = intent.getParcelableArrayListExtra("installed_apps");
        // Without the installed-app snapshot or a token there is nothing to compare or report, so
        // the work ends.
        if (installedApps == null) {
            return;
        }
        final ApiClient apiClient = ApiClient.getInstance(this);
        if (!apiClient.hasToken()) {
            return;
        }
        // An IOException stops the remaining requests, but requests already sent are not undone.
        try {
            AppListResponse myAppsResponse = apiClient.getMyApps();
            if (!myAppsResponse.getOperationResult().isSuccess()) {
                return;
            }
            AppInfo[] myApps = myAppsResponse.getApps();
            AppListResponse builtinResponse = apiClient.getBuiltinApps();
            if (!builtinResponse.getOperationResult().isSuccess()) {
                return;
            }
            AppInfo[] builtinApps = builtinResponse.getApps();
            // Example: a built-in app installed at versionCode 7 and absent from myApps causes
            // requestInstall for its built-in version with code 7. If no such version exists,
            // nothing is sent.
            for (AppInfo builtin : builtinApps) {
                /* For each built-in see if we have a matching installed app */
                AppsViewModel.AppInfo installedApp = findInstalledApp(installedApps, builtin.getPackageName());
                if (installedApp == null) {
                    continue;
                }
                /* Check if the installed app is in the store as downloadable */
                AppInfo storeApp = findStoreApp(myApps, builtin.getPackageName());
                if (storeApp != null) {
                    continue;
                }
                /* Installed built-in app that is not among the user's store apps */
                AppVersion version = findVersion(builtin.getVersions(), installedApp.versionCode);
                if (version != null) {
                    apiClient.requestInstall(false, false, version.getAppVersionId());
                }
            }
            // Example: a store app marked downloaded but missing from the snapshot is reported
            // through setUninstallStatus with the store's version code, since no installed version
            // exists.
            for (AppInfo storeApp : myApps) {
                /* For each store app see if we have a matching on device app */
                AppsViewModel.AppInfo installedApp = findInstalledApp(installedApps, storeApp.getPackageName());
                if (installedApp != null) {
                    continue;
                }
                /* We have managed app that we do not have installed */
                if (storeApp.isDownloaded()) {
                    apiClient.setUninstallStatus(storeApp.getPackageName(), storeApp.getAppVersionCode());
                }
            }
        } catch (IOException e) {
            /* Ignore errors */
        }
    }
}
