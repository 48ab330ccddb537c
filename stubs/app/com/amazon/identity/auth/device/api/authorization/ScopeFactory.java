package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/** Stand-in for Login with Amazon (not served by any registry). */
public class ScopeFactory {
    public static Scope scopeNamed(String name, JSONObject data) {
        return new Scope(name, data);
    }
}
