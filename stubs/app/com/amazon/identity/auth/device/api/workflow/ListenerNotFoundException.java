package com.amazon.identity.auth.device.api.workflow;

/**
 * Stand-in for Login with Amazon (not served by any registry): thrown when a result comes back to
 * a RequestContext that has no listener registered for it.
 */
public class ListenerNotFoundException extends RuntimeException {
    public ListenerNotFoundException(String message) {
        super(message);
    }
}
