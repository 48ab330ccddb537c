/*
 * Wraps a store response that carries one app's download details: the shared operation result plus
 * the nested application object.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONObject;

public class AppDetailResponse extends BaseResponse {
    private AppDownload application;

    public AppDetailResponse(JSONObject json) {
        super(json);
        application = new AppDownload(json.optJSONObject("application"));
    }

    public AppDownload getApplication() {
        return application;
    }
}
