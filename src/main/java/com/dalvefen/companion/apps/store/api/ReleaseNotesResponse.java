/*
 * Reads release notes text from a response alongside its operation result; a missing key yields an
 * empty string.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONObject;

public class ReleaseNotesResponse extends BaseResponse {
    private String releaseNotes;

    public ReleaseNotesResponse(JSONObject json) {
        super(json);
        releaseNotes = json.optString("release_notes");
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }
}
