/*
 * Adds nothing to LoginResult; it only forwards the JSON to it.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONObject;

public class LoginResponse extends LoginResult {
    public LoginResponse(JSONObject json) {
        super(json);
    }
}
