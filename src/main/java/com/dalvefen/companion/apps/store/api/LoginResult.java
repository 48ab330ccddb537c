/*
 * Parses a sign-in response: the tokens, token lifetime and username, plus the two-factor and
 * email-verification flags that decide what the login screen does next.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginResult extends BaseResponse {
    private String accessToken;
    private long expiresIn;
    private String refreshToken;
    private String username;
    private String[] twoFactorProviders;
    private boolean twoFactorRequired;
    private boolean emailVerified;

    public LoginResult(JSONObject json) {
        super(json);
        accessToken = json.optString("access_token");
        try {
            // expires_in is read as a string and parsed in base 10, so "3600" gives 3600; a
            // missing key gives an empty string, which fails to parse, so expiresIn stays 0.
            expiresIn = Long.parseLong(json.optString("expires_in"), 10);
        } catch (NumberFormatException ex) {
        }
        refreshToken = json.optString("refresh_token");
        username = json.optString("username");

        // A missing providers list yields an empty array, so callers can check its length without
        // a null test.
        JSONArray providersArray = json.optJSONArray("two_factor_code_providers");
        if (providersArray != null) {
            twoFactorProviders = new String[providersArray.length()];
            for (int i = 0; i < providersArray.length(); i++) {
                twoFactorProviders[i] = providersArray.optString(i);
            }
        } else {
            twoFactorProviders = new String[0];
        }

        twoFactorRequired = json.optBoolean("two_factor_required");
        emailVerified = json.optBoolean("has_verified_email");
    }

    public String getAccessToken() {
        return accessToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String[] getTwoFactorProviders() {
        return twoFactorProviders;
    }

    public String getUsername() {
        return username;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public boolean isTwoFactorRequired() {
        return twoFactorRequired;
    }
}
