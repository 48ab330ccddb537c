package com.amazon.identity.auth.device.api.authorization;

/** Stand-in for Login with Amazon (not served by any registry): a sign-in the user cancelled. */
public class AuthCancellation {
}
