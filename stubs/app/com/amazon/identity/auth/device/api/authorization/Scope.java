package com.amazon.identity.auth.device.api.authorization;

import org.json.JSONObject;

/** Stand-in for Login with Amazon (not served by any registry): a named scope with its data. */
public class Scope {
    final String name;
    final JSONObject data;

    Scope(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }
}
