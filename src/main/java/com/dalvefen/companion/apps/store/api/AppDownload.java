/*
 * Holds the download address read from a response's application object; it stays null when that
 * object is absent.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONObject;

public class AppDownload {
    private String downloadUrl;

    AppDownload(JSONObject json) {
        if(json != null) {
            downloadUrl = json.optString("app_download");
        }
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
