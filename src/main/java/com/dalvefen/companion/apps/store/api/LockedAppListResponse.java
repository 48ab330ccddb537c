/*
 * An app list in which every parsed app is marked locked, by overriding isLocked.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONObject;

public class LockedAppListResponse extends AppListResponse {
    public LockedAppListResponse(JSONObject json) {
        super(json);
    }

    @Override
    protected boolean isLocked() {
        return true;
    }
}
