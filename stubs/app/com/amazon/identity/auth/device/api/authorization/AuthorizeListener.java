package com.amazon.identity.auth.device.api.authorization;

import com.amazon.identity.auth.device.AuthError;

/** Stand-in for Login with Amazon (not served by any registry): the outcome of one authorize call. */
public abstract class AuthorizeListener {
    public abstract void onSuccess(AuthorizeResult result);

    public abstract void onError(AuthError error);

    public abstract void onCancel(AuthCancellation cancellation);
}
