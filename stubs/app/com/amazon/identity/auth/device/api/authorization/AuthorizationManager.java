package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

import java.util.UUID;

/**
 * Stand-in for Login with Amazon (not served by any registry; a sign-in service is not rebuilt).
 * It asks no one: a well-formed request is granted a fresh authorization code, for the app's own
 * package as client and redirect, and the result waits in the request's RequestContext until it
 * resumes. A code grant without a PKCE challenge, or a request without a scope, is an error.
 */
public class AuthorizationManager {
    public static void authorize(AuthorizeRequest request) {
        String packageName = request.requestContext.getContext().getPackageName();
        if (request.scopes.isEmpty()
                || (request.grantType == AuthorizeRequest.GrantType.AUTHORIZATION_CODE && request.codeChallenge == null)) {
            request.requestContext.post(listener -> listener.onError(new AuthError("invalid authorization request")));
            return;
        }
        AuthorizeResult result = new AuthorizeResult(UUID.randomUUID().toString(), packageName, "amzn://" + packageName);
        request.requestContext.post(listener -> listener.onSuccess(result));
    }
}
