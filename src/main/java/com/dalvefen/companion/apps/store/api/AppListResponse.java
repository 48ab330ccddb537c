/*
 * Parses a list of apps from a response and tags each one with the locked flag of this response
 * type.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppListResponse extends BaseResponse {
    private AppInfo[] apps;

    public AppListResponse(JSONObject appListResponse) {
        super(appListResponse);
        JSONArray appsJson = appListResponse.optJSONArray("apps");
        if (appsJson != null) {
            apps = new AppInfo[appsJson.length()];
            for (int i = 0; i < appsJson.length(); i++) {
                apps[i] = new AppInfo(appsJson.optJSONObject(i));
                // isLocked() is called during construction and is overridden by
                // LockedAppListResponse; the override works here only because it returns a
                // constant and reads no subclass field, since subclass fields are not yet set up
                // at this point.
                apps[i].setLocked(isLocked());
            }
        } else {
            apps = new AppInfo[0];
        }
    }

    public AppInfo[] getApps() {
        return apps;
    }

    protected boolean isLocked() {
        return false;
    }
}
