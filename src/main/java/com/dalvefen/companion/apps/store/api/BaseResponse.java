/*
 * Reads the operation_result object each response carries; json itself must be non-null, though a
 * missing operation_result is tolerated.
 */
package com.dalvefen.companion.apps.store.api;

import org.json.JSONObject;

public class BaseResponse {
    private OperationResult operationResult;

    public BaseResponse(JSONObject json) {
        operationResult = new OperationResult(json.optJSONObject("operation_result"));
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
