package com.amazon.identity.auth.device;

/** Stand-in for Login with Amazon (not served by any registry): a failed authorization. */
public class AuthError extends Exception {
    public AuthError(String message) {
        super(message);
    }
}
