/*
 * Supplies the system app list to the StoreAppsViewModel base. It merges the user's system apps
 * with the general system app list, keeping the first entry when AppInfo.equals finds a duplicate.
 */
package com.dalvefen.companion.apps.store;

import android.app.Application;

import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.apps.store.api.AppListResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SystemAppsViewModel extends StoreAppsViewModel {
    public SystemAppsViewModel(Application application) {
        super(application);
    }

    @Override
    protected List<AppInfo> fetchApps() {
        List<AppInfo> result = new ArrayList<>();
        try {
            final ApiClient apiClient = ApiClient.getInstance(getApplication());
            AppListResponse myResponse = apiClient.getMySystemApps();
            if (myResponse.getOperationResult().isSuccess()) {
                result.addAll(Arrays.asList(myResponse.getApps()));
            }
            AppListResponse response = apiClient.getSystemApps();
            // If the second call fails, only the user's system apps are returned.
            if (!response.getOperationResult().isSuccess()) {
                return result;
            }
            for (AppInfo app : response.getApps()) {
                if (!result.contains(app)) {
                    result.add(app);
                }
            }
        } catch (Exception ex) {
            // Any exception, not just IOException, is printed and swallowed, and whatever was
            // collected before it is returned.
            ex.printStackTrace();
        }
        return result;
    }
}
