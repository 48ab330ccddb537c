/*
 * Loads, on a background thread, the installed applications that have a launch intent, sorts them
 * by label through AppSorter, and wraps each as an AppInfo holding its label, icon and package
 * name, leaving out this companion's own package. onStartLoading forces a fresh load each time the
 * loader starts, and no earlier result is kept.
 */
package com.dalvefen.companion.connection;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalvefen.companion.apps.AppInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AppListLoader extends AsyncTaskLoader<List<AppInfo>> {

  public AppListLoader(Context ctx) {
    super(ctx);
  }

  @Override
  public List<AppInfo> loadInBackground() {
    return loadApps();
  }

  @Override
  protected void onStartLoading() {
    forceLoad();
  }

  private List<AppInfo> loadApps() {
    PackageManager pm = getContext().getPackageManager();
    List<ApplicationInfo> installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA);

    // Walks backwards so that remove(i) does not shift the indices still to be visited; apps
    // without a launcher entry are dropped.
    for(int i=installedApps.size()-1; i>-1; --i){
        if(pm.getLaunchIntentForPackage(
            installedApps.get(i).packageName) == null)
            installedApps.remove(i);
    }

    ApplicationInfo[] list = new ApplicationInfo[installedApps.size()];
    list = installedApps.toArray(list);
    AppSorter.sortByLabel(list, getContext().getPackageManager());
    List<ApplicationInfo> apps = Arrays.asList(list);



    List<AppInfo> infos = new ArrayList<AppInfo>();

    for (ApplicationInfo app : apps) {
      if ("com.dalvefen.companion".equals(app.packageName)) {
        continue;
      }
      infos.add(
          new AppInfo(app.loadLabel(pm).toString(), app.loadIcon(pm), app.packageName));
    }
    return infos;
  }
}
