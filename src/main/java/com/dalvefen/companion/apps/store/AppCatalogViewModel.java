/*
 * Supplies the app-store catalog to the StoreAppsViewModel base by overriding fetchApps. That
 * method merges the user's own apps with the public store list. As a side effect it publishes the
 * sorted set of categories across the merged list, which getCategories exposes to observers.
 */
package com.dalvefen.companion.apps.store;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dalvefen.companion.apps.store.api.AppInfo;
import com.dalvefen.companion.apps.store.api.AppListResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class AppCatalogViewModel extends StoreAppsViewModel {
    private MutableLiveData<List<String>> categories = new MutableLiveData<>();

    public AppCatalogViewModel(Application application) {
        super(application);
    }

    @Override
    protected List<AppInfo> fetchApps() {
        List<AppInfo> result = new ArrayList<>();
        try {
            final ApiClient apiClient = ApiClient.getInstance(getApplication());
            AppListResponse myResponse = apiClient.getAllMyApps();
            if (myResponse.getOperationResult().isSuccess()) {
                result.addAll(Arrays.asList(myResponse.getApps()));
            }
            AppListResponse response = apiClient.getStoreApps();
            if (response.getOperationResult().isSuccess()) {
                for (AppInfo app : response.getApps()) {
                    // Duplicates are detected with AppInfo.equals, and the user's own entry wins
                    // because it was added first. For example, an app in both lists appears once,
                    // at its position from the first list.
                    if (!result.contains(app)) {
                        result.add(app);
                    }
                }
            }
        } catch (IOException ex) {
            /* We just won't print any app store apps */
        }
        // Runs even after an IOException, so the categories reflect whatever apps were fetched
        // before the failure, possibly none.
        collectCategories(result);
        return result;
    }

    private void collectCategories(List<AppInfo> appList) {
        // The TreeSet removes categories shared by several apps and sorts the rest in natural
        // String order.
        Set<String> categoryList = new TreeSet<>();
        for (AppInfo application : appList)    {
            List<String> categories = Arrays.asList(application.getCategories());
            categoryList.addAll(categories);
        }
        // Uses postValue rather than setValue, so this works when called off the main thread.
        categories.postValue(new ArrayList<>(categoryList));
    }

    public LiveData<List<String>> getCategories() {
        return categories;
    }

}
