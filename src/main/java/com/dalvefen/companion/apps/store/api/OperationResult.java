/*
 * Reads a response's success flag and its list of error codes; with a null JSON object, success is
 * false and errors stays null.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONArray;
import org.json.JSONObject;

public class OperationResult {
    private boolean success;
    private OperationError[] errors;

    public OperationResult(JSONObject json) {
        if(json != null) {
            success = json.optBoolean("success");
            JSONArray errorArray = json.optJSONArray("errors");
            // A missing errors key gives an empty array, so an unsuccessful result may carry no
            // codes at all.
            if (errorArray != null) {
                errors = new OperationError[errorArray.length()];
                for (int i = 0; i < errorArray.length(); i++) {
                    errors[i] = new OperationError(errorArray.optJSONObject(i));
                }
            } else {
                errors = new OperationError[0];
            }
        }
    }

    public OperationError[] getErrors() {
        return errors;
    }

    public boolean isSuccess() {
        return success;
    }

    public static class OperationError {
        private String code;

        private OperationError(JSONObject json) {
            if (json != null) {
                String message = json.optString("message");
                String property = json.optString("property");
                code = json.optString("code");
            }
        }

        /**
         * Callers match on this code; a missing code reads as an empty string.
         */
        public String getCode() {
            return code;
        }
    }
}
